/*
 * Loads the scan list off the main thread as a support-library AsyncTaskLoader: loadInBackground
 * queries a ScanProvider content URI chosen by packageName and turns each row into a ListEntry.
 * The last delivered list is cached in results; onStartLoading delivers it again and reloads only
 * when content has changed or nothing is cached. Lists that are replaced, canceled or dropped on
 * reset go to onResults, which does nothing here and can be overridden in a subclass.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.AsyncTaskLoader;


import java.util.ArrayList;

public class ScanLoader extends AsyncTaskLoader {

	/**
	 * The most recently delivered list; null before the first load and after onReset.
	 */
	ArrayList<ListEntry> results;
	String packageName = "";

	public ScanLoader(final Context context, final String packageName, final ScanUtils.ScanPaths scanPaths) {
		super(context);
		this.packageName = packageName;
		this.scanPaths = scanPaths;
	}

	
	/**
	 * A canceled load's list is never delivered; it goes to the base onCanceled and then to
	 * onResults.
	 */
	@Override
	public void onCanceled(final Object data) {
		dispatchResults((ArrayList<ListEntry>) data);
	}
	
	
	/**
	 * While isReset() is true, the list goes straight to onResults and is not kept. Otherwise the
	 * previous list, if it is a different object, is passed to onResults once replaced.
	 */
	public void deliverResults(ArrayList<ListEntry> list) {
		if (isReset()) {
			if (list != null) {
				onResults(list);
			}
			return;
		}
		ArrayList<ListEntry> old = results;
		results = list;
		if (isStarted()) {
			// Delivers only while started; a stopped loader keeps the list cached for the next
			// onStartLoading.
			super.deliverResult(list);
		}
		if (old != null && old != results) {
			onResults(old);
		}
	}
	
	
	@Override
	public void deliverResult(Object data) {
		// The untyped base-class entry point forwards here, so both paths share the caching rules.
		deliverResults((ArrayList<ListEntry>) data);
	}

	
	public void dispatchResults(ArrayList<ListEntry> list) {
		super.onCanceled(list);
		onResults(list);
	}

	
	void onResults(ArrayList<ListEntry> list) {}
	

	@Override
	public Object loadInBackground() {
		return(loadScans());
	}
	

	final ScanUtils.ScanPaths scanPaths;

	
	@Override
	protected void onStartLoading() {
		ArrayList<ListEntry> data = results;
		if (data != null) {
			deliverResults(data);
		}
		// takeContentChanged also clears the changed flag, so one change triggers one reload; with
		// no cached list a load is forced even without a change.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	
	@Override
	protected void onStopLoading() {
		// Cancels any running load but keeps results, so a restart can deliver them again at once.
		cancelLoad();
	}

	
	@Override
	protected void onReset() {
		// Stops first, then hands the cached list to onResults and drops it, so the next start
		// must load again.
		super.onReset();
		onStopLoading();
		if (results != null) {
			onResults(results);
			results = null;
		}
	}	

	
	public ArrayList<ListEntry> loadScans() {
		final String projection[] = {
			Images.Media._ID, 
			Media.DISPLAY_NAME,  
			Images.Media.LATITUDE, 
			Images.Media.LONGITUDE, 
			Images.Media.DATE_TAKEN, 
			"original_uri",
			Images.Media.DATA,
			"image_category"
		};

		// Only categories 0, 1 and 3 are listed; rows of any other category are never loaded.
		// Replacing the placeholders in a different order gives the same text.
		String where = "image_category IN (##CC##, ##CS##, ##CP##) ";
		where = where.replace("##CC##", "0");
		where = where.replace("##CP##", "3");
		where = where.replace("##CS##", "1");
		
		ArrayList<ListEntry> entries = new ArrayList<>();
		Cursor cursor = null;
		// Two package names read droidScanUri, one reads droidScanLiteOpenBetaUri, and the
		// remaining listed name and any unknown one read droidScanLiteUri; every branch sorts by
		// original_uri ascending, then newest datetaken first.
		if (packageName.equals("com.teltator.android.droidscan")) {
			cursor = getContext().getContentResolver().query(ScanProvider.droidScanUri, projection, where, null, "original_uri ASC, " + Media.DATE_TAKEN + " DESC");			
		} else if (packageName.equals("com.teltator.android.newbeta")) {
			cursor = getContext().getContentResolver().query(ScanProvider.droidScanUri, projection, where, null, "original_uri ASC, " + Media.DATE_TAKEN + " DESC");
		} else if (packageName.equals("com.teltator.android.droidscanlite")) {
			cursor = getContext().getContentResolver().query(ScanProvider.droidScanLiteUri, projection, where, null, "original_uri ASC, " + Media.DATE_TAKEN + " DESC");
		} else if (packageName.equals("com.teltator.android.droidscanliteopenbeta")) {
			cursor = getContext().getContentResolver().query(ScanProvider.droidScanLiteOpenBetaUri, projection, where, null, "original_uri ASC, " + Media.DATE_TAKEN + " DESC");
		} else {
			cursor = getContext().getContentResolver().query(ScanProvider.droidScanLiteUri, projection, where, null, "original_uri ASC, " + Media.DATE_TAKEN + " DESC");
		}
		
		// Position in the sorted cursor, used as the rank when original_uri has no number after
		// "::" that parses.
		int rank = 0;
		
		while (cursor != null && cursor.moveToNext()) {
			String displayString = null;

			String path = cursor.getString(cursor.getColumnIndex(Images.Media.DATA));
			int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
			int category = cursor.getInt(cursor.getColumnIndex("image_category"));
			Uri uri = Uri.parse(path);
			
			String key = null;
			double lat = 0;
			double lon = 0;
			long date = 0;
			
			// If a read fails here, the fields not yet read keep their defaults; path, id and
			// category above are read outside this guard.
			try {
				key = cursor.getString(cursor.getColumnIndex("original_uri"));
				lat = ScanUtils.getDoubleColumn(cursor, Images.Media.LATITUDE, 0.0);
				lon = ScanUtils.getDoubleColumn(cursor, Images.Media.LONGITUDE, 0.0);
				date = ScanUtils.getLongColumn(cursor, Images.Media.DATE_TAKEN, 0L);
			} catch (Exception ex) {
			}
			
			// Categories 0 and 1 keep their URI only when ScanUtils.hasImageDimensions succeeds,
			// and otherwise show the no-info text; category 3 always shows the converting text
			// with a null uri, and any other category ends up with a null uri and a null title.
			switch (category) {
				case 0:
					if (ScanUtils.hasImageDimensions(uri, scanPaths, getContext())) {
						displayString = getContext().getResources().getString(R.string.inport);
					} else {
						displayString = getContext().getResources().getString(R.string.no_scan_info);
						uri = null;
					}
					break;
				case 1:
					if (ScanUtils.hasImageDimensions(uri, scanPaths, getContext())) {
						displayString = ScanUtils.getAspectDescription(cursor, getContext(), null);
					} else {
						displayString = getContext().getResources().getString(R.string.no_scan_info);
						uri = null;
					}
					break;
				case 3:
					displayString = getContext().getResources().getString(R.string.please_converting);
					uri = null;
					break;
				default:
					uri = null;
					break;
			}
			// Examples: "A::2" gives key "A" and rank 2; "A::x" or plain "A" gives key "A" with
			// the cursor position as rank; a null value gives key "".
			key = (key == null) ? "" : key;
			String[] args = key.split("::", 2);
			key = args[0];
			int newRank = 0;
			if (args.length > 1) {
				try {
					newRank = Integer.parseInt(args[1]);
				} catch (Exception ex) {
					newRank = rank;
				}
			} else {
				newRank = rank;
			}

			ListEntry entry = new ListEntry();
			entry.selected = false;
			entry.uri = uri;
			// order takes the row's _id from the provider.
			entry.order = id;
			entry.kind = category;
			entry.title = displayString;
			entry.key = key;
			entry.latitude = lat;
			entry.longitude = lon;
			entry.date = date;
			entry.rank = newRank;
			entry.size = 0L;
			
			entries.add(entry);
			
			rank++;
		}
		if (cursor != null) {
			cursor.close();
		}
		return(entries);
	}
}
