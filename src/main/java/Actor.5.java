import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Static members are shared by all actors. Font tables are indexed by font set, and hero, MS and
 * focus must be set before progress is saved or loaded.
 */
public class Actor implements PlayerListener {

    // --- MEMBER VARIABLES (FIELDS) ---

    /** The index of the actor. */
    public int index;

    public int power;

    public byte[] data;

    /** The Y-coordinate position on the screen. */
    public int posY;

    /** The current action of the actor. */
    public int action;

    public int[] slots;

    public int distance;

    public int range;

    /** Actor's type and role. */
    public byte code;

    /** General-purpose queue. */
    public Vector queue;

    public boolean mirrored;

    public short sequenceId;

    /** Whether the saved state is kept as secondary data. */
    public boolean sticky;

    public boolean isVisible;

    /** Set when the restored state was saved without the sticky flag. */
    public boolean levelCompleted;

    public Actor[] attackers;

    public Actor[] decor;

    public boolean isDead;

    public static Unit primaryUnit;

    public static Unit secondaryUnit;

    public static final Actor defaultActor = new Actor((byte) 0);

    public static Object[] sharedObjects;

    /** Animation used when facing left. */
    public Animation leftAnimation;

    /** Animation used when facing right. */
    public Animation rightAnimation;

    public byte variant;

    public Actor partner;

    public static Image[] images;

    public static Actor[] actors;

    public static int[] params;

    public static byte[] byteParams;

    public static int counter;

    public static Random random;

    /** The current index position. */
    public static int lastIndex;

    /** A reference to the main hero actor instance. */
    public static Actor hero;

    public static Actor MS;

    /** The actor whose sequence and position are tracked. */
    public static Actor focus;

    /** Array containing saved values of the level. */
    public static int[] savedValues;

    public int level;

    public static boolean enabled;

    public static boolean gameOver;

    public static int levelNumber;

    /** The number of font sets. */
    public static int count;

    /** The font images. */
    public static Image[] sprites;

    /** The number of font sets sharing each loaded set. */
    public static byte[] steps;

    /** First character of the upper case range. */
    public static int upperStart;

    /** Last character of the upper case range. */
    public static int cacheCursor;

    /** First character of the lower case range. */
    public static int lowerACode;

    /** Last character of the lower case range. */
    public static int lowerZCode;

    /** Span of the upper case range. */
    public static int lowerSpan;

    /** Span of the lower case range. */
    public static int bestWidth;

    /** Sum of both spans. */
    public static int alphaCount;

    /** Extended characters. */
    public static char[] sourceChars;

    /** Base characters the extended characters map to. */
    public static char[] charBuffer;

    /** Accent of each extended character. */
    public static byte[] charBytes;

    /** Symbol characters of each font set. */
    public static char[][] glyphChars;

    public static byte[] baseline;

    /** Line height of each font set. */
    public static byte[] advances;

    /** Horizontal accent offset of each font set. */
    public static byte[] bufC;

    /** Vertical accent offset over lower case glyphs. */
    public static byte[] bufD;

    /** Vertical accent offset over other glyphs. */
    public static byte[] bufE;

    /** Glyph regions of each font set, five bytes per glyph. */
    public static byte[][] glyphData;

    /** Whether a font set only holds upper case letters. */
    public static boolean[] upperOnly;

    public static boolean[] visited;

    /** Width of a space. */
    public static byte[] flags;

    /** Character spacing. */
    public static byte[] buffer2;

    /** Name of the loaded font resource. */
    public static String fontName;

    /** Buffer used to draw strings. */
    public static char[] textBuffer;

    /**
     * Checks that the actor's code fits the current level.
     *
     * @return {@code false} if the code does not fit (the index is then reset to 0);
     * {@code true} otherwise.
     */
    private boolean validateState() {
        switch (levelNumber) {
            case 3:
            case 20:
            case 23:
            case 29:
                // A mismatched code resets index to 0 and returns before any decor item is
                // activated.
                if (code != 1) {
                    index = 0;
                    return false;
                }
                if (levelNumber == 29) {
                    setItemActive(decor, (short) 11, true);
                } else if (levelNumber == 20) {
                    setItemActive(decor, (short) 12, true);
                } else if (levelNumber == 23) {
                    setItemActive(decor, (short) 13, true);
                }
                break;

            case 6:
            case 24:
            case 30:
            case 35:
            case 36:
                if (code != 2) {
                    index = 0;
                    return false;
                }
                // partner must be set for any actor passing this check on these levels.
                partner.active2 = false;
                break;

            case 13:
            case 33:
            case 34:
            case 40:
                if (code != 0) {
                    index = 0;
                    return false;
                }
                break;

            default:
                // No specific validation rule for other levels.
                break;
        }

        return true;
    }

