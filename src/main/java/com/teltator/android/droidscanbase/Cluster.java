/*
 * Groups scan points lying near one straight line and fits a line and a segment through them.
 * addPoint accepts the first two points freely and later ones only within tolerance of the current
 * fit; addPoint and absorb mark the fit stale, and getLine refits lazily. refit sorts the points
 * around the shared center and picks an end pair. It then rotates the points into that pair's
 * frame and maps the centerline of their bounding box back as the fitted line. mergeClusters joins
 * the pair of clusters whose lines make the smallest angle.
 */
package com.teltator.android.droidscanbase;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Cluster implements Comparable<Object> {

    private boolean dirty;
    /**
     * Maximum perpendicular distance from the fitted line at which fitsPoint still accepts a new
     * point.
     */
    final float tolerance;
    /**
     * Null while fewer than two points are held, since refit builds no line for them.
     */
    private Line fitLine;

    final Matrix rotation = new Matrix();

    final Matrix inverseRotation = new Matrix();

    int seedIndex;
    
    final ScanPoint center;
    Segment segment;
    /**
     * Cached by compareByScore on first use; addPoint and absorb do not clear it.
     */
    Float score;
    
    final ArrayList<ScanPoint> points = new ArrayList<ScanPoint>();
    final ArrayList<Intersection> candidates = new ArrayList<Intersection>();

    public Cluster(float tolerance, ScanPoint center) {
        this.tolerance = tolerance;
        this.center = center;
        this.fitLine = null;
        this.segment = null;
        this.score = null;
        this.seedIndex = 0;
        this.dirty = true;
    }

    /**
     * Returns at most two bounding-box corners that exactly equal an input point, tested as (min
     * x, min y), (min x, max y), (max x, min y), (max x, max y). For (0,0), (5,5), (2,3) the first
     * and last corners match, giving (0,0) and (5,5).
     */
    static ArrayList<ScanPoint> cornerPoints(ArrayList<ScanPoint> points) {
        ArrayList<ScanPoint> cornerLine = new ArrayList<ScanPoint>();

        // find the bounding box of the points
        float leftmost = Float.MAX_VALUE;
        float rightmost = -1;
        float topmost = Float.MAX_VALUE;
        float bottommost = -1;
        for (ScanPoint pt : points) {

            if (pt.xPos < leftmost)
                leftmost = pt.xPos;

            if (pt.yPos < topmost)
                topmost = pt.yPos;

            if (pt.xPos > rightmost)
                rightmost = pt.xPos;

            if (pt.yPos > bottommost)
                bottommost = pt.yPos;
        }
        ScanPoint[] corners = new ScanPoint[] { new ScanPoint(leftmost, topmost),
                new ScanPoint(leftmost, bottommost), new ScanPoint(rightmost, topmost),
                new ScanPoint(rightmost, bottommost) };

        // keep up to two bounding box corners that are actual points
        for (ScanPoint corner : corners) {

            for (ScanPoint pt : points) {
                if (corner.xPos == pt.xPos && corner.yPos == pt.yPos) {
                    cornerLine.add(corner);
                    break;
                }
            }

            if (cornerLine.size() == 2)
                break;
        }

        return cornerLine;
    }

    /**
     * Each pass takes the pair from EdgeDetector.pairIndices whose lines make the smallest angle,
     * seen from the first cluster's center, and folds the smaller cluster into the larger. It
     * stops at targetCount or when no angle is below 2.2. Every cluster needs two or more points,
     * since getLine is called on each.
     */
    static void mergeClusters(List<Cluster> clusters, int targetCount) {
        boolean merged = true;
        while (clusters.size() > targetCount && merged) {
            Cluster these = null;
            Cluster those = null;
            merged = false;
            float maxAngle = 2.2f;
            List<int[]> combos = EdgeDetector.pairIndices(clusters.size());
            for (int[] combo : combos) {
                Cluster c1 = clusters.get(combo[0]);
                Cluster c2 = clusters.get(combo[1]);
                // test if c2 is to be merged with c1
                float test = Geometry.angleBetweenLines(c1.getLine(), c2.getLine(), c1.center);
                if (test < maxAngle) {
                    these = c1;
                    those = c2;
                    maxAngle = test;
                }
            }

            if (these != null && those != null && maxAngle < 2.2f) {
                // On equal sizes the first of the pair is absorbed into the second; the loser
                // leaves the list before its points are copied.
                if (these.points.size() > those.points.size())
                    these.absorb(clusters.remove(clusters.indexOf(those)));
                else
                    those.absorb(clusters.remove(clusters.indexOf(these)));
                merged = true;
            }
        }
    }

    /**
     * Averages interleaved x,y pairs: {0,0, 4,2} gives {2,1}; an empty array gives NaN from 0/0.
     */
    static float[] centroid(float[] linePts) {
        float[] cnt = new float[] { 0, 0 };

        for (int i = 0; i < linePts.length; i += 2) {
            cnt[0] += linePts[i];
            cnt[1] += linePts[i + 1];
        }
        cnt[0] /= (float) (linePts.length / 2);
        cnt[1] /= (float) (linePts.length / 2);

        return cnt;
    }

    /**
     * Expects bounds as refit writes them, so wid is the top edge and ht the right edge. Returns
     * one line through the centroid of pts along the longer side: for a 10 by 2 box it spans left
     * to right at the centroid's y; ties give the vertical line.
     */
    static float[] orientRect(float[] bounds, float[] pts) {

        float wid = Geometry.distance(bounds[0], bounds[1], bounds[2], bounds[3]);
        float ht = Geometry.distance(bounds[2], bounds[3], bounds[4], bounds[5]);

        float[] rect = new float[4];
        float[] c = centroid(pts);
        if (wid > ht) {
            // fit line across wid
            rect[0] = bounds[0];
            rect[1] = c[1];
            rect[2] = bounds[2];
            rect[3] = c[1];
        } else {
            // fit line across ht
            rect[0] = c[0];
            rect[1] = bounds[1];
            rect[2] = c[0];
            rect[3] = bounds[5];
        }

        return rect;
    }

    double confidence() {
        return candidates.size() >= 2 ? 1 : 0;
    }
    
    static final Comparator<Cluster> sizeComparator = new Comparator<Cluster>() {

        @Override
        public int compare(Cluster o1, Cluster o2) {
            return o1.compareBySize(o2);
        }
    };

    /**
     * Reversed so larger clusters sort first: a 5-point cluster compared with a 3-point one
     * returns a negative value. compareTo uses this too.
     */
    public int compareBySize(Object o) {
        Cluster c = (Cluster) o;
        Integer l1 = Integer.valueOf(points.size());
        return Integer.valueOf(c.points.size()).compareTo(l1);
    }

    void addCandidate(Intersection pt) {
        candidates.add(pt);

    }

    void absorb(Cluster cluster) {
        if (cluster != null && cluster.points != null) {
            points.addAll(cluster.points);
            dirty = true;
        }
    }
    
    boolean addPoint(ScanPoint candidate) {
        boolean added;
        if (fitsPoint(candidate)) {
            points.add(candidate);
            added = true;
            dirty = true;
        } else {
            added = false;
        }
        return added;
    }
    
    static final Comparator<Cluster> scoreComparator = new Comparator<Cluster>() {
        @Override
        public int compare(Cluster c1, Cluster c2) {
            return c1.compareByScore(c2);
        }
    };
    
    /**
     * Score is spread variance over angle variance around each cluster's own center, or
     * Float.MAX_VALUE when angle variance is zero. Lower scores sort first, and the other
     * cluster's cache is filled as well.
     */
    public int compareByScore(Object o) {
        int compareValue;

        Cluster c2 = (Cluster) o;
        if (score == null) {
            float r1 = ScanPoint.angleVariance(points, center);
            float r2 = ScanPoint.spreadVariance(points, center);
            score = r1 == 0 ? Float.MAX_VALUE : r2 / r1;
        }
        if (c2.score == null) {
            float r1 = ScanPoint.angleVariance(c2.points, c2.center);
            float r2 = ScanPoint.spreadVariance(c2.points, c2.center);
            c2.score = r1 == 0 ? Float.MAX_VALUE : r2 / r1;
        }

        compareValue = score.compareTo(c2.score);

        return compareValue;
    }

    Line getLine() {
        if (dirty)
            refit();
        dirty = false;
        return fitLine;
    }

    @Override
    public int compareTo(Object o) {
        return compareBySize(o);
    }

    float getCount() {
        return points == null ? 0 : points.size();
    }

    float getDensity() {
        return points == null ? 0 : points.size() / 40.0f;
    }

    /**
     * With zero or one point anything fits, so the first two points always set the initial line.
     */
    boolean fitsPoint(ScanPoint candidate) {
        return points.size() == 0 || points.size() == 1
                || Geometry.distanceToLine(candidate, getLine()) < tolerance;
    }

    void refit() {
        switch (points.size()) {
            case 0:
                fitLine = null;
                segment = null;
                break;
            case 1:
                fitLine = null;
                segment = null;
                break;
            case 2: {
                ScanPoint.sortAroundCenter(points, center);
                ScanPoint a = points.get(0);
                ScanPoint b = points.get(1);
                fitLine = Line.fromSegment(a.xPos, a.yPos, b.xPos, b.yPos);
                segment = new Segment(a, b);
                segment.threshold = points.size();
                break;
            }
            default: {
                ScanPoint.sortAroundCenter(points, center);
                ArrayList<ScanPoint> cornerEdge = cornerPoints(points);
                ScanPoint start, end;
                // Bounding-box corners are used when two of them are real points; otherwise the
                // first and last points in angular order are the ends.
                if (cornerEdge.size() == 2) {
                    start = cornerEdge.get(0);
                    end = cornerEdge.get(1);
                } else {
                    start = points.get(0);
                    end = points.get(points.size()-1);
                }
                segment = new Segment(start, end);
                segment.threshold = points.size();

                ScanPoint mp = ScanPoint.midpoint(start, end);
                // Matrix rotations take degrees, so the negative segment angle is converted; both
                // rotations pivot on the end-pair midpoint.
                float angle = (float) Geometry.toDegrees(-segment.angle);
                rotation.setRotate(angle, mp.xPos, mp.yPos);
                inverseRotation.setRotate(-angle, mp.xPos, mp.yPos);
                float[] rotatedPoints = ScanPoint.toFloats(points);
                rotation.mapPoints(rotatedPoints);

                RectF bounds = new RectF();

                Path path = new Path();

                // The path exists only to get the exact bounds of the rotated points through
                // computeBounds.
                path.moveTo(rotatedPoints[0], rotatedPoints[1]);
                for (int i = 2; i < rotatedPoints.length; i += 2)
                    path.lineTo(rotatedPoints[i], rotatedPoints[i + 1]);

                path.computeBounds(bounds, true);

                float[] rotatedBounds = new float[8];

                // orientRect reads its widths from this corner order: left-top, right-top,
                // right-bottom, left-bottom.
                rotatedBounds[0] = bounds.left;
                rotatedBounds[1] = bounds.top;
                rotatedBounds[2] = bounds.right;
                rotatedBounds[3] = bounds.top;
                rotatedBounds[4] = bounds.right;
                rotatedBounds[5] = bounds.bottom;
                rotatedBounds[6] = bounds.left;
                rotatedBounds[7] = bounds.bottom;

                // Rotation keeps the centroid, so the line mapped back passes through the points'
                // centroid along the longer side of their rotated bounds. It replaces the
                // provisional end-pair segment.
                float[] planeRect = orientRect(rotatedBounds, rotatedPoints);
                inverseRotation.mapPoints(planeRect);

                fitLine = Line.fromPoints(planeRect);
                segment.startX = planeRect[0];
                segment.startY = planeRect[1];
                segment.endX = planeRect[2];
                segment.endY = planeRect[3];
                // computeAngle follows because the endpoints changed after the segment was built.
                segment.computeAngle();
                break;
            }
        }
    }

    // end class
}
