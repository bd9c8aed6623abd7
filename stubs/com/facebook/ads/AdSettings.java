package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network settings (com.facebook.ads.AdSettings), which are not
 * served here. Registering a test device does nothing.
 */
public class AdSettings {

    public static void addTestDevice(String deviceIdHash) {
    }
}