    /**
     * Checks if a specific action is currently permitted.
     * <p>
     * The action is allowed unless {@code gameOver} is set
     * and one of the following conditions is met:
     * <ul>
     * <li>The current level is 34 and the action is 3.</li>
     * <li>The current level is 40 and the action is 0.</li>
     * </ul>
     * </p>
     *
     * @param action the action identifier to check.
     * @return {@code true} if the action is allowed; {@code false} otherwise.
     */
    public static boolean allowsAction(byte action) {

        if (gameOver) {
            // Outside game over, every action is allowed.
            return !((levelNumber == 34 && action == 3)
                    || (levelNumber == 40 && action == 0));
        }

        return true;
    }

    /**
     * Sets the focused actor's sequence to {@code 2} when the hero holds a ready
     * unit for it, and to {@code 1} otherwise.
     */
    private static void updateMenuState() {
        Unit skill2 = hero.findReadySkill(focus);
        if (skill2 != null) {
            // A missing unit and an unready one both lead to sequence 1.
            if (skill2.isReady()) {
                focus.startSequence(2);
                return;
            }
        }
        focus.startSequence(1);
    }

    /**
     * Saves the current game state into the buffers of {@link LoadingScreen}.
     * <p>
     * This method performs several key actions:
     * <ul>
     * <li>Serializes the sticky flag and the hero's state into {@code LoadingScreen.auxData}.</li>
     * <li>Updates the checkpoint ({@code LoadingScreen.checkpointData}) if the last level was not reached and the current level is not behind it, or if the current level is the last one.</li>
     * <li>Saves a snapshot of the party and the level values into {@code LoadingScreen.backupData} when the state is not sticky.</li>
     * </ul>
     * </p>
     */
    private void saveProgress() {
        // Failures are swallowed, so auxData may already be replaced while the checkpoint or the
        // snapshot is not.
        try {
            ByteArrayOutputStream aos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(aos);

            // The sticky flag is written first and read back first by loadProgress; the hero state
            // follows it.
            dos.writeBoolean(sticky);

            // Save the hero's full data stream
            hero.saveState(dos);

            // DataOutputStream writes straight through, so every byte is already in aos, and
            // toByteArray still works after a ByteArrayOutputStream is closed.
            aos.close();
            dos.close();

            LoadingScreen.auxData = aos.toByteArray();

            // --- Checkpoint update ---

            if ((!LoadingScreen.lastLevelReached && LoadingScreen.primaryChecksum <= MainCanvas.currentLevel)
                    || MainCanvas.currentLevel == LoadingScreen.stageCount - 1) {

                // The checkpoint only moves forward until the last level is reached, but the last
                // stage always overwrites it. With checkpoint 4, level 5 updates it and level 3
                // does not.
                LoadingScreen.primaryChecksum = MainCanvas.currentLevel;

                ByteArrayOutputStream aos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(aos2);

                // hero
                hero.saveState(dos2);

                aos2.close();
                dos2.close();

                // The checkpoint holds only the hero state, without the sticky flag, and
                // loadProgress reads it that way.
                LoadingScreen.checkpointData = aos2.toByteArray();
            }

            // --- Party and level snapshot ---

            if (sticky) {
                // Sticky saves make secondaryData and auxData the same array, and they write no
                // party snapshot.
                LoadingScreen.secondaryData = LoadingScreen.auxData;
                if (LoadingScreen.loadPending) {
                    LoadingScreen.backupData = null;
                    return;
                }
            } else {
                ByteArrayOutputStream aos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(aos2);

                // Save party state
                hero.saveChildren(dos2);
                MS.saveChildren(dos2);

                // The write order must match the reads in loadProgress: hero children, MS
                // children, level, savedValues, then focus posY and action. savedValues must keep
                // the same length between save and load.
                dos2.writeInt(level);
                for (int i = 0; i < savedValues.length; i++) {
                    dos2.writeInt(savedValues[i]);
                }

                // Save the focused actor's position and action
                dos2.writeInt(focus.posY);
                dos2.writeInt(focus.action);

                aos2.close();
                dos2.close();

                LoadingScreen.backupData = aos2.toByteArray();
            }

        } catch (Exception e) {
            // Suppress all I/O errors
        }
    }

