package fntd.core.options;

public class FNTDcorrectionOptions {

	/**
	 * "none", "mosaic" or "gauss".
	 */
	public String correctionBackground = "none";

}
