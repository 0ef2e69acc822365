/*
 * Shares JPEG URIs passed as strings in the launching intent with an app the user picks from a
 * grid. onCreate parses the URIs. Each onResume calls refreshView, which finishes once the list is
 * empty and otherwise shows the count and calls handleShortcut. Picking a target goes through
 * launchTarget or onItemPicked to sendWithUris. That method consumes one URI for ACTION_SEND or
 * all of them for ACTION_SEND_MULTIPLE, so the count shrinks on each return until the activity
 * closes.
 */
package com.teltator.android.droidscanbase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class JPEGGridActivity extends ShareGridActivity2 {
	/**
	 * URIs not yet handed to a target; sendWithUris removes them as it uses them.
	 */
	ArrayList<Uri> pendingUris;

	/**
	 * The search label toggles searchHidden and reloads the list, and the install label opens the
	 * install screen. Any other label goes to the first target with that label. If that target has
	 * no usable component or intent, its market page is opened and this activity finishes.
	 */
	@Override
	public void launchTarget(String targetLabel) {
		/* pass the clicked item to the matching share target */
		if (targetLabel.equals(getResources().getString(R.string.share_search))) {
			searchHidden = !searchHidden;
			loadTargets();
		} else if (targetLabel.equals(getResources().getString(R.string.install_more)))
			startActivity(new Intent("com.teltator.android.droidscan.INSTALL_MORE"));
		else {
			for (ShareTarget2 target : targets) {
				if (target.label.equals(targetLabel)) {
					Intent intent = target.prepareIntent(this);
					if (!target.useComponent || intent == null) {
						ScanUtils.openAppMarket(this, AppConstants.marketName, target.packageName);
						finish();
					}
					else
						sendWithUris(intent);
					break;
				}
			}
		}
	}

	/**
	 * Only the last chosen label is stored, under lastJpegAction, and it defaults to an empty
	 * string when nothing was saved.
	 */
	@Override
	public void syncChoice(boolean save) {
		/* store the last chosen JPEG action, or load it */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (save) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastJpegAction", selectedLabel);
			editor.commit();
		} else {
			selectedLabel = settings.getString("lastJpegAction", "");
		}
	}

	@Override
	public void onItemPicked(int position) {
		// Example with 5 targets: positions 0–4 send to a target. Position 5 toggles search when
		// searchHidden is false and opens the install screen otherwise. A target without a usable
		// component does nothing here.
		if (position < targets.size()) {
			ShareTarget2 target = targets.get(position);
			Intent intent = target.prepareIntent(this);
			if (target.useComponent && intent != null)
				sendWithUris(intent);
		}
		else if (position == targets.size() && !searchHidden) {
			searchHidden = !searchHidden;
			loadTargets();
		}
		else
			startActivity(new Intent("com.teltator.android.droidscan.INSTALL_MORE"));
	}

	/**
	 * Requires at least one pending URI, since both send paths read the list. The shortcut flag
	 * and group info from the launching intent are copied onto the outgoing intent.
	 */
	void sendWithUris(Intent intent) {
		boolean shortcut = getIntent().getBooleanExtra("com.teltator.android.droidscan.shortcut", false);
		String groupInfo = getIntent().getStringExtra("com.teltator.android.droidscan.groupinfo");
		// The inherited finished flag also forces shortcut to true.
		if (shortcut || finished)
			shortcut = true;
		/* pass the selected target component to the sharing target for processing */
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("com.teltator.android.droidscan.shortcut", shortcut);
		intent.putExtra("com.teltator.android.droidscan.groupinfo", groupInfo);
		// Only the first URI is converted and removed, even when conversion fails; the rest wait
		// for later picks after onResume.
		if (intent.getAction().equals(Intent.ACTION_SEND)) {
			Uri shareUri = ShareUris.toShareableUri(pendingUris.get(0), this, storage);
			pendingUris.remove(0);
			if (shareUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, shareUri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException | SecurityException e) {
					showError();
				}
			}
			else
				showToast("Some image(s) can not be shared.", Toast.LENGTH_LONG);
		}
		else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			// URIs that cannot be made shareable are dropped silently, but the whole pending list
			// is cleared either way.
			ArrayList<Uri> shareUris = new ArrayList<Uri>();
			for (Uri uri : pendingUris) {
				Uri shareUri = ShareUris.toShareableUri(uri, this, storage);
				if (shareUri != null)
					shareUris.add(shareUri);
			}
			pendingUris.clear();
			// The toast appears only when none of the URIs could be converted.
			if (shareUris.size() > 0) {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException | SecurityException e) {
					showError();
				}
			}
			else
				showToast("Some image(s) can not be shared.", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Queries four send actions for image/jpeg. The TreeSet merges them, so targets equal under
	 * ShareTarget2's ordering appear once and the list comes out sorted.
	 */
	@Override
	public void loadTargets() {
		/* query for targets that accept JPEG through the standard and DroidScan send actions */
		Intent sendMultipleIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		Intent sendSingleIntent = new Intent(Intent.ACTION_SEND);
		Intent ourMultipleIntent = new Intent("com.teltator.android.droidscan.intent.action.SEND_MULTIPLE");
		Intent ourSingleIntent = new Intent("com.teltator.android.droidscan.intent.action.SEND");
		sendMultipleIntent.setType("image/jpeg");
		sendSingleIntent.setType("image/jpeg");
		ourMultipleIntent.setType("image/jpeg");
		ourSingleIntent.setType("image/jpeg");
		Set<ShareTarget2> multipleTargets = ShareTarget2.findTargets(this, sendMultipleIntent, searchHidden);
		Set<ShareTarget2> singleTargets = ShareTarget2.findTargets(this, sendSingleIntent, searchHidden);
		Set<ShareTarget2> ourMultipleTargets = ShareTarget2.findTargets(this, ourMultipleIntent, searchHidden);
		Set<ShareTarget2> ourSingleTargets = ShareTarget2.findTargets(this, ourSingleIntent, searchHidden);
		Set<ShareTarget2> mergeSet = new TreeSet<ShareTarget2>();
		mergeSet.addAll(multipleTargets);
		mergeSet.addAll(singleTargets);
		mergeSet.addAll(ourMultipleTargets);
		mergeSet.addAll(ourSingleTargets);
		targets = new ArrayList<>(mergeSet);

		// The inherited adapter and listeners are reattached to the grid each time the list is
		// rebuilt.
		GridView grid = (GridView) swapLayout.findViewById(R.id.sharegrid_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(itemClickListener);
		grid.setOnItemLongClickListener(longClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupGrid();

		String[] uriStrings = getIntent().getStringArrayExtra("com.teltator.android.droidscan.jpegUris");
		pendingUris = new ArrayList<Uri>();
		if (uriStrings == null || uriStrings.length == 0) {
			// Posted to the handler so the empty-input message is set after the current creation
			// step. onResume will then finish on the empty list.
			handler.post(new Runnable() {
				@Override
				public void run() {
					detailsText.setText("No input scans were found.");
					progressContainer.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			for (int i = 0; i < uriStrings.length; i++) {
				Uri uri = Uri.parse(uriStrings[i]);
				if (uri != null)
					pendingUris.add(uri);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}

	void refreshView() {
		// Case 1 and default run the same code. Example with 3 URIs: the text reads sharing plus
		// "3 JPEG(s).", and fileUri becomes the first pending URI.
		switch (pendingUris.size()) {
			case 0: {
				finish();
				break;
			}
			case 1:
			default: {
				String s = getResources().getString(R.string.sharing);
				detailsText.setText(s + " " + pendingUris.size() + " JPEG(s).");
				fileUri = pendingUris.get(0);
				handleShortcut();
				break;
			}
		}
	}
}
