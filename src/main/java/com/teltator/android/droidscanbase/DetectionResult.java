package com.teltator.android.droidscanbase;

import java.util.List;

/**
 * Results of one detection pass: page corners, the scan points and their centroid, edge points,
 * and the fitted cluster and border segments.
 */
public interface DetectionResult {
    /**
     * return a list of points which identifies the corners of the
     * page.
     */
    List<ScanPoint> getCorners();

    /**
     * get the centroid of the scan points.
     */
    ScanPoint getCenter();

    /**
     * gets the list of points at the edge of the detection
     * area.
     *
     * @param outer true for the list of outer edges
     * @return list of edge points
     */
    List<ScanPoint> getEdges(boolean outer);

    /**
     * returns the scan points.
     */
    List<ScanPoint> getPoints();

    /**
     * returns the list of cluster line segments.
     */
    List<Segment> getClusterSegments();

    /**
     * returns the list of border segments.
     */
    List<Segment> getBorderSegments();
}
