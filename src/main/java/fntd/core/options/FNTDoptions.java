package fntd.core.options;

/**
 * Options of the tracking and results steps. A new instance holds working defaults.
 */
public class FNTDoptions {

	public FNTDprocessingOptions processingOptions = new FNTDprocessingOptions();
	public FNTDcorrectionOptions correctionOptions = new FNTDcorrectionOptions();

	public FNTDoptions() {
	}

	/**
	 * A copy that shares no option object with org.
	 */
	public FNTDoptions(FNTDoptions org) {
		processingOptions.criticalDistance = org.processingOptions.criticalDistance;
		processingOptions.minNoTrackspots = org.processingOptions.minNoTrackspots;
		processingOptions.minNoSlices = org.processingOptions.minNoSlices;
		processingOptions.evaluationRadius = org.processingOptions.evaluationRadius;
		processingOptions.removeFirstSlice = org.processingOptions.removeFirstSlice;
		processingOptions.amplitudeMethod = org.processingOptions.amplitudeMethod;
		processingOptions.widthMethod = org.processingOptions.widthMethod;
		correctionOptions.correctionBackground = org.correctionOptions.correctionBackground;
	}

}
