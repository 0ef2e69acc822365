/*
 * Shows a scaled, optionally rotated copy of the host's bitmap and lets the user drag a
 * four-corner quadrilateral over it, then writes the corners back in bitmap pixels. The first
 * onDraw runs initLayout, which builds the image-to-view matrix and its inverse, renders the image
 * once into a view-sized bitmap and loads the corners from the host's capture points. After that,
 * onDraw paints that bitmap, the dimmed quad with dashed thirds, the handles and a magnifier
 * around the selected handle. Touch events move corners or whole edges in view coordinates.
 * mapCornersToImage maps them back through the inverse matrix. The corners array and inverse
 * matrix are static, so every instance of this view shares them.
 */
package com.teltator.android.droidscanbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * viewState drives drawing and input: 0 means layout is pending and onDraw will call initLayout, 1
 * means bitmaps and matrices exist so drawing and touch are active, and 2 (set by release and
 * restartLayout) stops both until a layout succeeds.
 */
class CornerSelectView extends View implements android.view.View.OnClickListener
{
	/**
	 * Applied to this view in the constructor so it fills the see-through container it is added
	 * to.
	 */
	final ViewGroup.LayoutParams fullLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	// view states
	int viewState;
	final SelectFragment host;
	
	// log tag
	private static final String LOG_TAG = "DS";
	
	// reusable buffers
	final float[] tmpPoint = new float[2];
	/**
	 * Screen position of the last ACTION_DOWN; every later move is measured from here rather than
	 * from the previous move event.
	 */
	final float[] touchDown = {0,0};
	LinearLayout overlay = null;
	LinearLayout tools = null;
	LinearLayout preview = null;
	final RectF arcRect = new RectF();
	final Matrix cropMatrix = new Matrix();
	final Path polypath = new Path();
	/**
	 * Snapshot taken on ACTION_DOWN of the handle before the selected one, the selected one and
	 * the one after it. Moves add the scaled drag delta to these saved positions, so dragging back
	 * to the start restores the original quad exactly.
	 */
	final ScanPoint[] adjacent = new ScanPoint[3];
	/**
	 * Maps view coordinates back to bitmap pixels; it is set in initLayout and read by the
	 * magnifier and mapCornersToImage, so neither may run before a layout.
	 */
	public static Matrix inverseMatrix;
	/**
	 * Top-left of the scaled image inside the view, in view pixels.
	 */
	float offsetX, offsetY;
	float imageWidth, imageHeight;
	
	// image data
	Matrix imageToView = null;
	int channelIndex = 0;
	/**
	 * Index into the array from buildHandles: an even value 2k is corner k, an odd value is the
	 * midpoint of the edge between its two neighbouring corners.
	 */
	int selectedIndex; 
	/**
	 * Side of the square magnifier source in bitmap pixels, e.g. density 2 gives (int)(80)*2 =
	 * 160.
	 */
	final int cropSize;
	public float [] srcPoints;
	public float[] dstPoints;
	/**
	 * Corner positions in view coordinates; after sortCorners they are ordered by angle around
	 * their centroid, which makeGridPoints and buildHandles rely on to walk the quad's outline.
	 */
	final static ScanPoint[] corners = new ScanPoint[4]; //primary capture points
	/**
	 * resetCorners sets this to 3 once all four corners exist.
	 */
	int stage; // stages of corner selection (0-3)
	
	// image data for magnifier
	Matrix channelMatrix = null;
	int channelId;
	String channelName;
	Paint tmpPaint;
	Paint blackPaint;
	/**
	 * mSelect holds the whole view-sized rendering of the scaled image, mCrop the raw pixels
	 * copied from the source bitmap, and mPreview the rotated, re-centred crop that the magnifier
	 * shows.
	 */
	Bitmap mSelect, mCrop, mPreview;
	final ScanUtils.ScanPaths screen;
	/**
	 * Draws into mPreview; created in initLayout.
	 */
	Canvas cropCanvas;
	RectF selectRect, cropRect, previewRect;
	/**
	 * False when the magnifier buffers could not be allocated; onDraw then skips the magnifier but
	 * still draws handles.
	 */
	boolean ready;
	/**
	 * cropSize limited to the image size, so a small image never needs a crop larger than itself.
	 */
	int cropWidth, cropHeight;
	/**
	 * mapWidth and mapHeight are the image dimensions after any quarter-turn swap; scaledWidth and
	 * scaledHeight are the same map in view pixels.
	 */
	float mapWidth, mapHeight, scaledWidth, scaledHeight;
	final float circleScale = 0.75f;
	final float smallScale = 0.12f;
	/**
	 * Drag multiplier: circleScale for a coarse drag, smallScale when the touch started within 32
	 * dp of a handle, so that a 100 px finger move shifts the handle only 12 px. drawHandle
	 * compares this against 0.75 to choose between the big dot and the crosshair.
	 */
	float touchScale = 0.75f;
	final int rotation;
	/**
	 * On-screen side of the magnifier box; the crop is stretched from cropSize to this.
	 */
	final int cropSize2;
	final Paint paint2, paint3, paint5, paint6, paint7, paint8, paint9, paint10, paint11, paint12;
	final DashPathEffect pathEffect2;
	
	// control bar
	final CheckBox checkCyclic;
	final ImageButton zoomIn;
	final ImageButton zoomOut;
	
	// magnifier crop state, updated at most every 20 ms
	class Magnifier
	{
		/**
		 * Time of the last crop refresh in milliseconds.
		 */
		long lastCrop = 0;
		/**
		 * Set by touch handling and layout, cleared by each refresh, so the crop is only copied
		 * again after something moved.
		 */
		boolean dirty = false;
		/**
		 * Pixel scratch of cropWidth*cropHeight ints; null signals drawMagnifier that there is
		 * nothing to show.
		 */
		int[] cropBuffer = null;
		
		void markDirty()
		{
			dirty = true;
		}
		
