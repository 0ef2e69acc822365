/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads): the two banner sizes the app
 * picks from, and the pixel sizes the decompiled ads.d.b reads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public final class AdSize {
    /**
     * For large screens: the 468 x 60 dp full banner.
     */
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    /**
     * For other screens: the 320 x 50 dp banner.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics());
    }

    public int getHeightInPixels(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics());
    }
}
