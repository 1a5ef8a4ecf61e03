/*
 * Redirects System.out while calling the console progress methods, a progress thread and the
 * message helpers, then checks the thread's fraction and each printed line, ANSI colour codes
 * included.
 */
package fntd.core.display;

import static fntd.core.display.FNTDprogress.ANSI_BLUE;
import static fntd.core.display.FNTDprogress.ANSI_PURPLE;
import static fntd.core.display.FNTDprogress.ANSI_RESET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class FNTDprogressTest {

	private static String bar(String dots, String spaces) {
		return ANSI_BLUE + "\r[" + dots + spaces + "]" + ANSI_RESET;
	}

	@Test
	public void writesProgressAndMessagesToTheConsoleWithoutImageJ() {
		// Six of ten counts are done, which gives the thread a progress of 0.6.
		CountDownLatch latch = new CountDownLatch(10);
		for (int i = 0; i < 6; i++)
			latch.countDown();
		FNTDprogressThread thread = new FNTDprogressThread(latch, 10);

		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Each bar begins with a carriage return and ends without a newline, so the three bars
			// land on one printed line.
			FNTDprogress.updateTextProgress(0.5);
			FNTDprogress.updateProgress(1, 4);
			thread.run();
			FNTDprogress.startMessage("start");
			FNTDprogress.message("plain");
			FNTDprogress.warning("careful");
			// The last two expected lines, a full bar and " - done", come from this call.
			FNTDprogress.finishMessage("done", true);
		} finally {
			System.setOut(console);
		}

		assertEquals(0.6, thread.getProgress(), 1e-12);
		assertArrayEquals(new String[] {
				bar("...........", "          ") + bar("......", "               ") + bar(".............", "        "),
				"### start",
				"plain",
				ANSI_PURPLE + " ! careful" + ANSI_RESET,
				bar(".....................", ""),
				" - done",
		}, out.toString().split("\n"));
	}

}
