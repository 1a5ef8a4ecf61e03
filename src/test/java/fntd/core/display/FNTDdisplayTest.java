package fntd.core.display;

import static fntd.core.tracking.TestData.frame;
import static fntd.core.tracking.TestData.frames;
import static fntd.core.tracking.TestData.image;
import static fntd.core.tracking.TestData.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollBar;

import mosaic.core.detection.MyFrame;

import org.junit.Test;

public class FNTDdisplayTest {

	/**
	 * Three slices: track 1 (A) in every slice, track 2 (B) in slices 0 and 1, untracked U in
	 * slice 0 and C in slice 2, 2.8 px from A; tracks 1 and 2 are valid.
	 */
	private static final double[][][] SPOTS = {{{10, 10}, {30, 30}, {40, 8}}, {{11, 10}, {30, 31}}, {{12, 10}, {14, 12}}};

	private static FNTDoptions options() {
		FNTDoptions fo = new FNTDoptions();
		fo.processingOptions.criticalDistance = 5;
		return fo;
	}

	private static FNTDtrackSpots twoTracks() {
		FNTDtrackSpots ft = new FNTDtrackSpots(frames(SPOTS), options());
		link(ft, new int[][] {{1, 2, 0}, {1, 2}, {1, 0}});
		return ft;
	}

	private static int count(Overlay o, int type) {
		int n = 0;
		for (int i = 0; i < o.size(); i++)
			n += o.get(i).getType() == type ? 1 : 0;
		return n;
	}

	private static void assertMarker(Overlay o, int index, boolean oval, Color color) {
		assertEquals(oval, o.get(index) instanceof OvalRoi);
		assertEquals(color, o.get(index).getStrokeColor());
	}

	@Test
	public void drawsValidTrackspotsAndTrajectoriesPerSlice() throws InterruptedException {
		ImagePlus image = image(10, 100, 1.5, SPOTS);
		FNTDtrackSpots ft = twoTracks();
		FNTDdisplay fd = new FNTDdisplay(image, ft, options());

		// Markers of the valid trackspots first, then the three trajectory segments.
		// A in slice 2 lies below the critical distance.
		int[] markers = {2, 2, 1};
		Color[] colorA = {Color.red, Color.red, Color.green};
		for (int s = 0; s < 3; s++) {
			Overlay o = fd.getOverlay(s, 0, 0);
			assertEquals(markers[s] + 3, o.size());
			assertEquals(markers[s], count(o, Roi.RECTANGLE));
			assertEquals(3, count(o, Roi.LINE));
			assertMarker(o, 0, false, colorA[s]);
			assertEquals(0, o.get(markers[s]).getStrokeColor().getRed());
		}
		assertEquals(0, fd.getOverlay(3, 0, 0).size());

		// The whole table: untracked spots get circles, the close pair in slice 2 is flagged.
		fd.setTrackspotResults(new TrackspotResults(ft, options(), null, null, null));
		fd.updateAndDrawOverlay();
		assertMarker(fd.getOverlay(0, 0, 0), 1, false, Color.red);
		assertMarker(fd.getOverlay(0, 0, 0), 2, true, new Color(127, 0, 0));
		assertMarker(fd.getOverlay(2, 0, 0), 0, false, Color.green);
		assertMarker(fd.getOverlay(2, 0, 0), 1, true, new Color(0, 127, 0));

		image.setSlice(2);
		fd.setOverlay();
		assertSame(fd.getOverlay(1, 0, 0), image.getOverlay());

		FNTDdisplay linesOnly = new FNTDdisplay(image, ft, options(), false);
		for (int s = 0; s < 3; s++) {
			assertEquals(3, linesOnly.getOverlay(s, 0, 0).size());
			assertEquals(3, count(linesOnly.getOverlay(s, 0, 0), Roi.LINE));
		}
	}

	@Test
	public void layoutOfAnAverageIntensityImageIsChannelZeroFrame() throws InterruptedException {
		// Two frames of two slices; track 1 has a spot in each slice of frame 0, track 3 one in
		// frame 1 only.
		MyFrame[][][] myFrames = {{{frame(new double[] {10, 10}), frame(new double[] {12, 10})},
				{frame(new double[] {30, 30}, new double[] {20, 20}), frame()}}};
		FNTDtrackSpots ft = new FNTDtrackSpots(myFrames, options());
		ft.trackspots[0][0][0].get(0).trackNo = 1;
		ft.trackspots[0][0][1].get(0).trackNo = 1;
		ft.trackspots[0][1][0].get(0).trackNo = 3;
		ImagePlus average = image(10, 100, 1.5, new double[][][] {{{11, 10}}, {{30, 30}}});
		FNTDdisplay fd = new FNTDdisplay(average, ft, options(), true, true);

		assertEquals(1, fd.overlays[0].length);
		assertEquals(2, fd.overlays[0][0].length);
		Overlay frame0 = fd.getOverlay(0, 0, 0);
		assertEquals(1, count(frame0, Roi.LINE));
		assertEquals(2, count(frame0, Roi.RECTANGLE));
		assertEquals(1, fd.getOverlay(1, 0, 0).size());
		// On an image that has not been shown, ImageJ's getSlice follows setPosition, not setSlice.
		average.setPosition(1, 2, 1);
		fd.setOverlay();
		assertSame(fd.getOverlay(1, 0, 0), average.getOverlay());
	}

