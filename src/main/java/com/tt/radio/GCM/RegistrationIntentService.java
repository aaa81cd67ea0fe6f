/*
 * Handles each start intent on the IntentService worker thread. It asks InstanceID for a token for
 * the gcm_defaultSenderId string and logs it under the siskit_radio tag. The token is not stored
 * or passed on. A failed request is only logged, so an IOException never escapes the handler.
 */
package com.tt.radio.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.tt.radio.R;

import java.io.IOException;

/**
 * Registers the app with the push service and logs the token it gets.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i("siskit_radio", TAG + " > GCM token: " + token);
        } catch (IOException e) {
            Log.e("siskit_radio", TAG + " > token request failed", e);
        }
    }
}
