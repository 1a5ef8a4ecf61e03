/*
 * Builds and shows ImageJ overlays for tracked spots: each channel, frame and slice gets an
 * Overlay holding spot markers plus line segments joining the points of each valid track, kept in
 * a three-level array. The constructor fills the array through updateAndDrawOverlay, and show
 * wires key, mouse, wheel and scrollbar listeners to the image window. Those listeners call
 * setOverlay, which hands the image the overlay for its current position. In the average-intensity
 * mode the array is laid out channel, 1, frame, so the image's slice position picks a frame, and
 * the spots of all slices are merged into that frame's overlay.
 */
package fntd.core.display;

import Commons.ArrayCasting;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ScrollbarWithLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import vib.segment.CustomCanvas;

public final class FNTDdisplay {

	ImagePlus image;
	FNTDoptions fo;

	TrackspotResults trackspotsResults = null;
	/**
	 * Indexed [channel][frame][slice], 0-based; stays null when no track spots were given, and
	 * then setOverlay does nothing and getOverlay returns empty overlays.
	 */
	public Overlay[][][] overlays;
	boolean showTrackspots = true;
	boolean avgIntensityImage = false;
	
	public CustomCanvas cc;
	
	final int trackOverlayRadius = 8;
	/**
	 * Drawn at random per display: no red, green 0.75 to 1, blue 0.5 to 1, so trajectories stay
	 * greenish but differ between displays.
	 */
	final Color validTrajColor = new Color(0,(float)(0.75+0.25*Math.random()),(float) (0.5+0.5*Math.random()));
	final Color invalidTrajColor = new Color((float)(0.25+0.75*Math.random()),0,(float) (0.5+0.5*Math.random()));
	
	
	public FNTDdisplay(ImagePlus image) throws InterruptedException {
		this(image, null);
	}
	
	public FNTDdisplay(ImagePlus image, FNTDtrackSpots ft) throws InterruptedException {
		this(image, ft, null);		
	}
	
	public FNTDdisplay(FNTDimagePlus fimage) throws InterruptedException {
		this(fimage.theImage, fimage.ft, fimage.fo);
	}
	
	public FNTDdisplay(ImagePlus image, FNTDtrackSpots ft, FNTDoptions fo) throws InterruptedException {
		this(image, ft, fo, true, false);
	}
	
	public FNTDdisplay(ImagePlus image, FNTDtrackSpots ft, FNTDoptions fo, boolean showTrackspots) throws InterruptedException {
		this(image, ft, fo, showTrackspots, false);
	}
	
	public FNTDdisplay(ImagePlus image, FNTDtrackSpots ft, FNTDoptions fo, boolean showTrackspots, boolean avgIntensityImage) throws InterruptedException {
		this.image = image;
		this.fo = fo;
		this.showTrackspots = showTrackspots;
		this.avgIntensityImage = avgIntensityImage;

		// Default options get the critical distance and the minimum track spot and slice counts
		// set to 0 before any results are built from them.
		if (this.fo == null) {
			this.fo = new FNTDoptions();
			this.fo.processingOptions.criticalDistance = 0;
			this.fo.processingOptions.minNoTrackspots = 0;
			this.fo.processingOptions.minNoSlices = 0;
		}
	
		if (ft!= null) {
			trackspotsResults = new TrackspotResults(new TrackspotResults(ft, this.fo, null, null, null), true);
			
			// Average mode keeps one entry on the frame axis and puts frames on the slice axis: 2
			// channels and 5 frames give [2][1][5].
			if (!avgIntensityImage)
				overlays = new Overlay[ft.getNChannels()][ft.getNFrames()][ft.getNSlices()];
			else 
				overlays = new Overlay[ft.getNChannels()][1][ft.getNFrames()];
		}
			
		updateAndDrawOverlay();		
	}
	
	/**
	 * Only swaps the results; the overlays are rebuilt from them at the next updateAndDrawOverlay
	 * call.
	 */
	public void setTrackspotResults(TrackspotResults orgResults) {
		this.trackspotsResults = orgResults;
	}
	