		/**
		 * Copies the bitmap window around the view point (x, y) into mCrop and sets cropMatrix so
		 * that point lands in the crop's centre. Example: cropWidth 80, bitmap x = 10 gives cx2 =
		 * -30 and left = 0, so preTranslate shifts by 30 and pixel 10 is drawn at 40, the centre.
		 */
		void updateCrop(float x, float y)
		{
			// The timer restarts before the copy, so a failing copy still waits 20 ms before being
			// retried.
			resetCrop();
			
			// get source image coordinates
			float[] inv = {x,y};
			// View point to bitmap pixel, using the inverse of the matrix built in initLayout.
			inverseMatrix.mapPoints(inv);
			
			float cx = inv[0];
			float cy = inv[1];

			// translate to top-left corner
			cx = clamp(cx, 0, imageWidth - 1);
			// Keeps the target inside the last valid pixel so a handle at the image edge still
			// centres on real pixels.
			cy = clamp(cy, 0, imageHeight - 1);
			// Window top-left before clamping; may be negative near the edges, and the difference
			// from the clamped value becomes the re-centring shift below.
			int cx2 = (int)cx - cropWidth/2;
			int cy2 = (int)cy - cropHeight/2;
			
			// constrain to bitmap extents
			int left = (int)clamp(cx2, 0, imageWidth - cropWidth);
			// imageWidth - cropWidth is never negative because cropWidth was limited to the image
			// size in initLayout.
			int top = (int)clamp(cy2, 0, imageHeight - cropHeight);

			// copy pixels to cropped region
			try
			{
				// Any failure here, such as a recycled source bitmap, leaves the previous crop and
				// cropMatrix untouched.
				host.loadBitmap().getPixels(cropBuffer, 0, cropWidth, left, top, cropWidth, cropHeight);
				mCrop.setPixels(cropBuffer, 0, cropWidth, 0, 0, cropWidth, cropHeight);
			}
			catch(Throwable t)
			{
				return;
			}
			
			// rotate
			cropMatrix.setRotate(rotation, cropWidth/2, cropHeight/2);
			
			// position cursor in center of crop
			cropMatrix.preTranslate(left - cx2, top - cy2);
		}
		
		/**
		 * True only when something moved and more than 20 ms passed since the last refresh;
		 * drawMagnifier schedules a later redraw for the other dirty case.
		 */
		boolean isDue()
		{
			long time = System.currentTimeMillis();
			if(dirty && time - lastCrop > 20)
				return true;
			else
				return false;
		}
		
		void resetCrop()
		{
			lastCrop = System.currentTimeMillis();
			dirty = false;
		}
	}
	
	// lazily created magnifier state
	Magnifier cache = null;
	/**
	 * Creates the magnifier state on first use so release and initLayout can clear its buffer at
	 * any time.
	 */
	Magnifier getCache()
	{
		if(cache == null)
			cache = new Magnifier();
		return cache;
	}
	
	// utility functions
	public static ScanPoint[] makeGridPoints(float[] corners)
	{
		// 4x4 grid, corners at 0, 3, 15 and 12
		ScanPoint[] grid = new ScanPoint[16];
		// Expects interleaved x,y values for four corners in outline order; the 4x4 grid is
		// row-major, so corners land at 0, 3, 15 and 12 while walking around its border.
		grid[0] = new ScanPoint(corners[0], corners[1]);
		grid[3] = new ScanPoint(corners[2], corners[3]);
		grid[15] = new ScanPoint(corners[4], corners[5]);
		grid[12] = new ScanPoint(corners[6], corners[7]);
		// Edge points sit at .33 and .66 of each side; drawQuad joins opposite pairs to draw the
		// dashed thirds.
		grid[1] = lerpPoint(grid[0], grid[3], .33f);
		grid[2] = lerpPoint(grid[0], grid[3], .66f);
		grid[7] = lerpPoint(grid[3], grid[15], .33f);
		grid[11] = lerpPoint(grid[3], grid[15], .66f);
		grid[13] = lerpPoint(grid[12], grid[15], .33f);
		grid[14] = lerpPoint(grid[12], grid[15], .66f);
		grid[4] = lerpPoint(grid[0], grid[12], .33f);
		grid[8] = lerpPoint(grid[0], grid[12], .66f);
		// Interior points interpolate between the left and right edge points of the same row, e.g.
		// grid[5] lies a third of the way from grid[4] to grid[7].
		grid[5] = lerpPoint(grid[4], grid[7], .33f);
		grid[6] = lerpPoint(grid[4], grid[7], .66f);
		grid[9] = lerpPoint(grid[8], grid[11], .33f);
		grid[10] = lerpPoint(grid[8], grid[11], .66f);
		return grid;
	}
	
	/**
	 * Linear interpolation: t = 0 gives a, t = 1 gives b; a = (0,0), b = (90,30), t = .33 gives
	 * (29.7, 9.9).
	 */
	public static ScanPoint lerpPoint(ScanPoint a, ScanPoint b, float t)
	{
		ScanPoint mid = new ScanPoint(0, 0);
		float dx = b.xPos - a.xPos;
		float dy = b.yPos - a.yPos;
		mid.xPos = a.xPos + dx * t;
		mid.yPos = a.yPos + dy * t;
		return mid;
	}
	
	public float clamp(float t, float low, float high)
	{
		if(t < low)
			return low;
		else if(t > high)
			return high;
		else
			return t;
	}
	
	/**
	 * Modulo that also handles indices down to -length, e.g. wrap(-1, 8) = 7 and wrap(-3, 8) = 5.
	 */
	int wrap(int index, int length)
	{
		return ((index + length) % length);
	}
	
	// sort corners by angle around their centroid
	public void sortCorners()
	{
		// count ends as the length of the leading run of non-null corners: the index of the first
		// null, or 4 when none is null. Only that run is sorted; with count 0 the sort range is
		// empty.
		int count = -1;
		for(int i = 0; i < corners.length; i++)
		{
			if(count == -1 && corners[i] == null)
				count = i;
			else if(count == -1 && i == corners.length - 1)
				count = i + 1;
		}
		if(count != -1)
		{
			float cx = 0;
			float cy = 0;
			for(int i = 0; i < count; i++)
			{
				cx += corners[i].xPos;
				cy += corners[i].yPos;
			}
			cx /= count;
			cy /= count;
			final float centroidX = cx;
			final float centroidY = cy;
			Arrays.sort(corners, 0, count, new Comparator<ScanPoint>()
			{
				@Override
				public int compare(ScanPoint a, ScanPoint b)
				{
					// Comparing b against a reverses whatever order compareAngle defines.
					return b.compareAngle(a, centroidX, centroidY);
				}
			});
		}
	}
	
