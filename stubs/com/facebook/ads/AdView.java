package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Facebook Audience Network banner (com.facebook.ads.AdView), which is not
 * served here. Like the real one it is a RelativeLayout the screens add to their layout; it stays
 * empty and loads no ad.
 */
public class AdView extends RelativeLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
