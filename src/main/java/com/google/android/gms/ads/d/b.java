/*
 * Lays out and measures a single ad child view, sizing itself from that child or, when there is no
 * visible child, from the ad size held by the delegate. Every ad property read or write goes
 * straight through to the delegate built in the constructor, and this class keeps no copy of its
 * own.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.ajr;
import com.google.android.gms.internal.axx;
import com.google.android.gms.internal.jv;

/**
 * Hosts one ad view as its first child and centers it. Listener, size and unit id are all passed
 * through to the ajr in delegate.
 */
@axx
public final class b extends ViewGroup {
    /**
     * Created once in the constructor and never replaced here, so every getter and setter reaches
     * the same instance.
     */
    private ajr delegate;

    protected b(Context context) {
        super(context);
        this.delegate = new ajr();
    }

    public final AdListener getAdListener() {
        return this.delegate.b();
    }

    public final AdSize getAdSize() {
        return this.delegate.c();
    }

    public final String getAdUnitId() {
        return this.delegate.e();
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        // A gone child is not laid out.
        if (child != null && child.getVisibility() != View.GONE) {
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The leftover space is split evenly, e.g. width 321 with a 300-wide child gives (21)
            // / 2 = 10, so the odd pixel ends up on the right. A child larger than the view gets a
            // negative offset and overflows equally on both sides.
            int childLeft = ((r - l) - childWidth) / 2;
            int childTop = ((b - t) - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        View child = getChildAt(0);
        if (child == null || child.getVisibility() == View.GONE) {
            // No visible child: size the view after the configured ad size
            AdSize adSize = null;
            // If this throws a NullPointerException it is reported, and width and height stay 0,
            // so the view falls back to its suggested minimum.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                jv.b("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                Context context = getContext();
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            }
        } else {
            // measureChild subtracts this view's padding from the parent specs before measuring
            // the child.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        }
        // resolveSize lets an EXACTLY spec override the desired size, caps it under AT_MOST and
        // keeps it under UNSPECIFIED, e.g. a desired 320 under AT_MOST 300 becomes 300.
        setMeasuredDimension(View.resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec), View.resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public final void setAdListener(AdListener adListener) {
        this.delegate.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        // The single size is wrapped in a one-element array before it is passed on.
        this.delegate.a(new AdSize[]{adSize});
    }

    public final void setAdUnitId(String adUnitId) {
        this.delegate.a(adUnitId);
    }
}