	public void updateAndDrawOverlay() {
		if (trackspotsResults==null)
			return;
		
		// Normal mode takes its sizes from the image, so they must match the array built from the
		// track spots.
		if (!avgIntensityImage) {
			for (int channelIdx=0; channelIdx<image.getNChannels(); channelIdx++) {
				for (int frameIdx=0; frameIdx<image.getNFrames(); frameIdx++) {
					
					// Every slice overlay is recreated; trackspots are added only when shown.
					for (int sliceIdx=0; sliceIdx<image.getNSlices(); sliceIdx++) {
						overlays[channelIdx][frameIdx][sliceIdx] = new Overlay();
						if (showTrackspots)
							generateOverlayForTrackspots(channelIdx, frameIdx, sliceIdx, overlays[channelIdx][frameIdx][sliceIdx]);
					}
					
					// Runs after the slice loop so the fresh overlays exist; each trajectory
					// segment goes into every slice overlay of this channel and frame, so tracks
					// show on all slices.
					generateOverlayForTrajectories(channelIdx, frameIdx, overlays[channelIdx][frameIdx]);
					
				}
			}

		} else {
			
			// Here the sizes come from the results, not from the image.
			for (int channelIdx=0; channelIdx<trackspotsResults.getNChannels(); channelIdx++) {
				for (int frameIdx=0; frameIdx<trackspotsResults.getNFrames(); frameIdx++) {

					// A one-element array lets the shared trajectory method fill a single overlay.
					Overlay[] fakeVector = new Overlay[1];
					fakeVector[0] = new Overlay();
					generateOverlayForTrajectories(channelIdx, frameIdx, fakeVector);
					overlays[channelIdx][0][frameIdx] = fakeVector[0];
					
					if (showTrackspots) {					
						// Add trackspots to overlay
						for (int sliceIdx=0; sliceIdx<trackspotsResults.getNSlices(); sliceIdx++) {
							// Spots from every slice are added to the frame's single overlay.
							generateOverlayForTrackspots(channelIdx, frameIdx, sliceIdx, overlays[channelIdx][0][frameIdx]);
						}
					}
				}
			}
			
		}
		
		// Shows the overlay for the image's current position, then redraws it.
		setOverlay();
		image.updateAndDraw();

	}
	
