/*
 * Stores a line as Ax + By + C = 0, normalized so A is 1, or A is 0 and B is 1, so the same line
 * reached from different point pairs gets the same coefficients. Ordering uses the length of the
 * coefficient vector.
 */
package com.teltator.android.droidscanbase;

public class Line implements Comparable {
    static final Line ZERO = new Line(0, 0, 0);
    float coefA, coefB, coefC;

    @SuppressWarnings("unused")
    public Line(Line other) {
        this.coefA = other.coefA;
        this.coefB = other.coefB;
        this.coefC = other.coefC;

        normalize();
    }

    public Line(float coefA, float coefB, float coefC) {
        this.coefA = coefA;
        this.coefB = coefB;
        this.coefC = coefC;

        normalize();
    }
    
    /**
     * The first two values hold the x and y deltas. From (0,0) to (2,4) the slope is 2 and the
     * intercept 0, giving 2x - y = 0, normalized to x - 0.5y = 0; equal endpoints fall into the
     * vertical case, x = startX.
     */
    static Line fromSegment(float startX, float startY, float finishX, float finishY) {
        double lineA, lineB, lineC;

        lineA = finishX - startX;
        lineB = finishY - startY;

        if (Math.abs(lineA) == 0.0) {
            lineA = 1.0;
            lineB = 0.0;
            lineC = -startX;
        } else if (Math.abs(lineB) == 0.0) {
            lineA = 0.0;
            lineB = 1.0;
            lineC = -startY;
        } else {
            double slope = lineB / lineA;
            double intercept = startY - slope * startX;
            lineB = -1.0;
            lineA = slope;
            lineC = intercept;
        }

        return new Line((float) lineA, (float) lineB, (float) lineC);
    }

    static Line fromPoints(float[] pts) {
        return fromSegment(pts[0], pts[1], pts[2], pts[3]);
    }

    /**
     * Euclidean distance between coefficient triples, not between the lines themselves.
     */
    float distanceTo(Line other) {
        return (float) Math.sqrt(Math.pow((coefA - other.coefA), 2.0) +
                Math.pow((coefB - other.coefB), 2.0) +
                Math.pow((coefC - other.coefC), 2.0));
    }

    void normalize() {
        normalizeCoefficients();
    }

    void normalizeCoefficients() {
        // normalized form where A = 1.0 or A = 0.0, B = 1.0
        if (coefA != 0 || coefB != 0) {
            if (coefA == 0) {
                coefC = coefC / coefB;
                coefB = 1;
            } else {
                coefB = coefB / coefA;
                coefC = coefC / coefA;
                coefA = 1;
            }
        }
    }

    /**
     * Compares each line's coefficient distance from ZERO, with the shorter vector first.
     */
    @Override
    public int compareTo(Object o) {
        Line that = (Line) o;
        return Float.valueOf(this.distanceTo(ZERO)).compareTo(that.distanceTo(ZERO));
    }

    // end class
}
