import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Entity implements PlayerListener
{
    public static int tileSize = 20;
    public int index;
    public int cursor;
    public byte[] mapData;
    public int mapWidth;
    public int mapHeight;
    public byte[] tileFlags;
    public byte[] data;
    public int offsetX;
    public int minCol;
    public int minRow;
    public int maxCol;
    public int maxRow;
    public int[] frameEnds;
    public Image tileImage;
    public static Image tileSheet;
    public static Graphics bufferGraphics;
    public static int tilesPerRow;
    public int viewWidth;
    public int viewHeight;
    public int tileX;
    public int tileY;
    public int shiftX;
    public int shiftY;
    public int visibleCols;
    public int visibleRows;
    public byte code;
    public short childCount;
    public short removedCount;
    public short listCount;
    public Spell selectedUnit;
    public Vector children;
    public Vector ordered;
    public boolean active;
    public boolean dirty;
    public boolean loaded;
    public short waitTurns;
    public boolean hasAction;
    public boolean selected;
    public boolean canAct;
    public boolean halted;
    public boolean blocked;
    public boolean canRecover;
    public boolean completed;
    public Entity[] frontUnits;
    public Entity[] attackers;
    public Entity[] decor;
    public Vector eventQueue;
    public short frontCount;
    public short attackerCount;
    public short lastSlot;
    public boolean acted;
    public static Vector pool = new Vector();
    public static Entity[] unitsList;
    public static Spell lastSkill;
    public static Spell pendingSkill;
    public static final Entity emptyUnit = new Entity((byte) 0);
    public static boolean soundOn;
    public static Object[] sharedObjects;
    public static final String[] mediaTypes;
    public static Player player;
    public static int playingIndex;
    public static Game game;
    public Sprite mainSprite;
    public Sprite closeSprite;
    public Sprite leftSprite;
    public Sprite rightSprite;
    public Sprite extraSprite;
    public static Entity[] slots;
    public byte kind;
    public byte phase;
    public byte side;
    public byte rank;
    public byte slot;
    public byte behaviour;
    public byte moveType;
    public byte direction;
    public Entity parent;
    public Entity target;
    public Entity next;
    public static Image[] images;
    public static byte[] resourceBytes;
    public static boolean[] loadedFlags;
    public static int[] intTable;
    public short[][] pathPoints;
    public short[] path;
    public int pathLength;
    public int pathIndex;
    public byte[][] grid;
    public int targetX;
    public int targetY;
    public int distance;
    public long lastTime;
    public static Vector messages;
    public static byte[] textBytes;
    public static Entity[] enemies;
    public static int[] scores;
    public static byte[] crystals;
    public static int originX;
    public static int originY;
    public static Entity[] cache;
    public static Graphics screenGraphics;
    public Resources resources;
    public static int counter;
    public static int step;
    public static int timer;
    public static int frameCount;
    public static int turnCount;
    public static Entity lastSelected;
    public static Random random;
    public String[] lines;
    public static short[][] shortTable;
    public static int selectedRow;
    public static int selectedCol;
    public static int selectedItem;
    public static int scrollX;
    public static int scrollY;
    public static int menuIndex;
    public static int menuSize;
    public static int menuOffset;
    public static Entity firstUnit;
    public static Entity secondUnit;
    public Spell initState;
    public Spell currentSkill;
    public static Spell activeSkill;
    public static Entity cursorUnit;
    public static Entity markerUnit;
    public static Entity overlay;
    public static Entity frameUnit;
    public static int[] values;
    public int amount;
    public int bonus;
    public static int tick;
    public int minValue;
    public static int moveCount;
    public Spell reserveSkill;
    public static boolean paused;
    public static int delay;
    public static int interval;
    public String[] messageLines;
    public int soundId;
    public static long startTime;
    public int volume;
    public int skipCount;
    public Panel panel;
    public boolean busy;
    public static int[] timings;
    public static boolean running;
    public static int soundIndex;
    public static int skipAmount;
    public static Image[] icons;
    public static byte[] translation;
    public static int upperFirst;
    public static int upperLast;
    public static int lowerFirst;
    public static int lowerLast;
    public static int upperRange;
    public static int lowerRange;
    public static int letterRange;
    public static char[] textBuffer;
    public static char[] lineBuffer;
    public static byte[] byteBuffer;
    public static char[][] charRows;
    public static byte[] codes;
    public static byte[] levelData;
    public static byte[] mapCodes;
    public static byte[] enemyCodes;
    public static byte[] lootCodes;
    public static byte[][] tables;
    public static boolean[] visited;
    public static boolean[] unlocked;
    public static byte[] spellCodes;
    public static byte[] ids;
    public static String currentText;
    public static char[] charTable;

    static {
        byte[] thresholds = {33, 66, 100};
        mediaTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
        playingIndex = -1;
        messages = new Vector();
        cache = new Entity[120];
        selectedRow = -1;
        selectedCol = -1;
        selectedItem = -1;
        String[] aiStateNames = {"Select action", "Select spell by damage", "Select spell by range", "Search target for spell",
                "Search target for attack", "Prepare attack", "Cast spell", "Select behaviour model",
                "Select move type", "Select move target", "Go closer to player", "Search path", "Move", "Attack",
                "After action"};
        String[] gameStateNames = {"Inicialization", "Show message", "Select crystals", "Prepare turn", "Select player",
                "Select action", "Select spell", "Prepare target place", "Select target place",
                "Prepare warrior target place", "Select warriror target place", "Prepare attack target",
                "Player is moving", "Select target for spell", "Player attack", "Select counterspell",
                "Player after action", "Select opponent", "Opponen tturn", "Opponent attack", "Opponent end turn",
                "Player put crystal", "Opponent put crystal", "Players info", "Wait on end of actions",
                "End game message", "Show story map", "Show story", "Smuglers shop", "Minigame 15",
                "Minigame balance bar", "Mini game again question", "Info about new spell",
                "Info about opponents spell", "Continue question", "Teleport team", "Teleport member",
                "Team member screen", "Game end"};
        startTime = 0L;
        timings = new int[100];
        upperFirst = 65;
        upperLast = 90;
        lowerFirst = 97;
        lowerLast = 122;
        // Ranges are last minus first, so each is 25 and letterRange is 50.
        upperRange = upperLast - upperFirst;
        lowerRange = lowerLast - lowerFirst;
        letterRange = upperRange + lowerRange;
        charTable = new char[64];
    }

    public static void ensureBuffer(int w, int h)
    {
        // The buffer gets one tile more than the view needs, plus one more for a partial tile. For
        // 176 px with tileSize 20 that is 10 columns. This lets a view that starts mid-tile still
        // be fully covered. The image is created only on the first call, and later sizes are
        // ignored.
        int cols = w / tileSize + 1 + (w % tileSize != 0 ? 1 : 0);
        int rows = h / tileSize + 1 + (h % tileSize != 0 ? 1 : 0);
        if (tileSheet == null) {
            tileSheet = Image.createImage(cols * tileSize, rows * tileSize);
            bufferGraphics = tileSheet.getGraphics();
        }
    }

    public static int wrap(int v, int m)
    {
        // m must be positive. For a negative v the loop adds m until v is non-negative, so -3 with
        // m 10 gives 7. With m at or below zero and v negative, the loop never ends.
        for (; v < 0; v += m) {}
        if (v >= m) {
            v %= m;
        }
        return v;
    }

    public Entity(int w, int h)
    {
        viewWidth = w;
        viewHeight = h;
    }

    public boolean moveView(int x, int y)
    {
        x += offsetX;
        int oldTX = tileX;
        int oldTY = tileY;
        // The tile position is clamped to the bounds set by setBounds. Returns false when the
        // clamped tile did not change, meaning the buffer still holds valid tiles.
        tileX = x / tileSize;
        tileY = y / tileSize;
        if (tileX < minCol) {
            tileX = minCol;
        }
        if (tileY < minRow) {
            tileY = minRow;
        }
        if (tileX > maxCol) {
            tileX = maxCol;
        }
        if (tileY > maxRow) {
            tileY = maxRow;
        }
        int dx = tileX - oldTX;
        int dy = tileY - oldTY;
        if (dx == 0 && dy == 0) {
            return false;
        }
        int endX = tileX + visibleCols;
        int endY = tileY + visibleRows;
        // a one-tile step only repaints the newly exposed row or column
        if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
            // The ring origin moves by the step and wraps into 0..visibleCols-1. The loops below
            // then overwrite only the cells that scrolled out. A diagonal step repaints both a row
            // and a column.
            shiftX = wrap(shiftX + dx, visibleCols);
            shiftY = wrap(shiftY + dy, visibleRows);
            if (dy > 0) {
                for (int c = tileX; c < endX; c++) {
                    paintTile(c, endY - 1);
                }
            }
            if (dy < 0) {
                for (int c = tileX; c < endX; c++) {
                    paintTile(c, tileY);
                }
            }
            if (dx > 0) {
                for (int r = tileY; r < endY; r++) {
                    paintTile(endX - 1, r);
                }
            }
            if (dx < 0) {
                for (int r = tileY; r < endY; r++) {
                    paintTile(tileX, r);
                }
            }
            return true;
        }
        // A jump of two or more tiles makes partial repainting pointless, so the ring is reset to
        // origin 0 and every visible cell is redrawn.
        shiftX = 0;
        shiftY = 0;
        for (int c = tileX; c < endX; c++) {
            for (int r = tileY; r < endY; r++) {
                paintTile(c, r);
            }
        }
        return true;
    }

    public void paintTiles(int x, int y)
    {
        x += offsetX - tileX * tileSize;
        y -= tileY * tileSize;
        // The tile buffer is a ring whose logical origin sits at column shiftX and row shiftY. ax
        // is the screen width taken from that origin to the buffer's right edge. With 10 columns,
        // shiftX 3, tileSize 20 and an in-tile offset of 5, ax is min(viewWidth, 135). The
        // remaining bx pixels come from the buffer's left edge. Rows split the same way, so up to
        // four blits are made.
        int ax = Math.min(viewWidth, (visibleCols - shiftX) * tileSize - x);
        int ay = Math.min(viewHeight, (visibleRows - shiftY) * tileSize - y);
        int bx = viewWidth - ax;
        int by = viewHeight - ay;
        if (ax > 0 && ay > 0) {
            // Each quadrant is clipped before drawing because tileSheet is drawn whole. Without
            // the clip, the unwrapped image would cover the neighbouring quadrants.
            GMIDlet.graphics.setClip(0, 0, ax, ay);
            GMIDlet.graphics.drawImage(tileSheet, -(x + shiftX * tileSize), -(y + shiftY * tileSize), Graphics.LEFT | Graphics.TOP);
        }
        if (bx > 0 && ay > 0) {
            GMIDlet.graphics.setClip(ax, 0, bx, ay);
            GMIDlet.graphics.drawImage(tileSheet, ax, -(y + shiftY * tileSize), Graphics.LEFT | Graphics.TOP);
        }
        if (ax > 0 && by > 0) {
            GMIDlet.graphics.setClip(0, ay, ax, by);
            GMIDlet.graphics.drawImage(tileSheet, -(x + shiftX * tileSize), ay, Graphics.LEFT | Graphics.TOP);
        }
        if (bx > 0 && by > 0) {
            GMIDlet.graphics.setClip(ax, ay, bx, by);
            GMIDlet.graphics.drawImage(tileSheet, ax, ay, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void paintTile(int col, int row)
    {
        // Map lookups wrap, so the map repeats in both directions across the range setBounds
        // allows.
        int idx = mapData[wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth] & 0xff;
        int orient = tileFlags[idx] & 0xc0;
        int screenX = wrap(col - tileX + shiftX, visibleCols) * tileSize;
        int screenY = wrap(row - tileY + shiftY, visibleRows) * tileSize;
        // Tile 0 is empty and draws nothing. Tiles 1 and 2 use frames 0 and 1. Higher tiles take
        // their frame from frameEnds. Since readMap stores the file value minus 3, the frame ends
        // up as that value minus 1.
        int frame = idx - 1;
        if (idx == 0) {
            return;
        }
        if (idx > 2) {
            frame = frameEnds[idx - 3] + 2;
        }
        int flip = 0;
        // The top two flag bits select a drawRegion transform. 64 gives a mirror, 128 gives mirror
        // plus 180° rotation (a vertical flip), and 192 gives a 180° rotation.
        switch (orient) {
            case 64:
                flip = 2;
                break;
            case 128:
                flip = 1;
                break;
            case 192:
                flip = 3;
        }
        // The clip keeps the region inside its own cell of the ring buffer.
        bufferGraphics.setClip(screenX, screenY, tileSize, tileSize);
        bufferGraphics.drawRegion(tileImage, frame % tilesPerRow * tileSize, frame / tilesPerRow * tileSize, tileSize, tileSize, flip, screenX, screenY, Graphics.LEFT | Graphics.TOP);
    }

    public void readMap(DataInputStream in)
    {
        try
        {
            in.readByte();
            // tileSize is static, so reading a map changes the tile size for every instance and
            // for ensureBuffer. It is a signed byte, so sizes above 127 come out negative.
            tileSize = in.readByte();
            in.readByte();
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            mapData = new byte[mapWidth * mapHeight];
            in.readFully(mapData);
            int c = in.readByte() & 255;
            // n is one more than the stored count. frameEnds is indexed by tile index minus 3, and
            // both flag tables get n + 3 slots so indices 0..n+2 are valid.
            int n = (in.readByte() & 255) + 1;
            frameEnds = new int[n];
            int v;
            while (c > 0) {
                v = in.readShort() - 3;
                frameEnds[(in.readByte() & 255) - 3] = v;
                c--;
            }
            byte defFlag = in.readByte();
            tileFlags = new byte[n + 3];
            data = new byte[n + 3];
            // Every tile starts with the file's default flag. Tiles 0-2 are then cleared, and only
            // listed tiles are overridden afterwards.
            for (v = tileFlags.length - 1; v >= 0; v--) {
                tileFlags[v] = defFlag;
            }
            tileFlags[0] = 0;
            tileFlags[1] = 0;
            tileFlags[2] = 0;
            int i = in.readShort();

            while (i-- > 0) {
                tileFlags[in.readByte() & 255] = in.readByte();
            }
            i = in.readShort();
            while (i-- > 0) {
                data[in.readByte() & 255] = in.readByte();
            }
            // A trailing short closes the map record and is read only to consume it.
            in.readShort();
        }
        catch (Throwable thrown)
        {
            // I/O failures leave the method unchecked. A truncated stream therefore aborts the
            // caller instead of leaving a half-read map in use.
            throw rethrowUnchecked(thrown);
        }
    }

    public void setBounds(int minC, int minR, int maxC, int maxR)
    {
        // Bounds are given in whole map repeats. With mapWidth 16, minC 0, maxC 2, viewWidth 176
        // and tileSize 20: totalCols is 32, index is 640 px wide, visibleCols is 10 and maxCol is
        // 22. This needs mapWidth and tileSize, so readMap must run first.
        int totalCols = (maxC - minC) * mapWidth;
        int totalRows = (maxR - minR) * mapHeight;
        index = totalCols * tileSize;
        cursor = totalRows * tileSize;
        int fractionCol = viewWidth % tileSize != 0 ? 1 : 0;
        visibleCols = viewWidth / tileSize + 1 + fractionCol;
        int fractionRow = viewHeight % tileSize != 0 ? 1 : 0;
        visibleRows = viewHeight / tileSize + 1 + fractionRow;
        // A map narrower than the view is drawn with only its own columns, so no column repeats
        // inside the ring.
        if (visibleCols > totalCols) {
            visibleCols = totalCols;
        }
        if (visibleRows > totalRows) {
            visibleRows = totalRows;
        }
        minCol = minC * mapWidth;
        minRow = minR * mapHeight;
        maxCol = maxC * mapWidth - visibleCols;
        maxRow = maxR * mapHeight - visibleRows;
        // A far-off sentinel makes the first moveView see a jump of more than one tile. That
        // forces a full repaint of the buffer.
        tileX = -1073741824;
    }

    private boolean inBounds(int col, int row)
    {
        // Valid columns run from minCol up to but excluding maxCol + visibleCols, which is the
        // last column the view can reach.
        return col >= minCol && col < maxCol + visibleCols && row >= minRow && row < maxRow + visibleRows;
    }

    public int tileFlagAt(int x, int y)
    {
        int res = 0;
        int tx = (x + offsetX) / tileSize;
        int ty = y / tileSize;
        if (!inBounds(tx, ty)) {
            // Anything outside the scroll bounds reports flag 1.
            return 1;
        }
        int wx = wrap(tx, mapWidth);
        int wy = wrap(ty, mapHeight);
        int idx = 255 & mapData[wx + wy * mapWidth];
        byte bits = data[idx];
        // each quarter of the tile carries its own two flag bits
        if (bits != 0) {
            // fx and fy are the pixel offsets inside the tile, 0..tileSize-1. With tileSize 20,
            // quarters split at 10. Bits 0-1 cover top-left, 2-3 top-right, 4-5 bottom-left and
            // 6-7 bottom-right. Sign extension from the byte shift never reaches the two bits
            // masked.
            int fx = wrap(x - wx * tileSize, tileSize);
            int fy = wrap(y - wy * tileSize, tileSize);
            if (fx < (tileSize >> 1) && fy < (tileSize >> 1)) {
                res |= bits & 0x3;
            }
            bits >>= 2;
            if (fx >= (tileSize >> 1) && fy < (tileSize >> 1)) {
                res |= bits & 0x3;
            }
            bits >>= 2;
            if (fx < (tileSize >> 1) && fy >= (tileSize >> 1)) {
                res |= bits & 0x3;
            }
            bits >>= 2;
            if (fx >= (tileSize >> 1) && fy >= (tileSize >> 1)) {
                res |= bits & 0x3;
            }
        } else {
            // Only the low six bits are flags; the top two hold the tile orientation read by
            // paintTile.
            res = tileFlags[idx] & 63;
        }
        return res;
    }

    public Entity(DataInputStream in) throws IOException {
        index = 8;
        code = in.readByte();
        initLists();
        if (code != 0) {
            readUnits(in, true);
        } else {
            readUnits(in, false);
        }
        mapData = new byte[listCount];
        // mapData here holds the code of each listed unit, in list order.
        for (short i = 0; i < listCount; i++) {
            mapData[i] = getPending(i).code;
        }
        // For side 0 the list is emptied after stage 0. At stage 0 the codes are dropped instead.
        if (code == 0) {
            if (Game.stage > 0) {
                ordered.removeAllElements();
                listCount = 0;
            } else {
                mapData = null;
                mapData = new byte[0];
            }
        }
        short n = in.readShort();
        while (--n >= 0) {
            // Tag 0 carries tileFlags and tag 1 carries data, each with a short length first.
            // Other tags consume only the tag byte.
            switch (in.readByte()) {
                case 0:
                    short sz = in.readShort();
                    tileFlags = new byte[sz];
                    if (sz > 0) {
                        in.readFully(tileFlags);
                    }
                    break;
                case 1:
                    sz = in.readShort();
                    data = new byte[sz];
                    if (sz > 0) {
                        in.readFully(data);
                    }
                    break;
                case 2:
                case 3:
            }
        }
    }

    private void initLists() {
        children = new Vector();
        ordered = new Vector();
        eventQueue = new Vector();
        frontUnits = new Entity[9];
        attackers = new Entity[4];
        decor = new Entity[3];
    }

    private void readUnits(DataInputStream in, boolean load) throws IOException {
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            addUnit(in.readByte(), false);
        }
    }

    public void addUnit(byte id, boolean activate) {
        Entity node = Entity.getById(id);
        ordered.addElement(node);
        if (activate) {
            node.activate();
        }
        // listCount mirrors ordered.size() and must be kept in step with every change to ordered.
        listCount = (short) ordered.size();
    }

    private void removeUnit(int index) {
        ordered.removeElementAt(index);
        listCount = (short) (listCount - 1);
    }

    public void addSkill(Spell sk) {
        sk.owner = this;
        children.addElement(sk);
        childCount = (short) (childCount + 1);
        if (!sk.hidden) {
            // Here cursor is used as a bitmask of visible skill categories, so category must stay
            // below 32. Hidden skills set no bit.
            cursor |= 1 << sk.category;
        }
    }

    /**
     * This uses the static lastSelected, which must be set. Side 0 clears its initState, and other
     * sides clear currentSkill.
     */
    public void removeSkill(Spell sk, boolean markRemoved) {
        children.removeElement(sk);
        childCount = (short) (childCount - 1);
        if (code == 0) {
            lastSelected.initState = null;
            if (Game.stage == Resources.stageCount - 1 && sk.category == 0) {
                lastSelected.setEnabled(false);
            }
        } else {
            lastSelected.currentSkill = null;
        }
        if (markRemoved && !sk.hidden) {
            removedCount = (short) (removedCount + 1);
        }
        lastSelected.updateSelection();
        lastSelected.refreshView(40, 40);
    }

    public void resetTurn() {
        lastSkill = null;
        pendingSkill = null;
        acted = false;
        completed = false;
        // waitTurns counts down to zero and never below. A halted unit becomes blocked for the new
        // turn.
        if (waitTurns > 0) {
            waitTurns = (short) (waitTurns - 1);
        }
        if (halted) {
            blocked = true;
        }
        for (int i = 0; i < childCount; i++) {
            getChild(i).endTurn();
        }
    }

    public void drawUnitRow(int x, int y, Entity[] list, int idx, int total, Spell ref) {
        int cellW = getAdvance(0) + 1;
        int w = cellW * total;
        int fullEnd = x + w + 18;
        drawPanel(10, x, 112, w, y, cellW, false);
        if (total > list.length) {
            drawString(0, Game.strings[10], 10, x + idx * cellW, 20);
        }
        for (int i = 0; i < idx; i++) {
            int fontType = 0;
            // Font 1 marks a unit that cannot be used: its cost at this level exceeds the energy,
            // it is blocked after acting, or its action is not allowed.
            if (list[i].computeValue(ref.level) > ref.energy || (list[i].isBlocked() && acted) || !allowsAction(list[i].code)) {
                fontType = 1;
            }
            drawString(fontType, Resources.getText(0, list[i].code * 2), 10, x, 20);
            x += cellW;
        }
        if (y < list.length) {
            list[y].drawDetails(10, fullEnd, 112, 0, selectedUnit, 1, 16);
        }
    }

    public void drawUnitBox(int y, int idx, Spell ref) {
        Entity cur = frontUnits[idx];
        int end = cur.drawDetails(10, y, 112, 0, selectedUnit, 1, 16);
        int dy = end - y;
        if (cur.computeValue(ref.level) > ref.energy || (cur.isBlocked() && acted) || !allowsAction(cur.code)) {
            overlay.setFrame(code == 0 ? 0 : 1, 0);
            overlay.drawFrame(66, y + dy / 2);
        }
    }

    public int scanSkills(int x, int y, int maxY, int start) {
        int space = Spell.getLineHeight();
        // Each skill is drawn before the space test. Drawing stops once less than one line height,
        // plus 5 px of slack, remains above maxY. The returned y is just below the last skill
        // drawn.
        for (int i = start; i < childCount && (y = getChild(i).drawInfo(x, y)) + space <= maxY + 5; i++) {}
        return y;
    }

    private boolean hasChild(byte id) {
        for (int i = 0; i < frontCount; i++) {
            if (frontUnits[i].code == id) {
                return true;
            }
        }
        return false;
    }

    private boolean hasAttacker(byte id) {
        for (int i = 0; i < attackerCount; i++) {
            if (attackers[i].code == id) {
                return true;
            }
        }
        return false;
    }

    private void addByType(Entity node, int type) {
        // frontUnits holds 9, attackers 4 and decor 3. Adding beyond that throws
        // ArrayIndexOutOfBoundsException.
        switch (type) {
            case 0:
                if (node.isTypeOne()) {
                    frontUnits[frontCount++] = node;
                } else {
                    attackers[attackerCount++] = node;
                }
                break;
            case 1:
                eventQueue.addElement(node);
                break;
            case 2:
                decor[lastSlot++] = node;
                break;
            case 3:
                addUnit(node.code, false);
                break;
        }
    }

    public void disposeAll() {
        for (int i = 0; i < childCount; i++) {
            getChild(i).dispose();
        }
        for (int i = 0; i < frontCount; i++) {
            frontUnits[i].release();
        }
        for (int i = 0; i < attackerCount; i++) {
            attackers[i].release();
        }
        // pool and the Spell lists are static, so this clears them for every instance. Afterwards
        // children and ordered are null, and methods such as isEmpty or addUnit on this instance
        // throw.
        children.removeAllElements();
        ordered.removeAllElements();
        pool.removeAllElements();
        Spell.instances.removeAllElements();
        Spell.pending.removeAllElements();
        children = null;
        ordered = null;
    }

    public boolean selectNextSkill(boolean select) {
        for (byte i = 0; i < childCount; i++) {
            Spell cur = getChild(i);
            if (cur.isReady()) {
                // With select false this only reports whether any skill is ready.
                if (select) {
                    selectedUnit = cur;
                }
                return true;
            }
        }
        return false;
    }

    public Spell findReadySkill(Entity from) {
        for (int i = 0; i < childCount; i++) {
            Spell cur = getChild(i);
            if (from.canUse(cur) && cur.isReady()) {
                selectedUnit = cur;
                return cur;
            }
        }
        return null;
    }

    public Spell findSkillFor(Entity from) {
        for (int i = 0; i < childCount; i++) {
            Spell cur = getChild(i);
            if (from.canUse(cur)) {
                return cur;
            }
        }
        return null;
    }

    public void notifySkill(Entity from, Spell skill) {
        if (from.code == 14) {
            lastSelected.setEnabled(false);
        } else {
            for (int i = 0; i < childCount; i++) {
                getChild(i).attack(from, skill);
            }
        }
    }

    public boolean isEmpty() {
        if (children.size() == 0) {
            return true;
        }
        return false;
    }

    public void reorderUnits() {
        // Each pass takes the last remaining unit and inserts it at index 0, so front units keep
        // their order at the head of ordered. Attackers are then placed before them. Both arrays
        // end with count 0.
        for (int i = frontCount - 1; i >= 0; i--) {
            ordered.insertElementAt(frontUnits[i], 0);
            frontUnits[i] = frontUnits[frontCount - 1];
            frontCount--;
        }
        for (int i = attackerCount - 1; i >= 0; i--) {
            ordered.insertElementAt(attackers[i], 0);
            attackers[i] = attackers[attackerCount - 1];
            attackerCount--;
        }
        listCount = (short) ordered.size();
        // Units are regrouped in two passes from the tail, first with true and then with false,
        // before the groups are refreshed.
        for (int i = listCount - 1; i >= 0; i--) {
            addToGroup(getPending(i), i, true);
        }
        for (int i = listCount - 1; i >= 0; i--) {
            addToGroup(getPending(i), i, false);
        }
        refreshGroups();
    }
}
