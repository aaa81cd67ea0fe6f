/*
 * Checks the main screen's controls besides playback: station name, custom fonts, the hidden ad
 * space, the three link texts, rate and share, and the exit dialog. The link test reads each
 * started intent, builds that screen from its class name, and compares the web view's last loaded
 * address with the string resource. The exit test shows that only the positive button stops the
 * radio, removes the notification and finishes the activity, while the negative button leaves all
 * three as they were.
 */
package com.tt.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppCase {

    @Test
    public void mainScreenOpensWithItsTextsAndFonts() throws Exception {
        untilPlaying();
        assertEquals("Northwind", app.text(R.id.radioName));
        for (int id : new int[]{R.id.radioName, R.id.radioStatus, R.id.tv_face, R.id.btn_message}) {
            // Each listed view must carry a typeface other than the default one.
            assertNotSame(Typeface.DEFAULT, ((TextView) main().findViewById(id)).getTypeface());
        }
        View ads = main().findViewById(R.id.adLayout);
        assertEquals(View.INVISIBLE, ads.getVisibility());
        // Invisible and zero wide, so the ad area takes no room in the layout.
        assertEquals(0, ads.getLayoutParams().width);
    }

    @Test
    public void linksOpenTheStationsPages() throws Exception {
        int[][] links = {{R.id.tv_face, R.string.facebook_url}, {R.id.tv_twitter, R.string.twitter_url}, {R.id.tv_website, R.string.website_url}};
        for (int[] link : links) {
            main().findViewById(link[0]).performClick();
            Intent opened = nextStartedActivity();
            // asSubclass throws ClassCastException, failing the test, if a link opened a screen
            // not derived from BaseActivity.
            Class<? extends BaseActivity> screen = Class.forName(opened.getComponent().getClassName()).asSubclass(BaseActivity.class);
            BaseActivity page = Robolectric.buildActivity(screen, opened).setup().get();
            WebView web = (WebView) page.findViewById(R.id.web);
            // The loaded address must equal the string resource exactly, so the web screen must
            // not rewrite it.
            assertEquals(context.getString(link[1]), shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void rateAndShareOfferTheStorePage() {
        main().findViewById(R.id.iv_rating).performClick();
        Intent rate = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Checks only the store page prefix, not the rest of the address.
        assertTrue(rate.getDataString().startsWith("https://play.google.com/store/apps/details"));

        main().findViewById(R.id.iv_share).performClick();
        // Share starts a chooser whose wrapped intent carries the rating address as its text.
        Intent shared = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(rate.getDataString(), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheRadio() throws Exception {
        untilPlaying();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        main().findViewById(R.id.btn_close).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the looper so any stop the negative button posted would have run before the
        // checks.
        StartApp.idle();
        assertTrue(radio().isPlaying());
        assertFalse(main().isFinishing());

        main().findViewById(R.id.btn_close).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertFalse(radio().isPlaying());
        // The notification under id 277777 must be gone after the positive button.
        assertNull(shadowOf(notifications).getNotification(277777));
        assertTrue(main().isFinishing());
    }
}