	/**
	 * A and C are the corners at the ends of the dragged edge, B and D their other neighbours, and
	 * A2-B2 the edge at its new position. When the new edge meets both lines A-B and C-D, A and C
	 * slide along those lines, so the two adjacent edges keep their direction. Otherwise A and C
	 * take the translated endpoints. Both intersections are computed before A or C change.
	 */
	void adjustNeighbors(ScanPoint A, ScanPoint B, ScanPoint C, ScanPoint D, ScanPoint A2, ScanPoint B2)
	{
		Segment s1 = new Segment(A, B);
		Segment s2 = new Segment(C, D);
		Segment s3 = new Segment(A2, B2);
		float[] test1 = Geometry.intersectWithin(s3, s1, 9999, 9999);
		float[] test2 = Geometry.intersectWithin(s3, s2, 9999, 9999);
		if(test1 != null && test2 != null)
		{
			A.xPos = test1[0];
			A.yPos = test1[1];
			C.xPos = test2[0];
			C.yPos = test2[1];
		}
		else
		{
			A.xPos = A2.xPos;
			A.yPos = A2.yPos;
			C.xPos = B2.xPos;
			C.yPos = B2.yPos;
		}
	}
	
	/**
	 * Returns {index, truncated distance} of the closest non-null point; when every point is null
	 * it returns {0, 9999}.
	 */
	int[] findNearest(float[] touchDown, ScanPoint[] grid)
	{
		int result = 0;
		float test = 9999;
		for(int i = 0; i < grid.length; i++)
		{
			if(grid[i] == null)
				continue;
			float dist = ScanPoint.distance(touchDown[0], touchDown[1], grid[i].xPos, grid[i].yPos);
			if(dist < test)
			{
				test = dist;
				result = i;
			}
		}
		return new int[] {result, (int)test};
	}
	
	/**
	 * Frees the three bitmaps and the crop buffer. viewState 2 keeps onDraw and onTouchEvent from
	 * touching them until a new layout runs.
	 */
	public void release()
	{
		viewState = 2;
		
		if(mSelect != null)
		{
			mSelect.recycle();
			mSelect = null;
		}
		
		if(mCrop != null)
		{
			mCrop.recycle();
			mCrop = null;
		}
		
		if(mPreview != null)
		{
			mPreview.recycle();
			mPreview = null;
		}
		
		// A null buffer makes drawMagnifier return early.
		getCache().cropBuffer = null;
	}
	
	/**
	 * Places a new corner in the first quadrant of the scaled image with no existing corner,
	 * checked as top-right, top-left, bottom-left, bottom-right, at 1/8 or 7/8 of the map size.
	 * Example: scaled 800x600 at offset (100,50) gives top-right (800, 125). Only the leading
	 * non-null corners are counted, and a corner exactly on a centre line counts for no quadrant.
	 */
	public ScanPoint showDefaultCorner()
	{
		// slide corner around a bit
		float[] cornerPoint = {20, 20};
		// quadrant matches
		int a = 0, b = 0, c = 0, d = 0;
		// find an unused map quadrant for the corner
		for(int i = 0; i < corners.length; i++)
		{
			if(corners[i] == null)
				break;
			float lcx = scaledWidth/2 + offsetX;
			float lcy = scaledHeight/2 + offsetY;
			a += corners[i].xPos > lcx && corners[i].yPos < lcy ? 1 : 0;
			b += corners[i].xPos < lcx && corners[i].yPos < lcy ? 1 : 0;
			c += corners[i].xPos < lcx && corners[i].yPos > lcy ? 1 : 0;
			d += corners[i].xPos > lcx && corners[i].yPos > lcy ? 1 : 0;
		}
		if(a == 0)
		{
			cornerPoint[0] = scaledWidth * 0.125f * 7.0f; 
			cornerPoint[1] = scaledHeight * 0.125f * 1.0f;
		}
		else if(b == 0)
		{
			cornerPoint[0] = scaledWidth * 0.125f * 1.0f; 
			cornerPoint[1] = scaledHeight * 0.125f * 1.0f;
		}
		else if(c == 0)
		{
			cornerPoint[0] = scaledWidth * 0.125f * 1.0f; 
			cornerPoint[1] = scaledHeight * 0.125f * 7.0f;
		}
		else if(d == 0)
		{
			cornerPoint[0] = scaledWidth * 0.125f * 7.0f; 
			cornerPoint[1] = scaledHeight * 0.125f * 7.0f;
		}
		else
		{
			// all quadrants used, fall back to top-right
			cornerPoint[0] = scaledWidth * 0.125f * 7.0f; 
			cornerPoint[1] = scaledHeight * 0.125f * 1.0f;
		}
		
		// offset by view map origin
		cornerPoint[0] += offsetX;
		cornerPoint[1] += offsetY;
		// Keeps the default inside the image area; with no layout yet it becomes (0,0).
		clampToBounds(cornerPoint);
		
		return new ScanPoint(cornerPoint[0], cornerPoint[1]);
	}
	
	// render small corner selection indicators
	public void drawSmallHandle(float x, float y, Canvas gc)
	{
		// Small dot, 6 dp radius, for each unselected handle.
		gc.drawCircle(x, y, 6 * screen.density, paint11);
	}
	
	// render crosshair handle
	public void drawCrosshair(float x, float y, Canvas gc)
	{
		// progressive corner angles & offsets
		float arcSize = 50;
		// Four ticks run from gap to length on each axis, and four 50-degree arcs start at 20,
		// 110, 200 and 290 degrees, so each arc sits between two ticks.
		float gap = 6 * screen.density;
		float thickness = 8 * screen.density;
		float length = 12 * screen.density;
		
		// draw rings
		arcRect.set(x - thickness, y - thickness, x + thickness, y + thickness);
		float startAngle = 20;
		gc.drawLine(x - length, y, x - gap, y, paint2);
		gc.drawLine(x + gap, y, x + length, y, paint2);
		gc.drawLine(x, y - length, x, y - gap, paint2);
		gc.drawLine(x, y + length, x, y + gap, paint2);
		gc.drawArc(arcRect, startAngle, arcSize, false, paint2);
		gc.drawArc(arcRect, startAngle + 90, arcSize, false, paint2);
		gc.drawArc(arcRect, startAngle + 90 + 90, arcSize, false, paint2);
		gc.drawArc(arcRect, startAngle + 90 + 90 + 90, arcSize, false, paint2);
	}
	
