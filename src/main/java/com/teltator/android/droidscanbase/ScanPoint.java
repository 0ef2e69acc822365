/*
 * Mutable 2D point with helpers that flatten point lists to x,y float arrays and back, map them
 * through an Android Matrix, and measure distances, angles and spread. Angles come from angleTo,
 * which flips the y difference so that "up" on a downward-growing screen is positive. quadrant and
 * compareAngle build on angleTo, and sortAroundCenter uses both to order points around a pivot.
 */
package com.teltator.android.droidscanbase;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

 public class ScanPoint {

  public float xPos;
  public float yPos;
  public int index;


  public ScanPoint(float x, float y) {
    xPos = x;
    yPos = y;
  }


  /**
   * Reads only the first two values; a shorter array throws.
   */
  public ScanPoint(float[] array) {
    xPos = array[0];
    yPos = array[1];
  }


  public static float distance(float x1, float y1, float x2, float y2) {
    double dx = x1 - x2;
    double dy = y1 - y2;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }


  public static ScanPoint midpoint(ScanPoint p1, ScanPoint p2) {
    float x = (p1.xPos + p2.xPos) / 2f;
    float y = (p1.yPos + p2.yPos) / 2f;
    return new ScanPoint(x, y);
  }


  /**
   * Expects an even length: with length 5 the last pass reads sb[5] and throws.
   */
  public static List<ScanPoint> fromFloats(float[] sb) {
    ArrayList<ScanPoint> pInts = new ArrayList<ScanPoint>();
    for (int i = 0; i < sb.length; i += 2)
      pInts.add(new ScanPoint(sb[i], sb[i + 1]));
    return pInts;
  }


  /**
   * The matrix maps a flattened copy, so new points are returned and the input array is left
   * unchanged.
   */
  static List<ScanPoint> mapToList(ScanPoint[] scanPoints, Matrix m) {
    float[] fa = ScanPoint.toFloats(scanPoints);
    m.mapPoints(fa);
    return ScanPoint.fromFloats(fa);
  }


  // Orders the points by quadrant around the pivot, then by angle within each quadrant.
  // The bitmask records which quadrants hold points (8, 4, 2, 1 for quadrants 1 to 4).
  static void sortAroundCenter(List<ScanPoint> bunches, ScanPoint origin) {

    final ScanPoint pivot;
    ArrayList<ArrayList<ScanPoint>> quadrants = new ArrayList<ArrayList<ScanPoint>>();
    for (int i = 0; i < 4; i++)
      quadrants.add(new ArrayList<ScanPoint>());
    // A null origin makes the pivot the centroid of the points themselves.
    pivot = origin != null ? origin : Geometry.centroid(bunches);

    int sides = 0;

    for (ScanPoint p : bunches)
      switch (p.quadrant(pivot.xPos, pivot.yPos)) {
        case 1:
          quadrants.get(0).add(p);
          sides |= 8;
          break;
        case 2:
          quadrants.get(1).add(p);
          sides |= 4;
          break;
        case 3:
          quadrants.get(2).add(p);
          sides |= 2;
          break;
        case 4:
          quadrants.get(3).add(p);
          sides |= 1;
          break;
      }

    // Within a quadrant, points run by ascending angle from the pivot.
    for (ArrayList<ScanPoint> list : quadrants)
      if (list.size() > 0)
        Collections.sort(list, new Comparator() {
          @Override
          public int compare(Object o1, Object o2) {
            ScanPoint x1 = (ScanPoint) o1;
            ScanPoint x2 = (ScanPoint) o2;
            return x1.compareAngle(x2, pivot.xPos, pivot.yPos);
          }});


    // The list is rebuilt in place. The default order 3, 4, 1, 2 is plain ascending angle from -π
    // to π. For sides 6, 7 and 14 the points crowd the left, where ±π meets, so starting at
    // quadrant 2 (or 1) keeps the run unbroken. Example: with only quadrants 2 and 3 (6), the
    // default 3-then-2 would jump across the seam.
    bunches.clear();
    switch(sides) {
      case 6:
        bunches.addAll(quadrants.get(1));
        bunches.addAll(quadrants.get(2));
        break;
      case 7:
        bunches.addAll(quadrants.get(1));
        bunches.addAll(quadrants.get(2));
        bunches.addAll(quadrants.get(3));
        break;
      case 14:
        bunches.addAll(quadrants.get(0));
        bunches.addAll(quadrants.get(1));
        bunches.addAll(quadrants.get(2));
        break;
      default:
        bunches.addAll(quadrants.get(2));
        bunches.addAll(quadrants.get(3));
        bunches.addAll(quadrants.get(0));
        bunches.addAll(quadrants.get(1));
    }
  }


  public static float[] toFloats(List<ScanPoint> bunch) {
    float[] sb = new float[bunch.size() * 2];
    int i = 0;
    for (ScanPoint bunch1 : bunch) {
      sb[i++] = bunch1.xPos;
      sb[i++] = bunch1.yPos;
    }
    return sb;
  }


  public static float[] toFloats(ScanPoint[] bunch) {
    float[] sb = new float[bunch.length * 2];
    int i = 0;
    for (ScanPoint bunch1 : bunch) {
      sb[i++] = bunch1.xPos;
      sb[i++] = bunch1.yPos;
    }
    return sb;
  }


  /**
   * Population variance, in degrees squared, of each point's angle from origin. Angles are not
   * wrapped at ±180°, e.g. 179° and -179° give 32041. An empty line gives NaN.
   */
  static float angleVariance(List<ScanPoint> line, ScanPoint origin) {
    float total = 0;
    float[] angles = new float[line.size()];
    for (int i = 0; i < line.size(); i++) {
      // radians to degrees
      angles[i] = line.get(i).angleTo(origin.xPos, origin.yPos) * 57.29578F;
      total += angles[i];
    }

    float average = total / line.size();
    float variance = 0;
    for (float anAngle : angles)
      variance += Math.pow(average - anAngle, 2);


    return variance / line.size();
  }


  /**
   * Same layout as toFloats: x at even, y at odd indices.
   */
  public static float[] interleave(ScanPoint[] bunch) {
    float[] sb = new float[bunch.length*2];
    for (int i = 0; i <bunch.length; i++) {
      sb[i*2] = bunch[i].xPos;
      sb[i*2+1] = bunch[i].yPos;
    }
    return sb;
  }


  /**
   * Mean squared distance of the points from the point Geometry.centroid returns; an empty line
   * gives NaN.
   */
  static float spreadVariance(List<ScanPoint> line, ScanPoint origin) {
    ScanPoint centroid = Geometry.centroid(line);
    float variance = 0;

    for (ScanPoint point : line) {
      variance += Math.pow(point.xPos - centroid.xPos, 2);
      variance += Math.pow(point.yPos - centroid.yPos, 2);
    }
    return variance / line.size();
  }


  public float distanceTo(ScanPoint p) {
    float x = xPos - p.xPos;
    float y = yPos - p.yPos;
    return (float) Math.sqrt(x * x + y * y);
  }


  /**
   * Quadrants follow the screen with y flipped: 1 right-above, 2 left-above, 3 left-below, 4
   * right-below. A point exactly left of (x, y) has angle π and falls to 4.
   */
  public int quadrant(float x, float y) {
    float angle = this.angleTo(x, y);
    return angle >= 0 && angle < Math.PI / 2 ? 1 :
        (angle >= 0 && angle < Math.PI) ? 2 :
            (angle < -Math.PI / 2) ? 3 : 4;
  }


  /**
   * Ascending angle: a negative result means this point's angle from (x, y) is smaller.
   */
  public int compareAngle(Object o, float x, float y) {
    ScanPoint p = (ScanPoint) o;
    Float a1 = angleTo(x, y);
    Float a2 = p.angleTo(x, y);
    return a1.compareTo(a2);
  }


  /**
   * Strict bounds, so a point with x = 0 or x = width is outside.
   */
  public boolean isWithin(int width, int height) {
    return xPos > 0 && xPos < width && yPos > 0 && yPos < height;
  }

  /**
   * Angle of this point as seen from (x, y), in radians from -π to π, with positive meaning above
   * on screen.
   */
  public float angleTo(float x, float y) {
    return (float) Math.atan2(y - yPos, xPos - x);
  }

  public float absDistanceTo(ScanPoint p) {
    float x = Math.abs(xPos - p.xPos);
    float y = Math.abs(yPos - p.yPos);
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Changes this point in place; c is unchanged.
   */
  public void averageWith(ScanPoint c) {
    xPos = (xPos + c.xPos) / 2;
    yPos = (yPos + c.yPos) / 2;
  }

  /**
   * theta equals angleTo(x, y), and r is the distance to (x, y).
   */
  public float[] toPolar(float x, float y) {
    float theta, r;
    float yOff = y - yPos;
    float xOff = xPos - x;
    theta = (float) Math.atan2(yOff, xOff);
    r = (float) Math.sqrt(yOff * yOff + xOff * xOff);
    return new float[]{theta, r};
  }
}
