/*
 * Loads the .jpg files of the scan directory on a background thread and turns them into a map of
 * list rows. Files are sorted newest first, a header row is added whenever the calendar month
 * changes, and a single message row is used when there are no images. onStartLoading always forces
 * a fresh load, so each start rescans the directory.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ImageListLoader extends AsyncTaskLoader {

	/**
	 * Supplies scanDir, the only directory scanned.
	 */
	ScanUtils.ScanPaths storage;
	String emptyMessage = "";
	public ImageListLoader(Context context, Uri uri, ScanUtils.ScanPaths storage) {
		super(context);
		this.storage = storage;
		// Resolved once here, so the message row uses the text of the locale that was active when
		// the loader was built.
		emptyMessage = context.getResources().getString(R.string.no_images_click);
	}

	// builds the grouped image list
	@Override
	public Object loadInBackground() {
		return loadGroupedImages();
	}
	
	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	/**
	 * Keys are consecutive ints starting at 0. Files are sorted newest first. A month header (kind
	 * 100) is inserted whenever the month or year changes. Example: two May images then one April image
	 * give 0 May header, 1 and 2 images, 3 April header, 4 image.
	 */
	public HashMap<Integer, ListEntry> loadGroupedImages() {
		HashMap<Integer, ListEntry> data = new HashMap<Integer, ListEntry>();
		File[] files = storage.scanDir.listFiles(new FilenameFilter() {
	  		 @Override
	  		 public boolean accept(File dir, String name) {
	  			 return name.endsWith(".jpg");
	  		 }
	  	});		
		// Comparing l2 to l1 reverses the natural order, so the most recently modified file comes
		// first.
		Arrays.sort(files, new Comparator() {
		    public int compareByDate(File f1, File f2)
		    {
		        Long l1 = f1.lastModified();
			Long l2 = f2.lastModified();
		        return l2.compareTo(l1);
		    }

		    @Override
		    public int compare(Object arg0, Object arg1) {			
		    	return compareByDate((File)arg0, (File)arg1);				
			}
		});
		int i = 0;
		int currentMonth = -1;
		String monthTitle = "";
		Calendar cal = Calendar.getInstance();
		for (File f : files) {
			Uri uri = Uri.fromFile(f);
			cal.setTime(new Date(f.lastModified()));
			// Year times 12 plus month gives one number per calendar month, so the same month in
			// two different years never merges. For example, month index 4 in one year and in the
			// next year differ by 12.
			int month = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
			if (month != currentMonth) {
				currentMonth = month;
				// month header entry
				ListEntry entry = new ListEntry();
				entry.folderId = i++;
				entry.selected = false;
				entry.uri = null;
				entry.order = -1;
				entry.kind = 100;
				entry.title = DateFormat.format("MMMM yyyy", cal).toString();
				entry.key = entry.title;
				monthTitle = entry.title;
				data.put(entry.folderId, entry);
			}
			ListEntry entry = new ListEntry();
			entry.folderId = i++;
			entry.selected = false;
			entry.uri = uri;
			entry.order = entry.folderId;
			entry.kind = 0;
			entry.title = "";
			entry.date = f.lastModified();
			// Each image row carries the title of its month header as its key.
			entry.key = monthTitle;
			data.put(entry.folderId, entry);
		}
		if (i == 0) {
			// placeholder entry shown when there are no images
			ListEntry entry = new ListEntry();
			entry.folderId = i++;
			entry.selected = false;
			entry.uri = null;
			entry.order = -1;
			entry.kind = 101;
			entry.title = emptyMessage;
			data.put(entry.folderId, entry);
			// Setting key after put still reaches the stored row, because the map holds the same
			// object.
			entry.key = "";
		}
		return data;
	}
}
