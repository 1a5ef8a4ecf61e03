package fntd.core.display;

import ij.ImageListener;
import ij.ImagePlus;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class FNTDadjustmentListener implements AdjustmentListener, ImageListener {
	
	FNTDdisplay fd;
	
	/**
	 * ImageJ tells its image listeners of an update only if it has some at that moment, so this
	 * one is registered before any scrollbar moves.
	 */
	public FNTDadjustmentListener(FNTDdisplay fd) {
		this.fd = fd;
		ImagePlus.addImageListener(this);
	}

	/**
	 * Any scrollbar move can change channel, frame or slice, but ImageJ moves the image later, on
	 * the window's own thread. The overlay is reselected now and again in imageUpdated, once the
	 * image has moved and ImageJ has redrawn it.
	 */
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		fd.setOverlay();
		fd.image.updateAndDraw();
	}

	public void imageUpdated(ImagePlus imp) {
		if (imp == fd.image)
			fd.setOverlay();
	}

	public void imageOpened(ImagePlus imp) {
	}

	public void imageClosed(ImagePlus imp) {
		if (imp == fd.image)
			ImagePlus.removeImageListener(this);
	}

}
