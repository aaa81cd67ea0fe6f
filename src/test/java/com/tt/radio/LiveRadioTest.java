/*
 * Drives the playing radio end to end through AppCase. It covers titles and counter, Stop and Play
 * from the screen and from the notification, requests made while buffering, a lost binding, no
 * network, a dead stream, the volume bar, phone calls and the stop broadcast. Each test starts
 * with the service bound and the main screen open, and most wait for st_playing before acting.
 * Outcomes are read from view texts and visibility, the notification under id 277777, sent
 * broadcasts and the audio manager.
 */
package com.tt.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LiveRadioTest extends AppCase {

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification playerNotification() {
        // Returns null once the player has removed its notification, which the stop tests rely on.
        return shadowOf(notifications()).getNotification(277777);
    }

    @Test
    public void playsTheStationWithItsTitlesAndCounter() throws Exception {
        // Index 1 is the second broadcast since the app opened; the test pins only that it is
        // MODE_PREPARING.
        assertEquals(AudioSignal.MODE_PREPARING, shadowOf(context).getBroadcastIntents().get(1).getAction());
        untilPlaying();
        assertFalse(app.shown(R.id.BtnPlay));
        assertTrue(app.shown(R.id.BtnStop));
        until("the first title", () -> "Song".equals(app.text(R.id.trackName)));
        assertEquals("Artist", app.text(R.id.artistName));
        // The pattern accepts 00:02 through 00:09, so the counter must have ticked at least twice
        // and stayed under ten seconds.
        until("the counter", () -> app.text(R.id.radioCounter).matches("00:0[2-9]"));
        until("the next title", () -> "Track".equals(app.text(R.id.trackName)));
        assertEquals("Band", app.text(R.id.artistName));
        // The notification joins artist and track with a spaced dash.
        assertEquals("Band - Track", shadowOf(playerNotification()).getContentText());
    }

    @Test
    public void stopClearsTheScreenAndPlayStartsAgain() throws Exception {
        untilPlaying();
        main().findViewById(R.id.BtnStop).performClick();
        // Read straight after the click, before any run, so the counter must be reset
        // synchronously by the click.
        assertEquals("00:00", app.text(R.id.radioCounter));
        until("Play", () -> app.shown(R.id.BtnPlay));
        assertEquals("", app.text(R.id.artistName));
        assertEquals("", app.text(R.id.trackName));
        assertNull(playerNotification());
        assertFalse(radio().isPlaying());

        main().findViewById(R.id.BtnPlay).performClick();
        untilPlaying();
        assertNotNull(playerNotification());
    }

    private static long streams() {
        // Counts live threads named MultiPlayer, each taken as one open stream.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MultiPlayer")).count();
    }

    @Test
    public void whileBufferingStopEndsTheStreamAndPlayStartsNoOther() throws Exception {
        untilPlaying();
        main().findViewById(R.id.BtnStop).performClick();
        until("Play", () -> app.shown(R.id.BtnPlay));
        main().findViewById(R.id.BtnPlay).performClick();
        // Play and Stop with no run between them, so the stop arrives while the new stream is
        // still buffering.
        main().findViewById(R.id.BtnStop).performClick();
        until("the stream to end", () -> streams() == 0);
        assertFalse(radio().isPlaying());

        main().findViewById(R.id.BtnPlay).performClick();
        // The notification's play, tapped while the stream is still buffering
        radio().broadcastReceiver.onReceive(context, new Intent(AudioSignal.BROADCAST_PLAYBACK_PLAY));
        untilPlaying();
        StartApp.run(500);
        // Two play requests made during buffering must leave exactly one stream.
        assertEquals(1, streams());
    }

    @Test
    public void aLostServiceLeavesNoCounterTicking() throws Exception {
        untilPlaying();
        main().findViewById(R.id.BtnStop).performClick();
        until("Play", () -> app.shown(R.id.BtnPlay));
        // Plays the system dropping the binding, delivered to the first bound connection.
        shadowOf(context).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(context, AudioSignal.class));
        // A counter tick that still read the cleared service would throw here
        StartApp.run(1500);
    }

    @Test
    public void offlineShowsNoConnection() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        radio().play();
        until("no connection", () -> context.getString(R.string.st_noconnection).equals(app.text(R.id.radioStatus)));
        assertTrue(app.shown(R.id.BtnPlay));
    }

    @Test
    public void deadStreamShowsTheError() throws Exception {
        // Tears down the shared setup, StandIn included, and rebuilds only the service, so play
        // runs with StandIn stopped and no screen open.
        closeApp();
        app = new StartApp();
        app.service = Robolectric.buildService(AudioSignal.class).create();
        radio().play();
        until("the error", () -> context.getString(R.string.st_error).equals(radio().getStatus()));
    }

    @Test
    public void notificationButtonsAndTapWork() throws Exception {
        untilPlaying();
        Notification notification = playerNotification();
        clickNotificationButton(notification, R.id.button2);
        until("stopped", () -> !radio().isPlaying() && app.shown(R.id.BtnPlay));
        // After a stop, the notification stays up, titled with the station name.
        assertEquals("Northwind", shadowOf(playerNotification()).getContentTitle());

        clickNotificationButton(notification, R.id.button1);
        untilPlaying();

        // Fires the notification's tap intent; the screen it starts is then built by hand, since
        // Robolectric records started activities without running them.
        notification.contentIntent.send();
        Intent opened = nextStartedActivity();
        assertEquals(new ComponentName(context, back.class), opened.getComponent());
        back back = Robolectric.buildActivity(back.class, opened).setup().get();
        assertEquals(new ComponentName(context, MainActivity.class), shadowOf(back).getNextStartedActivity().getComponent());
        assertTrue(back.isFinishing());

        // Expects button3 to end playback and remove the notification.
        clickNotificationButton(notification, R.id.button3);
        StartApp.run(200);
        assertNull(playerNotification());
        assertFalse(radio().isPlaying());
    }

    private void clickNotificationButton(Notification notification, int button) throws Exception {
        android.widget.RemoteViews views = notification.contentView;
        // Inflates the notification's RemoteViews into real views, so a click fires the
        // PendingIntent bound to that button.
        android.view.View root = views.apply(context, null);
        root.findViewById(button).performClick();
        StartApp.run(100);
    }

    @Test
    public void volumeBarKeysAndOutsideChangesAgree() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = (SeekBar) main().findViewById(R.id.volumebar);
        // The bar's range equals the music stream's maximum, so each progress step is one volume
        // step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each key press moves one step through MainActivity.onKeyDown: 3 goes up to 4, then back
        // down to 3 on the bar.
        main().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, bar.getProgress());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // Changes the volume outside the app and signals the settings URI as the system would; the
        // bar must follow to 9.
        context.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        StartApp.run(50);
        assertEquals(9, bar.getProgress());
    }

    @Test
    public void callStopsTheRadioAndItPlaysAgainAfter() throws Exception {
        untilPlaying();
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        until("stopped", () -> !radio().isPlaying() && app.shown(R.id.BtnPlay));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // A pause and resume during the call must not restart playback.
        app.activity.pause().resume();
        StartApp.run(1000);
        assertFalse(radio().isPlaying());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Going back to idle brings MainActivity forward, and after a resume playback starts
        // again.
        assertEquals(new ComponentName(context, MainActivity.class), nextStartedActivity().getComponent());
        app.activity.pause().resume();
        untilPlaying();
    }

    @Test
    public void stopBroadcastStopsAndOtherActionsPlay() throws Exception {
        untilPlaying();
        context.sendBroadcast(new Intent("com.siskit.STOP").putExtra("action", "stop"));
        until("stopped", () -> app.shown(R.id.BtnPlay));
        assertFalse(radio().isPlaying());
        // Any action other than stop starts playback.
        context.sendBroadcast(new Intent("com.siskit.STOP").putExtra("action", "play"));
        untilPlaying();
    }
}
