/*
 * Clusters one channel's scan points for an image: the constructor finds their centroid, sorts
 * them around it and splits them into line clusters. Clusters of two or more points go to
 * strongClusters, and leftover single points go to unclustered. The accessors report corners from
 * a CornerCluster solution, edge intersections, cluster segments and the image border as a closed
 * chain. Detections sort by strong cluster count, most first.
 */
package com.teltator.android.droidscanbase;

import java.util.ArrayList;
import java.util.List;

class DocumentDetection implements DetectionResult, Comparable {
    int channel;
    List<ScanPoint> points;
    List<ScanPoint> unclustered;
    int imageWidth, imageHeight;
    List<Cluster> strongClusters;
    List<Cluster> weakClusters;
    List<Intersection> innerEdges;
    List<Intersection> outerEdges;
    ScanPoint center;
    CornerCluster solution;

    private int compareCounts(DocumentDetection that) {
        Integer m1 = strongClusters.size();
        return Integer.valueOf(that.strongClusters.size()).compareTo(m1);
    }

    public int compareBySize(DocumentDetection that) {
        return compareCounts(that);
    }

    @Override
    public ScanPoint getCenter() {
        return center;
    }

    @Override
    public List<ScanPoint> getEdges(boolean outer) {
        ArrayList<ScanPoint> out = new ArrayList<ScanPoint>();
        if (!outer && innerEdges != null) {
            for (Intersection pt : innerEdges)
                out.add(pt.point);
        } else if (outer && outerEdges != null) {
            for (Intersection pt : outerEdges)
                out.add(pt.point);
        }

        return out;
    }

    @Override
    public List<ScanPoint> getPoints() {
        return points;
    }

    @Override
    public List<ScanPoint> getCorners() {
        List<ScanPoint> out = new ArrayList<ScanPoint>();
        if (solution != null) {
            for (int i = 0; i < 4; i++) {
                ScanPoint cntr = solution.getCorner(i);
                if (cntr != null) {
                    out.add(new ScanPoint(cntr.xPos, cntr.yPos));
                } else {
                    out.add(new ScanPoint(0, 0));
                }
            }
        }

        return out;
    }

    @Override
    public int compareTo(Object o) {
        return compareBySize((DocumentDetection) o);
    }

    public DocumentDetection(int channel, List<ScanPoint> pts, int width, int height) {
        this.channel = channel;
        points = pts;
        imageWidth = width;
        imageHeight = height;

        center = Geometry.centroid(points);

        ScanPoint.sortAroundCenter(points, center);

        unclustered = new ArrayList<ScanPoint>();
        strongClusters = clusterPoints(points, unclustered, center);
    }

    /**
     * Single greedy pass: each point tries the latest cluster, then the first one, and otherwise
     * starts a new cluster, so points at the end of the angular sweep can rejoin the first edge. A
     * one-point cluster accepts anything, so a new cluster always takes the next point too. Only a
     * cluster begun at the final point, or a one-point input, ends single.
     */
    static List<Cluster> clusterPoints(List<ScanPoint> points,
                                       List<ScanPoint> unclustered, 
                                       ScanPoint center) {
        final float CLUSTER_THRESHOLD = 2.2f;
        List<Cluster> clusters = new ArrayList<Cluster>();

        Cluster first = new Cluster(CLUSTER_THRESHOLD, center);
        clusters.add(first);

        Cluster last = first;
        for (ScanPoint pt : points) {

            boolean added = last.addPoint(pt);
            if (!added && last != first)
                added = first.addPoint(pt);
            if (!added) {
                last = new Cluster(CLUSTER_THRESHOLD, center);
                last.addPoint(pt);
                clusters.add(last);
            }
        }

        List<Cluster> weaks = new ArrayList<Cluster>();
        for (Cluster c : clusters) {
            if (c.points.size() > 1)
                weaks.add(c);
            else
                unclustered.addAll(c.points);
        }

        return weaks;
    }

    @Override
    public List<Segment> getClusterSegments() {
        List<Segment> segs = new ArrayList<Segment>();

        for (Cluster c : strongClusters) {
            if (c.segment != null) {
                c.segment.valid = true;
                segs.add(c.segment);
            }
        }

        for (Cluster c : weakClusters) {
            if (c.segment != null) {
                c.segment.valid = false;
            }
        }

        return segs;
    }

    @Override
    public List<Segment> getBorderSegments() {
        List<Segment> borders = new ArrayList<Segment>();
        Segment seg = null;

        Line[] edges = EdgeDetector.buildLines(imageWidth, imageHeight);
        Line last = edges[edges.length - 1];

        for (Line l : edges) {
            if (last != null) {
                float[] pt = Geometry.intersectLines(l, last);
                if (pt == null)
                    continue;
                if (seg == null) {
                    seg = new Segment(pt[0], pt[1]);
                } else {
                    seg.endX = pt[0];
                    seg.endY = pt[1];
                    borders.add(seg);
                    seg = new Segment(pt[0], pt[1]);
                }
            }
            last = l;
        }

        seg.endX = borders.get(0).startX;
        seg.endY = borders.get(0).startY;
        borders.add(seg);

        return borders;
    }
}
