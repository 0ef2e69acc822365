/*
 * Shows a promotion screen with an auto-advancing ViewPager carousel of featured apps above a
 * fixed list of app rows. Both read parallel arrays by position: the carousel uses the feature
 * arrays, and the list uses the install, icon, summary and description arrays. Tapping a carousel
 * image or an install button opens the Android store listing for the package at that position.
 * onCreate posts a repeating six-second scroll task that onDestroy removes, and the page-change
 * listener and that task share currentPage.
 */
package com.teltator.android.xcodeapps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltator.android.support.UiUtils;

public class ShopActivity extends AppCompatActivity {

    /**
     * Index-aligned with featureImages and featureTitles. The carousel count comes from
     * featureImages.length, so all three must keep the same length.
     */
    private final String[] featurePackages = {
            "com.teltator.android.droidscan",
            "com.teltator.android.websnapshots"
    };

     private final Integer[] featureImages = {
            R.drawable.ds_feature,
            R.drawable.ws_feature
     };

     private final Integer[] featureTitles = {
            R.string.app_summary_dspro,
            R.string.app_summary_websnaps
     };

     /**
      * Index-aligned with appIcons, appSummaries and appDescriptions, and the list count comes
      * from appIcons.length. The first two entries share the same icon.
      */
     private final String[] installPackages = {
            "com.teltator.android.websnapshots",
            "com.teltator.android.websnapshotsadfree",
            "com.teltator.android.droidscanlite",
            "com.teltator.android.droidscan",
             "com.teltator.android.blinker",
             "com.teltator.music314.free"
     };

     private final Integer[] appIcons = {
            R.drawable.appicon_ws,
            R.drawable.appicon_ws,
            R.drawable.appicon_ds_lite,
            R.drawable.appicon_ds,
            R.drawable.appicon_mg,
            R.mipmap.ic_launcher_pi
    };

     private final Integer[] appSummaries = {
            R.string.app_summary_websnaps,
            R.string.app_summary_websnapsnoads,
            R.string.app_summary_dslite,
            R.string.app_summary_dspro,
            R.string.app_summary_motion,
            R.string.app_summary_pimusic
    };

     private final Integer[] appDescriptions = {
            R.string.app_description_websnaps,
            R.string.app_description_websnapsnoads,
            R.string.app_description_dslite,
            R.string.app_description_dspro,
            R.string.app_description_motion,
            R.string.app_description_pimusic
    };

    ViewPager appCarousel;
    ViewGroup appListContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_carousel);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the display options are set only when a bar
        // exists.
        if (getSupportActionBar() != null) {
            // set the action bar display options
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        appListContainer = (ViewGroup) findViewById(R.id.applist);
        AppListAdapter appListAdapter = new AppListAdapter(this);
        // Rows are built once and added directly to the container, not through a ListView. Each
        // getView call passes a null convertView, so every row is freshly inflated.
        for (int i=0; i<appListAdapter.getCount(); i++) {
            appListContainer.addView(appListAdapter.getView(i, null, appListContainer));
        }

        appCarousel = (ViewPager) findViewById(R.id.appcarousel);
        appCarousel.setAdapter(new CarouselAdapter());
        appCarousel.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Not implemented
            }

            // remember the current page
            @Override
            public void onPageSelected(int position) {
                // Swipes update currentPage so the auto-scroll continues from the page the user is
                // viewing, not from where it last moved.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int value) {
                // Not implemented
            }
        });
        // The first automatic advance happens six seconds after creation; each run then schedules
        // the next one.
        handler.postDelayed(autoScrollTask, 6000);
    }

    @Override
    protected void onDestroy() {
        // Removing the callbacks before teardown stops the self-reposting task from touching the
        // pager after the activity is destroyed.
        handler.removeCallbacks(autoScrollTask);
        super.onDestroy();
    }

    /**
     * Created while the activity is constructed on the main thread, so autoScrollTask runs on the
     * UI thread and may change the pager directly.
     */
    final Handler handler = new Handler();
    int currentPage = 0;
    final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with two features, page 1 becomes (1 + 1) % 2 = 0, back to the first.
            currentPage = (currentPage + 1) % appCarousel.getAdapter().getCount();
            appCarousel.setCurrentItem(currentPage);
            // Reposting itself keeps the loop going until onDestroy removes it.
            handler.postDelayed(autoScrollTask, 6000);
        }
    };

    public class CarouselAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return featureImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return (object==view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (getString(featureTitles[position]));
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflated without attaching so the page is added to the container only once, by the
            // explicit addView below.
            ViewGroup outer = (ViewGroup) (getLayoutInflater().inflate(R.layout.carouselitem, container, false));
            ImageView featureImage=(ImageView) outer.findViewById(R.id.feature_image);
            featureImage.setImageResource(featureImages[position]);
            featureImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // position is final so each page's listener opens the package at its own
                    // index.
                    UiUtils.openAppStore(ShopActivity.this, "android", featurePackages[position]);
                }
            });
            TextView textView = (TextView) outer.findViewById(R.id.feature_text);
            // The caption is always blank; the feature title is exposed only through getPageTitle.
            textView.setText("");

            container.addView(outer);
            return outer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the page view, so the page is removed by casting it back.
            container.removeView((View) object);
        }

    }

    public class AppListAdapter extends BaseAdapter {

        public AppListAdapter(Context context) {
            // context is not used
        }

        @Override
        public int getCount() {
            return appIcons.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders; this screen only calls getCount and getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout outer;
            // A supplied convertView is reused and fully rebound; onCreate always passes null, so
            // every row here is newly inflated.
            if (convertView == null) {
                outer = (LinearLayout) (getLayoutInflater().inflate(R.layout.appitem, parent, false));
            }
            else {
                outer = (LinearLayout) convertView;
            }

            ImageView appIcon = (ImageView) outer.findViewById(R.id.appicon);
            appIcon.setImageResource(appIcons[position]);
            TextView appSummary = (TextView) outer.findViewById(R.id.appsummary);
            appSummary.setText(appSummaries[position]);
            TextView appDescription = (TextView) outer.findViewById(R.id.appdescription);
            appDescription.setText(appDescriptions[position]);
            Button install = (Button) outer.findViewById(R.id.appinstall);
            // The listener is set again on every bind so a reused row opens the package for its
            // current position.
            install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiUtils.openAppStore(ShopActivity.this, "android", installPackages[position]);
                }
            });
            return outer;
        }
    }

}
