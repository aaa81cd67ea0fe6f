package com.tt.radio;

/**
 * Broadcast actions through which AudioSignal reports its state (AudioSignal.MODE_*).
 */
public class modeActivity {
    public static final String m_one = "com.tt.radio.MODE_ONE";
    public static final String m_two = "com.tt.radio.MODE_TWO";
    public static final String m_three = "com.tt.radio.MODE_THREE";
    public static final String m_four = "com.tt.radio.MODE_FOUR";
    public static final String m_five = "com.tt.radio.MODE_FIVE";
    public static final String m_six = "com.tt.radio.MODE_SIX";
    public static final String m_seven = "com.tt.radio.MODE_SEVEN";
    public static final String m_eight = "com.tt.radio.MODE_EIGHT";
    public static final String m_nine = "com.tt.radio.MODE_NINE";
    public static final String m_ten = "com.tt.radio.MODE_TEN";
    public static final String m_eleven = "com.tt.radio.MODE_ELEVEN";
    public static final String m_twelve = "com.tt.radio.MODE_TWELVE";
    public static final String m_thirteen = "com.tt.radio.MODE_THIRTEEN";
    public static final String m_fourteen = "com.tt.radio.MODE_FOURTEEN";
}
