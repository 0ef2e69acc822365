/*
 * Static plane-geometry helpers over ScanPoints and Lines in the Ax + By + C = 0 form: distances,
 * centroids, perpendicular projections, line and segment intersections, and angles in radians.
 * Projections onto a line with A and B both zero, and intersections of parallel lines, return
 * null.
 */
package com.teltator.android.droidscanbase;

import java.util.List;

public class Geometry {
    static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    static float distanceToLine(ScanPoint pt, Line ln) {
        // distance to line AX + BY + C = 0 |An + Bo + C| / sqrt(A^2 + B^2)
        double n1 = Math.abs(ln.coefA * pt.xPos + ln.coefB * pt.yPos + ln.coefC);
        double d1 = Math.sqrt(ln.coefA * ln.coefA + ln.coefB * ln.coefB);

        // A line with A and B both zero gives Float.MAX_VALUE, so it never meets a distance
        // tolerance.
        return d1 == 0 ? Float.MAX_VALUE : (float) (n1 / d1);
    }

    /**
     * Compares the angles from each perpendicular foot toward fromPoint and folds the difference
     * so that, for differences up to 2π, the result is at most π: 3π/2 becomes π/2.
     */
    public static float angleBetweenLines(Line l1, Line l2, ScanPoint fromPoint) {

        ScanPoint p2 = projectOntoLine(fromPoint, l1);
        ScanPoint p3 = projectOntoLine(fromPoint, l2);

        float angle = Math.abs(p2.angleTo(fromPoint.xPos, fromPoint.yPos) - p3.angleTo(fromPoint.xPos, fromPoint.yPos));
        return (float) Math.min(angle, 2 * Math.PI - angle);
    }

    static double toDegrees(double radians) {
        return 180.0 / Math.PI * radians;
    }

    static double toRadians(double degrees) {
        return Math.PI / 180.0 * degrees;
    }

    /**
     * Needs at least one point, as the sums are divided by the list size.
     */
    static ScanPoint centroid(List<ScanPoint> pts) {
        ScanPoint p = new ScanPoint(0, 0);
        for (ScanPoint pt : pts) {
            p.xPos += pt.xPos;
            p.yPos += pt.yPos;
        }
        p.xPos = p.xPos / pts.size();
        p.yPos = p.yPos / pts.size();

        return p;
    }


    /**
     * Null entries are skipped and left out of the divisor; an empty or all-null array gives
     * (0,0).
     */
    static ScanPoint averageOf(ScanPoint[] pts) {
        ScanPoint m = new ScanPoint(0, 0);
        int ct = 0;
        for (int i = 0; i < pts.length; i++) {
            if (pts[i] != null) {
                m.xPos += pts[i].xPos;
                m.yPos += pts[i].yPos;
                ct++;
            }
        }
        if (ct > 0) {
            m.xPos /= ct;
            m.yPos /= ct;
        }

        return m;
    }

    /**
     * Uses the infinite lines through the segments, so the point may lie outside both segments.
     */
    static float[] intersectSegments(Segment s1, Segment s2) {
        Line ln1 = Line.fromSegment(s1.startX, s1.startY, s1.endX, s1.endY);
        Line ln2 = Line.fromSegment(s2.startX, s2.startY, s2.endX, s2.endY);

        return intersectLines(ln1, ln2);
    }

    /**
     * Keeps the point only within 0..width-1 and 0..height-1 inclusive, otherwise null.
     */
    static float[] intersectWithin(Segment s1, Segment s2, int width, int height) {

        float[] pt = intersectSegments(s1, s2);
        if (pt == null || pt[0] < 0 || pt[0] > (width - 1) || pt[1] < 0 || pt[1] > (height - 1))
            return null;
        else
            return pt;
    }

