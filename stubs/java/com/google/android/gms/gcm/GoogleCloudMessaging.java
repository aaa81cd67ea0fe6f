/*
 * Stand-in for the push client library (a push service is not rebuilt).
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