	// render selection handle
	public void drawHandle(float x, float y, Canvas gc)
	{
		// large circle until fine adjustment starts
		if(touchScale == .75f)
			gc.drawCircle(x, y, 16 * screen.density, paint11);
		else
			drawCrosshair(x, y, gc);
	}
	
	// draw background grid
	public void drawQuad(Canvas gc)
	{
		polypath.reset();
		// Corners must be four non-null, outline-ordered points here; buildHandles and
		// resetCorners keep them so.
		ScanPoint[] grid = makeGridPoints(ScanPoint.interleave(corners));
		polypath.moveTo(grid[0].xPos, grid[0].yPos);
		polypath.lineTo(grid[3].xPos, grid[3].yPos);
		polypath.lineTo(grid[15].xPos, grid[15].yPos);
		polypath.lineTo(grid[12].xPos, grid[12].yPos);
		polypath.lineTo(grid[0].xPos, grid[0].yPos);
		polypath.close();
		// darken the area outside the corners
		polypath.setFillType(Path.FillType.INVERSE_WINDING);
		gc.save();
		//constrain fill to the view map
		gc.clipRect(dstPoints[0], dstPoints[1], dstPoints[4], dstPoints[5]);
		gc.drawPath(polypath, paint8);
		// Back to normal fill type before the outline stroke, since the same path object is
		// reused.
		polypath.setFillType(Path.FillType.WINDING);
		gc.restore();
		gc.drawPath(polypath, paint3);
		polypath.reset();

		// dashed lines at the thirds of the quad
		polypath.moveTo(grid[1].xPos, grid[1].yPos);
		// Joins opposite third-points: 1-13 and 2-14 across one direction, 4-7 and 8-11 across the
		// other.
		polypath.lineTo(grid[13].xPos, grid[13].yPos);
		polypath.moveTo(grid[2].xPos, grid[2].yPos);
		polypath.lineTo(grid[14].xPos, grid[14].yPos);
		polypath.moveTo(grid[4].xPos, grid[4].yPos);
		polypath.lineTo(grid[7].xPos, grid[7].yPos);
		polypath.moveTo(grid[8].xPos, grid[8].yPos);
		polypath.lineTo(grid[11].xPos, grid[11].yPos);
		
		gc.drawPath(polypath, paint7);
	}
	
	// Create magnifier bitmap
	public void drawMagnifier(float x, float y, Canvas gc)
	{
		// draw image pixels in selected region
		if(getCache().cropBuffer == null || mCrop == null || mPreview == null || host.loadBitmap() == null || host.loadBitmap().isRecycled())
			return;
		// check timer
		if(getCache().isDue())
			getCache().updateCrop(x, y);
		else if(getCache().dirty)
			// too soon after the last crop: draw again once it is due
			postInvalidateDelayed(21);
		// draw crop
		cropCanvas.drawColor(Color.BLACK);
		// The black fill first covers any part of mPreview left uncovered after rotating and
		// shifting mCrop.
		cropCanvas.drawBitmap(mCrop, cropMatrix, null);
		// draw preview frame
		gc.drawRect(cropRect, blackPaint);
		// The crop is stretched from cropWidth x cropHeight into the cropSize2 box at the view's
		// top-left.
		gc.drawBitmap(mPreview, null, previewRect, null);
		gc.drawRect(selectRect, paint10);
		// draw crosshair
		drawCrosshair(cropSize2/2 + 4, cropSize2/2 + 4, gc);
	}
	
	// constrain pixel coordinate
	public void clampPoint(ScanPoint m)
	{
		// Same clamping as clampToBounds, written back into the point.
		float[] p = {m.xPos, m.yPos};
		clampToBounds(p);
		m.xPos = p[0];
		m.yPos = p[1];
	}
	
	// constrain pixel coordinates to view map
	public void clampToBounds(float[] point)
	{
		if(dstPoints == null)
		{
			point[0] = 0;
			point[1] = 0;
		}
		else
		{
			// dstPoints holds the image rectangle as top-left, top-right, bottom-right,
			// bottom-left, so indices 0 and 2 bound x and 1 and 5 bound y.
			point[0] = Math.max(point[0], dstPoints[0]);
			point[0] = Math.min(point[0], dstPoints[2]);
			point[1] = Math.max(point[1], dstPoints[1]);
			point[1] = Math.min(point[1], dstPoints[5]);
		}
	}
	
	// create ScanPoint array for rendering & hit-testing
	ScanPoint[] buildHandles()
	{
		// Eight handles: even slots are the corner objects themselves, odd slots new midpoints of
		// each edge, with slot 7 joining corner 3 back to corner 0.
		ScanPoint[] handles = new ScanPoint[corners.length*2];
		
		// add corners to list
		for(int i = 0; i < corners.length; i++)
			handles[i*2] = corners[i];
		
		// fill midpoints
		for(int i = 1; i < handles.length; i += 2)
			handles[i] = ScanPoint.midpoint(handles[i - 1], handles[(i + 1) % handles.length]);
		
		return handles;
	}
	
