package fntd.core.display;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class FNTDadjustmentListener implements AdjustmentListener {
	
	FNTDdisplay fd;
	
	public FNTDadjustmentListener(FNTDdisplay fd) {
		this.fd = fd;
	}

	/**
	 * Any scrollbar move can change channel, frame or slice, so the matching overlay is reselected
	 * and redrawn.
	 */
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		fd.setOverlay();
		fd.image.updateAndDraw();
	}

}
