package com.teltator.android.droidscanbase;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.box.onecloud.android.OneCloudData;
import com.teltator.android.droidscanlite.DroidScanShell;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Getting pages in: capture, import, turbo import, archive, share-in, pick mode and Box, each from
 * the main screen or the intent that another app sends, ending with the images in the scan
 * database and the gallery (or in the caller's result).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

	/* The device's media store as far as the app reads it: image rows and their files. */
	public static class MediaStoreProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key, _display_name text, latitude real, longitude real,"
					+ " datetaken integer, date_added integer, _data text, orientation integer, mime_type text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String id = uri.getLastPathSegment();
			if (id.matches("\\d+")) {
				selection = "_id = " + id + (selection == null ? "" : " AND (" + selection + ")");
			}
			return db.query("images", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
				c.moveToFirst();
				return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowPackageManager packages = shadowOf(app.getPackageManager());
	@Rule
	public final Screens screens = new Screens();

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// a new process: no folder left open by the last test's gallery and import, and a new
		// local broadcast manager and file provider (the old ones serve the last test's app)
		GalleryFragment.groupFilter = null;
		BitmapLoader.folderName = null;
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/* A small photo of a white page on a dark desk. */
	File photo(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.DKGRAY);
		canvas.clipRect(20, 20, 100, 140);
		canvas.drawColor(Color.WHITE);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/* A photo and its media store row, as a camera app writes them. */
	Uri mediaRow(String name, long dateTaken) throws Exception {
		ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("datetaken", dateTaken);
		values.put("date_added", dateTaken / 1000);
		values.put("_data", photo(new File(app.getExternalFilesDir("DCIM"), name)).getAbsolutePath());
		values.put("mime_type", "image/jpeg");
		return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/* A finished scan in the scan folder, recorded as the convert service records it. */
	Uri scan(String name, String folder) throws Exception {
		Uri uri = Uri.fromFile(photo(new File(ScanUtils.buildScanPaths(app, true).scanDir, name)));
		ScanDatabase db = new ScanDatabase(app);
		db.insertScanWithCategory(uri, 1000L, name, folder, "image/jpeg", 0, 0, null, 1);
		db.closeDatabase();
		return uri;
	}

	/* Another app's activity that answers intents like filter. */
	void otherApp(String name, IntentFilter filter) {
		ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		packages.addActivityIfNotPresent(component);
		packages.addIntentFilterForActivity(component, filter);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(component, launcher);
	}

	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	/* Lets the main looper and the app's worker threads run until done holds, for 10 s at most. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		boolean ok = done.call();
		for (int i = 0; i < 200 && !ok; i++) {
			idle();
			ok = done.call();
		}
		assertTrue(ok);
	}

	ActivityController<DroidScanShell> start(Intent intent) throws Exception {
		intent.setComponent(new ComponentName(app, DroidScanShell.class));
		ActivityController<DroidScanShell> controller = screens.start(DroidScanShell.class, intent);
		for (int i = 0; i < 5; i++) {
			idle();
		}
		return controller;
	}

	/* The scan database: uri, category and folder of each row the gallery lists. */
	List<String> rows() {
		ArrayList<String> rows = new ArrayList<String>();
		ScanDatabase db = new ScanDatabase(app);
		Cursor c = db.query(new String[] {"_data", "image_category", "original_uri"}, "image_category IN (0, 1, 3)", "_id");
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
		}
		c.close();
		db.closeDatabase();
		return rows;
	}

	static GalleryFragment gallery(AppConstants main) {
		return (GalleryFragment) main.getSupportFragmentManager().findFragmentByTag("gallery fragment");
	}

	/* Whether the gallery grid shows an entry for uri. */
	static boolean shows(AppConstants main, Uri uri) {
		GalleryFragment gallery = gallery(main);
		if (gallery.gridData.itemMap != null) {
			for (ListEntry entry : gallery.gridData.itemMap.values()) {
				if (entry.kind < 100 && uri.equals(entry.uri)) {
					return true;
				}
			}
		}
		return false;
	}

	/* What the drawer and the gallery's buttons send. */
	static void send(Activity main, String action) throws Exception {
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.teltator.android.droidscan." + action)
				.putExtra("com.teltator.android.droidscan.shortcut", true));
		idle();
	}

	/* Taps the grid item that shows uri. */
	static void tap(AdapterView<?> grid, Uri uri) throws Exception {
		press(grid, uri, false);
	}

	/* A tap, or a long press as the grid hands it to its listener. */
	static void press(AdapterView<?> grid, Uri uri, boolean longPress) throws Exception {
		waitFor(() -> {
			for (int i = 0; i < grid.getChildCount(); i++) {
				View child = grid.getChildAt(i);
				if (child instanceof GridItemView && uri.equals(((GridItemView) child).imageUri)) {
					int position = grid.getFirstVisiblePosition() + i;
					return longPress ? grid.getOnItemLongClickListener().onItemLongClick(grid, child, position, i)
							: grid.performItemClick(child, position, i);
				}
			}
			return false;
		});
		idle();
	}

	/* Taps the first button of the gallery's button bar, which must read label. */
	static void button(Activity main, int label) throws Exception {
		GridView buttons = (GridView) ((ViewPager) main.findViewById(R.id.buttonbarpager)).getChildAt(0);
		View button = buttons.getAdapter().getView(0, null, buttons);
		assertEquals(main.getString(label), ((TextView) button.findViewById(R.id.actionitem_label)).getText().toString());
		buttons.performItemClick(button, 0, 0);
		idle();
	}

	/* Capture from the main screen, up to the camera chooser, which goes on to the camera app. */
	CameraPickGridActivity capture(ActivityController<DroidScanShell> controller) throws Exception {
		send(controller.get(), "convert");
		Intent pick = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(CameraPickGridActivity.class.getName(), pick.getComponent().getClassName());
		controller.pause().stop();
		return Robolectric.buildActivity(CameraPickGridActivity.class, pick).setup().get();
	}

	/* The package of the next app that was started, if any. */
	static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getPackage();
	}

	@Test
	public void capture() throws Exception {
		otherApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		ActivityController<DroidScanShell> controller = start(new Intent(Intent.ACTION_MAIN));
		DroidScanShell main = controller.get();

		// the one camera app is launched at once, and it writes a photo to the media store
		CameraPickGridActivity chooser = capture(controller);
		assertEquals("org.example.camera", started(chooser));
		assertTrue(chooser.isFinishing());
		idle();
		Uri shot = mediaRow("IMG_0001.jpg", System.currentTimeMillis());
		idle();
		controller.restart().resume();

		assertEquals(Arrays.asList(shot + " 0 New folder"), rows());
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(1, preview.getIntExtra("todoCount", 0));
		waitFor(() -> shows(main, shot));
	}

	@Test
	public void captureWithoutPhoto() throws Exception {
		otherApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		otherApp("camera2", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		mediaRow("IMG_0002.jpg", System.currentTimeMillis() - 60000);
		ActivityController<DroidScanShell> controller = start(new Intent(Intent.ACTION_MAIN));
		DroidScanShell main = controller.get();

		// two camera apps: the grid offers them, and the one chosen is remembered for the
		// gallery's capture button
		CameraPickGridActivity chooser = capture(controller);
		assertNull(started(chooser));
		GridView cameras = (GridView) chooser.swapView.findViewById(R.id.sharegrid_grid);
		cameras.performItemClick(cameras.getAdapter().getView(1, null, cameras), 1, 1);
		assertEquals("org.example.camera2", started(chooser));

		// the camera comes back without a photo, twice: nothing is imported, select/enhance
		// stays shut, and a photo taken later is not taken in on a later return either
		idle();
		controller.restart().resume();
		assertEquals("org.example.camera2", started(capture(controller)));
		idle();
		controller.restart().resume();
		Uri later = mediaRow("IMG_0003.jpg", System.currentTimeMillis());
		idle();
		controller.pause().resume();
		assertEquals(Arrays.asList(), rows());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(shows(main, later));
	}

	@Test
	public void importFromPicker() throws Exception {
		IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_OPENABLE);
		filter.addDataType("image/*");
		otherApp("photos", filter);
		Uri photo = mediaRow("IMG_0004.jpg", 1000L);
		// the gallery shows all scans by date, which is no folder to import into
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastGroupFilter", "##SEARCH##By Date").commit();
		ActivityController<DroidScanShell> controller = start(new Intent(Intent.ACTION_MAIN));
		DroidScanShell main = controller.get();

		send(main, "import");
		IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ImagePickGridActivity.class.getName(), choose.intent.getComponent().getClassName());
		ImagePickGridActivity grid = Robolectric.buildActivity(ImagePickGridActivity.class, choose.intent).setup().get();
		GridView pickers = (GridView) grid.swapView.findViewById(R.id.sharegrid_grid);
		pickers.performItemClick(pickers.getAdapter().getView(0, null, pickers), 0, 0);
		IntentForResult picker = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals("org.example.photos", picker.intent.getComponent().getPackageName());
		shadowOf(grid).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(grid.isFinishing());
		shadowOf(main).receiveResult(choose.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());

		assertEquals(Arrays.asList(photo + " 0 New folder"), rows());
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		waitFor(() -> shows(main, photo));
	}

	/* Opens turbo import or the archive from the drawer, taps uri (or long-presses it, which selects all) and imports. */
	DroidScanShell importFromList(String action, Uri uri, boolean longPress) throws Exception {
		DroidScanShell main = start(new Intent(Intent.ACTION_MAIN)).get();
		send(main, action);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GalleryImportFragment);
		GalleryImportFragment list = (GalleryImportFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		press(list.gridView, uri, longPress);
		shadowOf(main).clickMenuItem(R.id.menu_turbo_import);
		// the import ends back in the gallery
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GalleryFragment);
		waitFor(() -> shows(main, uri));
		return main;
	}

	@Test
	public void turboImport() throws Exception {
		Uri first = mediaRow("IMG_0005.jpg", 2000L);
		Uri second = mediaRow("IMG_0006.jpg", 3000L);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastGroupFilter", "Receipts").commit();
		DroidScanShell main = importFromList("turboimport", second, false);
		// only the chosen image, into the open folder
		assertEquals(Arrays.asList(second + " 0 Receipts"), rows());
		assertFalse(shows(main, first));
	}

	@Test
	public void archive() throws Exception {
		File file = photo(new File(ScanUtils.buildScanPaths(app, true).scanDir, "Scan_2024_1.jpg"));
		importFromList("turbo_archive", Uri.fromFile(file), true);
		assertEquals(Arrays.asList(Uri.fromFile(file) + " 1 New folder"), rows());
	}

	@Test
	public void shareIn() throws Exception {
		ArrayList<Uri> streams = new ArrayList<Uri>();
		streams.add(mediaRow("IMG_0007.jpg", 4000L));
		streams.add(mediaRow("IMG_0008.jpg", 5000L));
		DroidScanShell main = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)).get();
		waitFor(() -> shows(main, streams.get(0)) && shows(main, streams.get(1)));
		assertEquals(2, rows().size());
	}

	@Test
	public void shareWithoutStream() throws Exception {
		scan("Scan_2024_2.jpg", "New folder");
		DroidScanShell main = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")).get();
		// the gallery opens as usual and nothing is added
		waitFor(() -> gallery(main).gridData.itemMap != null && gallery(main).gridData.itemMap.size() > 0);
		for (int i = 0; i < 10; i++) {
			idle();
		}
		assertEquals(1, rows().size());
		assertFalse(main.isFinishing());
	}

	/* The image that a pick result hands to the caller. */
	Bitmap picked(Activity main) throws Exception {
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		Intent result = shadowOf(main).getResultIntent();
		assertEquals("image/jpeg", result.getType());
		try (InputStream in = main.getContentResolver().openInputStream(result.getData())) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void pickMode() throws Exception {
		Uri page = scan("Scan_2024_3.jpg", "New folder");
		DroidScanShell main = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/jpeg")).get();
		tap(gallery(main).gridView, page);
		button(main, R.string.pick);
		assertEquals(160, picked(main).getHeight());
	}

	@Test
	public void box() throws Exception {
		Uri page = scan("Scan_2024_4.jpg", "Cloud");
		Uri other = scan("Scan_2024_5.jpg", "New folder");
		File boxFile = photo(new File(app.getCacheDir(), "box/receipt.jpg"));
		// the Box app's broadcast reaches the receiver that the manifest declares for it
		Intent view = new Intent("com.box.android.VIEW_FILE").setType("image/jpeg")
				.putExtra("com.box.android.ONE_CLOUD", new OneCloudData("image/jpeg", boxFile.getPath()));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(view, 0);
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, view);
		Intent open = shadowOf(app).getNextStartedActivity();

		// the main screen opens on the cloud project with the Box image in it, and the scan
		// picked there goes back into the Box file
		DroidScanShell main = screens.start(DroidScanShell.class, open).get();
		Uri boxCopy = Uri.fromFile(new File(app.getFilesDir(), "boxCacheFile"));
		waitFor(() -> shows(main, page) && shows(main, boxCopy));
		assertFalse(shows(main, other));
		tap(gallery(main).gridView, page);
		button(main, R.string.pick_box);
		assertEquals(120, picked(main).getWidth());
		assertEquals(new File(page.getPath()).length(), boxFile.length());
	}
}
