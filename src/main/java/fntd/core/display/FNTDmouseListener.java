package fntd.core.display;

import ij.gui.ImageCanvas;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class FNTDmouseListener implements MouseListener {
	
	ImageCanvas ic;
	int x, y;
	
	public FNTDmouseListener(ImageCanvas ic) {
		this.ic = ic;
	}
	
	/**
	 * Without shift, the left button zooms in around the click and any other button zooms out;
	 * shift-clicks only print.
	 */
	public void mouseClicked(MouseEvent me) {
		if (me.isShiftDown()) {
			if (me.getButton() == MouseEvent.BUTTON1)
				System.out.println("Track dazu");
			else 
				System.out.println("Track weg");
		} else {
			if (me.getButton() == MouseEvent.BUTTON1)
				ic.zoomIn(me.getX(), me.getY());
			else 
				ic.zoomOut(me.getX(), me.getY());
		}
	}
	
	/**
	 * Press position is kept for the pan in mouseReleased.
	 */
	public void mousePressed(MouseEvent me) {
		this.x = me.getX();
		this.y = me.getY();
	}
	
	/**
	 * Pans against the drag direction, converting screen pixels to image pixels: a 40 px drag at
	 * magnification 2 moves 20 px. A plain click releases with dx = dy = 0 and does nothing here.
	 */
	public void mouseReleased(MouseEvent me) {
		int dx = x - me.getX();
		int dy = y - me.getY();
		if (dx!=0 || dy!=0) {
			double magn = ic.getMagnification();
			dx = (int) Math.round(dx/magn);
			dy = (int) Math.round(dy/magn);
			
			Rectangle r = ic.getSrcRect();
	
			// Keeps r.x between 0 and the image width less r.width.
			if (dx<0) {
				if (r.x+dx<0) 
					r.x = 0;
				else
					r.x += dx;
			} 
			else {
				if (r.x+r.width+dx>ic.getImage().getWidth())
					r.x = ic.getImage().getWidth() - r.width;
				else
					r.x += dx;			
			}
			
			// Same clamping vertically, against the image height.
			if (dy<0) {
				if (r.y+dy<0) 
					r.y = 0;
				else
					r.y += dy;
			} 
			else {
				if (r.y+r.height+dy>ic.getImage().getHeight())
					r.y = ic.getImage().getHeight() - r.height;
				else
					r.y += dy;			
			}
			
			ic.setSourceRect(r);
				
			ic.repaint();
		}
	}
	
	
	public void mouseEntered(MouseEvent me) {
	}
	
	public void mouseExited(MouseEvent me) {
	}

}
