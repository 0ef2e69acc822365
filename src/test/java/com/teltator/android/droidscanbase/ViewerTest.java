/*
 * Drives the scan viewer under Robolectric with native graphics and checks the pixels it draws.
 * makeScan writes a JPEG into the app's external files folder and records it in ScanDatabase. The
 * viewer is then opened on a list of those file URIs, either by startViewer or by the intent the
 * main screen relays from the gallery. waitShown alternates simulated main-looper time with real
 * sleeps until the fragment's MagnifyView is in state 1 on the wanted path with a decoded bitmap.
 * picture renders a view into a bitmap, and near compares colours with a tolerance because JPEG is
 * lossy.
 */
package com.teltator.android.droidscanbase;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;

import com.teltator.android.droidscanlite.DroidScanShell;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Viewing scans: the VIEW_SCAN broadcast of the gallery, the main screen's relay to
 * MagnifyViewerActivity, the fitted scan, the magnifier patch, previous/next and a missing file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

	/**
	 * Order is top-left, top-right, bottom-left, bottom-right, so index i sits in column i % 2 and
	 * row i / 2; makeScan draws this pattern when given colour 0 (Color.TRANSPARENT).
	 */
	static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

	@Rule
	public final Screens screens = new Screens();

	/**
	 * Static fields live as long as the test JVM, so without this reset one test's dragged anchor
	 * would carry into the next.
	 */
	@Before
	public void freshProcess() {
		// the magnifier's anchor is static: a new process starts with it unset
		MagnifyView.anchorPoint[0] = -1;
		MagnifyView.anchorPoint[1] = -1;
		// Without this grant the main screen starts the permission screen and finishes instead of
		// showing the gallery, as MainScreenTest checks.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/* Writes a JPEG (one colour, or QUADRANTS: top-left, top-right, bottom-left, bottom-right) and records it as a scan. */
	static File makeScan(String name, int width, int height, int color) throws Exception {
		// The same name always maps to the same path, so a second call with that name overwrites
		// the earlier JPEG.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name + ".jpg");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		// The canvas was first filled with colour 0; each pass fills one quadrant with integer
		// halves, e.g. width 400, height 600, i = 3 gives the rectangle (200, 300)-(400, 600).
		if (color == 0) {
			Paint paint = new Paint();
			for (int i = 0; i < 4; i++) {
				paint.setColor(QUADRANTS[i]);
				canvas.drawRect(i % 2 * width / 2, i / 2 * height / 2, (i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, paint);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 95 keeps the flat colours close to their source, but not exact, which is why
			// the checks go through near.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ScanDatabase db = new ScanDatabase(RuntimeEnvironment.getApplication());
		// a finished scan (category 1)
		db.insertScanWithCategory(Uri.fromFile(file), 1000, name, "test", "", 0, 0, null, 1);
		// The database is closed before the viewer opens it, so the record is visible to the
		// viewer's own connection.
		db.closeDatabase();
		return file;
	}

	/**
	 * Each round advances the main looper by 50 ms of simulated time, then sleeps 50 ms of real
	 * time so that worker threads can run; millis rounds up to a multiple of 50, e.g. 120 gives
	 * three rounds and 0 gives none.
	 */
	static void settle(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/* Lets the looper decode until the viewer shows a map of the current scan (or finishes). */
	static MagnifyView waitShown(MagnifyViewerActivity viewer, String path) throws Exception {
		MagnifyFragment fragment = fragment(viewer);
		for (int i = 0; i < 100 && !viewer.isFinishing(); i++) {
			settle(50);
			MagnifyView view = fragment.findMagnifyView();
			// A width above zero means the view has been laid out, so it can be drawn into a
			// bitmap.
			if (view != null && view.getWidth() > 0) {
				// the map is built on the first draw
				picture(view);
			}
			// All three must hold at once: the view's state, the fragment's current path and a
			// decoded bitmap; a stale view from the previous scan fails the path check.
			if (view != null && view.state == 1 && path.equals(fragment.jpegList.current.path)
					&& fragment.getDecodedBitmap() != null) {
				// the decoder's reply follows the decode: let it rebuild the map
				settle(100);
				picture(view);
				return view;
			}
		}
		return null;
	}

	/**
	 * Throws ClassCastException if another fragment type fills R.id.container, and returns null if
	 * none is attached.
	 */
	static MagnifyFragment fragment(MagnifyViewerActivity viewer) {
		return (MagnifyFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Bitmap.createBitmap throws IllegalArgumentException for a zero size, so call this only on a
	 * laid-out view.
	 */
	static Bitmap picture(View view) {
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		return picture;
	}

	/**
	 * Alpha is ignored and each of red, green and blue may differ by up to 47; e.g. 0xFFFF0000
	 * against 0xFFE81010 differs by 23, 16 and 16 and passes.
	 */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 48
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 48
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 48;
	}

	/**
	 * index picks which of the scans is shown first; the list order fixes what previous and next
	 * reach.
	 */
	MagnifyViewerActivity startViewer(int index, File... scans) {
		ArrayList<String> uris = new ArrayList<String>();
		for (File scan : scans) {
			uris.add(Uri.fromFile(scan).toString());
		}
		// as the info dialog's ScanPager.broadcastView sends it and the main screen relays it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagnifyViewerActivity.class)
				.putExtra("com.teltator.android.droidscan.JPEG", uris)
				.putExtra("com.teltator.android.droidscan.JPEGINDEX", index);
		return screens.start(MagnifyViewerActivity.class, intent).get();
	}

	@Test
	public void viewActionOfGalleryShowsScanFittedInViewer() throws Exception {
		File red = makeScan("red", 200, 300, Color.RED);
		File blue = makeScan("blue", 200, 300, Color.BLUE);
		// The shell starts with a null intent; the settle gives the gallery fragment time to
		// attach under its tag.
		DroidScanShell shell = screens.start(DroidScanShell.class, null).get();
		settle(300);
		GalleryFragment gallery = (GalleryFragment) shell.getSupportFragmentManager().findFragmentByTag("gallery fragment");
		ArrayList<ListEntry> pages = new ArrayList<ListEntry>();
		for (File scan : new File[] {red, blue}) {
			ListEntry page = new ListEntry();
			page.uri = Uri.fromFile(scan);
			pages.add(page);
		}
		// Builds ListEntry pages with only their uri set, which is all the VIEW_SCAN relay needs
		// here.
		gallery.viewScans(pages);
		settle(100);

		// The relayed intent is read from the shell's started-activity queue and then started by
		// hand, because Robolectric does not launch it.
		Intent relayed = shadowOf(shell).getNextStartedActivity();
		assertNotNull("VIEW_SCAN starts the viewer", relayed);
		assertEquals(MagnifyViewerActivity.class.getName(), relayed.getComponent().getClassName());
		MagnifyViewerActivity viewer = screens.start(MagnifyViewerActivity.class, relayed).get();
		MagnifyView view = waitShown(viewer, Uri.fromFile(red).toString());
		assertNotNull("the first scan is decoded and shown", view);

		// the scan fills 80% of the limiting side (here the height), keeps its aspect and is red
		Bitmap shown = picture(view);
		// Samples a column 5 pixels plus 5% of the spare width in from the right edge; e.g. a view
		// 320 wide and 400 high fits the scan 213.3 wide, spare 106.7, so column = 320 - 5 - 5 =
		// 310.
		int column = view.getWidth() - 5 - (int) (0.05f * (view.getWidth() - 0.8f * view.getHeight() * 2 / 3));
		// At 97% of the height the row still crosses the scan, so its red run measures the fitted
		// width.
		int row = (int) (0.97f * view.getHeight());
		int redRows = 0;
		int redColumns = 0;
		for (int y = 0; y < shown.getHeight(); y++) {
			redRows += near(Color.RED, shown.getPixel(column, y)) ? 1 : 0;
		}
		for (int x = 0; x < shown.getWidth(); x++) {
			redColumns += near(Color.RED, shown.getPixel(x, row)) ? 1 : 0;
		}
		// Both runs may be off by 2 pixels, allowing for rounding and JPEG blur at the edges.
		assertEquals(0.8f * view.getHeight(), redRows, 2);
		assertEquals(0.8f * view.getHeight() * 2 / 3, redColumns, 2);
	}

	/* Drags the magnifier point to the given view position and returns the colour at the patch centre. */
	static int dragAndReadPatch(MagnifyView view, float toX, float toY) throws Exception {
		// The copy keeps the start position fixed while the touch events move the shared static
		// point.
		float[] anchor = MagnifyView.anchorPoint.clone();
		// a press away from the anchor and the patch box moves the point by 0.8 of the drag
		float downX = anchor[0] > view.getWidth() / 2 ? 0 : view.getWidth() - 1;
		float downY = view.getHeight() - 1;
		// The finger moves the wanted offset divided by 0.8 so that the point moves exactly that
		// offset; e.g. anchor x 100 and toX 160 move the finger 75 and the point 60.
		float moveX = downX + (toX - anchor[0]) / 0.8f;
		float moveY = downY + (toY - anchor[1]) / 0.8f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, moveX, moveY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, moveX, moveY, 0));
		// Fails the drag itself within 1 pixel before any colour is read.
		assertEquals(toX, MagnifyView.magnifyPoint[0], 1);
		assertEquals(toY, MagnifyView.magnifyPoint[1], 1);
		Thread.sleep(30);
		Bitmap shown = picture(view);
		// Reads the centre of a box of side view.diameter that the test takes to start 5 pixels in
		// from the view's top-left corner.
		int centre = 5 + view.diameter / 2;
		return shown.getPixel(centre, centre);
	}

	@Test
	public void magnifiedPatchIsTakenUnderThePoint() throws Exception {
		// Passing 0 as the colour draws the four QUADRANTS; both scans are 400 by 600 pixels.
		File plain = makeScan("quadrants", 400, 600, 0);
		File turned = makeScan("turned", 400, 600, 0);
		ExifInterface exif = new ExifInterface(turned.getPath());
		// Only the EXIF orientation tag changes; the pixel data stays portrait, so the rotation
		// must come from the viewer.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		MagnifyViewerActivity viewer = startViewer(0, plain, turned);
		MagnifyView view = waitShown(viewer, Uri.fromFile(plain).toString());
		assertNotNull(view);
		// The test reads d[0], d[1] as the shown scan's top-left corner, d[2] as its right edge
		// and d[5] as its bottom edge.
		float[] d = view.destPoints;
		float w = d[2] - d[0];
		float h = d[5] - d[1];
		// each quadrant as shown on screen, and under the point the patch shows it too
		for (int i = 0; i < 4; i++) {
			// Aims at each quadrant's centre; e.g. i = 3 targets d[0] + 0.75w, d[1] + 0.75h.
			int patch = dragAndReadPatch(view, d[0] + (i % 2 * 0.5f + 0.25f) * w, d[1] + (i / 2 * 0.5f + 0.25f) * h);
			assertTrue("quadrant " + i + " " + Integer.toHexString(patch), near(QUADRANTS[i], patch));
		}

		// a quarter turn clockwise: the screen's top-left shows the image's bottom-left
		shadowOf(viewer).clickMenuItem(R.id.menu_magnify_next);
		view = waitShown(viewer, Uri.fromFile(turned).toString());
		assertNotNull(view);
		d = view.destPoints;
		w = d[2] - d[0];
		h = d[5] - d[1];
		// A 400 by 600 image turned a quarter is shown 600 by 400, so it is wider than high.
		assertTrue("turned scan is shown landscape", w > h);
		// Screen quadrants in QUADRANTS order show image bottom-left, top-left, bottom-right and
		// top-right: blue, red, yellow, green.
		int[] turnedQuadrants = {Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN};
		for (int i = 0; i < 4; i++) {
			int patch = dragAndReadPatch(view, d[0] + (i % 2 * 0.5f + 0.25f) * w, d[1] + (i / 2 * 0.5f + 0.25f) * h);
			assertTrue("turned quadrant " + i + " " + Integer.toHexString(patch), near(turnedQuadrants[i], patch));
		}
	}

	@Test
	public void previousAndNextFollowTheListAndStopAtItsEnds() throws Exception {
		File[] scans = {
				makeScan("first", 200, 300, Color.RED),
				makeScan("second", 200, 300, Color.GREEN),
				makeScan("third", 200, 300, Color.BLUE)};
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		// Starts at the middle scan so that both ends are reached.
		MagnifyViewerActivity viewer = startViewer(1, scans);
		// 0 means no click, so step 0 checks the start; expected repeats 0 and 2 because presses
		// past either end keep the same scan.
		int[] moves = {0, R.id.menu_magnify_previous, R.id.menu_magnify_previous,
				R.id.menu_magnify_next, R.id.menu_magnify_next, R.id.menu_magnify_next};
		int[] expected = {1, 0, 0, 1, 2, 2};
		for (int i = 0; i < moves.length; i++) {
			if (moves[i] != 0) {
				shadowOf(viewer).clickMenuItem(moves[i]);
			}
			MagnifyView view = waitShown(viewer, Uri.fromFile(scans[expected[i]]).toString());
			assertNotNull("step " + i, view);
			// Samples the middle of the shown scan, 4 pixels above its bottom edge, inside its
			// single colour.
			int shown = picture(view).getPixel((int) (view.destPoints[0] + view.destPoints[2]) / 2, (int) view.destPoints[5] - 4);
			assertTrue("step " + i + " " + Integer.toHexString(shown), near(colors[expected[i]], shown));
		}
		// Running past either end leaves the viewer open.
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void scanWhoseFileIsGoneClosesTheViewer() throws Exception {
		// The deleted scan keeps its database record, so it still takes its place in the list.
		File red = makeScan("kept", 200, 300, Color.RED);
		File gone = makeScan("gone", 200, 300, Color.GREEN);
		assertTrue(gone.delete());
		MagnifyViewerActivity viewer = startViewer(0, red, gone);
		assertNotNull(waitShown(viewer, Uri.fromFile(red).toString()));
		assertFalse(viewer.isFinishing());

		shadowOf(viewer).clickMenuItem(R.id.menu_magnify_next);
		settle(200);
		// The second scan has no file to decode, and after 200 ms the viewer is finishing.
		assertTrue("the viewer exits on an unreadable file", viewer.isFinishing());
	}
}
