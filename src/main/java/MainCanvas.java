/*
 * Full-screen game canvas that runs the main loop, draws the active screen, routes keys, builds
 * menu pages, loads localized text from resources and persists a small settings record. startLoop
 * runs run on the caller's thread, which shows the canvas and starts a thread that runs run again:
 * it then initialises, runs the menu loop (loopState 3) at roughly 70 ms per frame, and switches
 * to the battle loop (loopState 5) once an action clears the current page. The UI thread and the
 * loop thread share savedKey under sleepLock, and the painted flag lets paint draw only frames
 * asked for through requestRepaint. saveState and loadRecord write and read the same fields in the
 * same order in record store "op".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends FullCanvas implements Runnable {

	public final Display display;
	public static GMIDlet midlet;
	/**
	 * Time after which the menu sound starts once; Long.MAX_VALUE means no start is pending.
	 */
	public long musicStartTime = Long.MAX_VALUE;
	public static Graphics graphics;
	public static Actor page;
	public Image splash;
	/**
	 * Number of intro steps passed; checkIntro leaves the intro after the first.
	 */
	public byte introStep;
	public static DrawItem item;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Screen shown by paint: 1 renders the battle page, -3 the intro, -1 calls onIdle, and any
	 * other value draws currentPage. setPage moves it between 1 and 2.
	 */
	public int state;
	/**
	 * Step of run: 1 shows the canvas and starts the thread, 2 initialises, 3 is the menu loop, 4
	 * resets the game, 5 is the battle loop, and -1 ends the loop and the MIDlet.
	 */
	public int loopState;
	/**
	 * Holds the three key codes typed after '#'.
	 */
	public StringBuffer keyBuffer;
	public boolean collecting;
	public static boolean soundOff;
	public static boolean debugFlag;
	public static int mode;
	public static int subMode;
	public static Thread loopThread;
	/**
	 * Last key queued by keyPressed for the loop thread; 0 means none, and a newer key overwrites
	 * an unconsumed one.
	 */
	public int savedKey;
	public static MainCanvas instance;
	public long showTime;
	public long hideTime;
	/**
	 * Held while painting pages whose anchor has bit 2 set.
	 */
	public final Object lock;
	/**
	 * Guards savedKey and is the monitor the loop threads wait on between frames.
	 */
	public final Object sleepLock;
	public static int unlockedLevel;
	public static int totalScore;
	public static int levelIndex;
	public static int totalTime;
	public Actor currentPage;
	public Actor mainMenu;
	public static int savedSoundFlag;
	/**
	 * Bit field whose low two bits (mask 3) hold the sound setting; setFlags keeps sound playback
	 * in step with them.
	 */
	public static byte flags;
	public static String[] strings;
	public static byte langIndex;
	public static byte langCount;
	public static String[] langs;
	public static String portalUrl;
	public static long startTime;
	public static int timeSeed;
	public static int randomSeed;
	public boolean readyForInput;
	public static String demoMessage;
	public static boolean demoMode;
	public static String demoUrl;
	/**
	 * True when no frame is pending, which makes paint return at once; starting true skips system
	 * paints until requestRepaint clears it.
	 */
	public static boolean painted;

	static {
		flags = 7;
		painted = true;
	}

	/**
	 * Starts in the intro (state -3) with run set to its first step; langIndex stays -1 until
	 * loadLanguages sets it.
	 */
	public MainCanvas(GMIDlet midlet) {
		this.state = -3;
		this.loopState = 1;
		this.keyBuffer = new StringBuffer(3);
		this.lock = new Object();
		this.sleepLock = new Object();
		this.musicStartTime = Long.MAX_VALUE;
		startTime = System.currentTimeMillis();
		MainCanvas.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		instance = this;
		Actor.game = this;
		langIndex = -1;
	}

	public void startLoop() {
		// With loopState 1 this call shows the canvas, starts the loop thread and returns, so the
		// caller is not blocked.
		run();
	}

	public void paint(Graphics g) {
		// Each requestRepaint allows one draw; later paints are skipped until the next request.
		if (MainCanvas.painted)
			return;
		MainCanvas.painted = true;
		// The Graphics is shared with GMIDlet and Actor so their drawing code uses the current
		// frame's context.
		graphics = g;
		GMIDlet.graphics = g;
		Actor.graphics = graphics;

		if (this.state == 1) {
			page.render();
			return;
		}
		if (this.state == -3) {
			drawIntro();
			return;
		}
		if (this.state == -1) {
			onIdle();
			return;
		}
		if (this.currentPage != null) {
			fillBackground();
			// Pages with anchor bit 2 draw under lock so no other code holding it can change them
			// mid-paint.
			if ((this.currentPage.anchor & 2) != 0) {
				synchronized (this.lock) {
					this.currentPage.paint(GMIDlet.graphics);
				}
			} else {
				this.currentPage.paint(graphics);
			}
			onEnter();
		}
	}

	public void drawIntro() {
		int w = getWidth();
		int h = getHeight();
		graphics.setColor(0x24469D);
		graphics.fillRect(0, 0, w, h);
		int x = w / 2;
		int y = h / 2;
		if (this.splash != null) {
			graphics.drawImage(this.splash, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void fillBackground() {
		GMIDlet.graphics.setColor(0xAFD6FE);
		GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void onEnter() {
	}

	// Draws a highlight bar behind the selected item of a type 3 page
	public void drawSelection(Graphics g, int flags, Actor page, DrawItem item, boolean selected) {
		// Drawn only for a page created with mode 3 and its selected item. Flag bit 1 shifts the
		// bar left by half the screen: with width 176, x becomes -88, so the bar starts at -84 and
		// is 168 wide. The old colour is restored after the fill and outline.
		if (page.index == 3 && selected) {
			int x = 0;
			int color = g.getColor();
			int h = item.getHeight() + 2;
			if ((flags & 1) != 0) {
				x = 0 - (screenWidth >> 1);
			}
			g.setColor(2577467);
			g.fillRect(x + 4, item.y - 2, screenWidth - 8, h);
			g.setColor(5085549);
			g.drawRect(x + 4, item.y - 2, screenWidth - 8, h);
			g.setColor(color);
		}
	}

	public static int indent(DrawItem item) {
		return 0;
	}

	public void onIdle() {
	}

	public boolean checkIntro(long introStart) {
		long elapsed = System.currentTimeMillis() - introStart;
		// Each step waits 1500 ms more than the last; step 0 needs more than 1500 ms, and reaching
		// step 1 moves to state -1 and drops the splash image.
		long delay = (this.introStep + 1) * 1500;
		if (this.state == -3 && elapsed > delay) {
			this.introStep = (byte) (this.introStep + 1);
			if (this.introStep >= 1) {
				this.state = -1;
				this.splash = null;
			}
			requestRepaint();
			return false;
		}
		return false;
	}

	public void onStart() {
	}

	public void showNotify() {
		// A nonzero showTime releases the wait in checkPause.
		this.showTime = System.currentTimeMillis();
	}

	public void hideNotify() {
		this.hideTime = System.currentTimeMillis();
		// A zero showTime makes checkPause block until showNotify sets it again. The MAX musicStartTime
		// cancels any pending sound start.
		this.showTime = 0L;
		this.musicStartTime = Long.MAX_VALUE;
		Actor.stopSound();
		if (page != null)
			page.prepare();
	}

	public void run() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		while (this.loopState != -1) {

			switch (this.loopState) {
			case 4:
				// Clears any key queued while the game reset, then enters the battle loop.
				page.resetGame();
				this.savedKey = 0;
				this.loopState = 5;
				break;

			case 1:
				// Makes the canvas visible, then runs the rest of the loop on a new thread; this
				// call returns at once.
				if (this.display.getCurrent() != this)
					this.display.setCurrent(this);
				this.loopState = 2;
				loopThread = new Thread(this);
				loopThread.start();
				return;

			case 2:
				// Setting the sound bits to 0 also stops any playing sound before onStart.
				setFlags(3, 0);
				onStart();
				this.loopState = 3;
				break;

			case 3:
				while (this.loopState == 3) {
					checkPause();

					long now = System.currentTimeMillis();
					// One-shot timer: the sound starts once when musicStartTime passes, then the timer
					// is disarmed.
					if (now > this.musicStartTime) {
						this.musicStartTime = Long.MAX_VALUE;
						if (!Actor.muted)
							Actor.playSound(0);
					}

					// The key is cleared before dispatch so each queued key is handled at most
					// once. The lock keeps a key that keyPressed queues meanwhile.
					int key;
					synchronized (this.sleepLock) {
						key = this.savedKey;
						this.savedKey = 0;
					}

					if (key != 0)
						dispatchKey(key);
					requestRepaint();
					// The frame waits out the rest of 70 ms: a 20 ms frame waits 50 ms, and a
					// frame of 70 ms or more goes on at once.
					long elapsed = System.currentTimeMillis() - now;
					Thread.yield();
					if (elapsed < 70L)
						synchronized (this.sleepLock) {
							try {
								this.sleepLock.wait(70L - elapsed);
							} catch (InterruptedException ex) {
							}
						}
				}
				break;
			case 5:
				while (this.loopState == 5) {
					// checkPause returns true once after the canvas was hidden; that, or key -6,
					// opens the pause page (mode 9) and returns to the menu loop.
					boolean paused = checkPause();

					if (paused || this.savedKey == -6) {
						this.savedKey = 0;
						this.loopState = 3;
						page.prepare();
						setPage(createPage(9, null));
						// After a hide, hideNotify has already stopped the sound, so it is stopped
						// here only for the key path.
						if (!paused)
							Actor.stopSound();
						break;
					}

					// tick returning true ends the battle: the page is finished and dropped, and
					// state is saved before onStop.
					if (page.tick()) {
						page.finishBattle();
						page = null;
						saveState();
						onStop();
						break;
					}
				}
				break;
			}
		}
		// Reached once loopState is -1, which ends the MIDlet.
		Actor.stopSound();
		midlet.notifyDestroyed();
	}

	public void dispatchKey(int keyCode) {
		if (this.currentPage != null)
			this.currentPage.onKey(keyCode);
	}

	public void resetInput() {
		// A key queued before the session started must not reach it.
		this.savedKey = 0;
	}

	// '#' followed by a three-character code triggers a debug command
	public void keyPressed(int keyCode) {
		// After '#', the next three key codes are stored as chars and matched as one code; the
		// buffer is cleared and collecting ends whether or not a code matched.
		if (this.collecting) {
			this.keyBuffer.append((char) keyCode);
			if (this.keyBuffer.length() == 3) {
				String s = this.keyBuffer.toString();

				if (s.equals("55*") && page != null) {
					Actor.tutorial = false;
					page.defeatSide(false);
				} else if (s.equals("56*") && page != null) {
					Actor.tutorial = false;
					page.defeatSide(true);
				} else if (s.equals("57*")) {
					try {
						RecordStore.deleteRecordStore("op");
					} catch (RecordStoreException ex) {
					}
					midlet.destroyApp(true);
				} else if (s.equals("58*") && page != null) {
					Unit unit = page.selectedUnit;
					unit.energy = unit.maxEnergy;
				} else if (s.equals("59*") && page != null) {
					Unit unit = page.selectedUnit;
					unit.hp = unit.maxHp;
				} else if (s.equals("60*")) {
					if (!soundOff) {
						soundOff = true;
					} else {
						soundOff = false;
					}
				} else if (s.equals("61*")) {
					levelIndex = LoadingScreen.levelCount - 1;
				} else if (s.equals("63*")) {
					if (!debugFlag)
						debugFlag = true;
					else
						debugFlag = false;
					if (debugFlag && page != null) {
						mode = 5;
						subMode = 0;
						page.showMessage(LoadingScreen.getText(mode, subMode), 0);
					}
				} else if (s.equals("64*")) {
					// Cycles the language and wraps at langCount: with 3 languages, index 2
					// becomes 0.
					langIndex = (byte) (langIndex + 1);
					if (langIndex == langCount)
						langIndex = 0;
					reloadLanguage();
				} else if (s.equals("65*") && page != null) {
					page.setState(19);
					// Zeroing the key makes the queue step below store "no key".
					keyCode = 0;
				}
				this.keyBuffer.setLength(0);
				this.collecting = false;
			}
		} else if (keyCode == KEY_POUND)
			this.collecting = true;

		// In battle, every key except -6 goes to the page as a held key; otherwise, including
		// state changes like '#', the key is queued for the loop thread.
		if (this.state == 1 && keyCode != -6) {
			page.addFlag(keyCode);
		} else {
			synchronized (this.sleepLock) {
				this.savedKey = keyCode;
			}
		}
	}

	public void keyReleased(int keyCode) {
		// Releases the held key that keyPressed gave the battle page.
		if (this.state == 1 && page != null)
			page.removeFlag(keyCode);
	}

	public void writeState(DataOutputStream out) {
	}

	public void fixStrings(DataInputStream in) {
		// Overwrites entries 43 to 45 with fixed numerals. In entry 41, String.replace swaps every
		// occurrence of the character after the first space, not only that one, for Actor.mapChar
		// of it.
		strings[43] = "II";
		strings[44] = "IIII";
		strings[45] = "IIIIII";
		String s = strings[41];
		int pos = s.indexOf(" ");
		if (pos > -1) {
			char c = s.charAt(pos + 1);
			strings[41] = s.replace(c, Actor.mapChar(c));
		}
	}

	public void saveState() {
		try {
			// Record layout: byte flags, byte langIndex, long startTime, int timeSeed, int
			// randomSeed, then writeState output; loadRecord reads the same order, so both must
			// change together. Failures are ignored.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
			DataOutputStream out = new DataOutputStream(buffer);

			out.writeByte(flags);
			out.writeByte(langIndex);
			out.writeLong(startTime);
			out.writeInt(timeSeed);
			out.writeInt(randomSeed);

			writeState(out);

			saveRecord(out, buffer, true);
		} catch (Exception e) {
		}
	}

	public static int isFlagSet(int flag) {
		// Returns 1 if any bit of flag is set in flags, else 0; with flags 7 and flag 3 it returns
		// 1.
		return (flag & flags) > 0 ? 1 : 0;
	}

	public static void setFlags(int mask, int value) {
		// For masks other than 3 any nonzero value becomes -1, so all masked bits are set; for
		// mask 3 the value's low two bits are stored. Example: flags 7 and setFlags(3, 0) give 4
		// and stop sound; then setFlags(3, 2) gives 6 and, with no battle page, plays sound 0
		// because the bits were 0 before.
		boolean wasSilent = (flags & 0x3) == 0;
		if (mask != 3 && value != 0)
			value = -1;
		flags = (byte) (~mask & flags | mask & value);
		if (mask == 3) {
			if (value == 0) {
				Actor.stopSound();
			} else if (page == null && wasSilent) {
				Actor.playSound(0);
			}
		}
	}

	public void reset(boolean withGame, boolean withMusic) {
		// Loads the font, then resetState moves to state -1 and accepts input.
		Actor.loadFont(getClass());
		resetState(withGame);
	}

	private void resetState(boolean keepRunning) {
		this.state = -1;
		this.splash = null;
		this.readyForInput = true;
	}

	/**
	 * Builds the page for a mode, and stores the mode in the page's index; unknown modes return
	 * null. Modes 0 and 9 read mainMenu, so mode 4 must have run before them.
	 */
	public Actor createPage(int mode, Actor prevPage) {
		Actor page = null;

		switch (mode) {
			case 0: {
				page = new Actor(screenWidth, screenHeight, item, null);
				page.lifetime = 17;
				page.mapWidth = (mainMenu.orientation >> 1) + 5;
				break;
			}

			case 2: {
				page = new Actor(screenWidth, screenHeight, item, null);
				page.anchor = 1;
				page.lifetime = 20;
				page.backItem = new DrawItem(10, 14, prevPage);
				break;
			}

			case 4: {
				mainMenu = new Actor(screenWidth, screenHeight, item, null);
				mainMenu.lifetime = 17;
				mainMenu.mapWidth = (mainMenu.orientation >> 1) + 5;
				DrawItem playItem = new DrawItem(0, 4);
				mainMenu.addItemAt(playItem, 12);
				DrawItem optionsItem = new DrawItem(0, 3);
				mainMenu.addItemAt(optionsItem, 7);
				DrawItem helpItem = new DrawItem(0, 7);
				mainMenu.addItemAt(helpItem, 13);
				DrawItem aboutItem = new DrawItem(0, 8);
				mainMenu.addItemAt(aboutItem, 14);
				if (portalUrl != null) {
					DrawItem moreGamesItem = new DrawItem(0, 41);
					mainMenu.addItemAt(moreGamesItem, 18);
				}
				DrawItem exitItem = new DrawItem(0, 1);
				mainMenu.addItemAt(exitItem, 79);
				mainMenu.refresh();
				page = mainMenu;
				break;
			}

			case 9: {
				page = new Actor(screenWidth, screenHeight, item, null);
				page.lifetime = 17;
				page.mapWidth = (this.mainMenu.orientation >> 1) + 5;
				DrawItem continueItem = new DrawItem(0, 17);
				page.addItemAt(continueItem, 16);
				if (Actor.gameMode == 2) {
					DrawItem restartItem = new DrawItem(0, 5);
					page.addItemAt(restartItem, 17);
				}
				DrawItem optionsItem = new DrawItem(0, 3);
				page.addItemAt(optionsItem, 7);
				DrawItem helpItem = new DrawItem(0, 7);
				page.addItemAt(helpItem, 13);
				DrawItem mainMenuItem = new DrawItem(0, 13);
				page.addItemAt(mainMenuItem, 5);
				page.refresh();
				break;
			}

			case 15:
			// Confirmation dialogs: mode 15 confirms with action 4 (GMIDlet.reset) and goes back
			// to the main menu; mode 6 confirms with action 6 (end the battle) and goes back to
			// prevPage.
			case 6: {
				page = createPage(0, prevPage);
				DrawItem confirm = new DrawItem(0, 23, this.mainMenu);

				if (mode == 15) {
					page.addLabel(3, strings[54], false);
					confirm.actionId = 4;
					page.backItem = new DrawItem(10, 24, this.mainMenu);
				} else {
					page.addLabel(3, strings[40], false);
					confirm.actionId = 6;
					page.backItem = new DrawItem(10, 24, prevPage);
				}
				page.confirmItem = confirm;
				page.refresh();
				break;
			}

			case 7: {
				page = createPage(0, prevPage);
				page.anchor |= 1;

				int[] possibleValues = { 22, 21 };
				// index comes from isFlagSet, so it is 0 or 1, and action 8 passes it to
				// setFlags(3, ...) as the new sound bits; the back item's action 11 saves
				// settings.
				DrawItem soundToggle = new DrawItem(0, possibleValues, null);
				soundToggle.captionIndex = 18;
				soundToggle.actionId = 8;
				soundToggle.index = isFlagSet(3);
				page.addItemAt(soundToggle, soundToggle.actionId);

				DrawItem back = new DrawItem(10, 14, prevPage);
				back.actionId = 11;
				page.backItem = back;
				page.refresh();
				break;
			}

			case 10: {
				page = createPage(0, prevPage);
				page.addLabel(3, strings[42], true);
				page.confirmItem = new DrawItem(0, 23, this.mainMenu);
				// Action 19 opens portalUrl and then closes the MIDlet.
				page.confirmItem.actionId = 19;
				page.backItem = new DrawItem(10, 14, this.mainMenu);
				page.refresh();
				break;
			}

			case 12: {
				page = createPage(0, prevPage);
				page.addLabel(3, strings[46], true);

				DrawItem confirm = new DrawItem(10, 23, prevPage);
				// Action 21 turns sound on and action 20 turns it off.
				confirm.actionId = 21;
				page.confirmItem = confirm;

				DrawItem close = new DrawItem(10, 24, prevPage);
				page.backItem = close;
				close.actionId = 20;
				page.refresh();
				break;
			}

			default:
				break;
		}
		if (page != null)
			page.index = mode;
		return page;
	}

	public void handleAction(DrawItem item, Actor page) {
		// The first action seeds timeSeed from the clock and draws randomSeed; both are then
		// persisted by saveState.
		if (timeSeed == 0) {
			timeSeed = (int) System.currentTimeMillis();
			randomSeed = GMIDlet.random(32);
		}
		// Any action, even with a null item, unmutes sound muted by checkPause.
		Actor.muted = false;
		if (item == null)
			return;

		switch (item.actionId) {
			case 16:
				// A null page puts the canvas in state 1 and resets the battle page; loopState 5
				// then starts the battle loop.
				setPage(null);
				this.loopState = 5;
				Actor.playSound(1);
				break;
			case 19:
				openUrl(portalUrl);
				break;
			case 21:
				// A savedSoundFlag of 0 selects sound setting 2.
				if (savedSoundFlag == 0) {
					setFlags(3, 2);
				} else {
					setFlags(3, savedSoundFlag);
				}
				break;
			case 20:
				setFlags(3, 0);
				break;
			case 11:
				saveState();
				break;
			case 7:
				setPage(createPage(7, page));
				break;
			case 5:
				setPage(createPage(6, page));
				break;
			case 4:
				GMIDlet.reset();
				break;
			case 14:
				loadPageText(11, page);
				break;
			case 18:
				setPage(createPage(10, page));
				break;
			case 79:
				setPage(createPage(15, page));
				break;
			case 6:
				// Leaves the battle for the main menu, finishing and dropping the battle page
				// before saving.
				setPage(this.mainMenu);
				MainCanvas.page.finishBattle();
				MainCanvas.page = null;
				saveState();
				break;
			case 8:
				setFlags(3, item.index);
				break;
			case 24:
				try {
					midlet.platformRequest(demoUrl);
				} catch (Exception ex) {
				}
				midlet.destroyApp(true);
				break;
			default:
				break;
		}
	}

	private static void openUrl(String url) {
		// The MIDlet is destroyed whether or not the platform request threw.
		Actor.stopSound();
		try {
			midlet.platformRequest(url);
		} catch (Exception ex) {
		}
		midlet.destroyApp(true);
	}

	public void setPage(Actor nextPage) {
		if (nextPage != null) {
			this.currentPage = nextPage;
			// Moves to state 2 when leaving the battle or when the main menu first appears after
			// the intro.
			if ((this.state == -1 && nextPage == this.mainMenu) || this.state == 1) {
				this.state = 2;
			}

			this.currentPage.layout();
			if (nextPage == this.mainMenu && !Actor.muted) {
				Actor.playSound(0);
			}
		} else {
			// Showing no page means returning to the battle, so the battle page must exist here.
			this.state = 1;
			page.reset();
		}
	}

	private boolean checkPause() {
		// Runs on the loop thread: hideTime is set by hideNotify, and clearing it makes this
		// return true once per hide.
		if (this.hideTime > 0L) {
			this.hideTime = 0L;
			if (this.state != 1)
				Actor.muted = true;
			// Polls every 100 ms until showNotify sets showTime again.
			while (this.showTime <= 0L) {
				synchronized (this.sleepLock) {
					try {
						this.sleepLock.wait(100L);
					} catch (InterruptedException ex) {
					}
				}
			}
			// On a menu with no battle, the menu sound is set to start 1 s after the canvas shows
			// again.
			if (this.state == 2 && page == null)
				this.musicStartTime = this.showTime + 1000L;
			return true;
		}
		return false;
	}

	public static String[] readStrings(DataInputStream in) throws IOException {
		// Format: a short count, then that many UTF strings.
		short count = in.readShort();
		String[] arr = new String[count];
		for (int i = 0; i < count; i++) {
			arr[i] = in.readUTF();
		}
		return arr;
	}

	private void reloadLanguage() {
		loadText();
		Actor.loadFont(getClass());
		// Needs a current page, since the new strings change its layout.
		this.currentPage.layout();
	}

	public static synchronized void loadText() {
		try {
			DataInputStream in = new DataInputStream(instance
					.getClass().getResourceAsStream(
							"/text__" + langs[langIndex] + ".txt"));

			// Clearing first means strings stays null if reading fails after the stream opens.
			strings = null;
			strings = readStrings(in);
			instance.fixStrings(in);
			in.close();
		} catch (Exception e) {
		}
	}

	public boolean loadLanguages() {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang"));
		try {
			langs = GMIDlet.readStrings(in);
			langCount = 0;
			// Keeps only codes whose text resource opens: a missing resource gives a null stream
			// whose close throws, so the code is dropped. Kept codes move to the front, e.g. {en,
			// de, fr} with de missing gives en, fr and langCount 2.
			for (int i = 0; i < langs.length; i++) {
				try {
					DataInputStream probe = new DataInputStream(getClass()
							.getResourceAsStream("/text__" + langs[i] + ".txt"));
					probe.close();
					System.gc();
				} catch (Exception e) {
					langs[i] = null;
					continue;
				}
				langs[langCount++] = langs[i];
			}
			// Key/value pairs follow the code list; the loop ends when a read throws at end of
			// stream. "demo" turns on demoMode whatever its value.
			while (true) {
				String key = in.readUTF();
				String value = in.readUTF();
				if ("portalURL".equals(key))
					portalUrl = resolveUrl(value);
				if ("communityURL".equals(key))
					resolveUrl(value);
				if ("demo".equals(key))
					demoMode = true;
			}
		} catch (Exception ignored) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		langIndex = 0;
		return false;
	}

	public void loadPageText(int mode, Actor prevPage) {
		int pos = 0;
		String s = "";
		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream("/text__" + langs[langIndex] + ".txt"));
			Actor page = createPage(2, prevPage);
			// The text file is a run of tables, each a short count of entries stored as a short
			// length plus bytes; skipping mode tables reaches table number mode.
			for (int i = 0; i < mode; i++) {
				int entries = in.readShort();
				for (int k = 0; k < entries; k++)
					in.skipBytes(in.readShort());
			}
			int items = in.readShort();
			if (demoMode && mode == 11)
				page.addLabel(3, "DEMO", false);
			for (int i = 0; i < items; i++) {
				// Table 10: entries 0 and 1 each get a coloured item, red then blue, before their
				// label; entries from 2 on are read and dropped.
				if (mode == 10) {
					if (i >= 2) {
						s = in.readUTF();
						continue;
					}
					int[] color = new int[1];
					if (i == 0)
						color[0] = 0xFF0000;
					else
						color[0] = 0x0000FF;
					page.addItem(11, -1, color);
				}
				// Table 9 drops entries 1, 2, 3 and 6.
				if (mode == 9 && (i == 6 || i == 3 || i == 1 || i == 2)) {
					s = in.readUTF();
					continue;
				}
				s = in.readUTF();
				// Inserts '|' right after "co.uk/" in table 11 lines.
				if (mode == 11 && (pos = s.indexOf("co.uk/")) != -1)
					s = s.substring(0, pos + 6) + "|"
							+ s.substring(pos + 6, s.length());
				page.addLabel(3, s, true);
			}
			// Table 11 ends with the MIDlet-Version property after strings[25].
			if (mode == 11)
				page.addItem(2, -1,
						strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
			in.close();
			page.refresh();
			setPage(page);
		} catch (Exception e) {
		}
	}

	/**
	 * With close true both streams are closed before the bytes are taken. The data always goes to
	 * record 1: added when the store is empty, overwritten otherwise; errors are ignored.
	 */
	public static void saveRecord(DataOutputStream out, ByteArrayOutputStream buffer, boolean close) throws IOException {
		if (close) {
			buffer.close();
			out.close();
		}
		byte[] data = buffer.toByteArray();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("op", true);

			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else
				rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
	}

	public void readState(DataInputStream in) {
	}

	public boolean loadRecord() {
		// Returns true when no record could be read. Any open or read failure deletes store "op",
		// so a later save starts a new record.
		boolean noRecord = true;
		DataInputStream in = null;
		RecordStore rs = null;
		boolean failed = false;

		try {
			rs = RecordStore.openRecordStore("op", false);
			byte[] data = rs.getRecord(1);
			in = new DataInputStream(
					new ByteArrayInputStream(data));
			noRecord = false;
		} catch (Exception e) {
			failed = true;
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			if (failed)
				try {
					RecordStore.deleteRecordStore("op");
				} catch (RecordStoreException ex) {
				}
		}
		try {
			// Same order as saveState; if no record was read the exception is ignored and the
			// fields keep their values.
			flags = in.readByte();
			langIndex = in.readByte();
			startTime = in.readLong();
			timeSeed = in.readInt();
			randomSeed = in.readInt();

			this.readState(in);
		} catch (Exception e) {
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ex) {
				}
		}
		return noRecord;
	}

	public void showDemo() {
		Actor page = new Actor(screenWidth, screenHeight, item, null);
		page.lifetime = 17;
		page.mapWidth = (this.mainMenu.orientation >> 1) + 5;
		page.anchor = 1;
		// Sets demoMessage and demoUrl for the current language before the page uses them.
		loadDemoText();
		page.addLabel(3, demoMessage, true);
		// With a demo URL, confirm runs action 24, which opens it and closes the MIDlet.
		if (demoUrl != null) {
			DrawItem link = new DrawItem(0, 23);
			link.actionId = 24;
			page.confirmItem = link;
			page.backItem = new DrawItem(10, 24, this.mainMenu);
		} else {
			page.backItem = new DrawItem(10, 14, this.mainMenu);
		}
		page.refresh();
		setPage(page);
	}

	private void loadDemoText() {
		String messageKey;
		String urlKey;
		InputStream is = getClass().getResourceAsStream("/lang");
		try {
			DataInputStream in = new DataInputStream(is);
			GMIDlet.readStrings(in);
			// Looks for keys demoMsg__ and demoURL__ plus the lower-cased language code after the
			// language list; reading stops at end of stream.
			messageKey = "demoMsg__" + langs[langIndex].toLowerCase();
			urlKey = "demoURL__" + langs[langIndex].toLowerCase();
			demoMessage = null;
			demoUrl = null;
			while (true) {
				String key = in.readUTF();
				if (messageKey.equals(key))
					demoMessage = in.readUTF();
				if (urlKey.equals(key)) {
					demoUrl = resolveUrl(in.readUTF());
				}
			}
		} catch (Exception ignored) {
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	public void requestRepaint() {
		// Clearing painted lets the next paint draw; serviceRepaints waits until that paint has
		// been done.
		MainCanvas.painted = false;
		repaint();
		serviceRepaints();
	}

	// Resolves "jad:" references to JAD properties, optionally appended to a base URL after '|'
	private static String resolveUrl(String url) {
		// "jad:KEY" or "jad:KEY|" with only blanks after the pipe returns property KEY.
		// "jad:KEY|BASE" returns BASE + "&url=" + the encoded property, or the property alone if
		// that exceeds 128 chars; a missing property gives null.
		if (!url.startsWith("jad:"))
			return url;
		url = url.substring(4);
		int pipe = url.lastIndexOf('|');
		if (pipe == -1 || url.substring(pipe + 1).trim().length() == 0) {
			String prop = (pipe == -1) ? url : url.substring(0, pipe);

			return GMIDlet.instance.getAppProperty(prop);
		}
		String ref = url.substring(0, pipe);
		String baseUrl = url.substring(pipe + 1);

		String fullUrl = GMIDlet.instance.getAppProperty(ref);
		if (fullUrl == null)
			return null;

		String combined = baseUrl + "&url=" + urlEncode(fullUrl);
		if (combined.length() > 128)
			return fullUrl;
		return combined;
	}

	private static String urlEncode(String url) {
		// Keeps letters, digits, '-', '_' and '.', turns a space into '+', and writes any other
		// char as '%' plus its code in upper-case hex, e.g. ':' (58) becomes "%3A".
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == ' ') {
				buffer.append("+");
			} else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				buffer.append(c);
			} else if (c == '-' || c == '_' || c == '.') {
				buffer.append(c);
			} else {
				buffer.append("%");
				buffer.append(Integer.toHexString(c).toUpperCase());
			}
		}
		return buffer.toString();
	}

	/**
	 * Called by the battle loop after a battle ends and state is saved.
	 */
	public void onStop() {
	}
}
