/*
 * Reports progress and messages through ImageJ's status line, progress bar and dialogs when an
 * ImageJ instance is running, and otherwise as console text with ANSI colors. A caller that counts
 * its work down on a CountDownLatch can start a task that reads the latch every 500 ms and updates
 * the progress, and must stop that task afterward. The static helpers can be called on their own.
 */
package fntd.core.display;

import ij.IJ;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FNTDprogress {

	
	static final int width  = 20;
	static final int msWait = 500;
	FNTDprogressThread pt;
	ScheduledExecutorService executor;
	
	// ANSI escape codes for color coding
	public static final String ANSI_RESET = "\u001B[0m";
	public static final String ANSI_BLACK = "\u001B[30m";
	public static final String ANSI_RED = "\u001B[31m";
	public static final String ANSI_GREEN = "\u001B[32m";
	public static final String ANSI_YELLOW = "\u001B[33m";
	public static final String ANSI_BLUE = "\u001B[34m";
	public static final String ANSI_PURPLE = "\u001B[35m";
	public static final String ANSI_CYAN = "\u001B[36m";
	public static final String ANSI_WHITE = "\u001B[37m";
	
	public void startProgressThread(CountDownLatch latch, long total) {
		pt = new FNTDprogressThread(latch, total);
		executor = Executors.newSingleThreadScheduledExecutor();
		// The first run is immediate, then one every msWait ms on the executor's single thread,
		// until stopProgressThread shuts it down.
		executor.scheduleAtFixedRate(pt, 0, msWait, TimeUnit.MILLISECONDS);
	}

	/**
	 * Must follow startProgressThread, which creates the executor; after shutdown no further
	 * updates are scheduled.
	 */
	public void stopProgressThread() {
		executor.shutdown();	
	}
		
	static public boolean ijActive() {
		return(ij.IJ.getInstance() != null);
	}
	
	static public void startMessage(String text) {
		String newText = "\n### " + text;
		if (ijActive()) {
			IJ.showStatus(text);
			System.out.println(newText);
		} else {
			System.out.println(newText);
		}
	}
		
	static public void message(String text) {
		if (ijActive())
			System.out.println(text);
		else 
			System.out.println(text);		
	}
	
	static public void warning(String text) {
		text = ANSI_PURPLE + " ! " + text + ANSI_RESET;
		if (ijActive())
			System.out.println(text);
		else 
			System.out.println(text);		
	}	
	
	/**
	 * Without ImageJ an error ends the whole JVM with status 1; inside ImageJ it shows a dialog
	 * and returns.
	 */
	static public void error(String text) {
		text = ANSI_RED + " ERROR: " + text + ANSI_RESET;
		if (ijActive()) {
			System.out.println(text);
			IJ.showMessage(text);
		}
		else { 
			System.out.println(text);
			System.exit(1);
		}		
	}
	
	/**
	 * With a progress bar, the bar is first filled to 100%; in console mode the bar line is ended
	 * with a newline in both cases, before the closing text.
	 */
	static public void finishMessage(String text, boolean progressBar) {
		if (progressBar)
			finishProgress();
		else {
			if (!ijActive())
				System.out.println("");
		}
	
		if (FNTDprogress.ijActive()) {
			IJ.showStatus(text);
			System.out.println(" - " + text + "\n");
		} else {
			System.out.println(" - " + text + "\n");
		}
	}
	
	/**
	 * Fraction done, e.g. 30 of 120 gives 0.25.
	 */
	static public void updateProgress(double progess, double total) {
		updateProgress(progess/total);
	}
	
	static public void updateProgress(double percentage) {
		if (FNTDprogress.ijActive())
			IJ.showProgress(percentage);
		else	
			updateTextProgress(percentage);		
	}
	
	static private void finishProgress() {
		updateProgress(1);
		if (!ijActive())
			System.out.println("");
	}
	
	/**
	 * Redraws one console line in place: the carriage return goes back to the line start, then
	 * floor(p*20)+1 dots are padded with spaces to 21 characters, so p=0.5 gives 11 dots and 10
	 * spaces.
	 */
	static public void updateTextProgress(double progressPercentage) {	
		if (ijActive())
			return;
		System.out.print(ANSI_BLUE + "\r[");
		int i = 0;
		for (i = 0; i <= (int) (progressPercentage * width); i++) {
			System.out.print(".");
		}
		for (; i <= width; i++) {
			System.out.print(" ");
		}
		System.out.print("]" + ANSI_RESET);
	}
	
}
