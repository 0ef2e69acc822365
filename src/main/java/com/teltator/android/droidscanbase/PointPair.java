/*
 * Couples two scan points with a distance given by the caller rather than computed here, and
 * orders pairs by that distance, shortest first.
 */
package com.teltator.android.droidscanbase;

@SuppressWarnings("rawtypes")
public class PointPair implements Comparable {
    ScanPoint from, to;
    Float distance;

    public PointPair(ScanPoint from,
                     ScanPoint to,
                     float distance) {
        this.from = from;
        this.to = to;
        this.distance = distance;
    }

    public int compareByDistance(PointPair e) {
        return distance.compareTo(e.distance);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Object o) {
        return compareByDistance((PointPair) o);
    }
}
