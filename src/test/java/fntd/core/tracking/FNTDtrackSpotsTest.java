/*
 * Checks FNTDtrackSpots on small synthetic planes from TestData: per-cell indexing and counts,
 * copying, flagging of close spots, track filtering and listing, oval ROIs and the per-spot
 * measurement table. Tests set trackNo directly where they need tracks.
 */
package fntd.core.tracking;

import static fntd.core.tracking.TestData.frame;
import static fntd.core.tracking.TestData.frames;
import static fntd.core.tracking.TestData.gauss;
import static fntd.core.tracking.TestData.image;
import static fntd.core.tracking.TestData.link;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fntd.core.options.FNTDoptions;

import ij.gui.OvalRoi;
import ij.gui.Roi;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Vector;

import mosaic.core.detection.MyFrame;

import org.junit.Test;

public class FNTDtrackSpotsTest {

	@Test
	public void countsTrackspotsPerChannelFrameSliceAndCopies() {
		// Cell (c, f, s) holds 1 + c + 2f + 3s particles.
		MyFrame[][][] myFrames = new MyFrame[2][3][2];
		for (int c = 0; c < 2; c++)
			for (int f = 0; f < 3; f++)
				for (int s = 0; s < 2; s++) {
					// Per-cell counts run from 1 up to 1 + 1 + 4 + 3 = 9, and over the twelve
					// cells they sum to 60.
					double[][] xy = new double[1 + c + 2 * f + 3 * s][];
					for (int k = 0; k < xy.length; k++)
						xy[k] = new double[] {10 * k + 1, 2};
					myFrames[c][f][s] = frame(xy);
				}
		FNTDtrackSpots ft = new FNTDtrackSpots(myFrames, new FNTDoptions());

		assertEquals(2, ft.getNChannels());
		assertEquals(3, ft.getNFrames());
		assertEquals(2, ft.getNSlices());
		assertEquals(9, ft.getNTrackSpots(1, 2, 1));
		// The two-argument count sums the slices of one channel and frame: 4 in slice 0 plus 7 in
		// slice 1.
		assertEquals(4 + 7, ft.getNTrackSpots(1, 1));
		assertEquals(0, ft.getNTrackSpots(2, 0, 0));
		assertEquals(60, ft.getNTrackSpots());
		FNTDtrackSpot p = ft.trackspots[1][2][1].get(5);
		assertEquals(1, p.channelIdx);
		assertEquals(2, p.frameIdx);
		assertEquals(1, p.sliceIdx);
		assertEquals(5, p.trackSpotNo);
		assertEquals(51, p.iX, 0);
		assertEquals(15, p.m0, 0);

		// The copy gets new slice vectors that still hold the same trackspot objects, as the two
		// checks below show.
		FNTDtrackSpots copy = new FNTDtrackSpots(ft);
		assertEquals(60, copy.getNTrackSpots());
		assertNotSame(ft.trackspots[1][2][1], copy.trackspots[1][2][1]);
		assertSame(p, copy.trackspots[1][2][1].get(5));
	}

