/*
 * Shows the page at the facebook_url string in BaseActivity's web view.
 */
package com.tt.radio;

import android.os.Bundle;

public class FbActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.facebook_url);
    }
}
