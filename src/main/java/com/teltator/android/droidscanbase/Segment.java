/*
 * A straight piece between two points, stored as raw coordinates, with its length, midpoint, angle
 * and two scores for how near a point lies to its ends. compareTo orders longer segments first,
 * and start() and end() hand out reused ScanPoint objects refreshed from the coordinates.
 */
package com.teltator.android.droidscanbase;

class Segment implements Comparable<Object> {

    /**
     * Set by computeAngle from the coordinates and not recomputed when they change.
     */
    float angle;

    /**
     * Reused by start() on every call, so a caller holding it sees later refreshes.
     */
    final ScanPoint startPoint = new ScanPoint(0, 0);

    final ScanPoint endPoint = new ScanPoint(0, 0);

    float startX, startY, endX, endY, threshold;

    public boolean valid;

    /**
     * Zero-length segment at one point; angle stays 0 without computeAngle, and threshold is 0.51
     * instead of 1.0.
     */
    public Segment(final float a_x, final float a_y) {

        startX = a_x;
        startY = a_y;
        endX = a_x;
        endY = a_y;
        angle = 0;
        threshold = 0.51f;
    }

    public Segment(final ScanPoint a_line1, final ScanPoint a_line2) {

        startX = a_line1.xPos;
        startY = a_line1.yPos;

        endX = a_line2.xPos;
        endY = a_line2.yPos;

        computeAngle();
        threshold = 1.0f;
    }

    @Override
    public int compareTo(final Object a_other) {

        // Casts its argument, so it only compares with other Segments; the longer one sorts first.
        final Segment other = (Segment) a_other;
        final float thisLength = length();
        final float otherLength = other.length();

        int result;
        if (thisLength > otherLength) {
            result = -1;
        } else {
            if (thisLength < otherLength) {
                result = 1;
            } else {
                result = 0;
            }
        }

        return result;
    }

    public ScanPoint midpoint() {
        return new ScanPoint((startX + endX) * 0.5f, (startY + endY) * 0.5f);
    }

    /**
     * Gives 1 at either end, falling to 0 at 1.05 times the segment length from the nearer end.
     * For example, with length 100 the horizon is 105, so a point 21 from its nearer end scores
     * 0.8. A segment of one point gives 1 at that point and 0 anywhere else.
     */
    public float proximityTo(final ScanPoint a_pt) {
        final ScanPoint start = new ScanPoint(startX, startY);
        final ScanPoint end = new ScanPoint(endX, endY);

        final float distanceTo1 = a_pt.distanceTo(start);
        final float distanceTo2 = a_pt.distanceTo(end);

        final float distanceBetween = start.distanceTo(end);
        final float horizon = distanceBetween * 1.05f;

        final float proximity = horizon == 0 ? (distanceTo1 == 0 ? 1f : 0f)
                : 1f - Math.min(Math.min(distanceTo1, distanceTo2), horizon)
                / horizon;

        return proximity;
    }

    /**
     * Gives 1 when the point is within 1.05 lengths of both ends; otherwise it falls linearly with
     * the distance to the nearer end, reaching 0 at a_dimension. For example, with length 100 and
     * a_dimension 1000, a point 150 and 50 from the ends gives 1 - 50/1000 = 0.95.
     */
    public float proximityWithin(final ScanPoint a_pt, final int a_dimension) {
        final ScanPoint start = new ScanPoint(startX, startY);
        final ScanPoint end = new ScanPoint(endX, endY);

        final float distanceTo1 = a_pt.distanceTo(start);
        final float distanceTo2 = a_pt.distanceTo(end);

        final float distanceBetween = start.distanceTo(end);
        final float horizon = distanceBetween * 1.05f;

        float proximity;
        if (distanceTo1 <= horizon && distanceTo2 <= horizon) {
            proximity = 0;
        } else {
            proximity = Math.min(Math.min(distanceTo1, distanceTo2), a_dimension);
        }

        proximity = 1f - proximity / a_dimension;

        return proximity;
    }

    /**
     * Returns the shared startPoint, not a new object.
     */
    ScanPoint start() {
        startPoint.xPos = startX;
        startPoint.yPos = startY;

        return startPoint;
    }

    ScanPoint end() {
        endPoint.xPos = endX;
        endPoint.yPos = endY;
        return endPoint;
    }

    public float length() {
        final float dx = Math.abs(endX - startX);
        final float dy = Math.abs(endY - startY);

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public void computeAngle() {
        angle = Geometry.angleOf(startX, startY, endX, endY);
    }

}
