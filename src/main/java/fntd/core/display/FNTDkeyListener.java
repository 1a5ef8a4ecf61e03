/*
 * Handles typed keys for the display: 'c' opens ImageJ's Brightness/Contrast tool, and space
 * toggles whether the image's overlay is hidden.
 */
package fntd.core.display;

import ij.IJ;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class FNTDkeyListener implements KeyListener {
	
	FNTDdisplay fd;
	
	public FNTDkeyListener(FNTDdisplay fd) {
		this.fd = fd;
	}

	public void keyTyped(KeyEvent ke) {
		if(ke.getKeyChar() == 'c') {
        	IJ.run("Brightness/Contrast...");
        }
		if(ke.getKeyChar() == ' ') {
        	fd.image.setHideOverlay(!fd.image.getHideOverlay());
        }
	
	}
	
	public void keyPressed(KeyEvent ke) {
	}

	public void keyReleased(KeyEvent ke) {
	}

}
