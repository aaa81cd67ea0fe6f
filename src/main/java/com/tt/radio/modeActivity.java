/*
 * Plain string constants, fourteen in all, each prefixed com.tt.radio.MODE_. A receiver matches
 * them by exact equality with the intent action, so changing a value detaches any listener still
 * using the old string. The class has no other members, holds no state, and nothing here creates
 * an instance of it.
 */
package com.tt.radio;

/**
 * Broadcast actions through which AudioSignal reports its state (AudioSignal.MODE_*).
 */
public class modeActivity {
    public static final String m_created = "com.tt.radio.MODE_CREATED";
    public static final String m_two = "com.tt.radio.MODE_TWO";
    public static final String m_preparing = "com.tt.radio.MODE_PREPARING";
    public static final String m_prepared = "com.tt.radio.MODE_PREPARED";
    public static final String m_started = "com.tt.radio.MODE_STARTED";
    public static final String m_playing = "com.tt.radio.MODE_PLAYING";
    public static final String m_stopped = "com.tt.radio.MODE_STOPPED";
    public static final String m_completed = "com.tt.radio.MODE_COMPLETED";
    public static final String m_error = "com.tt.radio.MODE_ERROR";
    public static final String m_buffering_start = "com.tt.radio.MODE_BUFFERING_START";
    public static final String m_buffering_end = "com.tt.radio.MODE_BUFFERING_END";
    public static final String m_metadata_updated = "com.tt.radio.MODE_METADATA_UPDATED";
    public static final String m_album_updated = "com.tt.radio.MODE_ALBUM_UPDATED";
    public static final String m_fourteen = "com.tt.radio.MODE_FOURTEEN";
}
