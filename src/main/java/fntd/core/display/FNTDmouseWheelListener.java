/*
 * On each wheel move, hands the image the overlay for its current position and redraws it.
 */
package fntd.core.display;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class FNTDmouseWheelListener implements MouseWheelListener {
	
	FNTDdisplay fd;
	
	public FNTDmouseWheelListener(FNTDdisplay fd) {
		this.fd = fd;
	}

	public void mouseWheelMoved(MouseWheelEvent e) {		
		fd.setOverlay();
		fd.image.updateAndDraw();
	}

}
