package fntd.core.tracking;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.List;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

/**
 * Small synthetic stacks: spot positions xy[slice][k] = {x, y}, one channel and one frame.
 */
public final class TestData {

	public static final int SIZE = 48;

	/**
	 * Particle k of a plane gets m0 = 10 + k, m2 = 2 and score 0.5.
	 */
	public static MyFrame frame(double[]... xy) {
		List<Particle> particles = new ArrayList<>();
		for (double[] p : xy)
			particles.add(new Particle(p[0], p[1], 10 + particles.size(), 2, 0.5));
		return new MyFrame(particles);
	}

	public static MyFrame[][][] frames(double[][][] xy) {
		MyFrame[][][] frames = new MyFrame[1][1][xy.length];
		for (int s = 0; s < xy.length; s++)
			frames[0][0][s] = frame(xy[s]);
		return frames;
	}

	/**
	 * Track numbers trackNos[slice][k] for the spots of channel 0, frame 0.
	 */
	public static void link(FNTDtrackSpots ft, int[][] trackNos) {
		for (int s = 0; s < trackNos.length; s++)
			for (int k = 0; k < trackNos[s].length; k++)
				ft.trackspots[0][0][s].get(k).trackNo = trackNos[s][k];
	}

	/**
	 * A 32-bit stack of SIZE x SIZE planes: bkg plus, at each spot, a Gaussian of peak amp and
	 * width sigma, with pixel (i, j) sampled at its centre (i + 0.5, j + 0.5).
	 */
	public static ImagePlus image(double bkg, double amp, double sigma, double[][][] xy) {
		ImageStack stack = new ImageStack(SIZE, SIZE);
		for (double[][] slice : xy) {
			FloatProcessor fp = new FloatProcessor(SIZE, SIZE);
			for (int i = 0; i < SIZE; i++)
				for (int j = 0; j < SIZE; j++) {
					double v = bkg;
					for (double[] p : slice)
						v += gauss(amp, sigma, i + 0.5 - p[0], j + 0.5 - p[1]);
					fp.setf(i, j, (float) v);
				}
			stack.addSlice(fp);
		}
		return new ImagePlus("test", stack);
	}

	public static double gauss(double amp, double sigma, double dx, double dy) {
		return amp * Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
	}

}
