/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads), which no registry here
 * serves. No ad service is rebuilt: the view is a small grey bar reading "Ad" that shows where the
 * banner sits.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final TextView bar;

    public AdView(Context context) {
        super(context);
        bar = new TextView(context);
        bar.setText("Ad");
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(Color.LTGRAY);
        addView(bar);
    }

    /**
     * The unit id names an account of the ad service, which is not here.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The bar takes the size of the banner, centered.
     */
    public void setAdSize(AdSize adSize) {
        Context context = getContext();
        bar.setLayoutParams(new FrameLayout.LayoutParams(adSize.getWidthInPixels(context), adSize.getHeightInPixels(context), Gravity.CENTER));
    }

    /**
     * No ad is fetched; the bar stays as it is.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * The bar holds nothing to release.
     */
    public void destroy() {
    }
}
