import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test helper: one GMIDlet in MicroEmulator without a window, driven by key presses. */
public class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	static MainCanvas canvas;

	static synchronized MainCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet",
					"--propertiesjad", "target/game.jad" });
			until(() -> MainCanvas.instance != null && MainCanvas.instance.readyForInput);
			canvas = MainCanvas.instance;
		}
		return canvas;
	}

	static boolean shown() {
		return Display.getDisplay(GMIDlet.instance).getCurrent() == canvas;
	}

	/** Presses a key and waits until the loop thread has taken it. */
	static void key(int code) {
		canvas.keyPressed(code);
		until(() -> canvas.savedKey == 0);
		canvas.keyReleased(code);
		pause(150);
	}

	/** In game: holds a key until the session has taken it, then lets it go. */
	static void press(int code) {
		Actor session = MainCanvas.page;
		// the session takes no keys until its first show
		until(() -> !session.active);
		int state = Actor.state, option = session.code, entry = session.menuIndex, scroll = session.extraBits;
		int x = Actor.cursor.posX, y = Actor.cursor.posY, step = Actor.tutorialStep;
		canvas.keyPressed(code);
		until(() -> MainCanvas.page != session || Actor.state != state || session.code != option
				|| session.menuIndex != entry || Actor.cursor.posX != x || Actor.cursor.posY != y
				|| Actor.tutorialStep != step || session.extraBits != scroll);
		canvas.keyReleased(code);
	}

	/** In game: chooses this entry of the unit menu (0 Skills, 1 Move, 2 Done, 3 Overview). */
	static void order(int code) {
		while (MainCanvas.page.code != code)
			press(DOWN);
		press(FIRE);
	}

	/** In game: moves the selected unit three cells up the map (column - 1 each). */
	static void moveUp() {
		order(1);
		for (int i = 0; i < 3; i++)
			press(UP);
		press(FIRE);
	}

	/** Ends a running game through the pause page's quit entry and its confirmation, which saves. */
	static void quit() {
		if (MainCanvas.page == null)
			return;
		key(-6);
		on(9);
		choose(5);
		on(6);
		key(FIRE);
		until(() -> MainCanvas.page == null);
	}

	/** Paints the canvas into an image on the display's thread, between its own paints, and returns the pixels. */
	static int[] screen() {
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image image = Image.createImage(w, h);
		int[] pixels = new int[w * h];
		Throwable[] failed = new Throwable[1];
		boolean[] done = new boolean[1];
		Display.getDisplay(GMIDlet.instance).callSerially(() -> {
			try {
				MainCanvas.painted = false;
				canvas.paint(image.getGraphics());
				image.getRGB(pixels, 0, w, 0, 0, w, h);
			} catch (Throwable t) {
				failed[0] = t;
			}
			done[0] = true;
		});
		until(() -> done[0]);
		if (failed[0] != null)
			throw new AssertionError("paint failed", failed[0]);
		return pixels;
	}

	static void keys(String typed) {
		for (int i = 0; i < typed.length(); i++)
			key(typed.charAt(i));
	}

	static Actor page() {
		return canvas.currentPage;
	}

	/** Moves the focus to the entry with this actionId and presses it. */
	static void choose(int actionId) {
		Actor shown = page();
		for (int i = 0; i < shown.items.size() && shown.focusItem.actionId != actionId; i++) {
			DrawItem focus = shown.focusItem;
			key(DOWN);
			until(() -> shown.focusItem != focus);
		}
		if (shown.focusItem.actionId != actionId)
			throw new AssertionError("no entry " + actionId + " on page " + shown.index);
		key(FIRE);
		until(() -> page() != shown || MainCanvas.page != null);
	}

	/** Waits until the page with this index is shown. */
	static Actor on(int index) {
		until(() -> page() != null && page().index == index);
		return page();
	}

	/** Starts a new campaign from the main menu, confirming on page 23 when a save exists. */
	static void newCampaign() {
		mainMenu();
		choose(12);
		choose(102);
		if (page().index == 23)
			key(FIRE);
		until(() -> canvas.loopState == 5 && Actor.state == 33);
	}

	/** Starts a new campaign and turns its tutorial off at the first hint, so the level plays freely. */
	static void newCampaignWithoutTutorial() {
		newCampaign();
		press(FIRE);
		until(() -> Actor.state == 1 && MainCanvas.page.messageLines != null);
		Actor.tutorial = false;
		press(FIRE);
		until(() -> Actor.state == 5);
	}

	/** Starts this level from level select, unlocked for the while, and waits for the unit menu. */
	static void playLevel(int level) {
		int unlocked = MainCanvas.unlockedLevel;
		MainCanvas.unlockedLevel = Math.max(level, unlocked);
		mainMenu();
		choose(12);
		choose(104);
		choose(150 + level);
		until(() -> MainCanvas.page != null && Actor.state == 5);
		MainCanvas.unlockedLevel = unlocked;
	}

	static void mainMenu() {
		canvas.setPage(canvas.mainMenu);
	}

	static void until(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
