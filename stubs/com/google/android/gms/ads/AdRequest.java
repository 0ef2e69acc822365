/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads). The request carries
 * nothing, since AdView loads no ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
