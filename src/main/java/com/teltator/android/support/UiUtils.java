/*
 * Static UI helpers. One forces the overflow menu by clearing a hidden ViewConfiguration field
 * through reflection. One opens an app store listing for a package, chosen by a store keyword, and
 * shows a toast when it cannot. One recolors every view in a tree breadth-first.
 */
package com.teltator.android.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UiUtils {

    /**
     * Try to disable the permanent menu key flag of the view configuration
     * through reflection.
     */
    public static void disablePermanentMenuKey(Context context) {

        // Any reflection failure, such as the field being absent on a platform version, is
        // swallowed and leaves the configuration as it was.
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Start one of the systems configured app markets and allow
     * the user to install the app package.  Specify one of the following
     * keywords for the <code>store</code> parameter.
     * <p/>
     * android
     * blackberry
     * amazon
     *
     * @param context The context.
     * @param store   One of the keywords listed above.
     */
    public static void openAppStore(Context context, String store, String packageName) {
        // A null store keyword shows the same generic toast as an unknown one.
        if (store == null) {
            Toast.makeText(context, "No suitable method found to search the app market", Toast.LENGTH_SHORT).show();
        }
        else if (store.equals("android")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No suitable method found to search the Android Market", Toast.LENGTH_SHORT).show();
            }
        }
        else if (store.equals("amazon")) {
            try {
                // Opens the Amazon store's web listing for the package, shown by whatever app
                // handles that URL.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No suitable method found to search the Amazon Appstore", Toast.LENGTH_SHORT).show();
            }
        }
        else if (store.equals("blackberry")) {
            // The blackberry keyword never launches anything and only explains that no marketplace
            // is available.
            Toast.makeText(context, "The application marketplace is not available in this version of the document scanner.", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context, "No suitable method found to search the app market", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the list as a queue: children are appended while iterating, and the loop bound is read
     * again each pass, so every descendant is visited. For example, a root layout with two
     * TextViews grows the list to three, and all three get the background color.
     */
    public static void applyColors(View rootView, int backgroundColor, int foregroundColor) {
        try {

            List<View> controls = new ArrayList<View>();
            controls.add(rootView);

            for (int i = 0; i< controls.size(); i++) {
                View control = controls.get(i);
                // Every view gets the background color, including container groups and the root.
                control.setBackgroundColor(backgroundColor);
                if (control instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) control;
                    for (int j=0; j<group.getChildCount(); j++) {
                        controls.add(group.getChildAt(j));
                    }
                }

                // Buttons and other TextView subclasses also get the foreground color; views
                // visited before any exception keep their new colors.
                if (control instanceof TextView) {
                    TextView textView = (TextView) control;
                    textView.setTextColor(foregroundColor);
                }
            }

        } catch (ClassCastException cex) {
            // Ignore
        }
    }

}
