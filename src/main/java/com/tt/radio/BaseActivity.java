/*
 * Gives the app's screens showPage, which swaps in the web layout and loads the address held in a
 * string resource.
 */
package com.tt.radio;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends Activity {

    /**
     * Shows the page whose address is the given string resource; links open in the same view.
     */
    protected void showPage(int urlRes) {
        setContentView(R.layout.web);
        WebView web = (WebView) findViewById(R.id.web);
        // Without a WebViewClient, a link tap would be handed to another app.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getString(urlRes));
    }
}