	@Test
	public void flagsSpotsBelowTheCriticalDistance() {
		FNTDoptions fo = new FNTDoptions();
		fo.processingOptions.criticalDistance = 5;
		// (10, 10) and (13, 13) are sqrt(18), about 4.24 px, apart, which is inside 5, so both are
		// flagged; (30, 30) is far from both.
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(new double[][][] {{{10, 10}, {30, 30}, {13, 13}}}), fo);
		Vector<FNTDtrackSpot> spots = ft.trackspots[0][0][0];
		assertEquals(1, spots.get(0).belowCriticalDistance);
		assertEquals(0, spots.get(1).belowCriticalDistance);
		assertEquals(1, spots.get(2).belowCriticalDistance);
	}

	/**
	 * Slices 0..3; track 1 has one spot in slices 0..2, track 2 one in slices 0 and 1, track 3
	 * three in slice 3, track 4 one in slice 3; one spot in slice 1 is untracked.
	 */
	private static FNTDtrackSpots fourTracks() {
		double[][][] xy = {{{5, 5}, {20, 5}}, {{6, 5}, {20, 6}, {40, 40}}, {{7, 5}},
				{{5, 30}, {10, 30}, {15, 30}, {30, 30}}};
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(xy), new FNTDoptions());
		// link assigns trackNo by slice and vector position, and 0 leaves the third spot of slice
		// 1 untracked.
		link(ft, new int[][] {{1, 2}, {1, 2, 0}, {1}, {3, 3, 3, 4}});
		return ft;
	}

	@Test
	public void filtersTracksByMinimumSlicesAndSpots() {
		FNTDtrackSpots ft = fourTracks();
		FNTDtrackSpot untracked = ft.trackspots[0][0][1].get(2);
		untracked.filteredTrack = 5;
		FNTDoptions fo = new FNTDoptions();
		fo.processingOptions.minNoSlices = 2;
		fo.processingOptions.minNoTrackspots = 3;
		// With at least 2 slices and 3 spots required, track 1 (3 spots, 3 slices) passes with 0,
		// track 3 (3 spots, 1 slice) gets 1, track 2 (2 spots, 2 slices) gets 2, and track 4 (1
		// spot, 1 slice) fails both and gets 3.
		ft.findFilteredTracks(fo);

		assertEquals(0, ft.trackspots[0][0][2].get(0).filteredTrack);
		assertTrue(ft.trackspots[0][0][2].get(0).isInValidTrack());
		assertEquals(2, ft.trackspots[0][0][0].get(1).filteredTrack);
		assertEquals(1, ft.trackspots[0][0][3].get(0).filteredTrack);
		assertEquals(3, ft.trackspots[0][0][3].get(3).filteredTrack);
		assertFalse(ft.trackspots[0][0][3].get(0).isInValidTrack());
		assertEquals(5, untracked.filteredTrack);
		assertFalse(untracked.isInValidTrack());
	}

	@Test
	public void listsTracksInOrderOfFirstAppearance() {
		FNTDtrackSpots ft = fourTracks();
		ft.trackspots[0][0][0].get(0).trackNo = 7;

		// Tracks are listed in the order they are first met, scanning slices in order and each
		// vector in order and skipping trackNo 0: slice 0 gives 7 and 2, slice 1 adds 1, and slice
		// 3 adds 3 and 4.
		assertEquals(new Vector<>(Arrays.asList(7, 2, 1, 3, 4)), ft.getTrackNos(0, 0));
		Vector<FNTDtrack> tracks = ft.getTracks(0, 0);
		assertEquals(1, tracks.get(0).getNoTrackspots());
		assertEquals(2, tracks.get(2).getNoTrackspots());
		assertEquals(2, tracks.get(2).getNoSlices());
		assertEquals(3, tracks.get(3).getNoTrackspots());
		assertEquals(1, tracks.get(3).getNoSlices());
		assertEquals(5, ft.getNTracks(0, 0));
		assertEquals(5, ft.getNTracks());
	}

	@Test
	public void marksEverySpotWithAnOvalInVectorOrder() {
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(new double[][][] {{{10, 12}, {0, 7}, {30, 20}}}), new FNTDoptions());
		// Radius 3 gives each oval a 6 by 6 box starting 3 px above and left of the spot, so (10,
		// 12) gives (7, 9).
		Vector<Roi> rois = ft.toROIs(0, 0, 0, 3);
		assertEquals(3, rois.size());
		assertTrue(rois.get(0) instanceof OvalRoi);
		assertEquals(new Rectangle(7, 9, 6, 6), rois.get(0).getBounds());
		assertEquals(new Point(0, 0), rois.get(1).getBounds().getLocation());
		assertEquals(new Rectangle(27, 17, 6, 6), rois.get(2).getBounds());
		assertEquals(3, ft.toROIs(3)[0][0][0].size());
	}

	@Test
	public void measuresSpotsInTheImage() throws InterruptedException {
		// The particle in slice 1 lies 2 px left of its image spot.
		double[][][] spots = {{{20, 20}}, {{32, 12}}};
		// Measuring three images of the same spots (full, peak only and background only) lets the
		// checks below add the parts: full = background + peak.
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(new double[][][] {{{20, 20}}, {{30, 12}}}), new FNTDoptions());
		FNTDoptions fo = new FNTDoptions();
		double[][] img = ft.getProperties(fo, image(10, 100, 1.5, spots));
		double[][] nimg = ft.getProperties(fo, image(0, 100, 1.5, spots));
		double[][] bimg = ft.getProperties(fo, image(10, 0, 1.5, spots));

		assertEquals(FNTDtrackSpots.NCOLS_TOTAL, img.length);
		assertArrayEquals(new double[] {1, 2}, img[FNTDtrackSpots.SLICE_NO], 0);
		assertArrayEquals(new double[] {20, 30}, img[FNTDtrackSpots.X], 0);
		assertEquals(0.5, img[FNTDtrackSpots.NP][1], 0);
		assertEquals(2, img[FNTDtrackSpots.N_SLICES][1], 0);
		assertEquals(48, img[FNTDtrackSpots.N_PIXELS_Y][1], 0);

		// Pixel centres sit at i + 0.5, so the brightest pixel is 0.5 px from the spot in x and in
		// y. In slice 1, the 4 px circle around x 30 still reaches the spot at x 32.
		double peak = 10 + gauss(100, 1.5, 0.5, 0.5);
		assertEquals(peak, img[FNTDtrackSpots.MAX][0], 1e-4);
		assertEquals(peak, img[FNTDtrackSpots.MAX][1], 1e-4);
		assertEquals(10 + gauss(100, 1.5, 1.5, 0.5), img[FNTDtrackSpots.CENTER][1], 1e-4);
		assertEquals(10, bimg[FNTDtrackSpots.MIN][0], 0);
		assertEquals(10 + nimg[FNTDtrackSpots.MIN][0], img[FNTDtrackSpots.MIN][0], 1e-4);
		double area = img[FNTDtrackSpots.AREA][0];
		// A 4 px evaluation radius covers about 16π, roughly 50 pixels, so a background of 10 sums
		// to 10 times the area.
		assertEquals(Math.PI * 16, area, 3);
		assertEquals(10 * area, bimg[FNTDtrackSpots.SUM][0], 1e-6);
		assertEquals(10 * area + nimg[FNTDtrackSpots.SUM][0], img[FNTDtrackSpots.SUM][0], 1e-3);

		assertEquals(0, nimg[FNTDtrackSpots.X0][0], 1e-9);
		assertEquals(1.5, nimg[FNTDtrackSpots.WX][0], 0.1);
		assertEquals(nimg[FNTDtrackSpots.WX][0], nimg[FNTDtrackSpots.WY][0], 1e-9);
		// The spot 2 px right of the particle shifts X0 by more than 1 px, while Y0 stays near 0.
		assertTrue(nimg[FNTDtrackSpots.X0][1] > 1);
		assertEquals(0, nimg[FNTDtrackSpots.Y0][1], 0.1);

		assertEquals(1.5, img[FNTDtrackSpots.GAUSS_WX][0], 0.01);
		assertEquals(10, img[FNTDtrackSpots.GAUSS_OFFSET][0], 0.01);
		assertEquals(0, nimg[FNTDtrackSpots.GAUSS_OFFSET][0], 0.01);
		// GAUSS_AMP is compared with the Gaussian's volume, 100 · 2π · 1.5² ≈ 1413.7, not with its
		// peak.
		assertEquals(100 * 2 * Math.PI * 1.5 * 1.5, nimg[FNTDtrackSpots.GAUSS_AMP][0], 1);

		// Two image spots on a falling diagonal around one particle: negative xy covariance.
		double[][] diagonal = new FNTDtrackSpots(frames(new double[][][] {{{20, 20}}}), fo)
				.getProperties(fo, image(0, 100, 1.5, new double[][][] {{{18, 22}, {22, 18}}}));
		assertTrue(diagonal[FNTDtrackSpots.COVXY][0] < 0);
	}

	@Test
	public void fillsOnlyTheGeneralColumnsWithoutAnImage() throws InterruptedException {
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(new double[][][] {{{20, 20}}}), new FNTDoptions());
		FNTDoptions fo = new FNTDoptions();
		fo.processingOptions.removeFirstSlice = true;
		// With a null image only the general columns are filled, and FIRST_SLICE_NO reads 2 for
		// slice index 0 when removeFirstSlice is set.
		double[][] p = ft.getProperties(fo, null);
		assertEquals(2, p[FNTDtrackSpots.FIRST_SLICE_NO][0], 0);
		assertEquals(20, p[FNTDtrackSpots.Y][0], 0);
		assertEquals(0, p[FNTDtrackSpots.N_PIXELS_X][0], 0);
		for (int c = FNTDtrackSpots.SUM; c < FNTDtrackSpots.NCOLS_TOTAL; c++)
			assertEquals(0, p[c][0], 0);
	}

}
