/*
 * Starts the main shell the way the launcher does, by resolving the manifest's MAIN/LAUNCHER
 * activity, and checks its gallery, drawer, permission flow and broadcast relays. insertScan saves
 * a white JPEG in the scan folder and records it in ScanDatabase under the new-scans folder with a
 * chosen category. startShell grants storage access before starting; without it the shell hands
 * over to PermissionsActivity. waitFor and settle alternate simulated main-looper time with real
 * sleeps so worker threads get wall-clock time. gridCells walks the view tree to read each grid
 * cell's text and whether it shows a thumbnail.
 */
package com.teltator.android.droidscanlite;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.android.droidscanbase.CameraPickGridActivity;
import com.teltator.android.droidscanbase.DroidPrefsActivity;
import com.teltator.android.droidscanbase.GalleryFragment;
import com.teltator.android.droidscanbase.GalleryImportFragment;
import com.teltator.android.droidscanbase.GridItemView;
import com.teltator.android.droidscanbase.ImagePickGridActivity;
import com.teltator.android.droidscanbase.MagnifyViewerActivity;
import com.teltator.android.droidscanbase.PermissionsActivity;
import com.teltator.android.droidscanbase.PreviewActivity;
import com.teltator.android.droidscanbase.ScanDatabase;
import com.teltator.android.droidscanbase.ScanUtils;
import com.teltator.android.droidscanbase.Screens;
import com.teltator.android.droidscanbase.WakeConvertServiceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the launcher starts it: the gallery of the scans in storage, the permission
 * screen before it, and the broadcasts it routes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The single Robolectric application instance for the test, shared by every helper below.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final Screens screens = new Screens();

	/**
	 * Takes the first activity matching MAIN/LAUNCHER in this package; get(0) throws
	 * IndexOutOfBoundsException if the manifest has none.
	 */
	Intent launcherIntent() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		return launch.setClassName(app, app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
	}

	DroidScanShell startShell() throws InterruptedException {
		// Granted before the start, because a shell without the permission starts
		// PermissionsActivity and finishes.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<DroidScanShell> controller = screens.start(DroidScanShell.class, launcherIntent());
		settle();
		return controller.get();
	}

	/* Lets the looper fragment's worker threads and the main looper run for about a second. */
	static void settle() throws InterruptedException {
		// The condition never holds, so this always runs the full second.
		waitFor(() -> false, 1000);
	}

	/* Runs the worker threads and the main looper until the condition holds, at most timeoutMillis. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// Each round idles the main looper 100 ms of simulated time and sleeps 50 ms of real time,
		// so a 1000 ms timeout gives roughly 20 rounds.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition met during the last round still returns
		// true.
		return condition.getAsBoolean();
	}

	/* A small white page saved as a JPEG in the scan folder and recorded as a scan of the given category. */
	Uri insertScan(String name, int category) throws Exception {
		// The scan folder comes from the app's external storage setup, so the gallery finds the
		// file where it looks.
		ScanUtils.ScanPaths paths = ScanUtils.initWithExternalStorage(app);
		File jpeg = new File(paths.scanDir, name);
		// A 40 by 60 white page is enough for the grid to build a thumbnail from.
		Bitmap page = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		new Canvas(page).drawColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			page.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri uri = Uri.fromFile(jpeg);
		ScanDatabase db = new ScanDatabase(app);
		// the gallery opens in the new-scans folder, where captures and imports land
		db.insertScanWithCategory(uri, 1000L, name, ScanUtils.getNewFolderName(app), null, 0, 0, null, category);
		// Closed so that the shell's own database connection sees the new record.
		db.closeDatabase();
		return uri;
	}

	/* The grid cells on screen: the text of each, and "+image" when it shows a thumbnail. */
	static ArrayList<String> gridCells(View view, ArrayList<String> cells) {
		// A grid cell is read and not descended into; any other ViewGroup is walked child by
		// child, so cells come in layout order.
		if (view instanceof GridItemView) {
			ImageView image = (ImageView) view.findViewById(R.id.gridimage);
			// "+image" is appended only when the thumbnail view is visible and holds a drawable,
			// e.g. a loaded cell reads "page1.jpg+image" if its info text is the name.
			cells.add(((TextView) view.findViewById(R.id.gridinfo)).getText()
					+ (image.getVisibility() == View.VISIBLE && image.getDrawable() != null ? "+image" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				gridCells(((ViewGroup) view).getChildAt(i), cells);
			}
		}
		return cells;
	}

	static ArrayList<String> gridCells(DroidScanShell shell) {
		// Starts from the fragment container, so the drawer's list rows are not counted as cells.
		return gridCells(shell.findViewById(R.id.container), new ArrayList<String>());
	}

	@Test
	public void galleryShowsScanFromDatabase() throws Exception {
		insertScan("page1.jpg", 1);
		DroidScanShell shell = startShell();

		assertNotNull(shell.getSupportActionBar());
		// The ad container holds exactly one child once the shell is up.
		assertEquals(1, ((ViewGroup) shell.findViewById(R.id.ad_container)).getChildCount());
		// the scan's cell shows its thumbnail
		assertTrue(gridCells(shell).toString(), waitFor(() -> gridCells(shell).contains("+image"), 20000));
	}

	@Test
	public void permissionScreenComesFirstAndGrantOpensMainScreen() throws Exception {
		// Built directly with no grant, so the shell finds the permission missing.
		DroidScanShell shell = Robolectric.buildActivity(DroidScanShell.class, launcherIntent()).setup().get();
		Intent next = shadowOf(shell).getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
		// The shell finishes itself after starting the permission screen.
		assertTrue(shell.isFinishing());

		PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
		// The button triggers the permission request, whose first requested permission is storage.
		permissions.findViewById(R.id.permissions_button_1).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
		// The grant is set before the result is delivered, so a permission check inside the
		// callback also sees it as granted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		next = shadowOf(permissions).getNextStartedActivity();
		assertEquals(DroidScanShell.class.getName(), next.getComponent().getClassName());
		assertTrue(permissions.isFinishing());
		// Empties the application's queue of started activities so later reads see only what comes
		// next.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the system's permission dialog, already answered above
		}

		shell = screens.start(DroidScanShell.class, next).get();
		settle();
		// A granted start neither redirects nor finishes, and the gallery fills the container.
		assertNull(shadowOf(shell).getNextStartedActivity());
		assertFalse(shell.isFinishing());
		assertTrue(shell.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GalleryFragment);
	}

	/* Taps (or long-presses) the drawer entry with this title, as the user does with the drawer open. */
	static void tapDrawer(DroidScanShell shell, int title, boolean longPress) throws InterruptedException {
		ListView list = (ListView) shell.findViewById(R.id.left_drawer);
		((DrawerLayout) shell.findViewById(R.id.drawer_layout)).openDrawer(list);
		settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View entry = list.getChildAt(i);
			if (((TextView) entry).getText().toString().equals(shell.getString(title))) {
				int position = list.getFirstVisiblePosition() + i;
				if (longPress) {
					// A long press calls the list's listener directly, the same call a long click
					// makes.
					list.getOnItemLongClickListener().onItemLongClick(list, entry, position, position);
				} else {
					list.performItemClick(entry, position, position);
				}
				settle();
				return;
			}
		}
		// Fails with the title text when no visible row matches.
		throw new AssertionError("no drawer entry " + shell.getString(title));
	}

	static Fragment shown(DroidScanShell shell) {
		// The fragment now filling the container, which drawer taps replace.
		return shell.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	static String started(DroidScanShell shell) {
		// Consumes the entry it reads, so each tap's activity must be checked before the next one
		// is.
		Intent intent = shadowOf(shell).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void drawerAndGalleryBroadcastsOpenTheirScreens() throws Exception {
		Uri scan = insertScan("page1.jpg", 1);
		DroidScanShell shell = startShell();

		// the toolbar's drawer button opens the drawer, and the screens' menus hide meanwhile
		ViewGroup toolbar = (ViewGroup) shell.findViewById(R.id.my_toolbar);
		ListView list = (ListView) shell.findViewById(R.id.left_drawer);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// The drawer button is found by its content description, matching the drawer_open
			// string.
			if (shell.getString(R.string.drawer_open).equals(String.valueOf(toolbar.getChildAt(i).getContentDescription()))) {
				toolbar.getChildAt(i).performClick();
			}
		}
		// the drawer slides in as frames are drawn
		Canvas frame = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			shell.getWindow().getDecorView().draw(frame);
		}
		assertTrue(((DrawerLayout) shell.findViewById(R.id.drawer_layout)).isDrawerOpen(list));
		assertTrue(shell.isDrawerOpen());

		tapDrawer(shell, R.string.viewer_archive, false);
		// The archive screen is the gallery fragment type with its ARCHIVE argument set.
		assertTrue(shown(shell).getArguments().getBoolean("ARCHIVE"));
		tapDrawer(shell, R.string.scans_title, false);
		assertTrue(shown(shell) instanceof GalleryFragment);
		tapDrawer(shell, R.string.import_gallery_name, false);
		assertTrue(shown(shell) instanceof GalleryImportFragment);
		assertFalse(shown(shell).getArguments().getBoolean("ARCHIVE"));
		// A plain tap on the import entry records a turbo import in the default preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(shell).getBoolean("lastImportWasTurbo", false));

		// A long press instead opens the image picker for a result with the shortcut extra, and
		// sets the turbo flag back to false.
		tapDrawer(shell, R.string.home_import, true);
		Intent pick = shadowOf(shell).getNextStartedActivityForResult().intent;
		assertEquals(ImagePickGridActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("com.teltator.android.droidscan.shortcut", false));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(shell).getBoolean("lastImportWasTurbo", true));
		tapDrawer(shell, R.string.capture_name, false);
		assertEquals(CameraPickGridActivity.class.getName(), started(shell));
		tapDrawer(shell, R.string.prefs, false);
		assertEquals(DroidPrefsActivity.class.getName(), started(shell));

		// the gallery's adjust action and the viewer relay
		tapDrawer(shell, R.string.scans_title, false);
		((GalleryFragment) shown(shell)).sendSelectBroadcast(scan, false);
		settle();
		Intent select = shadowOf(shell).getNextStartedActivityForResult().intent;
		assertEquals(PreviewActivity.class.getName(), select.getComponent().getClassName());
		assertEquals(scan.toString(), select.getStringExtra("com.teltator.android.droidscan.JPEG"));
		assertTrue(select.getBooleanExtra("skipSelect", false));
		// The intent started for a result is also the next entry of the plain started list.
		assertEquals(select, shadowOf(shell).getNextStartedActivity());
		ArrayList<String> pages = new ArrayList<String>();
		pages.add(scan.toString());
		LocalBroadcastManager.getInstance(shell).sendBroadcast(new Intent("com.teltator.android.droidscan.VIEW_SCAN")
				.putExtra("com.teltator.android.droidscan.JPEG", pages));
		// Delivers the local broadcast on the main looper, where the shell relays it to the viewer
		// with the same page list.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(shell).getNextStartedActivity();
		assertEquals(MagnifyViewerActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(pages, view.getStringArrayListExtra("com.teltator.android.droidscan.JPEG"));
	}

	@Test
	public void galleryRefreshKeepsScansStillConverting() throws Exception {
		// Marks external storage as mounted for this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the record of an enhanced scan that the convert service is still working on
		insertScan("page2.jpg", 3);
		DroidScanShell shell = startShell();
		String converting = shell.getString(R.string.please_converting);
		// The category 3 record shows the please_converting text in its cell.
		assertTrue(gridCells(shell).toString(), waitFor(() -> gridCells(shell).contains(converting), 20000));

		// the refresh shows what is new and wakes the service, whose own cleanup comes once nothing waits
		insertScan("page1.jpg", 1);
		// The refresh must add the new category 1 scan with its thumbnail while the converting
		// cell stays.
		shadowOf(shell).clickMenuItem(R.id.menu_gallery_refresh);
		assertTrue(gridCells(shell).toString(), waitFor(() -> gridCells(shell).contains("+image"), 20000));
		assertTrue(gridCells(shell).toString(), gridCells(shell).contains(converting));
		// The refresh also starts WakeConvertServiceActivity.
		assertEquals(WakeConvertServiceActivity.class.getName(), started(shell));
	}
}