	private void generateOverlayForTrajectories(int channelIdx, int frameIdx, Overlay curOverlays[]) {

		// Now add trajectories through trackspots
		int[] trackNos =  trackspotsResults.getUniqueValidTrackNos(channelIdx, frameIdx);
		// Nothing is drawn when this channel and frame have no valid track.
		if (overlays != null && trackNos.length > 0) {

			for (int trackIdx=0; trackIdx<trackNos.length; trackIdx++) {
				int curTrackNo = trackNos[trackIdx];
				
				double[][] curTrackspotsResults = trackspotsResults.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);
				double[] x = curTrackspotsResults[FNTDtrackSpots.X];
				double[] y = curTrackspotsResults[FNTDtrackSpots.Y];
				boolean[] isTrajectoryValid = ArrayCasting.arrayCastToBool(curTrackspotsResults[FNTDtrackSpots.IN_VALID_TRACK]);

				// n+1 points give n segments, e.g. 4 points give 3 lines, and a single-point track
				// gives none; the same Line object is added to each overlay.
				for (int n = 0; n < x.length-1; n++) {		
					Roi curRoi = new Line(x[n], y[n], x[n+1], y[n+1]);
					curRoi.setStrokeWidth(2);
					curRoi.setStrokeColor(validTrajColor);
					for (Overlay overlay : curOverlays) 
						if (overlay!=null) overlay.add(curRoi);
				}
			}
		}
		
	}
	
	private void generateOverlayForTrackspots(int channelIdx, int frameIdx, int sliceIdx, Overlay curOverlay) {
	
		double[] x, y;
		int[] trackNo = null;
		int[] belowCriticalDistance = null;
		boolean[] isTrackspotInValidTrack = null;
		

		// The columns hold one row per spot in this channel, frame and slice; x is null when there
		// are none, and the loop below is then skipped.
		x = trackspotsResults.getColumnForChannelFrameSlice(FNTDtrackSpots.X,channelIdx, frameIdx, sliceIdx);
		y = trackspotsResults.getColumnForChannelFrameSlice(FNTDtrackSpots.Y,channelIdx, frameIdx, sliceIdx);
		trackNo = ArrayCasting.arrayCastToInt(trackspotsResults.getColumnForChannelFrameSlice(FNTDtrackSpots.TRACK_NO,channelIdx, frameIdx, sliceIdx)); 
		belowCriticalDistance = ArrayCasting.arrayCastToInt(trackspotsResults.getColumnForChannelFrameSlice(FNTDtrackSpots.BELOW_DIST,channelIdx, frameIdx, sliceIdx));
		isTrackspotInValidTrack = ArrayCasting.arrayCastToBool(trackspotsResults.getColumnForChannelFrameSlice(FNTDtrackSpots.IN_VALID_TRACK,channelIdx, frameIdx, sliceIdx));
	

		Color darkred = new Color(127,00,00);
		Color darkgreen = new Color(00,127,00);
		
		if (x!=null) {
			for (int j=0; j<x.length; j++) {
				// Both shapes are centered on the spot: a circle of diameter 8 offset by 4, or a
				// square of side 10 offset by 5.
				Roi o;
				// Untracked spots get a circle, tracked spots a slightly larger square
				if (trackNo[j]==0)
					o = new OvalRoi(x[j]-trackOverlayRadius/2, y[j]-trackOverlayRadius/2, trackOverlayRadius, trackOverlayRadius);
				else 
					o = new Roi(x[j]-trackOverlayRadius/2-1, y[j]-trackOverlayRadius/2-1, trackOverlayRadius+2, trackOverlayRadius+2);
				o.setStrokeWidth(1.5);
				// Green remains only for spots in a valid track with a nonzero below-distance
				// value; the three tests below exclude each other, so their order does not matter.
				o.setStrokeColor(Color.green);
				if (isTrackspotInValidTrack[j] && belowCriticalDistance[j]==0)
					o.setStrokeColor(Color.red);					
				if (!isTrackspotInValidTrack[j] && belowCriticalDistance[j]!=0)
					o.setStrokeColor(darkgreen);					
				if (!isTrackspotInValidTrack[j] && belowCriticalDistance[j]==0)
					o.setStrokeColor(darkred);
				curOverlay.add(o);
			} 
		}
		
	}
	
	// Adds overlay to provided FNTD image plus and returns it.
	public ImagePlus addOverlay(FNTDimagePlus fntDimagePlus) {
		// This is the wrapper's own image, so its overlay is set in place. An image holds one
		// overlay, so it gets a copy of every ROI, tied to the position that the ROI belongs to.
		ImagePlus resImp = fntDimagePlus.theImage;
		Overlay allPositions = new Overlay();
		for (int i=0; i<fntDimagePlus.theImage.getNChannels(); i++) {
			for (int j=0; j<fntDimagePlus.theImage.getNFrames(); j++) {
				for (int k=0; k<fntDimagePlus.theImage.getNSlices(); k++) {
					// ImageJ positions are 1-based and ordered channel, slice, frame;
					// roi.setPosition(resImp) below reads this position, so it has to be set
					// first. The image is left at the last position.
					resImp.setPosition(i+1, k+1, j+1);					
					// getOverlay takes slice, frame, channel, all 0-based.
					for (Roi roi : getOverlay(k,j,i).toArray()) {
						Roi positioned = (Roi) roi.clone();
						positioned.setPosition(resImp);
						allPositions.add(positioned);
					}
				}
			}
		}
		resImp.setOverlay(allPositions);
		
		return resImp;
	}

	public void setOverlay() {
		// ImageJ reports 1-based positions; the array is 0-based.
		int iSlice   = image.getSlice()-1;
		int iFrame   = image.getFrame()-1;
		int iChannel = image.getChannel()-1;
		
		// Only the first rows are checked, which is enough because every row has the same size;
		// when the position is out of range, the image keeps whatever overlay it had.
		if (overlays != null 
			&& overlays.length > iChannel	 && overlays.length > 0
			&& overlays[0].length > iFrame && overlays[0].length > 0
			&& overlays[0][0].length > iSlice && overlays[0][0].length > 0
			) {
			Overlay checkOverlay = overlays[iChannel][iFrame][iSlice];
			image.setOverlay(checkOverlay);
		}
	}
	
	/**
	 * Returns a new, unstored empty Overlay when the position is out of range or nothing was
	 * built.
	 */
	public Overlay getOverlay(int sliceNo, int frameNo, int channelNo) {
		if (overlays != null && channelNo<overlays.length && frameNo<overlays[0].length && sliceNo<overlays[0][0].length)
			return overlays[channelNo][frameNo][sliceNo];
		else
			return new Overlay();
	}

	public void show() {		
		image.show();
		
		// The window exists only once show has run.
		ImageWindow iw = image.getWindow();
		iw.removeKeyListener(null);
		FNTDkeyListener kl = new FNTDkeyListener(this);
		iw.addKeyListener(kl);
		// One adjustment listener serves every scrollbar, so each image update reselects once.
		FNTDadjustmentListener al = new FNTDadjustmentListener(this);
		
		Component[] components = iw.getComponents();
		for (Component component : components) {
			if (component instanceof ImageCanvas) {
				ImageCanvas ic = (ImageCanvas) component;
				ic.removeKeyListener(null);
				ic.addKeyListener(kl);
				// The canvas's own click and drag handlers give way to zoom and pan.
				ic.removeMouseListener(ic);
				FNTDmouseListener ml = new FNTDmouseListener(ic);
				ic.addMouseListener(ml);
				ic.removeMouseMotionListener(ic);
				ic.removeMouseWheelListener(null);
				// Added to the window once for each canvas found; it reselects the overlay on
				// every wheel move.
				FNTDmouseWheelListener mwl = new FNTDmouseWheelListener(this);
				iw.addMouseWheelListener(mwl);
			}			
			if (component instanceof ScrollbarWithLabel) {
				ScrollbarWithLabel sl = (ScrollbarWithLabel) component;
				// Every dimension scrollbar shares the same listener.
				sl.addAdjustmentListener(al);
			}
		}
		
		// Needed here because no listener fires until the user moves something.
		setOverlay();
		image.updateAndDraw();
	}
	
	public void hide() {
		image.hide();
	}
	
	public void close() {
		image.close();
	}
	
	public void setFo(FNTDoptions fo) {
		this.fo = fo;
	}	

	/**
	 * Paints the canvas at once through its own Graphics, which is then released; does nothing
	 * when the image has no canvas.
	 */
	public static void refreshImage(ImagePlus imp) {
		ImageCanvas cc = imp.getCanvas();
		if ( cc != null ) {
			Graphics g = cc.getGraphics();
			cc.update( g );
			g.dispose();
		}
	}	

}
