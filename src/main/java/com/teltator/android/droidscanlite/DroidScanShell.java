/*
 * Extends the AppConstants activity to replace the market name from a string resource, build the
 * views, then add a banner ad sized for the screen to adContainer and load it. The ad unit id is
 * looked up by package name through XcodeApplication, and onDestroy releases the ad view.
 */
package com.teltator.android.droidscanlite;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.teltator.android.droidscanbase.AppConstants;
import com.teltator.android.droidscanbase.CompatHelper;
import com.teltator.android.droidscanbase.ScanUtils;
import com.teltator.android.support.XcodeApplication;

public class DroidScanShell extends AppConstants {

    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String googlePlayKey = getResources().getString(R.string.market);
        if (googlePlayKey != null)
            marketName = googlePlayKey;

        // Runs before the ad setup because adContainer is filled in below and must already exist.
        setupViews();

        // find our unique ad unit id
        XcodeApplication app = (XcodeApplication) getApplication();
        String adUnitId = app.getAdUnitId();

        boolean largeScreen = ScanUtils.isLargeScreen(getResources().getConfiguration());
        adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        // Large-screen configurations get the wider FULL_BANNER; all others get the standard
        // BANNER.
        adView.setAdSize(largeScreen? AdSize.FULL_BANNER : AdSize.BANNER);
        adView.setDrawingCacheBackgroundColor(getResources().getColor(R.color.ds_gray_mid));
        CompatHelper.create().setSoftwareLayer(adView);
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field after destroy keeps a second onDestroy call from destroying the same
        // view twice.
        if (adView!=null) {
            adView.destroy();
            adView=null;
        }
    }

}
