/*
 * Hosts the settings screen: a toolbar acts as the action bar with an Up arrow, a SettingsFragment
 * tagged "prefs" fills the container, and Up closes the activity.
 */
package com.teltator.android.droidscanbase;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class DroidPrefsActivity extends android.support.v7.app.AppCompatActivity {

    Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mainToolbar);

        ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // The fragment is only added on a fresh start, because after recreation the fragment
        // manager restores the "prefs" fragment itself and adding it again would stack two copies.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "prefs").commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:    // Respond to the action bar's Up/Home button
                // Closing the activity returns to whichever screen launched it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
