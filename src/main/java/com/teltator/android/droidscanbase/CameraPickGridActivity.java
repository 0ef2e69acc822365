/*
 * Picks a camera app to take a picture. onCreate loads the saved choice, queries the apps that
 * handle image capture, and then either launches one at once or shows a grid of them. Picking from
 * the grid saves the choice, launches that camera and closes the activity. launchCamera falls back
 * through other capture intents when a start fails.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.GridView;

public class CameraPickGridActivity extends ShareGridActivity {
    boolean turboMode;

    public CameraPickGridActivity() {
        this.turboMode = false;
    }

    @Override
    void onShareTargetChosen(String target) {
        // A linear search by label. If no target matches, the loop ends without saving, launching
        // or finishing.
        int i = 0;
        while (i < this.shareTargets.size()) {
            ShareTarget currentTarget = this.shareTargets.get(i);
            if (!currentTarget.label.equals(target)) {
                i++;
            } else {
                // With the shortcut on, the chosen index is kept for later starts; e.g. picking
                // the third entry saves 2, and a later onCreate with at least three targets goes
                // straight to it. With the shortcut off, -1 clears it.
                if (this.shortcut) {
                    this.preferredIndex = i;
                } else {
                    this.preferredIndex = -1;
                }
                // preferredIndex is set first so that this call saves it.
                syncChoice(true);
                launchCamera(currentTarget.buildIntent());
                finish();
                return;
            }
        }
    }

    @Override
    public void syncChoice(boolean save) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (save) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("preferredCamera", this.preferredIndex);
            edit.putBoolean("defaultCamera", this.shortcut);
            edit.putString("lastCamera", this.selectedLabel);
            // commit writes the values synchronously, so they are stored before finish() runs.
            edit.commit();
            return;
        }
        // With nothing stored yet, preferredIndex is -1, there is no shortcut, and the label is empty.
        this.preferredIndex = prefs.getInt("preferredCamera", -1);
        this.shortcut = prefs.getBoolean("defaultCamera", false);
        this.turboMode = prefs.getBoolean("turboMode", false);
        this.selectedLabel = prefs.getString("lastCamera", "");
    }

    public void launchCamera(Intent launchIntent) {
        Intent stillImageIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Resolved up front, even when a launchIntent is given.
        Intent resolvedCaptureIntent = ScanUtils.resolveLaunchIntent(this, captureIntent);
        // Fall back to the still-image camera, then to the plain capture intent
        try {
            // A failure to resolve or start the chosen intent also triggers the fallback. If the
            // last attempt fails too, the exception is swallowed and nothing is launched.
            try {
                if (launchIntent == null) {
                    startActivity(resolvedCaptureIntent);
                } else {
                    startActivity(ScanUtils.resolveLaunchIntent(this, launchIntent));
                }
            } catch (Exception e) {
                startActivity(stillImageIntent);
            }
        } catch (Exception e2) {
            try {
                startActivity(captureIntent);
            } catch (Exception e3) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = (GridView) this.swapView.findViewById(R.id.sharegrid_grid);
        // This must run before the checks below, which read shortcut and preferredIndex.
        syncChoice(false);
        this.shareTargets = ShareTarget.queryTargets(this, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        String captureName = getResources().getString(R.string.capture_name);
        // With no capture apps, a null intent makes launchCamera use the resolved plain capture
        // intent.
        if (this.shareTargets.size() < 1) {
            showToast(captureName + ": " + getResources().getString(R.string.choose_camera_auto_0));
            launchCamera(null);
            finish();
        } else if (this.shareTargets.size() == 1) {
            launchCamera(this.shareTargets.get(0).buildIntent());
            finish();
        } else if (!this.shortcut || this.preferredIndex <= -1 || this.preferredIndex >= this.shareTargets.size()) {
            this.adapter = new GridAdapter();
            this.itemClickListener = new ItemClickListener();
            grid.setAdapter(this.adapter);
            grid.setOnItemClickListener(this.itemClickListener);
            handleShortcut();
        } else {
            showToast(captureName + ": " + getResources().getString(R.string.default_camera));
            launchCamera(this.shareTargets.get(this.preferredIndex).buildIntent());
            finish();
        }
    }
}
