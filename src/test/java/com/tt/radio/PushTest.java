package com.tt.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tt.radio.GCM.MyGcmListenerService;
import com.tt.radio.GCM.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void startingTheAppRegistersForPush() {
        Intent started = shadowOf(context).getNextStartedService();
        while (!started.getComponent().equals(new ComponentName(context, RegistrationIntentService.class))) {
            started = shadowOf(context).getNextStartedService();
        }
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        String logged = ShadowLog.getLogsForTag("siskit_radio").get(0).msg;
        assertTrue(logged, logged.matches(".*GCM token: " + context.getString(R.string.gcm_defaultSenderId) + ":\\S+"));
    }

    private Notification push(String message) {
        Intent push = new Intent(context, MyGcmListenerService.class).putExtra("from", "000000000000").putExtra("message", message);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(128);
    }

    @Test
    public void pushMessageShowsItsNotificationOpeningTheApp() throws Exception {
        Notification shown = push("{\"titulo\":\"Hoy\",\"texto\":\"Programa especial\"}");
        assertEquals("Hoy", shadowOf(shown).getContentTitle());
        assertEquals("Programa especial", shadowOf(shown).getContentText());
        shown.contentIntent.send();
        assertEquals(new ComponentName(context, MainActivity.class), shadowOf(context).getNextStartedActivity().getComponent());

        shown = push("{\"titulo\":\"Mañana\",\"texto\":\"Otro programa\"}");
        assertEquals("Mañana", shadowOf(shown).getContentTitle());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void malformedPushShowsNothing() {
        assertNull(push("Programa especial"));
        assertNull(push("{\"titulo\":\"Hoy\"}"));
    }
}
