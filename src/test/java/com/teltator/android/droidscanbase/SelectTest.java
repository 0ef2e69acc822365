package com.teltator.android.droidscanbase;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.teltator.android.droidscanlite.DroidScanShell;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Select the page: PreviewActivity finds the corners of a sheet, the user drags one and accepts,
 * and the enhance step gets those points. Then the detection rules the corners rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectTest {

	@Rule
	public final Screens screens = new Screens();

	/* A light sheet at an angle on a darker table, 640x600, corners clockwise from top-left. */
	static final float[] SHEET = {200, 60, 560, 160, 460, 540, 90, 430};

	DroidScanShell shell;
	ScanUtils.ScanPaths paths;
	ActivityController<PreviewActivity> preview;

	void startMainScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shell = screens.start(DroidScanShell.class, null).get();
		settle(5);
		paths = ScanUtils.initWithExternalStorage(shell);
	}

	static Bitmap sheet(float[] corners) {
		Bitmap b = Bitmap.createBitmap(640, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(0xff6b4a2a);
		Path path = new Path();
		path.moveTo(corners[0], corners[1]);
		for (int i = 2; i < 8; i += 2) {
			path.lineTo(corners[i], corners[i + 1]);
		}
		path.close();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xffe8e4d8);
		canvas.drawPath(path, paint);
		return b;
	}

	/* A plain grey wall, lit from one side: no page in it. */
	static Bitmap wall() {
		Bitmap b = Bitmap.createBitmap(640, 600, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, 640, 600, 0xff303030, 0xffb0b0b0, Shader.TileMode.CLAMP));
		new Canvas(b).drawPaint(paint);
		return b;
	}

	Uri saveJpeg(Bitmap bitmap, String name) throws Exception {
		File file = new File(paths.scanDir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return Uri.fromFile(file);
	}

	static void settle(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* Starts the PreviewActivity that the main screen asked for and waits for its corner view. */
	SelectFragment startPreview() throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(shell).getNextStartedActivityForResult();
		assertEquals(PreviewActivity.class.getName(), started.intent.getComponent().getClassName());
		preview = screens.start(PreviewActivity.class, started.intent);
		SelectFragment select = null;
		for (int i = 0; i < 100 && (select == null || select.getPreviewView() == null); i++) {
			settle(1);
			select = (SelectFragment) preview.get().getSupportFragmentManager().findFragmentByTag("select fragment");
		}
		assertNotNull("the select step shows its corner view", select.getPreviewView());
		// the corner view lays itself out on its first draw
		View window = preview.get().getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		return select;
	}

	/* Each expected x,y pair (scaled) has a found pair within tolerance. */
	static void assertCorners(float[] expected, float scale, float[] found, float tolerance) {
		for (int i = 0; i < 8; i += 2) {
			float best = Float.MAX_VALUE;
			for (int j = 0; j < 8; j += 2) {
				best = Math.min(best, ScanPoint.distance(expected[i] * scale, expected[i + 1] * scale, found[j], found[j + 1]));
			}
			assertTrue("corner " + expected[i] + "," + expected[i + 1] + " not in " + Arrays.toString(found), best < tolerance);
		}
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void selectFromGallery() throws Exception {
		startMainScreen();
		Uri uri = saveJpeg(sheet(SHEET), "sheet.jpg");
		ScanDatabase db = new ScanDatabase(shell);
		db.insertScanWithCategory(uri, 1000L, "sheet", "", "", 0, 0, null, 0);
		db.closeDatabase();

		// the gallery's convert action on one scan
		GalleryFragment gallery = (GalleryFragment) shell.getSupportFragmentManager().findFragmentByTag("gallery fragment");
		gallery.sendSelectBroadcastNoDelete(uri, false);
		settle(2);
		SelectFragment select = startPreview();

		// the corners found land on the sheet's corners (the bitmap is decoded subsampled)
		float scale = select.loadBitmap().getWidth() / 640f;
		float[] found = select.getCapturePoints().clone();
		assertCorners(SHEET, scale, found, 6);

		// turning the phone lays the view out again, on its side, with the corners on the sheet
		RuntimeEnvironment.setQualifiers("+land");
		preview.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		settle(5);
		CornerSelectView view = select.getPreviewView();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.getWidth() > view.getHeight());
		assertTrue("the image fits the turned view", view.dstPoints[5] <= view.getHeight());
		float[] shown = ScanPoint.interleave(CornerSelectView.corners);
		CornerSelectView.inverseMatrix.mapPoints(shown);
		assertCorners(SHEET, scale, shown, 6);

		// dragging a corner moves it; a touch close to a handle moves it finely, by 0.12
		ScanPoint corner = CornerSelectView.corners[0];
		float x = corner.xPos, y = corner.yPos;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + 50, y + 25);
		touch(view, MotionEvent.ACTION_UP, x + 50, y + 25);
		assertEquals(x + 6, CornerSelectView.corners[0].xPos, 0.01);
		assertEquals(y + 3, CornerSelectView.corners[0].yPos, 0.01);
		float[] moved = ScanPoint.interleave(CornerSelectView.corners);
		CornerSelectView.inverseMatrix.mapPoints(moved);

		// accepting opens the enhance step with those points, in image coordinates
		shadowOf(preview.get()).clickMenuItem(R.id.menu_select_next);
		settle(5);
		Fragment enhance = preview.get().getSupportFragmentManager().findFragmentByTag("enhance fragment");
		assertNotNull(enhance);
		float[] handed = enhance.getArguments().getFloatArray("com.teltator.android.droidscan.capturePoints");
		assertArrayEquals(moved, handed, 0.01f);
		assertEquals(uri.toString(), enhance.getArguments().getString("com.teltator.android.droidscan.JPEG"));
		int changed = 0;
		for (int i = 0; i < 8; i += 2) {
			float nearest = Float.MAX_VALUE;
			for (int j = 0; j < 8; j += 2) {
				nearest = Math.min(nearest, ScanPoint.distance(handed[i], handed[i + 1], found[j], found[j + 1]));
			}
			changed += nearest > 0.05f ? 1 : 0;
		}
		assertEquals("only the dragged corner changed", 1, changed);
	}

	@Test
	public void importedImageWithoutPageGetsInsetBox() throws Exception {
		startMainScreen();
		Uri uri = saveJpeg(wall(), "wall.jpg");
		// the import result, as ImagePickGridActivity hands it back to the main screen
		LocalBroadcastManager.getInstance(shell).sendBroadcast(new Intent("com.teltator.android.droidscan.import"));
		settle(2);
		ShadowActivity.IntentForResult pick = shadowOf(shell).getNextStartedActivityForResult();
		shadowOf(shell).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		settle(2);
		SelectFragment select = startPreview();

		// detection gives up and shows its last resort: a box 1/8 in from each side
		float w = select.loadBitmap().getWidth(), h = select.loadBitmap().getHeight();
		float[] box = {w / 8, h / 8, w * 7 / 8, h / 8, w * 7 / 8, h * 7 / 8, w / 8, h * 7 / 8};
		assertCorners(box, 1, select.getCapturePoints(), 0.03f * w);
	}

	@Test
	public void turnedPhotoIsShownUpright() throws Exception {
		startMainScreen();
		Uri uri = saveJpeg(sheet(SHEET), "turned.jpg");
		ExifInterface exif = new ExifInterface(uri.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		ScanDatabase db = new ScanDatabase(shell);
		db.insertScanWithCategory(uri, 1000L, "turned", "", "", 0, 0, null, 0);
		db.closeDatabase();
		// as the main screen opens a capture
		((AppConstants) shell).startPreview(1);
		SelectFragment select = startPreview();

		// the image's top-left is shown at the view's top-right, its width upright
		CornerSelectView view = select.getPreviewView();
		float[] topLeft = {0, 0};
		view.imageToView.mapPoints(topLeft);
		assertEquals(view.dstPoints[2], topLeft[0], 0.5);
		assertEquals(view.dstPoints[3], topLeft[1], 0.5);
		assertEquals(select.loadBitmap().getHeight(), view.mapWidth, 0);
		// and the corners are still those of the sheet, in image coordinates
		assertCorners(SHEET, select.loadBitmap().getWidth() / 640f, select.getCapturePoints(), 6);
	}

	/* Clusters of points on lines, around center (100,100). */
	static Cluster line(float x0, float y0, float x1, float y1, int count) {
		Cluster c = new Cluster(2.2f, new ScanPoint(100, 100));
		for (int i = 0; i < count; i++) {
			c.addPoint(new ScanPoint(x0 + (x1 - x0) * i / (count - 1), y0 + (y1 - y0) * i / (count - 1)));
		}
		return c;
	}

	@Test
	public void mergeJoinsThePiecesOfOneEdge() {
		// the left edge is bent in two, level with the center (seen from there, one piece lies
		// just above and one just below the angle of pi); the other sides are whole
		Cluster upperLeft = line(20, 30, 21, 95, 8);
		Cluster lowerLeft = line(22.5f, 110, 21.5f, 170, 8);
		Cluster top = line(30, 20, 170, 22, 12);
		Cluster right = line(180, 30, 178, 170, 12);
		Cluster bottom = line(30, 180, 170, 178, 12);
		List<Cluster> clusters = new ArrayList<Cluster>(Arrays.asList(top, upperLeft, right, lowerLeft, bottom));
		Cluster.mergeClusters(clusters, 4);
		assertEquals(4, clusters.size());
		assertTrue(clusters.containsAll(Arrays.asList(top, right, bottom)));
		Cluster left = upperLeft.points.size() == 16 ? upperLeft : lowerLeft;
		assertEquals(16, left.points.size());
		// sides of the page are a right angle apart, as seen from its center
		assertEquals(Math.PI / 2, Geometry.angleBetweenLines(top.getLine(), right.getLine(), top.center), 0.05);
		assertEquals(0, Geometry.angleBetweenLines(upperLeft.getLine(), lowerLeft.getLine(), top.center), 0.05);
	}

	@Test
	public void thinEdgesPassAndSpokesAreDropped() {
		// an edge facing the center passes the variance ratio; a spoke pointing at it does not
		Cluster edge = line(40, 20, 160, 22, 13);
		Cluster spoke = line(110, 102, 170, 106, 13);
		DocumentDetection d = new DocumentDetection(1, new ArrayList<ScanPoint>(), 200, 200);
		d.strongClusters = new ArrayList<Cluster>(Arrays.asList(spoke, edge));
		EdgeDetector.filterLines(d);
		assertEquals(Arrays.asList(edge), d.weakClusters);
		assertEquals(spoke.points, d.unclustered);
	}

	@Test
	public void cornerSolutionsMergeAndPointSegments() {
		// two near-equal solutions; the one that costs more lacks its bottom-left corner
		DocumentDetection d = new DocumentDetection(1, new ArrayList<ScanPoint>(), 200, 200);
		PointSource[] three = new PointSource[4], four = new PointSource[4];
		float[] box = {20, 20, 180, 20, 180, 180, 20, 180};
		for (int i = 0; i < 4; i++) {
			three[i] = i < 3 ? new WeightedEdgeImpl(new ScanPoint(box[2 * i], box[2 * i + 1]), d.center) : null;
			four[i] = new WeightedEdgeImpl(new ScanPoint(box[2 * i] + 1, box[2 * i + 1]), d.center);
		}
		CornerCluster richer = new CornerCluster(d, three, 2.2f, 1);
		richer.cost = 2;
		List<CornerCluster> solutions = new ArrayList<CornerCluster>(Arrays.asList(richer, new CornerCluster(d, four, 2.2f, 1)));
		CornerCluster.mergeClusters(solutions, 1);
		assertEquals(Arrays.asList(richer), solutions);
		assertTrue("the merged solution has all four corners", richer.isComplete());
		// a segment of one point: near it at its point, far from it anywhere else
		Segment dot = new Segment(30, 40);
		assertEquals(1, dot.proximityTo(new ScanPoint(30, 40)), 0);
		assertEquals(0, dot.proximityTo(new ScanPoint(60, 80)), 0);
	}
}
