package fntd.core.options;

public class FNTDprocessingOptions {

	/**
	 * Spots of one slice closer than this (px) are flagged below.crit.dist.
	 */
	public double criticalDistance = 5;
	/**
	 * Tracks with fewer trackspots or fewer slices are filtered.
	 */
	public int minNoTrackspots = 3;
	public int minNoSlices = 3;
	/**
	 * Radius (px) of the circle in which each spot is measured.
	 */
	public double evaluationRadius = 4;
	public boolean removeFirstSlice = false;
	/**
	 * "maximum", "sum", "gauss.amplitude" or "gauss.volume".
	 */
	public String amplitudeMethod = "maximum";
	/**
	 * "average", "x", "y" or "min".
	 */
	public String widthMethod = "average";

}
