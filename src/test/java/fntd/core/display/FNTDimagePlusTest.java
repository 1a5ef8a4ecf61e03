/*
 * Checks that copying an FNTDimagePlus yields its own image, trackspots and options with the same
 * values, and that the image-only constructor leaves trackspots and options null.
 */
package fntd.core.display;

import static fntd.core.tracking.TestData.frames;
import static fntd.core.tracking.TestData.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;

import org.junit.Test;

public class FNTDimagePlusTest {

	@Test
	public void duplicatesTheImageAndCopiesTrackspotsAndOptions() throws FNTDexception {
		double[][][] spots = {{{20, 20}}, {{21, 20}, {5, 40}}};
		ImagePlus img = image(10, 100, 1.5, spots);
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(spots), new FNTDoptions());
		FNTDoptions fo = new FNTDoptions();
		fo.processingOptions.amplitudeMethod = "sum";
		fo.correctionOptions.correctionBackground = "mosaic";

		FNTDimagePlus fimage = new FNTDimagePlus(new FNTDimagePlus(img, ft, fo));
		float pixel = img.getStack().getProcessor(2).getf(21, 20);
		// The source pixel is overwritten after copying, and the copy must still hold the old
		// value, so the two cannot share pixel data.
		img.getStack().getProcessor(2).setf(21, 20, -1);
		assertNotSame(img, fimage.theImage);
		assertEquals(2, fimage.theImage.getStackSize());
		assertEquals(pixel, fimage.theImage.getStack().getProcessor(2).getf(21, 20), 0);

		// The count of 3 matches the source, one spot in slice 0 and two in slice 1, while the
		// slice vectors themselves are different objects.
		assertEquals(3, fimage.ft.getNTrackSpots());
		assertNotSame(ft.trackspots[0][0][1], fimage.ft.trackspots[0][0][1]);
		assertNotSame(fo.processingOptions, fimage.fo.processingOptions);
		assertNotSame(fo.correctionOptions, fimage.fo.correctionOptions);
		assertEquals("sum", fimage.fo.processingOptions.amplitudeMethod);
		assertEquals("mosaic", fimage.fo.correctionOptions.correctionBackground);
		// evaluationRadius was never set, so this shows that untouched defaults are copied too.
		assertEquals(fo.processingOptions.evaluationRadius, fimage.fo.processingOptions.evaluationRadius, 0);

		FNTDimagePlus imageOnly = new FNTDimagePlus(img);
		assertNull(imageOnly.ft);
		assertNull(imageOnly.fo);
	}

}
