/*
 * Stand-in for the ad service's banner sizes (an ad service is not rebuilt).
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
