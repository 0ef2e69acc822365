/*
 * Application subclass that fills package-keyed lookup tables in an instance initializer, so they
 * are ready before any activity asks. getAdUnitId picks the ad unit id for the running package,
 * which DroidScanShell passes to its ad view.
 */
package com.teltator.android.support;

import android.app.Application;

import java.util.HashMap;

public class XcodeApplication extends Application {

    final HashMap<Object,Object> extras = new HashMap<Object,Object>();

    final HashMap<String, String> analyticsIds = new HashMap<String, String>();
    final HashMap<String, String> adUnitIds = new HashMap<String, String>();

    {
        // Instance initializers run during construction, so both maps are filled before
        // Application.onCreate or any activity can call getAdUnitId.
        analyticsIds.put("com.teltator.android.droidscanlite", "UA-00000000-6");
        analyticsIds.put("com.teltator.android.droidscanliteopenbeta", "UA-00000000-3");
        analyticsIds.put("com.teltator.android.droidscan", "UA-00000000-4");
        analyticsIds.put("com.teltator.android.blinker", "UA-00000000-2");
        analyticsIds.put("com.teltator.android.websnapshots", "UA-00000000-5");
        analyticsIds.put("com.teltator.android.skyline", "UA-00000000-7");
        analyticsIds.put("com.teltator.android.rambler", "UA-00000000-8");

        adUnitIds.put("com.teltator.android.droidscanlite", "ca-app-pub-0000000000000000/0000000001");
        adUnitIds.put("com.teltator.android.droidscanliteopenbeta", "ca-app-pub-0000000000000000/0000000002");
        adUnitIds.put("com.teltator.android.droidscan", "ca-app-pub-0000000000000000/0000000003");
        adUnitIds.put("com.teltator.android.blinker", "ca-app-pub-0000000000000000/0000000004");
        adUnitIds.put("com.teltator.android.websnapshots", "ca-app-pub-0000000000000000/0000000005");
        adUnitIds.put("com.teltator.android.skyline", "ca-app-pub-0000000000000000/0000000006");
        adUnitIds.put("com.teltator.android.rambler", "ca-app-pub-0000000000000000/0000000007");
    }

    public String getAdUnitId() {
        // Keyed by the running package name; a package missing from adUnitIds yields null, which
        // DroidScanShell passes straight to setAdUnitId.
        return adUnitIds.get(getPackageName());
    }

}
