/*
 * Tests TrackspotResults, the per-trackspot table of named columns, using small synthetic scenes
 * built with the TestData helpers. Each scene is made into an FNTDtrackSpots, its spots are linked
 * into tracks, and it is wrapped in TrackspotResults together with up to three images. The tests
 * then check four things: the derived amplitude, background and width columns for each correction
 * mode, the copy constructors, a CSV round trip, and the column, channel, slice and track queries
 * and setters.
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
import static org.junit.Assert.assertTrue;

import fntd.core.options.FNTDoptions;

import java.io.File;
import java.util.Arrays;

import mosaic.core.detection.MyFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackspotResultsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three spot positions as x,y pairs in one group; results treats spots[0].length as the spot
	 * count.
	 */
	private static final double[][][] SPOTS = {{{20, 20}, {8, 36}, {36, 10}}};

	/**
	 * Only these three choices are set; every other option keeps the FNTDoptions default.
	 */
	private static FNTDoptions options(String correction, String amplitude, String width) {
		FNTDoptions fo = new FNTDoptions();
		fo.correctionOptions.correctionBackground = correction;
		fo.processingOptions.amplitudeMethod = amplitude;
		fo.processingOptions.widthMethod = width;
		return fo;
	}

	/**
	 * Spot 0 is in valid track 1, spot 1 in no track, spot 2 in track 2, which is filtered.
	 */
	private static TrackspotResults results(double[][][] spots, FNTDoptions fo) throws InterruptedException {
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(spots), fo);
		// Arrays.copyOf trims the track numbers to the spot count, so a single-spot scene links
		// its one spot to track 1.
		link(ft, new int[][] {Arrays.copyOf(new int[] {1, 0, 2}, spots[0].length)});
		// The third spot exists only in the three-spot scene; marking its track as filtered lets
		// the valid-only copy drop it.
		if (spots[0].length > 2)
			ft.trackspots[0][0][0].get(2).filteredTrack = 1;
		// The three images share the spot positions and width 1.5 and differ only in their first
		// two arguments, 10/100, 0/100 and 10/0.
		return new TrackspotResults(ft, fo, image(10, 100, 1.5, spots), image(0, 100, 1.5, spots), image(10, 0, 1.5, spots));
	}

	private static TrackspotResults results(String correction, String amplitude, String width) throws InterruptedException {
		return results(SPOTS, options(correction, amplitude, width));
	}

	/**
	 * Value of the first trackspot in the column of that name.
	 */
	private static double v(TrackspotResults r, String column) {
		// Row 0 is the first trackspot; a column name that is not present gives index -1, which
		// makes the array access throw.
		return r.getResults()[Arrays.asList(r.getColumnNames()).indexOf(column)][0];
	}

	private static void assertDerived(TrackspotResults r, double total, double amplitude, double background, double width) {
		assertEquals(total, v(r, "amplitude.total"), 1e-6);
		assertEquals(amplitude, v(r, "amplitude"), 1e-6);
		assertEquals(background, v(r, "background"), 1e-6);
		assertEquals(width, v(r, "width"), 1e-6);
		// No case here changes the spherical aberration correction factor, so it must stay 1.
		assertEquals(1, v(r, "sph.abb.corr.factor"), 0);
	}

	@Test
	public void derivesAmplitudeBackgroundAndWidthForEachCorrection() throws InterruptedException {
		// The expected height of the first spot above the background of 10, as TestData.gauss
		// gives it for these arguments.
		double peak = gauss(100, 1.5, 0.5, 0.5);
		TrackspotResults r = results("none", "maximum", "average");
		// With correction "none" the background is 0 and the amplitude equals the total; "average"
		// width is the mean of wx and wy.
		assertDerived(r, 10 + peak, 10 + peak, 0, (v(r, "wx.total") + v(r, "wy.total")) / 2);
		r = results("none", "sum", "x");
		assertDerived(r, v(r, "sum.total"), v(r, "sum.total"), 0, v(r, "wx.total"));
		r = results("none", "gauss.amplitude", "y");
		double gaussTotal = v(r, "Gauss.amp.total") + v(r, "Gauss.offset.total");
		assertDerived(r, gaussTotal, gaussTotal, 0, v(r, "Gauss.wy.total"));

		// Mosaic correction splits the total into the net peak and a background of 10.
		r = results("mosaic", "maximum", "y");
		assertDerived(r, 10 + peak, peak, 10, v(r, "wy.net"));
		r = results("mosaic", "sum", "min");
		// For the sum method the background scales with spot area, 10 per pixel.
		assertDerived(r, v(r, "sum.total"), v(r, "sum.net"), 10 * v(r, "area"), v(r, "wx.net"));
		r = results("mosaic", "gauss.volume", "min");
		assertDerived(r, v(r, "Gauss.vol.net") + v(r, "Gauss.voloff.net"), v(r, "Gauss.vol.net"), v(r, "Gauss.voloff.net"),
				v(r, "Gauss.wx.net"));

		r = results("gauss", "gauss.amplitude", "average");
		assertDerived(r, gaussTotal, v(r, "Gauss.amp.total"), v(r, "Gauss.offset.total"), v(r, "Gauss.wx.net"));
		// 100·2π·1.5² ≈ 1413.7 is the volume of a 2D Gaussian with height 100 and sigma 1.5.
		assertEquals(100 * 2 * Math.PI * 1.5 * 1.5, v(r, "amplitude"), 1);
		assertEquals(10, v(r, "background"), 0.01);
		r = results("gauss", "gauss.volume", "x");
		assertDerived(r, v(r, "Gauss.vol.total") + v(r, "Gauss.voloff.total"), v(r, "Gauss.vol.total"),
				v(r, "Gauss.voloff.total"), v(r, "Gauss.wx.net"));
		assertEquals(10 * v(r, "area"), v(r, "background"), 0.01);
	}

	@Test
	public void copiesPlainFilteredAndWithOptions() throws InterruptedException {
		TrackspotResults org = results("none", "maximum", "average");
		double[][] orgValues = org.getResults();

		// The copy owns its own arrays: writing -1 into its X column leaves the original at 20.
		TrackspotResults plain = new TrackspotResults(org);
		assertTrue(Arrays.deepEquals(orgValues, plain.getResults()));
		plain.getResults()[FNTDtrackSpots.X][0] = -1;
		assertEquals(20, orgValues[FNTDtrackSpots.X][0], 0);

		// Only spot 0 survives, because spot 1 has no track and spot 2's track is filtered.
		TrackspotResults valid = new TrackspotResults(org, true);
		assertEquals(1, valid.getNTrackSpots());
		assertEquals(orgValues[TrackspotResults.AMPLITUDE][0], valid.getResults()[TrackspotResults.AMPLITUDE][0], 0);

		// The column right after wx.total is taken to be wy, so widths 2 and 3 give x=2, y=3,
		// min=2 and average=(2+3)/2=2.5.
		int wx = Arrays.asList(org.getColumnNames()).indexOf("wx.total");
		assertTrue(org.setColumn(wx, new double[] {2, 2, 2}));
		assertTrue(org.setColumn(wx + 1, new double[] {3, 3, 3}));
		String[] methods = {"x", "y", "min", "average"};
		double[] widths = {2, 3, 2, 2.5};
		for (int i = 0; i < methods.length; i++)
			assertDerived(new TrackspotResults(org, options("none", "maximum", methods[i])),
					orgValues[TrackspotResults.AMPLITUDE_TOTAL][0], orgValues[TrackspotResults.AMPLITUDE][0], 0, widths[i]);
		// Rebuilding with new options re-derives the amplitude, and mosaic with maximum reads
		// max.net.
		TrackspotResults mosaic = new TrackspotResults(org, options("mosaic", "maximum", "x"));
		assertEquals(v(org, "max.net"), v(mosaic, "amplitude"), 0);
	}

	@Test
	public void savesAndReadsBackTheTable() throws Exception {
		// A table of one trackspot too: saveToCSV writes it, so it must read back.
		for (double[][][] spots : new double[][][][] {SPOTS, {{{20, 20}}}}) {
			FNTDoptions fo = options("mosaic", "sum", "average");
			TrackspotResults org = results(spots, fo);
			File csv = tmp.newFile();
			org.saveToCSV(csv.getPath());

			TrackspotResults read = new TrackspotResults(csv.getPath(), fo);
			// The row count and every one of the NCOLS columns must match exactly after reading
			// back.
			assertEquals(spots[0].length, read.getNTrackSpots());
			for (int c = 0; c < TrackspotResults.NCOLS; c++)
				assertArrayEquals(org.getColumnName(c), org.getResults()[c], read.getResults()[c], 0);
		}
	}

	@Test
	public void answersQueriesByColumnChannelFrameSliceAndTrack() throws InterruptedException {
		// Channel 0: slice 0 spots A (track 1) and B (none), slice 1 C (track 1) and D (track 2);
		// channel 1: slice 0 E (track 1), slice 1 empty.
		MyFrame[][][] myFrames = {{{frame(new double[] {1, 1}, new double[] {2, 1}), frame(new double[] {3, 1}, new double[] {4, 1})}},
				{{frame(new double[] {5, 1}), frame()}}};
		FNTDoptions fo = new FNTDoptions();
		FNTDtrackSpots ft = new FNTDtrackSpots(myFrames, fo);
		link(ft, new int[][] {{1, 0}, {1, 2}});
		// Spot E in channel 1 gets its track number directly rather than through link.
		ft.trackspots[1][0][0].get(0).trackNo = 1;
		// Without images the image-based amplitude stays 0.
		TrackspotResults r = new TrackspotResults(ft, fo, null, null, null);

		assertEquals("channel.no", r.getColumnName(0));
		assertEquals("first.slice.no", r.getColumnName(19));
		assertEquals("sum.total", r.getColumnName(20));
		assertEquals("min.net", r.getColumnName(40));
		assertEquals("sum.bkg", r.getColumnName(54));
		assertEquals("Gauss.voloff.bkg", r.getColumnName(70));
		assertEquals("amplitude", r.getColumnName(71));
		assertEquals("sph.abb.corr.factor", r.getColumnName(75));
		// Indices outside 0..75 return an empty name instead of throwing.
		assertEquals("", r.getColumnName(-1));
		assertEquals("", r.getColumnName(76));
		assertEquals(0, r.getResults()[TrackspotResults.AMPLITUDE][0], 0);

		// Slice 1 of channel 0 holds C and D at x 3 and 4; the same slice of channel 1 is empty.
		assertArrayEquals(new double[] {3, 4}, r.getColumnForChannelFrameSlice(FNTDtrackSpots.X, 0, 0, 1), 0);
		assertEquals(0, r.getColumnForChannelFrameSlice(FNTDtrackSpots.X, 1, 0, 1).length);
		assertArrayEquals(new double[] {5}, r.getColumnForChannelFrame(FNTDtrackSpots.X, 1, 0), 0);
		// Slice 0 gathers across channels: A and B from channel 0, then E from channel 1.
		assertArrayEquals(new double[] {1, 2, 5}, r.getColumnForSlice(FNTDtrackSpots.X, 0), 0);
		assertArrayEquals(new double[] {1, 3}, r.getResultsForTrackNo(0, 0, 1)[FNTDtrackSpots.X], 0);
		assertArrayEquals(new int[] {1, 2}, r.getUniqueValidTrackNos(0, 0));
		// Three tracks, matching tracks 1 and 2 in channel 0 and track 1 in channel 1.
		assertEquals(3, r.getNTracks());
		assertEquals(4, r.getNTrackSpots(0, 0));
		assertEquals(2, r.getNChannels());
		assertEquals(2, r.getNSlices());

		// An array of 2 values for a 5-row table is rejected and the column stays unchanged.
		assertFalse(r.setColumn(FNTDtrackSpots.Y, new double[] {7, 7}));
		assertArrayEquals(new double[] {1, 1, 1, 1, 1}, r.getResults()[FNTDtrackSpots.Y], 0);
		double[] values = {6, 7, 8, 9, 10};
		assertTrue(r.setColumn(FNTDtrackSpots.Y, values));
		// Changing the caller's array afterwards does not reach the table, so setColumn keeps its
		// own copy.
		values[0] = 0;
		assertEquals(6, r.getResults()[FNTDtrackSpots.Y][0], 0);
		// Slice 1 covers rows 2 and 3 (C and D), so only those two values are replaced.
		r.setColumnForSlice(FNTDtrackSpots.Y, 1, new double[] {-3, -4});
		assertArrayEquals(new double[] {6, 7, -3, -4, 10}, r.getResults()[FNTDtrackSpots.Y], 0);
	}

}
