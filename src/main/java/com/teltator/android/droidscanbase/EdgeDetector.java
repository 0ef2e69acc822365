/*
 * Finds the four corners of a document in a photo. prepare shrinks the bitmap to a square working
 * image and picks two or four colour channels whose centre and border differ most on an 8×8
 * thumbnail. It packs them into the R, G, B and A components of a pixel array. segment then, per
 * channel, computes a histogram trough, walks inward from each border to the first crossing of
 * that trough, and hands the samples to DocumentDetection for line clustering and corner solving;
 * the best scored solution is mapped back to the source bitmap through the inverse matrix. pixels,
 * troughs, ranges, scales and channel ids are filled by prepare or prepareWarped and
 * computeTrough, then read by the scanners, buildMatrix, ColorPass and the ImageSource getters, so
 * prepare must run first.
 */
package com.teltator.android.droidscanbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class EdgeDetector implements ImageSource {

    /**
     * Shared by every instance; segment resets it, and log only records text in debug mode.
     */
    public static final ChannelLog logger = new ChannelLog();

    static final PorterDuff.Mode[] PORTER_MODES = new PorterDuff.Mode[]{
            PorterDuff.Mode.DARKEN,
            PorterDuff.Mode.DST,
            PorterDuff.Mode.DST_ATOP,
            PorterDuff.Mode.DST_IN,
            PorterDuff.Mode.DST_OUT,
            PorterDuff.Mode.DST_OVER,
            PorterDuff.Mode.LIGHTEN,
            PorterDuff.Mode.MULTIPLY,
            PorterDuff.Mode.SCREEN,
            PorterDuff.Mode.SRC,
            PorterDuff.Mode.SRC_ATOP,
            PorterDuff.Mode.SRC_IN,
            PorterDuff.Mode.SRC_OUT,
            PorterDuff.Mode.SRC_OVER,
            PorterDuff.Mode.XOR,
            PorterDuff.Mode.CLEAR
    };

    /**
     * Filtered working bitmap, kept only in debug mode; otherwise it is recycled in prepare and
     * this stays null.
     */
    Bitmap preview;
    /**
     * Side of the square working image; setSize and setSizeFromCorners set both to the same value.
     */
    int width, height;
    /**
     * Row-major ARGB pixels of the working image, index x + y * width, each component carrying one
     * selected channel. Once non-null, prepare and prepareWarped return at once.
     */
    int[] pixels;
    ArrayList<DocumentDetection> channels;
    /**
     * forward maps source bitmap coordinates into the working square; inverse maps found corners
     * back.
     */
    Matrix forward, inverse;
    List<ColorChannels.ChannelStats> stats;
    /**
     * Colour-channel slots from pickChannels, one per output component R, G, B, A; -1 marks an
     * unused component.
     */
    int[] slots;
    /**
     * Button ids of the used components: 1, 2, 3 for R, G, B and 0 for A, in slot order.
     */
    public Integer[] channelIds;
    /**
     * These per-component arrays are indexed by the channelValue code (0 alpha, 1 red, 2 green, 3
     * blue) and filled by computeTrough.
     */
    final long[][] histograms = new long[4][];
    final int[] troughs = new int[4];
    final int[] lowEnds = new int[4];
    final int[] highEnds = new int[4];
    final float[] scales = new float[4];
    final long[][][] scratchHistograms = new long[4][6][];
    final int[][] scratchPeaks = new int[4][6];
    final int[][] scratchLevels = new int[4][6];
    /**
     * Distance between scan lines; replaced by width / 40 when the size is set, so 400 pixels
     * gives 10.
     */
    float sampleSpacing = 7.1f;


    public EdgeDetector() {
    }

    /**
     * Builds count dashes for the text histogram; zero or a negative count gives an empty string.
     */
    private static String dashes(long count) {
        StringBuilder dashes = new StringBuilder();
        while(count-- > 0) {
            dashes.append("-");
        }
        return dashes.toString();
    }

    /**
     * Returns the four document corners in source bitmap coordinates, or an empty list when the
     * best solution scores 0 or less. ed may be a reused detector, but because prepare returns
     * early once pixels exist, a reused instance keeps its first image and size. size is the
     * working square's side, and inset chooses the 1/8 to 7/8 fallback box over the full image
     * rectangle.
     */
    public static List<ScanPoint> segment(
            EdgeDetector ed,
            Bitmap bmp,
            int size,
            boolean inset
    ) {
        if(ed == null) {
            ed = new EdgeDetector();
        }
        ed.prepare(bmp, size);
        ed.channels = new ArrayList<>();
        logger.reset();
        final long t0 = System.currentTimeMillis();
        Log.e("histogram", String.format("starting image segmentation at %s", t0));
        // Each used component is processed on its own; a channel is kept only when its samples
        // form at least two strong clusters.
        for (int i : ed.channelIds) {
            logger.log(i, String.format("starting image segmentation at %s", t0));
            // computeTrough must precede collectSamples, since polarity and the edge scans compare
            // pixels against troughs[i].
            ed.computeTrough(i);
            List<ScanPoint> samples = ed.collectSamples(i);
            logger.log(i, String.format("collected %d samples", samples.size()));
            DocumentDetection detection = new DocumentDetection(i, samples,ed.width, ed.height);
            logger.log(i, String.format("constructed %d error lines", detection.strongClusters.size()));
            logger.log(i, String.format("leaving %d orphan samples", detection.unclustered.size()));
            if(detection.strongClusters != null && detection.strongClusters.size() >= 2) {
                ed.channels.add(detection);
            }
        }
        List<CornerCluster> solutions = new ArrayList<>();
        List<CornerCluster> solutionsPartial = new ArrayList<>();
        // For each kept channel: drop high-scoring lines, merge the rest, keep at most 7, then
        // intersect them into corners.
        for (DocumentDetection d: ed.channels) {
            filterLines(d);
            Cluster.mergeClusters(d.weakClusters, 4);
            logger.log(d.channel, String.format("agglomerated to %d error lines", d.weakClusters.size()));
            limitLines(d, 7);
            solveChannel(d, ed.width, ed.height);
            // Complete solutions win; partial ones with at least two valid corners are held back
            // to be filled in below.
            if(d.solution == null) {
                logger.log(d.channel, String.format("null solution in channel %d", d.channel));
            } else if(d.solution.isComplete()) {
                logger.log(d.channel, String.format("added a solution for channel %d", d.channel));
                solutions.add(d.solution);
            } else if(d.solution.countValidCorners() >= 2) {
                logger.log(d.channel, String.format("added a partial solution for channel %d", d.channel));
                solutionsPartial.add(d.solution);
            }
        }
        // Only when no channel is complete: each partial solution's missing or out-of-image
        // corners are replaced by line-segment end points.
        if(solutions.size() == 0) {
            for(CornerCluster p: solutionsPartial) {
                ArrayList<PointPair>[] lists = new ArrayList[4];
                for(Cluster c: p.detection.weakClusters) {
                    for(ScanPoint pt: Arrays.asList(c.segment.start(), c.segment.end())) {
                        // Each end point is filed by its position around its cluster's center,
                        // shifted by one to index corners.
                        int quad = pt.quadrant(c.center.xPos, c.center.yPos) - 1;
                        int width = p.detection.imageWidth, height = p.detection.imageHeight;
                        // A corner already inside the image is kept, so its quadrant collects no
                        // candidates.
                        if(p.corners[quad] != null && p.corners[quad].getPoint().isWithin(width, height)) {
                            continue;
                        }
                        PointPair pair = new PointPair(pt, c.center, c.getCount());
                        if(lists[quad] == null) {
                            lists[quad] = new ArrayList<>();
                        }
                        lists[quad].add(pair);
                    }

                }
                for(int sq = 0; sq < 4; sq++) {
                    if(lists[sq] != null) {
                        // The first PointPair in its natural order becomes the corner, replacing
                        // any corner that lay outside the image.
                        Collections.sort(lists[sq]);
                        p.corners[sq] = new WeightedEdgeImpl(lists[sq].get(0));
                    }
                }
                // The filled-in solution counts only if all four corners are now set.
                boolean missing = false;
                for (PointSource pointSource : p.corners) {
                    if (pointSource == null) {
                        missing = true;
                        break;
                    }
                }
                if(!missing) {
                    solutions.add(p);
                }

            }

        }
        // Last resort: a fixed box tied to the first kept channel, or to an empty detection when
        // no channel was kept.
        if(solutions.size() == 0) {
            DocumentDetection detection = ed.channels.size() > 0 ? ed.channels.get(0) :
                    new DocumentDetection(0, new ArrayList<ScanPoint>(), ed.width, ed.height);
            PointSource[] corners = new PointSource[4];
            ScanPoint[] pts = inset ?
                    insetCorners(ed.width, ed.height) :
                    fullCorners(ed.width, ed.height);
            for(int pt = 0; pt < pts.length; pt++) {
                corners[pt] = new WeightedEdgeImpl(pts[pt], detection.center);
            }
            solutions.add(new CornerCluster(detection, corners, 2.2f, detection.channel));
        }
        // Each corner's score is read here, so every solution passed on must have all four corners
        // set.
        for(CornerCluster s: solutions) {
            scoreSolution(s);
        }
        // Similar solutions are merged with threshold 1, then the sort order decides which is
        // first; only that one is returned.
        CornerCluster.mergeClusters(solutions, 1);
        Collections.sort(solutions);
        List<ScanPoint> ret = new ArrayList<>();
        if(solutions.size() > 0 &&(solutions.get(0).cost > 0)) {
            // Corners are in working-square coordinates; the inverse matrix maps them back to the
            // source bitmap before they are ordered around their center.
            List<ScanPoint> pts = ScanPoint.mapToList(solutions.get(0).getCorners(), ed.inverse);
            ScanPoint.sortAroundCenter(pts, null);
            ret.addAll(pts);
        }
        for (int i : ed.channelIds) {
            logger.log(i, String.format("completing image segmentation at %s + %s", t0, System.currentTimeMillis() - t0));
        }
        Log.e("histogram", String.format("completing image segmentation at %s + %s", t0, System.currentTimeMillis() - t0));
        return ret;
    }

    /**
     * Stores in cost the sum of getScore over the four corners; segment returns nothing when the
     * winner's total is 0 or less.
     */
    static void scoreSolution(CornerCluster s) {
        s.cost = 0;
        for(PointSource c: s.corners) {
            s.cost += c.getScore();
        }
        logger.log(s.channel, String.format("scored solution in channel %d, with score %8.2f", s.channel, s.cost));
    }

    /**
     * Moves the strong clusters into weakClusters, keeping only those with score at most 25;
     * points of rejected clusters join unclustered so they still count as orphans. strongClusters
     * itself is re-sorted in place by scoreComparator.
     */
    static void filterLines(DocumentDetection d) {
        List<Cluster> s = d.strongClusters;
        List<Cluster> results = new ArrayList<>();
        Collections.sort(s, Cluster.scoreComparator);
        int j = 1;
        for(Cluster s_ : s) {
            logger.log(d.channel, String.format("variance ratio of line %d is %4.2f",  j++, s_.score));
        }
        for(Cluster c: s) {
            if(c.score <= 25.0f) {
                results.add(c);
            } else {
                d.unclustered.addAll(c.points);
            }
        }
        logger.log(d.channel, String.format("filtered to %d error lines", results.size()));
        logger.log(d.channel, String.format("creating %d orphaned samples", d.unclustered.size()));
        d.weakClusters = results;
    }

    /**
     * With more than max clusters, keeps the first max in sizeComparator order: 9 clusters with
     * max 7 keep 7 and move the points of the other 2 into unclustered. With max or fewer, the
     * list and its order are untouched.
     */
    static void limitLines(DocumentDetection d, int max) {
        List<Cluster> results = d.weakClusters;
        if(results.size() > max) {
            List<Cluster> newlySelected = new ArrayList<>();
            Collections.sort(results, Cluster.sizeComparator);
            int i = 0;
            for (Cluster c : results) {
                if (i < max) {
                    newlySelected.add(c);
                    i = i + 1;
                } else {
                    d.unclustered.addAll(c.points);
                }
            }
            results = newlySelected;
        }

        logger.log(d.channel, String.format("limited to %d error lines", results.size()) );
        logger.log(d.channel, String.format("leaving %d orphan samples", d.unclustered.size()));
        d.weakClusters = results;
    }

    /**
     * Only the outer intersections (results[0]) supply corners; a quadrant with none leaves a null
     * corner. solution stays null when there is no outer intersection at all.
     */
    static void solveChannel(DocumentDetection detection, int width, int height) {
        // Reset first, so a channel without outer intersections reports null rather than an older
        // solution.
        detection.solution = null;
        List<Intersection>[] results = Intersection.enumerateIntersections(detection.weakClusters, detection.center, width, height);
        logger.log(detection.channel, String.format("enumerated %d intersections", results[0].size()));
        logger.log(detection.channel, String.format("filtering %d intersections", results[1].size()));
        if(results[0].size() > 0) {
            // pruneTo bounds the outer set to 4 before grouping; each quadrant then takes its
            // first intersection after sorting by BY_SCORE.
            Intersection.pruneTo(results[0], 4);
            logger.log(detection.channel, String.format("agglomerated to %d intersections", results[0].size()));
            PointSource[] corners = new PointSource[4];
            List<List<Intersection>> quads = Intersection.groupByQuadrant(results[0]);
            for(int i = 0; i < 4; i++) {
                if(quads.get(i).size() == 0) {
                    corners[i] = null;
                } else {
                    Collections.sort(quads.get(i), Intersection.BY_SCORE);
                    corners[i] = quads.get(i).get(0);
                }
            }
            detection.outerEdges = results[0];
            detection.innerEdges = results[1];
            detection.solution = new CornerCluster(detection, corners, 2.2f, detection.channel);
        }
    }

    /**
     * The third and fourth lines differ from the first two only by the constants 1 - width and 1 -
     * height, the index of the last column and row; for width 400 the constant is -399.
     */
    public static Line[] buildLines(int width, int height) {
        return new Line[] {
                new Line(1e0f, 0.0f, 0),
                new Line(0.0f, 1e0f, 0),
                new Line(1e0f, 0.0f, 1 - width),
                new Line(0.0f, 1e0f, 1 - height)
        };
    }

    /**
     * Box at 1/8 and 7/8 of each side, ordered top-left, top-right, bottom-right, bottom-left.
     * Integer division rounds the steps down, so 400×300 gives steps 50 and 37 and corners
     * (50,37), (350,37), (350,259), (50,259).
     */
    static ScanPoint[] insetCorners(int width, int height) {
        ScanPoint[] insetPoints = new ScanPoint[4];
        int step_x = width / 8;
        int step_y = height / 8;
        float[] coords = new float[] {
                step_x * 1.0f, 1.0f * step_y,
                step_x * 7.0f, step_y * 1.0f,
                step_x * 7.0f, step_y * 7.0f,
                step_x * 1.0f, step_y * 7.0f
        };
        for(int pt = 0; pt < 4; pt++) {
            insetPoints[pt] = new ScanPoint(coords[2 * pt], coords[2 * pt + 1]);
        }
        return insetPoints;
    }

    /**
     * The image rectangle's own corner pixels in the same clockwise order as insetCorners, using
     * the last indices width - 1 and height - 1.
     */
    static ScanPoint[] fullCorners(int width, int height) {
        return new ScanPoint[] {
          new ScanPoint(0.0f, 0.0f),
          new ScanPoint(width - 1, 0.0f),
          new ScanPoint(width - 1, height - 1),
          new ScanPoint(0.0f, height - 1)
        };
    }

    /**
     * Every unordered pair i < j of 0..count-1; count 4 gives 6 pairs, count 0 or 1 gives none.
     */
    static List<int[]> pairIndices(int count) {
        ArrayList<int[]> pairs = new ArrayList<>();
        for(int i = 0; i < count - 1; i++) {
            for(int j = i + 1; j < count; j++) {
                pairs.add(new int[] { i, j });
            }
        }
        return pairs;
    }

    /**
     * All dimension² index pairs with j varying fastest; SIZE 8 gives the 64 cells of NEIGHBOURS.
     */
    static List<int[]> gridIndices(int dimension) {
        ArrayList<int[]> indices = new ArrayList<>();
        for(int i = 0; i < dimension; i++) {
            for(int j = 0; j < dimension; j++) {
                indices.add(new int[] {i, j });
            }
        }
        return indices;
    }

    /**
     * The threshold is global per component: x and y are ignored and troughs[slot] is returned.
     */
    int troughAt(int x, int y, int slot) {
        return this.troughs[slot];
    }

    int centroid(long[] arr) {
        return centroid(arr, 0, arr.length);
    }

    /**
     * Histogram-weighted mean bin in [start, end), truncated toward zero: bins 10 and 20 with
     * counts 1 and 3 give (10 + 60) / 4 = 17. A range whose counts sum to zero throws
     * ArithmeticException from the long division.
     */
    int centroid(long[] arr, int start, int end) {
        long count = 0, sum = 0;
        for(int i = start; i < end; i++) {
            count += arr[i];
            sum += i * arr[i];
        }
        return (int)(sum / count);
    }

    @Override
    public Bitmap getBitmap() {
        return preview;
    }

    /**
     * Uses component 0's range from computeTrough. The lev terms cancel, leaving an R, G and B
     * offset of 128 * brightness - lev * scl, so out = scl * (in - lev) + 128 * brightness. With
     * low 20, high 240 (scale 1), strength 1 and brightness 1, scl is about 1.09, lev 130 and the
     * offset about -13.8, so 20 maps to about 8 and 240 to about 248.
     */
    public ColorMatrix buildMatrix(float strength, float brightness) {
        ColorMatrix ret = new ColorMatrix();
        float[] arr = ret.getArray();
        float m = this.scales[0];
        float low = this.lowEnds[0], high = this.highEnds[0];
        float lev = (low + high) / 2.0f;
        float gain = 1.0909091f * strength;
        float scl = m * gain;
        // getArray exposes the matrix's own 4×5 array, so these writes change ret; indices 0, 6
        // and 12 are the R, G and B diagonal, 4, 9 and 14 their offsets, and the alpha row stays
        // identity.
        arr[12] = arr[6] = arr[0] = scl;
        arr[14] = arr[9] = arr[4] = lev - (low * m * gain + high * m * gain) / 2.0f + (128.0f - lev) + (128.0f * brightness - 128.0f);
        return ret;
    }

    @Override
    public DetectionResult getTile(int id) {
        // Detections are handed out only in debug mode; id is matched against
        // DocumentDetection.channel, a button id.
        if (!ScanUtils.isDebug()) return null;
        if (channels == null) return null;
        for (DocumentDetection channelh : channels) {
            if (channelh != null && channelh.channel == id) {
                return channelh;
            }
        }
        return null;
    }

    /**
     * Stretches the whole bitmap into a dimness square without keeping the aspect ratio: 800×600
     * into 400 scales x by 0.5 and y by about 0.667. inverse undoes this for the returned corners.
     */
    void setSize(Bitmap bmp, int dimness) {
        this.width = this.height = dimness;
        this.forward = new Matrix();
        forward.postScale(this.width / (float)bmp.getWidth(), this.height / (float)bmp.getHeight());
        this.inverse = new Matrix();
        forward.invert(inverse);
        this.sampleSpacing = this.width / 40.0f;
    }

    /**
     * Maps the quad given as x, y pairs onto the square's corners in the order top-left,
     * top-right, bottom-right, bottom-left; corners.length >> 1 is the point count, so 8 floats
     * give 4 points.
     */
    void setSizeFromCorners(Bitmap bmp, int size, float[] corners) {
        this.width = this.height = size;
        this.forward = new Matrix();
        forward.setPolyToPoly(corners, 0, new float[] {0, 0, width, 0, width, height, 0, height}, 0, corners.length >> 1);
        this.inverse = new Matrix();
        forward.invert(inverse);
        this.sampleSpacing = this.width / 40.0f;
    }

    int iterativeThreshold(long[] hist) {
        // split at the mean of the centroids below and above the current split until it settles
        int median = centroid(hist), prevmed = 0;
        int end = hist.length;
        // Stops once the split moves by at most 1; starting prevmed at 0 forces at least one pass
        // unless the first centroid is 0 or 1.
        while(Math.abs(median - prevmed) > 1) {
            int lfrg = centroid(hist, 0, median);
            int rhfg = centroid(hist, median, end);
            prevmed = median;
            median = (lfrg + rhfg) / 2;
        }
        return median;
    }

    /**
     * Shows one packed component: ids 1, 2 and 3 select red, green and blue, any other id alpha,
     * matching the ids in channelIds.
     */
    @Override
    public Paint getPaint(int id) {
        Paint paint = new Paint();
        float[] yuv;
        switch(id) {
            case 1:
                yuv = ColorFilters.redChannel; break;
            case 2:
                yuv = ColorFilters.greenChannel; break;
            case 3:
                yuv = ColorFilters.blueChannel; break;
            default:
                yuv = ColorFilters.alphaChannel;
        }
        paint.setColorFilter(new ColorMatrixColorFilter(yuv));
        return paint;
    }

    /**
     * Builds pixels once and returns false only if a bitmap cannot be created or drawn, leaving
     * pixels null so a later call tries again. Channel statistics come from the scaled bitmap
     * before filtering, and the colour filter built from them is applied after softening.
     */
    public boolean prepare(Bitmap bmp, int dimness) {
        if(pixels != null) {
            return true;
        }
        setSize(bmp, dimness);
        Bitmap bmp1 = null;
        try {
            bmp1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cnv1 = new Canvas(bmp1);
            cnv1.drawBitmap(bmp, forward, null);
        } catch (Throwable t) {
            if (bmp1 != null) bmp1.recycle();
            return false;
        }
        this.stats = ColorChannels.analyse(bmp1);
        // pickChannels always returns four slots padded with -1; combinedMatrix turns slot k into
        // row k of the output colour matrix.
        this.slots = ColorChannels.pickChannels(stats);
        float[] yuvp = ColorChannels.combinedMatrix(slots);
        // Ids are handed out in component order, one per non-negative slot; pickChannels puts -1
        // only after the used slots, so slots {0, 7, -1, -1} give ids {1, 2}, and channelValue 1
        // then reads red, which carries slot 0.
        Iterator<Integer> ids = Arrays.asList(1, 2, 3, 0).iterator();
        List<Integer> result = new ArrayList<>();
        for(int id: slots) {
            if(id > -1) {
                result.add(ids.next());
            }
        }
        this.channelIds =result.toArray(new Integer[1]);
        // maps the selected channels onto the colour components of the output
        Paint yupaint = new Paint();
        yupaint.setColorFilter(new ColorMatrixColorFilter(yuvp));
        yupaint.setFilterBitmap(true);
        yupaint.setAntiAlias(true);

        // soften the image by scaling it down and back up; the squashed copy and the small one are
        // freed once the softened one exists
        Bitmap small = Bitmap.createScaledBitmap(bmp1, (int)(this.width/1.67f), (int)(this.height/1.67f), true);
        // (int)(400 / 1.67f) is 239, so a 400 square is blurred by passing through a 239 square
        // with filtering on.
        Bitmap scl = Bitmap.createScaledBitmap(
                small,
                this.width, this.height, true);
        small.recycle();
        bmp1.recycle();
        Bitmap bmp3 = null;
        try {
            bmp3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cnv2 = new Canvas(bmp3);
            cnv2.drawBitmap(scl, 0, 0, yupaint);
        } catch(Throwable t) {
            if (bmp3 != null) bmp3.recycle();
            return false;
        }
        if(scl != null) {
            scl.recycle();
        }
        // pixels is set only after every bitmap step succeeded, since its presence is what stops
        // later prepare calls.
        pixels = new int[width * height];
        bmp3.getPixels(pixels, 0, width, 0, 0, width, height);
        if(ScanUtils.isDebug()) {
            preview = bmp3;
        } else {
            if(bmp3 != null) bmp3.recycle();
        }
        return true;
    }

    /**
     * Same early return as prepare. Pixels come from the source warped by the corner quad into the
     * square through ColorFilters.createPaint(2, null), and only component 0 (alpha in
     * channelValue) gets a trough, range and scale, which buildMatrix and ColorPass read. slots
     * and channelIds are not set here.
     */
    public boolean prepareWarped(Bitmap bmp, int dimness, float[] corners) {
        if(pixels != null) {
            return true;
        }
        setSizeFromCorners(bmp, dimness, corners);
        Paint paint = ColorFilters.createPaint(2, null);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        Bitmap bmp1 = null;
        try {
            bmp1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cnv1 = new Canvas(bmp1);
            cnv1.drawBitmap(bmp, forward, paint);
        } catch (Throwable t) {
            if(bmp1 != null) bmp1.recycle();
            return false;
        }
        pixels = new int[width * height];
        bmp1.getPixels(pixels, 0, width, 0, 0, width, height);
        if(ScanUtils.isDebug()) {
            preview = bmp1;
        } else {
            if(bmp1 != null) bmp1.recycle();
        }
        computeTrough(0);
        return true;
    }

    /**
     * Walks up column x2 from height - 3 to just below height / 2 and returns {x2, y} at the first
     * pixel on the non-background side of the trough whose predecessor was on the background side,
     * or null. gnd 0 puts background below the trough: with trough 100, values 40, 45, 180 return
     * the row of 180. Row height - 1 is never read.
     */
    float[] scanBottomEdge(int x2, int gnd, int channel) {
        float[] ret = new float[2];
        int next = height/2;
        boolean end_gnd = gnd == 0;
        int prevpx = channelValue(x2, height - 1 - 1, channel),
                thisx = troughAt(x2, height - 1 - 1, channel);
        for (int y2 = height - 1 - 2; y2 > next; y2--) {
            int thispx = channelValue(x2, y2, channel);
            boolean is_gnd = thispx < thisx;
            boolean was_gnd = prevpx < thisx;
            if (end_gnd != is_gnd) {
                if (end_gnd == was_gnd) {
                    ret[1] = y2;
                    ret[0] = x2;
                    return ret;
                }
            }
            prevpx = thispx;
        }
        return null;
    }

    @Override
    public Integer[] getButtonIds() {
        return this.channelIds;
    }

    @Override
    public ChannelLog getLog() {
        return logger;
    }

    /**
     * Name of the colour slot behind a button id, via slotFor; a -1 slot gives "?".
     */
    @Override
    public String getLabel(int id) {
        return ColorChannels.channelName(slotFor(id));
    }

    /**
     * Same crossing rule along row y2, from x = 2 rightwards to width / 2, with column 1 as the
     * first previous pixel and column 0 unread; returns {x, y2} or null.
     */
    float[] scanLeftEdge(int y2, int gnd, int channel) {
        float[] ret = new float[2];
        int next = width/2;
        boolean end_gnd = gnd == 0;
        int prevpx = channelValue(1, y2, channel),
                thisx = troughAt(1, y2, channel);
        for (int x2 = 2; x2 < next; x2++) {
            int thispx = channelValue(x2, y2, channel);
            boolean is_gnd = thispx < thisx;
            boolean was_gnd = prevpx < thisx;
            if (end_gnd != is_gnd) {
                if (end_gnd == was_gnd) {
                    ret[0] = x2;
                    ret[1] = y2;
                    return ret;
                }
            }
            prevpx = thispx;
        }
        return null;
    }

    /**
     * Row y2 from width - 3 leftwards to just past width / 2, starting from column width - 2; same
     * crossing rule and {x, y2} result.
     */
    float[] scanRightEdge(int y2, int gnd, int channel) {
        float[] ret = new float[2];
        int next = width/2;
        boolean end_gnd = gnd == 0;
        int prevpx = channelValue(width - 1 - 1, y2, channel),
                thisx = troughAt(width - 1 - 1, y2, channel);
        for (int x2 = width - 1 - 2; x2 > next; x2--) {
            int thispx = channelValue(x2, y2, channel);
            boolean is_gnd = thispx < thisx;
            boolean was_gnd = prevpx < thisx;
            if (end_gnd != is_gnd) {
                if (end_gnd == was_gnd) {
                    ret[0] = x2;
                    ret[1] = y2;
                    return ret;
                }
            }
            prevpx = thispx;
        }
        return null;
    }

    /**
     * Column x2 from y = 2 downwards to height / 2, starting from row 1; returns {x2, y} of the
     * first crossing or null.
     */
    float[] scanTopEdge(int x2, int gnd, int channel) {
        float[] ret = new float[2];
        int next = height/2;
        boolean end_gnd = gnd == 0;
        int prevpx = channelValue(x2, 1, channel),
                thisx = troughAt(x2, 1, channel);
        for (int y2 = 2; y2 < next; y2++) {
            int thispx = channelValue(x2, y2, channel);
            boolean is_gnd = thispx < thisx;
            boolean was_gnd = prevpx < thisx;
            if (end_gnd != is_gnd) {
                if (end_gnd == was_gnd) {
                    ret[1] = y2;
                    ret[0] = x2;
                    return ret;
                }
            }
            prevpx = thispx;
        }
        return null;
    }

    // maps a button id to the selected colour channel
    int slotFor(int slot) {
        // Inverts prepare's id assignment: id 1 gives slots[0], 2 slots[1], 3 slots[2] and 0
        // slots[3], each index clamped to the last slot; any other id gives 0.
        int limit = slots.length - 1;
        switch (slot) {
            case 0: return slots[(3 <= limit) ? 3 : limit];
            case 1: return slots[0];
            case 2: return slots[(1 <= limit) ? 1 : limit];
            case 3: return slots[(2 <= limit) ? 2 : limit];
            default: return 0;
        }
    }

    /**
     * Reads one packed component at (x2, y2) with no bounds check, so callers keep 0 ≤ x2 < width
     * and 0 ≤ y2 < height; codes 0 to 2 read alpha, red and green, anything else blue.
     */
    int channelValue(int x2, int y2, int channel) {
        int offset = x2 + y2 * width;
        int color = pixels[offset];
        switch(channel) {
            case 0:
                return Color.alpha(color);
            case 1:
                return Color.red(color);
            case 2:
                return Color.green(color);
            default:
                return Color.blue(color);
        }
    }

    int polarity(int bndches) {
        // 0 if the background is darker than the document, else 1;
        // taken from the channel stats or, failing those, from samples
        // 10 pixels inside each border compared with the trough
        boolean polarity;
        ColorChannels.ChannelStats stat = ColorChannels.findStat(stats, slotFor(bndches));
        if(stat != null) {
            // Background is darker when the thumbnail's outer-ring mean is below its centre mean.
            polarity = stat.meanOut < stat.meanIn;
        } else {
            List<Integer> vals = new ArrayList<>();
            int xstep = width / 8;
            int ystep = height / 8;
            int[] xs = new int[] { xstep * 2, xstep * 3, xstep * 4, xstep * 5 };
            int[] ys = new int[] { ystep * 2, ystep * 3, ystep * 4, ystep * 5 };
            for(int xp: xs) {
                vals.add(channelValue(xp, 10, bndches));
                vals.add(channelValue(xp, height - 1 - 10, bndches));
            }
            for(int yp: ys) {
                vals.add(channelValue(10, yp, bndches));
                vals.add(channelValue(width - 1 - 10, yp, bndches));
            }
            Collections.sort(vals);
            int sum = 0, count = 0;
            for(int i = 0; i < vals.size(); i++) {
                sum += vals.get(i);
                count++;
            }
            // Integer mean of the 16 border samples, compared with the component's global trough.
            int color = sum / count;
            polarity = color < troughAt(width / 2, height / 2, bndches);
        }
        return polarity ? 0 : 1;
    }

    /**
     * Fills lowEnds, highEnds, scales, histograms and troughs for one component from a 256-bin
     * histogram of all pixels. A bin counts as occupied above 1/8 of the average count: a 400
     * square averages 625 per bin, so the cut-off is 78.125.
     */
    public void computeTrough(int channel) {
        long[] hist = new long[256];
        float mean = width * height / (float)hist.length;
        for(int i = 0; i < hist.length; i++) {
            hist[i] = 0;
        }
        for(int x2 = 0; x2 < width; x2++) {
            for(int y2 = 0; y2 < height; y2++) {
                int c = channelValue(x2, y2, channel);
                hist[c]++;
            }
        }
        int start;
        // lowEnd is the first occupied bin below 128, or 128 if none; highEnd is the last occupied
        // bin from 255 down to max(lowEnd, 128), or one below that limit when none is found.
        for(start = 0; start < hist.length / 2; start++) {
            if(hist[start] > mean * 0.125f) {
                break;
            }
        }
        this.lowEnds[channel] = start;
        int finish;
        for(finish = hist.length - 1; finish >= Math.max(lowEnds[channel], hist.length / 2); finish--) {
            if(hist[finish] > mean * 0.125f) {
                break;
            }
        }
        this.highEnds[channel] = finish;
        // span is at least 1, so the scale stays finite; low 30 and high 250 give span 220 and
        // scale 1.0.
        float span = Math.max(1.0f, this.highEnds[channel] - this.lowEnds[channel]);
        this.scales[channel] = 220.0f / span;
        this.histograms[channel] = hist;
        for (int i = 0; i < hist.length; i++) {
            long val = hist[i];
            // One log line per bin, with a dash per 16 pixels.
            logger.log(channel, String.format("%d %s", i, dashes(val >> 4)));
        }
        int methodChoice = 1;
        float section = (this.highEnds[channel] - this.lowEnds[channel]) / 8.0f;
        logger.log(channel, String.format("calling method %d with lower end = %d, upper end = %d",
                methodChoice,
                this.lowEnds[channel],
                this.highEnds[channel]));
        // methodChoice is fixed at 1: the trough comes from LumaSample.lumaMode over [low, high],
        // or, when that returns -1, low plus a quarter of the span; low 30 and high 250 give
        // section 27.5 and trough 85.
        switch (methodChoice) {
            case 0:
                this.troughs[channel] = (int) (section * 2) + this.lowEnds[channel];
                break;
            case 1:
                int level = (int) LumaSample.lumaMode(this.histograms[channel], channel, this.lowEnds[channel], this.highEnds[channel]);
                this.troughs[channel] = level == -1 ? (int) (section * 2) + this.lowEnds[channel] : level;
                break;
            case 2:
                this.troughs[channel] = iterativeThreshold(this.histograms[channel]);
                break;
            case 3:
                List<Integer> special = Arrays.asList(7, 8);
                int slot = slotFor(channel);
                ColorChannels.ChannelStats stat = ColorChannels.findStat(stats, slot);
                if(stat == null || !special.contains(slot)) {
                    this.troughs[channel] = (int)LumaSample.lumaMode(
                            this.histograms[channel],
                            channel,
                            this.lowEnds[channel],
                            this.highEnds[channel]);
                } else {
                    this.troughs[channel] = (int)((stat.meanIn + stat.meanOut) / 2);
                }
                break;
        }
        logger.log(channel, String.format("trough = %d for slot %d", this.troughs[channel], channel));
    }

    /**
     * Gathers edge crossings for one component: 39 columns scanned from the top and from the
     * bottom, and height / spacing - 1 rows from each side, positions truncated to ints. With
     * spacing width / 40 on a square both counts are 39, 10 apart for a 400 square. index tags the
     * side: 1 top, 3 bottom, 2 left, 0 right.
     */
    List<ScanPoint> collectSamples(int bnd) {
        float deltax = sampleSpacing;
        int densityy = (int)(height / deltax);
        int densityx = 40;
        float deltay = deltax;
        // One polarity fixes which side of the trough counts as background for all four scans.
        int gnd = polarity(bnd);
        List<ScanPoint> from_this, from_all = new ArrayList<>();
        from_this = new ArrayList<>();
        logger.log(bnd, String.format("collecting samples in channel %d; densityx = %d, densityy = %d, deltax = %f, deltay = %f, gnd = %d",
                bnd, densityx, densityy, deltax, deltay, gnd));
        // select a set of tests on each of the four sides
        // top edge
        from_this.clear();
        for(int i = 1; i < densityx; i++) {
            float[] p;
            if((p = scanTopEdge((int)(i * deltax), gnd, bnd)) != null) {
                ScanPoint pt = new ScanPoint(p);
                pt.index = 1;
                from_this.add(pt);
            }
        }
        from_all.addAll(from_this);
        // bottom edge
        from_this.clear();
        for(int i = 1; i < densityx; i++) {
            float[] p;
            if((p = scanBottomEdge((int)(i * deltax), gnd, bnd)) != null) {
                ScanPoint pt = new ScanPoint(p);
                pt.index = 3;
                from_this.add(pt);
            }
        }
        from_all.addAll(from_this);
        // left edge
        from_this.clear();
        for(int i = 1; i < densityy; i++) {
            float[] p;
            if((p = scanLeftEdge((int)(i * deltay), gnd, bnd)) != null) {
                ScanPoint pt = new ScanPoint(p);
                pt.index = 2;
                from_this.add(pt);
            }
        }
        from_all.addAll(from_this);
        // right edge
        from_this.clear();
        for(int i = 1; i < densityy; i++) {
            float[] p;
            if((p = scanRightEdge((int)(i * deltay), gnd, bnd)) != null) {
                ScanPoint pt = new ScanPoint(p);
                pt.index = 0;
                from_this.add(pt);
            }
        }
        from_all.addAll(from_this);
        return from_all;
    }

    /**
     * Per-channel debug text, four lists after reset, one per component code. reset must run
     * before any debug logging, since lines starts empty and log indexes it directly.
     */
    static class ChannelLog {
        final List<List<String>> lines = new ArrayList<>();
        int current = 0;

        /**
         * A positive id returns that channel's lines; 0 or a negative id returns the last channel
         * logged to, so channel 0's list is reachable only while it is current.
         */
        List<String> linesFor(int i) {
            return i > 0 ? lines.get(i) : lines.get(current);
        }

        public void reset() {
            lines.clear();
            for(int i = 0; i < 4; i++) {
                lines.add(new ArrayList<String>());
            }
        }

        /**
         * Outside debug mode nothing is stored and current is unchanged; a negative id appends to
         * the current channel.
         */
        public void log(int i, String msg) {
            if(ScanUtils.isDebug()) {
                if(i < 0) {
                    i = current;
                }
                current = i;
                lines.get(i).add(msg + "\n");
            }
        }
    }

    /**
     * Scores the candidate slots on an 8×8 thumbnail by how much the centre block differs from the
     * outer ring, and builds the matrices that pack chosen slots into pixel components.
     */
    static class ColorChannels {
        /**
         * Each array is one colour-matrix row, weights for R, G, B, A plus a constant offset;
         * MATRICES is indexed by the slot numbers channelName labels.
         */
        static final float[] RED = new float[] {
                1f, 0f, 0f, 0f, 0f,
        };
        static final float[] GREEN = new float[] {
                0f, 1f, 0f, 0f, 0f,
        };
        static final float[] BLUE = new float[] {
                0f, 0f, 1f, 0f, 0f,
        };
        static final float[] GRAY = new float[] {
                0.31f, 0.61f, 0.08f, 0f, 0f
        };
        static final float[] LUMA = new float[]{
                0.299f, 0.587f, 0.114f, 0f, 0
        };
        static final float[] CB = new float[] {
                -0.168f, -0.331f, 0.5f, 0f, 0
        };
        static final float[] CR = new float[] {
                0.5f, -0.419f, -0.0813f, 0f, 0
        };
        /**
         * The offset variants add 128 so negative chroma values are not clamped to 0 in an 8-bit
         * component.
         */
        static final float[] CB_OFFSET = new float[] {
                -0.168f, -0.331f, 0.5f, 0f, 128f
        };
        static final float[] CR_OFFSET = new float[] {
                0.5f, -0.419f, -0.0813f, 0f, 128f
        };
        static final float[][] MATRICES = new float[][] {
                RED, GREEN, BLUE, GRAY, LUMA, CB, CR, CB_OFFSET, CR_OFFSET,
        };
        /**
         * Used by pickChannels: RGB or gray needs diff above 40, chroma needs diff above 5 and
         * varOut below 10.
         */
        static final float DIFF_THRESHOLD = 40.0f;
        static final float VAR_FACTOR = 10;
        static final float CHROMA_THRESHOLD = 5;
        static final int SIZE = 8;
        static final List<int[]> NEIGHBOURS = gridIndices(SIZE);
        List<int[]> tiles;
        // 1 for the inner cells, -1 for the outermost ring, 0 for the ring between
        static int cellClass(int x_pos, int y_pos) {
            // On the 8×8 grid that gives 16 inner cells (indices 2 to 5), 20 in the middle ring
            // and 28 in the outer ring.
            if(x_pos <= 1 || x_pos >= SIZE - 2 || y_pos <= 1 || y_pos >= SIZE - 2) {
                if(x_pos == 0 || y_pos == 0 || x_pos == SIZE - 1 || y_pos == SIZE - 1)
                    return -1;
                return 0;
            }
            return 1;
        }
        List<ChannelStats> stats;
        /**
         * Candidate slots in order; loadTiles packs them four per thumbnail and sample locates a
         * slot by its position here.
         */
        List<Integer> channelOrder = Arrays.asList(0, 1, 2, 3, 7, 8);

        /**
         * Linear search by slot; null when absent, as for -1.
         */
        static ChannelStats findStat(List<ChannelStats> stats, int slot) {
            for(ChannelStats s: stats) {
                if(s.channel == slot) {
                    return s;
                }
            }
            return null;
        }

        static String channelName(int index) {
            switch (index) {
                case 0:
                    return "RED";
                case 1:
                    return "GREEN";
                case 2:
                    return "BLUE";
                case 3:
                    return "GRAY";
                case 4:
                    return "Y";
                case 5:
                    return "U";
                case 6:
                    return "V";
                case 7:
                    return "U_";
                case 8:
                    return "V_";
                default:
                    return "?";
            }
        }

        /**
         * Concatenates the MATRICES rows of the given slots into a 20-float colour matrix, so
         * exactly four slots are expected; a -1 slot becomes the RED row.
         */
        static float[] combinedMatrix(int[] slots) {
            float[] arr = new float[20];
            int pos = 0;
            for(int i: slots) {
                if(i == -1) {
                    i = 0;
                }
                for (float c : MATRICES[i]) {
                    arr[pos++] = c;
                }
            }
            return arr;
        }

        static int[] pickChannels(List<ChannelStats> stats) {
            // take the first RGB/gray channel with a strong inside/outside difference
            // and the first chroma channel with a clear difference and a quiet outside;
            // GRAY fills in when only one of them is found.
            List<Integer> rgb = Arrays.asList(0, 1, 2, 3), uv = Arrays.asList(7, 8);
            ChannelStats pref = null, aux = null;
            for(ChannelStats stat: stats) {
                ScanUtils.logIfDebug("channel stats", stat.toString());
                if (rgb.contains(stat.channel))
                    if (pref == null)
                        if (stat.diff > DIFF_THRESHOLD)
                            pref = stat;
                            if (uv.contains(stat.channel))
                                if (aux == null)
                                    if (stat.diff > CHROMA_THRESHOLD && stat.varOut < VAR_FACTOR)
                                        aux = stat;
                }
            // Always four entries with a usable slot first: the chosen pair plus -1 padding, a
            // single choice paired with GRAY (3), or slots 2, 3, 7, 8 when nothing qualifies.
            return (pref != null && aux != null) ? new int[]{pref.channel, aux.channel, -1, -1} :
                    (pref != null ? new int[]{pref.channel, 3, -1, -1} :
                     (aux != null ? new int[]{aux.channel, 3, -1, -1} :
                      new int[] {2, 3, 7, 8}));
        }

        /**
         * Returns stats for all six candidate slots sorted by falling diff, so pickChannels meets
         * the strongest contrast first.
         */
        static List<ChannelStats> analyse(Bitmap bmp) {
            ColorChannels obj = new ColorChannels();
            obj.loadTiles(bmp);
            obj.stats = new ArrayList<>();

            for(int id: obj.channelOrder) {
                ChannelStats stat = new ChannelStats(id);
                stat.measure(obj);
                obj.stats.add(stat);
            }
            Collections.sort(obj.stats);
            return obj.stats;
        }

        /**
         * Slot 7 sits at position 4, so it reads thumbnail 1, component 0 (red); slots 0 to 3 read
         * thumbnail 0 in R, G, B, A order. Component codes here run 0 red to 3 alpha, unlike
         * channelValue.
         */
        int sample(int slot, int x, int y) {
            int index = channelOrder.indexOf(slot), channel = index % 4;
            int tile = (index - channel) / 4;
            int color = tiles.get(tile)[x + y * SIZE];
            switch(channel) {
                case 0:
                    return Color.red(color);
                case 1:
                    return Color.green(color);
                case 2:
                    return Color.blue(color);
                default:
                    return Color.alpha(color);
            }
        }

        /**
         * Renders the bitmap into 8×8 thumbnails through combined matrices of up to four slots
         * each; six slots give two thumbnails, the second padded with -1, which combinedMatrix
         * turns into RED rows.
         */
        void loadTiles(Bitmap bmp1) {
            tiles = new ArrayList<>();
            float ratio = SIZE / (float) bmp1.getWidth();
            float thisy = SIZE / (float) bmp1.getHeight();
            Matrix fwd = new Matrix();
            fwd.setScale(ratio, thisy);
            int step = 4;
            int[] spec = new int[] {-1, -1, -1, -1};
            Iterator<Integer> iter = channelOrder.iterator();
            int p = 0;
            do {
                spec[p++] = iter.next();
                // spec is filled until it holds four slots or the list runs out; only then is a
                // thumbnail drawn.
                if (p != step && iter.hasNext())
                    continue;
                Paint paint = new Paint();
                float[] arr = combinedMatrix(spec);
                paint.setColorFilter(new ColorMatrixColorFilter(arr));
                Bitmap thumb = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(thumb);
                cnv.drawBitmap(bmp1, fwd, paint);
                tiles.add(new int[SIZE * SIZE]);
                thumb.getPixels(tiles.get(tiles.size() - 1), 0, SIZE, 0, 0, SIZE, SIZE);
                thumb.recycle();
                spec = new int[]{-1, -1, -1, -1};
                p = 0;
            } while (iter.hasNext());
        }

        static class ChannelStats implements Comparable {
            int channel;
            float meanIn, meanOut, varIn, varOut, diff;
            int inCount, outCount;

            public ChannelStats(int chan) {
                channel = chan;
            }

            /**
             * Averages the slot's value over the inner and outer cells, skipping the middle ring.
             * varIn and varOut are the square root of the summed squared deviations divided by the
             * cell count: outer deviations summing to 2800 give sqrt(2800) / 28 ≈ 1.89.
             */
            void measure(ColorChannels stats) {
                int slot = channel;
                for(int[] xy: NEIGHBOURS) {
                    switch(cellClass(xy[0], xy[1])) {
                        case -1:
                            meanOut += stats.sample(slot, xy[0], xy[1]);
                            outCount++;
                            break;
                        case 1:
                            meanIn += stats.sample(slot, xy[0], xy[1]);
                            inCount++;
                            break;
                    }
                }
                meanIn /= inCount;
                meanOut /= outCount;
                diff = Math.abs(meanIn - meanOut);
                for(int[] xy: NEIGHBOURS) {
                    switch(cellClass(xy[0], xy[1])) {
                        case -1:
                            varOut += Math.pow(meanOut - stats.sample(slot, xy[0], xy[1]), 2);
                            break;
                        case 1:
                            varIn += Math.pow(meanIn - stats.sample(slot, xy[0], xy[1]), 2);
                            break;
                    }
                }
                varIn = (float)Math.sqrt(varIn)/inCount;
                varOut = (float)Math.sqrt(varOut)/outCount;
            }

            @Override
            public int compareTo(Object o) {
                // Reversed arguments put the larger diff first.
                return Float.compare(((ChannelStats)o).diff, diff);
            }

            @Override
            public String toString() {
                return String.format(Locale.getDefault(),
                        "stats for channel %s: in = %f, out = %f, variance in = %f, variance out = %f, diff = %f",
                        ColorChannels.channelName(channel), meanIn, meanOut, varIn, varOut, diff);
            }
        }


    }

    /**
     * Builds a display Paint from a mode and the detector's component-0 range and trough;
     * configure must run before apply so the grayscale and desaturate matrices exist for modes 3
     * and 2.
     */
    static class ColorPass {
        int mode;
        ColorMatrix invert = new ColorMatrix(ColorFilters.invertLuma);
        ColorMatrix desaturate, grayscale;
        Paint paint, fillPaint;
        ColorMatrix matrix;
        float contrast, brightness;
        float strength;
        int fillColor;

        public void configure(int mode, float contrast, float brightness, float strength) {
            this.mode = mode;
            this.contrast = contrast;
            this.brightness = brightness;
            this.strength = strength;
            // matrix helpers
            if (desaturate == null) {
                desaturate = new ColorMatrix();
                desaturate.setSaturation(0.0f);
            }
            if (grayscale == null) {
                grayscale = new ColorMatrix(ColorFilters.grayscaleLuma);
            }
        }

        /**
         * Modes 0 to 3 each set a matrix and a white fill colour; any other mode keeps the
         * previous matrix and fill colour.
         */
        public void apply(EdgeDetector detector) {
            paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            int color = fillColor;
            switch (mode) {
                case 3: // field correction
                    // The subtracted level is 0.8 × trough × strength, capped at 128; trough 100
                    // with strength 1 gives 80.
                    float f = detector.troughs[0] * .8f;
                    float elim = Math.min(f * strength, 128);
                    float[] contrastNeutral = ColorFilters.contrastNeutral;
                    // This writes into the shared ColorFilters.contrastNeutral array itself, so
                    // the offsets stay there for every later user of that array.
                    contrastNeutral[9] = contrastNeutral[14] = contrastNeutral[4] = 0 - elim;
                    ColorMatrix filter = new ColorMatrix(contrastNeutral);
                    filter.postConcat(new ColorMatrix(ColorFilters.maxScale));
                    // preConcat makes grayscale act first on the input, then the offset matrix,
                    // then maxScale.
                    filter.preConcat(grayscale);
                    matrix = filter;
                    color = Color.WHITE;

                    break;
                case 0: // contrast
                    matrix = detector.buildMatrix(contrast, brightness);
                    color = Color.WHITE;
                    break;
                case 2: // desaturate
                    matrix = detector.buildMatrix(contrast, brightness);
                    matrix.postConcat(desaturate);
                    color = Color.WHITE;
                    break;
                case 1:
                    // With SRC_ATOP the drawn colour lands only where the destination already has
                    // coverage, keeping the destination's alpha.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    matrix = detector.buildMatrix(contrast, brightness);
                    for (int i = 0; i < 2; i++) {
                        matrix.postConcat(invert);
                    }
                    color = Color.WHITE;
                    break;
                default:
                    break;
            }
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            fillColor = color;
            fillPaint = new Paint();
            fillPaint.setColor(fillColor);
        }
    }
}