	@Test(timeout = 10000)
	public void withoutOptionsTheDisplayUsesDefaultsAndAddsItsOverlay() throws Exception {
		FNTDimagePlus fimage = new FNTDimagePlus(image(10, 100, 1.5, SPOTS), twoTracks());
		FNTDdisplay fd = new FNTDdisplay(fimage);
		assertEquals(0, fd.fo.processingOptions.minNoSlices);
		assertEquals(5, fd.getOverlay(0, 0, 0).size());

		ImagePlus withOverlay = fd.addOverlay(fimage);
		assertSame(fimage.theImage, withOverlay);
		// One overlay holds the ROIs of every slice, each at its own slice.
		Overlay all = withOverlay.getOverlay();
		int i = 0;
		for (int s = 0; s < 3; s++)
			for (int k = 0; k < fd.getOverlay(s, 0, 0).size(); k++)
				assertEquals(s + 1, all.get(i++).getPosition());
		assertEquals(i, all.size());
	}

	@Test
	public void keysMouseWheelAndScrollbarsControlTheView() throws Exception {
		ImagePlus image = image(10, 100, 1.5, SPOTS);
		FNTDdisplay fd = new FNTDdisplay(image, twoTracks(), options());
		ImageCanvas ic = new ImageCanvas(image);

		FNTDkeyListener keys = new FNTDkeyListener(fd);
		KeyEvent space = new KeyEvent(ic, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ' ');
		keys.keyTyped(space);
		assertTrue(image.getHideOverlay());
		keys.keyTyped(space);
		assertFalse(image.getHideOverlay());

		FNTDmouseListener mouse = new FNTDmouseListener(ic);
		mouse.mouseClicked(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, 0, 24, 24, 1, false, MouseEvent.BUTTON1));
		assertTrue(ic.getMagnification() > 1);
		// ImageJ's zoomOut needs a window, so this canvas only records where it was asked to zoom out.
		final Rectangle zoomedOut = new Rectangle();
		ImageCanvas noWindow = new ImageCanvas(image) {
			@Override
			public void zoomOut(int sx, int sy) {
				zoomedOut.setLocation(sx, sy);
			}
		};
		new FNTDmouseListener(noWindow).mouseClicked(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 30, 1, false, MouseEvent.BUTTON3));
		assertEquals(new Rectangle(20, 30, 0, 0), zoomedOut);

		// At magnification 2, a drag of 10 screen px pans 5 image px the other way.
		ic.setMagnification(2);
		ic.setSourceRect(new Rectangle(12, 12, 24, 24));
		drag(mouse, ic, 30, 20, 20, 20);
		assertEquals(new Rectangle(17, 12, 24, 24), ic.getSrcRect());
		drag(mouse, ic, 20, 20, 20, 26);
		assertEquals(new Rectangle(17, 9, 24, 24), ic.getSrcRect());
		drag(mouse, ic, 0, 0, 100, 100);
		assertEquals(new Rectangle(0, 0, 24, 24), ic.getSrcRect());
		drag(mouse, ic, 100, 100, 0, 0);
		assertEquals(new Rectangle(24, 24, 24, 24), ic.getSrcRect());
		// A 40 px canvas shows 20 image px at magnification 2; the pan stops at the image's edge.
		ic.setSize(40, 40);
		ic.setSourceRect(new Rectangle(0, 0, 20, 20));
		drag(mouse, ic, 100, 100, 0, 0);
		assertEquals(new Rectangle(28, 28, 20, 20), ic.getSrcRect());

		image.setSlice(3);
		new FNTDmouseWheelListener(fd).mouseWheelMoved(
				new MouseWheelEvent(ic, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertSame(fd.getOverlay(2, 0, 0), image.getOverlay());
		// ImageJ moves the image only after the scrollbar's listeners have run, then tells its image
		// listeners: updateAndDraw does so in a window, a new title does so without one.
		image.setSlice(1);
		FNTDadjustmentListener scrollbar = new FNTDadjustmentListener(fd);
		scrollbar.adjustmentValueChanged(
				new AdjustmentEvent(new JScrollBar(), AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.UNIT_INCREMENT, 2));
		image.setSlice(2);
		image.setTitle("moved");
		EventQueue.invokeAndWait(() -> {});
		assertSame(fd.getOverlay(1, 0, 0), image.getOverlay());
	}

	private static void drag(FNTDmouseListener mouse, ImageCanvas ic, int x0, int y0, int x1, int y1) {
		mouse.mousePressed(new MouseEvent(ic, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, MouseEvent.BUTTON1));
		mouse.mouseReleased(new MouseEvent(ic, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
	}

}
