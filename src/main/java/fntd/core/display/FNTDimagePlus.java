/*
 * Bundles an image with its track spots and options, with each constructor storing new objects
 * built from its arguments rather than the arguments themselves; the image is copied with ImageJ's
 * duplicate.
 */
package fntd.core.display;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;

public class FNTDimagePlus {
	public ImagePlus theImage = null;
	public FNTDtrackSpots ft = null;
	public FNTDoptions fo = null;
	boolean preprocessed = false;
	
	// Klont FNTD imagePlus
	public FNTDimagePlus(FNTDimagePlus org) throws FNTDexception {
		this(org.theImage, org.ft, org.fo);
	}
	
	// Erzeugt FNTDimage aus separaten Teilen
	public FNTDimagePlus(ImagePlus orgImp, FNTDtrackSpots orgFt, FNTDoptions orgFo) throws FNTDexception {
		this(orgImp, orgFt);
		fo = new FNTDoptions(orgFo);
	}
	
	/**
	 * Track spots stay null when none are given, and options stay null unless the three-argument
	 * constructor sets them.
	 */
	public FNTDimagePlus(ImagePlus orgImp, FNTDtrackSpots orgFt) throws FNTDexception {
		theImage = orgImp.duplicate();
		if (orgFt!=null)
			ft = new FNTDtrackSpots(orgFt);
	}
	
	public FNTDimagePlus(ImagePlus orgImp) throws FNTDexception {
		theImage = orgImp.duplicate();
	}	

}