    /**
     * Loads the game state.
     * <p>The restoration logic follows this order:</p>
     * <ol>
     * <li>If no load is pending and a checkpoint exists, load the hero from it.</li>
     * <li>Otherwise load from the temporary save buffer ({@code LoadingScreen.auxData}); when a load is pending and the state was not sticky, also restore the party, the level values and the focused actor's position.</li>
     * <li>Otherwise, if no load is pending, start from scratch.</li>
     * </ol>
     *
     * @throws IOException if an I/O error occurs during deserialization.
     */
    private void loadProgress() throws IOException {

        levelCompleted = false; // Assume not completed until data is loaded

        // --- Checkpoint ---
        if (!LoadingScreen.loadPending && LoadingScreen.checkpointData != null) {
            // Without a pending load, the checkpoint wins over auxData. It holds no sticky flag,
            // so reading starts directly with the hero state.
            DataInputStream dis_max = new DataInputStream(
                    new ByteArrayInputStream(LoadingScreen.checkpointData));

            hero.loadState(dis_max, true);

            dis_max.close();
            return;
        }
        // --- Temporary save state ---
        if (LoadingScreen.auxData != null) {
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(LoadingScreen.auxData));

            boolean saved = dis.readBoolean();

            // levelCompleted is true exactly when the saved state was not sticky.
            if (!saved) {
                levelCompleted = true;
            } else {
                levelCompleted = false;
            }

            // Clear the hero's queue unless the load is deferred
            if (!LoadingScreen.deferred) {
                hero.queue.removeAllElements();
            }

            hero.loadState(dis, true);

            dis.close();

            if (LoadingScreen.loadPending && !saved) {
                // backupData is written only for non-sticky saves, which is the case checked here;
                // it is read in the order saveProgress wrote it.
                DataInputStream dis2 = new DataInputStream(
                        new ByteArrayInputStream(LoadingScreen.backupData));

                // Restore party
                hero.loadChildren(dis2);
                MS.loadChildren(dis2);

                level = dis2.readInt();

                for (int i = 0; i < savedValues.length; i++) {
                    savedValues[i] = dis2.readInt();
                }

                focus.posY = dis2.readInt();
                focus.action = dis2.readInt();

                lastIndex = -1;

                dis2.close();
            }
            return;
        }
        // --- Fallback (Initial Start) ---
        if (!LoadingScreen.loadPending) {
            // Reached only when neither buffer exists; with a pending load and no auxData, nothing
            // is restored.
            hero.addUnit((byte) 3, false);
        }
    }

    /**
     * Selects the font language and, if the font resource changed, loads it.
     *
     * @param type the class used to look up the font resource.
     */
    public static void loadFont(Class type) {
        // fontName is updated before reading, so if the read fails, a later call for the same
        // language returns false and does not retry.
        if (selectFontLanguage()) {
            InputStream in = type.getResourceAsStream(fontName);
            try {
                readFontData(new DataInputStream(in));
            } catch (Exception e) {
                // Keep whatever was loaded
            } finally {
                try {
                    // in is null when the resource is missing; the exception this causes is
                    // swallowed here as well.
                    in.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Draws a string segment from a character array at a specified position with alignment.
     * <p>
     * This method renders text using the font set specified by the index.
     * Character-specific drawing logic includes:
     * <ul>
     * <li>Indexing based on the requested character set (uppercase/accents).</li>
     * <li>Calculation of vertical offset based on the anchor.</li>
     * <li>Drawing the accompanying accent mark (if present) above the base glyph.</li>
     * </ul>
     * </p>
     *
     * @param index the index of the font set to use.
     * @param t the character array containing the text.
     * @param offset the starting offset within the array.
     * @param length the number of characters to draw.
     * @param x the target X coordinate.
     * @param y the target Y coordinate.
     * @param anchor the alignment anchor flags of {@link Graphics}.
     */
    public static void drawText(int index, char[] t, int offset,
            int length, int x, int y, int anchor) {

        if (glyphData == null || index >= glyphData.length) {
            return;
        }

        final Graphics g = GMIDlet.graphics;
        final Image image = sprites[index];
        final byte bufC2 = bufC[index];
        final byte bufD2 = bufD[index];
        final byte bufE2 = bufE[index];

        final boolean uo = upperOnly[index];
        // Each glyph takes five bytes: x, y, width, height and vertical offset
        final int numGlyphRegions = glyphData[index].length / 5;

        // Alignment
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(index, t, 0, length);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(index, t, 0, length) >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            // Moves up by a full line height.
            y -= advances[index];

        } else if ((anchor & Graphics.VCENTER) != 0) {
            // The height of the last glyph is used as a metric
            final int refGlyphIndex = (numGlyphRegions - 1) * 5 + 3;

            // Moves up by half the line height and down by the last glyph's height less bufE; e.g.
            // line height 14, height 4 and bufE 2 give y - 7 + 2.
            y = y - (advances[index] >> 1) + (glyphData[index][refGlyphIndex] - bufE2);

        } else if ((anchor & Graphics.TOP) != 0) {
            // The height of the last glyph is used as a metric
            final int refGlyphIndex = (numGlyphRegions - 1) * 5 + 3;
            y += glyphData[index][refGlyphIndex] - bufE2;
        }

        // Pre-calculate metrics
        final byte cwidth = flags[index];
        final byte cspacing = buffer2[index];

        int glyphIdx = 0;

        // Index of the first symbol glyph, which follows the letters
        int symbolBase = alphaCount + 2;
        if (uo) {
            // Upper-case-only fonts store no lower case glyphs, so symbols start right after the
            // capitals: 25 + 1 = 26 for Latin. For every range selectFontLanguage sets, this
            // equals charWidth's alphaCount - bestWidth + 1.
            symbolBase = bestWidth + 1;
        }

        final int toffset = offset + length;

        for (int i = offset; i < toffset; i++) {

            char tmp = t[i];

            // --- Character Mapping Logic ---

            // If upperOnly is true, map letters to the upper case range.
            // OR if the lowercase range is non-standard, map standard lowercase to it.
            if ((uo && ((tmp >= upperStart && tmp <= cacheCursor) || (tmp >= lowerACode && tmp <= lowerZCode) || (lowerACode != 'a' && tmp >= 'a' && tmp <= 'z')))
                    || (lowerACode != 'a' && tmp >= 'a' && tmp <= 'z')) {
                // In upper-case-only fonts every letter is moved into the capital range. In Greek
                // and Russian fonts, Latin lower case is shifted onto Latin capitals, which lie
                // outside upperStart..cacheCursor and must then be found among the symbols.
                tmp = mapChar(tmp);
            }

            int accentOffset = 0;

            boolean isUpper = (tmp >= upperStart && tmp <= cacheCursor);
            // Lower case only counts if uo is false
            boolean isLower = ((tmp >= lowerACode && tmp <= lowerZCode) && !uo);

            // --- EXTENDED CHARACTER BLOCK ---
            if (!isUpper && !isLower) {
                // An extended character is replaced by its base letter plus an accent number; in
                // upper-case-only fonts the base letter is then moved into the capital range.
                final int len = sourceChars.length;
                for (int j = 0; j < len; j++) {
                    if (sourceChars[j] == tmp) {
                        tmp = charBuffer[j];
                        accentOffset = charBytes[j];

                        // Apply mapping to the newly extended character
                        if (uo) {
                            tmp = mapChar(tmp);
                        }
                        break;
                    }
                }

                // Recompute ranges for the new character code (tmp)
                isUpper = (tmp >= upperStart && tmp <= cacheCursor);
                isLower = ((tmp >= lowerACode && tmp <= lowerZCode) && !uo);
            }
            // --- END EXTENDED CHARACTER BLOCK ---

            // --- Lookup Logic ---
            if (isUpper) {
                glyphIdx = tmp - upperStart;

            } else if (isLower) {
                glyphIdx = tmp - lowerACode + lowerSpan + 1;

                // 'i' without an accent gets the dot glyph
                if (tmp == 'i' && accentOffset == 0) {
                    // A plain 'i' is given accent 10, which draws the last glyph region above it;
                    // an accented 'i' uses its own accent instead.
                    accentOffset = 10;
                }

            } else {

                // A non-breaking space is drawn like a normal space: the space width plus spacing,
                // with no glyph.
                if (tmp == ' ' || tmp == '\u00A0') {
                    // Draw a space
                    x += cwidth + cspacing;
                    continue;
                }

                // Compute glyph index using lookup table
                int len = glyphChars[index].length;

                // Adjust character for case-insensitive lookup (e.g., 'ç' to 'Ç')
                char compare_tmp = tmp;
                // In upper-case-only fonts these lower case letters also match their capital in
                // the symbol list.
                if (uo) {
                    if (tmp == 'ç') {
                        compare_tmp = 'Ç';
                    } else if (tmp == 'ą') {
                        compare_tmp = 'Ą';
                    } else if (tmp == 'ę') {
                        compare_tmp = 'Ę';
                    } else if (tmp == 'ł') {
                        compare_tmp = 'Ł';
                    }
                }

                char[] arr = glyphChars[index];
                for (int j = 0; j < len; j++) {
                    char ctmp = arr[j];
                    if (ctmp == tmp || (uo && ctmp == compare_tmp)) {
                        glyphIdx = j + symbolBase;
                        break;
                    }
                }
            }

            int p = glyphIdx * 5;

            // Get source region parameters from the glyph table
            final int srcX = glyphData[index][p++] & 0xFF;
            final int srcY = glyphData[index][p++] & 0xFF;
            final byte width = glyphData[index][p++];
            final byte height = glyphData[index][p++];
            final byte voffset = glyphData[index][p];

            // Draw the main glyph part
            g.drawRegion(image, srcX, srcY, width, height,
                    0, x, y + voffset, Graphics.TOP | Graphics.LEFT);

            // Draw the accent part (if present)
            if (accentOffset > 0) {

                // Accent glyphs are at the end of the table
                p = (numGlyphRegions - 10 + (accentOffset > 1 ? accentOffset - 1 : 1)) * 5;

                // The last nine regions hold accents. Accents 1 and 2 both use region
                // numGlyphRegions - 9, and accent k from 2 up uses numGlyphRegions - 11 + k; with
                // 60 regions, accent 3 uses 52 and accent 10 uses 59.
                final int srcAccX = glyphData[index][p++] & 0xFF;
                final int srcAccY = glyphData[index][p++] & 0xFF;
                final byte accentWidth = glyphData[index][p++];
                final byte accentHeight = glyphData[index][p];

                int hOffset;

                // Accent 1 is centred rounding right, accent 2 is right-aligned and the others are
                // centred rounding left; for glyph width 7 and accent width 3 that gives 3, 4 and
                // 2.
                if (accentOffset == 1) {
                    hOffset = ((width - accentWidth + 2) >> 1);
                } else if (accentOffset == 2) {
                    hOffset = (width - accentWidth);
                } else {
                    hOffset = ((width - accentWidth + 1) >> 1);
                }

                final int dX = hOffset + bufC2;
                final int dY;
                // The accent's bottom edge lands at the glyph's top plus bufD (lower case) or bufE
                // (other glyphs), so accentHeight is subtracted for the TOP anchor.
                if (isLower) {
                    dY = voffset + bufD2;
                } else {
                    dY = voffset + bufE2;
                }

                g.drawRegion(image, srcAccX, srcAccY, accentWidth, accentHeight,
                        0, x + dX, y + dY - accentHeight, Graphics.TOP | Graphics.LEFT);
            }

            // Move to next character position
            x += width + cspacing;
        }
    }

    private static int copyToBuffer(String s) {

        final int size = s.length();
        // The shared buffer only grows. Characters past size are left over from earlier strings
        // and are ignored, because size is passed on.
        if (textBuffer.length < size) {
            textBuffer = new char[size];
        }
        s.getChars(0, size, textBuffer, 0);

        return size;
    }

    /**
     * Draw a string from this imagefont.
     *
     * @param index the index of the font set to use.
     * @param s the string to draw.
     * @param x the target X location.
     * @param y the target Y location.
     * @param anchor the alignment anchor flags of {@link Graphics}.
     */
    public static void drawString(int index, String s, int x, int y, int anchor) {
        final int size = copyToBuffer(s);
        drawText(index, textBuffer, 0, size, x, y, anchor);
    }

    /**
     * Calculates the total pixel width required to draw a specified string using a font set.
     * <p>
     * The result includes the width of all glyphs and the character spacing
     * defined for the font set at {@code index}.
     * </p>
     *
     * @param index the index of the font set to use.
     * @param s the string to measure.
     * @return the total pixel width of the string, or -1 if the font set is invalid.
     */
    public static int stringWidth(int index, String s) {
        if (glyphData == null || index >= glyphData.length) {
            return -1; // Font set or glyph data is invalid
        }

        int totalWidth = 0;
        final int size = s.length();

        // Iterate through each character and sum its width
        for (int i = 0; i < size; i++) {
            totalWidth += charWidth(index, s.charAt(i));
        }

        // Subtract the final character spacing added by the last charWidth call
        return totalWidth - buffer2[index];
    }

    /**
     * Measures a portion of a character array.
     *
     * @param index the index of the font set to use.
     * @param c the character array containing the text.
     * @param offset the starting offset in the array.
     * @param length the end index (exclusive) in the array.
     * @return the total pixel width of the portion, or 0 if the offset is past the array.
     */
    public static int charsWidth(int index, char[] c, int offset, int length) {
        // length is an end index, not a count, since the loop runs from offset up to length.
        if (offset > c.length) {
            return 0;
        }

        int totalWidth = 0;

        // Iterate through the required portion of the character array
        for (int i = offset; i < length; i++) {
            totalWidth += charWidth(index, c[i]);
        }

        // Subtract the final character spacing added by the last charWidth call
        return totalWidth - buffer2[index];
    }

    /**
     * Calculates the width of an individual character using a font set.
     * <p>
     * This method maps extended characters and upper case forcing, and returns
     * the glyph width from the {@code glyphData} table plus the character spacing.
     * </p>
     *
     * @param index the index of the font set to use.
     * @param ch the character to measure.
     * @return the pixel width of the character, or -1 if the font set is invalid.
     */
    public static int charWidth(int index, char ch) {
        if (glyphData == null || index >= glyphData.length) {
            return -1; // Font set or glyph data is invalid
        }

        // Note: uo indicates if the font only supports upper case characters.
        // If true, lower case characters are mapped to upper case characters
        // (see mapChar).
        final boolean uo = upperOnly[index];
        char c = ch;
        int glyphIndex = 0;

        // 1. Determine character type (Upper, Lower, Extended)
        final boolean isUpper = (c >= upperStart && c <= cacheCursor);
        final boolean isLower = ((c >= lowerACode && c <= lowerZCode) && !uo);
        final boolean isExt = !(isUpper || isLower);

        // 2. Handle Extended Characters
        if (isExt) {
            // Only the base character counts, since accents add no width; this matches drawText
            // advancing by glyph width plus spacing.
            final int len = sourceChars.length;
            for (int i = 0; i < len; i++) {
                if (sourceChars[i] == c) {
                    c = charBuffer[i];
                    break;
                }
            }
        }

        // 3. Character Mapping (Upper Case forcing)
        if ((uo && ((c >= upperStart && c <= cacheCursor) || (c >= lowerACode && c <= lowerZCode) || (lowerACode != 'a' && c >= 'a' && c <= 'z')))
                || (lowerACode != 'a' && c >= 'a' && c <= 'z')) {
            // This runs after the extended mapping, so an accented letter is measured as its base
            // capital in upper-case-only fonts.
            c = mapChar(c);
        }

        // 4. Compute Glyph Index
        if (c >= upperStart && c <= cacheCursor) {

            glyphIndex = c - upperStart;
        } else if (c >= lowerACode && c <= lowerZCode) {

            glyphIndex = c - lowerACode + lowerSpan + 1;

            if (uo) {
                glyphIndex -= lowerSpan + 1;
            }
        } else if (c == ' ' || c == '\u00A0') {
            // Space is a special case: width is flags + spacing.
            final byte cwidth = flags[index];
            return cwidth + buffer2[index];
        } else {
            // Compute glyph index using lookup table (for symbols)
            final int len = glyphChars[index].length;

            for (int i = 0; i < len; i++) {
                if (glyphChars[index][i] == c) {

                    if (uo) {
                        // Symbols follow the capitals directly: alphaCount - bestWidth + 1 equals
                        // lowerSpan + 1, which is 26 for Latin.
                        glyphIndex = alphaCount - bestWidth + 1 + i;
                    } else {
                        // Symbols follow both letter ranges: 50 + 2 = 52 for Latin.
                        glyphIndex = alphaCount + 2 + i;
                    }
                    break;
                }
            }
        }

        // 5. Return width from glyph data
        return glyphData[index][glyphIndex * 5 + 2] + buffer2[index];
    }

    /**
     * Maps a character from the lowercase range
     * ({@code lowerACode} to {@code lowerZCode}) to the corresponding
     * character within the uppercase range
     * ({@code upperStart} to {@code cacheCursor}).
     * <p>
     * This is used to draw only upper case characters when the font set
     * only includes them.
     * </p>
     *
     * @param ch the character to map.
     * @return the mapped character, or the original character if it's
     * already in the uppercase range.
     */
    public static char mapChar(char ch) {
        if (ch >= upperStart && ch <= cacheCursor) {
            return ch;

        } else if (ch == 'ς') {
            // Special handling for Greek lowercase final sigma
            return 'Σ';

        } else {
            // Shift the lowercase range onto the uppercase range
            return (char) (ch + upperStart - lowerACode);
        }
    }

    /**
     * Returns the line height of the font set.
     *
     * @param index the index of the font set.
     * @return the line height, or -1 if the font set is invalid.
     */
    public static int getAdvance(int index) {
        if (advances == null || index >= advances.length) {
            return -1;
        }

        return advances[index];
    }

    /**
     * Selects the font resource and letter ranges based on the
     * current application language ({@code MainCanvas.languages[MainCanvas.languageIndex]}).
     * <p>
     * If the selected font resource is different from the currently loaded one,
     * it clears the old font images from memory.
     * </p>
     *
     * @return {@code true} if the font resource has changed, {@code false} otherwise.
     */
    public static boolean selectFontLanguage() {

        // The code is lower-cased, so the resource is "/font__" plus the lower-case code; only
        // "el" and "ru" get non-Latin ranges.
        final String code = MainCanvas.languages[MainCanvas.languageIndex].toLowerCase();
        String name;

        int _upperStart = 'A';  // 65
        int _cacheCursor = 'Z'; // 90
        int _lowerACode = 'a';  // 97
        int _lowerZCode = 'z';  // 122

        if (code.equals("el")) {
            name = "/font__el";
            _upperStart = 913;
            _cacheCursor = 937;
            _lowerACode = 945;
            _lowerZCode = 969;

        } else if (code.equals("ru")) {
            name = "/font__ru";
            _upperStart = 1040;
            _cacheCursor = 1071;
            _lowerACode = 1072;
            _lowerZCode = 1103;

        } else {
            // General case based on language code
            name = "/font__" + code;

            _upperStart = 'A';
            _cacheCursor = 'Z';
            _lowerACode = 'a';
            _lowerZCode = 'z';
        }

        // Update static font range metrics
        upperStart = _upperStart;
        cacheCursor = _cacheCursor;
        lowerACode = _lowerACode;
        lowerZCode = _lowerZCode;

        // Update static calculated metrics
        lowerSpan = cacheCursor - upperStart;
        bestWidth = lowerZCode - lowerACode;
        alphaCount = lowerSpan + bestWidth;

        // Old images are released only when the resource name changes, and loadFont reloads only
        // then.
        final boolean diffFont = !name.equals(fontName);

        // Release old images if the font name has changed and images exist
        if (diffFont) {
            if (sprites != null && sprites.length > 0) {
                for (int i = sprites.length - 1; i > -1; i--) {
                    sprites[i] = null;
                }
            }
        }

        fontName = name;

        return diffFont;
    }

    /**
     * Loads and parses the binary font data file from the given {@link DataInputStream}.
     * <p>
     * This method reads images, glyph metrics, spacing
     * and special characters defined in the font file.
     * </p>
     *
     * @param dis the input stream containing the font data.
     */
    public static void readFontData(DataInputStream dis) {

        try {
            // Recomputes the letter ranges so the glyph indices match this file even when called
            // directly; the return value is ignored here.
            selectFontLanguage();

            // --- Load images ----

            count = dis.readShort();
            sprites = new Image[count];
            steps = new byte[count];

            // The loop advances by the count loadFrame stores in steps[i], so each stored count
            // must be at least 1, or the same index is loaded again forever.
            for (int i = 0; i < count; i += steps[i]) {

                GMIDlet.loadFrame(dis, sprites, steps, i, -1, false);
            }

            // ----- Load glyphs ----------

            // Load extended chars
            sourceChars = dis.readUTF().toCharArray();
            charBuffer = dis.readUTF().toCharArray();
            charBytes = new byte[dis.readShort()];
            if (charBytes.length > 0) {
                dis.readFully(charBytes, 0, charBytes.length);
            }

            // Read and dropped only to keep the stream aligned with the file layout.
            dis.readShort();

            glyphChars = new char[count][];

            // Load data
            advances = new byte[count];
            baseline = new byte[count];
            bufC = new byte[count];
            bufD = new byte[count];
            bufE = new byte[count];
            upperOnly = new boolean[count];
            visited = new boolean[count];
            glyphData = new byte[count][];
            buffer2 = new byte[count];
            flags = new byte[count];

            dis.readShort();

            // Load each FontSet
            for (int idx = 0, s, l, ib; idx < count; idx++) {

                l = steps[idx]; // number of font sets sharing this one

                // Load chars
                glyphChars[idx] = dis.readUTF().toCharArray();

                // A set without a given attribute keeps these defaults: not upper case only, no
                // glyph table and zero spacing.
                upperOnly[idx] = false;
                glyphData[idx] = null;
                buffer2[idx] = 0;

                s = dis.readShort(); // number of attributes
                while (--s >= 0) { // for each attribute
                    // Each tag is followed only by its own value, so a tag not listed here reads
                    // nothing and the bytes after it are then taken as tags.
                    switch (dis.readByte()) {

                        case 7:
                            visited[idx] = dis.readByte() != 0;
                            break;

                        case 8:
                            flags[idx] = dis.readByte();
                            break;

                        case 2:
                            buffer2[idx] = dis.readByte();
                            break;

                        case 5:
                            bufC[idx] = dis.readByte();
                            break;

                        case 6:
                            bufD[idx] = dis.readByte();
                            break;

                        case 3:
                            bufE[idx] = dis.readByte();
                            break;

                        case 1:
                            ib = dis.readShort();
                            glyphData[idx] = new byte[ib];
                            if (ib > 0) {
                                dis.readFully(glyphData[idx]);
                            }
                            // Line height from the first glyph's height and offset
                            advances[idx] = (byte) (glyphData[idx][3] + glyphData[idx][4]);
                            break;

                        case 0:
                            upperOnly[idx] = dis.readBoolean();
                            break;

                        case 4:
                            advances[idx] = dis.readByte();
                            break;

                        default:
                            // Skip unknown attributes
                    }
                }

                // This needs a glyph table from tag 1, since without one glyphData[idx] is null.
                if (flags[idx] <= 0) {
                    // Default to the width of glyph 0
                    flags[idx] = glyphData[idx][2];
                }

                // The following font sets share this set's data
                for (; l > 1; l--) {
                    idx++;
                    glyphChars[idx] = glyphChars[idx - 1];
                    advances[idx] = advances[idx - 1];
                    baseline[idx] = baseline[idx - 1];
                    upperOnly[idx] = upperOnly[idx - 1];
                    glyphData[idx] = glyphData[idx - 1];
                    buffer2[idx] = buffer2[idx - 1];
                    flags[idx] = flags[idx - 1];
                    bufC[idx] = bufC[idx - 1];
                    bufD[idx] = bufD[idx - 1];
                    bufE[idx] = bufE[idx - 1];
                    visited[idx] = visited[idx - 1];
                }
            }

        } catch (Throwable thrown) {
            // Any failure, including an IOException from a truncated file, propagates undeclared;
            // loadFont catches it only when it is an Exception.
            throw rethrow(thrown);
        }
    }

    /** Throws the given throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so any throwable, checked or
        // not, leaves here unchanged. The method never returns; its RuntimeException return type
        // only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
