/*
 * Groups four corner slots, each a PointSource, with a cost, and merges clusters whose corners lie
 * close together. mergeClusters keeps finding the nearest pair by summing distances slot by slot.
 * It folds the lower-cost cluster into the higher-cost one. absorb adds the costs and averages
 * matching corner points in place. Distances and merges pair slot i with slot i, so clusters only
 * compare sensibly when their slots line up, and the detection's image size decides which corners
 * count as valid.
 */
package com.teltator.android.droidscanbase;

import java.util.List;

class CornerCluster implements Comparable {

  /**
   * Summed on every merge; the higher cost decides which cluster stays in the list and sorts
   * first.
   */
  double cost;

  /**
   * Closeness limit per corner: two clusters merge only when their summed slot distance is under
   * four times this value, e.g. 10 allows a sum just under 40.
   */
  float mergeThreshold;
  int channel;
  /**
   * Needs at least four slots, because distanceTo and absorb index 0 to 3; getCorners throws if
   * there are more than four. Slots may be null.
   */
  PointSource[] corners;
  /**
   * Supplies imageWidth and imageHeight for countValidCorners.
   */
  DocumentDetection detection;



  /**
   * The array is kept by reference, so a merge through setCornerPoint writes into the caller's
   * array.
   */
  public CornerCluster(DocumentDetection detection, PointSource[] corners, float mergeThreshold, int channel) {
    this.detection = detection;
    this.corners = corners;
    this.mergeThreshold = mergeThreshold;
    this.channel = channel;
  }


  // A corner with no source of its own takes the other's source.
  private void setCornerPoint(int i, PointSource source) {
    // absorb calls this when this slot's point is null; the slot may still hold a source whose
    // getPoint returned null, and that source then receives the other point instead of being
    // replaced.
    if (corners[i] != null)
      corners[i].setPoint(source.getPoint());
    else
      corners[i] = source;
  }


  // Repeatedly merges the closest pair of clusters until targetCount is reached
  // or the closest pair is too far apart.
  static void mergeClusters(List<CornerCluster> clusters, int targetCount) {
    boolean linked = true;

    while (clusters.size() > targetCount && linked) {
      int mi = -1;
      int mj = -1;
      float dist = Float.MAX_VALUE;

      // If pairIndices yields no pair, mi stays -1 and the loop ends through the else branch
      // below.
      for (int[] tuple : EdgeDetector.pairIndices(clusters.size())) {
        float curDist = clusters.get(tuple[0]).distanceTo(clusters.get(tuple[1]));
        // Strict less-than keeps the first pair found when distances tie.
        if (curDist < dist) {
          dist = curDist;
          mi = tuple[0];
          mj = tuple[1];
        }
      }

      if (mi != -1 && mj != -1) {
        CornerCluster cluster1 = clusters.get(mi);
        CornerCluster cluster2 = clusters.get(mj);
        // On equal cost cluster2 survives. Each survivor was fetched before remove, so the index
        // shift from the removal does not matter.
        if (cluster1.isCloseTo(cluster2))
          if (cluster1.cost > cluster2.cost)
            cluster1.absorb(clusters.remove(mj));
          else
            cluster2.absorb(clusters.remove(mi));
        else
          linked = false;
      } else
        linked = false;
    }
  }


  private boolean isCloseTo(CornerCluster other) {
    return distanceTo(other) < mergeThreshold * 4;
  }


  /**
   * A slot empty in both clusters adds 1000000, which keeps clusters with a shared gap from
   * merging; a slot empty in only one adds nothing. Example: three slots 3 apart and the fourth
   * missing in both give 1000009.
   */
  private float distanceTo(CornerCluster other) {
    double distance = 0;
    for (int i = 0; i < 4; i++) {
      ScanPoint p1 = getCorner(i);
      ScanPoint p2 = other.getCorner(i);
      if (p1 != null && p2 != null)
        distance += p1.distanceTo(p2);
      else if (p1 == null && p2 == null)
        distance += 1000000;
    }

    return (float) distance;
  }


  /**
   * Reversed order, so sorting puts the highest cost first: costs 5 and 2 give 2.compareTo(5),
   * which is negative for the 5.
   */
  public int compareByCost(CornerCluster other) {
    Double thisCost = this.cost;
    Double otherCost = other.cost;
    return otherCost.compareTo(thisCost);
  }


  public ScanPoint getCorner(int position) {
    return (corners[position] == null) ? null : corners[position].getPoint();
  }


  public ScanPoint[] getCorners() {
    ScanPoint[] result = new ScanPoint[4];
    for (int i = 0; i < corners.length; i++)
      result[i] = this.getCorner(i);
    return result;
  }


  /**
   * Equal-weight averaging regardless of cost, e.g. (0,0) and (10,4) become (5,2), written into
   * this cluster's own ScanPoint objects. A slot only the other fills is taken over; a slot only
   * this one fills is left as it is.
   */
  public void absorb(CornerCluster other) {
    cost += other.cost;
    for (int i = 0; i < 4; i++) {
      ScanPoint p1 = getCorner(i);
      ScanPoint p2 = other.getCorner(i);
      if (p1 != null && p2 != null)
        p1.averageWith(p2);
      else if (p1 == null && p2 != null)
        setCornerPoint(i, other.corners[i]);
    }
  }


  public boolean isComplete() {
    return countValidCorners() == 4;
  }


  /**
   * Points on the border do not count, since isWithin is strict, e.g. x = 0 or x = imageWidth is
   * invalid.
   */
  public int countValidCorners() {
    int valid = 0;
    for (PointSource point : corners)
      if (point != null)
        if (point.getPoint().isWithin(detection.imageWidth, detection.imageHeight))
          valid++;
    return valid;
  }


  /**
   * The cast throws ClassCastException for anything that is not a CornerCluster.
   */
  public int compareTo(Object o) {
    CornerCluster other = (CornerCluster) o;
    return compareByCost(other);
  }
}
