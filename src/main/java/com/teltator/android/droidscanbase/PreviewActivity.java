/*
 * Loads one scan image and hands it to the select and enhance fragments that fill R.id.container.
 * onCreate works out the screen's pixel count, wires ActivityHandler to replyMessenger and finds
 * or adds the BitmapLoader worker. refreshUi then calls loadImage, which builds settings from the
 * edge-mode preference and the intent extras, resolves the image record and calls startEdgeDetect.
 * That method picks a power-of-two sampling size and posts a load request to the worker. The
 * worker's reply comes back through ActivityHandler and either shows the fragments or ends the
 * activity, while the fragments report back through onFragmentResult, which opens the enhance step
 * or finishes with a result.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.lang.ref.WeakReference;

public class PreviewActivity extends android.support.v7.app.AppCompatActivity implements ScanHost
{
    ScanDatabase database;
    ScanUtils.ImageRecord record;
    ScanUtils.ScanPaths scanPaths;
    BitmapLoader looper;
    PreviewActivity.ActivityHandler activityHandler;
    Messenger replyMessenger;
    /**
     * Built anew on each loadImage call; startEdgeDetect and showFragments read it, so loadImage
     * must run before either of them.
     */
    Bundle settings;
    /**
     * Screen width times height in pixels, set in onCreate and again on each configuration change;
     * startEdgeDetect raises it to at least 64000.
     */
    float screenPixels;
    final android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Turns worker replies into UI actions. Holding the activity only weakly lets a queued message
     * outlive the activity without keeping it alive; messages that arrive after it is gone are
     * dropped.
     */
    static class ActivityHandler extends Handler
    {
        WeakReference<PreviewActivity> activityReference;
        String text;

        public ActivityHandler(PreviewActivity activity)
        {
            this.activityReference = new WeakReference<PreviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PreviewActivity activity = this.activityReference.get();
            if (activity != null)
            {
                switch (msg.what)
                {
                // Code 100 goes through showToast with severity 0, which cancels and finishes
                // without showing the text.
                case 100:
                    text = (String)msg.obj;
                    activity.showProgress(-1);
                    activity.showToast(text, 0);
                    break;

                // Code 101 means the image is ready, so the fragments are shown using the settings
                // built in loadImage.
                case 101:
                    activity.showProgress(-1);
                   activity.showFragments();
                    break;

                // Code 102 uses severity 1, which logs the text and ends the process.
                case 102:
                    text = (String)msg.obj;
                    activity.showProgress(-1);
                    activity.showToast(text, 1);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Code 901 opens the enhance step with the extras in data, so data must be non-null for that
     * code; 902 and 903 finish with a cancelled or OK result that carries data. Any other code is
     * ignored.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 901:
            this.showEnhanceFragment(data.getExtras());
            return;
        case 902:
            this.setResult(RESULT_CANCELED, data);
            finish();
            return;

        case 903:
            this.setResult(RESULT_OK, data);
            finish();
            return;
        }
    }

    /**
     * A preference value of AUTO, or no stored value, gives 1; any other value gives 0. The result
     * goes under the prefixed key that showFragments reads, and loadImage copies the intent extras
     * over it afterwards, so an extra with the same key wins.
     */
    void putEdgeMode(Bundle args)
    {
        int value = 1; // default value -- try the computer
        String key = "edgeMode";

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String stringValue = sharedPref.getString(key, "AUTO");
        if (! stringValue.equals("AUTO"))
                value = 0; // manual means skip it
        key = "com.teltator.android.droidscan." + key;
        args.putInt(key, value);
        return;
    }

    public void showProgress(int code)
    {
     }

    @Override
    public void showPanel(View view, boolean showCursor, android.support.v4.app.Fragment fragment)
    {
        this.requestActionBar(view);
    }

    /**
     * Severity 0 only cancels and finishes, and the message is not used. Any other severity logs
     * the message, with null shown as [null], and ends the whole process through System.exit.
     */
    @Override
    public void showToast(String msg, int exitSeverity)
    {
        if (exitSeverity == 0)
        {
            this.setResult(RESULT_CANCELED, null);
            finish();
            return;
        }
        String msg2 = (msg != null) ? msg : "[null]";
        ScanUtils.logIfDebug("DS", "exit severity = " + exitSeverity + " message = " + msg2);
        System.exit(0);
    }

    @Override
    public void refreshUi()
    {
        this.loadImage();
    }

    @Override
    public void openUrl(String url)
    {
        return;
    }

    @Override
    public void showMessage(String message)
    {
    }

    /**
     * Does nothing if a fragment with this tag already exists. Otherwise the replace is put on the
     * back stack, so Back returns to whatever held the container before, normally the select
     * fragment.
     */
    public void showEnhanceFragment(Bundle args)
    {
        EnhanceFragment eFragment = (EnhanceFragment)fragmentManager.findFragmentByTag("enhance fragment");
        if (eFragment != null)
        {

             return;
        }
        eFragment = new EnhanceFragment();

        eFragment.setArguments(args);

        fragmentManager.beginTransaction().replace(R.id.container, eFragment, "enhance fragment")
        .addToBackStack(null)
        .setTransition(FragmentTransaction.TRANSIT_NONE)
        .commitAllowingStateLoss();
    }

    /**
     * Uses the same existing-tag check as the enhance step, but this replace is not added to the
     * back stack.
     */
    public void showSelectFragment(Bundle args)
    {
        SelectFragment sFragment = (SelectFragment)fragmentManager.findFragmentByTag("select fragment");
        if (sFragment != null)
        {

             return;
        }
        sFragment = new SelectFragment();

        sFragment.setArguments(args);

        fragmentManager.beginTransaction().replace(R.id.container, sFragment, "select fragment")
        .commitAllowingStateLoss();
    }

    /**
     * Created on first use and reused afterwards.
     */
    ScanDatabase getDatabase()
    {
        if (this.database == null)
        {
            this.database = new ScanDatabase(this);
        }
        return this.database;
    }

    /**
     * Needs the record that loadImage sets.
     */
    public void startEdgeDetect()
    {
        if (record.path == null)
        {
            this.showToast("Exiting because the image file can not be read (003).", 1);
            return;
        }
        BitmapFactory.Options options = ScanUtils.getBitmapBounds(Uri.parse(record.path), this);
        if (options == null)
        {
            this.showToast("Exiting because the image file is damaged (003).", 1);
            return;
        }

        // The floor keeps the divisor from being tiny, or zero when the screen size is unknown,
        // which would push the sampling size up.
        if (this.screenPixels < 64000)
        {
            this.screenPixels = 64000;
        }
        // Sampling is the largest power of two not above sqrt(image pixels / (0.4 * screen
        // pixels)), kept between 1 and 64. Example: a 4000x3000 image on a 1080x1920 screen gives
        // 12000000 / 829440, about 14.5, whose root is about 3.8, so the loop halves 64 down to 2.
        float sCount = options.outWidth * options.outHeight;
        float sCount0 = this.screenPixels * 0.4f;
        float z = (float)Math.sqrt(sCount / sCount0);
        float z2 = Math.max(z, 1.0f);
        int zoom = 64;
        while (zoom > z2)
        {
            zoom = zoom / 2;
        }
        this.settings.putInt("com.teltator.android.droidscan.sampling", zoom);

        Message toMessage = null;
        // Any exception while reaching the worker's handler ends the activity with severity 1
        // instead of sending the request.
        try
        {
            toMessage = looper.fileWorker.getHandler().obtainMessage();
        }
        catch (Exception ex)
        {
            this.showToast("Edge detect screen exiting because of an internal error, please try again (300).", 1);
            return;
        }

        BitmapLoader.LoadRequest request = new BitmapLoader.LoadRequest();

        request.uri = this.record.path;
        request.sampleSize = zoom;

        // 100 is the load request code for the worker, and replyTo routes its answer back to
        // ActivityHandler.
        toMessage.what = 100;
        toMessage.obj = request;
        toMessage.replyTo = replyMessenger;
        looper.fileWorker.getHandler().sendMessage(toMessage);
    }

    /**
     * Defaults are written first and the intent extras after, so the extras override the edge
     * mode. A non-empty JPEG extra names the image; otherwise the latest scan in the database is
     * used.
     */
    public void loadImage()
    {
        this.settings = new Bundle();
        this.putEdgeMode(this.settings);
        this.settings.putAll(this.getIntent().getExtras());
        Uri imageUri = null;
        String key = "com.teltator.android.droidscan.JPEG";
        String pathString = this.settings.getString(key);
        if ((pathString != null) && (! pathString.equals("")))
        {
            imageUri = Uri.parse(pathString);
        }
        if (imageUri == null)
        {
            this.record = ScanUtils.queryLatestScan(this, this.getDatabase(), scanPaths);
        }
        else
        {
            this.record = ScanUtils.queryImageRecord(imageUri, this, scanPaths, this.getDatabase());
        }
        this.startEdgeDetect();
    }

    /**
     * With edge mode 0 or skipSelect, enhance replaces select right away, and because only enhance
     * goes on the back stack, Back from enhance lands on select.
     */
    public void showFragments()
    {
        int edgeMode = this.settings.getInt("com.teltator.android.droidscan.edgeMode");
        if (this.settings.getBoolean("skipSelect") || (edgeMode == 0))
        { // show two fragments and let the user move the lines
            this.showSelectFragment(this.settings);
            this.showEnhanceFragment(this.settings);
        }
        else
        { // show one fragment
            this.showSelectFragment(this.settings);
        }
   }

    /**
     * Rotation can change the screen size, so the pixel count used for sampling is recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        this.scanPaths = ScanUtils.initWithExternalStorage(this);
        this.screenPixels = this.scanPaths.screenWidth * this.scanPaths.screenHeight;
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.setSupportActionBar(myToolbar);

        ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        this.scanPaths = ScanUtils.initWithExternalStorage(this);
        this.screenPixels = this.scanPaths.screenWidth * this.scanPaths.screenHeight;
        this.activityHandler = new ActivityHandler(this);
        this.replyMessenger = new Messenger(activityHandler);

        Intent intent = new Intent(this, ConvertServiceRemote.class);
        startService(intent);
        // Reuses a worker fragment already registered under this tag, as after the activity is
        // recreated, instead of adding a second one.
        this.looper = (BitmapLoader) fragmentManager.findFragmentByTag("looper");
        if (this.looper == null)
        {
            this.looper = new BitmapLoader();
            fragmentManager.beginTransaction()
            .add(this.looper, "looper")
            .commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
        // Up navigation leaves with a cancelled result.
        case android.R.id.home: // the navigate home button
            this.setResult(RESULT_CANCELED, null);
            finish();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void requestActionBar(View contentView)
    {
        // Does nothing when no action bar has been set.
        if (this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setCustomView(contentView);
        }
    }

    @Override
    public boolean isDrawerOpen()
    {
         return false;
    }
}
