/*
 * Shows the page at the twitter_url string in BaseActivity's web view.
 */
package com.tt.radio;

import android.os.Bundle;

public class TwActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.twitter_url);
    }
}
