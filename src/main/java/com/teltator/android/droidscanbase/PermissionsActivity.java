/*
 * Explains the need for storage access and offers two buttons: one closes the screen, the other
 * requests WRITE_EXTERNAL_STORAGE under request code 7. When the permission is granted, it starts
 * the package's DroidScanShell activity, found by name, and then finishes either way.
 */
package com.teltator.android.droidscanbase;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class PermissionsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permissionsdialog);
		/* setup activity's custom action bar */
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		findViewById(R.id.permissions_button_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.permissions_button_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/* ask for storage access; the answer arrives in onRequestPermissionsResult() */
				ActivityCompat.requestPermissions(
						PermissionsActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						7);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			/* permissions dialog's response from user */
			case 7: {
				// An empty result array, which Android returns when the request is interrupted, is
				// treated the same as a denial.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					finish();
				} else {
					try {
						// The class name is built from the runtime package name. If no such class
						// exists, the exception is ignored and the activity just finishes.
						Class<?> shell = Class.forName(getPackageName() + ".DroidScanShell");
						startActivity(new Intent(this, shell));
					} catch (ClassNotFoundException e) {
					}
					finish();
				}
			}
			default:
				break;
		}
	}
}
