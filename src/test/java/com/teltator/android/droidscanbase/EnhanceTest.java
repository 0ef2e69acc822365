package com.teltator.android.droidscanbase;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Spinner;

import com.teltator.android.droidscanlite.DroidScanShell;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Enhance and convert: from the selected page (EnhanceFragment in PreviewActivity) through the main
 * screen, the looper and the bound ConvertServiceRemote to the finished scan in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnhanceTest {

	@Rule
	public final Screens screens = new Screens();

	/* Two tilted pages (TL, TR, BR, BL) in 1200x1600 photos. */
	static final int[][] PAGES = {{200, 150, 1050, 250, 1000, 1450, 150, 1350}, {150, 200, 1000, 150, 1050, 1400, 200, 1450}};
	static final int CREAM = Color.rgb(235, 225, 190);

	Application app;
	ScanDatabase db;
	ScanUtils.ScanPaths paths;
	ConvertServiceRemote convertService;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the host's part: the service that bindService reaches
		ServiceController<ConvertServiceRemote> controller = Robolectric.buildService(ConvertServiceRemote.class).create();
		convertService = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConvertServiceRemote.class),
				convertService.onBind(new Intent(app, ConvertServiceRemote.class)));
		db = new ScanDatabase(app);
		paths = ScanUtils.initWithExternalStorage(app);
	}

	@After
	public void tearDown() {
		db.closeDatabase();
	}

	static void settle(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int t = 0; t < 200 && !done.getAsBoolean(); t++) {
			settle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/* A photo of a cream page on a dark table, a red disc a quarter down its diagonal and a gray one three
	 * quarters down; recorded as a waiting scan. */
	Uri makePhoto(String name, int[] q) throws Exception {
		File file = new File(app.getExternalFilesDir(null), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			drawPhoto(q).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri uri = Uri.fromFile(file);
		db.insertScan(uri, 1000, name, "test", "", 0, 0, null);
		return uri;
	}

	static Bitmap drawPhoto(int[] q) {
		Bitmap photo = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.rgb(40, 40, 40));
		Path page = new Path();
		page.moveTo(q[0], q[1]);
		page.lineTo(q[2], q[3]);
		page.lineTo(q[4], q[5]);
		page.lineTo(q[6], q[7]);
		page.close();
		Paint paint = new Paint();
		paint.setColor(CREAM);
		canvas.drawPath(page, paint);
		paint.setColor(Color.RED);
		canvas.drawCircle((q[0] * 3 + q[4]) / 4, (q[1] * 3 + q[5]) / 4, 120, paint);
		paint.setColor(Color.rgb(160, 160, 160));
		canvas.drawCircle((q[0] + q[4] * 3) / 4, (q[1] + q[5] * 3) / 4, 120, paint);
		return photo;
	}

	/* What SelectFragment's accept hands on (901): its settings and the page corners in preview pixels. */
	static EnhanceFragment acceptCorners(final PreviewActivity preview, int[] q) throws Exception {
		waitFor(() -> preview.getSupportFragmentManager().findFragmentByTag("select fragment") != null);
		float[] corners = scaled(q, preview.settings.getInt("com.teltator.android.droidscan.sampling"));
		preview.onFragmentResult(901, 0, new Intent("com.teltator.android.droidscan.enhance").putExtras(preview.settings)
				.putExtra("com.teltator.android.droidscan.capturePoints", corners));
		waitFor(() -> enhanceOf(preview) != null && enhanceOf(preview).findPreview() != null);
		EnhanceFragment enhance = enhanceOf(preview);
		draw(enhance.findPreview());
		return enhance;
	}

	static EnhanceFragment enhanceOf(PreviewActivity preview) {
		return (EnhanceFragment) preview.getSupportFragmentManager().findFragmentByTag("enhance fragment");
	}

	/* Page corners in the pixels of a preview decoded at this sampling. */
	static float[] scaled(int[] q, int sampling) {
		float[] corners = new float[8];
		for (int i = 0; i < 8; i++) {
			corners[i] = q[i] / (float) sampling;
		}
		return corners;
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/* The pixel at a fraction of the preview's page, as drawn on screen. */
	static int pageColor(PreviewView preview, Bitmap drawn, float fx, float fy) {
		float[] point = {fx * preview.scaledWidth, fy * preview.scaledHeight};
		preview.drawMatrix.mapPoints(point);
		return drawn.getPixel((int) point[0], (int) point[1]);
	}

	static int at(Bitmap bitmap, float fx, float fy) {
		return bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
	}

	static int spread(int a, int b) {
		return Math.max(Math.abs(Color.red(a) - Color.red(b)),
				Math.max(Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b))));
	}

	PreviewActivity startPreview(DroidScanShell shell, Intent[] started) throws Exception {
		started[0] = shadowOf(shell).getNextStartedActivityForResult().intent;
		assertSame(started[0], shadowOf(shell).getNextStartedActivity());
		return screens.start(PreviewActivity.class, started[0]).get();
	}

	static void returnResult(DroidScanShell shell, Intent started, PreviewActivity preview) throws Exception {
		assertTrue(preview.isFinishing());
		shadowOf(shell).receiveResult(started, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		settle(500);
	}

	int countRows(String where) {
		Cursor c = db.query(new String[] {"_id"}, where, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void enhanceAcceptBatchAndCancel() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scanSize", "SMALL").commit();
		Uri photo1 = makePhoto("photo1", PAGES[0]);
		makePhoto("photo2", PAGES[1]);
		DroidScanShell shell = screens.start(DroidScanShell.class, null).get();
		settle(500);
		// the gallery's convert action on one scan
		Intent select = new Intent("com.teltator.android.droidscan.select")
				.putExtra("com.teltator.android.droidscan.JPEG", photo1.toString())
				.putExtra("com.teltator.android.droidscan.deleteOriginal", false)
				.putExtra("com.teltator.android.droidscan.shortcut", false);
		Intent[] started = new Intent[1];

		// cancelling leaves nothing behind
		LocalBroadcastManager.getInstance(shell).sendBroadcast(select);
		settle(200);
		PreviewActivity preview = startPreview(shell, started);
		acceptCorners(preview, PAGES[0]);
		shadowOf(preview).clickMenuItem(android.R.id.home);
		returnResult(shell, started[0], preview);
		assertNull(shadowOf(shell).getNextStartedActivity());
		assertNull(shadowOf(shell).getNextStartedActivityForResult());
		assertEquals(0, paths.scanDir.listFiles().length);
		assertEquals(2, countRows("image_category = 0"));
		assertEquals(2, countRows(null));

		// each colour mode shows a different preview
		LocalBroadcastManager.getInstance(shell).sendBroadcast(select);
		settle(200);
		preview = startPreview(shell, started);
		EnhanceFragment enhance = acceptCorners(preview, PAGES[0]);
		PreviewView view = enhance.findPreview();
		int[] modeButtons = {R.id.actionbar_enhance_tools_color, R.id.actionbar_enhance_tools_bleachedcolor,
				R.id.actionbar_enhance_tools_blackandwhite, R.id.actionbar_enhance_tools_gray};
		int[][] looks = new int[4][];
		for (int i = 0; i < 4; i++) {
			preview.findViewById(modeButtons[i]).performClick();
			Bitmap drawn = draw(view);
			looks[i] = new int[] {pageColor(view, drawn, .7f, .3f), pageColor(view, drawn, .25f, .25f), pageColor(view, drawn, .75f, .75f)};
		}
		for (int i = 0; i < 4; i++) {
			for (int j = i + 1; j < 4; j++) {
				assertTrue("modes " + i + " and " + j + " look alike",
						Math.max(spread(looks[i][0], looks[j][0]), Math.max(spread(looks[i][1], looks[j][1]),
								spread(looks[i][2], looks[j][2]))) > 40);
			}
		}
		// gray, snapped to a receipt, then "accept and continue" (the batch dialog's OK)
		preview.findViewById(R.id.action_custom_enhance_snap).performClick();
		((Spinner) preview.findViewById(R.id.action_custom_enhance_spinner)).setSelection(0);
		settle(200);
		enhance.handleAction(4);
		returnResult(shell, started[0], preview);
		waitFor(() -> shadowOf(shell).peekNextStartedActivityForResult() != null);

		// the next waiting scan opens by itself: colour, square, accept (a second later: files are named by the second)
		settle(1000);
		preview = startPreview(shell, started);
		enhance = acceptCorners(preview, PAGES[1]);
		preview.findViewById(R.id.actionbar_enhance_tools_color).performClick();
		((Spinner) preview.findViewById(R.id.action_custom_enhance_spinner)).setSelection(7);
		settle(200);
		// turned right and back to upright; accepted while the turn still draws, the screen closed at once
		preview.findViewById(R.id.actionbar_enhance_tools_rotate_right).performClick();
		preview.findViewById(R.id.actionbar_enhance_tools_rotate_zero).performClick();
		assertTrue(shadowOf(preview).clickMenuItem(R.id.menu_enhance_done));
		screens.started.remove(screens.started.size() - 1).pause().stop().destroy();
		returnResult(shell, started[0], preview);
		waitFor(() -> shadowOf(shell).peekNextStartedActivity() != null);
		Intent wake = shadowOf(shell).getNextStartedActivity();
		assertEquals(WakeConvertServiceActivity.class.getName(), wake.getComponent().getClassName());
		Robolectric.buildActivity(WakeConvertServiceActivity.class, wake).setup();
		waitFor(() -> countRows("image_category = 1") == 2);
		settle(300);

		File[] scans = paths.scanDir.listFiles();
		assertEquals(2, scans.length);
		java.util.Arrays.sort(scans);
		Bitmap receipt = BitmapFactory.decodeFile(scans[0].getPath());
		Bitmap square = BitmapFactory.decodeFile(scans[1].getPath());
		// paper sizes, and the small scan size's 200000 pixels
		assertEquals(0.5f, receipt.getWidth() / (float) receipt.getHeight(), 0.03f);
		assertEquals(1f, square.getWidth() / (float) square.getHeight(), 0.03f);
		assertTrue(receipt.getWidth() * receipt.getHeight() <= 200000);
		assertTrue(square.getWidth() * square.getHeight() > 40000 && square.getWidth() * square.getHeight() <= 200000);
		// the straightened pages: the page reaches the corners, the disc sits a quarter in
		for (Bitmap scan : new Bitmap[] {receipt, square}) {
			for (float[] corner : new float[][] {{.03f, .03f}, {.97f, .03f}, {.97f, .97f}, {.03f, .97f}, {.7f, .3f}}) {
				assertTrue(Color.green(at(scan, corner[0], corner[1])) > 180);
			}
		}
		int disc = at(receipt, .25f, .25f);
		assertTrue(Color.red(disc) < 120 && Math.abs(Color.red(disc) - Color.blue(disc)) < 12);
		disc = at(square, .25f, .25f);
		assertTrue(Color.red(disc) > 200 && Color.green(disc) < 60);

		// recorded and shown in the gallery, the waiting scans gone
		assertEquals(0, countRows("image_category = 0"));
		List<Uri> shown = new ArrayList<Uri>();
		GalleryFragment gallery = (GalleryFragment) shell.getSupportFragmentManager().findFragmentByTag("gallery fragment");
		for (ListEntry entry : gallery.gridData.getBackingList()) {
			shown.add(entry.uri);
		}
		for (File scan : scans) {
			assertEquals(1, countRows("image_category = 1 and _data = '" + Uri.fromFile(scan) + "'"));
			assertTrue(shown.contains(Uri.fromFile(scan)));
		}
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(app.getString(R.string.waiting) + ".", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// two waiting scans selected in the gallery are converted at once
		ArrayList<ListEntry> selected = new ArrayList<ListEntry>();
		for (int i = 0; i < 2; i++) {
			ListEntry entry = new ListEntry();
			entry.uri = makePhoto("photo" + (3 + i), PAGES[i]);
			selected.add(entry);
		}
		// a finished scan in the selection has nothing waiting: it is skipped
		ListEntry finished = new ListEntry();
		finished.uri = Uri.fromFile(scans[0]);
		selected.add(finished);
		gallery.convertRemote(selected);
		Intent convert = shadowOf(shell).getNextStartedActivity();
		ConvertActivityRemote remote = Robolectric.buildActivity(ConvertActivityRemote.class, convert).setup().get();
		waitFor(() -> countRows("image_category = 1") == 4 && remote.isFinishing());
		assertEquals(0, countRows("image_category = 0"));
		assertEquals(4, paths.scanDir.listFiles().length);
	}

	/* The matrices of the four colour modes, drawn the way PreviewView draws them. */
	@Test
	public void colourModeMatrices() {
		EdgeDetector grid = new EdgeDetector();
		assertTrue(grid.prepareWarped(Bitmap.createScaledBitmap(drawPhoto(PAGES[0]), 300, 400, true), 64, scaled(PAGES[0], 4)));
		Bitmap swatch = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
		swatch.setPixels(new int[] {CREAM, Color.RED, Color.rgb(160, 160, 160), Color.rgb(40, 40, 40)}, 0, 4, 0, 0, 4, 1);
		int[][] out = new int[4][4];
		EdgeDetector.ColorPass pass = new EdgeDetector.ColorPass();
		for (int mode = 0; mode < 4; mode++) {
			pass.configure(mode, 1f, 1f, 1f);
			pass.apply(grid);
			Bitmap drawn = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(drawn);
			if (pass.mode == 1) {
				canvas.drawPaint(pass.fillPaint);
			}
			canvas.drawBitmap(swatch, 0, 0, pass.paint);
			drawn.getPixels(out[mode], 0, 4, 0, 0, 4, 1);
		}
		// colour: stretched between the page's dark and light ends, hues kept
		assertTrue(Color.red(out[0][0]) > 245 && Color.blue(out[0][0]) < Color.red(out[0][0]) - 40);
		assertEquals(Color.RED, out[0][1] | 0xff000000);
		assertTrue(spread(out[0][3], Color.BLACK) < 10);
		// bleached: light tones fade into the white fill, the red stays
		assertTrue(spread(out[1][0], Color.WHITE) < 10);
		assertTrue(Color.red(out[1][1]) > 230 && Color.green(out[1][1]) < 40);
		assertTrue(Color.red(out[1][2]) > Color.red(out[0][2]) + 40);
		// gray: no colour left; black and white: only black or white, split by the page's trough
		for (int i = 0; i < 4; i++) {
			assertEquals(Color.red(out[2][i]), Color.blue(out[2][i]), 2);
			assertEquals(Color.green(out[2][i]), Color.blue(out[2][i]), 2);
			assertTrue(Color.red(out[3][i]) < 5 || Color.red(out[3][i]) > 250);
		}
		assertTrue(Color.red(out[2][2]) > 60 && Color.red(out[2][2]) < 200);
		assertTrue(Color.red(out[3][0]) > 250 && Color.red(out[3][1]) < 5);
		// the filter presets by number: 0 keeps the red, 4 grays it by luma
		int[] preset = new int[2];
		for (int i = 0; i < 2; i++) {
			Bitmap drawn = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			new Canvas(drawn).drawBitmap(swatch, -1, 0, ColorFilters.createPaint(4 * i, null));
			preset[i] = drawn.getPixel(0, 0);
		}
		assertEquals(Color.RED, preset[0]);
		for (int c : new int[] {Color.red(preset[1]), Color.green(preset[1]), Color.blue(preset[1])}) {
			assertEquals(79, c, 2);
		}
	}

	final List<Bundle> replies = new ArrayList<Bundle>();
	final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(msg.getData());
		}
	});

	/* Binds the service as the main screen does and returns its messenger. */
	Messenger bind() throws Exception {
		final Messenger[] bound = new Messenger[1];
		app.bindService(new Intent(app, ConvertServiceRemote.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = new Messenger(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		waitFor(() -> bound[0] != null);
		return bound[0];
	}

	Bundle send(Messenger to, int what, Bundle data) throws Exception {
		int before = replies.size();
		Message msg = Message.obtain(null, what);
		msg.replyTo = replyTo;
		msg.setData(data);
		to.send(msg);
		settle(100);
		return replies.size() > before ? replies.get(replies.size() - 1) : null;
	}

	/* A task as the main screen hands it on, its placeholder row recorded as what 200 does. */
	Bundle task(Uri source, String name, float[] corners, boolean batch) {
		Uri scan = Uri.fromFile(new File(paths.scanDir, name + ".jpg"));
		db.insertScanWithCategory(scan, 1000, name + ".jpg", "test", "image/jpeg", 0, 0, null, 3);
		Bundle task = new Bundle();
		task.putString("com.teltator.android.droidscan.todoPath", source.toString());
		task.putString("com.teltator.android.droidscan.scanUri", scan.toString());
		task.putFloatArray("com.teltator.android.droidscan.capturePoints", corners);
		task.putInt("com.teltator.android.droidscan.sampling", 4);
		task.putInt("com.teltator.android.droidscan.edgeMode", 1);
		task.putString("com.teltator.android.droidscan.colorMode", "COLOR");
		task.putBoolean("com.teltator.android.droidscan.batch", batch);
		return task;
	}


	Bitmap finished(String name) throws Exception {
		final File file = new File(paths.scanDir, name + ".jpg");
		waitFor(() -> countRows("image_category = 1 and _data = '" + Uri.fromFile(file) + "'") == 1);
		return BitmapFactory.decodeFile(file.getPath());
	}

	@Test
	public void rectification() throws Exception {
		Messenger service = bind();
		Uri photo = makePhoto("photo", PAGES[0]);
		// the tilted page, turned a quarter right, medium scan size
		Bundle turned = task(photo, "turned", scaled(PAGES[0], 4), true);
		turned.putInt("com.teltator.android.droidscan.scanSizeIndex", 1);
		turned.putInt("com.teltator.android.droidscan.manualRotate", 90);
		send(service, 4, turned);
		Bitmap out = finished("turned");
		assertEquals(1201f / 853f, out.getWidth() / (float) out.getHeight(), 0.03f);
		assertTrue(out.getWidth() * out.getHeight() <= 1400000 && out.getWidth() * out.getHeight() > 700000);
		for (float[] corner : new float[][] {{.02f, .02f}, {.98f, .02f}, {.98f, .98f}, {.02f, .98f}}) {
			assertTrue(spread(at(out, corner[0], corner[1]), at(out, .3f, .5f)) < 30);
		}
		int disc = at(out, .75f, .25f);
		assertTrue(Color.red(disc) > 200 && Color.green(disc) < 60);
		assertTrue(spread(at(out, .25f, .75f), Color.rgb(160, 160, 160)) < 50);
		// the entire photo in edge mode 0: sized in the caller's sampling like its corners
		Bundle entire = task(photo, "entire", new float[] {0, 0, 299, 0, 299, 399, 0, 399}, true);
		entire.putInt("com.teltator.android.droidscan.edgeMode", 0);
		entire.putInt("com.teltator.android.droidscan.scanSizeIndex", 1);
		send(service, 4, entire);
		out = finished("entire");
		assertEquals(0.75f, out.getWidth() / (float) out.getHeight(), 0.01f);
		assertTrue(out.getWidth() * out.getHeight() <= 1400000 && out.getWidth() * out.getHeight() > 700000);
	}

	@Test
	public void serviceTaskStates() throws Exception {
		Messenger service = bind();
		Uri photo = makePhoto("photo", PAGES[0]);
		// nothing queued: the main screen is told to drop its placeholders
		send(service, 7, null);
		settle(300);
		boolean cleanup = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			cleanup |= "com.teltator.android.droidscan.cleanup_in_process".equals(sent.getAction());
		}
		assertTrue(cleanup);
		// no result uri: failed (2) at once
		Bundle bad = task(photo, "bad", scaled(PAGES[0], 4), true);
		bad.remove("com.teltator.android.droidscan.scanUri");
		Bundle reply = send(service, 4, bad);
		assertEquals(2, reply.getInt("state"));
		assertTrue(reply.getString("stateInfo").endsWith("(002)."));
		// a single task waits (0) with the service paused until it is woken (7), then is done (3)
		Bundle single = task(photo, "single", scaled(PAGES[0], 4), false);
		assertEquals(0, send(service, 4, single).getInt("state"));
		assertEquals(2, convertService.state);
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(app.getString(R.string.paused) + ".", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		settle(500);
		assertFalse(new File(paths.scanDir, "single.jpg").exists());
		send(service, 7, null);
		assertNotNull(finished("single"));
		reply = send(service, 3, single);
		assertEquals(3, reply.getInt("state"));
		assertEquals("Done.", reply.getString("stateInfo"));
		// an unreadable source: failed (2), its placeholder row dropped
		Bundle lost = task(Uri.fromFile(new File(app.getExternalFilesDir(null), "lost.jpg")), "lost", scaled(PAGES[0], 4), true);
		send(service, 4, lost);
		waitFor(() -> countRows("_data like '%lost.jpg'") == 0);
		assertEquals(2, send(service, 3, lost).getInt("state"));
		assertFalse(new File(paths.scanDir, "lost.jpg").exists());
		// the wake screen finishes at once; closed before its connection comes, it stops asking
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, ConvertServiceRemote.class));
		WakeConvertServiceActivity wake = Robolectric.buildActivity(WakeConvertServiceActivity.class).setup().destroy().get();
		settle(100);
		assertFalse(wake.handler.hasMessages(7));
	}
}
