/*
 * Boots the app under Robolectric and prints the main screen once a second for eight seconds.
 * createService starts StandIn, creates the AudioSignal service and registers its binder, so the
 * activity's bindService is handed that instance. openMain then builds the launcher activity,
 * delivers the service's start command and drains the main looper. The two steps must run in that
 * order, because openMain reads the service field that createService sets. run and idle drive the
 * main looper, while text and shown read views of the opened activity.
 */
package com.tt.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/**
 * Starts the app the way Android would, with Robolectric as the host: the manifest's Application
 * (RadioApplication), then the launcher activity (MainActivity) with the AudioSignal service bound
 * to it, against the stand-in stream; then prints what the main screen shows. Run it with
 * mvn test -Dtest=StartApp (the README's start command); the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Null until openMain runs; text and shown read through it.
     */
    public ActivityController<MainActivity> activity;
    /**
     * Set by createService; openMain needs it.
     */
    public ServiceController<AudioSignal> service;

    /** Creates the service, hands its binder to bindService (the host's part) and opens the main screen. */
    public StartApp launch() throws Exception {
        createService();
        return openMain();
    }

    public StartApp createService() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioSignal.class).create();
        // Registers the binder that the created service returns, so a bindService naming
        // AudioSignal gets this same instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioSignal.class), service.get().onBind(null));
        return this;
    }

    public StartApp openMain() {
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, using the intent the package
        // manager gives for the launcher entry.
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Delivers the start command that MusicOn's startService asks for
        service.startCommand(0, 1);
        idle();
        return this;
    }

    /** Runs what is due on the main thread, for the given time. */
    public static void run(long ms) throws InterruptedException {
        // Idles at least once even for zero or negative ms, sleeping 50 ms between passes so work
        // posted from other threads can reach the looper; run(1000) makes about twenty passes plus
        // a final idle.
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String text(int id) {
        // Throws ClassCastException when the view is not a TextView and NullPointerException when
        // no view has that id.
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    public boolean shown(int id) {
        return activity.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void start() throws Exception {
        launch();
        // Eight one-second runs, each followed by one line with station, status, artist, track,
        // counter and whichever of Stop and Play is visible.
        for (int second = 1; second <= 8; second++) {
            run(1000);
            System.out.println("[" + text(R.id.radioName) + "] status: " + text(R.id.radioStatus)
                    + " | artist: " + text(R.id.artistName) + " | track: " + text(R.id.trackName)
                    + " | " + text(R.id.radioCounter) + " | " + (shown(R.id.BtnStop) ? "Stop" : "")
                    + (shown(R.id.BtnPlay) ? "Play" : ""));
        }
    }
}
