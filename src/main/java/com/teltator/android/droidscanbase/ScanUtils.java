package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 *
 * ScanUtils contains self-contained methods that perform a variety of
 * data manipulation tasks.
 *
 *
 */

public class ScanUtils {

	/**
	 * Android colors in ARGB format.
	 */
	public static final int ACCENT_GREEN = Color.argb(0xFF, 0x40, 0xC0, 0x80);
	public static final int ACCENT_ORANGE = Color.argb(0xFF, 0xFE, 0xAE, 0x3C);


	//
	// Inner classes.
	//


	public static class ScanInfo {
		/* Absolute location on the local file system (phone). */
		public String 	path = null;

		/* Display name of the scan. */
		public String 	displayName = null;

		/* The original unrectified, uncropped image in JPEG format. */
		public String	originalUri = null;

		/**
		 *  The URI address of the scanned or imported image.
		 */
		public Uri uri = null;

		/* The latitude of the scan. */
		public double 	latitude = -0.0;

		/* The longitude of the scan. */
		public double 	longitude = -0.0;

		/* image_category from the database. */
		public int category;

		/* The size in bytes of the data stream in JPEG format. */
		public long fileSize;
	};



	/**
	 * ImageRecord is used to pass around resolved information
	 * about the original, unrectified JPEG image.
	 */
	public static class ImageRecord {

		/* absolute path on the file system (phone) */
		public String 	path;

		/* display name of the scan */
		public String 	displayName;

		/* the original unrectified, uncropped image in JPEG format */
		public String	originalUri;

		/* "datetaken" of the image. */
		public long dateTaken;

		/* internal id number used for database lookup */
		public int 		id;

		/* the latitude and longitude of the original scan or photo */
		public double 	latitude;
		public double 	longitude;

		/* the rotation of the image in degrees, from its exif orientation */
		public int 		orientation;
	};


	/**
	 * ScanPaths contains file locations and display metrics
	 * for DroidScan.
	 */
	public static class ScanPaths {

		/* The folder where scanned images are saved. */
		public File scanDir;

		/* The folder where user-imported images are saved. */
		public File importDir;

		/* The folder where the PDF gets saved. */
		public File documentsDir;

		/* The folder where bug reports are saved. */
		public File bugReportDir;

		/* The preferred Uri for accessing image resources. */
		public Uri externalUri;

		/* The Uri for accessing the phone's internal resources. */
		public Uri internalUri;

		/* True if external storage is available read-write. */
		public boolean externalStorage;

		/* Screen width in pixels. */
		public float screenWidth;

		/* Screen height in pixels. */
		public float screenHeight;

		/* Screen density. */
		public float density;
	};





	//
	// Methods.
	//


