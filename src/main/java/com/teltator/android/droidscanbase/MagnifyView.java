/*
 * Draws the decoded scan fitted and rotated into the view, with a marker at a movable point. A
 * square patch at the top left shows an enlarged crop of the decoded bitmap around that point.
 * rebuildMap builds the bitmap-to-screen transform and its inverse, allocates the patch buffers
 * and renders the fitted image once into screenshot; it runs on the first draw (state 0) or from
 * refresh. onDraw then paints screenshot, marker and patch, and MagnifyUpdater recopies the patch
 * pixels at most every 20 ms after it is marked stale. Touches drag the point relative to
 * anchorPoint, and a short tap toggles magnification. The static points and matrices are shared by
 * every instance, so the marker position outlives view recreation.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class MagnifyView extends View {
    /**
     * Bitmap corners reordered by rotation, and the screen corners they map to. destPoints is an
     * axis-aligned rectangle listed top-left, top-right, bottom-right, bottom-left, which
     * clampToBounds and isInsideBounds index as 0, 2, 1 and 5.
     */
    public float[] sourcePoints;
    public float[] destPoints;
    /**
     * Screen-to-bitmap mapping, used by MagnifyUpdater to find which pixels to copy.
     */
    public static Matrix inverseMatrix;
    float scaledWidth;
    float scaledHeight;
    float bitmapWidth;
    float bitmapHeight;
    /**
     * Drag multiplier chosen by computeScale on each touch-down.
     */
    float scale;
    MagnifyFragment fragment;
    /**
     * Where the last drag ended; -1 means unset, so rebuildMap places it at 67% across the image.
     * magnifyPoint is the live marker position.
     */
    final static float[] anchorPoint = {-1, -1};
    final static float[] magnifyPoint = new float[2];
    final static float[] touchDownPoint = {0, 0};
    FrameLayout progressLayout;
    final static Matrix rotationMatrix = new Matrix();
    LinearLayout overlayLayout;
    /**
     * Source-pixel size of the patch before the bitmap cap; the patch is drawn into a square of
     * diameter pixels, roughly doubling it.
     */
    int radius;
    int diameter;
    private int mapWidth;
    private int mapHeight;
    float density;
    /**
     * 0 attached but not built, 1 ready to draw and take touches, 2 rebuilding or recycled.
     */
    int state;
    int rotation;
    /**
     * Set on touch-down in the patch square or within 32 dp of the anchor; a release close to the
     * down point then toggles magnification.
     */
    boolean tapCandidate;
    Bitmap sourceBitmap;
    Bitmap magnifiedBitmap;
    Matrix transform;
    float offsetX;
    float offsetY;
    Bitmap screenshot;
    RectF magnifyRect;
    Paint ringPaint;
    DashPathEffect dashEffect;
    Paint dashedPaint;
    Paint dotPaint;
    Paint borderPaint;
    RectF borderRect;
    Paint overlayPaint;
    MagnifyUpdater updater;
    final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
    );

    MagnifyView(Context c) {
        super(c);
        scale = 0.80f;
        overlayLayout = null;
        tapCandidate = false;
    }

    public float clamp(float v, float lo, float hi) {
        v = (v < lo) ? lo : v;
        v = (v > hi) ? hi : v;
        return (v);
    }

    float computeScale(float x, float y, float touchDownDistance) {
        final float suppressAutoScale = 32.0f;
        // Dragging inside the patch moves the point backwards at the patch's scale: with mapWidth
        // 240 and diameter 480 the factor is -0.4. Drags starting within 32 dp of the anchor are
        // slowed to 0.32, all others use 0.8.
        if (x < diameter && y < diameter && fragment.magnifyEnabled) {
            return (0.8f * -((float) mapWidth / (float) diameter));
        } else if (touchDownDistance < suppressAutoScale * density) {
            return (0.4f * 0.8f);
        } else {
            return (0.8f);
        }
    }

    public void recycleBitmaps() {
        // State 2 stops onDraw and touch handling before the bitmaps go away.
        state = 2;
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (magnifiedBitmap != null) {
            magnifiedBitmap.recycle();
            magnifiedBitmap = null;
        }
        getUpdater().pixels = null;
        System.gc();
    }

    public void clampToBounds(final float[] point) {
        // Without a fitted image the point falls back to the origin.
        if (destPoints == null) {
            point[0] = 0.0f;
            point[1] = 0.0f;
        } else {
            point[0] = Math.max(point[0], destPoints[0]);
            point[0] = Math.min(point[0], destPoints[2]);
            point[1] = Math.max(point[1], destPoints[1]);
            point[1] = Math.min(point[1], destPoints[5]);
        }
    }

    public void drawCenterMarker(final float magnifyX, final float magnifyY, final Canvas screenCanvas) {
        if (fragment.magnifyEnabled) {
            // draw a thick translucent yellow center marker
            screenCanvas.drawCircle(magnifyX, magnifyY, 16.0f * density, dotPaint);
        } else {
            // draw a thin translucent yellow center marker
            screenCanvas.drawCircle(magnifyX, magnifyY, 8.0f * density, dotPaint);
        }
    }

    public void drawMagnified(final float magnifyX, final float magnifyY, final Canvas magnifyCanvas, final boolean doMagnify) {
        // Skips drawing until every buffer exists and the decoded bitmap is still live, since
        // updateMap reads from it.
        if (getUpdater().pixels != null &&
                sourceBitmap != null &&
                magnifiedBitmap != null &&
                fragment.getDecodedBitmap() != null &&
                !fragment.getDecodedBitmap().isRecycled()) {
            if (getUpdater().shouldRefresh()) {
                getUpdater().updateMap(magnifyX, magnifyY);
            }
            // The patch is cleared to black each time, so areas the shifted or rotated crop leaves
            // uncovered show black.
            final Canvas patchCanvas = new Canvas(magnifiedBitmap);
            patchCanvas.drawColor(Color.BLACK);
            patchCanvas.drawBitmap(sourceBitmap, rotationMatrix, null);
            if (doMagnify) {
                magnifyCanvas.drawBitmap(magnifiedBitmap, null, magnifyRect, null);
            } else {
                // overlayPaint has alpha 48, so without magnification the patch is drawn faintly.
                magnifyCanvas.drawBitmap(magnifiedBitmap, null, magnifyRect, overlayPaint);
            }
            magnifyCanvas.drawRect(borderRect, borderPaint);
        }
    }

    public boolean isInsideBounds(final float x, final float y) {
        if (destPoints == null) return (false);
        // Strict comparisons: the image border itself counts as outside.
        if (x > destPoints[0] && x < destPoints[2] && y > destPoints[1] && y < destPoints[5])
            return (true);
        return (false);
    }

    void attach(MagnifyFragment fragment, int jpegOrientation, ScanUtils.ScanPaths displayInfo, FrameLayout attachLayout, Configuration config) {
        this.fragment = fragment;
        rotation = jpegOrientation;
        density = displayInfo.density;
        // Patch size follows the screen class, 160, 80 or 120 dp; at density 2 a normal screen
        // gives radius 240 and diameter 480.
        if (ScanUtils.isLargeScreen(config))
            radius = (int) (160.0f * density);
        else if (ScanUtils.isSmallScreen(config))
            radius = (int) (80.0f * density);
        else
            radius = (int) (120.0f * density);

        diameter = radius * 2;
        setFocusableInTouchMode(true);
        setSoundEffectsEnabled(true);
        CompatHelper.create().setSoftwareLayer(this);
        ringPaint = new Paint();
        ringPaint.setColor(Color.argb(224, 0, 240, 0));
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(1.2f * density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        dashEffect = new DashPathEffect(new float[]{2.0f * density, 6.0f * density}, 0);
        dashedPaint = new Paint();
        dashedPaint.setColor(Color.argb(160, 255, 160, 000));
        dashedPaint.setStrokeWidth(1.5f * density);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setPathEffect(dashEffect);
        dotPaint = new Paint();
        dotPaint.setColor(Color.argb(160, 255, 160, 000));
        dotPaint.setAntiAlias(true);
        dotPaint.setStrokeWidth(1.0f);
        dotPaint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint();
        borderPaint.setColor(Color.argb(192, 0, 0, 0));
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(3.0f * density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        setLayoutParams(layoutParams);
        // Replacing any earlier MagnifyView keeps findMagnifyView returning this one.
        for (int i = 0; i < attachLayout.getChildCount(); i++) {
            View view = attachLayout.getChildAt(i);
            if (view instanceof MagnifyView) {
                attachLayout.removeViewAt(i);
                break;
            }
        }
        // Index 1 draws the view above the layout's first child and beneath any later children.
        attachLayout.addView(this, 1);
        progressLayout = (FrameLayout) attachLayout.findViewById(R.id.progdiv);
        overlayLayout = (LinearLayout) attachLayout.findViewById(R.id.overlay);
        // Building waits for onDraw, when the view has been laid out and getWidth and getHeight
        // are known.
        state = 0;
    }

    MagnifyUpdater getUpdater() {
        if (updater == null) {
            updater = new MagnifyUpdater();
        }
        return (updater);
    }

    boolean acceptsTouch(float x, float y) {
        // touches are always accepted
        if ((x < diameter && y < diameter) ||
                !isInsideBounds(x, y)) {
        }
        return (true);
    }

    public void rebuildMap() {
        transform = new Matrix();
        inverseMatrix = new Matrix();
        bitmapWidth = fragment.getDecodedBitmap().getWidth();
        bitmapHeight = fragment.getDecodedBitmap().getHeight();
        // The patch never exceeds the bitmap, so updateMap's clamps stay in range.
        mapWidth = (int) Math.min(radius, bitmapWidth);
        mapHeight = (int) Math.min(radius, bitmapHeight);
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (magnifiedBitmap != null) {
            magnifiedBitmap.recycle();
            magnifiedBitmap = null;
        }
        // Old buffers are released before new ones are allocated, to lower peak memory.
        getUpdater().pixels = null;
        System.gc();
        try {
            getUpdater().markStale();
            getUpdater().pixels = new int[mapWidth * mapHeight];
            sourceBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
            magnifiedBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
            new Canvas(sourceBitmap).drawColor(Color.BLACK);
            overlayPaint = new Paint();
            overlayPaint.setColor(Color.argb(48, 0, 0, 0));
            overlayPaint.setStyle(Paint.Style.FILL);
        } catch (Throwable err) {
            // without the magnifier bitmaps fall back to no magnification
            fragment.magnifyEnabled = false;
        }
        // The patch square starts 5 px from the corner; the border starts one pixel further out.
        magnifyRect = new RectF(5, 5, 5 + diameter - 1, 5 + diameter - 1);
        borderRect = new RectF(4, 4, 4 + diameter, 4 + diameter);
        final float canvasWidth = getWidth();
        final float canvasHeight = getHeight();
        // 270 and -90 both give 3, the turn the patch's setRotate makes. Odd quarter turns swap
        // width and height.
        int rotations = ((rotation / 90) % 4 + 4) % 4;
        float imageWidth = bitmapWidth;
        float imageHeight = bitmapHeight;
        if (rotations == 1 || rotations == 3) {
            imageWidth = bitmapHeight;
            imageHeight = bitmapWidth;
        }
        final float[] bitmapCorners = {
                0, 0,
                bitmapWidth, 0,
                bitmapWidth, bitmapHeight,
                0, bitmapHeight,
        };
        sourcePoints = new float[8];
        // rotate the corner order by the jpeg orientation
        for (int i = 0; i < 4; i++) {
            sourcePoints[(rotations * 2) % 8] = bitmapCorners[i * 2];
            sourcePoints[(rotations * 2 + 1) % 8] = bitmapCorners[i * 2 + 1];
            rotations++;
        }
        final float fromAspectRatio = imageWidth / imageHeight;
        final float toAspectRatio = canvasWidth / canvasHeight;
        float fitScale = 1.0f;
        // Fits 80% of the limiting side. Example: a 1080x1920 view and a 3000x4000 image (aspect
        // 0.75 > 0.5625) are width-limited, giving fitScale 0.288, an 864x1152 image and offsets
        // 205.2 and 729.6. That leaves 95% of the slack above and to the left of the image.
        fitScale = fitScale * 0.8f * (fromAspectRatio > toAspectRatio ? canvasWidth / imageWidth : canvasHeight / imageHeight);
        scaledWidth = imageWidth * fitScale;
        scaledHeight = imageHeight * fitScale;
        offsetX = 0.95f * (canvasWidth - scaledWidth);
        offsetY = 0.95f * (canvasHeight - scaledHeight);
        destPoints = new float[]{
                offsetX, offsetY,
                scaledWidth + offsetX, offsetY,
                scaledWidth + offsetX, scaledHeight + offsetY,
                offsetX, scaledHeight + offsetY,
        };
        // Four point pairs fully determine the mapping, so rotation and scale come from the corner
        // order alone.
        transform.setPolyToPoly(sourcePoints, 0, destPoints, 0, sourcePoints.length >> 1);
        // A non-invertible transform is only logged.
        if (!transform.invert(inverseMatrix)) {
            ScanUtils.logIfDebug("DS", "A matrix arithmetic error occured");
        }
        // Anchor values are kept across rebuilds and only re-clamped to the new image; the magnify
        // point restarts from the anchor.
        if (anchorPoint[0] < 0) {
            anchorPoint[0] = offsetX + 0.67f * scaledWidth;
        }
        if (anchorPoint[1] < 0) {
            anchorPoint[1] = offsetY + 0.67f * scaledHeight;
        }
        clampToBounds(anchorPoint);
        magnifyPoint[0] = anchorPoint[0];
        magnifyPoint[1] = anchorPoint[1];
        screenshot = null;
        final int viewWidth = (int) canvasWidth;
        final int viewHeight = (int) canvasHeight;
        try {
            screenshot = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable ignored) {
        }
        // On failure state is left unchanged, so onDraw draws nothing until a later rebuild
        // succeeds.
        if (screenshot == null) {
            ScanUtils.logIfDebug("DS", "null map = " + canvasWidth + ", " + canvasHeight);
            fragment.showOverflowError();
        } else {
            new Canvas(screenshot).drawBitmap(fragment.getDecodedBitmap(), transform, null);
            state = 1;
        }
    }

    void refresh() {
        // State 2 comes first, so a rebuild that fails to allocate leaves the view blank instead
        // of drawing stale content.
        state = 2;
        rebuildMap();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lazy first build, once the view has a size.
        if (state == 0) {
            rebuildMap();
        }
        if (state == 1 && screenshot != null && !screenshot.isRecycled()) {
            canvas.drawBitmap(screenshot, 0, 0, null);
            drawCenterMarker(magnifyPoint[0], magnifyPoint[1], canvas);
            drawMagnified(magnifyPoint[0], magnifyPoint[1], canvas, fragment.magnifyEnabled);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean consumed = true;
        final float[] touchPoint = {0, 0};
        final int minDragDistance = 16;
        touchPoint[0] = motionEvent.getX();
        touchPoint[1] = motionEvent.getY();
        // Touches are consumed but ignored until the map is built.
        if (state != 1) {
            return (consumed);
        }
        if (!acceptsTouch(touchPoint[0], touchPoint[1])) {
            consumed = false;
            return (consumed);
        }
        boolean invalidate = false;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            invalidate = true;
            touchDownPoint[0] = touchPoint[0];
            touchDownPoint[1] = touchPoint[1];
            final float touchDownDistance = ScanUtils.distance(anchorPoint[0],
                    anchorPoint[1],
                    touchDownPoint[0],
                    touchDownPoint[1]
            );
            if (touchDownPoint[0] < diameter && touchDownPoint[1] < diameter) {
                tapCandidate = true;
            } else if (touchDownDistance < 32.0f * density) {
                tapCandidate = true;
            } else {
                tapCandidate = false;
            }
            scale = computeScale(touchPoint[0], touchPoint[1], touchDownDistance);
        }
        // Offset from the down point times scale; on ACTION_DOWN it is zero, so the marker snaps
        // to the anchor. Example: scale 0.32 and a 100 px drag move the marker 32 px.
        final float px = (touchPoint[0] - touchDownPoint[0]) * scale;
        final float py = (touchPoint[1] - touchDownPoint[1]) * scale;
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE
                || motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            invalidate = true;
            magnifyPoint[0] = anchorPoint[0] + px;
            magnifyPoint[1] = anchorPoint[1] + py;
            clampToBounds(magnifyPoint);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (tapCandidate) {
                tapCandidate = false;
                // Moves under 16 dp count as a tap; either way the anchor is updated afterwards.
                if (ScanUtils.distance(touchPoint[0], touchPoint[1], touchDownPoint[0], touchDownPoint[1]) < minDragDistance * density) {
                    invalidate = true;
                    fragment.playClickSound();
                    fragment.magnifyEnabled = !fragment.magnifyEnabled;
                }
            }
            // The next drag continues from where this one left the marker.
            anchorPoint[0] = magnifyPoint[0];
            anchorPoint[1] = magnifyPoint[1];
        }
        if (invalidate) {
            invalidate();
            // Stale lets drawMagnified recopy the patch on the next draw, subject to the 20 ms
            // throttle.
            getUpdater().markStale();
        }
        return (consumed);
    }

    class MagnifyUpdater {
        /**
         * stale requests a recopy; pixels is the mapWidth x mapHeight transfer buffer; lastUpdate
         * is the time of the last copy in ms.
         */
        boolean stale;
        int[] pixels;
        long lastUpdate = 0;

        void markStale() {
            stale = true;
        }

        public void updateMap(final float x1, final float y1) {
            // Marked fresh before copying, so a failed copy also waits out the throttle.
            markFresh();
            final float[] point = {x1, y1};
            inverseMatrix.mapPoints(point);
            final float x2 = clamp(point[0], 0, bitmapWidth - 1);
            final float y2 = clamp(point[1], 0, bitmapHeight - 1);
            // The crop is centred on the point, then shifted inside the bitmap. Example: x2 50 and
            // mapWidth 240 give fromX -70 and toX 0. preTranslate below moves the crop 70 px
            // right, so the point stays at the patch centre and the left strip shows black.
            final int fromX = (int) x2 - mapWidth / 2;
            final int fromY = (int) y2 - mapHeight / 2;
            final int toX = (int) clamp(fromX, 0, bitmapWidth - mapWidth);
            final int toY = (int) clamp(fromY, 0, bitmapHeight - mapHeight);
            ScanUtils.logIfDebug("DS", "mag map, width = " + mapWidth + " height = " + mapHeight);
            try {
                fragment.getDecodedBitmap().getPixels(pixels, 0, mapWidth, toX, toY, mapWidth, mapHeight);
                sourceBitmap.setPixels(pixels, 0, mapWidth, 0, 0, mapWidth, mapHeight);
            } catch (Throwable ignored) {
                // On failure the rotation matrix keeps its previous value.
                return;
            }
            // Rotates about the patch centre by the scan's orientation, after the edge shift.
            rotationMatrix.setRotate(rotation, mapWidth / 2, mapHeight / 2);
            rotationMatrix.preTranslate(toX - fromX, toY - fromY);
        }

        boolean shouldRefresh() {
            final int throttleInterval = 20;
            long now = System.currentTimeMillis();
            // True only when stale and more than 20 ms have passed since the last copy.
            return (stale && (now - lastUpdate) > throttleInterval);
        }

        void markFresh() {
            lastUpdate = System.currentTimeMillis();
            stale = false;
        }
    }
}
