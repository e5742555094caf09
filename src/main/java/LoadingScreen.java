/*
 * Loads startup data from the "/l" and "/fr" resources (nodes, images, level count, sounds, text
 * templates and sprites) and moves a 0–100 progress value as it goes. It then builds the front-end
 * menu pages and maps their action ids to starting, resuming or choosing levels. onStart runs the
 * loading and ends with state 2 and a call to reset. dispatchKey leaves the title screen for page
 * 12. handleAction opens pages 21–27 through createPage, or calls startGame, which installs a new
 * game Actor and the loading page 8; onStop then chooses what follows a finished game. Campaign
 * progress is kept in static fields shared with MainCanvas and Actor, and writeState2 and
 * readState2 save and restore it in one fixed order that both must keep.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overrides MainCanvas hooks to run the loading screen, title prompt, menus and campaign flow; all
 * but two of its fields are static, so menu code and game code see the same values.
 */
public class LoadingScreen extends MainCanvas {
    /**
     * Counts down once per onIdle frame; in each 11-frame cycle the prompt is drawn at 9 down to 5
     * (5 frames) and hidden at 4 down to -1, where it is reset to 10.
     */
    public int blinkTimer = 5;
    /**
     * Filled by fixStrings with 7 rows, one string array per row, and read only through getText.
     */
    public static String[][] SUBTITLES_BY_SCENE;
    /**
     * Actions 132 and 139 copy this into resumeData; writeState2 stores it as the first of the
     * three resume blocks.
     */
    public static byte[] saveData;

    /**
     * Saved only together with non-empty checkpointData, and read back only in that case.
     */
    public static int checkpointValue;
    /**
     * Set by onStop once a campaign passes the last level; lastSelectableLevel then offers every
     * level.
     */
    public static boolean allLevelsCompleted;
    /**
     * Tells onStop whether to advance to the next level, and tells startGame whether to record
     * unlockedLevel and campaignGameMode.
     */
    public static boolean campaignMode;
    /**
     * When set, onStop starts the next campaign level at once instead of showing page 26;
     * resetState clears it.
     */
    public static boolean autoContinue;
    /**
     * Non-null adds the continue item (action 103) to page 21 and makes action 102 ask for
     * confirmation; it also decides whether writeState2 writes the resume blocks.
     */
    public static byte[] resumeData;
    public static byte[] resumeState;
    public static byte[] checkpointData;
    /**
     * Read from "/l"; a campaign is complete once levelIndex reaches this value.
     */
    public static int levelCount;
    /**
     * Holds Actor.gameMode from the last campaign start, so action 103 can resume in the same
     * mode.
     */
    public int campaignGameMode;
    /**
     * Runs from 0 to 100 and is drawn by drawProgressBar as a share of 100.
     */
    public static int progress;
    /**
     * True from resetProgress until progress reaches 100; while it is false, progress() only
     * advances during loopState 4.
     */
    public static boolean progressActive;

    public LoadingScreen(GMIDlet midlet) {
        super(midlet);
        // Seeds the shared random source from the clock, so each run gets a different sequence.
        Actor.random = new Random(System.currentTimeMillis());
    }

