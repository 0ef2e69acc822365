/*
 * Robolectric tests that follow a gallery selection out of the app by each route: JPEG targets,
 * ZIP, export, upload, PDF, the content provider and pick requests from other apps. Each test
 * draws JPEG scans into the scan folder, starts the gallery or a share screen, catches the intent
 * that was started and builds the next activity from it. Results are then read back through the
 * content resolver and compared byte for byte with the scan files. setUp must run before every
 * test because scan() and the expected output paths depend on the paths it builds. Background work
 * is waited out with idle(), in polling loops capped at 100 rounds of 50 ms.
 */
package com.teltator.android.droidscanbase;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each way a gallery selection leaves the app, started from the intent the gallery sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	/**
	 * The rule whose start method launches the shell activity that gallery() inspects.
	 */
	@Rule
	public final Screens screens = new Screens();
	/**
	 * Set again in setUp for each test; paths supplies scanDir and documentsDir, where scans are
	 * written and outputs are looked for.
	 */
	Application app;
	ScanUtils.ScanPaths paths;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the roots of the first test's data folder in a static cache.
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		// Lets reflection read the field whatever its declared access.
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Built after the permission grant, so whatever buildScanPaths checks already sees the
		// permission held.
		paths = ScanUtils.buildScanPaths(app, true);
	}

	/**
	 * Unzips any uri the content resolver can open into a map from entry name to bytes; an entry
	 * with no data maps to an empty array, and a repeated name keeps the last entry's bytes.
	 */
	java.util.Map<String, byte[]> zipEntries(Uri zip) throws Exception {
		java.util.Map<String, byte[]> entries = new java.util.HashMap<>();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(app.getContentResolver().openInputStream(zip))) {
			java.util.zip.ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
				entries.put(e.getName(), bytes.toByteArray());
			}
		}
		return entries;
	}

	/** A scan as the app keeps it: a JPEG file in the scan folder, drawn here. */
	Uri scan(String name, int w, int h) throws Exception {
		// A white bitmap with a black rectangle, since a new Paint draws in black; for 80×100 the
		// rectangle spans (20,25) to (40,50), using integer division.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		c.drawRect(w / 4, h / 4, w / 2, h / 2, new android.graphics.Paint());
		File f = new File(paths.scanDir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The compression is lossy, so tests compare against read() of this file and never
			// against the bitmap.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A file uri, the form that gallery entries and jpegIntent carry.
		return Uri.fromFile(f);
	}

	/**
	 * Drains any uri the resolver can open, file or content, so originals and shared copies are
	 * read the same way.
	 */
	byte[] read(Uri uri) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Runs in real time while background threads work, pumping the main looper every 20 ms so the
	 * callbacks they post get run; the last idle runs those posted just before the deadline. For
	 * example, idle(300) pumps about 15 times.
	 */
	void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The gallery of the main screen, started by this intent. */
	GalleryFragment gallery(Intent launch) throws Exception {
		com.teltator.android.droidscanlite.DroidScanShell shell =
				screens.start(com.teltator.android.droidscanlite.DroidScanShell.class, launch).get();
		// Gives fragment transactions and loaders posted at startup time to finish before the
		// fragment lookup.
		idle(300);
		// Returns null if no fragment was added under this tag.
		return (GalleryFragment) shell.getSupportFragmentManager().findFragmentByTag("gallery fragment");
	}

	/** Scans selected in the gallery, in the folder Receipts. */
	ArrayList<ListEntry> selection(Uri... scans) {
		// Every entry gets the folder key "Receipts" and kind 1, whatever the uri.
		ArrayList<ListEntry> list = new ArrayList<>();
		for (Uri scan : scans) {
			ListEntry e = new ListEntry();
			e.uri = scan;
			e.key = "Receipts";
			e.kind = 1;
			list.add(e);
		}
		return list;
	}

	/** What the gallery started with this action. */
	Intent started(Activity act, String action) {
		Intent intent;
		// Discards started intents with other actions until one matches; if none remains, intent
		// is null and the assert fails with the action as its message.
		while ((intent = shadowOf(act).getNextStartedActivity()) != null && !action.equals(intent.getAction())) { }
		assertNotNull(action, intent);
		return intent;
	}

	/** The intent GalleryFragment.shareJpeg sends for the selection. */
	Intent jpegIntent(Uri... scans) {
		// Builds the intent by hand so the share screens can be tested without going through the
		// gallery.
		String[] uris = new String[scans.length];
		for (int i = 0; i < scans.length; i++) uris[i] = scans[i].toString();
		return new Intent("com.teltator.android.droidscan.CREATE_JPEG")
				.putExtra("com.teltator.android.droidscan.jpegUris", uris)
				.putExtra("com.teltator.android.droidscan.shortcut", false)
				.putExtra("com.teltator.android.droidscan.groupinfo", "Receipts_");
	}

	/** Picks the target with this label in the grid as a tap does; returns the intent it sent. */
	Intent pick(ShareGridActivity2 act, String label) {
		GridView grid = act.swapLayout.findViewById(R.id.sharegrid_grid);
		for (int pos = 0; pos < act.targets.size(); pos++) {
			if (act.targets.get(pos).label.equals(label)) {
				// A fresh item view from the adapter goes to the click listener, with its position
				// also used as the id; the activity that the click started is the next one the
				// shadow reports.
				grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
				return shadowOf(act).getNextStartedActivity();
			}
		}
		// Reached only when no target carries the label.
		throw new AssertionError(label + " not among the targets");
	}

	/** Another app on the device with one activity that takes this action and type. */
	void otherApp(String pkg, String label, String action, String type) throws Exception {
		// The component is the package plus ".Send", for example com.example.mail.Send as checked
		// in jpegShare.
		ComponentName name = new ComponentName(pkg, pkg + ".Send");
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
		info.exported = true;
		info.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(action);
		// Implicit activity intents only resolve to filters that carry the DEFAULT category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	@Test
	public void jpegShare() throws Exception {
		// Mail accepts several JPEGs, while Notes accepts only text; the label list below must
		// include Mail and leave Notes out.
		otherApp("com.example.mail", "Mail", Intent.ACTION_SEND_MULTIPLE, "image/jpeg");
		otherApp("com.example.notes", "Notes", Intent.ACTION_SEND, "text/plain");
		Uri a = scan("a.jpg", 80, 100);
		Uri b = scan("b.jpg", 60, 90);
		GalleryFragment g = gallery(new Intent(Intent.ACTION_MAIN));
		g.shareJpeg(selection(a, b), false);
		Intent intent = started(g.getActivity(), "com.teltator.android.droidscan.CREATE_JPEG");
		// Confirms that the manifest sends this action to JPEGGridActivity.
		assertEquals(JPEGGridActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		JPEGGridActivity act = Robolectric.buildActivity(JPEGGridActivity.class, intent).setup().get();
		List<String> labels = new ArrayList<>();
		for (ShareTarget2 t : act.targets) labels.add(t.label);
		// The app's own three targets come first, in this order, followed by matching apps.
		assertEquals(java.util.Arrays.asList(app.getString(R.string.create_zip_name), app.getString(R.string.layout_drive_upload),
				app.getString(R.string.export_desc), "Mail"), labels);

		Intent sent = pick(act, "Mail");
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Send"), sent.getComponent());
		// The flags must equal read-grant exactly, so no other flag may be set.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags());
		ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The shared uris keep the selection order, and each one reads back the bytes of its scan.
		assertArrayEquals(read(a), read(uris.get(0)));
		assertArrayEquals(read(b), read(uris.get(1)));

		// With the shortcut set, the next share goes straight to the app chosen last time.
		intent.putExtra("com.teltator.android.droidscan.shortcut", true);
		act = Robolectric.buildActivity(JPEGGridActivity.class, intent).setup().get();
		// The target chosen by the earlier pick is remembered, so with the shortcut set the
		// activity starts Mail at once and finishes without waiting for a tap.
		sent = shadowOf(act).getNextStartedActivity();
		assertEquals("com.example.mail", sent.getComponent().getPackageName());
		assertTrue(act.isFinishing());
	}

	@Test
	public void zipFromJpegGrid() throws Exception {
		Uri a = scan("a.jpg", 80, 100);
		Uri b = scan("b.jpg", 60, 90);
		JPEGGridActivity grid = Robolectric.buildActivity(JPEGGridActivity.class, jpegIntent(a, b)).setup().get();
		Intent sent = pick(grid, app.getString(R.string.create_zip_name));
		CreateZipActivity act = Robolectric.buildActivity(CreateZipActivity.class, sent).setup().get();
		act.nameEdit.setText("receipts");
		act.actionButton.performClick();
		// Waits up to about 5 s for state 4, expected after a written ZIP, or 5, expected when a
		// scan is missing.
		for (int i = 0; i < 100 && act.state != 4 && act.state != 5; i++) idle(50);
		assertEquals(4, act.state);
		// The ZIP is named from the typed name plus ".zip" and lands in documentsDir; its entries
		// keep the names of the scan files.
		File zip = new File(paths.documentsDir, "receipts.zip");
		java.util.Map<String, byte[]> entries = zipEntries(Uri.fromFile(zip));
		assertEquals(2, entries.size());
		assertArrayEquals(read(a), entries.get("a.jpg"));
		assertArrayEquals(read(b), entries.get("b.jpg"));
	}

	@Test
	public void exportFromJpegGrid() throws Exception {
		Uri a = scan("a.jpg", 80, 100);
		JPEGGridActivity grid = Robolectric.buildActivity(JPEGGridActivity.class, jpegIntent(a)).setup().get();
		Intent sent = pick(grid, app.getString(R.string.export_desc));
		ExportFileActivity act = Robolectric.buildActivity(ExportFileActivity.class, sent).setup().get();
		act.nameField.setText("invoice");
		act.uploadButton.performClick();
		// Polls for up to about 5 s.
		for (int i = 0; i < 100 && act.state != ExportFileActivity.STATE_SUCCESS; i++) idle(50);
		assertEquals(ExportFileActivity.STATE_SUCCESS, act.state);
		// The file is written at the external storage root under the typed name with ".jpg" added.
		File out = new File(Environment.getExternalStorageDirectory(), "invoice.jpg");
		assertArrayEquals(read(a), read(Uri.fromFile(out)));
	}

	@Test
	public void driveUpload() throws Exception {
		Uri a = scan("a.jpg", 80, 100);
		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, ShareUris.toShareableUri(a, app, paths));
		com.teltator.android.droidscanextras.DriveUploadActivity act =
				Robolectric.buildActivity(com.teltator.android.droidscanextras.DriveUploadActivity.class, intent).setup().get();
		org.robolectric.shadows.ShadowActivity.IntentForResult r = null;
		// Polls for up to about 5 s until the upload starts an activity for a result.
		for (int i = 0; i < 100 && (r = shadowOf(act).getNextStartedActivityForResult()) == null; i++) idle(50);
		assertEquals(1002, r.requestCode);
		// The bytes are in the stand-in's drive folder under the title before the create screen.
		File kept = new File(new File(app.getFilesDir(), "drive"), "a.jpg");
		assertArrayEquals(read(a), read(Uri.fromFile(kept)));
		// The stand-in's create screen answers, and its answer goes back to the upload.
		Activity create = Robolectric.buildActivity(com.google.android.gms.drive.CreateFileActivity.class, r.intent).setup().get();
		// The create screen finishes as soon as it is set up.
		assertTrue(create.isFinishing());
		// Delivers the create screen's result code and intent to the upload activity, as the
		// system would.
		shadowOf(act).receiveResult(r.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		android.view.ViewGroup stages = act.findViewById(R.id.driveupload_stages);
		// The fourth stage row; its third child must be visible and show the check icon.
		android.view.ViewGroup last = (android.view.ViewGroup) stages.getChildAt(3);
		assertEquals(android.view.View.VISIBLE, last.getChildAt(2).getVisibility());
		assertEquals(R.drawable.ic_check_white_24dp, shadowOf(last.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals(app.getString(R.string.drive_file_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Checks the file is a PDF whose cross references point at its objects; returns its pages. */
	int pdfPages(byte[] pdf, String mediaBox) {
		// ISO-8859-1 maps each byte to one char, so the byte offsets in the xref table index
		// straight into this string.
		String text = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.4\n") && text.endsWith("%%EOF\n"));
		// The number after startxref is the byte offset where the xref table starts.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("startxref\n(\\d+)\n").matcher(text);
		assertTrue(m.find());
		int xref = Integer.parseInt(m.group(1));
		// lines[0] is "xref", lines[1] is the subsection "0 count", lines[2] is the entry for
		// object 0, and object obj sits at lines[2 + obj].
		String[] lines = text.substring(xref).split("\n");
		assertEquals("xref", lines[0]);
		int count = Integer.parseInt(lines[1].split(" ")[1]);
		for (int obj = 1; obj < count; obj++) {
			// Each entry begins with a ten-digit offset: "0000000009 00000 n" gives 9, so "1 0
			// obj\n" must start at byte 9.
			int offset = Integer.parseInt(lines[2 + obj].substring(0, 10));
			assertTrue(text.startsWith(obj + " 0 obj\n", offset));
		}
		// The number of pieces minus one counts the page objects; the text ends in "%%EOF\n", so
		// no trailing match gets dropped.
		int pages = text.split("/Type /Page /Parent").length - 1;
		// Every page must carry this box; Pattern.quote keeps the brackets literal.
		assertEquals(pages, text.split("/MediaBox " + java.util.regex.Pattern.quote(mediaBox)).length - 1);
		// The count is padded to two chars, so one page must appear as "/Count  1".
		assertTrue(text.contains("/Type /Pages /Kids") && text.contains("/Count " + String.format("%2d", pages)));
		return pages;
	}

	@Test
	public void pdfFromGallerySelection() throws Exception {
		Uri a = scan("a.jpg", 85, 110);
		Uri b = scan("b.jpg", 85, 110);
		GalleryFragment g = gallery(new Intent(Intent.ACTION_MAIN));
		g.sharePdf(selection(a, b), false, false);
		Intent intent = started(g.getActivity(), "com.teltator.android.droidscan.CREATE_PDF");
		assertEquals(com.teltator.android.droidscanextras.PDFGridActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		com.teltator.android.droidscanextras.PDFGridActivity act =
				Robolectric.buildActivity(com.teltator.android.droidscanextras.PDFGridActivity.class, intent).setup().get();
		File pdf = new File(paths.scanDir, "Receipts_2_page_pdf.pdf");
		// fileUri stays null until the PDF is written; the extra idle lets the details page settle
		// afterwards.
		for (int i = 0; i < 100 && act.fileUri == null; i++) idle(50);
		idle(100);
		assertEquals(Uri.fromFile(pdf), act.fileUri);
		// 612×792 points is US Letter, the size used when none is chosen.
		assertEquals(2, pdfPages(read(act.fileUri), "[ 0 0 612 792 ]"));

		// The details page: A4, paper saver at 4 per page, kept for next time; then create again.
		android.widget.Spinner size = act.findViewById(R.id.pdfgrid_spinner_0);
		// The spinner position is the index of "A4" in PdfWriter's list of size names.
		size.setSelection(java.util.Arrays.asList(PdfWriter.pageSizeNames()).indexOf("A4"));
		idle(100);
		act.findViewById(R.id.pdfgrid_settings_1_box).performClick();
		assertTrue(act.findViewById(R.id.pdfgrid_button_01).isEnabled());
		// Deleting the old PDF lets the wait below detect the new one by its existence.
		pdf.delete();
		act.findViewById(R.id.pdfgrid_button_01).performClick();
		for (int i = 0; i < 100 && !pdf.exists(); i++) idle(50);
		idle(300);
		// Two scans at four per page fit on one page, now 595×842 points, which is A4.
		assertEquals(1, pdfPages(read(Uri.fromFile(pdf)), "[ 0 0 595 842 ]"));
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("A4", prefs.getString("pageSize", null));
		assertTrue(prefs.getBoolean("paperSaver", false));

		// Offered to the targets: the chosen one gets a readable uri of the PDF.
		Intent sent = pick(act, app.getString(R.string.export_desc));
		// The chosen target receives the PDF type and a stream uri that reads back the same bytes.
		assertEquals("application/pdf", sent.getType());
		assertArrayEquals(read(Uri.fromFile(pdf)), read((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void providerAnswersQueryAndRead() throws Exception {
		Uri a = scan("a.jpg", 80, 100);
		ScanDatabase db = new ScanDatabase(app);
		db.insertScanWithCategory(Uri.fromFile(new File(paths.scanDir, "other.jpg")), 1L, "other.jpg", "", null, 0, 0, null, 1);
		// The two rows get ids 1 and 2; only the second has "Receipts" in the column that the
		// later selection calls original_uri.
		db.insertScanWithCategory(a, 2L, "a.jpg", "Receipts", null, 0, 0, null, 1);
		db.closeDatabase();
		android.database.Cursor c = app.getContentResolver().query(
				Uri.withAppendedPath(ScanProvider.droidScanLiteUri, "2"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("a.jpg", c.getString(c.getColumnIndex("_display_name")));
		// _data holds a uri string that the resolver can open for the scan's bytes.
		assertArrayEquals(read(a), read(Uri.parse(c.getString(c.getColumnIndex("_data")))));
		c.close();
		// A selection of the caller's replaces the lookup by id.
		c = app.getContentResolver().query(ScanProvider.droidScanLiteUri, new String[] { "_id", "_data" },
				"original_uri = 'Receipts'", null, null);
		assertTrue(c.moveToFirst());
		// The selection matches only the second row, so its id is 2.
		assertEquals(2, c.getInt(0));
		c.close();
	}

	@Test
	public void zipPickedThroughWorker() throws Exception {
		Uri a = scan("a.jpg", 80, 100);
		// The shell is started as a picker for an openable ZIP, so the gallery answers with a
		// result rather than a share.
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE);
		GalleryFragment g = gallery(pick);
		Activity shell = g.getActivity();
		g.sendZipRequest(selection(a));
		// The shell finishes once it has set its result; this waits up to about 5 s.
		for (int i = 0; i < 100 && !shell.isFinishing(); i++) idle(50);
		assertEquals(Activity.RESULT_OK, shadowOf(shell).getResultCode());
		Intent result = shadowOf(shell).getResultIntent();
		assertArrayEquals(read(a), zipEntries(result.getData()).get("a.jpg"));

		// The same for a PDF asked for by another app.
		pick.setType("application/pdf");
		g = gallery(pick);
		shell = g.getActivity();
		// Under the same kind of pick request, the test expects the PDF to come back as the
		// shell's result.
		g.sharePdf(selection(a), false, true);
		for (int i = 0; i < 100 && !shell.isFinishing(); i++) idle(50);
		result = shadowOf(shell).getResultIntent();
		assertEquals("application/pdf", result.getType());
		assertEquals(1, pdfPages(read(result.getData()), "[ 0 0 612 792 ]"));
	}

	@Test
	public void emptyOrMissingScans() throws Exception {
		// Nothing selected in the gallery: the JPEG menu item shows its help instead of sharing.
		GalleryFragment g = gallery(new Intent(Intent.ACTION_MAIN));
		// With nothing selected, the menu item shows help text in the snackbar.
		g.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_gallery_share_jpeg_1));
		assertEquals(app.getString(R.string.spinner_help_jpeg), GalleryFragment.SnackbarHelper.currentText);
		Intent next;
		// Drains every started intent and checks that none of them was the JPEG share.
		while ((next = shadowOf(g.getActivity()).getNextStartedActivity()) != null) {
			assertNotEquals("com.teltator.android.droidscan.CREATE_JPEG", next.getAction());
		}

		// No scans in the intent: the share grid says so and closes.
		JPEGGridActivity grid = Robolectric.buildActivity(JPEGGridActivity.class, jpegIntent()).setup().get();
		idle(100);
		assertEquals("No input scans were found.", grid.detailsText.getText().toString());
		assertTrue(grid.isFinishing());

		// A scan file that is gone: no PDF, an error on the details page.
		Uri gone = Uri.fromFile(new File(paths.scanDir, "gone.jpg"));
		Intent intent = new Intent("com.teltator.android.droidscan.CREATE_PDF")
				.putExtra("com.teltator.android.droidscan.jpegUris", new String[] { gone.toString() })
				.putExtra("com.teltator.android.droidscan.pageSize", "LETTER");
		com.teltator.android.droidscanextras.PDFGridActivity pdf =
				Robolectric.buildActivity(com.teltator.android.droidscanextras.PDFGridActivity.class, intent).setup().get();
		// Lets the failed PDF build report its error before the checks.
		idle(500);
		assertNull(pdf.fileUri);
		assertEquals(app.getString(R.string.no_scan_info),
				((android.widget.TextView) pdf.findViewById(R.id.pdfgrid_details)).getText().toString());

		// The ZIP of it ends in the error state.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, ShareUris.toShareableUri(gone, app, paths));
		CreateZipActivity zip = Robolectric.buildActivity(CreateZipActivity.class, send).setup().get();
		zip.nameEdit.setText("gone");
		zip.actionButton.performClick();
		for (int i = 0; i < 100 && zip.state != 4 && zip.state != 5; i++) idle(50);
		// State 5 is the end state when the file cannot be read.
		assertEquals(5, zip.state);

		// The Drive upload of it stops before the create screen, with an error.
		com.teltator.android.droidscanextras.DriveUploadActivity drive =
				Robolectric.buildActivity(com.teltator.android.droidscanextras.DriveUploadActivity.class, send).setup().get();
		// There is no state field to poll here, so the test waits a fixed 20 rounds, about 1 s,
		// before checking that nothing was started.
		for (int i = 0; i < 20; i++) idle(50);
		assertNull(shadowOf(drive).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.drive_upload_error_io), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

}
