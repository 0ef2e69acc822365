package com.teltator.android.droidscanbase;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.android.droidscanlite.DroidScanShell;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery of the main screen: scans kept in storage and in the scan database, shown as a grid
 * of thumbnails, and what the user does with them there. The screen is tall enough for every
 * cell to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class GalleryTest {

	static final long DAY1 = 1700049600000L;	// 15 Nov 2023, 12:00 UTC
	static final long DAY2 = DAY1 + 3 * 86400000L;

	final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final Screens screens = new Screens();
	AppConstants shell;
	GalleryFragment gallery;

	@Before
	public void device() {
		GalleryFragment.groupFilter = null;
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/* The launcher starts the main screen; the gallery is the fragment it shows first. */
	void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, DroidScanShell.class);
		shell = screens.start(DroidScanShell.class, launch).get();
		gallery = (GalleryFragment) shell.getSupportFragmentManager().findFragmentByTag("gallery fragment");
		settle(10);
	}

	/* Lets the looper fragment's worker threads, the loader and the main looper run. */
	static void settle(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/* A page drawn with Canvas, kept as a JPEG and recorded as a finished scan (category 1). */
	static Uri scan(ScanDatabase db, File dir, String name, String folder, long date, int width) throws Exception {
		File file = new File(dir, name);
		Bitmap page = Bitmap.createBitmap(width, 80, Bitmap.Config.ARGB_8888);
		new Canvas(page).drawColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			page.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri uri = Uri.fromFile(file);
		db.insertScanWithCategory(uri, date, name, folder, "image/jpeg", 48.85, 2.35, null, 1);
		return uri;
	}

	Uri scan(String name, String folder, long date) throws Exception {
		return scan(shell.database, shell.scanPaths.scanDir, name, folder, date, 60);
	}

	void refresh() throws Exception {
		shadowOf(shell).clickMenuItem(R.id.menu_gallery_refresh);
		settle(15);
	}

	/* The cells on the screen, up to Organize: kind, then the file name or the label. */
	List<String> shown() {
		ArrayList<String> cells = new ArrayList<String>();
		for (int i = 0; i < gallery.gridView.getChildCount(); i++) {
			GridItemView v = (GridItemView) gallery.gridView.getChildAt(i);
			cells.add(v.itemType + " " + (v.imageUri != null ? v.imageUri.getLastPathSegment() : v.infoText.getText()));
			if (v.itemType == 106) {
				break;
			}
		}
		return cells;
	}

	GridItemView cell(String text) {
		for (int i = 0; i < gallery.gridView.getChildCount(); i++) {
			GridItemView v = (GridItemView) gallery.gridView.getChildAt(i);
			if (v.itemType < 100 ? v.imageUri != null && v.imageUri.getLastPathSegment().equals(text) : text.contentEquals(v.infoText.getText())) {
				return v;
			}
		}
		throw new AssertionError("no cell " + text + " in " + shown());
	}

	void tap(String text) throws Exception {
		GridItemView v = cell(text);
		int position = gallery.gridView.getPositionForView(v);
		gallery.gridView.performItemClick(v, position, position);
		settle(5);
	}

	void longPress(String text) throws Exception {
		GridItemView v = cell(text);
		int position = gallery.gridView.getPositionForView(v);
		gallery.gridView.getOnItemLongClickListener().onItemLongClick(gallery.gridView, v, position, position);
		settle(2);
	}

	String title() {
		return ((TextView) gallery.actionBarView.findViewById(R.id.actionbar_select)).getText().toString();
	}

	/* The button bar's pages, each a grid of labelled buttons. */
	List<GridView> bars() {
		ArrayList<GridView> bars = new ArrayList<GridView>();
		ViewGroup pager = (ViewGroup) gallery.rootLayout.findViewById(R.id.buttonbarpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			bars.add((GridView) pager.getChildAt(i));
		}
		return bars;
	}

	boolean offers(int label) {
		for (GridView bar : bars()) {
			for (int id : ((GalleryFragment.ButtonBar.ActionBaseAdapter) bar.getAdapter()).getLabelIds()) {
				if (id == label) {
					return true;
				}
			}
		}
		return false;
	}

	void button(int label) throws Exception {
		assertTrue(app.getString(label), offers(label));
		for (GridView bar : bars()) {
			int[] labels = ((GalleryFragment.ButtonBar.ActionBaseAdapter) bar.getAdapter()).getLabelIds();
			for (int i = 0; i < labels.length; i++) {
				if (labels[i] == label) {
					bar.performItemClick(null, i, i);
					settle(3);
					return;
				}
			}
		}
	}

	AlertDialog dialog() {
		return (AlertDialog) ((ActionDialogFragment) shell.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	void ok() throws Exception {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(15);
	}

	/* The folder (original_uri) of each scan row, by file name. */
	List<String> folders() {
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = shell.database.query(new String[] {"_data", "original_uri"}, "image_category IN (0, 1, 3)", "_data");
		while (c.moveToNext()) {
			rows.add(Uri.parse(c.getString(0)).getLastPathSegment() + "=" + c.getString(1));
		}
		c.close();
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void scanDatabaseStoresAScanAndFindsItAgain() throws Exception {
		ScanUtils.ScanPaths paths = ScanUtils.initWithExternalStorage(app);
		ScanDatabase db = new ScanDatabase(app);
		Uri uri = scan(db, paths.scanDir, "kept.jpg", "Letters::2", DAY1, 60);
		// the thumbnail thread keeps a larger thumbnail of the same file as a category-4 row
		ItemIdentity identity = new ItemIdentity();
		identity.uri = uri;
		identity.itemId = DAY1;
		db.replaceThumb(identity, new byte[] {1, 2, 3}, "image/jpeg");

		// the gallery's loader finds it once, through the app's provider, with its folder and rank
		ArrayList<ListEntry> listed = new ScanLoader(app, app.getPackageName(), paths).loadScans();
		assertEquals(1, listed.size());
		ListEntry entry = listed.get(0);
		assertEquals(uri, entry.uri);
		assertEquals(1, entry.kind);
		assertEquals("Letters", entry.key);
		assertEquals(2, entry.rank);
		assertEquals(DAY1, entry.date);
		assertTrue(db.hasScan(uri));
		// another app asks the provider with a placeholder and its value
		Cursor asked = app.getContentResolver().query(ScanProvider.droidScanLiteUri, new String[] {"_display_name"},
				"_data = ?", new String[] {uri.toString()}, null);
		assertTrue(asked.moveToFirst());
		assertEquals("kept.jpg", asked.getString(0));
		asked.close();

		// the info dialog's lookup finds its name and location
		ScanUtils.ScanInfo info = ScanUtils.queryScanInfo(uri, null, paths, db);
		assertEquals("kept.jpg", info.displayName);
		assertEquals(48.85, info.latitude, 1e-9);
		assertEquals(2.35, info.longitude, 1e-9);

		// a thumbnail is found under the scan's own date only
		assertArrayEquals(new byte[] {1, 2, 3}, db.getThumb(identity, app));
		identity.itemId = DAY2;
		assertNull(db.getThumb(identity, app));
		db.closeDatabase();
	}

	/* The looper's cache and its set of pending thumbnails are keyed by the scan and its date, as the database is. */
	@Test
	public void identitiesMatchOnTheScanAndItsDate() {
		Uri uri = Uri.parse("file:///sdcard/Droid%20Scan/a.jpg");
		HashSet<ItemIdentity> pending = new HashSet<ItemIdentity>(Arrays.asList(identity(uri, DAY1), identity(null, DAY1)));
		assertTrue(pending.contains(identity(uri, DAY1)));
		assertTrue(pending.contains(identity(null, DAY1)));
		// equal keys hash alike, so another date is another key, with a uri or without
		assertFalse(identity(uri, DAY2).equals(identity(uri, DAY1)));
		assertFalse(identity(null, DAY2).equals(identity(null, DAY1)));
	}

	static ItemIdentity identity(Uri uri, long date) {
		ItemIdentity identity = new ItemIdentity();
		identity.uri = uri;
		identity.itemId = date;
		return identity;
	}

	@Test
	public void galleryShowsTheScansAsThumbnails() throws Exception {
		start();
		scan("older.jpg", "New folder", DAY1);
		scan("newer.jpg", "New folder", DAY2);
		scan("other.jpg", "Receipts", DAY2);
		refresh();

		// the folder the gallery opens on, with its two scans, newest first
		assertEquals(Arrays.asList("100 New folder", "1 newer.jpg", "1 older.jpg", "106 Organize"), shown());
		for (String name : new String[] {"newer.jpg", "older.jpg"}) {
			GridItemView v = cell(name);
			ItemIdentity identity = new ItemIdentity();
			identity.uri = v.imageUri;
			identity.itemId = v.mediaId;
			// made by the thumbnail thread, kept in the database, cached by the looper and shown
			assertNotNull(shell.database.getThumb(identity, shell));
			Bitmap cached = gallery.workerHolder.getCached(identity);
			assertNotNull(cached);
			assertSame(cached, ((BitmapDrawable) v.imageView.getDrawable()).getBitmap());
			assertEquals(View.VISIBLE, v.imageView.getVisibility());
		}

		// the toolbar shows the gallery's panel, which counts what a tap selects
		assertSame(gallery.actionBarView, shell.getSupportActionBar().getCustomView());
		assertEquals(app.getString(R.string.scans_title), title());
		tap("newer.jpg");
		assertEquals(app.getString(R.string.items_selected) + " 1", title());
	}

	@Test
	public void scansAreGroupedByDateTypeAndFolder() throws Exception {
		start();
		scan("a.jpg", "Letters", DAY1);
		scan("b.jpg", "Receipts", DAY1 + 3600000L);
		scan(shell.database, shell.scanPaths.scanDir, "c.jpg", "Letters", DAY2, 80);
		refresh();
		String day1 = DateFormat.format("dd MMMM yyyy", DAY1).toString();
		String day2 = DateFormat.format("dd MMMM yyyy", DAY2).toString();

		// Organize lists the folders and the views, its arrow turned to a close mark; each view groups the scans under headers
		tap(app.getString(R.string.organize));
		assertSame(app.getDrawable(R.drawable.ic_close_white_24dp).getConstantState(),
				cell(app.getString(R.string.organize)).iconView.getDrawable().getConstantState());
		tap(app.getString(R.string.by_date));
		assertEquals(Arrays.asList("100 By Date", "100 " + day2, "1 c.jpg", "100 " + day1, "1 b.jpg", "1 a.jpg",
				"106 Organize"), shown());
		tap(app.getString(R.string.by_project));
		assertEquals(Arrays.asList("100 By Folder", "100 Letters", "1 c.jpg", "1 a.jpg", "100 Receipts", "1 b.jpg",
				"106 Organize"), shown());
		// by type: the page's shape, here 60x80 and square pages
		tap(app.getString(R.string.by_type));
		assertEquals(Arrays.asList("100 By Type", "100 Aspect = 0.75", "1 a.jpg", "1 b.jpg", "100 Square",
				"1 c.jpg", "106 Organize"), shown());

		// a folder's name opens that folder alone
		tap("Receipts");
		assertEquals("Receipts", GalleryFragment.groupFilter);
		assertEquals(Arrays.asList("100 Receipts", "1 b.jpg", "106 Organize"), shown());
	}

	@Test
	public void selectingOneOrSeveralAndTheirInfo() throws Exception {
		start();
		scan("a.jpg", "New folder", DAY1);
		scan("b.jpg", "New folder", DAY2);
		refresh();

		// a long press on a scan selects them all, another clears them
		longPress("a.jpg");
		assertEquals(app.getString(R.string.items_selected) + " 2", title());
		longPress("a.jpg");
		assertEquals(app.getString(R.string.scans_title), title());

		tap("b.jpg");
		shadowOf(shell).clickMenuItem(R.id.menu_gallery_info);
		settle(3);
		String text = ((TextView) dialog().findViewById(R.id.iteminfo)).getText().toString();
		assertTrue(text, text.startsWith("ID: b\n"));
		assertTrue(text, text.endsWith("Location: (48.85, 2.35)"));
		assertTrue(((android.widget.ImageView) dialog().findViewById(R.id.itemimage)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void infoMapOpensThePlaceInAnyLocale() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			start();
			scan("a.jpg", "New folder", DAY1);
			refresh();
			tap("a.jpg");
			shadowOf(shell).clickMenuItem(R.id.menu_gallery_info);
			settle(3);
			dialog().findViewById(R.id.itemmap).performClick();
			Intent map = shadowOf(shell).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, map.getAction());
			assertEquals("geo:48.85,2.35?z=16", map.getDataString());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void renameAndMoveFollowTheFolderNameRules() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastGroupFilter", "Letters").commit();
		start();
		scan("a.jpg", "Letters", DAY1);
		scan("b.jpg", "Receipts", DAY1);
		scan("c.jpg", "New folder 1", DAY1);
		refresh();

		// renaming to a folder name that exists puts both folders' scans together
		tap("a.jpg");
		button(R.string.rename);
		ActionDialogFragment rename = (ActionDialogFragment) shell.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("Letters", rename.nameField.getText().toString());
		rename.nameField.setText("Receipts");
		ok();
		assertEquals(Arrays.asList("a.jpg=Receipts::0", "b.jpg=Receipts", "c.jpg=New folder 1"), folders());
		assertEquals("Receipts", GalleryFragment.groupFilter);
		assertEquals(Arrays.asList("100 Receipts", "1 a.jpg", "1 b.jpg", "106 Organize"), shown());

		// moving offers the folders and a new folder whose name is not taken
		tap("a.jpg");
		button(R.string.move);
		ListView choices = dialog().getListView();
		ArrayList<Object> names = new ArrayList<Object>();
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			names.add(choices.getAdapter().getItem(i));
		}
		assertEquals(Arrays.asList("New folder 1", "New folder 2", "Receipts"), names);
		choices.performItemClick(null, 1, 1);
		ok();
		assertEquals(Arrays.asList("a.jpg=New folder 2::1", "b.jpg=Receipts", "c.jpg=New folder 1"), folders());
		assertEquals(Arrays.asList("100 Receipts", "1 b.jpg", "106 Organize"), shown());

		// an empty name is no folder: the scans leave it and the gallery goes back to the dates
		tap("b.jpg");
		button(R.string.rename);
		((ActionDialogFragment) shell.getSupportFragmentManager().findFragmentByTag("dialog")).nameField.setText("");
		ok();
		assertTrue(folders().get(1), folders().get(1).startsWith("b.jpg=::"));
		assertEquals("##SEARCH##" + app.getString(R.string.by_date), GalleryFragment.groupFilter);
		assertTrue(shown().contains("1 b.jpg"));
		// and outside a folder, rename and move are not offered
		assertFalse(offers(R.string.rename));
		assertFalse(offers(R.string.move));
	}

	@Test
	public void deleteRemovesTheRowsAndTheFilesWhenAsked() throws Exception {
		start();
		Uri a = scan("a.jpg", "New folder", DAY1);
		Uri b = scan("b.jpg", "New folder", DAY1 + 1000);
		Uri imported = scan(shell.database, shell.scanPaths.importDir, "i.jpg", "New folder", DAY1 + 2000, 60);
		refresh();

		// "Delete Files" starts ticked, as the preference says: the row and the file go
		tap("a.jpg");
		shadowOf(shell).clickMenuItem(R.id.menu_gallery_remove);
		settle(2);
		assertTrue(((android.widget.CheckBox) dialog().findViewById(R.id.delete_expunge)).isChecked());
		ok();
		assertEquals(Arrays.asList("b.jpg=New folder", "i.jpg=New folder"), folders());
		assertFalse(new File(a.getPath()).exists());
		assertEquals(Arrays.asList("100 New folder", "1 i.jpg", "1 b.jpg", "106 Organize"), shown());

		// unticked, the rows go and the scan file stays; a file in the import folder goes anyway
		tap("b.jpg");
		tap("i.jpg");
		shadowOf(shell).clickMenuItem(R.id.menu_gallery_remove);
		settle(2);
		assertEquals("Delete these 2 items?", ((TextView) dialog().findViewById(R.id.delete_help)).getText().toString());
		dialog().findViewById(R.id.delete_expunge).performClick();
		ok();
		assertEquals(new ArrayList<String>(), folders());
		assertTrue(new File(b.getPath()).exists());
		assertFalse(new File(imported.getPath()).exists());
		assertEquals("101 " + app.getString(R.string.no_scans_click), shown().get(0));
	}

	@Test
	public void broadcastsRefreshTheGridAndMoveTheProgress() throws Exception {
		start();
		assertEquals(Arrays.asList("101 " + app.getString(R.string.no_scans_click), "100 New folder", "106 Organize"), shown());

		// the convert service's refresh shows its finished scan and the one still converting
		scan("done.jpg", "New folder", DAY1);
		shell.database.insertScanWithCategory(Uri.fromFile(new File(shell.scanPaths.scanDir, "next.jpg")), DAY2,
				"next.jpg", "New folder", "image/jpeg", 0, 0, null, 3);
		app.sendBroadcast(new Intent("com.teltator.android.droidscan.refresh"));
		settle(15);
		assertEquals(Arrays.asList("100 New folder", "3 " + app.getString(R.string.please_converting), "1 done.jpg",
				"106 Organize"), shown());

		// its cleanup, once nothing is left to convert, drops the placeholder
		app.sendBroadcast(new Intent("com.teltator.android.droidscan.cleanup_in_process"));
		settle(15);
		assertEquals(Arrays.asList("done.jpg=New folder"), folders());
		assertEquals(Arrays.asList("100 New folder", "1 done.jpg", "106 Organize"), shown());

		// the looper's progress broadcasts show and hide the progress bar
		LocalBroadcastManager.getInstance(shell).sendBroadcast(new Intent("com.teltator.android.droidscan.progress").putExtra("progress", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, shell.progressView.getVisibility());
		LocalBroadcastManager.getInstance(shell).sendBroadcast(new Intent("com.teltator.android.droidscan.progress").putExtra("progress", -1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, shell.progressView.getVisibility());
	}
}
