/*
 * Shows the page at the website_url string in BaseActivity's web view.
 */
package com.tt.radio;

import android.os.Bundle;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.website_url);
    }
}
