/*
 * Shows a MagnifyFragment under a toolbar, giving it the launching intent's extras as arguments.
 * It implements the ScanHost callbacks that fragment uses, several of them as no-ops. On first
 * creation it adds a loader fragment and the content fragment, and after recreation it leaves both
 * to the fragment manager.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class MagnifyViewerActivity extends AppCompatActivity implements ScanHost {

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void showPanel(View panel, boolean animate, Fragment fragment) {
		requestActionBar(panel);
	}

	@Override
	public void showMessage(String message) {
	}

	/**
	 * This showToast shows no toast. A short duration finishes the activity, and any other
	 * duration logs the message and ends the whole process with System.exit(0).
	 */
	@Override
	public void showToast(String message, int duration) {
		if (duration == Toast.LENGTH_SHORT)
			finish();
		else {
			if (message == null)
				message = "[null]";
			ScanUtils.logIfDebug("DS", String.format("exit severity = %d, message = %s",
					duration, message));
			System.exit(0);
		}
	}

	public Fragment createContentFragment(Intent intent) {
		MagnifyFragment fragment = new MagnifyFragment();
		fragment.setArguments(intent.getExtras());
		return fragment;
	}

	@Override
	public void openUrl(String url) {
	}

	@Override
	public void refreshUi() {
	}

	/**
	 * The "looper" tag lookup keeps a second BitmapLoader from being added when one already
	 * exists.
	 */
	public void ensureLooperFragment() {
		FragmentManager fm = getSupportFragmentManager();
		BitmapLoader looper = (BitmapLoader) fm.findFragmentByTag("looper");
		if (looper == null) {
			looper = new BitmapLoader();
			fm.beginTransaction().add(looper, "looper").commit();
		}
	}

	/* setup activity interface and launch content fragment */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		/* setup activity's custom action bar */
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// Fragments are added only on a fresh start; after recreation the existing ones are
		// restored, and adding them again would create duplicates.
		if (savedInstanceState == null) {
			ensureLooperFragment();
			/* piggyback the main intent's extras to the fragment */
			getSupportFragmentManager().beginTransaction().add(R.id.container, createContentFragment(getIntent())).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			/* standard home button */
			case android.R.id.home: {
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * showPanel also routes here, ignoring its animate and fragment arguments. Without an action
	 * bar the panel is not shown.
	 */
	@Override
	public void requestActionBar(View panel) {
		if (getSupportActionBar() != null)
			getSupportActionBar().setCustomView(panel);
	}

	@Override
	public boolean isDrawerOpen() {
		return false;
	}
}