    /**
     * Returns null for a degenerate line or for two lines that are both horizontal (A zero) or
     * both vertical (B zero). When one coefficient is zero, that coordinate is solved directly and
     * substituted into the other line.
     */
    public static float[] intersectLines(Line l1, Line l2) {
        float[] out = new float[2];

        if (l1.coefA == 0 && l1.coefB == 0
                || l2.coefA == 0 && l2.coefB == 0
                || l1.coefA == 0 && l2.coefA == 0
                || l1.coefB == 0 && l2.coefB == 0)
            return null;

        if (l1.coefA == 0 && l2.coefB == 0) {
            out[0] = -(l2.coefC / l2.coefA);
            out[1] = -(l1.coefC / l1.coefB);
        } else if (l1.coefB == 0 && l2.coefA == 0) {
            out[0] = -(l1.coefC / l1.coefA);
            out[1] = -(l2.coefC / l2.coefB);
        } else if (l1.coefA == 0) {
            out[1] = -(l1.coefC / l1.coefB);
            out[0] = (-l2.coefB * out[1] - l2.coefC) / l2.coefA;
        } else if (l2.coefA == 0) {
            out[1] = -(l2.coefC / l2.coefB);
            out[0] = (-l1.coefB * out[1] - l1.coefC) / l1.coefA;
        } else if (l1.coefB == 0) {
            out[0] = -(l1.coefC / l1.coefA);
            out[1] = (-l2.coefA * out[0] - l2.coefC) / l2.coefB;
        } else if (l2.coefB == 0) {
            out[0] = -(l2.coefC / l2.coefA);
            out[1] = (-l1.coefA * out[0] - l1.coefC) / l1.coefB;
        } else {
            // solve for first component
            Line l3 = new Line(l2);
            // Scaling l2 to l1's A and subtracting cancels x: for x - y = 0 and x + y - 2 = 0 this
            // leaves -2y + 2 = 0, so y = 1 and then x = 1. A zero B left over means the lines are
            // parallel.
            float k1 = l1.coefA / l2.coefA;
            l3.coefA = l2.coefA * k1;
            l3.coefB = l2.coefB * k1;
            l3.coefC = l2.coefC * k1;

            Line l4 = new Line(0, 0, 0);
            l4.coefA = l1.coefA - l3.coefA;
            l4.coefB = l1.coefB - l3.coefB;
            l4.coefC = l1.coefC - l3.coefC;

            if (l4.coefB == 0)
                return null;

            out[1] = -l4.coefC / l4.coefB;
            out[0] = (-l1.coefB * out[1] - l1.coefC) / l1.coefA;

        }

        return out;
    }

    static float angleOf(float startX, float startY, float finishX, float finishY) {
        return (float) Math.atan2(finishY - startY, finishX - startX);
    }

    /**
     * For y = 0, stored as (0, 1, 0), the point (3, 5) projects to (3, 0); the result is null when
     * A and B are both zero.
     */
    public static ScanPoint projectOntoLine(ScanPoint pt, Line ln) {
        ScanPoint q = null;

        if (ln.coefA != 0 || ln.coefB != 0) {
            double dn = ln.coefA * ln.coefA + ln.coefB * ln.coefB;
            double px = ln.coefB * (ln.coefB * pt.xPos - ln.coefA * pt.yPos) - ln.coefA * ln.coefC;
            double py = ln.coefA * (-ln.coefB * pt.xPos + ln.coefA * pt.yPos) - ln.coefB * ln.coefC;

            q = new ScanPoint((float) (px / dn), (float) (py / dn));
        }
        return q;
    }

    /**
     * Like angleBetweenLines but returns |π - |a2 - a1|| inside a one-element array, so equal
     * directions give π and opposite ones 0. The value is 0 when either projection is null.
     */
    public static double[] angleDifference(Line l1, Line l2, ScanPoint pt) {

        double angle = 0;
        ScanPoint ip1 = projectOntoLine(pt, l1);
        ScanPoint ip2 = projectOntoLine(pt, l2);

        if (ip1 != null && ip2 != null) {

            float a1 = ip1.angleTo(pt.xPos, pt.yPos);
            float a2 = ip2.angleTo(pt.xPos, pt.yPos);

            float d = (float) Math.abs(Math.PI - Math.abs(a2 - a1));
            double twopi = Math.PI * 2;
            while (d > twopi)
                d = (float) (d - twopi);

            angle = d;
        }

        return new double[]{angle};
    }

}
