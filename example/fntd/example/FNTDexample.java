package fntd.example;

import fntd.core.display.FNTDdisplay;
import fntd.core.display.FNTDimagePlus;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

/**
 * Does a caller's part on a synthetic stack: hands the spots in as particles (in real use
 * MosaicSuite detects them), links them into tracks, saves the results to the path given as the
 * argument, reads them back and, unless headless, shows the stack with its overlays.
 */
public class FNTDexample {

	static final int SIZE = 64;
	static final int SLICES = 5;
	static final double BACKGROUND = 20;
	static final double PEAK = 200;
	static final double SIGMA = 1.5;

	public static void main(String[] args) throws Exception {
		// Two tracks through all slices, moving a little; a short third one that the filter drops.
		double[][][] spots = new double[SLICES][][];
		for (int s = 0; s < SLICES; s++)
			spots[s] = s < 2 ? new double[][] {{16 + s, 20}, {44, 40 - s}, {30, 52}} : new double[][] {{16 + s, 20}, {44, 40 - s}};
		ImagePlus img = stack(BACKGROUND, PEAK, spots);
		ImagePlus nimg = stack(0, PEAK, spots);
		ImagePlus bimg = stack(BACKGROUND, 0, spots);

		MyFrame[][][] frames = new MyFrame[1][1][SLICES];
		for (int s = 0; s < SLICES; s++) {
			List<Particle> particles = new ArrayList<>();
			for (double[] p : spots[s])
				particles.add(new Particle(p[0], p[1], PEAK, SIGMA * SIGMA, 0));
			frames[0][0][s] = new MyFrame(particles);
		}

		FNTDoptions fo = new FNTDoptions();
		fo.correctionOptions.correctionBackground = "mosaic";
		FNTDtrackSpots ft = new FNTDtrackSpots(frames, fo);
		// The linking: spot k of every slice belongs to track k + 1.
		for (int s = 0; s < SLICES; s++)
			for (int k = 0; k < spots[s].length; k++)
				ft.trackspots[0][0][s].get(k).trackNo = k + 1;
		ft.findFilteredTracks(fo);
		System.out.println(ft.getNTrackSpots() + " trackspots in " + ft.getNTracks() + " tracks");

		new TrackspotResults(ft, fo, img, nimg, bimg).saveToCSV(args[0]);
		double[][] read = new TrackspotResults(args[0], fo).getResults();
		System.out.println("First trackspot: amplitude " + read[TrackspotResults.AMPLITUDE][0] + ", background "
				+ read[TrackspotResults.BACKGROUND][0] + ", width " + read[TrackspotResults.WIDTH][0]);

		if (!GraphicsEnvironment.isHeadless())
			new FNTDdisplay(new FNTDimagePlus(img, ft, fo)).show();
	}

	/**
	 * A 32-bit stack: background plus a Gaussian of the given peak at each spot.
	 */
	static ImagePlus stack(double background, double peak, double[][][] spots) {
		ImageStack stack = new ImageStack(SIZE, SIZE);
		for (double[][] slice : spots) {
			FloatProcessor fp = new FloatProcessor(SIZE, SIZE);
			for (int i = 0; i < SIZE; i++)
				for (int j = 0; j < SIZE; j++) {
					double v = background;
					for (double[] p : slice) {
						double dx = i + 0.5 - p[0], dy = j + 0.5 - p[1];
						v += peak * Math.exp(-(dx * dx + dy * dy) / (2 * SIGMA * SIGMA));
					}
					fp.setf(i, j, (float) v);
				}
			stack.addSlice(fp);
		}
		return new ImagePlus("FNTD example", stack);
	}

}