	/**
	 * Copies a raw resource to the public Documents folder and returns the file.
	 * @param id
	 * @param fileName
	 * @param context
	 * @return
	 */
	static File copyRawResourceToDocuments(int id, String fileName, Context context) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		File file = new File(dir, fileName);
		try {
			dir.mkdirs();
			InputStream is = context.getResources().openRawResource(id);
			OutputStream fos = new FileOutputStream(file);
			byte [] bytesToCopy = new byte[is.available()];
			is.read(bytesToCopy);
			fos.write(bytesToCopy);
			is.close();
			fos.close();
		}
		catch (IOException ioe) {
			// A failed copy returns null, as writeTextToDocuments does.
			return null;
		}
		return file;
	}

	public static File getPlayServicesLegalNoticeFile(Context context) {
		final String txt = com.google.android.gms.common.GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(context);
		// When the text is null, no file is written and null is returned.
		return txt != null ? writeTextToDocuments(txt, "play_services_legal_notice.txt", context) : null;
	}

	/**
	 * FileWriter truncates an existing file of the same name. The result is null on IOException.
	 */
	static File writeTextToDocuments(String text, String filename, Context context) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		File file = new File(dir, filename);
		try {
			dir.mkdirs();
			PrintWriter out = new PrintWriter(new FileWriter(file));
			out.print(text);
			out.close();
			return file;
		}
		catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Gets the About (acknowledgements) text.
	 * @param activity
	 * @return
	 */
	public static CharSequence getAboutText(Activity activity) {
		String body =
		"<b><font color='#fead3c'>%%HEADER_0%%</font></b><br>%%BODY_0%%";

		// replaceAll treats '$' and '\' in the replacement as group syntax, so the substituted
		// strings must not contain them.
		body = body.replaceAll("%%HEADER_0%%", activity.getString(R.string.about_button_0));
		body = body.replaceAll("%%BODY_0%%", activity.getString(R.string.about_body_0));
		body = body.replaceAll("#fead3c", "#33b5e5"); 	// convert orange to blue
		return Html.fromHtml(body);
	}


	/**
	 * Gets the value of a double column from a cursor, or defaultValue if the column was not found.
	 * @param c
	 * @param columnName
	 * @param defaultValue
	 * @return
	 */
	static double getDoubleColumn(Cursor c, String columnName, double defaultValue) {
		// A null cursor or a missing column returns defaultValue. The cursor must already be
		// positioned on a row.
		int idx = c != null ?  c.getColumnIndex(columnName) : -1;
		return idx != -1 ? c.getDouble(idx) : defaultValue;
	}


	/**
	 * Gets the value of a long column from a cursor, or defaultValue if the column was not found.
	 * @param c
	 * @param columnName
	 * @param defaultValue
	 * @return
	 */
	static long getLongColumn(Cursor c, String columnName, long defaultValue) {
		int idx = c != null ? c.getColumnIndex(columnName) : -1;
		return idx != -1 ? c.getLong(idx) : defaultValue;
	}



	static float distance(float x1, float y1, float x2, float y2) {
		// Squares are summed in double so large coordinates keep precision. (0,0) to (3,4) gives
		// 5.
		double d = Math.sqrt((double)(x1 - x2) * (double)(x1 - x2) + (double)(y1 - y2) * (double)(y1 - y2));
		return (float)d;
	}


	/**
	 * Asks the system to import images from the camera roll that
	 * were taken or added within the start and end millisecond bounds, add them
	 * to folderName (or the automatic folder if null), and return the count.
	 *
	 * @param startMillis
	 * @param endMillis
	 * @param folderName
	 * @param limit
	 * @param database
	 * @param activity
	 * @param scanPaths
	 * @return
	 */
	public static int importRecentPhotos(long startMillis, long endMillis, String folderName, int limit, ScanDatabase database, Activity activity, ScanPaths scanPaths) {

		String[] mediaColumns = { "_id", "_display_name", "latitude", "longitude", "datetaken", "_data", "orientation" };

		// query for media files taken or added within the time bounds
		String defaultSelection = "( datetaken > " + startMillis + " AND datetaken < " + endMillis + " ) "
			+ " OR ( date_added > " + startMillis / 1000 + " AND date_added < " + endMillis / 1000 + " ) ";

		// query default external storage
		Uri baseUri = scanPaths.externalUri;
		Cursor cur = null;
		try {
			cur = activity.getContentResolver().query(baseUri, mediaColumns, defaultSelection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		}
		catch (Exception e) { }

		// fall back to internal storage
		if (cur == null || cur.getCount() < 1) {
			baseUri = scanPaths.internalUri;
			cur = activity.getContentResolver().query(baseUri, mediaColumns, defaultSelection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		}

		final String timestamp = ScanUtils.getTimestamp();
		String folder = folderName == null || folderName.equals("") ? getNewFolderName(activity) : folderName;

		int count = 0;
		// Only rows that have an _id column are counted and inserted, and at most limit of them. A
		// limit of 0 imports nothing.
		while (cur != null && cur.moveToNext() && count < limit) {
			int idx = cur.getColumnIndex(MediaStore.Images.Media._ID);		// media id
			if (idx >= 0) {
				count = count + 1;
				String id = Integer.toString(cur.getInt(idx));
				Uri uri = Uri.withAppendedPath(baseUri, id);
				double lat = getDoubleColumn(cur, MediaStore.Images.Media.LATITUDE, 0.0);
				double lng = getDoubleColumn(cur, MediaStore.Images.Media.LONGITUDE, 0.0);
				long dateTaken = getLongColumn(cur, MediaStore.Images.Media.DATE_TAKEN, 0L);
				// Names share one timestamp plus a 1-based index, for example "<timestamp>_1",
				// "<timestamp>_2".
				String displayName = timestamp + "_" + count;
				String mimeType = "image/jpeg";
				// Every imported row is recorded as image/jpeg whatever its real type.
				database.insertScan(uri, dateTaken, displayName, folder, mimeType, lat, lng, null);
			}
		}

		if (cur != null) {
			cur.close();
		}
		return count;
	}


	/**
	 * Returns the image orientation in degrees or 0 if unknown.
	 *
	 * @param uri
	 * @return
	 */
	public static int getExifRotation(Uri uri, Activity activity) {

		int degrees = 0;

		ContentResolver cr = null;
		String scheme = uri.getScheme();
		// Only file and content Uris can be opened through the resolver; every other scheme
		// reports 0.
		if (scheme.startsWith("file") || scheme.startsWith("content")) {
			cr = activity.getContentResolver();
		}
		else {
			return 0;
		}

		InputStream is = null;
		try {

			is = cr.openInputStream(uri);
			ExifInterface exif = new ExifInterface(is);
			final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Only the three pure rotations map to degrees. Mirrored or transposed orientations
			// and unreadable EXIF give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		}
	    catch (final IOException ioe) {			// catch errors accessing exif
	    }
		finally {
			try { if (is != null) is.close(); } catch (IOException ioe) { };
		}

		return degrees;
	}


	/**
	 * Converts HSV to an Android color integer with brightness normalized to the value channel.
	 *
	 * @param hsv
	 * @return
	 */
	public static int hsvToNormalizedColor(float[] hsv) {
		int c;
		float value = hsv[2];
		float conv = 1.0f;

		c = Color.HSVToColor(hsv);
		// Perceived brightness uses the 0.299/0.587/0.114 luma weights, scaled to 0..1.
		float luma = (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255.0f;
		// For near-black colors (luma of 0.01 or less), conv stays 1 so the division cannot blow
		// up.
		conv = luma > 0.01f ? (value / luma) : 1.0f;
		float r = Color.red(c) * conv;
		// Channels are capped at 255, so saturated hues can fall short of the requested
		// brightness. For hsv (0, 1, 0.5), pure red has luma 0.299 and conv is 1.67. Red would
		// reach 426, is capped to 255, and the result stays (255, 0, 0).
		r = r < 255.0f ? r : 255.0f;
		float g = Color.green(c) * conv;
		g = g < 255.0f ? g : 255.0f;
		float blue = Color.blue(c) * conv;
		blue = blue < 255.0f ? blue : 255.0f;
		c = Color.argb(255, (int)r, (int)g, (int)blue);
		return c;
	}


	/**
	 * Returns the file size of an image, in JPEG format, or 0 if not available.
	 *
	 * @param context
	 * @param uri
	 * @param paths
	 * @return
	 */
	public static long getFileSize(Context context, Uri uri, ScanPaths paths) {
		long fileSize = 0;
		Cursor cur = null;
		int sourceType = ShareUris.getSourceType(uri, paths);

		switch (sourceType) {
		case 0:		// content provider Uri
			try {
				cur = context.getContentResolver().query(uri, new String[] {"_size"}, null, null, null);
			}
			catch (Exception e) { }
			if (cur != null && cur.moveToFirst()) {
				fileSize = getLongColumn(cur, "_size", 0L);
				cur.close();
			}
			else if (cur != null) {
				cur.close();
			}
			break;

		case 4:		// file in the import folder
			fileSize = new File(paths.importDir, uri.getLastPathSegment()).length();
			break;

		case 5:		// file in the scan folder
			fileSize = new File(paths.scanDir, uri.getLastPathSegment()).length();
			break;
		}

		return fileSize;
	}


	public static Intent resolveLaunchIntent(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list != null && list.size() > 0) {
			// Only the first match is used, and its package's launcher intent is returned rather
			// than the matched activity. The result is null when nothing matches or that package
			// has no launcher.
			String activityPackage = list.get(0).activityInfo.packageName;
			return pm.getLaunchIntentForPackage(activityPackage);
		}
		return null;
	}


	/**
	 * Returns a re-sampled, rotated, good quality bitmap for an image Uri.
	 *
	 * @param uri
	 * @param activity
	 * @param baseScanSize
	 * @return
	 */
	public static Bitmap decodeScaledBitmap(Uri uri, Activity activity, float baseScanSize) {
		Bitmap bm = null;
		if (uri == null) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass: with inJustDecodeBounds set, decodeStream fills only outWidth and outHeight
		// and returns no pixels. That makes it cheap to size the real decode.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		options.inScaled = false;
		InputStream is = null;
		try {
			is = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);	// decode stream header only
		}
		catch (Exception e) {
			options = null;
		}
		finally {
			if (is != null) {
				try { is.close(); } catch (Exception e) { options = null; }
				is = null;
			}
		}
		if (options == null) {
			return null;
		}
		final float norm = 0.52f;
		final int width = options.outWidth;
		final int height = options.outHeight;
		if (width < 1 || height < 1) {
			return null;
		}
		float w = width / baseScanSize;
		float h = height / baseScanSize;
		float r = w;
		r = h > r ? h : r;

		// find the smallest power of 2 greater than norm * r
		int shift = 1;
		float result = 1.0f;
		// Picks the power-of-two sample size passed as inSampleSize. For a 4000x3000 image and
		// baseScanSize 1024, r is 3.906 and norm * r is 2.03. The loop goes 1 -> 2 -> 4 and stops
		// at 4, so the image decodes at about 1000x750. When norm * r is below 1, shift stays 1
		// and the image is not downsampled.
		while (result <= norm * r) {
			shift = shift * 2;
			result = shift;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = shift;
		options.inScaled = false;
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves the memory of
		// the decoded scan.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			is = activity.getContentResolver().openInputStream(uri);
			bm = BitmapFactory.decodeStream(is, null, options);
		}
		catch (Exception e) { }
		finally {
			if (is != null) {
				try { is.close(); } catch (IOException ioe) { };
				is = null;
			}
		}

		if (bm == null) {
			return null;
		}
		int orientation = getExifRotation(uri, activity);

		Matrix mtx = new Matrix();
		// Rotation comes from EXIF after decoding, so the returned bitmap is upright. When the
		// angle is 0 this is still a filtered copy of bm.
		mtx.setRotate(orientation);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
	}


	/**
	 * Gets thumbnail for an item, from the database. Returns a Drawable.
	 */
	public static Drawable loadThumbnailDrawable(Uri itemUri, ScanDatabase scanDatabase, Activity activity) {
		ItemIdentity item = new ItemIdentity();
		byte[] bytes;
		Bitmap bitmap = null;
		Drawable drawable = null;

		item.uri = itemUri;
		item.itemId = 0;

		if (scanDatabase != null &&
				(bytes = scanDatabase.getThumbAnyTime(item, activity)) != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			catch (Throwable t) {
				bitmap = null;
			}
			drawable = bitmap != null ? new BitmapDrawable(bitmap): null;
		}

		return drawable;
	}


	// Paper size and aspect ratio methods.


	/**
	 * Looks for a nearby matching paper size.
	 *
	 * @param width
	 * @param height
	 * @return
	 */
	static PaperSize findNearestAspect(int width, int height) {
		PaperSize keyPaper = new PaperSize(0, width, height);
		PaperSize[] sortedPaper = keyPaper.getSortedCandidates();

		// A match needs more than one candidate, with the best score below 0.020. Otherwise the
		// caller falls back to a raw aspect ratio.
		if (sortedPaper.length > 1 && sortedPaper[0].score < 0.020) {
			return sortedPaper[0];
		}
		return null;
	}


	/**
	 * Queries the database by content Uri and fills a ScanInfo. Returns null if not found.
	 *
	 * @param originalUri
	 * @param activity
	 * @param scanPaths
	 * @param scanDatabase
	 */
	public static ScanInfo queryScanInfo(Uri originalUri, Activity activity, ScanPaths scanPaths, ScanDatabase scanDatabase) {
		final String[] columns = { "_id", "_display_name", "latitude", "longitude", "datetaken", "original_uri", "_data", "image_category" };
		// Single quotes in the Uri are doubled, so the value stays one SQL string literal. Only
		// categories 0 (scanned) and 1 (imported) are matched.
		final String selection = "_data = '" + originalUri.toString().replace("'", "''") + "' AND image_category IN (0, 1)";

		ScanInfo scanInfo = null;
		if (scanDatabase != null) {

			Cursor cursor = scanDatabase.query(columns, selection, "_display_name DESC ");
			if (cursor != null && cursor.moveToFirst()) {
				scanInfo = new ScanInfo();
				int idx = cursor.getColumnIndex("_data");							// absolute path on the file system (phone)
				scanInfo.path = cursor.getString(idx);
				idx = cursor.getColumnIndex("_display_name");						// display name of the scan
				scanInfo.displayName = cursor.getString(idx);
				scanInfo.uri = originalUri;
				scanInfo.latitude = getDoubleColumn(cursor, "latitude",	0.0);		// latitude
				scanInfo.longitude = getDoubleColumn(cursor, "longitude", 0.0);		// longitude
				idx = cursor.getColumnIndex("image_category");						// image category
				scanInfo.category = cursor.getInt(idx);
			    scanInfo.fileSize = getFileSize(activity, originalUri, scanPaths);
			}
			if (cursor != null)
				cursor.close();
		}

		return scanInfo;
	}


	/**
	 * Returns an image record with the "path" member equal to null if no images are available
	 * in the database. If multiple images were scanned, returns the one with the highest id.
	 *
	 * @param activity
	 * @param scanDatabase
	 * @param scanPaths
	 * @return
	 */
	public static ImageRecord queryLatestScan(Activity activity, ScanDatabase scanDatabase, ScanPaths scanPaths) {
		final String[] columns = { "_id", "_display_name", "latitude", "longitude", "datetaken", "original_uri", "_data" };
		final ImageRecord result = new ImageRecord();
		final String selection = "image_category = 0";

		// Get the row that originates from a scan.
		Cursor c = scanDatabase.query(columns, selection, BaseColumns._ID + " DESC");
		// A null path tells callers that no scanned row exists. The newest row is the one with the
		// highest _id.
		result.path = null;

		if (c != null && c.moveToFirst()) {
			int imageIdColumn = c.getColumnIndex(BaseColumns._ID);				// internal id in the scan database
			if (imageIdColumn != -1) {
				int idx = c.getColumnIndex("_data");							// absolute path on the file system (phone)
				result.path = c.getString(idx);
				idx = c.getColumnIndex("_display_name");						// display name of the scan
				result.displayName = c.getString(idx);
				idx = c.getColumnIndex("original_uri");							// original file location
				result.originalUri = c.getString(idx);
				result.dateTaken = getLongColumn(c, "datetaken", 0L);			// the time and date when the scan was taken
				result.id = c.getInt(imageIdColumn);
				result.latitude = getDoubleColumn(c, "latitude", 0.0);			// latitude of the scan
				result.longitude = getDoubleColumn(c, "longitude", 0.0);		// longitude
				// The orientation is read from the stored path at query time, not from the
				// database.
				result.orientation = getExifRotation(Uri.parse(result.path), activity);
			}
			c.close();
		}
		return result;
	}


	/**
	 * Returns an image record for the given Uri, with the "path" member equal to null
	 * if the image is not in the database.
	 *
	 * @param uri
	 * @param activity
	 * @param scanPaths
	 * @param scanDatabase
	 * @return
	 */
	public static ImageRecord queryImageRecord(Uri uri, Activity activity, ScanPaths scanPaths, ScanDatabase scanDatabase) {
		final String[] columns = { "_id", "_display_name", "latitude", "longitude", "datetaken", "original_uri", "_data" };
		final String selection = "_data = '" + uri.toString().replace("'", "''") + "' AND image_category IN (0, 1)";
		final ImageRecord result = new ImageRecord();

		Cursor c = scanDatabase.query(columns, selection, BaseColumns._ID + " DESC");
		result.path = null;

		if (c != null && c.moveToFirst()) {
			int imageIdColumn = c.getColumnIndex(BaseColumns._ID);
			if (imageIdColumn != -1) {
				result.path = c.getString(c.getColumnIndex("_data"));
				result.displayName = c.getString(c.getColumnIndex("_display_name"));
				result.originalUri = c.getString(c.getColumnIndex("original_uri"));
				result.dateTaken = getLongColumn(c, "datetaken", 0L);
				result.id = c.getInt(imageIdColumn);
				result.latitude = getDoubleColumn(c, "latitude", 0.0);
				result.longitude = getDoubleColumn(c, "longitude", 0.0);
				result.orientation = getExifRotation(Uri.parse(result.path), activity);
			}
			c.close();
		}
		return result;
	}



	public static ScanPaths initWithExternalStorage(Context context) {
		ScanPaths scanPaths = buildScanPaths(context, true);
		Activity a = null;
		try {
			// A non-Activity context fails the cast. The result then has no crash handler
			// installed and its screen metrics stay 0.
			a = (Activity)context;
		}
		catch (Exception e) { }
		if (a != null) {
			// Replaces any process-wide default handler, so each init call installs a new
			// CrashReporter.
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(a, scanPaths.bugReportDir));
			updateDisplayMetrics(scanPaths, a);
		}
		return scanPaths;
	}


	public static ScanPaths initWithInternalStorage(Context context) {
		ScanPaths scanPaths = buildScanPaths(context, false);
		Activity a = null;
		try {
			a = (Activity)context;
		}
		catch (Exception e) { }
		if (a != null) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(a, scanPaths.bugReportDir));
			updateDisplayMetrics(scanPaths, a);
		}
		return scanPaths;
	}


	/**
	 * Fills folder locations only. Screen metrics stay 0 until updateDisplayMetrics runs.
	 */
	public static ScanPaths buildScanPaths(Context context, boolean useExternalStorage) {
		ScanPaths scanPaths = new ScanPaths();
		scanPaths.scanDir = null;
		scanPaths.importDir = null;
		scanPaths.documentsDir = null;
		scanPaths.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		scanPaths.internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		scanPaths.bugReportDir = context.getDir("bugreports", Context.MODE_PRIVATE);

		if (useExternalStorage && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File extStorage = Environment.getExternalStorageDirectory();
			File intStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

			scanPaths.externalStorage = true;
			scanPaths.scanDir = new File(extStorage, "Droid Scan");
			scanPaths.importDir = new File(scanPaths.scanDir, "Imported images");
			// If a plain file sits where the folder should be, it is deleted first so that mkdirs
			// can create the directory.
			if (!scanPaths.scanDir.exists() || !scanPaths.scanDir.isDirectory()) {
				try {
					scanPaths.scanDir.delete();
					scanPaths.scanDir.mkdirs();
				} catch (Exception e) { }
			}
			if (!scanPaths.importDir.exists() || !scanPaths.importDir.isDirectory()) {
				try {
					scanPaths.importDir.delete();
					scanPaths.importDir.mkdirs();
				} catch (Exception e) { }
			}

			scanPaths.documentsDir = new File(intStorage, "Droid Scan documents");
			if (!scanPaths.documentsDir.exists() || !scanPaths.documentsDir.isDirectory()) {
				try {
					scanPaths.documentsDir.delete();
					scanPaths.documentsDir.mkdirs();
				} catch (Exception e) { }
			}

			if (scanPaths.documentsDir != null) {
				// A .nomedia file keeps the media scanner from indexing this folder. Only the
				// documents and import folders get one, never scanDir.
				File f = new File(scanPaths.documentsDir, ".nomedia");
				try { f.createNewFile(); } catch (Exception e) { }
			}

			if (scanPaths.importDir != null) {
				File f = new File(scanPaths.importDir, ".nomedia");
				try { f.createNewFile(); } catch (Exception e) { }
			}
		}
		else {
			scanPaths.externalStorage = false;
			// getDir creates the folder if needed, private to the app (MODE_PRIVATE). In this branch no
			// .nomedia files are written.
			scanPaths.scanDir = context.getDir("Droid Scan", Context.MODE_PRIVATE);
			scanPaths.importDir = context.getDir("Imported images", Context.MODE_PRIVATE);

			// fall back to internal storage
			scanPaths.documentsDir = context.getDir("Droid Scan documents", Context.MODE_PRIVATE);
		}
		return scanPaths;
	}


	/**
	 * Stores the display size and density of the activity's screen.
	 */
	public static void updateDisplayMetrics(ScanPaths scanPaths, Activity activity) {
		if (activity != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			scanPaths.screenWidth = metrics.widthPixels;
			scanPaths.screenHeight = metrics.heightPixels;
			scanPaths.density = metrics.density;

		}
	}


	/**
	 * Combines the database lookup with the text builder. An unknown Uri falls back to the
	 * no_scan_info text.
	 */
	public static String getScanDescription(Uri originalUri, Activity activity, ScanPaths scanPaths, ScanDatabase scanDatabase) {
		return buildScanInfoText(queryScanInfo(originalUri, activity, scanPaths, scanDatabase), activity);
	}


	/**
	 * Gets the date and time stamp to use on every file name.
	 * The format is "yyyy.MM.dd_HH.mm.ss".
	 *
	 * @return
	 */
	public static String getTimestamp() {
		// Fields are zero-padded and run from year to second, so the strings sort in time order.
		// Two calls within the same second return the same value.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
		Date date = new Date();
		return dateFormat.format(date);
	}



	/**
	 * Returns the number of scanned images in the scan database.
	 *
	 * @param scanDatabase
	 * @return
	 */
	public static int countScannedImages(ScanDatabase scanDatabase) {
		final String[] columns = { "_id" };
		final String selection = "image_category = 0";		// filter on scanned images

		int count = 0;
		if (scanDatabase != null) {
			Cursor c = scanDatabase.query(columns, selection, BaseColumns._ID + " DESC");	// order by scan id
			if (c != null) {
				count = c.getCount();
				c.close();
			}
		}
		return count;
	}


	/**
	 * Returns the number of imported images in the scan database.
	 *
	 * @param scanDatabase
	 * @return
	 */
	public static int countImportedImages(ScanDatabase scanDatabase) {
		final String[] columns = { "_id" };
		final String selection = "image_category = 1";		// filter on imported images

		int count = 0;
		if (scanDatabase != null) {
			Cursor c = scanDatabase.query(columns, selection, BaseColumns._ID + " DESC");	// order by scan id
			if (c != null) {
				count = c.getCount();
				c.close();
			}
		}
		return count;
	}


	/**
	 * Returns a cursor over the ids and paths of up to 128 scanned and imported images,
	 * or null if there is no database.
	 *
	 * @param scanDatabase
	 * @return
	 */
	public static Cursor queryAllImages(ScanDatabase scanDatabase) {
		final String[] columns = { "_id", "_data" };
		// LIMIT is appended to the ORDER BY clause, so the 128 rows are those with the greatest
		// _data strings, not the newest ones.
		return scanDatabase != null ? scanDatabase.query(columns, "image_category IN (0, 1) ", "_data DESC  LIMIT 128") : null;
	}


	/**
	 * Builds the multi-line ID, image, JPEG size and location text for a ScanInfo.
	 */
	public static String buildScanInfoText(ScanInfo scanInfo, Activity activity) {
		String s;
		final DecimalFormat fourDecimals = new DecimalFormat("#.####");
		final DecimalFormat twoDecimals = new DecimalFormat("#.##");
		s = null;

		try {
			PaperSize ps = null;
			String paperLabel = "";

			float aspect = 1.0f;
			BitmapFactory.Options bmap = null;

			bmap = getBitmapBounds(scanInfo.uri, activity);
			// For example, 4000 x 3000 gives 12,000,000 / 1,000,000, which formats as "12M / ".
			float megapixels = bmap != null ? bmap.outWidth * bmap.outHeight / 1000000.0f : 0;
			final String megapixelLabel = twoDecimals.format(megapixels) + "M / ";

			String location = "\nLocation: (" + fourDecimals.format(scanInfo.latitude) + ", " + fourDecimals.format(scanInfo.longitude) + ")";

			if (bmap == null || bmap.outWidth <= 0 || bmap.outHeight <= 0) {
				paperLabel = "";
			}
			else {
				aspect = (float)bmap.outWidth / bmap.outHeight;
				ps = findNearestAspect(bmap.outWidth, bmap.outHeight);
				if (ps != null) {
					paperLabel = PaperSize.paperLabel(activity, ps.index);
					aspect = ps.getRatio();
				}
				else {
					paperLabel = "";
				}
			}
			if (paperLabel.equals("")) {
				paperLabel = "Aspect = " + twoDecimals.format(aspect);
			}

			// Strips the scan and shot name prefixes and the .jpg suffix, so only the timestamp
			// part is shown as the ID.
			String label = scanInfo.displayName.replace("droidscan-scan-", "");
			label = label.replace("droidscan-shot-", "");
			label = label.replace(".jpg", "");

			// The size is divided by 1024 as integers before formatting, so 1536 bytes shows as
			// "1k".
			s = "ID: " + label +
			    "\nImage: " + megapixelLabel + paperLabel +
				"\nJPEG file: " + twoDecimals.format(scanInfo.fileSize / 1024L) + "k" +
			    location;
		}
		catch (Throwable t) { }

		// Any failure while building the text falls back to the no_scan_info string.
		if (s == null) {
			s = activity.getResources().getText(R.string.no_scan_info).toString();
		}
		return s;
	}



	public static String readStream(InputStream ins) {
		StringBuffer buffer = new StringBuffer(8192);
		InputStreamReader r = new InputStreamReader(ins);
		char[] cbuf = new char[1024];
		try {
			int readCount = 0;
			// Appends only the readCount characters actually read. On an error the text read so
			// far is returned, using the platform default charset.
			while ((readCount = r.read(cbuf, 0, 1024)) > -1) {
				buffer.append(String.valueOf(cbuf), 0, readCount);
			}
			r.close();
		}
		catch (Exception e) { }

		return buffer.toString();
	}


	/**
	 * Returns the file name extension for a MIME type, or ".txt" if the type is unknown.
	 *
	 * @param mimeType
	 * @return
	 */
	public static String getExtensionForMimeType(String mimeType) {
		String extension = ".txt";
		if ("image/jpeg".equals(mimeType)) {
			extension = ".jpg";
		}
		else if ("image/png".equals(mimeType)) {
			extension = ".png";
		}
		else if ("text/html".equals(mimeType)) {
			extension = ".html";
		}
		else if ("text/plain".equals(mimeType)) {
			extension = ".txt";
		}
		else if ("application/pdf".equals(mimeType)) {
			extension = ".pdf";
		}
		else if ("application/zip".equals(mimeType)) {
			extension = ".zip";
		}
		return extension;
	}


	/**
	 * Gets the goodbye text.
	 *
	 * @param activity
	 * @return
	 */
	public static CharSequence getGoodbyeText(Activity activity) {
		String textBody = readStream(activity.getResources().openRawResource(R.raw.goodbye));

		textBody = textBody.replaceAll("%%APP_NAME%%", activity.getResources().getString(R.string.app_name));
		textBody = textBody.replaceAll("#fead3c", "#33b5e5");

		return Html.fromHtml(textBody);
	}


	/**
	 * Gets the legal text.
	 *
	 * @param activity
	 * @return
	 */
	public static CharSequence getLegalText(Activity activity) {
		String legal = readStream(activity.getResources().openRawResource(R.raw.legal));
		legal = legal.replaceAll("#fead3c", "#33b5e5");
		return Html.fromHtml(legal);
	}


	/**
	 * Returns the paper size or aspect ratio of an image whose Uri is in the "_data" column of the cursor.
	 * Returns null if the image bounds cannot be read.
	 *
	 * @param cursor
	 * @param context
	 * @param scanDatabase
	 */
	public static String getAspectDescription(Cursor cursor, Context context, ScanDatabase scanDatabase) {
		final DecimalFormat fmt = new DecimalFormat("#.##");
		PaperSize ps = null;
		BitmapFactory.Options bmap = null;
		String dscr = null;
		Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("_data")));

		if (uri != null) {
			bmap = getBitmapBounds(uri, context);
			if (bmap != null && bmap.outWidth > 0 && bmap.outHeight > 0) {
				int width = bmap.outWidth;
				int height = bmap.outHeight;

				ps = findNearestAspect(width, height);
				dscr = ps != null ?
					PaperSize.paperLabel(context, ps.index) :
					("Aspect = " + fmt.format((float)width / (float)height));
			}
		}

		return dscr;
	}


	/**
	 * Returns the display name of a content Uri, or null if not available.
	 *
	 * @param activity
	 * @param uri
	 * @return
	 */
	public static String getDisplayName(Activity activity, Uri uri) {
		final String[] columns = { "_data", "_display_name" };
		Cursor cur = null;
		try {
			cur = activity.getContentResolver().query(uri, columns, null, null, null);
		}
		catch (Exception e) { }

		String displayName = null;
		if (cur != null && cur.moveToFirst()) {
			try {
				// An IllegalStateException while reading the column yields null, and the cursor is
				// still closed.
				displayName = cur.getString(cur.getColumnIndex("_display_name"));
				cur.close();
			}
			catch (IllegalStateException e) {
				cur.close();
				displayName = null;
			}
		}
		else if (cur != null) {
			cur.close();
		}
		return displayName;
	}


	/**
	 * Fills a byte array with a scaled-down JPEG for thumbnail use.
	 *
	 * @param uri
	 * @param activity
	 * @param maxArea
	 * @return jpegBytes
	 */
	static byte[] compressScaledJpeg(Uri uri, Activity activity, float maxArea) {
		byte[] jpegBytes = null;
		Bitmap bm = decodeScaledBitmap(uri, activity, maxArea);

		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 75. The decoded bitmap is recycled after compression and never leaves this
		// method.
		bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		jpegBytes = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) { }
		bm.recycle();
		return jpegBytes;
	}


	/**
	 * Scales a bitmap to fit within maxSize and returns it as JPEG bytes, or null if
	 * the scaled bitmap cannot be created.
	 *
	 * @param bitmap
	 * @param maxSize
	 * @return
	 */
	static byte[] scaleBitmapToJpeg(Bitmap bitmap, float maxSize) {
		byte[] jpegBytes = null;
		// Takes the smaller ratio so that both sides fit. A 2000x1000 bitmap with maxSize 500 gets
		// scale 0.25 and becomes 500x250. Bitmaps smaller than maxSize are scaled up.
		float scale = Math.min(maxSize / bitmap.getWidth(), maxSize / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		int width = (int) (bitmap.getWidth() * scale);
		int height = (int) (scale * bitmap.getHeight());
		Bitmap scaled;
		try {
			// A side that truncates to 0, or a failed allocation, throws here. It is caught, and
			// the method then returns null.
			scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		catch (Throwable t) {
			scaled = null;
		}
		if (scaled != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			new Canvas(scaled).drawBitmap(bitmap, matrix, paint);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 84. Only the scaled copy is recycled; the caller keeps ownership of the
			// source bitmap.
			scaled.compress(Bitmap.CompressFormat.JPEG, 84, baos);
			scaled.recycle();
			jpegBytes = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) { }
		}
		return jpegBytes;
	}


	/**
	 * Returns a default image name for a new paper image.
	 *
	 * @param currentFile
	 * @return
	 */
	public static String newScanFileName(String currentFile) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
		Date date = new Date();

		if (currentFile != null && currentFile.startsWith("droidscan-scan-")) {
			SimpleDateFormat millisFormat = new SimpleDateFormat("SSSS");
			// A name that already has the scan prefix keeps its stem and gains "_" plus the
			// zero-padded milliseconds. Repeated calls keep making the name longer.
			return currentFile + "_" + millisFormat.format(date);
		}
		return "droidscan-scan-" + dateFormat.format(date);
	}


	/**
	 * Saves the user guide to the Documents folder and opens it.
	 * @param context
	 */
	public static void showUserGuide(Context context) {
		File f = copyRawResourceToDocuments(R.raw.user_guide, "droid_scan_user_guide.pdf", context);
		if (f != null) {
			Toast.makeText(context, R.string.user_guide_saved, Toast.LENGTH_LONG).show();
			shareFileWithProvider(f, context);
		}
	}


	/**
	 * Opens a PDF file through the app's FileProvider.
	 *
	 * @param file
	 * @param context
	 */
	public static void shareFileWithProvider(File file, Context context) {
		String authority = context.getPackageName() + ".fileprovider";
		Uri uri = null;
		try {
			// The authority must match the provider declared for the package. A file outside its
			// configured paths throws IllegalArgumentException, and then nothing opens.
			uri = FileProvider.getUriForFile(context, authority, file);
		}
		catch (IllegalArgumentException iae) { }
		if (uri != null) {
			viewPdf(uri, context);
		}
	}


	/**
	 * Opens a PDF Uri in a viewer app, if one is installed.
	 *
	 * @param uri
	 * @param context
	 */
	static void viewPdf(Uri uri, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The read grant lets the viewer open the content Uri. Without a viewer app the request is
		// dropped silently.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/pdf");
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe) { }
	}


	public static void viewPdfForUri(Uri uri, Context context, ScanPaths scanPaths) {
		Uri viewUri = ShareUris.toShareableUri(uri, context, scanPaths);
		if (viewUri != null) {
			viewPdf(viewUri, context);
		}
	}


	public static void openTextFile(File file, Context context) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "text/plain");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe) { }
	}


	/**
	 * Writes a string to the file at filePath.
	 *
	 * @param text
	 * @param filePath
	 */
	public static void writeStringToFile(String text, String filePath) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
			writer.write(text);
			writer.flush();
			writer.close();
		}
		catch (Exception e) { }
	}


	/**
	 * Gets "what's new" text with the app name, version and the terms message.
	 * @param activity
	 * @return
	 */
	public static CharSequence getWhatsNewText(Activity activity) {
		String welcome = readStream(activity.getResources().openRawResource(R.raw.whats_new));
		final CharSequence termsMessage = readStream(activity.getResources().openRawResource(R.raw.terms_message)).replaceAll("#fead3c", "#33b5e5");
		String appName = activity.getResources().getString(R.string.app_name);
		String packageName = activity.getApplication().getPackageName();

		Integer versionCode = 0;
		// These defaults stay when the package lookup fails.
		String versionName = "5.0";
		try {
			versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			versionName = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) { }
		welcome = welcome.replaceAll("%%APP_NAME%%", appName);
		welcome = welcome.replaceAll("#fead3c", "#33b5e5");
		welcome = welcome.replaceAll("%%VERSION_ID%%", versionCode.toString() + " / " + versionName);

		// The terms text is appended after substitution, so placeholders inside it are not
		// replaced.
		return Html.fromHtml(welcome + termsMessage);
	}


	/**
	 * Gets terms of service text using an html string.
	 *
	 * @param activity
	 * @return
	 */
	public static CharSequence getTermsOfServiceText(Activity activity) {
		String termsFormat = readStream(activity.getResources().openRawResource(R.raw.terms_of_service));
		termsFormat = termsFormat.replaceAll("#fead3c", "#33b5e5");
		return Html.fromHtml(termsFormat);
	}


	/**
	 * Gets the "hello and welcome" message as a Spanned string, with the app name filled in.
	 *
	 * @param activity
	 * @return
	 */
	public static CharSequence getHelloText(Activity activity) {
		String welcome = readStream(activity.getResources().openRawResource(R.raw.hello));
		String appName = activity.getResources().getString(R.string.app_name);

		welcome = welcome.replaceAll("%%APP_NAME%%", appName);
		welcome = welcome.replaceAll("#fead3c", "#33b5e5");
		return Html.fromHtml(welcome);
	}



	public static boolean hasImageDimensions(Uri GalleryUri, ScanPaths scanPaths, Context context) {
		boolean ok = true;
		if (GalleryUri == null) {
			return false;
		}

		BitmapFactory.Options bmap = getBitmapBounds(GalleryUri, context);
		if (bmap == null || bmap.outWidth <= 0 || bmap.outHeight <= 0) {
			ok = false;
		}

		return ok;
	}


	/**
	 * Returns a valid file name for the new folder button.
	 *
	 * @param context
	 * @return
	 */
	public static String getNewFolderName(Context context) {
		return context.getResources().getString(R.string.new_folder);
	}


	/**
	 * Returns a numbered folder name that is not in the existing set, trying numbers up to 100.
	 *
	 * @param context
	 * @param existingNames
	 * @return
	 */
	public static String getUniqueFolderName(Context context, TreeSet<String> existingNames) {
		String format = context.getResources().getString(R.string.new_folder_display);
		int n;
		// Tries 1, 2, ... until a name is free. If 1 through 99 are all taken, the loop stops at
		// 100 and returns that name without checking it.
		for (n = 1; existingNames.contains(format.replace("%%N%%", Integer.toString(n))) && n < 100; n++) { }
		return format.replace("%%N%%", Integer.toString(n));
	}


	public static void deleteAllScannedImages(ScanDatabase scanDatabase) {
		// Removes every scanned row (category 0); imported rows stay.
		scanDatabase.execute("delete from droidscan where image_category = '0'");
	}


	/**
	 * Removes the scanned and imported images with the given Uris from the database.
	 *
	 * @param uris
	 * @param scanDatabase
	 * @return an empty string
	 */
	public static String deleteUrisFromDatabase(ArrayList<Uri> uris, ScanDatabase scanDatabase) {
		if (uris != null && uris.size() != 0) {
			String uriList = "";
			String separator = "";
			for (Uri uri : uris) {
				// Each Uri becomes a quoted literal with doubled single quotes. All of them are
				// removed in one DELETE statement.
				uriList = uriList + separator + "'" + uri.toString().replace("'", "''") + "'";
				separator = ",";
			}
			String selection = "_data IN (" + uriList + ") AND image_category IN (0, 1)";
			scanDatabase.execute("delete from droidscan where " + selection);
		}
		return "";
	}


	/**
	 * Removes the items from the database. Files in the import folder are always deleted;
	 * when deleteFiles is set, files in the scan folder and imported content are deleted too.
	 *
	 * @param items
	 * @param deleteFiles
	 * @param scanPaths
	 * @param scanDatabase
	 * @param activity
	 * @return an empty string
	 */
	public static String deleteItems(ArrayList<ListEntry> items, boolean deleteFiles, ScanPaths scanPaths, ScanDatabase scanDatabase, Activity activity) {
		if (items != null && items.size() != 0) {
			String uriList = "";
			String separator = "";
			for (ListEntry item : items) {
				if (item.uri != null) {
					uriList = uriList + separator + "'" + item.uri.toString().replace("'", "''") + "'";
					separator = ",";
				}
			}
			String selection = "_data IN (" + uriList + ") AND image_category IN (0, 1)";
			// Database rows are removed before any file. A failed file delete leaves an orphan
			// file, never a dangling row.
			scanDatabase.execute("delete from droidscan where " + selection);

			if (deleteFiles) {
				for (ListEntry item : items) {
					if (item.uri != null) {
						switch (ShareUris.getSourceType(item.uri, scanPaths)) {
						case 0:		// content provider Uri; only imported content is deleted
							if (item.kind == 1) {
								try {
									activity.getContentResolver().delete(item.uri, null, null);
								}
								catch (Exception e) { }
							}
							break;

						case 4:		// file in the import folder
							// Files in the import folder are deleted whether or not deleteFiles is
							// set; the else branch below does the same.
							new File(scanPaths.importDir, item.uri.getLastPathSegment()).delete();
							break;

						case 5:		// file in the scan folder
							new File(scanPaths.scanDir, item.uri.getLastPathSegment()).delete();
							break;

						default:
							break;
						}
					}
				}
			}
			else {
				for (ListEntry item : items) {
					if (item.uri != null && ShareUris.getSourceType(item.uri, scanPaths) == 4) {
						new File(scanPaths.importDir, item.uri.getLastPathSegment()).delete();
					}
				}
			}
		}
		return "";
	}


	/**
	 * Checks for user-defined strings that indicate the value is not set or is reserved.
	 *
	 * @param fileName
	 * @return
	 */
	static boolean isValidFileName(String fileName) {
		// Null, empty and names starting with "##" count as not set or reserved.
		return (fileName == null || fileName.equals("") || fileName.startsWith("##") ? false : true);
	}


	/**
	 * Displays a string resource in a long toast on the given handler.
	 *
	 * @param resourceId
	 * @param duration
	 * @param handler
	 * @param context
	 */
	static void postToastFromResource(int resourceId, int duration, Handler handler, Context context) {
		String message = context.getResources().getString(resourceId);
		showToastOnHandler(message, duration, handler, context);
	}


	/**
	 * Opens the system settings page for an app, or for this app if packageName is null.
	 *
	 * @param activity
	 * @param packageName
	 */
	public static void showAppDetails(Activity activity, String packageName) {
		if (packageName == null) {
			packageName = activity.getApplication().getPackageName();
		}
		Intent intent = new Intent();
		int sdk = Build.VERSION.SDK_INT;
		// From SDK 9 the details page is reached through a settings action with a package: Uri.
		// Older releases use an explicit activity whose extra name depends on the SDK.
		if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", packageName, null));
		}
		else {
			String extraName = sdk == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName";
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(extraName, packageName);
		}
		// Not guarded; if no activity handles the intent, ActivityNotFoundException reaches the
		// caller.
		activity.startActivity(intent);
	}


	/**
	 * Sends a bug report by email, with an optional attachment.
	 *
	 * @param activity
	 * @param text
	 * @param attachment
	 */
	public static void sendBugReport(Activity activity, String text, Uri attachment) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@scanner.example", "" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			// The read grant is added only when there is an attachment Uri to share.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			activity.startActivity(Intent.createChooser(intent, "Choose an email app:"));
		}
		catch (ActivityNotFoundException anfe) {
			Toast.makeText(activity, "Using your email app, contact support@scanner.example", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * If a crash stack trace was saved, either sends it as a bug report or deletes it.
	 *
	 * @param activity
	 * @param sendReport
	 * @param scanPaths
	 */
	public static void checkCrashReport(Activity activity, boolean sendReport, ScanPaths scanPaths) {
		File stackTrace = new File(scanPaths.bugReportDir, "stacktrace.txt");
		File previousStackTrace = new File(scanPaths.bugReportDir, "stacktrace_1.txt");
		if (stackTrace.exists() && sendReport) {
			previousStackTrace.delete();
			// Only one previous trace is kept. The old stacktrace_1.txt is deleted, then the
			// current trace takes its name, so the next crash starts a fresh file.
			stackTrace.renameTo(previousStackTrace);
			String report = "";
			try {
				report = readStream(new FileInputStream(previousStackTrace));
			}
			catch (IOException ioe) { }
			// The report is the trace text followed by the marker line, where the user can add
			// details.
			sendBugReport(activity, report + "[---- You can edit below this line to describe what went wrong. ----]\n\n", null);
		}
		else if (stackTrace.exists()) {
			// When no report is wanted, the pending trace is discarded so it is not offered again.
			stackTrace.delete();
		}
	}


	/**
	 * Opens the app market page of a package in the given market ("android" or "amazon").
	 *
	 * @param context
	 * @param market
	 * @param packageName
	 */
	public static void openAppMarket(Context context, String market, String packageName) {
		if (market == null) {
			Toast.makeText(context, "No suitable method found to search the app market", Toast.LENGTH_SHORT).show();
		}
		else if (market.equals("android")) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			}
			catch (ActivityNotFoundException anfe) {
				Toast.makeText(context, "No suitable method found to search the Android Market", Toast.LENGTH_SHORT).show();
			}
		}
		else if (market.equals("amazon")) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
			}
			catch (ActivityNotFoundException anfe) {
				Toast.makeText(context, "No suitable method found to search the Amazon Appstore", Toast.LENGTH_SHORT).show();
			}
		}
		else if (market.equals("blackberry")) {
			Toast.makeText(context, "The application marketplace is not available in this version of the document scanner.", Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(context, "No suitable method found to search the app market", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Adds the given display options, plus DISPLAY_SHOW_HOME, to the activity's action bar.
	 *
	 * @param activity
	 * @param options
	 */
	public static void setActionBarDisplayOptions(android.support.v7.app.AppCompatActivity activity, int options) {
		if (activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setDisplayOptions(options | android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME);
		}
	}


	public static boolean isIntentResolvable(Context context, String viewScanIntent) {
		final PackageManager packageManager = context != null ? context.getPackageManager() : null;
		final Intent intent = new Intent(viewScanIntent);
		// MATCH_DEFAULT_ONLY limits the search to activities that accept the default category,
		// which is what startActivity can launch for an implicit intent. A null context yields
		// false.
		List<ResolveInfo> list =
			packageManager != null ? packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) : null;

		return list != null && list.size() > 0;
	}


	static boolean hasScanViewIntent(Context context) {
		return isIntentResolvable(context, "com.teltator.android.droidscan.VIEW_SCAN");
	}


	/**
	 * Displays a message in a long toast on the given handler.
	 */
	static void showToastOnHandler(final String message, int duration, Handler handler, final Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * An all-at-once call to find out if the application is running on a large screen.
	 *
	 * @param config
	 * @return
	 */
	public static boolean isLargeScreen(Configuration config) {
        // The mask keeps only the screen size bits. Large and xlarge count as large; small, normal
        // and undefined do not.
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
    		return true;
    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
    		return true;
    	default:
    		return false;
        }
	}


	static boolean isSmallScreen(Configuration config) {
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
    	case Configuration.SCREENLAYOUT_SIZE_SMALL:
    		return true;
    	default:
    		return false;
        }
	}


	static boolean isLiteApp(Context context) {
		String packageName = context.getPackageName();
		// True only for the two listed package names.
		return "com.teltator.android.droidscanlite".equals(packageName) || "com.teltator.android.droidscanliteopenbeta".equals(packageName);
	}


	static boolean isFullApp(Context context) {
		String packageName = context.getPackageName();
		return packageName.equals("com.teltator.android.droidscan");
	}


	/**
	 * Retrieve the dimensions of a bitmap without loading the full bitmap.
	 *
	 * @param uri
	 * @param context
	 * @return
	 */
	public static BitmapFactory.Options getBitmapBounds(Uri uri, Context context) {
		BitmapFactory.Options options = null;
		InputStream is = null;
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		options.inScaled = false;

		try {
			is = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
		}
		catch (Exception e) {
			is = null;											// set error condition
			ScanUtils.logIfDebug("DU", "check bitmap size: input stream exception");
		}
		if (is == null) {
			return null;
		}
		// The returned options are the result even if decoding fails; BitmapFactory then reports
		// -1 sizes. Callers must check for outWidth and outHeight above 0. Null means only that
		// the stream could not be opened.
		BitmapFactory.decodeStream(is, null, options);		// decode stream header only

		try {
			is.close();
		}
		catch (IOException e) { }

		return options;
	}


	/**
	 * Counts the bytes readable from a Uri, or returns 0 on error.
	 *
	 * @param uri
	 * @param context
	 * @return
	 */
	public static long countStreamBytes(Uri uri, Context context) {
		long count;
		try {
			BufferedInputStream is = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
			count = 0L;
			// Reads the whole stream through a buffer to count it. An empty stream and an error
			// both return 0.
			while (is.read() != -1) {
				count += 1L;
			}
			is.close();
		}
		catch (Exception e) {
			count = 0L;
		}
		return count;
	}


	public static void deleteImageById(ScanDatabase scanDatabase, int imageId) {
		// Only a scanned row (category 0) with this id is deleted; imported rows are kept.
		scanDatabase.execute("delete from droidscan where _id = '" + (imageId) + "' and image_category = '0'");
	}


	/**
	 * Import an image with the given display name and no location metadata.
	 *
	 * @param activity
	 * @param GalleryUri
	 * @param displayName
	 * @param folderName
	 * @param scanDatabase
	 */
	public static boolean importWithoutMeta(Activity activity, Uri GalleryUri, String displayName, String folderName, ScanDatabase scanDatabase) {
		boolean ok = false;
		if (GalleryUri != null) {
			String folder = folderName == null || folderName.equals("") ? getNewFolderName(activity) : folderName;
			long dateTaken = System.currentTimeMillis();
			String mime = "image/jpeg";
			double flatitude = 0.0, flongitude = 0.0;
			// The date is the import time and the location is 0,0 regardless of the image.
			scanDatabase.insertScan(GalleryUri, dateTaken, displayName, folder, mime, flatitude, flongitude, null);
			ok = true;
		}
		return ok;
	}



	/**
	 * Adds the box cache file to the database under a timestamp name in the given folder.
	 * Returns true if "boxCacheFile" can be opened and was added.
	 *
	 * @param activity
	 * @param boxFolderName
	 * @param scanDatabase
	 * @return
	 */
	public static boolean importBoxCacheFile(Activity activity, String boxFolderName, ScanDatabase scanDatabase) {

		Uri fileUri = Uri.fromFile(new File(activity.getFilesDir(), "boxCacheFile"));
		if (fileUri != null) {
			InputStream is = null;
			long dateTaken;
			try {
				ContentResolver cr = activity.getContentResolver();
				is = cr.openInputStream(fileUri);
				if (is == null) {
					return false;
				}
			}
			catch (Exception e) {
				return false;
			}

			// The stream is opened and closed at once, only to prove the cache file is readable
			// before it is registered.
			try {
				is.close();
			}
			catch (IOException e1) {
				return false;
			}

			// Delete any existing entry for this URI.
			String selection = "_data = '" + fileUri.toString() + "'";
			// Any row already pointing at this file is removed first, so a re-import replaces the
			// entry instead of duplicating it.
			scanDatabase.execute("delete from droidscan" + " where " + selection);

			// Add the image to the folder.
			String folder = boxFolderName == null || boxFolderName.equals("") ? getNewFolderName(activity) : boxFolderName;
			String displayName = ScanUtils.getTimestamp() + ".jpg";
			dateTaken = System.currentTimeMillis();
			String mime = "image/jpeg";
			double flatitude = 0.0, flongitude = 0.0;
			scanDatabase.insertScan(fileUri, dateTaken, displayName, folder, mime, flatitude, flongitude, null);
			return true;
		}
		return false;
	}


	/**
	 * Import an entry from a ContentProvider cursor.
	 *
	 * @param activity
	 * @param uri
	 * @param folderName
	 * @param scanDatabase
	 * @return
	 */
	public static boolean importFromCursor(Activity activity, Uri uri, String folderName, ScanDatabase scanDatabase) {
		// Uris already in the database are skipped and report false.
		if (uri == null || scanDatabase.hasScan(uri)) {
			return false;
		}

		final String[] columns = { MediaStore.Images.Media.DISPLAY_NAME, "latitude", "longitude", "datetaken" };

		Cursor cur = null;
		try {
			cur = activity.getContentResolver().query(uri, columns, null, null, BaseColumns._ID + " DESC");
		}
		catch (Exception e) { }

		if (cur != null && cur.moveToFirst()) {
			String displayName = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			String folder = folderName == null || folderName.equals("") ? getNewFolderName(activity) : folderName;
			long dateTaken = getLongColumn(cur, "datetaken", 0L);
			String mime = "image/jpeg";
			double flatitude = 0.0, flongitude = 0.0;
			flatitude = getDoubleColumn(cur, "latitude", 0.0);
			flongitude = getDoubleColumn(cur, "longitude", 0.0);
			// Rows from a content provider are stored as category 1 (imported).
			scanDatabase.insertScanWithCategory(uri, dateTaken, displayName, folder, mime, flatitude, flongitude, null, 1);
			cur.close();
			return true;
		}
		if (cur != null) {
			cur.close();
		}
		return false;
	}


	/**
	 * Import an entry from a ContentProvider cursor, keeping its MIME type.
	 *
	 * @param activity
	 * @param uri
	 * @param displayName
	 * @param folderName
	 * @param scanDatabase
	 * @return
	 */
	public static boolean importWithMime(Activity activity, Uri uri, String displayName, String folderName, ScanDatabase scanDatabase) {
		String mimeType;
		if (uri == null) {
			return false;
		}

		// retrieve the column set from the cursor
		final String[] columns = { "latitude", "longitude", "datetaken", "mime_type" };

		Cursor cur = null;
		try {
			cur = activity.getContentResolver().query(uri, columns, null, null, BaseColumns._ID + " DESC");
		}
		catch (Exception e) { }

		if (cur != null && cur.moveToFirst()) {
			String folder = folderName == null || folderName.equals("") ? getNewFolderName(activity) : folderName;
			double lat = getDoubleColumn(cur, "latitude", 0.0);
			double lng = getDoubleColumn(cur, "longitude", 0.0);
			long dateTaken = getLongColumn(cur, "datetaken", 0L);
			mimeType = cur.getString(cur.getColumnIndex("mime_type"));
			// A provider without a MIME type is treated as JPEG. This method does not check
			// whether the Uri is already stored.
			if (mimeType == null) {		// assume a JPEG
				mimeType = "image/jpeg";
			}
			cur.close();

			scanDatabase.insertScan(uri, dateTaken, displayName, folder, mimeType, lat, lng, null);
			return true;
		}
		if (cur != null) {
			cur.close();
		}
		return false;
	}



	/**
	 * Import an image from a file in the scan folder.
	 *
	 * @param activity
	 * @param uri
	 * @param folderName
	 * @param scanPaths
	 * @param scanDatabase
	 * @return
	 */
	public static boolean importFromScanFolder(Activity activity, Uri uri, String folderName, ScanPaths scanPaths, ScanDatabase scanDatabase) {
		String displayName = uri.getLastPathSegment();
		File file = new File(scanPaths.scanDir, displayName);

		if (file.exists()) {
			long dateTaken = file.lastModified();
			String mime = "image/jpeg";
			double flatitude = 0.0, flongitude = 0.0;
			// folderName is stored as given, with no default folder, unlike the other import
			// paths.
			scanDatabase.insertScanWithCategory(uri, dateTaken, displayName, folderName, mime, flatitude, flongitude, null, 1);
			return true;
		}
		return false;
	}


	/**
	 * Import an image depending on where its Uri points.
	 *
	 * @param activity
	 * @param url
	 * @param folderName
	 * @param scanPaths
	 * @param scanDatabase
	 * @return
	 */
	public static boolean importFromCache(Activity activity, Uri url, String folderName, ScanPaths scanPaths, ScanDatabase scanDatabase) {
		boolean imported = false;

		int sourceType = ShareUris.getSourceType(url, scanPaths);
		// Only content provider Uris (0) and scan-folder files (5) can be imported; every other
		// source returns false.
		switch (sourceType) {
		case 0:		// content provider Uri
			imported = importFromCursor(activity, url, folderName, scanDatabase);
			break;

		case 5:		// file in the scan folder
			imported = importFromScanFolder(activity, url, folderName, scanPaths, scanDatabase);
			break;

		default:
			imported = false;
			break;
		}

		return imported;
	}


	/**
	 * Writes the content of a Uri to an output file.
	 *
	 * @param url
	 * @param filePath
	 * @param append
	 * @param activity
	 * @return
	 */
	public static boolean copyUriToFile(Uri url, String filePath, boolean append, Activity activity) {
		InputStream is = null;
		BufferedOutputStream bout = null;

		try {
			// With append set, the Uri content is added after any existing bytes; otherwise the
			// file is truncated.
			bout = new BufferedOutputStream(new FileOutputStream(filePath, append));
		}
		catch (Exception e) {
				return false;
		}

		try {
			is = new BufferedInputStream(activity.getContentResolver().openInputStream(url));
			int c = 0;
			while ((c = is.read()) != -1) {
				bout.write(c);
			}
			bout.flush();
			bout.close();
			is.close();
		}
		catch (Exception e) {
			closeQuietly(bout);
			return false;
		}
		return true;
	}


	/**
	 * Cleans up the documents folder by deleting the oldest files.
	 */
	public static void pruneOldScanFiles(Context context) {
		if (context == null) {
			return;
		}

		// Builds the paths with external storage requested, so this call can also create the
		// folders and .nomedia files that buildScanPaths makes.
		ScanPaths scanPaths = buildScanPaths(context, true);
		File directory = scanPaths.documentsDir;
		int max = 256;			// delete this number of old files at a time

		File[] files = directory.listFiles();
		// Sort the directory by file age.
		if (files != null && files.length > 32 && files.length < 4096) {
			Arrays.sort(files, new Comparator() {
							@Override
		                    public int compare(Object ol, Object or) {
								return compareByModified((File)(ol), (File)(or));
							}

							public int compareByModified(File fl, File fr) {
								return Long.valueOf(fl.lastModified()).compareTo(Long.valueOf(fr.lastModified()));
							}
			                } );

			// Recycle the oldest files first.
			int quota = files.length - 32;
			quota = quota > max ? max : quota;
			for (int i = 0; i < files.length; i = i + 1) {
				files[i].delete();
				quota = quota - 1;
				if (quota <= 0) {
					break;
				}
			}
		}
		else if (files != null && files.length >= 4096) {
			// At 4096 or more entries the list is not sorted. Entries 0 through 1025 are deleted
			// in listFiles order, which is 1026 files.
			for (int i = 0; i < files.length; i = i + 1) {
				files[i].delete();
				if (i > 1024) break;
			}
		}
	}


	/**
	 * Closes a stream that an error left open; an error in closing it changes nothing more.
	 */
	static void closeQuietly(java.io.Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Logs a string using the Log class if the app is in debug mode.
	 *
	 * @param tag
	 * @param str
	 */
	public static void logIfDebug(String tag, String str) {
		// isDebug() returns false here, so nothing is logged.
		if (isDebug()) {
			android.util.Log.e(tag, str);
		}
	}


	/**
	 * Returns true if this running version of the app is a debug build.
	 *
	 * @return
	 */
	public static boolean isDebug() {
		return false;
	}

}
