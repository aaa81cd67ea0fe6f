/*
 * Base for the screen tests. Before each test it builds the service, points
 * MainActivity.audioSignal at it and opens the main screen, in that order. After each test it
 * tears the activity down, clears the service and stops StandIn. until polls a condition by
 * running the main looper in 50 ms slices and fails after twenty seconds. untilPlaying waits for
 * the status text to read st_playing. Subclasses reach the screen through main, the service
 * through radio, and started activities through nextStartedActivity.
 */
package com.tt.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandIn;


/** Opens the app as StartApp does, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected Application context;
    protected StartApp app;

    @Before
    public void openApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app = new StartApp().createService();
        // The static stays set across tests as it does across screens of one process; pointing it
        // at this test's service keeps earlier screens' timers off stopped services.
        MainActivity.audioSignal = radio();
        app.openMain();
    }

    /** Ends the service and the streams, as the end of the app's process would. */
    @After
    public void closeApp() throws InterruptedException {
        // The activity is null when a test has replaced app with one whose openMain never ran, as
        // deadStreamShowsTheError does.
        if (app.activity != null) app.activity.pause().stop().destroy();
        radio().clearServiceData();
        StandIn.stop();
        // A short run lets tasks posted during teardown finish before the next test starts.
        StartApp.run(100);
    }

    protected MainActivity main() {
        return app.activity.get();
    }

    protected AudioSignal radio() {
        return app.service.get();
    }

    /** Runs the main thread until the condition holds; fails after twenty seconds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only between slices, so a wait can overrun twenty seconds by one run.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            StartApp.run(50);
        }
    }

    protected void untilPlaying() throws InterruptedException {
        until("playing", () -> context.getString(R.string.st_playing).equals(app.text(R.id.radioStatus)));
    }

    protected Intent nextStartedActivity() {
        return shadowOf(context).getNextStartedActivity();
    }
}