    /**
     * The reads below must follow the byte layout of "/l": world byte, second world byte, a
     * skipped short, node count, nodes, image count, a skipped byte, images, level count, then
     * sounds. There are nine progress(12) steps; the eighth brings progress to 96 and the ninth
     * clamps it to 100 and clears progressActive.
     */
    public void onStart() {
        long startTime = System.currentTimeMillis();
        // Stays -3 for the whole load and is set to 2 only at the end.
        super.state = -3;
        super.splash = MainCanvas.midlet.loadImage("br0");
        requestRepaint();
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/l"));
            int world = dataInputStream.readByte();
            int secondWorld = dataInputStream.readByte();
            dataInputStream.readShort();
            int nodeCount = dataInputStream.readShort();
            // Nodes are sorted only after the full array has been read.
            Actor.allNodes = new Actor[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                Actor.allNodes[i] = new Actor(dataInputStream, (byte) 0);
            }
            checkIntro(startTime);
            Actor.sortNodes();
            int imageCount = dataInputStream.readByte();
            dataInputStream.readByte();
            GMIDlet.allocateImages(imageCount);
            int imageIndex = 0;
            // Images 0 and 1 are read without an intro check between them; image 0 backs the item
            // below, and image 1 is the title picture that onIdle draws until dispatchKey clears
            // it.
            GMIDlet.readImageInto(dataInputStream, imageIndex++);
            GMIDlet.readImageInto(dataInputStream, imageIndex++);
            while (imageIndex < imageCount) {
                GMIDlet.readImageInto(dataInputStream, imageIndex++);
                checkIntro(startTime);
            }
            // Enables progress(), which otherwise advances only during loopState 4.
            resetProgress();
            progress(12);
            MainCanvas.item = new DrawItem(4, -1, GMIDlet.images[0]);
            MainCanvas.item.y = 0;
            LoadingScreen.levelCount = dataInputStream.readByte();
            checkIntro(startTime);
            progress(12);
            Actor.loadSounds(dataInputStream);
            dataInputStream.close();
            checkIntro(startTime);
            progress(12);
            // This result goes unchanged to reset as its first argument.
            boolean noSavedRecord = loadRecord();
            progress(12);
            // The flag is captured before being cleared, so savedSoundFlag holds its value from before
            // this load.
            MainCanvas.savedSoundFlag = MainCanvas.isFlagSet(3);
            MainCanvas.setFlags(3, 0);
            // When this is false, langIndex is forced back to 0, but only after page 4 has been
            // built.
            boolean keepLanguage = loadLanguages();
            progress(12);
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/fr");
            try {
                DataInputStream templateStream = new DataInputStream(resourceAsStream);
                // The count is masked to 0–255 so that counts of 128 and above do not read as
                // negative.
                Actor.allocateArrays(templateStream.readByte() & 255);
                Actor.loadTemplates(templateStream);
                templateStream.close();
                // the sprite stream replaces the template stream and is the one closed below
                resourceAsStream = new DataInputStream(new SpriteInputStream(-1));
                // If any step in this block throws, the stack trace is printed and loading goes
                // on; the finally block closes whichever stream was assigned last.
                Actor.initSprites(new DataInputStream(resourceAsStream).readShort());
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                try {
                    resourceAsStream.close();
                } catch (Exception exception) {
                }
            }
            progress(12);
            // loadTemplate and refreshCache must run before Actor.sprites[world] is read; hero is
            // that sprite itself, started on sequence 0.
            Actor.loadTemplate(world);
            Actor.refreshCache();
            Actor.hero = Actor.sprites[world];
            Actor.hero.initialized = true;
            Actor.hero.active = true;
            Actor.hero.startSequence(0);
            // The overlay copies the world template before loadTemplate switches to the second
            // world.
            Actor.focus = new Actor(Actor.sprites[world]);
            Actor.focus.initialized = true;
            Actor.focus.startSequence(5);
            Actor.focus.active = true;
            // The second world's template is loaded the same way and its sprite becomes the
            // cursor.
            Actor.loadTemplate(secondWorld);
            Actor.refreshCache();
            Actor.cursor = Actor.sprites[secondWorld];
            Actor.cursor.initialized = true;
            Actor.cursor.active = true;
            Actor.cursor.startSequence(0);
            progress(12);
            MainCanvas.loadText();
            progress(12);
            // This override has no case 4, so this page can only come from MainCanvas.createPage.
            createPage(4, null);
            if (!keepLanguage) {
                MainCanvas.langIndex = 0;
            }
            progress(12);
            // state becomes 2 before reset is called, so reset runs with loading marked as done.
            super.state = 2;
            reset(noSavedRecord, keepLanguage);
        } catch (Exception exception) {
        }
    }

    /**
     * The 7 subtitle rows are read before super.fixStrings, so the superclass reads the stream
     * from the point after them; if reading fails partway, the later rows are not filled and
     * super.fixStrings is still called.
     */
    public void fixStrings(DataInputStream dataInputStream) {
        try {
            int sceneCount = 7;
            SUBTITLES_BY_SCENE = new String[sceneCount][];
            for (int i = 0; i < sceneCount; i++) {
                SUBTITLES_BY_SCENE[i] = GMIDlet.readStrings(dataInputStream);
            }
        } catch (Exception exception) {
        }
        super.fixStrings(dataInputStream);
    }

    /**
     * Out-of-range indices give a marker string instead of throwing; with 7 rows, getText(9, 2)
     * returns "!TXT(9/7 :2) ".
     */
    public static String getText(int row, int column) {
        if (row >= 0 && row < LoadingScreen.SUBTITLES_BY_SCENE.length) {
            String texts[] = LoadingScreen.SUBTITLES_BY_SCENE[row];
            if (column >= 0 && column < texts.length) {
                return texts[column];
            }
        }
        return "!TXT(" + row + "/" + LoadingScreen.SUBTITLES_BY_SCENE.length + " :" + column + ") ";
    }

    /**
     * Draws only while images[1] is non-null; dispatchKey sets it to null when leaving the title,
     * after which this draws nothing.
     */
    public void onIdle() {
        Image imageToFill = GMIDlet.images[1];
        if (imageToFill != null) {
            int width = MainCanvas.screenWidth;
            int height = MainCanvas.screenHeight;
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(0, 0, width, height);
            MainCanvas.graphics.drawImage(imageToFill, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);

            if (super.readyForInput) {
                String prompt = getText(4, 13);
                int lineHeight = Actor.getAdvance(2);
                int textWidth = Actor.stringWidth(2, prompt);
                int boxWidth = textWidth + 6;
                int boxHeight = lineHeight + 6;
                // The box keeps a 3-pixel margin around the text; with screenWidth 176 and
                // textWidth 60, boxX is 55 and the width is 66, and the centred text spans 58 to
                // 118.
                int boxX = (MainCanvas.screenWidth - textWidth) / 2 - 3;
                // The text's bottom sits at screenHeight − lineHeight, so the box, from
                // screenHeight − 2·lineHeight − 3 with height lineHeight + 6, pads it by 3 above
                // and below.
                int boxY = MainCanvas.screenHeight - lineHeight * 2 - 3;
                Actor.drawBox(boxX, boxY, boxWidth, boxHeight);
                // the prompt blinks: shown while the timer counts down from 10 to 5
                if (--blinkTimer >= 5) {
                    Actor.drawString(2, prompt, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - lineHeight, 33);
                } else if (blinkTimer < 0) {
                    blinkTimer = 10;
                }
            } else if (super.currentPage == null || super.currentPage.index != 3) {
                drawProgressBar();
            }
        }
    }

    /**
     * Draws two frames of image 44 beside the selected item, one to its left and one to its right;
     * an HCENTER anchor moves them left by half the screen width, and an item with a caption moves
     * them down by half a text line plus half the arrow height.
     */
    public void drawSelection(Graphics g, int anchor, Actor page, DrawItem menuItem, boolean selected) {
        if (selected) {
            int x = page.mapWidth - menuItem.getWidth() / 2;
            int y = menuItem.y + (menuItem.getHeight() - menuItem.y) / 2 - GMIDlet.imageHeight(44) / 2;
            if (menuItem.captionIndex != -1) {
                y += Actor.getAdvance(0) / 2 + GMIDlet.imageHeight(44) / 2;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= MainCanvas.screenWidth >> 1;
            }
            int arrowWidth = GMIDlet.imageWidth(44);
            GMIDlet.drawImageFrame(44, x - arrowWidth, y, 2, 1, 0, 0);
            GMIDlet.drawImageFrame(44, x + menuItem.getWidth() + arrowWidth / 2, y, 2, 1, 1, 0);
        }
    }

    /**
     * MainCanvas gets the first chance at every id, and this switch only builds ids the superclass
     * returns null for. Each page starts as a blank page 0 and gets its index and a refresh at the
     * end; unknown ids give null.
     */
    public Actor createPage(int pageId, Actor parent) {
        Actor superResult = super.createPage(pageId, parent);
        if (superResult != null) {
            return superResult;
        }
        Actor pageToReturn = null;
        switch (pageId) {
            // Page 8 is the loading page set up by startGame; onEnter draws the progress bar while
            // it is current.
            case 8:
                pageToReturn = createPage(0, parent);
                pageToReturn.anchor |= 1;
                pageToReturn.addItem(2, 31, null);
                break;
            // Main game menu: 103 continue (only with resume data), 102 new campaign, 135 random
            // level, 104 level select; back returns to the main menu.
            case 21:
                pageToReturn = createPage(0, parent);
                if (resumeData != null) {
                    pageToReturn.addItemAt(new DrawItem(0, 6), 103);
                }
                pageToReturn.addItemAt(new DrawItem(0, -1, getText(4, 9)), 102);
                pageToReturn.addItemAt(new DrawItem(0, 67), 135);
                pageToReturn.addItemAt(new DrawItem(0, 20), 104);
                pageToReturn.backItem = new DrawItem(10, 14, super.mainMenu);
                break;
            case 22:
                pageToReturn = createPage(0, parent);
                // Entries are inclusive of lastSelectableLevel, and each item's actionId is 150 plus
                // the level index, past every other actionId that handleAction takes.
                for (int i = 0, to = lastSelectableLevel(); i <= to; i++) {
                    pageToReturn.addItemAt(new  DrawItem(0, -1, MainCanvas.strings[9] + " " + (i + 1)  ), 150 + i);
                }
                pageToReturn.backItem = new DrawItem(10, 14, parent);
                break;
            // Confirmation shown by action 102 when progress exists; confirming sends 126, which
            // clears state and starts a new campaign.
            case 23:
                pageToReturn = createPage(0, parent);
                pageToReturn.addLabel(3, getText(4, 0), true);
                pageToReturn.confirmItem = new DrawItem(0, 23);
                pageToReturn.confirmItem.actionId = 126;
                pageToReturn.backItem = new  DrawItem(10, 24, parent);
                break;
            // Three text entries; actions 129, 130 and 131 load page texts 8, 9 and 10.
            case 25:
                pageToReturn = createPage(0, parent);
                pageToReturn.addItemAt(new DrawItem(0, -1, getText(3, 10)), 129);
                pageToReturn.addItemAt(new DrawItem(0, -1, getText(3, 11)), 130);
                pageToReturn.addItemAt(new DrawItem(0, -1, getText(3, 12)), 131);
                pageToReturn.backItem = new DrawItem(10, 14, parent);
                break;
            // Shown by onStop between campaign levels; confirming (132) moves saveData into
            // resumeData and starts the next game.
            case 26:
                pageToReturn = createPage(0, parent);
                pageToReturn.addLabel(3, getText(4, 5), true);
                pageToReturn.confirmItem = new DrawItem(0, 23);
                pageToReturn.confirmItem.actionId = 132;
                // No parent is given here; actionId 133 sends this back item to the main menu.
                pageToReturn.backItem = new DrawItem(0, 24);
                pageToReturn.backItem.actionId = 133;
                break;
            // Confirming (139) marks the current game page and then resumes from saveData the way
            // 132 does.
            case 27:
                pageToReturn = createPage(0, parent);
                pageToReturn.addLabel(3, MainCanvas.strings[70], true);
                pageToReturn.confirmItem = new DrawItem(0, 23);
                pageToReturn.confirmItem.actionId = 139;
                pageToReturn.backItem = new DrawItem(10, 24, parent);
                break;
        }

        if (pageToReturn != null) {
            pageToReturn.index = pageId;
            pageToReturn.refresh();
        }

        return pageToReturn;
    }

    /**
     * The superclass handles every item first; the switch then adds this class's actions, and a
     * null item stops after the superclass call.
     */
    public void handleAction(DrawItem drawItem, Actor parent) {
        super.handleAction(drawItem, parent);
        if (drawItem == null) {
            return;
        }

        switch (drawItem.actionId) {
            // Pages 27 and 25 take the current page as parent, while page 21 takes the caller's
            // parent.
            case 17:
                setPage(createPage(27, super.currentPage));
                break;
            case 13:
                setPage(createPage(25, super.currentPage));
                break;
            case 12:
                setPage(createPage(21, parent));
                break;
            // Outside demo mode, action 101 does nothing here; in demo mode it stops the loop and
            // sound, ends any running game and shows the demo.
            case 101:
                if (MainCanvas.demoMode) {
                    super.loopState = 3;
                    super.state = 2;
                    Actor.stopSound();
                    if (MainCanvas.page != null) {
                        MainCanvas.page.finishBattle();
                        MainCanvas.page = null;
                    }
                    showDemo();
                    return;
                }
                break;
            case 102:
                // With saved progress, page 23 asks for confirmation, and its actionId 126 action
                // starts over; without saved progress, a new campaign starts directly.
                if (resumeData != null) {
                    setPage(createPage(23, parent));
                } else {
                    resetState();
                    campaignMode = true;
                    Actor.gameMode = 2;
                    startGame();
                }
                break;
            case 103:
                // Continues at the last level a campaign started, in the mode stored by startGame.
                MainCanvas.levelIndex = MainCanvas.unlockedLevel;
                campaignMode = true;
                Actor.gameMode = campaignGameMode;
                startGame();
                break;
            case 104:
                setPage(createPage(22, parent));
                break;
            case 135:
                Actor.gameMode = 2;
                // The bound is one above lastSelectableLevel, so the highest selectable index is
                // within range; campaignMode is cleared so onStop returns to the menu.
                MainCanvas.levelIndex = Actor.randomBelow(lastSelectableLevel() + 1);
                campaignMode = false;
                startGame();
                break;
            case 126:
                resetState();
                campaignMode = true;
                Actor.gameMode = 2;
                startGame();
                break;
            case 129:
                loadPageText(8, super.currentPage);
                break;
            case 130:
                loadPageText(9, super.currentPage);
                break;
            case 131:
                loadPageText(10, super.currentPage);
                break;
            case 132:
                Actor.gameMode = 2;
                // Resumes from the stored save and drops the older resume state, so only saveData
                // carries over.
                resumeData = saveData;
                resumeState = null;
                startGame();
                break;
            case 133:
                setPage(super.mainMenu);
                break;
            case 139:
                Actor.gameMode = 2;
                // Needs MainCanvas.page to be non-null, as it is while a game page is open.
                MainCanvas.page.marked = true;
                resumeData = saveData;
                resumeState = null;
                startGame();
                break;
            default:
                // level selection entries
                if (drawItem.actionId >= 150) {
                    campaignMode = false;
                    MainCanvas.levelIndex = drawItem.actionId - 150;
                    Actor.gameMode = 2;
                    startGame();
                }
                break;
        }
    }

    /**
     * Any key press clears muting, and the music start time is reset when no game is running.
     */
    public void dispatchKey(int keyCode) {
        if (Actor.muted) {
            Actor.muted = false;
            if (MainCanvas.page == null) {
                super.musicStartTime = System.currentTimeMillis();
            }
        }
        // In state -1 with input ready, a key leaves the title: the main menu is refreshed, page
        // 12 opens under it, and image 1 is dropped so onIdle stops drawing the title.
        if (super.state == -1 && super.readyForInput) {
            super.mainMenu.refresh();
            super.state = 2;
            setPage(createPage(12, super.mainMenu));
            GMIDlet.images[1] = null;
        } else {
            super.dispatchKey(keyCode);
        }
    }

    public void fillBackground() {
        // Page 3 draws over the title screen with a box 10 pixels wider than the page's
        // orientation value, centred on Actor.centerX, using variant as y and activeSlot as
        // height.
        if (super.currentPage.index == 3) {
            onIdle();
            Actor.drawBox(Actor.centerX - (super.currentPage.orientation + 10) / 2, super.currentPage.variant, super.currentPage.orientation + 10, super.currentPage.activeSlot);
        } else {
            MainCanvas.graphics.setColor(11523838);
            MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (MainCanvas.demoMode) {
                Graphics g = MainCanvas.graphics;
                // The translation is reset to the origin first, so the "Demo" label lands at the
                // top-right of the screen whatever offset the page uses.
                g.translate(-g.getTranslateX(), -MainCanvas.graphics.getTranslateY());
                int advance = Actor.getAdvance(2);
                MainCanvas.graphics.setColor(0);
                MainCanvas.graphics.fillRect(MainCanvas.screenWidth - 30, 18, 30, advance + 2);
                Actor.drawString(2, "Demo", MainCanvas.screenWidth, 18, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /**
     * Shifting the origin up by half the screen height moves the bar, which drawProgressBar places
     * at screenHeight − 8, to the middle; with screenHeight 208 it is drawn at y 96.
     */
    public void onEnter() {
        Graphics g = GMIDlet.graphics;
        if (super.currentPage.index == 8 || progressActive) {
            g.translate(-g.getTranslateX(), -g.getTranslateY() - MainCanvas.screenHeight / 2);
            drawProgressBar();
        }
    }

    /**
     * Runs when a game ends. A campaign either goes on to the next level or, once levelIndex has
     * reached levelCount (10 of 10, say), is marked complete, reset and saved. Other games go to
     * the demo or to the main menu.
     */
    public void onStop() {
        super.loopState = 3;
        super.state = 2;
        MainCanvas.page = null;
        if (campaignMode) {
            if (MainCanvas.levelIndex < levelCount) {
                if (!autoContinue) {
                    setPage(createPage(26, super.currentPage));
                } else {
                    startGame();
                }
            } else {
                // The completion flag is set before resetState and saveState, so the saved record
                // has zeroed progress but keeps allLevelsCompleted.
                allLevelsCompleted = true;
                resetState();
                saveState();

                setPage(super.mainMenu);
            }
        } else if (MainCanvas.demoMode) {
            showDemo();
        } else {
            setPage(super.mainMenu);
        }
    }

    private void startGame() {
        // In demo mode, only level indices 0 to 2 can be played; any higher index shows the demo
        // instead.
        if (MainCanvas.demoMode && MainCanvas.levelIndex > 2) {
            showDemo();
            return;
        }
        resetProgress();
        // unlockedLevel follows the campaign level being started, which is where action 103 later
        // resumes.
        if (campaignMode) {
            campaignGameMode = Actor.gameMode;
            MainCanvas.unlockedLevel = MainCanvas.levelIndex;
        }
        // An existing game page is flagged and its battle finished before it is replaced.
        if (MainCanvas.page != null) {
            MainCanvas.page.acted = true;
            MainCanvas.page.finishBattle();
        }
        MainCanvas.page = new Actor(this);
        setPage(createPage(8, null));
        // loopState 4 also lets progress() advance while the new level loads.
        super.loopState = 4;
    }

    /**
     * Before completion, at least levels 0 and 1 are offered; with unlockedLevel 0 this returns 1,
     * giving two entries.
     */
    public static int lastSelectableLevel() {
        if (allLevelsCompleted) {
            return levelCount - 1;
        }
        return Math.max(1, MainCanvas.unlockedLevel);
    }

    public void writeState(DataOutputStream dataOutputStream) {
        writeState2(dataOutputStream);
    }

    public void readState(DataInputStream dataInputStream) {
        readState2(dataInputStream);
    }

    /**
     * Layout: unlockedLevel, campaignGameMode, totalScore, totalTime as ints, then
     * allLevelsCompleted. Then the checkpoint bytes with a short length prefix, followed by
     * checkpointValue only when the bytes are present. When resumeData is null, three zero
     * lengths are written in place of the three resume blocks.
     */
    private void writeState2(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(MainCanvas.unlockedLevel);
            dataOutputStream.writeInt(campaignGameMode);
            dataOutputStream.writeInt(MainCanvas.totalScore);
            dataOutputStream.writeInt(MainCanvas.totalTime);
            dataOutputStream.writeBoolean(allLevelsCompleted);
            // readState2 reads checkpointValue only after a non-zero length, so the two writes
            // must stay paired.
            if (checkpointData != null) {
                dataOutputStream.writeShort(checkpointData.length);
                dataOutputStream.write(checkpointData);
                dataOutputStream.writeInt(checkpointValue);
            } else {
                dataOutputStream.writeShort(0);
            }
            // When resumeData is null, none of the three blocks is written, even if saveData is
            // set.
            if (resumeData != null) {
                if (saveData != null) {
                    dataOutputStream.writeShort(saveData.length);
                    dataOutputStream.write(saveData);
                } else {
                    dataOutputStream.writeShort(0);
                }
                if (resumeData != null) {
                    dataOutputStream.writeShort(resumeData.length);
                    dataOutputStream.write(resumeData);
                } else {
                    dataOutputStream.writeShort(0);
                }
                if (resumeState != null) {
                    dataOutputStream.writeShort(resumeState.length);
                    dataOutputStream.write(resumeState);
                } else {
                    dataOutputStream.writeShort(0);
                }
            } else {
                dataOutputStream.writeShort(0);
                dataOutputStream.writeShort(0);
                dataOutputStream.writeShort(0);
            }
        } catch (Throwable th) {
            // Lets checked I/O errors leave this method without a throws clause.
            throw rethrow(th);
        }
    }

    /**
     * Reads fields in exactly the order writeState2 writes them. A zero length leaves the matching
     * static array as it was; it is not set to null.
     */
    private void readState2(DataInputStream dataInputStream) {
        try {
            MainCanvas.unlockedLevel = dataInputStream.readInt();
            campaignGameMode = dataInputStream.readInt();
            MainCanvas.totalScore = dataInputStream.readInt();
            MainCanvas.totalTime = dataInputStream.readInt();
            allLevelsCompleted = dataInputStream.readBoolean();
            int checkpointLength = dataInputStream.readShort();
            if (checkpointLength > 0) {
                checkpointData = new byte[checkpointLength];
                dataInputStream.readFully(checkpointData);
                checkpointValue = dataInputStream.readInt();
            }
            int saveLength = dataInputStream.readShort();
            if (saveLength > 0) {
                saveData = new byte[saveLength];
                dataInputStream.readFully(saveData);
            }
            int resumeLength = dataInputStream.readShort();
            if (resumeLength > 0) {
                resumeData = new byte[resumeLength];
                dataInputStream.readFully(resumeData);
            }
            int resumeStateLength = dataInputStream.readShort();
            if (resumeStateLength > 0) {
                resumeState = new byte[resumeStateLength];
                dataInputStream.readFully(resumeState);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Called before each load so the bar starts empty and progress() accepts steps again.
     */
    public static void resetProgress() {
        progress = 0;
        progressActive = true;
    }

    /**
     * From 96, a step of 12 clamps to 100 and clears progressActive; repaint is requested only
     * when a step is taken.
     */
    public void progress(int amount) {
        if (super.loopState == 4 || progressActive) {
            if (progress + amount >= 100) {
                progress = 100;
                progressActive = false;
            } else {
                progress += amount;
            }
            requestRepaint();
        }
    }

    private static void drawProgressBar() {
        // A 40×4 bar, centred horizontally and 8 pixels above the bottom edge, filled in
        // proportion to progress out of 100.
        Unit.drawBar((MainCanvas.screenWidth - 40) / 2, MainCanvas.screenHeight - 8, 40, 4, 255, progress, 100);
    }

    /**
     * Clears level progress, score, time and the three resume arrays, but leaves checkpointData,
     * campaignGameMode and allLevelsCompleted as they are.
     */
    private static void resetState() {
        MainCanvas.unlockedLevel = 0;
        MainCanvas.totalScore = 0;
        MainCanvas.levelIndex = 0;
        MainCanvas.totalTime = 0;
        saveData = null;
        resumeData = null;
        resumeState = null;
        autoContinue = false;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write "throw rethrow(th)".
        throw (T) thrown;
    }

}
