/*
 * Runs a MIDP full-screen canvas. startLoop shows the canvas and starts a second thread, which
 * runs the phase loop: it passes buffered keys to the current menu screen, repaints, and paces
 * each frame to about 70 ms. Menu screens are GameEngine objects that createScreen builds and
 * handleAction answers, and the state field chooses what paint draws: splash, game overlay or
 * menu. saveState and loadState keep the packed stateFlags, the language index and the session
 * values in record store "op". Language names and settings come from the "/lang" resource and
 * texts from per-language text resources. keyPressed, hideNotify and showNotify run on platform
 * threads and share pendingKey, hideTime and lastShowTime with the loop, which guards pendingKey
 * and its own waits with demoLock.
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

public class DemoCanvas extends FullCanvas implements Runnable
{

    /**
     * Phase values for run(): PHASE_INIT runs once on the calling thread, PHASE_CONT once on the
     * spawned thread, then the loop stays in PHASE_RUN until handleAction or the wait phase moves
     * it on; PHASE_DIE ends the loop and the MIDlet.
     */
    private static final int PHASE_RUN = 3;

    private static final int PHASE_DIE = -1;

    private static final int PHASE_INIT_GAME = 4;

    private static final int PHASE_WAIT_DEMO_INFO = 5;

    private static final int PHASE_INIT = 1;

    private static final int PHASE_CONT = 2;

    /**
     * Target frame length in milliseconds; the run loop waits out whatever part of it the frame's
     * work did not use.
     */
    private static final int FRAME_DURATION = 70;

    public static DemoCanvas instance;
    /**
     * Time after which the run loop calls GameEngine.waitFrames(0) once; waitForFrame sets it to
     * one second after the canvas reappears, and Long.MAX_VALUE disables it.
     */
    public long pauseDeadline = Long.MAX_VALUE;
    public static GMIDlet midlet;
    public static Graphics graphics;
    public static GameEngine game;
    public final Display display;
    public Image splash;
    public byte splashStage;
    public static Action action;
    public static int width;
    public static int height;
    /**
     * Screen state read by paint and keyPressed: -3 shows the splash, -1 follows the splash, 1
     * means the game gets keys and draws, 2 means a menu screen is shown.
     */
    public int state = -3;
    public int phase = PHASE_INIT;
    /**
     * Holds up to three key characters typed after '#', compared against the debug codes in
     * keyPressed.
     */
    public StringBuffer keyBuffer = new StringBuffer(3);
    public boolean collectingKeys;
    public static boolean muted;
    public static boolean debugFlag;
    public static int textId;
    public static int textSub;
    public static Thread demoThread;
    /**
     * Last key from keyPressed not yet taken by the run loop; 0 means none, and reads and writes
     * go through demoLock.
     */
    public int pendingKey;
    /**
     * Set by showNotify and cleared by hideNotify; waitForFrame polls it until it turns positive
     * again.
     */
    public long lastShowTime;
    public long hideTime;
    public final Object recordLock = new Object();
    /**
     * Guards pendingKey and is also the monitor the run loop waits on for frame pacing and while
     * hidden.
     */
    public final Object demoLock = new Object();
    public static int extraValue;
    public static int extraCode;
    public static int challangeLevel;
    public static int extraOption;
    public GameEngine currentScreen;
    public GameEngine mainMenu;
    public static int fallbackOption;
    /**
     * Bit field saved to the record store: the two low bits hold a level 0..3 and other bits are
     * on/off flags; the default 5 gives level 1 with bit 4 set.
     */
    public static byte stateFlags = 5;
    public static String[] strings;
    public static byte langCount;
    public static byte langIdx;
    public static String[] languages;
    public static String portalUrl;
    public static long startTime;
    public static int sessionStamp;
    public static int sessionKey;
    public boolean skipIntro;
    public static String demoMessage;
    public static boolean demoMode;
    public static String demoUrl;
    /**
     * Starts true so paint draws nothing until requestRepaint clears it.
     */
    public static boolean painted = true;

    static
    {
        byte[] defaultBytes = {33, 66, 100};
    }

    /**
     * Reads the language list from "/lang", keeps only languages whose text resource opens, then
     * reads key/value pairs for the portal URL, the community URL and demo mode. Reaching the end
     * of the pairs raises an exception, so the method finishes in the catch block, which closes
     * the stream, resets langIdx to 0 and returns false.
     */
    public boolean loadConfig()
    {
        // Read the List of possible languages
        DataInputStream languageList = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try
        {
            languages = GMIDlet.readStringArray(languageList);

            // Check if Files for the languages are available
            langCount = 0;
            for (int i = 0; i < languages.length; i++)
            {
                // A missing resource yields a null stream, so close() throws and the language is
                // dropped.
                try
                {
                    // Try loading a file for a language
                    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[i] + ".txt"));
                    dis.close();
                    dis = null;
                    System.gc();
                }
                catch (Exception ex)
                {
                    // No Loadable langauge - remove it from list
                    languages[i] = null;
                    continue;
                }

                // Compacts the surviving names to the front; only the first langCount entries are
                // meaningful afterwards, the rest keep their old values.
                languages[langCount++] = languages[i];
            }

            // Each pass reads one key and one value, so every key is followed by exactly one value
            // even when the key is not recognised.
            for (;;)
            {
                String key = languageList.readUTF();
                String value = languageList.readUTF();

                if ("portalURL".equals(key))
                {
                    portalUrl = resolveProperty(value);
                }
                if ("communityURL".equals(key))
                {
                    // The community URL is resolved but its result is not stored.
                    resolveProperty(value);
                }
                if ("demo".equals(key))
                {
                    demoMode = true;
                }
            }
        }
        catch (Exception ex)
        {
            try
            {
                languageList.close();
            }
            catch (IOException closeEx)
            {
            }
            this.langIdx = 0;
            return false;
        }
    }

    /**
     * Builds an info screen from block `id` of the current language's text resource and shows it.
     * Block 0 is the string table read by loadTextFile. Any read error is swallowed before
     * setCurrentScreen, so the previous screen stays.
     */
    public void loadScreenLines(int id, GameEngine parent)
    {
        try
        {
            GameEngine menu;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[langIdx] + ".txt"));

            menu = createScreen(2, parent);
            // Skip the blocks before the requested one
            for (int i = 0; i < id; i++)
            {
                int groupCount = stream.readShort();
                for (int j = 0; j < groupCount; j++)
                {
                    int size = stream.readShort();
                    stream.skipBytes(size);
                }
            }
            int lineCount = stream.readShort();
            if (demoMode)
            {
                // In demo mode the about block (id 11) starts with a "DEMO" label.
                if (id == 11)
                {
                    menu.addLabel(3, "DEMO", false);
                }
            }

            for (int i = 0; i < lineCount; i++)
            {

                if (id == 10)
                {
                    if (i >= 2)
                    {
                        stream.readUTF();
                        continue;
                    }

                    int[] colors = new int[1];
                    if (i == 0)
                    {
                        colors[0] = 0xff0000;
                    }
                    else
                    {
                        colors[0] = 0xFF;
                    }
                    menu.addColorItem(11, -1, colors);
                }

                if (id == 9 && (i == 6 || i == 3 || i == 1 || i == 2))
                {
                    stream.readUTF();
                }
                else
                {
                    String line = stream.readUTF();
                    int domainIx;
                    // A '|' is inserted right after "co.uk/", so a line containing "x.co.uk/y"
                    // becomes "x.co.uk/|y".
                    if (id == 11 && (domainIx = line.indexOf("co.uk/")) != -1)
                    {
                        String head = line.substring(0, domainIx + 6);
                        String tail = line.substring(domainIx + 6, line.length());
                        line = head + "|" + tail;
                    }
                    menu.addLabel(3, line, true);
                }
            }
            if (id == 11)
            {
                // The about screen ends with string 25 and the application's MIDlet-Version
                // property.
                menu.addItem(2, -1, strings[25] +
                             ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            stream.close();
            menu.rebuildSelection();
            setCurrentScreen(menu);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * '#' starts a three-key debug code whose key codes are appended as characters, so pressing #,
     * 5, 5, * gives "55*". Every key, including those of the code, still goes on to the game or
     * into pendingKey below. While state is 1, keys other than -6 go straight to the game; all
     * others wait in pendingKey for the run loop.
     */
    public void keyPressed(int key)
    {
        // '#' followed by a three-key code triggers a debug command
        if (collectingKeys)
        {
            keyBuffer.append((char)key);
            if (keyBuffer.length() == 3)
            {
                String code = keyBuffer.toString();
                if (code.equals("55*") && game != null)
                {
                    GameEngine.inputLocked = false;
                    game.setInputMode(false);
                }
                else if (code.equals("56*") && game != null)
                {
                    GameEngine.inputLocked = false;
                    game.setInputMode(true);
                }
                else if (code.equals("57*"))
                {
                    //delete the record
                    try
                    {
                        // Deletes the saved settings, then ends the application.
                        RecordStore.deleteRecordStore("op");
                    }
                    catch (RecordStoreException ex)
                    {
                    }
                    midlet.destroyApp(true);
                }
                else if (code.equals("58*") && game != null)
                {
                    game.selectedUnit.mana = game.selectedUnit.maxMana;
                }
                else if (code.equals("59*") && game != null)
                {
                    game.selectedUnit.godMode = game.selectedUnit.godModeOn;
                }
                else if (code.equals("60*"))
                {
                    if (!muted)
                    {
                        muted = true;
                    }
                    else
                    {
                        muted = false;
                    }
                }
                else if (code.equals("61*"))
                {
                    challangeLevel = LoadingScreen.levelCount - 1;
                }
                else if (code.equals("63*"))
                {
                    if (!debugFlag)
                    {
                        debugFlag = true;
                    }
                    else
                    {
                        debugFlag = false;
                    }
                    if (debugFlag && game != null)
                    {
                        textId = 5;
                        textSub = 0;
                        game.setText(LoadingScreen.getText(textId, textSub), 0);
                    }
                }
                else if (code.equals("64*"))
                {
                    // Cycles to the next usable language, wrapping from langCount - 1 back to 0,
                    // then reloads texts and fonts.
                    langIdx++;
                    if (langIdx == langCount)
                    {
                        langIdx = 0;
                    }
                    switchLanguage();
                }
                else if (code.equals("65*") && game != null)
                {
                    game.setLevel(19);
                    // The key is replaced by 0, so the game or the run loop receives no key for
                    // this press.
                    key = 0;
                }
                keyBuffer.setLength(0);
                collectingKeys = false;
            }
        }
        else if (key == KEY_POUND)
        {
            collectingKeys = true;
        }

        if (state == 1 && key != -6)
        {
            game.addFlags(key);
            return;
        }
        synchronized (demoLock)
        {
            pendingKey = key;
        }
    }

    /**
     * Publishes this canvas through the static instance and GameEngine.settings. langIdx starts at
     * -1, so a language must be chosen or loaded before any text resource is opened.
     */
    public DemoCanvas(GMIDlet midlet)
    {
        startTime = System.currentTimeMillis();
        DemoCanvas.midlet = midlet;
        this.display = Display.getDisplay(midlet);

        instance = this;
        GameEngine.settings = this;
        langIdx = -1;
    }

    /**
     * Called on the MIDlet's thread: the first run() pass makes this canvas current, starts
     * demoThread on run() and returns, so the caller is not blocked.
     */
    public void startLoop()
    {
        run();
    }

    public void keyReleased(int key)
    {
        if (state == 1 && game != null)
        {
            game.clearFlags(key);
        }
    }

    public void writeExtra(DataOutputStream dataOutputStream)
    {
    }

    public void readExtra(DataInputStream dataInputStream)
    {
    }

    /**
     * Phase loop of the canvas; a second run() on demoThread continues from PHASE_CONT. When the
     * loop ends it stops the player and tells the platform the MIDlet is destroyed.
     */
    public void run()
    {
        width = getWidth();
        height = getHeight();

        while (phase != PHASE_DIE)
        {
            switch (phase)
            {

            case PHASE_INIT:
            {
                if (display.getCurrent() != this)
                {
                    display.setCurrent(this);
                }
                phase = PHASE_CONT;
                (demoThread = new Thread(this)).start();
                return;
            }
            case PHASE_CONT:
            {
                // Sets the two low bits of stateFlags to 0, which also stops the player, before
                // any screen is shown.
                setFlags(3, 0);
                onClose();

                phase = PHASE_RUN;
                break;
            }

            case PHASE_RUN:
            {
                while (phase == PHASE_RUN)
                {
                    // Blocks here while the canvas is hidden.
                    waitForFrame();

                    long currentTime;
                    if ((currentTime = System.currentTimeMillis()) > pauseDeadline)
                    {
                        pauseDeadline = Long.MAX_VALUE;
                        if (!GameEngine.muted)
                        {
                            GameEngine.waitFrames(0);
                        }
                    }

                    // The key is taken once per frame; keyPressed may overwrite pendingKey before
                    // then. The lock keeps a key that keyPressed sets meanwhile.
                    int key;
                    // The key is taken once per frame, so keys pressed within one frame overwrite
                    // each other and only the last one is handled.
                    synchronized (demoLock)
                    {
                        key = pendingKey;
                        pendingKey = 0;
                    }

                    if (key != 0)
                    {
                        forwardKey(key);
                    }
                    requestRepaint();
                    long elapsed = System.currentTimeMillis() - currentTime;
                    Thread.yield();
                    // Example: a frame whose work took 20 ms waits 50 ms. A keyPressed
                    // notification could end the wait early, but the wait is on demoLock with a
                    // timeout.
                    if (elapsed < FRAME_DURATION)
                    {
                        synchronized (demoLock)
                        {
                            try
                            {
                                demoLock.wait(FRAME_DURATION - elapsed);
                            }
                            catch (InterruptedException ex)
                            {
                            }
                        }
                    }
                }
                break;
            }
            case PHASE_INIT_GAME:
            {
                // Resets the game and drops any stale key before waiting in PHASE_WAIT_DEMO_INFO.
                game.reset2();
                pendingKey = 0;
                phase = PHASE_WAIT_DEMO_INFO;
                break;
            }
            case PHASE_WAIT_DEMO_INFO:
            {
                // Each pass calls game.playName() until it reports true, the canvas comes back
                // from being hidden, or key -6 is pending. This sub-loop does not wait between
                // passes.
                while (phase == PHASE_WAIT_DEMO_INFO)
                {
                    boolean resumed = waitForFrame();
                    if (!resumed && pendingKey != -6)
                    {
                        // When playName returns true, the game is over: the game is disposed,
                        // settings are saved and the main menu is shown.
                        if (game.playName())
                        {
                            game.dispose();
                            game = null;
                            saveState();
                            // The loop goes on in the menu phase with the main menu shown, since
                            // the game is gone.
                            phase = PHASE_RUN;
                            setCurrentScreen(mainMenu);
                            onStop();
                            break;
                        }
                        continue;
                    }
                    // Leaving because of the -6 key or a return from hiding: the key is cleared,
                    // the game timers start and the pause menu (screen 9) is shown.
                    pendingKey = 0;
                    phase = PHASE_RUN;
                    game.startTimers();
                    setCurrentScreen(createScreen(9, null));
                    if (!resumed)
                    {
                        GameEngine.stopPlayer();
                    }
                    break;
                }
                break;
            }
            default:
                break;
            }
        }

        GameEngine.stopPlayer();

        midlet.notifyDestroyed();
    }

    /**
     * Passes a key from the run loop to the current menu screen; keys are dropped when no screen
     * is set.
     */
    public void forwardKey(int key)
    {
        if (currentScreen != null)
        {
            currentScreen.handleKey(key);
        }
    }

    /**
     * Fixes up the string table after it is read: entries 43 to 45 become "II", "IIII" and
     * "IIIIII", the labels used by the four-level option in screen 7. In string 41 the character
     * after the first space is replaced everywhere in the string by its GameEngine.normalizeChar
     * form.
     */
    public void fixStrings(DataInputStream dataInputStream)
    {
        strings[43] = "II";
        strings[44] = "IIII";
        strings[45] = "IIIIII";
        String text = strings[41];
        int spaceIx = text.indexOf(" ");
        if (spaceIx > -1)
        {
            char c = text.charAt(spaceIx + 1);
            strings[41] = text.replace(c, GameEngine.normalizeChar(c));
        }
    }

    /**
     * Draws a focus box only for a focused item on a screen whose keyState is 3. The previous
     * graphics colour is restored afterwards.
     */
    public void drawHighlight(Graphics g, int alignment, GameEngine menu, Action action, boolean focus)
    {
        if (menu.keyState != 3 || !focus)
        {
            return;
        }

        int shiftX = 0;
        int prevColor = g.getColor();
        int boxHeight = action.getHeight() + 2;
        // With alignment bit 0 set, x is measured from the screen centre, so the box is moved left
        // by half the width to start 4 pixels from the left edge. For width 176 the box spans x
        // 4..172 either way.
        if ((alignment & 0x1) != 0)
        {
            shiftX = 0 - (width >> 1);
        }

        g.setColor(2577467);
        g.fillRect(shiftX + 4, action.y - 2, width - 8, boxHeight);
        g.setColor(5085549);
        g.drawRect(shiftX + 4, action.y - 2, width - 8, boxHeight);
        g.setColor(prevColor);
    }

    public static int getItemOffset(final Action a)
    {
        return 0;
    }


    public void onClose()
    {

    }


    /**
     * Writes 18 bytes: stateFlags and langIdx as bytes, startTime as a long, then sessionStamp and
     * sessionKey as ints, followed by whatever writeExtra adds. loadState reads them back in the
     * same order. Errors are swallowed.
     */
    public void saveState()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(150);
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeByte(stateFlags);
            dos.writeByte(langIdx);
            dos.writeLong(startTime);
            dos.writeInt(sessionStamp);
            dos.writeInt(sessionKey);

            writeExtra(dos);
            saveRecord(dos, stream, true);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Stores the bytes written so far as record 1 of store "op", creating the store and adding the
     * record on first use. With close set, the streams are closed first so the DataOutputStream is
     * flushed into the buffer. Record-store failures are swallowed; any other Throwable is
     * rethrown unchecked.
     */
    public static void saveRecord(DataOutputStream dos, ByteArrayOutputStream stream, boolean close)
    {
        try
        {
            if (close)
            {
                stream.close();
                dos.close();
            }
            byte[] data = stream.toByteArray();
            RecordStore store = null;
            try
            {
                // The first record added to a new store gets id 1, so later saves can always
                // overwrite id 1.
                if ((store = RecordStore.openRecordStore("op", true)).getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try
                {
                    if (store != null)
                    {
                        store.closeRecordStore();
                    }
                }
                catch (RecordStoreException ex)
                {
                }
            }
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    // Returns true when no saved state could be read
    public boolean loadState()
    {
        // Any failure to open the store or read record 1 deletes the whole store, so the next
        // saveState starts from an empty store.
        boolean firstRun = true;
        DataInputStream stream = null;
        RecordStore store = null;
        boolean deleteStore = false;
        try
        {
            store = RecordStore.openRecordStore("op", false);
            stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            firstRun = false;
        }
        catch (Exception ex)
        {
            deleteStore = true;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex)
                {
                }
            }
            if (deleteStore)
            {
                try
                {
                    RecordStore.deleteRecordStore("op");
                }
                catch (RecordStoreException ex)
                {
                }
            }
        }

        // With no record, stream is null and the first read throws, which is caught, so the static
        // defaults stay in place. A record that is too short keeps the fields read before the end.
        try
        {
            stateFlags = stream.readByte();
            langIdx = stream.readByte();
            startTime = stream.readLong();
            sessionStamp = stream.readInt();
            sessionKey = stream.readInt();
            readExtra(stream);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return firstRun;
    }

    /**
     * Mask 3 returns the two-bit level 0..3; any other mask returns 1 if any of its bits is set,
     * else 0. With stateFlags 5 (binary 101), getFlag(3) is 1 and getFlag(4) is 1.
     */
    public static int getFlag(final int mask)
    {
        if (mask == 3)
        {
            return mask & DemoCanvas.stateFlags;
        }
        if ((mask & DemoCanvas.stateFlags) > 0)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Mask 3 stores the low two bits of value. Any other mask with a non-zero value sets all of
     * its bits, since -1 & mask is the mask itself. With stateFlags 5, setFlags(3, 2) gives 6 and
     * setFlags(4, 0) gives 1.
     */
    public static void setFlags(final int mask, final int value)
    {
        // Read before the update so the check below can tell that the level went from 0 to
        // non-zero.
        boolean wasOff = (DemoCanvas.stateFlags & 0x3) == 0x0;
        int flagValue = value;
        if (mask != 3 && value != 0)
        {
            flagValue = -1;
        }
        DemoCanvas.stateFlags = (byte)((DemoCanvas.stateFlags & ~mask) | (flagValue & mask));
        // Level 0 stops the player. Other levels go to GameEngine.closeMode, and when no game is
        // running and the level was 0 before, waitFrames(0) is also called.
        if (mask == 3)
        {
            if (flagValue == 0)
            {
                GameEngine.stopPlayer();
            }
            else
            {
                GameEngine.closeMode(flagValue);
                if (DemoCanvas.game == null && wasOff)
                {
                    GameEngine.waitFrames(0);
                }
            }
        }
    }

    /**
     * Reloads fonts and puts the canvas past the splash; neither argument changes the result.
     */
    public void restart(final boolean reset, final boolean unused)
    {
        GameEngine.loadFontFromClass(this.getClass());
        resetDemo(reset);
    }

    public void onStateDone()
    {
    }

    /**
     * Advances the splash every 1500 ms while state is -3. The limit is (splashStage + 1) * 1500,
     * so with stage 0 and 1600 ms elapsed the stage becomes 1, state becomes -1 and the splash
     * image is released. Both paths return false.
     */
    public boolean checkDemoTimeout(long since)
    {
        long t = System.currentTimeMillis() - since;
        long limit = (splashStage + 1) * 1500;
        if (state == -3 && t > limit)
        {
            splashStage++;
            if (splashStage >= 1)
            {
                state = -1;
                splash = null;
            }
            requestRepaint();
            return false;
        }
        return false;
    }


    /**
     * Fills the whole screen with the menu background colour through GMIDlet's graphics, which
     * paint sets just before.
     */
    public void drawBackground()
    {
        GMIDlet.graphics.setColor(11523838);
        GMIDlet.graphics.fillRect(0, 0, width, height);
    }

    // Draw this info onto the screen
    public void paint(Graphics graphics)
    {
        if (painted)
        {

            return;
        }
        painted = true;
        this.graphics = graphics;
        GMIDlet.graphics = graphics;
        GameEngine.graphics = this.graphics;
        if (state == 1)
        {
            game.drawOverlay();
        }
        else if (state == -3)
        {
            drawSplash();
        }
        else if (state == -1)
        {
            onStateDone();
        }
        else
        {
            if (currentScreen != null)
            {
                drawBackground();
                // Screens with flag 0x2 paint while holding recordLock, so any code that also
                // synchronises on recordLock cannot run during that paint.
                if ((currentScreen.flags & 0x2) != 0x0)
                {
                    synchronized (recordLock)
                    {
                        currentScreen.paint(GMIDlet.graphics);
                    }
                }
                else
                {
                    currentScreen.paint(this.graphics);
                }
                afterPaint();
            }
        }
    }


    /**
     * Fills the screen and centres the splash image, if there is one, on the midpoint of the
     * canvas.
     */
    public void drawSplash()
    {
        int w = getWidth();
        int h = getHeight();
        graphics.setColor(2377373);
        graphics.fillRect(0, 0, w, h);
        w = w / 2;
        h = h / 2;
        if (splash != null)
        {
            graphics.drawImage(splash, w, h, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Stops the player, asks the platform to open the URL, then ends the application whether or
     * not the request succeeded.
     */
    private static void openUrl(final String url)
    {
        GameEngine.stopPlayer();
        try
        {
            midlet.platformRequest(url);
        }
        catch (Exception ex)
        {
        }
        midlet.destroyApp(true);
    }

    // Show the given screen, or return to the game when it is null
    public void setCurrentScreen(GameEngine menu)
    {
        if (menu != null)
        {
            currentScreen = menu;
            if ((state == -1 && menu == mainMenu) || state == 1)
            {
                state = 2;
            }
            currentScreen.relayout();

            // Entering the main menu calls waitFrames(0) unless GameEngine is muted.
            if ((menu == mainMenu) && !GameEngine.muted)
            {
                GameEngine.waitFrames(0);
            }
        }
        else
        {
            state = 1;
            game.stopTimers();
        }
    }

    public void showNotify()
    {
        lastShowTime = System.currentTimeMillis();
    }

    /**
     * Clearing lastShowTime makes waitForFrame block in the run loop until showNotify runs again.
     * Any pending delayed call is cancelled, and the player is stopped.
     */
    public void hideNotify()
    {
        hideTime = System.currentTimeMillis();
        lastShowTime = 0L;
        pauseDeadline = Long.MAX_VALUE;

        GameEngine.stopPlayer();

        if (game != null)
        {
            game.startTimers();
        }
    }

    // After the canvas was hidden, waits until it is shown again
    private boolean waitForFrame()
    {
        if (hideTime <= 0)
        {
            return false;
        }

        hideTime = 0;
        if (state != 1)
        {
            GameEngine.muted = true;
        }

        while (lastShowTime <= 0)
        {
            synchronized (demoLock)
            {
                try
                {
                    demoLock.wait(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        // Back on a menu with no game, the run loop calls waitFrames(0) one second after the
        // canvas reappeared, provided GameEngine is not muted by then.
        if (state == 2 && game == null)
        {
            pauseDeadline = lastShowTime + 1000;
        }
        return true;
    }

    /**
     * Reads a short count followed by that many UTF strings. A negative count or an IO error is
     * rethrown without being declared.
     */
    public static String[] readStringArray(DataInputStream dataInputStream)
    {
        try
        {
            String[] result = new String[dataInputStream.readShort()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = dataInputStream.readUTF();
            }
            return result;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reloads the texts and fonts for the new langIdx and lays out the current screen again;
     * currentScreen must be set.
     */
    private void switchLanguage()
    {
        loadTextFile();
        GameEngine.loadFontFromClass(this.getClass());
        currentScreen.relayout();
    }


    /**
     * The unchecked cast to T is erased at run time, so any Throwable, including checked ones,
     * leaves the caller without a throws clause. The declared RuntimeException return only lets
     * callers write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T)t;
    }

    /**
     * The string table is the first block of the language's text resource. strings is nulled
     * first, so a failed read leaves it null rather than holding the old language.
     */
    public static synchronized void loadTextFile()
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream(DemoCanvas.instance.getClass().getResourceAsStream("/text__" + languages[DemoCanvas.langIdx] + ".txt"));
            strings = null;
            DemoCanvas.strings = readStringArray(dataInputStream);
            DemoCanvas.instance.fixStrings(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Skips straight past the splash: state -1, no splash image, and skipIntro set.
     */
    private void resetDemo(boolean reset)
    {
        state = -1;
        splash = null;
        skipIntro = true;
    }

    /**
     * Builds screen `id`; unknown ids return null. Screen 0 is the base screen that screens 6, 7,
     * 10, 12 and 15 extend by calling this method recursively. Screens 0 and 9 take their originX
     * from mainMenu, so screen 4 must be built first.
     */
    public GameEngine createScreen(int id, GameEngine parent)
    {
        int actionID = 0;

        GameEngine menu = null;

        switch (id)
        {

        case 10:
        {
            // The recursive call sets keyState to 0, but the assignment at the end overwrites it
            // with this screen's id.
            menu = createScreen(0, parent);
            menu.addLabel(3, strings[42], true);

            menu.animation = new Action(actionID, 23, this.mainMenu);
            menu.animation.type = 19;

            menu.backAction = new Action(10, 14, mainMenu);
            menu.rebuildSelection();
            break;
        }
        // Info screen
        case 2:
        {
            GameEngine info = new GameEngine(width, height, action, null);
            info.flags = 0x1;
            info.layout = 20;
            info.backAction = new Action(10, 14, parent);
            menu = info;
            break;
        }
        case 0:
        {
            (menu = new GameEngine(width, height, action, null)).layout = 17;
            menu.originX = 5 + (this.mainMenu.width >> 1);
            break;
        }

        // Main menu
        case 4:
        {
            mainMenu = new GameEngine(width, height, action, null);
            mainMenu.layout = 17;
            mainMenu.originX = 5 + (mainMenu.width >> 1);

            // The second argument of each addButton is the action type handled in handleAction:
            // 12, 7, 13, 14, 18 and 79. The portal button appears only when "/lang" gave a portal
            // URL.
            Action menuAction = new Action(actionID, 4);
            mainMenu.addButton(menuAction, 12);

            menuAction = new Action(actionID, 3);
            mainMenu.addButton(menuAction, 7);

            menuAction = new Action(actionID, 7);
            mainMenu.addButton(menuAction, 13);

            menuAction = new Action(actionID, 8);
            mainMenu.addButton(menuAction, 14);

            if (portalUrl != null)
            {
                menuAction = new Action(actionID, 41);
                mainMenu.addButton(menuAction, 18);
            }

            menuAction = new Action(actionID, 1);
            mainMenu.addButton(menuAction, 79);
            mainMenu.rebuildSelection();
            menu = mainMenu;
            break;
        }

        // Options screen
        case 7: {
            GameEngine options = createScreen(0, parent);
            options.flags = options.flags | 0x1;
            int[] strId = {22, 21};
            Action action;
            // First option: its value is the two-bit level from getFlag(3), its labels are strings
            // 22, 43, 44 and 45, and its type 8 stores the value with setFlags(3).
            action = new Action(actionID, new int[]{22, 43, 44, 45}, null);
            action.x = 66;
            action.type = 8;
            action.value = DemoCanvas.getFlag(3);
            options.addButton(action, action.type);
            // Second option: an on/off flag on bit 4, type 9.
            action = new Action(actionID, strId, null);
            action.x = 19;
            action.type = 9;
            action.value = DemoCanvas.getFlag(4);
            action.y = 18;
            options.addButton(action, action.type);
            // Leaving the options screen (type 11) saves the settings.
            action = new Action(10, 14, parent);
            action.type = 11;
            options.backAction = action;
            options.rebuildSelection();
            menu = options;
            break;
        }

        case 6:
        case 15:
        {
            int messageId;

            // Screen 15 uses message 54 and its confirm action has type 4, which exits through
            // GMIDlet.onExit. Screen 6 uses message 40 and its confirm has type 6, which disposes
            // the game and returns to the main menu.
            if (id == 15)
            {
                messageId = 54;
            }
            else
            {
                messageId = 40;
            }

            GameEngine dialog = createScreen(0, parent);

            Action okAction = new Action(actionID, 23, this.mainMenu);
            dialog.addLabel(3, strings[messageId], false);
            if (id == 15)
            {
                okAction.type = 4;
                dialog.backAction = new Action(10, 24, this.mainMenu);
            }
            else
            {
                okAction.type = 6;
                dialog.backAction = new Action(10, 24, parent);
            }

            dialog.animation = okAction;
            dialog.rebuildSelection();
            menu = dialog;
            break;
        }
        // Pause menu
        case 9: {
            (menu = new GameEngine(width, height, action, null)).layout = 17;
            menu.originX = 5 + (this.mainMenu.width >> 1);

            menu.addButton(new Action(actionID, 17), 16);
            // The type-17 button appears only when GameEngine.stage is 2.
            if (GameEngine.stage == 2) {
                menu.addButton(new Action(actionID, 5), 17);
            }
            menu.addButton(new Action(actionID, 3), 7);
            menu.addButton(new Action(actionID, 7), 13);
            menu.addButton(new Action(actionID, 13), 5);
            menu.rebuildSelection();
            break;
        }
        case 12:
        {
            menu = createScreen(0, parent);
            menu.addLabel(3, strings[46], true);

            // Confirm (type 21) sets the level to fallbackOption, or 2 when that is 0; cancel
            // (type 20) sets it to 0.
            Action okAction = new Action(10, 23, parent);
            okAction.type = 21;
            menu.animation = okAction;

            Action cancelAction = new Action(10, 24, parent);
            cancelAction.type = 20;

            menu.backAction = cancelAction;
            menu.rebuildSelection();
            break;
        }
        default:
            break;
        }

        if (menu != null)
        {
            menu.keyState = id;
        }
        return menu;
    }

    /**
     * Runs the effect of a selected action. The first call of a session records the current time,
     * cut to an int, as sessionStamp and draws a random sessionKey; saveState persists both. Every
     * call unmutes GameEngine, even for a null action. Types without a case do nothing here.
     */
    public void handleAction(Action action, GameEngine menu)
    {
        if (sessionStamp == 0)
        {
            sessionStamp = (int) System.currentTimeMillis();
            sessionKey = GMIDlet.randomInt(32);
        }

        GameEngine.muted = false;
        if (action == null)
        {
            return;
        }

        switch (action.type)
        {
        case 4:
            GMIDlet.onExit();
            break;
        case 5:
            setCurrentScreen(createScreen(6, menu));
            break;
        case 6:
            setCurrentScreen(mainMenu);
            // The main menu is shown before the game is disposed, because setCurrentScreen with a
            // non-null screen does not touch game.
            game.dispose();
            game = null;
            saveState();
            break;
        case 7:
            setCurrentScreen(createScreen(7, menu));
            break;
        case 8:
            setFlags(3, action.value);
            break;
        case 9:
        {
            setFlags(4, action.value);
            // Turning the bit-4 option on starts GMIDlet's demo.
            if (action.value == 1) {
                GMIDlet.startDemo();
            }
            break;
        }
        case 11:
            saveState();
            break;
        case 14:
            loadScreenLines(11, menu);
            break;
        // Start the game
        case 16:
        {
            // Returns to the game and moves the run loop to PHASE_WAIT_DEMO_INFO once the current
            // frame ends.
            setCurrentScreen(null);
            phase = PHASE_WAIT_DEMO_INFO;
            GameEngine.waitFrames(1);
            break;
        }
        case 18:
            setCurrentScreen(createScreen(10, menu));
            break;
        case 19:
            openUrl(portalUrl);
            break;
        case 20:
            setFlags(3, 0);
            break;
        case 21:
        {
            if (fallbackOption == 0)
            {
                setFlags(3, 2);
            }
            else
            {
                setFlags(3, fallbackOption);
            }
            break;
        }
        case 24:
        {
            try
            {
                midlet.platformRequest(demoUrl);
            }
            catch (Exception ex)
            {
            }
            midlet.destroyApp(true);
            break;
        }
        case 79:
            setCurrentScreen(createScreen(15, menu));
            break;
        default:
            break;
        }
    }

    /**
     * Shows the demo message of the current language. When a demo URL exists, confirming opens it
     * (type 24); that path ends the application.
     */
    public void showDemoMessage()
    {
        GameEngine screen;
        (screen = new GameEngine(width, height, action, null)).layout = 17;
        screen.originX = 5 + (mainMenu.width >> 1);
        screen.flags = 1;
        loadDemoInfo();
        screen.addLabel(3, demoMessage, true);
        if (demoUrl != null)
        {
            Action link = new Action(0, 23);
            link.type = 24;
            screen.animation = link;
            screen.backAction = new Action(10, 24, mainMenu);
        }
        else
        {
            screen.backAction = new Action(10, 14, mainMenu);
        }
        screen.rebuildSelection();
        setCurrentScreen(screen);
    }

    // Reads the demo message and URL of the current language from "/lang"
    private void loadDemoInfo()
    {
        InputStream in = getClass().getResourceAsStream("/lang");
        try
        {
            DataInputStream stream = new DataInputStream(in);
            GMIDlet.readStringArray(stream);
            String msgKey = "demoMsg__" + languages[langIdx].toLowerCase();
            String urlKey = "demoURL__" + languages[langIdx].toLowerCase();
            demoMessage = null;
            demoUrl = null;
            for (;;)
            {
                String key = stream.readUTF();
                if (msgKey.equals(key))
                {
                    demoMessage = stream.readUTF();
                }
                if (urlKey.equals(key))
                {
                    demoUrl = resolveProperty(stream.readUTF());
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Clears painted so the next paint draws; serviceRepaints blocks until that paint has run,
     * which keeps each frame's drawing inside the run loop's frame time.
     */
    public void requestRepaint()
    {
        painted = false;
        repaint();
        serviceRepaints();
    }

    // Values starting with "jad:" name a JAD property, optionally followed by "|" and a prefix
    private static String resolveProperty(final String value)
    {
        if (!value.startsWith("jad:"))
        {
            return value;
        }
        String property = value.substring(4);
        final int separatorIx = property.lastIndexOf('|');

        if (separatorIx != -1 && property.substring(separatorIx + 1).trim().length() != 0)
        {
            String propertyName = property.substring(0, separatorIx);
            String prefix = property.substring(separatorIx + 1);

            final String propertyValue = GMIDlet.midlet.getAppProperty(propertyName);
            if (propertyValue == null)
            {
                return null;
            }
            final String finalUrl = prefix + "&url=" + urlEncode(propertyValue);
            if (finalUrl.length() > 128)
            {
                return propertyValue;
            }
            return finalUrl;
        }
        else
        {
            // A trailing '|' with a blank prefix is removed, and the bare name is looked up.
            if (separatorIx != -1)
            {
                property = property.substring(0, separatorIx);
            }
            return GMIDlet.midlet.getAppProperty(property);
        }
    }

    /**
     * Encodes for a URL query: a space becomes '+', letters, digits, '-', '_' and '.' are kept,
     * and any other character becomes '%' plus its upper-case hex code, so '/' becomes "%2F".
     */
    private static String urlEncode(final String s)
    {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i)
        {
            final char c = s.charAt(i);
            if (c == ' ')
            {
                sb.append("+");
            }
            else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
            {
                sb.append(c);
            }
            else if (c == '-' || c == '_' || c == '.')
            {
                sb.append(c);
            }
            else
            {
                sb.append("%");
                sb.append(Integer.toHexString(c).toUpperCase());
            }
        }
        return sb.toString();
    }

    public void onStop()
    {
    }

    public void afterPaint()
    {
    }
}
