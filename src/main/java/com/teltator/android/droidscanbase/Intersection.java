/*
 * Builds candidate corners from pairs of fitted edge lines and ranks them. enumerateIntersections
 * crosses each pair of Cluster lines and registers every crossing with both clusters through the
 * constructor. It then splits the crossings into accepted and rejected lists by their angle and by
 * how far they lie past the image frame as seen from the vanishing point. getScore combines
 * weighted sub-scores into one value that BY_SCORE, compareScore, equals and pruneTo all rely on.
 * pruneTo merges near-duplicates by letting the higher-scoring one absorb the other, and
 * groupByQuadrant buckets intersections around their vanishing point.
 */
package com.teltator.android.droidscanbase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Intersection implements PointSource {

    /**
     * Orders by descending score, since compareScore compares the other's score against this one;
     * each comparison recomputes both scores.
     */
    static final Comparator<Intersection> BY_SCORE = new Comparator<Intersection>() {
        @Override
        public int compare(final Intersection a, final Intersection b) {
            return a.compareScore(b);
        }
    };

    /**
     * The two clusters whose fitted lines cross here; their segments, densities and confidences
     * feed the score.
     */
    final Cluster lineA, lineB;
    /**
     * Mutable: setPoint replaces it and absorb shifts it, which changes later scores and
     * distances.
     */
    ScanPoint point;
    /**
     * Reference point for the angle between the lines and for quadrant grouping.
     */
    ScanPoint vanishingPoint;

    /**
     * Image size used by the on-screen test, the proximity sub-score and the span test in
     * nonsplit.
     */
    final int width, height;

    public Intersection(final Cluster a_lineA, final Cluster a_lineB, final ScanPoint a_point,
            final ScanPoint a_vanishingPoint, final int a_width, final int a_height) {
        lineA = a_lineA;
        lineB = a_lineB;
        point = a_point;
        vanishingPoint = a_vanishingPoint;
        width = a_width;
        height = a_height;

        // Registration happens on every construction, so crossings that end up in the reject list
        // are still candidates of both clusters.
        lineA.addCandidate(this);
        lineB.addCandidate(this);
    }

    /**
     * Maps an angle in radians linearly to 1 at a right angle and 0 at 0 or 180 degrees; the
     * difference is capped at 90 degrees, so the result never drops below 0. For example 60
     * degrees is 30 off, giving 1 - 30/90 = 0.67.
     */
    static double perpendicularity(final float a_angle) {
        final double right = Geometry.toRadians(90.0);
        return 1.0 - Math.min(Math.abs(Geometry.toRadians(90.0) - a_angle), right) / right;
    }

    /**
     * Intersects the line through a and b with each of a_lines and keeps the crossing nearest to
     * a, without checking on which side of a it lies; null when no line yields a crossing.
     */
    public static ScanPoint closestIntersection(final ScanPoint a, final ScanPoint b,
            final Line[] a_lines) {

        ScanPoint shortest = null;
        float min = Float.MAX_VALUE;

        final Line line = Line.fromSegment(a.xPos, a.yPos, b.xPos, b.yPos);

        for (final Line search : a_lines) {
            final float r[] = Geometry.intersectLines(line, search);
            if (r != null) {
                final ScanPoint candidate = new ScanPoint(r);
                final float distance = a.distanceTo(candidate);
                if (distance < min) {
                    min = distance;
                    shortest = candidate;
                }
            }
        }

        return shortest;
    }

    /**
     * Four buckets indexed by quadrant minus one, so quadrant() must return 1 to 4 relative to
     * each intersection's vanishing point; an empty input still yields four empty lists.
     */
    static List<List<Intersection>> groupByQuadrant(final List<Intersection> a_intersections) {

        final List<List<Intersection>> groups = new ArrayList<List<Intersection>>();
        for (int i = 0; i < 4; i++) {
            groups.add(new ArrayList<Intersection>());
        }

        for (final Intersection intersection : a_intersections) {
            final List<Intersection> bucket = groups.get(intersection.point.quadrant(
                    intersection.vanishingPoint.xPos, intersection.vanishingPoint.yPos) - 1);
            bucket.add(intersection);
        }

        return groups;
    }

    /**
     * Merges in place until at most a_count remain or the closest pair is no longer within
     * isClose's 2.2 units.
     */
    static void pruneTo(final List<Intersection> a_intersections, final int a_count) {

        boolean pruned = true;
        while (a_intersections.size() > a_count && pruned) {

            int iClose = -1;
            int jClose = -1;
            float min = Float.MAX_VALUE;

            // Every index pair is scanned on each round, so each merge costs a pass over all
            // pairs.
            for (final int[] indices : EdgeDetector.pairIndices(a_intersections.size())) {

                final float distance = a_intersections.get(indices[0]).distanceTo(
                        a_intersections.get(indices[1]));
                if (distance < min) {
                    min = distance;
                    iClose = indices[0];
                    jClose = indices[1];
                }
            }

            // Only the single closest pair is tested; if it is not close, no other pair can be, so
            // the loop ends.
            if (iClose != -1 && jClose != -1
                    && a_intersections.get(iClose).isClose(a_intersections.get(jClose))) {

                final Intersection a = a_intersections.get(iClose);
                final Intersection b = a_intersections.get(jClose);
                final double[] score = new double[] { a.getScore(), b.getScore() };

                // The higher score survives and absorbs the removed one; on a tie the intersection
                // at jClose survives.
                if (score[0] > score[1]) {
                    a.absorb(a_intersections.remove(jClose));
                } else {
                    b.absorb(a_intersections.remove(iClose));
                }

                pruned = true;
            } else {
                pruned = false;
            }
        }
    }

    /**
     * Returns a two-element array with accepted crossings at index 0 and rejected ones at index 1;
     * pairs whose lines do not cross appear in neither.
     */
    static List<Intersection>[] enumerateIntersections(final List<Cluster> a_clusters,
            final ScanPoint a_vanishingPoint, final int a_width, final int a_height) {

        @SuppressWarnings("unchecked")
        final List<Intersection>[] split = new List[2];
        final List<Intersection> accept = split[0] = new ArrayList<Intersection>();
        final List<Intersection> reject = split[1] = new ArrayList<Intersection>();

        // Frame lines built from the image size, against which each crossing is measured.
        final Line[] corners = EdgeDetector.buildLines(a_width, a_height);

        for (final int[] pair : EdgeDetector.pairIndices(a_clusters.size())) {

            final Cluster a = a_clusters.get(pair[0]);
            final Cluster b = a_clusters.get(pair[1]);

            final float[] xy = Geometry.intersectLines(a.getLine(), b.getLine());
            if (xy == null) {
                EdgeDetector.logger.log(-1, "enumerate intersections: intersection failed with pt == null");
            }
            if (xy != null) {
                final Intersection intersection = new Intersection(a, b, new ScanPoint(xy),
                        a_vanishingPoint, a_width, a_height);

                // Absolute angle between the two lines in radians, taken from the first element of
                // angleDifference.
                final float coangle = Math.abs((float) Geometry.angleDifference(a.getLine(),
                        b.getLine(), a_vanishingPoint)[0]);

                float polarity = 0, boundaryProximity = 1;
                boolean valid = false;

                // Lines meeting at under 45 or over 135 degrees are rejected outright and log
                // polarity 0 and excess 1.
                if (coangle > Geometry.toRadians(45.0) && coangle < Geometry.toRadians(135.0)) {

                    // Crossing of the line from this intersection toward the vanishing point with
                    // the frame lines, the one nearest the intersection.
                    final ScanPoint other = Intersection.closestIntersection(intersection.point,
                            a_vanishingPoint, corners);

                    polarity = intersection.point.toPolar(a_vanishingPoint.xPos,
                            a_vanishingPoint.yPos)[1];

                    // Ratio of the intersection's second polar coordinate to that of the frame
                    // crossing, both about the vanishing point; for example 300 over 250 gives 1.2
                    // and is accepted, while 400 over 250 gives 1.6 and is rejected.
                    boundaryProximity = polarity
                            / other.toPolar(a_vanishingPoint.xPos, a_vanishingPoint.yPos)[1];

                    if (boundaryProximity < 1.5f) {
                        accept.add(intersection);
                        valid = true;
                    }
                }

                if (!valid) {
                    EdgeDetector.logger.log(-1, String.format(Locale.getDefault(),
                            "enumerate intersections: intersection failed with "
                                    + "(coangle, polar, excess) = (%4.2f, %4.2f, %4.2f)",
                            Geometry.toDegrees(coangle), polarity, boundaryProximity));
                    reject.add(intersection);
                }
            }
        }

        return split;
    }

    /**
     * Casts its argument, so it only accepts Intersection instances.
     */
    float distanceTo(final Object a_other) {
        final Intersection other = (Intersection) a_other;
        return point.distanceTo(other.point);
    }

    @Override
    public ScanPoint getPoint() {
        return point;
    }

    @Override
    public void setPoint(final ScanPoint a_p) {
        point = a_p;
    }

    /**
     * Strict bounds: a point exactly on an image edge counts as off screen.
     */
    boolean isOnScreen(final int a_w, final int a_h) {
        return point != null && point.xPos > 0 && point.xPos < a_w && point.yPos > 0
                && point.yPos < a_h;
    }

    /**
     * pruneTo uses this to decide whether the closest pair is a duplicate.
     */
    boolean isClose(final Intersection a_other) {
        return distanceTo(a_other) < 2.2f;
    }

    /**
     * Recomputed and logged on every call, so sorting and pruning pay for it repeatedly.
     */
    @Override
    public double getScore() {
        /*
         * The score is the Euclidean norm of weighted sub-scores:
         * 
         * ENDINESS is the nearness of the intersection to the end points of both lines.
         * PROXIMITY measures distance from the line end points relative to the image width.
         * SIZE is the mean density of both lines. ONSCREEN is 1 for intersections inside the
         * image, else 0. COANGLE rewards near-right angles. CONTEXT is the product of both line
         * confidences. CENTRISM and NONSPLIT are described at their methods.
         * 
         * PROXIMITY, CONTEXT, CENTRISM and NONSPLIT are currently weighted zero.
         */

        EdgeDetector.logger.log(-1, String.format("scoring intersection at (%4.2f, %4.2f)",
                point.xPos, point.yPos));

        final double endiness = (lineA.segment.proximityTo(point) + lineB.segment.proximityTo(point)) * 0.5;
        final double proximity = (lineA.segment.proximityWithin(point, width) + lineB.segment
                .proximityWithin(point, width)) * 0.5;
        final double size = (lineA.getDensity() + lineB.getDensity()) * 0.5;

        final double onScreen = isOnScreen(width, height) ? 1.0 : 0;
        // No absolute value is taken here, unlike in enumerateIntersections, so a negative angle
        // is also measured against +90 degrees.
        final double coangle = perpendicularity((float) Geometry.angleDifference(lineA.getLine(),
                lineB.getLine(), vanishingPoint)[0]);
        final double context = lineA.confidence() * lineB.confidence();

        final double centrism = centrism();
        final double nonsplit = nonsplit();

        EdgeDetector.logger.log(-1, String.format("endiness  =  (%4.2f)", endiness));
        EdgeDetector.logger.log(-1, String.format("proximity =  (%4.2f)", proximity));
        EdgeDetector.logger.log(-1, String.format("size      =  (%4.2f)", size));
        EdgeDetector.logger.log(-1, String.format("on screen =  (%4.2f)", onScreen));
        EdgeDetector.logger.log(-1, String.format("coangle   =  (%4.2f)", coangle));
        EdgeDetector.logger.log(-1, String.format("context   =  (%4.2f)", context));
        EdgeDetector.logger.log(-1, String.format("centrism  =  (%4.2f)", centrism));
        EdgeDetector.logger.log(-1, String.format("nonsplit  =  (%4.2f)", nonsplit));

        final double weightProximity = 0.0;
        final double weightContext = 0.0;
        final double weightCentrism = 0.0;
        final double weightNonSplit = 0.0;

        final double weightEndiness = 50.0;
        final double weightSize = 50.0;
        final double weightOnScreen = 50.0;
        final double weightCoangle = 50.0;

        final double weightedEndiness = endiness * weightEndiness;
        final double weightedProximity = proximity * weightProximity;
        final double weightedSize = size * weightSize;
        final double weightedOnScreen = onScreen * weightOnScreen;
        final double weightedCoangle = coangle * weightCoangle;
        final double weightedContext = context * weightContext;
        final double weightedCentrism = centrism * weightCentrism;
        final double weightedNonsplit = nonsplit * weightNonSplit;

        // Only the four terms weighted 50 contribute; with all four at 1 the score is sqrt(4 x
        // 2500) = 100, and an off-screen crossing with the other three at 1 gets sqrt(3 x 2500),
        // about 86.6.
        final double score = Math.sqrt(weightedOnScreen * weightedOnScreen
                + (weightedEndiness * weightedEndiness + weightedProximity * weightedProximity
                        + weightedSize * weightedSize + weightedCoangle * weightedCoangle
                        + weightedContext * weightedContext + weightedCentrism * weightedCentrism
                        + weightedNonsplit * weightedNonsplit));

        EdgeDetector.logger.log(-1, String.format("final     =  (%8.2f)", score));

        return score;
    }

    /**
     * Reversed comparison: negative when this intersection scores higher, so higher scores sort
     * first.
     */
    public int compareScore(final Intersection a_other) {
        final Double myScore = getScore();
        final Double theirScore = a_other.getScore();
        return theirScore.compareTo(myScore);
    }

    /**
     * Relates the intersection to the chord between the far end points of both lines, as seen
     * from the center of the first line.
     */
    float centrism() {

        // Without both segments the result is 0.
        if (lineA.segment != null && lineB.segment != null) {
            final ScanPoint[] end = new ScanPoint[] { lineA.segment.start(), lineA.segment.end(),
                    lineB.segment.start(), lineB.segment.end() };
            final float[] distance = new float[] { point.distanceTo(end[0]),
                    point.distanceTo(end[1]), point.distanceTo(end[2]), point.distanceTo(end[3]) };

            // Takes the farther end of each line from the intersection; the chord joins these two
            // far ends.
            final ScanPoint a = distance[1] > distance[0] ? end[1] : end[0];
            final ScanPoint b = distance[3] > distance[2] ? end[3] : end[2];
            final Segment chord = new Segment(a, b);

            // q is where the chord crosses the segment from the intersection to the first line's
            // center.
            final float[] xy = Geometry.intersectSegments(chord, new Segment(point, lineA.center));
            final ScanPoint q = new ScanPoint(xy);
            distance[0] = lineA.center.distanceTo(point);
            distance[1] = lineA.center.distanceTo(q);

            // Gives 0 when the intersection lies nearer to the first line's center than q does,
            // otherwise 1.
            return distance[0] < distance[1] ? 0 : distance[0] >= distance[1] ? 1
                    : 1f - Math.min(chord.midpoint().distanceTo(q), chord.length() * 0.5f)
                            / (chord.length() * 0.5f);
        }

        return 0;
    }

    /**
     * Merges a duplicate found by pruneTo by averaging its point into this one through
     * ScanPoint.averageWith.
     */
    public void absorb(final Intersection a_other) {
        point.averageWith(a_other.point);
    }

    /**
     * Returns 0 when the intersection splits the longer line well away from its ends, else 1.
     */
    float nonsplit() {

        // Without both segments it returns 0, the same value as a split.
        if (lineA.segment != null && lineB.segment != null) {
            final float lengthA = lineA.segment.length();
            final float lengthB = lineB.segment.length();
            // When both lengths are equal, lineB serves as the long line.
            final Cluster long1 = lengthA > lengthB ? lineA : lineB;
            final Cluster short1 = lengthB > lengthA ? lineA : lineB;

            final float length1 = long1.segment.length();
            final float length2 = short1.segment.length();

            // Long line's length as a fraction of image height; for example 200 against a height
            // of 1000 gives 0.2, too short to test.
            final float span = length1 / height;
            if (span < 0.25) {
                // line too short to be split
                return 1;
            }

            // The point must fit the long line's cluster for a split to count.
            if (!long1.fitsPoint(point)) {
                return 1;
            }

            final float dist1 = point.distanceTo(long1.segment.startPoint);
            final float dist2 = point.distanceTo(long1.segment.endPoint);

            if (dist1 == 0 || dist2 == 0) {
                // point on an end of the long line
                return 1;
            }

            // Being farther than the full length from either end means the point lies past the
            // segment.
            if (dist1 > length1 || dist2 > length1) {
                // point beyond the long line
                return 1;
            }

            // ratio of the nearer to the farther end distance
            final float splitBias = dist1 / dist2;
            // Folded to at most 1 so either end can be the nearer one; for example distances 30
            // and 90 give 0.33 and return 0, while 10 and 90 give 0.11 and return 1.
            final float bias = splitBias > 1 ? 1 / splitBias : splitBias;

            if (bias > 0.25) {
                return 0;
            } else {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Two intersections are equal whenever their scores compare equal, even at different points;
     * the argument is cast to Intersection.
     */
    @Override
    public boolean equals(final Object a_obj) {
        final Intersection other = (Intersection) a_obj;
        return compareScore(other) == 0;
    }

}
