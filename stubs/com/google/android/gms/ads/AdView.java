/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served here): a banner
 * view that stays empty, because no ad is ever served. ui.AppUtils.loadAdBanner adds it to a holder.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Only logs; the SDK requests a banner ad.
     */
    public void loadAd(AdRequest request) {
        Log.d("AdView", "stand-in banner: no ad is served");
    }
}
