import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Starts GMIDlet in MicroEmulator without a window, as the README's headless command does. */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		while ((MainCanvas.instance == null || MainCanvas.instance.loopState < 3) && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	@Test
	public void midletShowsLoadingScreenAndRunsItsLoadStep() {
		MainCanvas canvas = MainCanvas.instance;
		assertTrue(canvas instanceof LoadingScreen);
		assertTrue(Display.getDisplay(GMIDlet.instance).getCurrent() == canvas);
		assertTrue(MainCanvas.loopThread.isAlive());
		// The loop thread ran onStart, the load step, and went on to the menu loop.
		assertEquals(3, canvas.loopState);
	}
}
