/*
 * Classifies a Uri by where it points relative to the app's storage directories, and uses that
 * class to decide how to share it and how to name it. toShareableUri turns file Uris inside the
 * scan or documents directory into FileProvider content Uris from API level M on. The file and
 * path helpers both feed into it.
 */
package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ShareUris {

	public static int getSourceType(Uri uri, ScanUtils.ScanPaths storage) {
		int retVal = 1;
		if (uri == null)
			return -1;
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		List<String> pathSegments = uri.getPathSegments();
		Iterator<String> it = pathSegments.iterator();
		String firstComponent = "";
		if (it.hasNext())
			firstComponent = it.next();
		// Checks run in order and the first match wins. Only the scan check appends '/', so a file
		// under a sibling directory whose name starts with the scan directory's name falls through
		// to plain file (1).
		if (storage.externalUri.getAuthority().equals(authority) && firstComponent.equals("external"))
			retVal = 0; // content
		else if ("file".equals(scheme) && uri.getPath().contains(storage.importDir.getAbsolutePath()))
			retVal = 4; // same as app
		else if ("file".equals(scheme) && uri.getPath().contains(storage.scanDir.getAbsolutePath() + "/"))
			retVal = 5; // same as app
		else if ("file".equals(scheme) && uri.getPath().contains(storage.documentsDir.getAbsolutePath()))
			retVal = 6; // same as app
		else if ("file".equals(scheme))
			retVal = 1; // file
		else if ("com.android.providers.media.documents".equals(authority))
			retVal = 3; // media
		else retVal = 2; // other
		return retVal;
	}
	
	public static Uri toShareableUri(Uri uri, Context context, ScanUtils.ScanPaths storage) {
		String authority = context.getPackageName() + ".fileprovider";
		Uri retVal = uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// change the Uri to a file provider Uri if possible
			int sourceType = getSourceType(uri, storage);
			if (sourceType == 5) {
				// Only the last path segment is kept, so the file is rebuilt directly under
				// scanDir.
				File file = new File(storage.scanDir, uri.getLastPathSegment());
				try {
					retVal = FileProvider.getUriForFile(context, authority, file);
				} catch (IllegalArgumentException e) {
					// A failed mapping yields null rather than the original Uri, so callers must
					// handle null.
					retVal = null;
				}
			} else if (sourceType == 6) {
				File file = new File(storage.documentsDir, uri.getLastPathSegment());
				try {
					retVal = FileProvider.getUriForFile(context, authority, file);
				} catch (IllegalArgumentException e) {
					retVal = null;
				}				
			}	
		}
		return retVal;
	}
  public static Uri fileToShareableUri(File file, Context context, ScanUtils.ScanPaths storage) {
	    return toShareableUri(Uri.fromFile(file), context, storage);
	  }

	  public static Uri pathToShareableUri(String path, Context context, ScanUtils.ScanPaths storage) {
	    return fileToShareableUri(new File(path), context, storage);
	  }
	
  public static String getDisplayName(Uri uri, Activity activity, ScanUtils.ScanPaths storage) {
    String retVal = null;
    switch (getSourceType(uri, storage)) {
		case -1:
			retVal = null;
			break;
		case 0:
			// Only media-store content Uris (type 0) are looked up; every other non-null Uri uses
			// its last path segment.
			retVal = ScanUtils.getDisplayName(activity, uri);
			break;
		default:
			retVal = uri.getLastPathSegment();
	}
    return retVal;
  }
}
