/*
 * Picks one bin from a histogram range by reducing the bins to at most eight samples and choosing
 * a low, central one. computeLumaMode makes a sample per bin and keeps merging the closest
 * neighbouring pair under distanceTo. It then scores each survivor by how far its cumulative
 * weight sits from the median. It returns the bin of the lowest-luma sample among the most central
 * ones, or the range midpoint.
 */
package com.teltator.android.droidscanbase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Local class for lumaMode algorithm
 *
 */
class LumaSample implements Comparable<Object> {

	private float index;
	private float luma;
	private float weight;
	private float acentrality;

	/**
	 * Counts below 4 all map to 0, so near-empty bins look equally flat; a count of 1000 gives
	 * about 6.9.
	 */
	private static float logLuma(float s) {
		return s < 4 ? 0.0f : (float) Math.log(s);
	}

	static float lumaMode(final long[] histogram, final int channel,
			final int first, final int last) {
		return computeLumaMode(histogram, channel, first, last);
	}

	/**
	 * Always sums the weights. Above the threshold the merged sample takes the higher luma's bin,
	 * below it the lower one's. With threshold 25, lumas 10 and 30 keep 30, while lumas 10 and 20
	 * keep 10.
	 */
	private void mergeInto(final LumaSample that, final float threshold) {
		final float max = Math.max(this.luma, that.luma);
		final boolean keepThis = max > threshold;
		this.weight += that.weight;
		if (keepThis) {
			if (this.luma != max) {
				this.luma = that.luma;
				this.index = that.index;
			}
		} else {
			if (this.luma == max) {
				this.luma = that.luma;
				this.index = that.index;
			}
		}
	}

	static float computeLumaMode(final long[] lumaHistogram, final int channel,
			final int first, final int last) {

		float cumulativeScale = 0.0f;
		float total = 0.0f;
		float maxLuma = Float.MIN_VALUE;
		float minLuma = Float.MAX_VALUE;
		
		ArrayList<LumaSample> samples = new ArrayList<LumaSample>();
		ArrayList<Float> lumas = new ArrayList<Float>();
		
		// Convert histogram to an array of pure data samples
		for (int i = first; i < last; i++) {
			final LumaSample sample = new LumaSample();			
			sample.index = i;						// x coordinate
			sample.luma = lumaHistogram[i]; 		// y coordinate - to be merged later
			sample.weight = lumaHistogram[i]; 		// weight of the sample
			if (sample.luma < minLuma)
				minLuma = sample.luma;
			if (sample.luma > maxLuma)
				maxLuma = sample.luma;
			samples.add(sample);
		}

		// Merge adjacent samples until no more than 8 are left.  
		final float threshold = maxLuma / 4.0f;
		while (samples.size() > 8) {
			float closest = Float.MAX_VALUE;
			int index=0;
			// find the closest pair of neighbouring samples
			for (int j = 0; j < samples.size()-1; j++) {
				final float dif = samples.get(j).distanceTo(samples.get(j + 1));
				if (dif < closest) {
					closest = dif;
					index = j;
				}			
			}
			samples.get(index).mergeInto(samples.remove(index+1), threshold);
		}

		// sum the weights and collect the lumas of the remaining samples
		for (final LumaSample sample : samples) {						
			total += sample.weight;
			lumas.add(sample.luma);
		}

		for (final LumaSample sample : samples) {
			// Weight before this sample, mapped to -1..1, so acentrality is 0 at the median and 1
			// at the ends; weights 10, 30, 40, 20 give 1, 0.8, 0.2, 0.6.
			final float centrality = (cumulativeScale / total - 0.5f) * 2.0f;
			sample.acentrality = Math.abs(centrality);
			cumulativeScale += sample.weight;
		}

		Collections.sort(samples);
		Collections.sort(lumas);

		// Fewer than five samples (a flat channel) give -1, and computeTrough then falls back.
		if (lumas.size() < 5)
			return -1;
		float lumaThreshold = lumas.get(4);
		// Candidates must beat the fourth-smallest acentrality and the fifth-smallest luma; each
		// hit lowers the luma bar, so the darkest central sample wins.
		final float acentralityThreshold = samples.get(3).acentrality;

		LumaSample answer = null;
		for (final LumaSample sample : samples) {
			if (sample.luma < lumaThreshold && sample.acentrality < acentralityThreshold) {
				answer = sample;
				lumaThreshold = sample.luma;
			}
		}

		if (answer != null) {
			EdgeDetector.logger.log(channel, String.format(
					"lumamode: answer not null, acentrality = %f", answer.acentrality));
		} else {
			EdgeDetector.logger.log(channel, "lumamode: answer is null");
		}

		final float acentralityLimit = 0.72f;
		return answer != null && answer.acentrality < acentralityLimit ? answer.index
				: (first + last) / 2;
	}

	public float distanceTo(final LumaSample that) {
		final float dx = this.index - that.index;
		final float dy = logLuma(this.luma) - logLuma(that.luma);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public int compareTo(Object arg0) {

		LumaSample that = (LumaSample)arg0;
		return Float.compare(this.acentrality, that.acentrality);
	}
}
