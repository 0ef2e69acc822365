/*
 * Exposes an edge between two ScanPoints as a PointSource. The point is the from end, and the
 * score is the weight: 100 for a bare pair, or the PointPair distance narrowed to float.
 */
package com.teltator.android.droidscanbase;

public class WeightedEdgeImpl implements PointSource  {
	private ScanPoint from;
	private ScanPoint to;
	private double weight;
	
	@Override
	public ScanPoint getPoint() {
		return from;
	}

	@Override
	public void setPoint(ScanPoint p) {
		from = p;
	}

	@Override
	public double getScore() { return weight; }

	public WeightedEdgeImpl(ScanPoint from, ScanPoint to) {
		this.from = from;
		this.to = to;
		weight = 100;
	}
	
	public WeightedEdgeImpl(PointPair pp) {
		from = pp.from;
		to = pp.to;
		weight = pp.distance.floatValue();
	}

}