	// instantiate rendering helper objects
	CornerSelectView(SelectFragment fragment, int rotation, ScanUtils.ScanPaths ctx, FrameLayout frame)
	{
		// Only wiring happens here; sizes depend on the view's measured size, so matrices and
		// bitmaps wait for initLayout on the first draw.
		super(fragment.getContext());
		this.host = fragment;
		this.rotation = rotation;
		this.screen = ctx;

		final LayoutInflater inflater = LayoutInflater.from(this.host.getContext());
		
		// image data
		cropSize = (int)(40 * ctx.density) * 2;
		cropSize2 = (int)(60 * ctx.density) * 2;
		
		if(ScanUtils.isDebug())
		{
			channelId = -1;
			nextChannel();
		}
		
		// allow keyboard focus, enables sound-effects
		setFocusableInTouchMode(true);
		setSoundEffectsEnabled(true);
		
		// use a software layer
		CompatHelper.create().setSoftwareLayer(this);
		
		// init rendering paints
		paint2 = new Paint();
		// Thin green stroke for the crosshair and debug cluster and border lines.
		paint2.setColor(Color.argb(224, 0, 240, 0));
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(1.2f * ctx.density);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStrokeCap(Paint.Cap.ROUND);
		paint2.setStrokeJoin(Paint.Join.ROUND);

		paint3 = new Paint();
		// Thick orange stroke for the quad outline and debug invalid segments.
		paint3.setColor(Color.argb(255, 255, 160, 0));
		paint3.setStrokeWidth(3.125f * ctx.density);
		paint3.setStyle(Paint.Style.STROKE);
		paint3.setAntiAlias(true);
		paint3.setStrokeCap(Paint.Cap.ROUND);
		paint3.setStrokeJoin(Paint.Join.ROUND);

		// red outlines
		paint5 = new Paint();
		paint5.setColor(Color.argb(255, 255, 32, 32));
		paint5.setAntiAlias(true);
		paint5.setStrokeWidth(1.2f * ctx.density);
		paint5.setStyle(Paint.Style.STROKE);
		paint5.setStrokeCap(Paint.Cap.ROUND);
		paint5.setStrokeJoin(Paint.Join.ROUND);
		
		paint6 = new Paint();
		paint6.setColor(Color.argb(255, 255, 32, 32));
		paint6.setStrokeWidth(3.125f * ctx.density);
		paint6.setStyle(Paint.Style.STROKE);
		paint6.setAntiAlias(true);
		paint6.setStrokeCap(Paint.Cap.ROUND);
		paint6.setStrokeJoin(Paint.Join.ROUND);
		
		// dashed grid paint
		pathEffect2 = new DashPathEffect(new float[] { 2 * ctx.density, 6 * ctx.density }, 0);
		paint7 = new Paint();
		paint7.setColor(Color.argb(160, 255, 160, 0));
		paint7.setStrokeWidth(1.5f * ctx.density);
		paint7.setStyle(Paint.Style.STROKE);
		paint7.setAntiAlias(true);
		paint7.setStrokeCap(Paint.Cap.ROUND);
		paint7.setStrokeJoin(Paint.Join.ROUND);
		paint7.setPathEffect(pathEffect2);
		
		// orange outlines
		paint9 = new Paint();
		paint9.setColor(Color.argb(160, 255, 160, 0));
		paint9.setStrokeWidth(1.2f * ctx.density);
		paint9.setStyle(Paint.Style.STROKE);
		paint9.setAntiAlias(true);
		paint9.setStrokeCap(Paint.Cap.ROUND);
		paint9.setStrokeJoin(Paint.Join.ROUND);

		// dim
		paint8 = new Paint();
		paint8.setColor(Color.argb(96, 32, 32, 32));
		paint8.setStrokeWidth(0.0f);
		paint8.setStyle(Paint.Style.FILL);

		// quad-handle fill
		paint11 = new Paint();
		paint11.setColor(Color.argb(160, 255, 160, 0));
		paint11.setAntiAlias(true);
		paint11.setStrokeWidth(1.0f);
		paint11.setStyle(Paint.Style.FILL);
		
		// green dot fill
		paint12 = new Paint();
		paint12.setColor(Color.argb(255, 0, 240, 0));
		paint12.setAntiAlias(true);
		paint12.setStrokeWidth(1.0f);
		paint12.setStyle(Paint.Style.FILL);
		
		// preview border
		paint10 = new Paint();
		paint10.setColor(Color.argb(192, 0, 0, 0));
		paint10.setAntiAlias(true);
		paint10.setStrokeWidth(3 * ctx.density);
		paint10.setStyle(Paint.Style.STROKE);
		paint10.setStrokeCap(Paint.Cap.ROUND);
		paint10.setStrokeJoin(Paint.Join.ROUND);

		// fill parent
		this.setLayoutParams(fullLayout);
		
		// attach to the see-through container of the existing layout
		ViewGroup frame2 = (ViewGroup)frame.findViewById(R.id.seethrough);
		// Any view already in the see-through container is removed before this one is added.
		frame2.removeAllViews();
		frame2.addView(this);
		
		// load overlay layouts
		overlay = (LinearLayout)frame.findViewById(R.id.overlay);
		tools = (LinearLayout)frame.findViewById(R.id.action_custom_select_tools);
		preview = (LinearLayout)inflater.inflate(R.layout.action_custom_preview_flow, null);
		
		// load tool buttons
		zoomIn = (ImageButton)tools.findViewById(R.id.actionbar_select_tools_expand);
		zoomOut = (ImageButton)tools.findViewById(R.id.actionbar_select_tools_collapse);
		checkCyclic = (CheckBox)tools.findViewById(R.id.actionbar_select_tools_cycle);
		
		// configure button states
		setCycleMode(host.getEdgeMode());
		// configure listeners
		checkCyclic.setOnClickListener(this);
		zoomIn.setOnClickListener(this);
		zoomOut.setOnClickListener(this);
		
		// layout is done on first draw
		viewState = 0;
	}
	
