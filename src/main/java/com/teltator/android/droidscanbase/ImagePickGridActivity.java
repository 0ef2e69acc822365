package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.GridView;

/**
 * Lets the user choose an app that returns an image, and passes that app's result back to this
 * activity's caller.
 */
public class ImagePickGridActivity extends ShareGridActivity {
	@Override
	void onShareTargetChosen(String targetLabel) {
		for (int index = 0;index < shareTargets.size();++index) {
			ShareTarget target = shareTargets.get(index);
			if (target.label.equals(targetLabel)) {
				// The index is kept only when shortcut is set. Otherwise -1 is stored so the
				// chooser appears again next time.
				preferredIndex = shortcut ? index : -1;
				// true writes preferredIndex, shortcut and selectedLabel to preferences; false reads them
				// back.
				syncChoice(true);
				// Request code 17 is the one onActivityResult() forwards and then finishes on.
				startActivityForResult(target.buildIntent(), 17);
				break;
			}
		}
	}
	
	@Override
	public void syncChoice(boolean save) {
		/* store the user's picker choice, or load it */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (save) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("preferredSource", preferredIndex);
			editor.putBoolean("defaultSource", shortcut);
			editor.putString("lastSource", selectedLabel);
			editor.commit();
		}
		else {
			preferredIndex = settings.getInt("preferredSource", -1);
			shortcut = settings.getBoolean("defaultSource", false);
			selectedLabel = settings.getString("lastSource", "");
		}
	}
	
	/**
	 * once the chosen picker has returned its result, this activity passes it on and is terminated
	 */
	@Override
	final protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 17: {
				setResult(resultCode, data);
				finish();
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView grid = (GridView) swapView.findViewById(R.id.sharegrid_grid);

		// Loads the stored choice first so the shortcut check below can use it.
		syncChoice(false);

		/* check for any usable picker apps that returns image files */
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("image/*");
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		shareTargets = ShareTarget.queryTargets(this, pickIntent);
		if (shareTargets.size() < 1) {
			showToast("Could not find an image source");
			finish();
		}
		/* use previous user choice for this request */
		else if (shortcut && preferredIndex > -1 && preferredIndex < shareTargets.size()) {
			startActivityForResult(shareTargets.get(preferredIndex).buildIntent(), 17);
		}
		/* display chooser for target picker app */
		else {
			/* init the picker choice grid */
			adapter = new GridAdapter();
			itemClickListener = new ItemClickListener();
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(itemClickListener);
			handleShortcut();
		}
	}

}
