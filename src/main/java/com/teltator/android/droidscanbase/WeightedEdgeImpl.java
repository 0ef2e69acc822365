package com.teltator.android.droidscanbase;

/**
 * getPoint and setPoint use the from end. The weight is 100 for the two-point constructor, or the
 * pair's distance.
 */
public class WeightedEdgeImpl implements PointSource  {
	private ScanPoint weak;
	private ScanPoint strong;
	private double weight;
	
	@Override
	public ScanPoint getPoint() {
		return weak;
	}

	@Override
	public void setPoint(ScanPoint p) {
		weak = p;
	}

	@Override
	public double getScore() { return weight; }

	public WeightedEdgeImpl(ScanPoint from, ScanPoint to) {
		weak = from;
		strong = to;
		weight = 100;
	}
	
	public WeightedEdgeImpl(PointPair pp) {
		weak = pp.from;
		strong = pp.to;
		// The distance is narrowed to float before being stored as a double.
		weight = pp.distance.floatValue();
	}

}