	public void initLayout()
	{
		imageToView = new Matrix();
		inverseMatrix = new Matrix();
		
		// cropping magnifier will use pixel colors
		imageWidth = (float)this.host.loadBitmap().getWidth();
		imageHeight = (float)this.host.loadBitmap().getHeight();
		cropWidth = (int)(Math.min((float)cropSize, imageWidth));
		cropHeight = (int)(Math.min((float)cropSize, imageHeight));
		
		// cleanup before recalculating destination points
		if(mSelect != null)
		{
			mSelect.recycle();
			mSelect = null;
		}
		if(mCrop != null)
		{
			mCrop.recycle();
			mCrop = null;
		}
		if(mPreview != null)
		{
			mPreview.recycle();
			mPreview = null;
		}
		getCache().cropBuffer = null;
		
		// suggest some garbage collection
		System.gc();
		
		// Set before the allocations and cleared if any of them throws, so a partial allocation
		// disables only the magnifier.
		ready = true;
		try
		{
			getCache().markDirty();
			getCache().cropBuffer = new int[cropWidth*cropHeight];
			mCrop = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565);
			mPreview = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565);
			cropCanvas = new Canvas(mPreview);
			android.graphics.Canvas tmpCanvas = new Canvas(mCrop);
			tmpCanvas.drawColor(Color.BLACK);
		}
		catch(Throwable oom)
		{
			ready = false;
		}
		
		cropRect = new RectF(5, 5, cropSize2 + 5 - 1, cropSize2 + 5 - 1);
		previewRect = new RectF(5, 5, cropSize2 + 5 - 1, cropSize2 + 5 - 1);
		selectRect = new RectF(4,4, 4 + cropSize2, 4 + cropSize2);
		
		float viewWidth = (float)getWidth()* 1.0f;
		float viewHeight = (float)getHeight()* 1.0f;
		
		// fit map into view bounds
		float centerX = .85f;
		float centerY = .5f;
		float margin = .85f;
		float offsetFactor = 0.9f;
		
		// number of quarter turns
		int uiRotation = rotation/90;
		// Quarter turns from the rotation in degrees: 270 gives 3, and a negative rotation uses
		// its magnitude.
		if(uiRotation < 0)
			uiRotation = -uiRotation;
		uiRotation = uiRotation % 4;
		
		// swap mapWidth/mapHeight and rotate corner points if rotating by 90 or 270
		if(uiRotation == 1 || uiRotation == 3)
		{
			mapWidth = imageHeight;
			mapHeight = imageWidth;
		}
		else
		{
			mapWidth = imageWidth;
			mapHeight = imageHeight;
		}

		// generate source points based on image map size
		float[] srcPointsTemp = new float[] {0, 0, imageWidth, 0, imageWidth, imageHeight, 0, imageHeight};
		srcPoints = new float[8];
		// Image corners TL, TR, BR, BL go to slot (uiRotation + i) % 4. With one quarter turn,
		// image TL lands on the view's top-right slot and BL on its top-left, a clockwise turn.
		for(int i = 0; i < 4; i++)
		{
			srcPoints[(uiRotation * 2) % 8] = srcPointsTemp[i*2]; // i0
			srcPoints[(uiRotation * 2 + 1) % 8] = srcPointsTemp[i*2+1]; // i1
			uiRotation++;
		}
		
		// determine scaling
		float scaleX = viewWidth/mapWidth * margin;
		float scaleY = viewHeight/mapHeight * margin;
		// Fits the map inside 85% of each view side, then shrinks by a further 0.9. Example: view
		// 1080x1920, map 1000x750 gives scale 0.918*0.9 = 0.826 and a scaled map of 826x620.
		float scale = Math.min(scaleX, scaleY) * offsetFactor;
		
		scaledWidth = (mapWidth * scale);
		scaledHeight = (mapHeight * scale);
		
		// center map in surface (already scaled)
		offsetX = (viewWidth - scaledWidth) * centerX;
		offsetY = (viewHeight - scaledHeight) * centerY;
		
		dstPoints = new float[] {
				offsetX, offsetY,
				offsetX + scaledWidth, offsetY,
				offsetX + scaledWidth, offsetY + scaledHeight,
				offsetX + 0, offsetY + scaledHeight
		};

		// initialize transform matrix
		imageToView.setPolyToPoly(srcPoints, 0, dstPoints, 0, srcPoints.length >> 1);

		// calculate inverse matrix for mapping view points to bitmap coordinates
		if(!imageToView.invert(inverseMatrix))
		{
			Toast.makeText(this.host.getContext(), "A matrix arithmetic error occured", Toast.LENGTH_LONG).show();
			host.showOverflowError();
		}
		
		// initialize the quad bounds
		resetCorners();
		
		// recycle then allocate view bitmap 
		mSelect = null;
		try
		{
			mSelect = Bitmap.createBitmap((int)viewWidth, (int)viewHeight, Bitmap.Config.ARGB_8888);
		}
		catch(Throwable oom)
		{
			// handle immediate memory allocation exception
			if(mSelect != null)
			{
				mSelect.recycle();
				mSelect = null;
				System.gc();
			}
		}
		// On failure viewState is left as it was: if it is 0, the next onDraw tries the layout
		// again; if it is 2, nothing is drawn.
		if(mSelect == null)
		{
			ScanUtils.logIfDebug(LOG_TAG, "select view map = " + viewWidth + ", " + viewHeight);
			host.showOverflowError();
		}
		else
		{
			// draw the map, convert coordinates and draw the quad
			drawCropPreview();
			// ready for onDraw
			viewState = 1;
		}
	}
	
	// inflate cropping frame preview
	void drawCropPreview()
	{
		// draw the cropping frame preview
		Canvas tmpCanvas = new Canvas(mSelect);
		
		// The scaled image is rendered once here, so onDraw only has to copy mSelect.
		tmpCanvas.drawBitmap(host.loadBitmap(), imageToView, host.createPaint());
		
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		tmpPaint = null;
	}
	
	// restart layout to redraw the view
	void restartLayout()
	{
		// Drawing and touch stay off until initLayout succeeds and sets viewState back to 1.
		viewState = 2;
		initLayout();
		invalidate();
	}
	
	// hard-reset to corner defaults
	public void resetCorners()
	{
		float[] p = host.getCapturePoints();
		
		// transform corners based on image points
		int count = 0;
		if(p != null && imageToView != null)
		{
			// counts every entry, negative ones included
			for(int j = 0; j < p.length; j++)
				count++;
			// Capture points are used only when there are exactly eight values, four x,y pairs in
			// bitmap pixels, and they are mapped to view coordinates.
			if(count == 8)
			{
				float[] mPts = new float[count];
				for(int k = 0; k < mPts.length; k++)
					mPts[k] = p[k];
				imageToView.mapPoints(mPts);
				// sync with corners array
				for(int k = 0; k < corners.length*2; k += 2)
					corners[k/2] = k + 1 < mPts.length ? new ScanPoint(mPts[k], mPts[k+1]) : null;
			}
		}
		
		// if no cached corners, reinit all corners to defaults
		if(count != 8)
			for(int k = 0; k < corners.length; k++)
				corners[k] = null;
		
		// show default for uninitialized corners
		for(int k = 0; k < corners.length; k++)
			if(corners[k] == null)
				corners[k] = showDefaultCorner();
 
		// quad is created, let user adjust if they need to
		stage = 3;
		
		// re-sort the corner array
		sortCorners();
	}
	
	/**
	 * Requires a prior initLayout and a host capture array holding at least eight floats; the
	 * sorted corners are mapped in place into that array.
	 */
	public void mapCornersToImage()
	{
		//ensure corners are sorted
		sortCorners();
		//save the transformed points back to image coordinates
		inverseMatrix.mapPoints(host.getCapturePoints(), ScanPoint.interleave(corners));
	}
	
	void nextChannel()
	{
		if(host.getImageSource() != null)
		{
			// Advances to the next button id and wraps around; the first call already moves from
			// index 0 to 1.
			Integer[] buttonIds = host.getImageSource().getButtonIds();
			channelIndex++;
			channelIndex = channelIndex % buttonIds.length;
			channelId = buttonIds[channelIndex];
			channelName = host.getImageSource().getLabel(channelId);
		}
	}
	
	public void drawChannelOverlay(Canvas gc)
	{
		if(!ScanUtils.isDebug())
			return;
		
		// draw channel pixels
		ImageSource source = host.getImageSource();
		if(source != null && source.getBitmap() != null)
		{
			// The fixed (500, 75) offset matrix is created lazily and shared with
			// drawOverlayGeometry.
			if(channelMatrix == null)
			{
				channelMatrix = new Matrix();
				channelMatrix.postTranslate(500, 75);
			}
			// draw a pixel buffer as a bitmap
			gc.drawBitmap(source.getBitmap(), channelMatrix, source.getPaint(channelId));
		}
	}
	
	public void drawOverlayGeometry(Canvas gc)
	{
		if(!ScanUtils.isDebug())
			return;

		// draw orange and green cluster segments
		if(channelMatrix == null)
		{
			channelMatrix = new Matrix();
			channelMatrix.postTranslate(500, 75);
		}
		if(this.host.getImageSource() == null || this.host.getImageSource().getTile(channelId) == null)
			return;
		DetectionResult results = this.host.getImageSource().getTile(channelId);
		
		List<Segment> cluster = results.getClusterSegments();
		if(cluster != null && cluster.size() > 0)
		{
			// draw orange lines first
			int countGreen = 0, countOrange = 0;
			// Counting first sizes the two arrays exactly; each segment takes four floats for
			// drawLines.
			for(Segment segment : cluster)
				countGreen += segment.valid ? 1 : 0;
			countOrange = cluster.size() - countGreen;
			
			float[] mOrange = new float[countOrange*4];
			float[] mGreen = new float[countGreen*4];
			
			//flatten xy data
			int i = 0, j = 0;
			for(Segment segment : cluster)
			{
				if(segment.valid)
				{
					mGreen[j++] = segment.startX;
					mGreen[j++] = segment.startY;
					mGreen[j++] = segment.endX;
					mGreen[j++] = segment.endY;
				}
				else
				{
					mOrange[i++] = segment.startX;
					mOrange[i++] = segment.startY;
					mOrange[i++] = segment.endX;
					mOrange[i++] = segment.endY;
				}
			}
			
			channelMatrix.mapPoints(mOrange);
			channelMatrix.mapPoints(mGreen);
			
			// Orange invalid segments are drawn before green valid ones, so green ends up on top.
			gc.drawLines(mOrange, 0, mOrange.length, paint3); // draw cluster
			gc.drawLines(mGreen, 0, mGreen.length, paint2); // draw cluster
		}
		
		// draw green border lines
		List<Segment> border = results.getBorderSegments();
		if(border != null && border.size() > 0)
		{
			float[] mGreen = new float[border.size()*4];
			int i = 0;
			for(Segment segment : border)
			{
				mGreen[i++] = segment.startX;
				mGreen[i++] = segment.startY;
				mGreen[i++] = segment.endX;
				mGreen[i++] = segment.endY;
			}
			channelMatrix.mapPoints(mGreen);
			gc.drawLines(mGreen, 0, mGreen.length, paint2); // draw border
		}
		
		// draw red dots
		float[] mPoints = ScanPoint.toFloats(results.getPoints());
		if(mPoints != null)
		{
			channelMatrix.mapPoints(mPoints);
			gc.drawPoints(mPoints, 0, mPoints.length, paint5);
		}
		
		// draw edge points
		List<ScanPoint> corners = results.getCorners();
		List<ScanPoint> edges = null;
		edges = results.getEdges(true);
		// Green edge points are drawn only when the result also has corners; red ones are drawn
		// regardless.
		if(edges != null && edges.size() > 0 && corners != null && corners.size() > 0)
		{
			float[] mGreen = ScanPoint.toFloats(edges);
			channelMatrix.mapPoints(mGreen);
			
			for(int i = 0; i < mGreen.length; i += 2)
				gc.drawCircle(mGreen[i], mGreen[i+1], 4 * screen.density, paint2);
		}
		edges = results.getEdges(false);
		if(edges != null && edges.size() > 0)
		{
			float[] mRed = ScanPoint.toFloats(edges);
			channelMatrix.mapPoints(mRed);
			
			for(int i = 0; i < mRed.length; i += 2)
				gc.drawCircle(mRed[i], mRed[i+1], 4 * screen.density, paint5);
		}
		
		// draw corners and origin
		if(corners != null && corners.size() > 0)
		{
			float[] m = ScanPoint.toFloats(corners);
			channelMatrix.mapPoints(m);
			
			for(int i = 0; i < m.length; i += 2)
				gc.drawCircle(m[i], m[i+1], 2 * screen.density, paint12);
		}
		
		// always draw aggregate
		ScanPoint center = results.getCenter();
		if(center != null)
		{
			float[] m = ScanPoint.toFloats(new ScanPoint[] { center });
			channelMatrix.mapPoints(m);
			
			gc.drawCircle(m[0], m[1], 4 * screen.density, paint5);
		}
	}
	
	public void setCycleMode(int i)
	{
		// Only mode 1 checks the box; the zoom buttons are visible only while it is checked.
		checkCyclic.setChecked(i == 1);
		
		// show/hide ImageButtons synchronously
		if(checkCyclic.isChecked())
		{
			zoomIn.setVisibility(android.view.View.VISIBLE);
			zoomOut.setVisibility(android.view.View.VISIBLE);
		}
		else
		{
			// hide without freeing up space
			zoomIn.setVisibility(android.view.View.INVISIBLE);
			zoomOut.setVisibility(android.view.View.INVISIBLE);
		}
	}
	
	// ImageButton button press listener
	@Override
	public void onClick(View v)
	{
		// Each control hands off to the host, which owns the edge mode and zoom level.
		if(v == checkCyclic)
			host.toggleEdgeMode();
		else if(v == zoomIn)
			host.resetWithMode(1); //zoom in
		else if(v == zoomOut)
			host.resetWithMode(-1); // zoom out
	}
	
	// render selection view
	@Override
	protected void onDraw(Canvas gc)
	{
		// re-init
		if(viewState == 0)
			initLayout();
 
		// render full view bitmap and existing selected points
		if(viewState == 1 && mSelect != null && !mSelect.isRecycled())
		{
			// paint cropped image and golden border rectangle
			gc.drawBitmap(mSelect, 0, 0, null);
			// render quad and handles
			drawQuad(gc);
			// Edge mode 0 hides all handles and the magnifier; onTouchEvent ignores input in the
			// same mode.
			if(host.getEdgeMode() != 0)
			{
				ScanPoint[] handles = buildHandles();
				for(int k = 0; k < handles.length; k++)
				{
					if(k == selectedIndex && handles[k] != null)
					{
						drawHandle(handles[k].xPos, handles[k].yPos, gc);
						if(ready)
							drawMagnifier(handles[k].xPos, handles[k].yPos, gc);
					}
					else if(handles[k] != null)
					{
						drawSmallHandle(handles[k].xPos, handles[k].yPos, gc);
					}
				}
			}
			
			// debug only: overlay channel bitmap and detection geometry
			if(ScanUtils.isDebug())
			{
				drawChannelOverlay(gc);
				drawOverlayGeometry(gc);
			}
		}
	}

	// handle touch interaction
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Touch works only with handles shown and a finished layout; the method always returns
		// true, so the view keeps receiving the gesture.
		if(host.getEdgeMode() != 0 && viewState == 1)
		{
			boolean update = false;
			ScanPoint[] handles = buildHandles();
			float[] touch = {0,0};
			if(e.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Starts coarse; it switches to fine only when the touch starts close to a handle.
				touchScale = circleScale;
				touchDown[0] = e.getX();
				touchDown[1] = e.getY();
				// find the nearest handle
				int[] nearest = findNearest(touchDown, handles);
				// findNearest only returns indices of non-null handles, or 0, so the bounds check
				// below always passes.
				selectedIndex = nearest[0];
				if(selectedIndex < handles.length && handles[selectedIndex] != null)
				{
					// clear cached points and refresh from quad
					adjacent[0] = new ScanPoint(0,0);
					adjacent[1] = new ScanPoint(0,0);
					adjacent[2] = new ScanPoint(0,0);
					
					adjacent[0].xPos = handles[(selectedIndex - 1 + handles.length) % handles.length].xPos;
					adjacent[0].yPos = handles[(selectedIndex - 1 + handles.length) % handles.length].yPos;
					
					adjacent[1].xPos = handles[selectedIndex].xPos;
					adjacent[1].yPos = handles[selectedIndex].yPos;
					
					adjacent[2].xPos = handles[(selectedIndex + 1) % handles.length].xPos;
					adjacent[2].yPos = handles[(selectedIndex + 1) % handles.length].yPos;
					
					// Within 32 dp of the handle the drag switches to smallScale for fine
					// adjustment, and drawHandle shows the crosshair.
					if(nearest[1] < 32.0f * screen.density)
						touchScale = smallScale;
				}
				else
				{
					// clear cached points
					adjacent[0] = new ScanPoint(0,0);
					adjacent[1] = new ScanPoint(0,0);
					adjacent[2] = new ScanPoint(0,0);
				}
				update = true;
			}
			// ACTION_DOWN also passes through here with a zero delta, so the quad is redrawn
			// immediately with the handle selected.
			if(e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_DOWN)
			{
				touch[0] = e.getX();
				touch[1] = e.getY();
				
				// compute difference and scale
				float dx = (touch[0] - touchDown[0]) * touchScale;
				float dy = (touch[1] - touchDown[1]) * touchScale;
				
				// adjust central handle with constraint
				tmpPoint[0] = adjacent[1].xPos + dx;
				tmpPoint[1] = adjacent[1].yPos + dy;
				
				//restrict to view region
				clampToBounds(tmpPoint);
				
				//check if corner or edge handle
				if(selectedIndex % 2 == 0 && selectedIndex/2 < corners.length)
				{
					corners[selectedIndex/2].xPos = tmpPoint[0];
					corners[selectedIndex/2].yPos = tmpPoint[1];
				}
				// adjust neighbors adjacent to edge point
				else if(selectedIndex/2 < corners.length)
				{
					
					// Corner indices around edge handle 3: A = 1 and B = 2 are the edge's ends, C
					// = 0 and D = 3 the far neighbours, matching adjustNeighbors' A, B, C, D.
					int indexA = wrap(selectedIndex - 1, handles.length)/2;
					int indexB = wrap(selectedIndex + 1, handles.length)/2;
					int indexC = wrap(selectedIndex - 3, handles.length)/2; // far away, adjacent to A
					int indexD = wrap(selectedIndex + 3, handles.length)/2; // far away, adjacent to B
					
					// Both ends of the edge take the same delta from their ACTION_DOWN positions,
					// so the edge moves parallel to itself before adjustNeighbors slides the ends.
					ScanPoint A2 = new ScanPoint(adjacent[0].xPos + dx, adjacent[0].yPos + dy);
					ScanPoint B2 = new ScanPoint(adjacent[2].xPos + dx, adjacent[2].yPos + dy);
					clampPoint(A2);
					clampPoint(B2);
					adjustNeighbors(corners[indexA], corners[indexC], corners[indexB], corners[indexD], A2, B2);
					// constrain neighbors to bounds
					clampPoint(corners[indexA]);
					clampPoint(corners[indexB]);
				}
				update = true;
			}
			// In debug builds each lift cycles the debug overlay to the next channel and logs its
			// diagnostics.
			if(e.getAction() == MotionEvent.ACTION_UP && ScanUtils.isDebug())
			{
				nextChannel();
				ScanUtils.logIfDebug(LOG_TAG, String.format("select view channel = %s", channelName));
				//show diagnostics for current channel
				if(this.host.getImageSource() != null)
					for(String s : this.host.getImageSource().getLog().linesFor(channelId))
						ScanUtils.logIfDebug(LOG_TAG, s);
				update = true;
			}
			if(update)
			{
				invalidate();
				// Marking the magnifier dirty makes the next draw refresh the crop at the handle's
				// new position.
				getCache().markDirty();
			}
		}
		return true;
	}
}
