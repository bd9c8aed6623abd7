package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network ad size (com.facebook.ads.AdSize), which is not
 * served here. Only the size the app asks for.
 */
public class AdSize {
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();

    private AdSize() {
    }
}
