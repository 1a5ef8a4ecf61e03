/*
 * Periodic task that reports the share of work done, taken from how far a latch has counted down
 * from a known total.
 */
package fntd.core.display;

import java.util.concurrent.CountDownLatch;

public class FNTDprogressThread implements Runnable {

		CountDownLatch latch;
		long curCount = 0;
		long totalCount;
		
		public FNTDprogressThread(CountDownLatch latch, long totalCount) {
			this.latch = latch;
			this.totalCount = totalCount;
		}
      
		public void run() {
			this.curCount = latch.getCount();
			FNTDprogress.updateProgress(getProgress());
		}
		
		public double getProgress() {
			// E.g. a total of 200 with 50 left gives 0.75.
			return ((double) totalCount-curCount)/totalCount;
		}

}
