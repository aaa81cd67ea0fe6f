/*
 * Receives push messages, reads the "message" entry of each payload as a JSON object and turns its
 * "titulo" and "texto" fields into a system notification that opens MainActivity when tapped.
 * onMessageReceived parses the payload and hands the fields to sendNotification, which builds and
 * posts the notification; a payload that fails JSON parsing is logged and shows nothing.
 */
package com.tt.radio.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.tt.radio.MainActivity;
import com.tt.radio.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";


    /**
     * Called when message is received.
     *
     * @param data Bundle containing message data
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        Log.e(TAG, "From: " + from);
        Log.e(TAG, "Message: " + message);

            try {
                // A missing "titulo" or "texto" key also raises JSONException here, so such a
                // message produces no notification.
                JSONObject ob = new JSONObject(message);
                sendNotification(ob.getString("titulo"), ob.getString("texto"), MainActivity.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(String title, String message, Class clas) {

        PendingIntent pendingIntent = null;

        // With a null class the notification is still shown but has no tap action, because the
        // PendingIntent stays null and the content intent step below is skipped too.
        if (clas != null) {
            Intent intent = new Intent(this, clas);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the PendingIntent fire only once, and CLEAR_TOP closes activities
            // above an existing MainActivity instead of stacking another copy on top.
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        if (clas != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 128 means each new message replaces the previous notification instead of
        // adding another one.
        notificationManager.notify(128, notificationBuilder.build());
    }
}
