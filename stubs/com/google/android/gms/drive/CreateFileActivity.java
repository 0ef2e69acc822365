/*
 * Stand-in for the Drive "create file" screen of Google Play Services. CreateFileActivityBuilder
 * has already saved the file, so the screen only reports RESULT_OK and finishes.
 */
package com.google.android.gms.drive;

import android.app.Activity;
import android.os.Bundle;

public class CreateFileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
