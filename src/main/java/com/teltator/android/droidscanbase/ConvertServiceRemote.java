/*
 * Runs a bound Android service that turns captured photos into flattened document scans. Clients
 * send Messenger requests, which IncomingHandler parses into ConvertTask records and stores in
 * ConvertQueue keyed by source path. Batch requests and explicit run requests are forwarded to
 * WorkerThread's own looper, which walks a snapshot of the queue and calls runConvert on each task
 * still queued. runConvert decodes the source at a sample size that fits in memory and settles the
 * four capture corners and the output dimensions. convertSingle or convertTiled then warps the
 * image with a perspective matrix, and finishConvert writes the JPEG, the thumbnail and the
 * database rows. Both threads share the queue, the service state shown by the notification, and
 * lastActivityMillis, which a once-a-minute idle check uses to stop the service.
 */
package com.teltator.android.droidscanbase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class ConvertServiceRemote extends Service {
	/**
	 * Number of outstanding tasks captured when a worker run starts. updateNotification shows
	 * progress as totalCount minus the current outstanding count, so 5 at the start with 2 left
	 * shows 3 of 5.
	 */
	int totalCount;
	ConvertQueue queue;
	int mode;
	/**
	 * Time of the last client message or conversion step. The idle check stops the service once
	 * this is more than 60 000 ms old and nothing is outstanding.
	 */
	long lastActivityMillis;
	/**
	 * Service state read by updateNotification. It is 0 once the idle check finds nothing pending,
	 * 1 while the worker runs tasks, and 2 after a non-batch request arrives, which the
	 * notification shows as paused.
	 */
	int state;

	/**
	 * Background thread with its own Looper on which every conversion runs, so decoding and
	 * drawing happen off the thread that answers clients.
	 */
	class WorkerThread extends Thread {
		/**
		 * Assigned only inside run, so it stays null until the thread has prepared its looper;
		 * onUnbind and the convert-request path test it before use.
		 */
		public Handler handler;

		public void run() {
			// Looper.prepare must come first so that the no-argument Handler below attaches to
			// this thread's message queue.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Run request: marks the service as working, records the outstanding count for
					// notification progress, then converts each queued (state 0) task from a
					// snapshot, one after another. Tasks added during the loop wait for the next
					// run message.
					case 4:
						lastActivityMillis = System.currentTimeMillis();

						if (state != 1) {
							state = 1;
							updateNotification();
						}

						// for each item in the todo map
						ConvertQueue.QueueStatus status = queue.summarize(null);
						totalCount = status.count;
						// The snapshot is a copy taken under the map's lock, so put and prune on
						// the client thread cannot disturb this iteration.
						Iterator<ConvertTask> it = queue.snapshot().iterator();
						while (it.hasNext()) {
							ConvertTask task = it.next();

							// if task item is "to do" then exec convert
							if (task.state == 0) {
								runConvert(task);
							}
						}

						break;
					// Idle check first posted by onUnbind. It drops the service state to 0 when
					// nothing is outstanding. After more than a minute without activity and with
					// nothing outstanding, it removes notification 1 and stops the service;
					// otherwise it reposts itself.
					case 6:
						long delta = System.currentTimeMillis()
								- lastActivityMillis;
						ConvertQueue.QueueStatus s = queue.summarize(null);

						if (s.count == 0 && state != 0) {
							state = 0;
						}

						// if over a minute since last activity and nothing to do, stop service
						if (delta > 60000 && s.count == 0) {
							notificationManager.cancel(1);
							stopSelf();
							break;
						}

						// Re-arming keeps the check repeating every 60 000 ms until the stop
						// branch above ends it.
						Message msg6 = worker.handler.obtainMessage();
						msg6.what = 6;
						worker.handler.sendMessageDelayed(msg6, 60000);
						break;
					// Run-all request forwarded from the client handler. It runs the same
					// conversion loop as case 4 but leaves totalCount unchanged; if the queue held
					// no tasks at all, in any state, it broadcasts the cleanup_in_process action
					// instead.
					case 7:
						lastActivityMillis = System.currentTimeMillis();

						if (state != 1) {
							state = 1;
							updateNotification();
						}

						// for each item in the todo map
						boolean more = false;
						it = queue.snapshot().iterator();
						while (it.hasNext()) {
							// more only records that the snapshot was non-empty, counting finished
							// and failed tasks too.
							more = true;
							ConvertTask task = it.next();

							// if task item is "to do" then exec convert
							if (task.state == 0) {
								runConvert(task);
							}
						}

						if (!more) {
							Intent i = new Intent(
									"com.teltator.android.droidscan.cleanup_in_process");
							sendBroadcast(i);
						}

						break;
					default:
						break;
					}
				}

			};

			// start event loop
			Looper.loop();
		}
	}

	/**
	 * Configures a paint for the raw color-matrix path: bitmap filtering and dithering on,
	 * antialiasing off. The mode whose index is 1, whose canvas is painted white first before
	 * drawing, uses SRC_ATOP; every other mode uses SRC.
	 */
	static void applyPaintMode(Paint paint, ConvertTask task) {
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(false);
		switch (EnhanceTools.modeIndex(task.colorMode)) {
		case 1:
			paint.setXfermode(srcAtopMode);
			break;
		default:
			paint.setXfermode(srcMode);
			break;
		}
	}

	/**
	 * Builds the filter state used when no raw color matrix was supplied. It prepares an
	 * EdgeDetector from the source with the task's capture points, then configures a ColorPass
	 * from the mode index, contrast, brightness and threshold and applies it. The converters draw
	 * with channelFilter.paint afterwards, so this must run before drawing.
	 */
	static void prepareFilters(ConvertTask task, Bitmap src) {
		task.edgeDetector = new EdgeDetector();
		task.edgeDetector.prepareWarped(src, 64,
				task.capturePoints);

		task.channelFilter = new EdgeDetector.ColorPass();
		task.channelFilter
				.configure(EnhanceTools.modeIndex(task.colorMode),
						task.contrast, task.brightness, task.threshold);

		task.channelFilter.apply(task.edgeDetector);
	}

    /**
     * Transfer modes created once and shared by every call to applyPaintMode.
     */
    static final PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    static final PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);


    /**
     * Flattens four points into an x,y-interleaved array in argument order, the layout
     * Matrix.setPolyToPoly reads. convertTiled passes each cell's corners clockwise from top-left.
     */
    public static float[] quadToFloats(ScanPoint q1, ScanPoint q2,
            ScanPoint q3, ScanPoint q4) {
        float[] tempPoly = new float[8];
        tempPoly[0] = q1.xPos;
        tempPoly[1] = q1.yPos;
        tempPoly[2] = q2.xPos;
        tempPoly[3] = q2.yPos;
        tempPoly[4] = q3.xPos;
        tempPoly[5] = q3.yPos;
        tempPoly[6] = q4.xPos;
        tempPoly[7] = q4.yPos;
        return tempPoly;
    }

    /**
     * Returns the bitmap's four pixel corners, (0,0), (w-1,0), (w-1,h-1) and (0,h-1), sorted by
     * ScanPoint.compareAngle about the center with the arguments reversed. runConvert uses these
     * as the default when no detection runs and as the fallback when detection finds too few
     * points.
     */
    static ScanPoint[] cornerPointsOf(Bitmap bitmap) {
        // initialize capture points
        ScanPoint[] cps = { new ScanPoint(0, 0),
                new ScanPoint(bitmap.getWidth() - 1, 0),
                new ScanPoint(bitmap.getWidth() - 1,
                        bitmap.getHeight() - 1),
                new ScanPoint(0, bitmap.getHeight() - 1) };

        // Integer division happens before widening, so a 101-pixel-wide bitmap gives a center x of
        // 50, not 50.5.
        final float cx = bitmap.getWidth() / 2;
        final float cy = bitmap.getHeight() / 2;

        Arrays.sort(cps, new Comparator<ScanPoint>() {
            public int byAngle(ScanPoint c1, ScanPoint c2) {
                return c2.compareAngle(c1, cx, cy);
            }

            @Override
            public int compare(ScanPoint c1, ScanPoint c2) {
                return byAngle(c1, c2);
            }
        });
        return cps;
    }

    /**
     * Builds a 4 by 4 lattice in row-major order, so index = row * 4 + col. It starts at the
     * polygon's first point and steps one third of the top edge's x span across and one third of
     * the left side's y span down. Only x of points 0 and 1 and y of points 0 and 3 are read, so
     * it fits axis-aligned rectangles: for a 300 by 150 rectangle at the origin, point 5 is (100,
     * 50).
     */
    public static ScanPoint[] gridPoints(float[] tempPoly) {
        ScanPoint[] gp = new ScanPoint[16];
        int count = 0;
        float dx = (tempPoly[2] - tempPoly[0]) / 3;
        float dy = (tempPoly[7] - tempPoly[1]) / 3;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                gp[count] = new ScanPoint(tempPoly[0] + col * dx, tempPoly[1]
                        + row * dy);
                count++;
            }
        }
        return gp;
    }

    /**
     * Runs EdgeDetector.segment on the sampled bitmap, reusing any detector already on the task.
     * The returned points become task.corners, sorted by angle around the center the same way
     * cornerPointsOf sorts. An empty result is left as is, and runConvert falls back to full-frame
     * corners when fewer than four come back.
     */
    static void detectEdgePoints(ConvertTask task, Bitmap bitmap) {
        if (task.detector == null) {
            task.detector = new EdgeDetector();
        }
        task.corners = EdgeDetector.segment(task.detector, bitmap, 284, false)
                .toArray(new ScanPoint[0]);
        if (task.corners.length > 0) {
            final float cx = bitmap.getWidth() / 2;
            final float cy = bitmap.getHeight() / 2;

            Arrays.sort(task.corners, new Comparator<ScanPoint>() {
                public int byAngle(ScanPoint c1, ScanPoint c2) {
                    return c2.compareAngle(c1, cx, cy);
                }

                @Override
                public int compare(ScanPoint c1, ScanPoint c2) {
                    return byAngle(c1, c2);
                }
            });
        }
    }

    /**
     * Copies up to four corners into the 8-float capturePoints, rotating their order by the camera
     * orientation: r = |orientation / 90| % 4, and corner j lands in slot (j + r) % n for n
     * corners. With orientation 90 and four corners, corner 0 goes to slot 1 and corner 3 to slot
     * 0. Slots above 3 are skipped. Any exception, such as null corners, replaces the result with
     * the interleaved bitmap corners.
     */
    static void computeCorners(ConvertTask task, Bitmap bitmap)
    {
        task.capturePoints = new float[8];
        try {
            // Negative orientations use their magnitude, so -90 gives the same shift as 90.
            int r = task.orientation / 90;
            if (r < 0) {
                r = -r;
            }
            r = r % 4;
            for (int i = r; i < task.corners.length + r; i++) {
                int idx = i % task.corners.length;
                if (idx <= 3) {
                    task.capturePoints[idx * 2] = task.corners[i - r].xPos;
                    task.capturePoints[idx * 2 + 1] = task.corners[i - r].yPos;
                }
            }
        } catch (Exception e) {
            task.capturePoints = ScanPoint.interleave(cornerPointsOf(bitmap));
        }
    }

	ConvertTask readTask(Bundle data) {
		ConvertTask task = new ConvertTask();
		task.state = 0;
		task.timestamp = System.currentTimeMillis();
		task.path = data
				.getString("com.teltator.android.droidscan.todoPath");

		task.todoDate = data.getLong(
				"com.teltator.android.droidscan.todoDate", task.timestamp);

		task.orientation = data.getInt(
				"com.teltator.android.droidscan.todoOrientation", 0);

		task.latitude = data.getDouble(
				"com.teltator.android.droidscan.todoLatitude", 0.0f);
		task.longitude = data.getDouble(
				"com.teltator.android.droidscan.todoLongitude", 0.0f);

		task.capturePoints = data
				.getFloatArray("com.teltator.android.droidscan.capturePoints");

		task.dim = data
				.getFloatArray("com.teltator.android.droidscan.dim");
		task.docAspect = data.getFloat(
				"com.teltator.android.droidscan.docAsp", -1.0f);

		task.edgeMode = data.getInt("com.teltator.android.droidscan.edgeMode",
				0);

		// sampling is the downscale factor at which any supplied capture points and dim were
		// measured; 1 means full-resolution coordinates.
		task.sampling = data.getInt("com.teltator.android.droidscan.sampling",
                1);

		task.manualRotate = data
				.getInt("com.teltator.android.droidscan.manualRotate", 0);
		task.correctionRotate = data.getInt(
				"com.teltator.android.droidscan.correctionRotate", 0);
		task.deleteOriginal = data.getBoolean(
				"com.teltator.android.droidscan.deleteOriginal", false);
		task.scanSizeIndex = data
				.getInt("com.teltator.android.droidscan.scanSizeIndex", 1);
		task.scanUri = data
				.getString("com.teltator.android.droidscan.scanUri");
		// The default 153600 is below the 256 000 threshold in runConvert, so tasks without this
		// value get the smaller pixel budgets.
		task.screenClass = data.getFloat(
				"com.teltator.android.droidscan.screenClass", 153600.0f);
		task.snapToSize = data.getBoolean(
				"com.teltator.android.droidscan.snapToSize", false);
		task.lockLayout = data.getBoolean(
				"com.teltator.android.droidscan.lockLayout", true);
		task.contrast = data.getFloat(
				"com.teltator.android.droidscan.contrastFloat", 1.0f);
		task.brightness = data.getFloat(
				"com.teltator.android.droidscan.brightnessFloat", 1.0f);
		task.threshold = data.getFloat(
				"com.teltator.android.droidscan.thresholdFloat", 1.0f);
		task.batch = data.getBoolean(
				"com.teltator.android.droidscan.batch", false);
		task.colorMode = data
				.getString("com.teltator.android.droidscan.colorMode");
		task.showInGallery = data.getBoolean(
				"com.teltator.android.droidscan.showInGallery", false);
		task.shallowRefresh = data.getBoolean(
				"com.teltator.android.droidscan.shallowRefresh", false);

		if (task.path == null || task.scanUri == null
				|| Uri.parse(task.scanUri) == null) {
			task.state = 2;
			task.stateInfo = valuesErrorText + " (002).";
		}

		// A raw color matrix, when present, replaces the ColorPass filter in both converters;
		// android.graphics.ColorMatrix reads its 20 values as a 4 by 5 row-major array.
		float[] l = data
				.getFloatArray("com.teltator.android.droidscan.colorMatrixRaw");
		if (l != null) {
			task.colorMatrix = new ColorMatrix(l);
		}

		// Defaulting here means every later modeIndex call receives a non-null mode name.
		if (task.colorMode == null) {
			task.colorMode = EnhanceTools.modeNames[1];
		}

		return task;
	}

	/**
	 * Turns counts from ProgressInputStream into a task percentage. Any value other than -1
	 * becomes value * 100 / fileSize, capped at 99; the first -1 sets progress 100 and state 4,
	 * and later -1 calls are ignored. With fileSize 2 000 000, a value of 500 000 reports 25.
	 * runConvert rejects a fileSize of 0 before creating one.
	 */
	public class ProgressReporter implements ProgressListener {
		int lastProgress = 0;
		boolean finished = false;

		ConvertTask task;

		@Override
		public void onProgress(int progress) {
			if (progress == -1 && !finished) {
				finished = true;
				task.progress = 100;
				task.state = 4;
				return;
			}

			if (progress != -1) {
				lastProgress = progress;
				task.progress = Math.min(lastProgress * 100 / task.fileSize,
						99);
			}
		}

		void setTask(ConvertTask task) {
			this.task = task;
		}
	}

	/**
	 * Opened in onCreate, closed in cleanup, and recreated on demand by ensureDb.
	 */
	ScanDatabase db;

	/**
	 * Decoded, sampled source image owned by the service; freed by recycleBitmaps or as soon as it
	 * has been drawn.
	 */
	Bitmap sourceBitmap;
	/**
	 * Warped result later written by finishConvert. In convertTiled it first holds one tile at a
	 * time, then the assembled image.
	 */
	Bitmap outputBitmap;

	ProgressReporter progressReporter;

	/**
	 * Memory reserve allocated by allocBitmap before large allocations and released with
	 * recycleScratch once they succeed.
	 */
	Bitmap scratchBitmap;

	WorkerThread worker;

	String databaseErrorText;
	String fileErrorText;
	String valuesErrorText;
	String memoryErrorText;

	NotificationManager notificationManager;
	android.support.v4.app.NotificationCompat.Builder notificationBuilder;

	/**
	 * Storage directories and screen density, used for writing scans, deleting imports and sizing
	 * thumbnails.
	 */
	ScanUtils.ScanPaths scanPaths;

	/**
	 * Client-facing endpoint. Its handler is created along with the service instance, so it runs
	 * on the looper of the thread constructing the service, not on the worker.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());

	/**
	 * handleError, saveThumb and finishConvert each call this before touching the database, so a
	 * cleared helper is rebuilt.
	 */
	void ensureDb() {
		if (db == null) {
			db = new ScanDatabase(this);
		}
	}

	/**
	 * Stores a JPEG thumbnail scaled by ScanUtils with a size of 85 times the screen density. The
	 * request carries the URI and an itemId of -1, and nothing is written when scaling returns
	 * null.
	 */
	void saveThumb(Bitmap captured, Uri uri) {
		ItemIdentity req = new ItemIdentity();
		req.uri = uri;
		byte[] data = ScanUtils.scaleBitmapToJpeg(captured,
				85.0f * scanPaths.density);
		req.itemId = -1;
		if (data != null) {
			ensureDb();
			db.updateThumb(req, data);
		}
	}

	/**
	 * Shared failure path for a task already set to state 2. It removes the scan's row from the
	 * local table and deletes the content provider entry only if the query finds exactly one row.
	 * It then frees every bitmap including the scratch reserve, refreshes the notification, and
	 * broadcasts a refresh when nothing is outstanding.
	 */
	void handleError(ConvertTask task) {
		ScanUtils.logIfDebug("convert service error", task.stateInfo);
		String path = task.scanUri;
		Uri externalContentUri = Uri.parse(path);

		// delete scan from local database
		ensureDb();
		// Single quotes are doubled so the URI stays inside the SQL string literal; a path
		// containing it's becomes it''s.
		db.execute("delete from droidscan where _data = '"
				+ path.replace("'", "''") + "'");

		// delete scan from external database
		Cursor c = getContentResolver().query(externalContentUri, null, null,
				null, null);

		if (c != null) {
			if (c.getCount() == 1) {
				getContentResolver().delete(externalContentUri, null, null);
			}
			c.close();
		}

		recycleBitmaps();
		recycleScratch();

		updateNotification();

		notifyRefresh(task);
	}

	String lastState = null;

	/**
	 * Logs a lifecycle tag only when it differs from the last one, so repeated binds or status
	 * polls produce a single line.
	 */
	void logState(String tag) {
		if (lastState == null || !lastState.equals(tag)) {
			ScanUtils.logIfDebug("DS", "convert service: " + tag);
			lastState = tag;
		}
	}

	/**
	 * Tries to allocate a w by h ARGB_8888 scratch bitmap at 4 bytes per pixel, catching
	 * OutOfMemoryError or any other Throwable. On failure it also recycles the source and output
	 * bitmaps and returns false, so callers must stop and report an error rather than keep
	 * drawing.
	 */
	boolean allocBitmap(int w, int h) {
		scratchBitmap = null;
		try {
			scratchBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (Throwable t) {
			if (scratchBitmap != null) {
				scratchBitmap.recycle();
				scratchBitmap = null;
			}
		}

		if (scratchBitmap == null) {
			recycleBitmaps();

			return false;
		}

		return true;
	}

	/**
	 * Each bind counts as activity, postponing the idle stop, and hands the client the Messenger
	 * binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		logState("on bind");

		lastActivityMillis = System.currentTimeMillis();

		return messenger.getBinder();

	}

	@Override
	public void onCreate() {
		super.onCreate();

		queue = new ConvertQueue();
		mode = 0;
		lastActivityMillis = System.currentTimeMillis();

		state = 0;

		worker = new WorkerThread();
		worker.setPriority(Thread.NORM_PRIORITY);
		worker.start();

		databaseErrorText = this.getResources().getString(
				R.string.generic_database_exit);
		fileErrorText = this.getResources().getString(
				R.string.generic_file_exit);
		valuesErrorText = this.getResources().getString(
				R.string.generic_values_exit);
		memoryErrorText = this.getResources().getString(
				R.string.generic_memory_exit);

		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		scanPaths = ScanUtils.initWithExternalStorage(this);

		db = new ScanDatabase(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Quitting the looper ends WorkerThread.run, and messages still waiting in its queue are
		// dropped.
		worker.handler.getLooper().quit();

		cleanup();
	}

	@Override
	public void onRebind(Intent intent) {
		logState("on rebind");
		lastActivityMillis = System.currentTimeMillis();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Schedules an idle check one minute out; from then on case 6 in the worker keeps rescheduling
	 * itself until it stops the service.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		logState("on unbind");

		if (worker != null && worker.handler != null) {
			Message msg = worker.handler.obtainMessage();
			msg.what = 6;
			worker.handler.sendMessageDelayed(msg, 60000);
		}

		return true; // true, we've chosen to receive the rebind messages
	}

	/**
	 * Frees all bitmaps and closes the database; onDestroy calls it after quitting the worker
	 * looper.
	 */
	void cleanup() {
		recycleBitmaps();
		recycleScratch();

		if (db != null) {
			db.closeDatabase();
		}

	}

	/**
	 * Runs one conversion on the worker thread. It picks pixel budgets and an initial sample size,
	 * checks that the source opens and has a size, and decodes it, retrying at coarser sampling.
	 * It then settles capture points and output dimensions and hands off to convertSingle or
	 * convertTiled. Each failure sets state 2 with a coded message and calls handleError before
	 * returning.
	 */
	void runConvert(ConvertTask task) {
		task.state = 1;

		// Budgets depend on screenClass. Above 256 000, the single-image limit is 6 000 000 pixels
		// and the total 9 000 000; otherwise they are 2 000 000 and 5 100 000. The per-tile limit
		// is 1 000 000 either way.
		if (task.screenClass > 1000 * 256) {
			task.maxPixels = 1500 * 2000 * 2;
			task.maxTilePixels = 1000 * 1000;
			task.maxTotalPixels = 1500 * 2000 * 3;
		} else {
			task.maxPixels = 1000 * 1000 * 2;
			task.maxTilePixels = 1000 * 1000;
			task.maxTotalPixels = 5100 * 1000;
		}

		task.tiles = 1;
		task.jpegQuality = 84;

		// scanSizeIndex caps the output further: 0 gives 200 000 pixels at quality 80, 1 gives 1
		// 400 000, and 2 gives 1 600 000. 3 selects 9 tiles, each bounded by maxTilePixels. Any
		// other index keeps the budgets above with one tile at quality 84.
		switch (task.scanSizeIndex) {
		case 0:
			task.maxPixels = Math.min(task.maxPixels, 200 * 1000);
			task.jpegQuality = 80;
			break;
		case 1:
			task.maxPixels = Math.min(task.maxPixels, 1400 * 1000);
			break;
		case 2:
			task.maxPixels = Math.min(task.maxPixels, 1600 * 1000);
			task.jpegQuality = 84;
			break;
		case 3:
			task.tiles = 9;
			task.maxPixels = Math.min(task.maxPixels, 1600 * 1000);
			task.jpegQuality = 84;
			break;
		}

		BitmapFactory.Options bounds = ScanUtils.getBitmapBounds(
				Uri.parse(task.path), this);
		if (bounds == null) {
			task.state = 2;
			task.stateInfo = valuesErrorText + " (002).";
			handleError(task);
			return;
		}

		int w = bounds.outWidth;
		int h = bounds.outHeight;
		float npix = w * h;

		float d0;
		float d1;

		// A supplied dim was measured at the given sampling, so the estimate scales it back to
		// full resolution: dim 1000 by 750 at sampling 2 counts as 3 000 000 pixels.
		if (task.dim != null) {
			d0 = task.dim[0];
			d1 = task.dim[1];
			npix = d0 * d1 * task.sampling * task.sampling;
		}

		float pixPerTile = npix / task.tiles;

		// first compute sample size, which will be updated if necessary based
		// on attempted bitmap decode below
		if (task.tiles > 1) {
            // With 9 tiles and the 1 000 000 tile budget, sample size 4 needs more than 144 000
            // 000 pixels and size 2 more than 36 000 000, so a 12-megapixel photo decodes at full
            // size.
            if (npix > (task.maxTilePixels * 16 * task.tiles)) {
                task.sampleSize = 4;
            } else if (npix > (task.maxTilePixels * 4 * task.tiles)) {
                task.sampleSize = 2;
            } else {
                task.sampleSize = 1;
            }
		} else {
			// With one tile and the 1 400 000 budget, 12 000 000 pixels exceeds 4 200 000 but not
			// 12 600 000, giving 2. The maxTotalPixels test uses the file's own bounds even when
			// dim was supplied.
			if (npix > (task.maxPixels * 9)) {
				task.sampleSize = 4;
			} else if (npix > (task.maxPixels * 3)) {
				task.sampleSize = 2;
			} else if (w * h > task.maxTotalPixels) {
				task.sampleSize = 2;
			} else {
				task.sampleSize = 1;
			}
		}

		task.retries = 0;

		recycleBitmaps();

		// This first open only proves the URI is readable; the stream is closed at once and each
		// decode attempt reopens it.
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(getContentResolver().openInputStream(
					Uri.parse(task.path)));
		} catch (Exception e) {
		}
		if (bis == null) {
			task.state = 2;
			task.stateInfo = fileErrorText + " (003).";
			handleError(task);
			return;
		}

		try {
			bis.close();
		} catch (IOException e) {
			task.state = 2;
			task.stateInfo = fileErrorText + " (003).";
			handleError(task);
			return;
		}

		// The size comes from the SIZE column when the query returns a row, otherwise from
		// counting the stream. A zero size fails the task because ProgressReporter divides by it.
		task.fileSize = 0;
		Cursor c = getContentResolver().query(Uri.parse(task.path), null, null,
				null, null);
		if (c != null && c.moveToFirst()) {
			task.fileSize = (int) c
					.getLong(c.getColumnIndex(MediaStore.Images.Media.SIZE));
		}
		if (c != null) {
			c.close();
		}

		if (task.fileSize == 0) {
			task.fileSize = (int) ScanUtils.countStreamBytes(Uri
					.parse(task.path), this);
		}

		if (task.fileSize == 0) {
			task.state = 2;
			task.stateInfo = fileErrorText + " (003).";
			handleError(task);
			return;
		}

		progressReporter = new ProgressReporter();
		progressReporter.setTask(task);

		// The reserve is pixPerTile / 64 pixels wide, at least 64, by 48 high, which is three
		// quarters of a tile's pixel count. For example, 12 000 000 pixels in one tile gives 187
		// 500 by 48 = 9 000 000 pixels. It is held during decoding and released right after, so a
		// decode only succeeds while that memory is also available.
		int slop = (int) (pixPerTile / 64);
		if (slop < 64) {
			slop = 64;
		}
		if (!allocBitmap(slop, 48)) {
			task.state = 2;
			task.stateInfo = fileErrorText + " (003).";
			handleError(task);
			return;
		}

		// for each scan request, attempt to decode bitmap
		lastActivityMillis = System.currentTimeMillis();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Each failed decode doubles the sample size, and attempts stop before 8: an initial 1
		// tries 1, 2 and 4, while an initial 4 tries only once.
		while (task.sampleSize < 8) {
			// initialize decode objects with new progress reporter
			BufferedInputStream is;
			try {
				is = new BufferedInputStream(getContentResolver()
						.openInputStream(Uri.parse(task.path)));
			} catch (Exception e) {
				task.state = 2;
				task.stateInfo = fileErrorText + " (003).";
				handleError(task);
				return;
			}
			// Every attempt reopens the URI because a consumed stream cannot be rewound; all
			// attempts report through the same ProgressReporter.
			ProgressInputStream pbs = new ProgressInputStream(is);
			pbs.setListener(progressReporter);

			// read the bitmap, returning scaled version
			options.inSampleSize = task.sampleSize;
			options.inJustDecodeBounds = false;
			// inScaled false keeps density scaling out of decoding, so only inSampleSize changes
			// the dimensions that the capture-point math relies on.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			try {
				sourceBitmap = BitmapFactory
						.decodeStream(pbs, null, options);
			} catch (Throwable t) {
				recycleBitmaps();
			}

			try {
				pbs.close();
			} catch (IOException e) {
				task.state = 2;
				task.stateInfo = fileErrorText + " (003).";
				handleError(task);
				return;
			}

			if (sourceBitmap != null) {
				break;
			}

			// augment sampling and progress state counters
			task.sampleSize *= 2;
			task.retries++;
		}

		if (sourceBitmap == null) {
			task.state = 2;
			task.stateInfo = "Conversion stopped because of a low memory condition (001).";
			handleError(task);
			return;
		}

		// The reserve is no longer needed once the source is in memory.
		recycleScratch();

		// default detection to sampled bitmap
		if (task.capturePoints == null && task.edgeMode == 0) {
			task.sampling = task.sampleSize;
			task.corners = cornerPointsOf(sourceBitmap);
			computeCorners(task, sourceBitmap);
		} else if (task.capturePoints == null && task.edgeMode == 1) {
			// Edge mode 1 detects a quadrilateral. Fewer than four points downgrades the task to
			// mode 0 with full-frame corners, which also changes the dim and snapping branches
			// below.
			task.sampling = task.sampleSize;
			detectEdgePoints(task, sourceBitmap);
            if (task.corners == null || task.corners.length < 4) {
				task.edgeMode = 0;
				task.corners = cornerPointsOf(sourceBitmap);
			}
			computeCorners(task, sourceBitmap);
		}

		// compute dimensions if not supplied
		if (task.dim == null && task.edgeMode == 1) {
			// In edge mode 1, dim comes from the capture quadrilateral via PaperSize. Otherwise
			// dim is the decoded size rescaled to the sampling scale, which equals the decoded
			// size when sampling was just set to sampleSize.
			task.dim = PaperSize.computeRatios(task.capturePoints);
		} else if (task.dim == null) {
			task.dim = new float[2];
			task.dim[0] = (float) sourceBitmap.getWidth() * task.sampleSize / task.sampling;
			task.dim[1] = (float) sourceBitmap.getHeight() * task.sampleSize / task.sampling;
		}

		ScanUtils.logIfDebug("convert service", String.format(
				Locale.getDefault(),
				"edgemode = %d, snap = %b, lock = %b, dim = [%f,%f], docAsp = %f",
				task.edgeMode, task.snapToSize,
				task.lockLayout, task.dim[0], task.dim[1],
				task.docAspect));

		// snap to a paper size, if checked and in edge mode
		if (task.edgeMode == 1 && task.snapToSize) {
			// startAspect is width over height. With no docAspect yet, it starts at startAspect
			// and is overwritten by the ratio of the last selected paper suggestion. If one aspect
			// is portrait and the other landscape, the target is inverted, with a 90-degree
			// correction when the layout is unlocked. dim is multiplied and divided by the square
			// root of the ratio, keeping its area: 1000 by 1500 snapped to 0.707 gives ratio 1.06,
			// sqrt 1.03, dim 1030 by 1457.
			float startAspect = task.dim[0] / task.dim[1];
			float endAspect;
			if (task.docAspect < 0) {
				// not yet computed -> init to preserve, then override to the selected paper size
				task.docAspect = startAspect;
				PaperSize[] p = PaperSize.suggestPaper(task.capturePoints, !task.lockLayout);
				for (int j = 0; j < p.length; j++) {
					if (p[j].selected) {
						task.docAspect = p[j].getRatio();
					}
				}
			}

			int startId = startAspect < 1.0f ? 1 : 0;
			int endId = task.docAspect <= 1.0f ? 1 : 0;

			float ratio;
			task.correctionRotate = 0;
			// if orientations don't match, rotate docAspect; otherwise don't
			if (startId != endId) {
				endAspect = 1.0f / startAspect;
				endAspect = endAspect / task.docAspect;
				ratio = endAspect;
				if (!task.lockLayout)
					task.correctionRotate = 90;
			} else {
				ratio = task.docAspect / startAspect;
			}

			float newD0 = (float) Math.sqrt(ratio);
			task.dim[0] = task.dim[0] * newD0;
			task.dim[1] = task.dim[1] / newD0;
		}

        logState("execute convert part 3");
		// Only scanSizeIndex 3 sets 9 tiles, so only it takes the tiled path.
		if (task.tiles > 1) {
			convertTiled(task);
		} else {
			convertSingle(task);
		}

		return;
	}

	void recycleScratch() {
		if (scratchBitmap != null) {
			scratchBitmap.recycle();
			scratchBitmap = null;
		}

	}

    /**
     * Warps the decoded source into one output bitmap using a perspective matrix that maps the
     * four capture points to the output rectangle's corners. It paints with either the ColorPass
     * paint or the task's color matrix, then calls finishConvert. The output is the largest of
     * seven size fractions that fits maxPixels and can be allocated.
     */
    void convertSingle(ConvertTask task) {
        Paint p = null;
        float[] dst = new float[8];

        if (task.colorMatrix == null) {
            ConvertServiceRemote.prepareFilters(task, sourceBitmap);
            p = task.channelFilter.paint;
        } else {
            p = new Paint();
            p.setColorFilter(new ColorMatrixColorFilter(task.colorMatrix));
            ConvertServiceRemote.applyPaintMode(p, task);
        }

        Matrix m = new Matrix();

        task.state = 4;

        lastActivityMillis = System.currentTimeMillis();

        // sync capture points and dims with sampling agent
        float mx = (float) task.sampling / task.sampleSize;
        // Capture points and dim are at sampling scale while the bitmap is at sampleSize, so both
        // scale by sampling / sampleSize; points measured at full size (1) on a bitmap decoded at
        // 2 are halved.
        for (int i = 0; i < task.capturePoints.length; i++) {
            task.capturePoints[i] = task.capturePoints[i] * mx;
        }

        float d0 = task.dim[0] * mx;
        float d1 = task.dim[1] * mx;

        // create output bitmap
        outputBitmap = null;
        // Total rotation is manual plus snap correction, mod 360; at 90 or 270 the output width
        // and height swap.
        int r = (task.manualRotate + task.correctionRotate) % 360;
        if (r == 90 || r == 270) {
            // swap dimensions if rotating 90 or 270
            float tempD0 = d0;
            d0 = d1;
            d1 = tempD0;
        }

        // Candidate sizes run from 100% down to 6% of each side and are tried largest first.
        int[] ow = {(int) (1.00f * d0), (int) (0.67f * d0),
                (int) (0.50f * d0), (int) (0.33f * d0),
                (int) (0.25f * d0), (int) (0.12f * d0),
                (int) (0.06f * d0),};
        int[] oh = {(int) (1.00f * d1), (int) (0.67f * d1),
                (int) (0.50f * d1), (int) (0.33f * d1),
                (int) (0.25f * d1), (int) (0.12f * d1),
                (int) (0.06f * d1),};
        int outputWidth = (int) d0;
        int outputHeight = (int) d1;

        if (!allocBitmap(96, 96)) {
            task.state = 2;
            task.stateInfo = memoryErrorText + " (099).";
            handleError(task);
            return;
        }

        // The first candidate within maxPixels that allocates wins, with both sides rounded down
        // to a multiple of 4. For 2000 by 1500 and a 1 400 000 budget, 100% is 3 000 000 pixels,
        // so 67% gives 1340 by 1005, stored as 1340 by 1004.
        for (int i = 0; i < ow.length; i++) {
            if (ow[i] * oh[i] > task.maxPixels) {
                continue;
            }

            outputWidth = ow[i];
            outputHeight = oh[i];
            outputWidth -= outputWidth % 4;
            outputHeight -= outputHeight % 4;

            try {
                outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                break;
            } catch (Throwable t) {
                if (outputBitmap != null) {
                    outputBitmap.recycle();
                    outputBitmap = null;
                }
            }
        }

        if (outputBitmap == null) {
            task.state = 2;
            task.stateInfo = memoryErrorText + " (004). d0 = " + d0 + " d1 = " + d1;
            handleError(task);
            return;
        }

        recycleScratch();

        lastActivityMillis = System.currentTimeMillis();

        dst[0] = 0;
        dst[1] = 0;
        dst[2] = outputWidth;
        dst[3] = 0;
        dst[4] = outputWidth;
        dst[5] = outputHeight;
        dst[6] = 0;
        dst[7] = outputHeight;

        // mapped is dst rotated by r / 90 corners, so capture point k lands on output corner k + r
        // / 90. At 90 degrees the document's first corner goes to the top right (W, 0), turning
        // the image clockwise.
        int numRotates = r / 90;
        int shiftIndex = numRotates * 2;
        float[] mapped = new float[8];
        for (int i = 0; i < 8; i++) {
            mapped[i] = dst[(i + shiftIndex) % 8];
        }

        // Four point pairs give a full perspective transform that both flattens and rotates the
        // document in a single draw.
        m.setPolyToPoly(task.capturePoints, 0, mapped, 0, task.capturePoints.length >> 1);
        Canvas c = new Canvas(outputBitmap);
        // In the mode with index 1, the canvas is painted white first, so pixels outside the
        // warped source are white rather than transparent, and its SRC_ATOP paint draws onto that
        // opaque background.
        switch (EnhanceTools.modeIndex(task.colorMode)) {
            case 1:
                // fill canvas with white first
                c.drawColor(Color.WHITE);
                c.drawBitmap(sourceBitmap, m, p);
                break;
            default:
                c.drawBitmap(sourceBitmap, m, p);
                break;
        }

        // The source is freed before finishConvert encodes, so the JPEG work does not also hold
        // it.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        finishConvert(task);
    }

	void recycleBitmaps() {
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		if (outputBitmap != null) {
			outputBitmap.recycle();
			outputBitmap = null;
		}

	}

	/**
	 * Produces a three-by-three tiled output in which no tile exceeds maxTilePixels, so the full
	 * image is never warped in one draw. Each tile is rendered through its own matrix into one
	 * reused tile bitmap and saved as a private JPEG. After the source is freed, the nine files
	 * are decoded into one bitmap three tiles wide and high, and finishConvert is called.
	 */
	void convertTiled(ConvertTask task) {
		Paint p = null;
		float[] dst = new float[8];
		float[] tempSrc = new float[8];

		if (task.colorMatrix == null) {
			ConvertServiceRemote.prepareFilters(task, sourceBitmap);
			p = task.channelFilter.paint;
		} else {
			p = new Paint();
			p.setColorFilter(new ColorMatrixColorFilter(task.colorMatrix));
			ConvertServiceRemote.applyPaintMode(p, task);
		}

		Matrix m = new Matrix();

		task.state = 4;

		lastActivityMillis = System.currentTimeMillis();

		// sync capture points and dims with sampling agent
		float mx = (float) task.sampling / task.sampleSize;
		for (int i = 0; i < task.capturePoints.length; i++) {
			task.capturePoints[i] = task.capturePoints[i] * mx;
		}

		float d0 = task.dim[0] * mx;
		float d1 = task.dim[1] * mx;

		// create output bitmap
		outputBitmap = null;
		int r = (task.manualRotate + task.correctionRotate) % 360;
		if (r == 90 || r == 270) {
			// swap dimensions if rotating 90 or 270
			float tempD0 = d0;
			d0 = d1;
			d1 = tempD0;
		}

		// Tile sizes start at 33% of each output side, so nine tiles cover roughly the full
		// target.
		int[] ow = { (int) (0.330000000f * d0), (int) (0.250000000f * d0),
				(int) (0.120000000f * d0), (int) (0.060000000f * d0),
				(int) (0.030000000f * d0), };
		int[] oh = { (int) (0.330000000f * d1), (int) (0.250000000f * d1),
				(int) (0.120000000f * d1), (int) (0.060000000f * d1),
				(int) (0.030000000f * d1) };

		int outputWidth = (int) d0;
		int outputHeight = (int) d1;

		int i = 0;

		if (!allocBitmap(128, 128)) {
			task.state = 2;
			task.stateInfo = memoryErrorText + " (099).";
			handleError(task);
			return;
		}

		// The first tile size within maxTilePixels that allocates wins, rounded down to multiples
		// of 4. For 3000 by 2250 that gives 990 by 742, stored as 988 by 740, which is 731 120
		// pixels.
		for (i = 0; i < ow.length; i++) {
			if (ow[i] * oh[i] > task.maxTilePixels) {
				continue;
			}

			outputWidth = ow[i];
			outputHeight = oh[i];

			outputWidth -= outputWidth % 4;
			outputHeight -= outputHeight % 4;

			try {
				outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight,
						Bitmap.Config.ARGB_8888);
				break;
			} catch (Throwable t) {
				if (outputBitmap != null) {
					outputBitmap.recycle();
					outputBitmap = null;
				}
			}

		}

		if (outputBitmap == null) {
			task.state = 2;
			task.stateInfo = memoryErrorText + " (008).";
			handleError(task);
			return;
		}

		recycleScratch();

		lastActivityMillis = System.currentTimeMillis();

		dst[0] = 0;
		dst[1] = 0;
		dst[2] = outputWidth;
		dst[3] = 0;
		dst[4] = outputWidth;
		dst[5] = outputHeight;
		dst[6] = 0;
		dst[7] = outputHeight;

		// tempSrc spans the whole assembled output, three tiles wide and high, so gridPoints steps
		// by exactly one tile size.
		tempSrc[0] = 0;
		tempSrc[1] = 0;
		tempSrc[2] = outputWidth * 3;
		tempSrc[3] = 0;
		tempSrc[4] = outputWidth * 3;
		tempSrc[5] = outputHeight * 3;
		tempSrc[6] = 0;
		tempSrc[7] = outputHeight * 3;

		// The capture points go into mapped with the index shift reversed from convertSingle
		// because here they are the source polygon; the result, point k to corner k + r / 90, is
		// the same.
		int numRotates = r / 90;
		int shiftIndex = numRotates * 2;
		float[] mapped = new float[8];
		for (i = 0; i < 8; i++) {
			mapped[(i + shiftIndex) % 8] = task.capturePoints[i];
		}

		// m maps the source quadrilateral onto the full output, and its inverse rev maps output
		// coordinates back to source coordinates. If m cannot be inverted, rev becomes the
		// identity.
		m.setPolyToPoly(mapped, 0, tempSrc, 0, task.capturePoints.length >> 1);

		Matrix rev = new Matrix();
		Matrix tempM = new Matrix();
		if (!m.invert(rev)) {
			rev.reset();
		}

		Canvas tempC = new Canvas(outputBitmap);
		ScanPoint[] latticePoints = gridPoints(tempSrc);
		// top-left grid indices of the 3x3 tiles
		int tileStarts[] = { 0, 1, 2, 4, 5, 6, 8, 9, 10, };
		// For each cell, its corners clockwise from top-left (i1, i1 + 1, i1 + 5, i1 + 4; 5, 6, 10
		// and 9 for the center) are mapped back into the source. tempM maps that source quad onto
		// the tile bitmap, so drawing the whole source with tempM renders just that cell.
		for (int i1 : tileStarts) {
			float[] q1 = quadToFloats(latticePoints[i1], latticePoints[i1 + 1], latticePoints[i1 + 5],
					latticePoints[i1 + 4]);

            rev.mapPoints(q1);

            tempM.setPolyToPoly(q1, 0, dst, 0, task.capturePoints
                    .length >> 1);

            switch (EnhanceTools.modeIndex(task.colorMode)) {
                case 1:
                    // fill canvas with white first
                    tempC.drawColor(Color.WHITE);
                    tempC.drawBitmap(sourceBitmap, tempM, p);
                    break;
                default:
                    tempC.drawBitmap(sourceBitmap, tempM, p);
                    break;
            }

            lastActivityMillis = System.currentTimeMillis();

			// Each tile is written to app-private storage named by its lattice index, temp5.jpg
			// for the center, replacing files from earlier conversions.
			OutputStream out = null;
			try {
				out = openFileOutput("temp" + i1 + ".jpg",
						Context.MODE_PRIVATE);
				outputBitmap.compress(Bitmap.CompressFormat.JPEG, task.jpegQuality, out);
				out.flush();
				out.close();

			} catch (Exception e) {
				ScanUtils.closeQuietly(out);
				task.state = 2;
				task.stateInfo = fileErrorText + " (009).";
				handleError(task);
				return;
			}
		}

		// The source and the tile bitmap are freed before the full-size bitmap is allocated, so
		// they never coexist with it.
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		if (outputBitmap != null) {
			outputBitmap.recycle();
			outputBitmap = null;
		}

		// The assembled bitmap is three tiles wide and high, 2964 by 2220 for 988 by 740 tiles.
		try {
			outputBitmap = Bitmap.createBitmap((int) tempSrc[2],
					(int) tempSrc[5], Bitmap.Config.ARGB_8888);
		} catch (Throwable t) {
			if (outputBitmap != null) {
				outputBitmap.recycle();
				outputBitmap = null;
			}
		}

		if (outputBitmap == null) {
			task.state = 2;
			task.stateInfo = memoryErrorText + " (010).";
			handleError(task);
			return;
		}

		tempC = new Canvas(outputBitmap);

		// read tiles from disk and draw to finished bitmap
		Paint tempP = new Paint();
		tempP.setFilterBitmap(true);
		tempP.setDither(true);
		tempP.setAntiAlias(false);

		// Tiles are decoded one at a time, the previous one freed first, and each is drawn at its
		// lattice point, the top-left of its cell.
		for (i = 0; i < tileStarts.length; i++) {
			int idx = tileStarts[i];
			lastActivityMillis = System.currentTimeMillis();
			if (sourceBitmap != null) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			FileInputStream in = null;
			try {
				in = openFileInput("temp" + idx + ".jpg");
				sourceBitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (Throwable t) {
				ScanUtils.closeQuietly(in);
				task.state = 2;
				task.stateInfo = memoryErrorText + " (011).";
				handleError(task);
				return;
			}

			// create piece of composite image
			tempC.drawBitmap(sourceBitmap, latticePoints[idx].xPos, latticePoints[idx].yPos, tempP);
		}

		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		finishConvert(task);
		return;

	}

	/**
	 * Task map keyed by source path and shared by the client handler thread and the worker.
	 * Iteration and bulk changes lock the Hashtable itself, and each insertion prunes first.
	 */
	class ConvertQueue {
		final Hashtable<String, ConvertTask> tasks = new Hashtable<String, ConvertTask>();

		/**
		 * Builds the status reply for one path. The path is always included; when a task exists,
		 * its outstanding count, state, progress, message and timestamp are added. currentPath
		 * stays true unless a task in state 1 or 4 with a different path exists.
		 */
		Bundle bundleFor(String key) {
			Bundle data = new Bundle();
			data.clear();
			data.putString("todoPath", key);

			ConvertTask item = tasks.get(key);
			QueueStatus status = summarize(key);

			if (item != null) {
				data.putInt("mapSize", status.count);
				data.putBoolean("currentPath", status.current);
				data.putString("stateInfo", item.stateInfo);
				data.putInt("state", item.state);
				data.putInt("progress", item.progress);
				data.putLong("timestamp", item.timestamp);
			}

			return data;
		}

		/**
		 * Copies the tasks under the lock so callers can iterate while the map keeps changing.
		 */
		final ArrayList<ConvertTask> snapshot() {
			ArrayList<ConvertTask> list = new ArrayList<ConvertTask>();
			synchronized (tasks) {
				list.addAll(tasks.values());
			}
			return list;
		}

		/**
		 * An existing key is overwritten, so a resubmitted path gets the fresh record readTask
		 * built.
		 */
		void put(String key, ConvertTask task) {
			prune();

			synchronized (tasks) {
				tasks.put(key, task);
			}

		}

		/**
		 * A task is stale once it is older than 600 000 ms (10 minutes) and neither queued (0) nor
		 * running (1); finished, failed and state-4 tasks all qualify.
		 */
		boolean isStale(ConvertTask task) {
			return
			// task stale if timestamp more than 10 minutes old
			(System.currentTimeMillis() - task.timestamp > 600000)
					// and not queued for processing or currently being
					// processed
					&& task.state != 0 && task.state != 1;
		}

		/**
		 * Counts tasks in states 0, 1 and 4 as outstanding. current starts true and turns false
		 * when any task in state 1 or 4 has a path other than exclude; with exclude null, any such
		 * task clears it.
		 */
		QueueStatus summarize(String exclude) {
			QueueStatus res = new QueueStatus();
			res.current = true;
			res.count = 0;
			synchronized (tasks) {
				Iterator<ConvertTask> it = tasks.values().iterator();
				while (it.hasNext()) {
					ConvertTask t = it.next();
					if (t.state == 0) {
						++res.count;
					}
					if (t.state == 1 || t.state == 4) {
						++res.count;
						if (exclude == null || !exclude.equals(t.path)) {
							res.current = false;
						}
					}
				}
			}
			return res;
		}

		/**
		 * Above 1024 entries the whole map is cleared, queued and running tasks included;
		 * otherwise only stale entries are removed through the iterator while the lock is held.
		 */
		void prune() {
			if (tasks.size() > 1024) {
				// nothing to do but toss it
				synchronized (tasks) {
					tasks.clear();
				}
			} else {
				synchronized (tasks) {
					Iterator<ConvertTask> it = tasks.values().iterator();
					while (it.hasNext()) {
						ConvertTask t = it.next();
						// if task stale, remove from map
						if (isStale(t)) {
							it.remove();
						}
					}
				}
			}

		}

		class QueueStatus {
			int count;
			boolean current;
		}
	}

	/**
	 * Per-request record holding the inputs from readTask, the budgets and sampling chosen by
	 * runConvert, the filter objects, and the state and progress read by status replies. state is
	 * 0 queued, 1 converting, 4 drawing or source fully read, 2 failed and 3 done.
	 */
	class ConvertTask implements Comparable {
		int state;
		String path;
		int progress;
		String stateInfo;
		boolean batch;
		int sampleSize;
		int retries;
		int tiles;
		float[] capturePoints;
		float[] dim;
		float docAspect;
		int edgeMode;
		int sampling;
		long timestamp;
		int orientation;
		String scanUri;
		long todoDate;
		double latitude;
		double longitude;
		float screenClass;
		int maxPixels;
		int maxTilePixels;
		int maxTotalPixels;
		EdgeDetector edgeDetector;
		EdgeDetector.ColorPass channelFilter;
		ColorMatrix colorMatrix;
		boolean snapToSize;
		boolean lockLayout;

		/**
		 * Orders tasks by creation timestamp, oldest first.
		 */
		@Override
		public int compareTo(Object o) {
			ConvertTask p = (ConvertTask) o;

			return Long.valueOf(timestamp).compareTo(p.timestamp);
		}

		int scanSizeIndex;

		EdgeDetector detector;
		int jpegQuality;
		boolean deleteOriginal;
		ScanPoint[] corners;

		int fileSize;
		String colorMode;
		boolean showInGallery;
		boolean shallowRefresh;
		float contrast;
		float brightness;
		float threshold;
		int manualRotate;
		int correctionRotate;
	}

	/**
	 * Creates the builder once, then updates notification 1. With nothing outstanding it shows
	 * waiting, not ongoing, at minimum priority; with service state 2 it shows paused. Otherwise
	 * it shows working, with totalCount minus outstanding (floored at 0) as progress and the
	 * outstanding count as the number.
	 */
	void updateNotification() {
        final String title = getString(R.string.convert_name);
        Intent intent = new Intent("com.teltator.android.droidscan.refresh");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationBuilder == null) {
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(R.drawable.ds_status);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        String msg = null;

        ConvertQueue.QueueStatus status = queue.summarize(null);
        if (status.count == 0) {
            msg = getString(R.string.waiting) + ".";
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setNumber(0);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        } else if (state == 2) {
            msg = getString(R.string.paused) + ".";
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setNumber(0);
        } else {
            msg = getString(R.string.working) + ".";
            notificationBuilder.setProgress(totalCount,
                (totalCount - status.count) > 0 ? totalCount - status.count
                    : 0, false);
            notificationBuilder.setNumber(status.count);
        }
        notificationBuilder.setContentText(msg);

        notificationManager.notify(1, notificationBuilder.build());
    }

	/**
	 * Writes the converted bitmap to the scan's URI and finalizes its records; the scan must
	 * already exist in the local database or the task fails. Source type 5 writes a file named by
	 * the URI's last segment into the scan directory, optionally asking the media scanner to index
	 * it. Any other type writes through the content resolver.
	 */
	void finishConvert(ConvertTask task) {
		Uri externalContentUri = Uri.parse(task.scanUri);

		// check database entry exists
		ensureDb();
		if (!db.hasScan(externalContentUri)) {
			task.state = 2;
			task.stateInfo = databaseErrorText + " (012).";
			handleError(task);
			return;
		}

		// save new image and scan state
		lastActivityMillis = System.currentTimeMillis();

		int type = ShareUris.getSourceType(externalContentUri, scanPaths);
		if (type == 5) {
			// write the scan directly into the scan directory
			String displayName = externalContentUri.getLastPathSegment();
			File downloadFile = new File(scanPaths.scanDir, displayName);

			BufferedOutputStream bos = null;
			try {
                bos = new BufferedOutputStream(new FileOutputStream(downloadFile));
				outputBitmap.compress(Bitmap.CompressFormat.JPEG, task.jpegQuality, bos);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				ScanUtils.closeQuietly(bos);
				task.state = 2;
				task.stateInfo = fileErrorText + " (014).";
				handleError(task);
				return;
			}

			if (task.showInGallery) {
				Log.d("service", "media scan intent for new scan");
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(externalContentUri);
				sendBroadcast(mediaScanIntent);
			}

		} else {

			OutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(
						getContentResolver().openOutputStream(
								externalContentUri));
				outputBitmap.compress(Bitmap.CompressFormat.JPEG, task.jpegQuality,
						outputStream);
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				ScanUtils.closeQuietly(outputStream);
				task.state = 2;
				task.stateInfo = fileErrorText + " (014).";
				handleError(task);
				return;
			}
		}

		// update thumb
		saveThumb(outputBitmap, externalContentUri);

		// delete the imported source file
		type = ShareUris.getSourceType(Uri.parse(task.path), scanPaths);
		// Only sources of type 4 are deleted, from the import directory by file name.
		if (type == 4) {
			File imp = new File(scanPaths.importDir, Uri.parse(task.path)
					.getLastPathSegment());
			imp.delete();
		}

		task.stateInfo = "Done.";

		// finish by cleaning up any source scans and marking new one as final
		String escapedUri = task.scanUri.replace("'", "''");
		// Rows for this URI are deleted unless their image_category is 3, and the rest are set to
		// 1, so only a category 3 row survives and it becomes category 1.
		db.execute("delete from droidscan where image_category != "
				+ 3 + " and _data = '"
				+ escapedUri + "'");
		db.execute("update droidscan set image_category = "
				+ 1 + " where _data = '"
				+ escapedUri + "'");

		recycleBitmaps();
		recycleScratch();

		// State 3 is set only after every write has succeeded, just before the refresh broadcast.
		task.state = 3;

		updateNotification();

		notifyRefresh(task);
	}

	/**
	 * Broadcasts the refresh or shallowRefresh action, chosen by the task's flag, only when no
	 * task is outstanding, so a run of several tasks triggers one refresh at its end.
	 */
	void notifyRefresh(ConvertTask task) {
		// if map size is zero, send intent to refresh
		ConvertQueue.QueueStatus status = queue.summarize(null);
		String refreshAction = task.shallowRefresh ? "shallowRefresh" : "refresh";
		if (status.count == 0) {
			ScanUtils.logIfDebug("DS", "convert service: map size == 0");
			Intent refresh = new Intent("com.teltator.android.droidscan."
					+ refreshAction);
			sendBroadcast(refresh);
		}

	}

	/**
	 * Handles client messages. Any message without a replyTo is ignored entirely, including
	 * notification and run-all requests; each accepted message counts as activity.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null || msg.replyTo == null) {
				return;
			}

			lastActivityMillis = System.currentTimeMillis();

			Message response;
			Bundle data;
			switch (msg.what) {
			// Status poll: replies with code 3 and the queue's bundle for the requested path. No
			// data or no path sends nothing, and a RemoteException from the client is dropped.
			case 3:
				// send status/progress ack
				logState("get convert status");
				data = msg.getData();
				if (data != null) {
					String path = data
							.getString("com.teltator.android.droidscan.todoPath");
					if (path != null) {
						Bundle b = queue.bundleFor(path);
						response = Message.obtain(null, 3);
						response.setData(b);
						try {
							msg.replyTo.send(response);
						} catch (RemoteException e) {
						}
					}
				}
				break;
			case 5:
                updateNotification();
				break;
			// Convert request: the task is stored even when readTask marked it failed, so polls
			// can report its error. Valid batch tasks post a run message to the worker, whose loop
			// converts every queued task. Valid non-batch tasks only switch the service to paused
			// until a run-all message starts the worker.
			case 4:
				logState("execute convert");
				data = msg.getData();
				if (data != null && queue != null) {
					// put task to queue; batch tasks are handed to the
					// worker thread, others pause the service state
					String key = data
							.getString("com.teltator.android.droidscan.todoPath");
					if (key != null) {
						ConvertTask task = readTask(data);
						queue.put(key, task);

						if (task.state != 2 && worker != null
								&& worker.handler != null) {

							if (task.batch) {
								Message convertMessage = worker.handler.obtainMessage();
								convertMessage.what = 4;
								convertMessage.obj = task;
								worker.handler.sendMessage(convertMessage);

							} else if (state != 2) {
								state = 2;
								updateNotification();
							}
						}

						if (msg.replyTo != null) {
							Bundle taskStatus = queue.bundleFor(key);
							response = Message.obtain(null, 3);
							response.setData(taskStatus);
							try {
								msg.replyTo.send(response);
							} catch (RemoteException e) {
							}
						}
					}
				}
				break;
			// Run-all: forwards code 7 to the worker, which converts every queued task.
			case 7:

				Message msg7 = worker.handler.obtainMessage();
				msg7.what = 7;
				msg7.obj = null;
				worker.handler.sendMessage(msg7);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
