/*
 * Anything holding a replaceable ScanPoint together with a score.
 */
package com.teltator.android.droidscanbase;

 public interface PointSource {

  ScanPoint getPoint();


  void setPoint(ScanPoint p);


  double getScore();
}
