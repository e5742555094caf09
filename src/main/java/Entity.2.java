import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class Entity implements PlayerListener {
    public static int tileSize = 20;
    public int status;
    public int anchor;
    public int textFont;
    public int textPlacement;
    public byte[] data;
    public int titleId;
    public int x;
    public int y;
    public int cameraX;
    public int[] values;
    public Image image;
    public static Image backBuffer;
    public static int tilesPerRow;
    public int cameraY;
    public byte option;
    public Actor activeObject;
    public boolean enabled;
    public boolean initialized;
    public boolean finished;
    public boolean marked;
    public boolean completed;
    public boolean replay;
    public boolean canScrollDown;
    public boolean levelFlag;
    public Entity[] staticObjects;
    public Entity[] animatedObjects;
    public Entity[] sceneObjects;
    public short extentX;
    public short extentY;
    public boolean hidden;
    public static Entity[] itemSlots;
    public static Actor heldItem;
    public static Actor lastItem;
    public static GameCanvas canvas;
    public Sprite sprite;
    public Sprite overlaySprite;
    public byte slot;
    public byte levelType;
    public byte scrollOffset;
    public byte priority;
    public byte storyIndex;
    public byte facing;
    public byte level;
    public Entity overlay;
    public short[][] paths;
    public int timer;
    public int levelParam;
    public byte[][] frames;
    public int textScroll;
    public int panelHeight;
    public int visibleHeight;
    public static Entity[] templates;
    public static int[] table;
    public static Graphics graphics;
    public Screen screen;
    public static int ticks;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static Entity instance;
    public static Random random;
    public String[] messageLines;
    public static short[][] pathData;
    public static int startScript;
    public static int goalScript;
    public static int failScript;
    public static int extraScript;
    public static int scrollX;
    public static int scrollY;
    public static int gameMode;
    public static Entity groupLeft;
    public static Entity groupRight;
    public Actor selected;
    public Actor hovered;
    public static Actor pickedItem;
    public static Entity hero;
    public static Entity cursor;
    public static Entity focus;
    public static Entity map;
    public static int[] tileInfo;
    public int moves;
    public int moveLimit;
    public static int state;
    public int previousState;
    public static int moveIndex;
    public Actor lastObject;
    public static int shakeTime;
    public static int flashTime;
    public String[] infoLines;
    public int itemPopupTime;
    public int subState;
    public int delay;
    public static boolean tutorial;
    public static int tutorialStep;
    public static int loadStep;
    public static int menuColumn;
    public static char[] charBuffer;
    public static byte[] buffer;
    public static byte[] bytes;

    // Draws the soft-key hints at the bottom of the screen.
    private void drawHud() {
        int iconFrame = -1;
        int showDot = 0;
        GMIDlet.drawImage(47, 0, GameCanvas.screenHeight, 36);
        switch (gameMode) {
            case 1:
                showDot = 1;
                iconFrame = 4;
                break;
            case 2:
                switch (state) {
                    case 1:
                    case 25:
                    case 37:
                        showDot = 1;
                        break;
                    case 2:
                    case 19:
                    case 22:
                    case 33:
                        iconFrame = 2;
                        break;
                    case 5:
                        // The action icon in state 5 needs a selectable object that is usable or
                        // active. In the tutorial, it also waits until step 44 has passed.
                        if (activeObject.isSelectable() && (activeObject.isUsable() || activeObject.isActive()) && (!tutorial || tutorialStep > 44)) {
                            iconFrame = 2;
                        }
                        break;
                    case 6:
                    case 7:
                    case 10:
                    case 12:
                        if (tutorial && tutorialStep <= 44) {
                            break;
                        }
                        iconFrame = 2;
                        break;
                    case 32:
                        showDot = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (showDot != 0) {
            graphics.setColor(16776992);
            // A 6 px filled dot and an 8 px ring share a centre at (centerX, screenHeight - 4).
            graphics.fillArc(centerX - 3, GameCanvas.screenHeight - 7, 6, 6, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(centerX - 4, GameCanvas.screenHeight - 8, 8, 8, 0, 360);
        }
        if (iconFrame > -1) {
            // The icon's x works out to viewWidth - 12.
            GMIDlet.drawFrame(GMIDlet.images[45], viewWidth - 1 - 16 + 5, GameCanvas.screenHeight - 12, 7, 1, iconFrame, 0);
        }
    }

    private void paintGame() {
        // This offset maps world coordinates so the camera point lands at the view centre. With
        // cameraX 200 and centerX 64, dx is -136 and world x 200 draws at 64. map.render takes the
        // view's top-left in world units, which is the negation.
        int dx = -(cameraX - centerX);
        int dy = -(cameraY - centerY);
        // screen shake
        if (shakeTime > 0) {
            shakeTime--;
            dx += randomOffset(5);
            dy += randomOffset(5);
        }
        // In the tutorial, state 1 is drawn as the underlying state. The end of this method sets
        // it back to 1 while a message is pending.
        if (tutorial && state == 1) {
            state = previousState;
        }
        switch (state) {
            case 1:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    if (previousState == 7) {
                        Actor.paintAll(dx, dy);
                    }
                    drawAll(sceneObjects, dx, dy);
                    hero.paint(dx, dy);
                    break;
                }
            case 7:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    Actor.paintAll(dx, dy);
                    drawAll(sceneObjects, dx, dy);
                    hero.paint(dx, dy);
                    break;
                }
            case 10:
            case 12:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    drawAll(sceneObjects, dx, dy);
                    Actor.paintAll(dx, dy);
                    hero.paint(dx, dy);
                    break;
                }
            case 18:
                map.render(-dx, -dy);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                drawAll(sceneObjects, dx, dy);
                if (subState == 12) {
                    Actor.paintAll(dx, dy);
                }
                break;
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawGroups(new StringBuffer().append(Screen.text(3, 4)).append(" ").append(moves).toString());
                return;
            case 22:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // This shows the number of the next move, moves + 1. The screen for state 19 shows
                // moves itself.
                drawGroups(new StringBuffer().append(GameCanvas.strings[57]).append(": ").append(moves + 1).toString());
                return;
            case 32:
            case 33:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawInfoText();
                return;
            case 37:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                groupLeft.getObject(storyIndex).drawDetails(panelHeight);
                return;
            default:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    drawAll(sceneObjects, dx, dy);
                    hero.paint(dx, dy);
                    break;
                }
        }
        drawEffects(dx, dy);
        if (selected != null) {
            selected.drawHighlight(true);
            if (state != 18) {
                // The cursor is drawn at the selected object's x, offset by frames[0][2] in y, so
                // frames[0] needs at least 3 entries.
                cursor.paint(((Entity) selected).x + dx, ((Entity) selected).y + ((Entity) selected).frames[0][2] + dy);
            }
        }
        if (hovered != null) {
            hovered.drawHighlight(false);
        }
        if (flashTime > 0) {
            flashTime--;
            flash(graphics, viewWidth, viewHeight, 2);
        }
        switch (state) {
            case 5:
                drawActionMenu(false);
                break;
            case 6:
                drawActionMenu(true);
                applyAction();
                break;
            case 14:
                if (activeObject.infoVisible) {
                    showItemInfo(heldItem);
                }
                break;
            case 16:
                drawInventory();
                if (tutorial) {
                    break;
                }
                // falls through
            case 18:
                if (pickedItem != null && itemPopupTime > 0) {
                    itemPopupTime--;
                    showItemInfo(pickedItem);
                }
                break;
            default:
                break;
        }
        // remaining-moves bar on the last level
        if (GameCanvas.level == Screen.levelCount - 1 && moves < 10 && messageLines == null && state != 22 && state != 19) {
            int barX;
            Actor.drawBar(barX = viewWidth - 40 - 4, 4, 40, 4, 65280, 10 - moves, 10);
            // The two triangles end one pixel left of the bar and meet at y = 4, the bar's top
            // edge.
            barX--;
            graphics.fillTriangle(barX - 8, 0, barX, 0, barX - 4, 4);
            graphics.fillTriangle(barX - 8, 9, barX, 9, barX - 4, 4);
        }
        if (tutorial) {
            if (overlay != null) {
                overlay.update();
                overlay.paint(0, 0);
            }
            // This restores the message state that was swapped out at the start of the frame, so
            // input logic still sees state 1.
            if (messageLines != null) {
                state = 1;
            }
        }
    }

    private void showItemInfo(Actor item) {
        String text = new StringBuffer().append(item.getName()).append(" ").append(Screen.text(3, 6)).append(" ")
                .append(item.getValue()).toString();
        // Tutorial steps 61 and 62 centre the popup. Otherwise, it sits above the HUD row.
        if (tutorialStep != 61 && tutorialStep != 62) {
            textPlacement = 3;
        } else {
            textPlacement = 0;
        }
        anchor = 20;
        textFont = 0;
        drawMessage(graphics, wrap(text, 122, 0));
    }

    private static int menuWidth() {
        int widest = 0;
        for (int row = 0; row < 4; row++) {
            int width;
            if ((width = stringWidth(0, Screen.text(3, row))) > widest) {
                widest = width;
            }
        }
        // The menu is as wide as the widest of the four base labels, plus 2 px.
        return widest + 2;
    }

    private void drawActionMenu(boolean inactive) {
        int rowHeight = fontHeight(0) + 1;
        int rowY = 40;
        drawPanel(5, 40, menuWidth(), rowHeight * 4, option, rowHeight, inactive);
        for (int row = 0; row < 4; row++) {
            int font = 0;
            // Row 0 uses font 1 when the object is not usable, and row 1 when it is not
            // selectable. An active alternate object puts row 0 back to font 0.
            if (row == 0 && !activeObject.isUsable() || row == 1 && !activeObject.isSelectable()) {
                font = 1;
            }
            String label = Screen.text(3, row);
            if (row == 0 && activeObject.alternate) {
                if (activeObject.isActive()) {
                    font = 0;
                }
                label = Screen.text(3, 9);
            }
            drawString(font, label, 5, rowY, 20);
            rowY += rowHeight;
        }
    }

    private void applyAction() {
        groupLeft.perform(60, slot, activeObject);
    }

    private void drawInventory() {
        Entity groupLeft = Entity.groupLeft;
        byte slot = this.slot;
        Entity[] itemSlots = Entity.itemSlots;
        // The count passed is one more than the number of item slots.
        groupLeft.performOn(10, slot, itemSlots, itemSlots.length, Entity.itemSlots.length + 1, heldItem);
    }

    private void drawGroups(String title) {
        int boxWidth = viewWidth - 4;
        int bottom = 2 + panelHeight;
        drawBox(2, 2, boxWidth, panelHeight);
        drawString(2, title, viewWidth / 2, 6, 17);
        int listY = 6 + (fontHeight(2) + 2);
        // The two groups are drawn as columns centred at one quarter and three quarters of the box
        // width.
        groupLeft.drawList(2 + boxWidth / 4, listY, bottom, textScroll);
        groupRight.drawList(2 + boxWidth / 4 * 3, listY, bottom, textScroll);
        int arrowX = 2 + viewWidth - 4 - 7;
        if (textScroll > 0) {
            GMIDlet.drawImageFrame(3, arrowX, 13, 1, 2, 0, 0);
        }
        // The down arrow shows while the taller column still has content below the window. For
        // example, content 200, scroll 50 and visible 120 give 150 > 120.
        if (Math.max(groupLeft.contentHeight, groupRight.contentHeight) - textScroll > visibleHeight) {
            GMIDlet.drawImageFrame(3, arrowX, bottom - GMIDlet.imageHeight(3), 1, 2, 0, 1);
        }
    }

    public static void drawPanel(int x, int y, int width, int height, int selectedRow, int rowHeight, boolean inactive) {
        // The frame grows 4 px on each side and 10 px top and bottom around the content area.
        x -= 4;
        y -= 10;
        width += 8;
        height += 20;
        Graphics g = Entity.graphics;
        if (inactive) {
            g.setColor(9084834);
        } else {
            g.setColor(14137984);
        }
        Entity.graphics.fillRect(x, y, width, height);
        if (selectedRow > -1) {
            Graphics midletGraphics = GMIDlet.graphics;
            if (inactive) {
                midletGraphics.setColor(6123636);
            } else {
                midletGraphics.setColor(10384182);
            }
            // The +10 cancels the earlier -10 shift, so the highlight row sits at the caller's y +
            // row * rowHeight. With y 40, row 2 and rowHeight 12, the result is 30 + 24 + 10 = 64.
            GMIDlet.graphics.fillRect(x, y + selectedRow * rowHeight + 4 + 6, width, rowHeight);
        }
        Graphics borderGraphics = Entity.graphics;
        if (inactive) {
            borderGraphics.setColor(13684944);
        } else {
            borderGraphics.setColor(16777215);
        }
        Entity.graphics.drawRect(x, y, width, height);
        if (selectedRow > -1) {
            int rowTop = y + selectedRow * rowHeight + 4;
            // The 7 px arrow frames are centred vertically in the highlighted row, just outside
            // the left and right edges.
            GMIDlet.drawImageFrame(44, x - 2, rowTop + (rowHeight - 7) / 2 + 6, 2, 1, 0, 0);
            GMIDlet.drawImageFrame(44, x + 2 + width - 4, rowTop + (rowHeight - 7) / 2 + 6, 2, 1, 1, 0);
        }
        // corner decorations
        GMIDlet.drawImageFrame(43, x - 2, y - 2, 2, 2, 0, 0);
        GMIDlet.drawImageFrame(43, x + width - 7 + 2, y - 2, 2, 2, 1, 0);
        GMIDlet.drawImageFrame(43, x - 2, y + height - 7 + 2, 2, 2, 0, 1);
        GMIDlet.drawImageFrame(43, x + width - 7 + 2, y + height - 7 + 2, 2, 2, 1, 1);
    }

    public static void drawBox(int x, int y, int width, int height) {
        graphics.setColor(14137984);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, height);
    }

    private int drawMessage(Graphics g, String[] lines) {
        int top = 0;
        if (lines != null) {
            int count = lines.length;
            int lineHeight = fontHeight(textFont);
            // Box height is lines * lineHeight + 10, plus 5 more when there are fewer than 3
            // lines. Two lines of 12 px give 39.
            int boxHeight = count * lineHeight + 10;
            if (count < 3) {
                boxHeight += 5;
            }
            int textX = (viewWidth - 124) / 2;
            top = (GameCanvas.screenHeight - boxHeight) / 2;
            // Placement values are: 0 centres, 1 puts the box at the top, 2 at the bottom, and 3
            // leaves 12 px at the bottom, where the HUD icon row starts.
            if (textPlacement == 2) {
                top = GameCanvas.screenHeight - boxHeight;
            } else if (textPlacement == 1) {
                top = 0;
            } else if (textPlacement == 3) {
                top = GameCanvas.screenHeight - boxHeight - 12;
            }
            drawBox(textX, top, 124, boxHeight);
            top += 5;
            if (titleId != -1) {
                drawString(2, Screen.text(1, titleId), textX, top, 36);
            }
            // Anchor 3 is HCENTER|VCENTER, so lines centre on centerX. Any other anchor starts 2
            // px inside the box.
            if (anchor == 3) {
                textX = centerX;
                top += 7;
            } else {
                textX += 2;
            }
            for (int line = 0; line < count; line++) {
                drawString(textFont, lines[line], textX, top, anchor);
                top += lineHeight;
            }
        }
        // Returns the y just below the last line, or 0 when lines is null.
        return top;
    }

    private void drawInfoText() {
        drawBox(2, 3, viewWidth - 4, panelHeight);
        int lineY = 8;
        int titleLineHeight = fontHeight(2);
        int lineHeight = fontHeight(0);
        for (int line = 0; line < messageLines.length; line++) {
            drawString(2, messageLines[line], viewWidth / 2, lineY, 17);
            lineY += titleLineHeight;
        }
        int textY = lineY + titleLineHeight;
        int arrowOffset = GMIDlet.imageHeight(3) / 2;
        // Visible lines are the panel space below the titles divided by the line height. With
        // panelHeight 150, textY 40 and lineHeight 12, 8 lines fit. With 20 lines at offset 5, end
        // is clamped to 13 and the down arrow shows.
        int visibleLines = (panelHeight - 3 - textY) / lineHeight;
        int end = infoLines.length - this.scrollOffset;
        // This flag is recomputed every frame, so it is true only while lines remain below the
        // window.
        canScrollDown = false;
        if (end >= visibleLines) {
            if (end > visibleLines) {
                GMIDlet.drawImageFrame(3, centerX - GMIDlet.imageWidth(3), 3 + panelHeight - arrowOffset, 1, 2, 0, 1);
                canScrollDown = true;
            }
            end = this.scrollOffset + visibleLines;
        }
        if (this.scrollOffset > 0) {
            GMIDlet.drawImageFrame(3, centerX, 3 + panelHeight - arrowOffset, 1, 2, 0, 0);
        }
        for (int line = this.scrollOffset; line < end; line++) {
            // lines starting with '#' use the highlight font
            if (infoLines[line].startsWith("#")) {
                drawString(1, infoLines[line].substring(1), 3, textY, 20);
            } else {
                drawString(0, infoLines[line], 3, textY, 20);
            }
            textY += lineHeight;
        }
    }

    public void showMessage(String text, int title) {
        // With null text, a fixed line is shown and titleId keeps its last value.
        if (text == null) {
            messageLines = new String[1];
            messageLines[0] = new String("Missing text");
        } else {
            titleId = title;
            messageLines = wrap(text, 120, 0);
        }
        anchor = 20;
        textFont = 0;
        textPlacement = 0;
        if (gameMode == 2) {
            // previousState is saved only when not already showing a message. Stacked messages
            // therefore return to the state before the first one.
            if (state != 1) {
                previousState = state;
            }
            setState(1);
        }
    }

    private void showNotice(String text) {
        anchor = 3;
        textFont = 1;
        textPlacement = 0;
        titleId = -1;
        messageLines = wrap(text, 120, 1);
        if (gameMode == 2) {
            if (state != 1) {
                previousState = state;
            }
            setState(1);
        }
    }

    private void clearMessage() {
        messageLines = null;
        titleId = -1;
    }

    private void showInfo(byte[] ids, int mode) {
        scrollOffset = 0;
        Vector vector = new Vector<>();
        for (int index = 0; index < ids.length; index++) {
            getItem(ids[index]).appendText(vector, 112, 0);
        }
        // The last line appended by the items is dropped, so ids must be non-empty.
        vector.removeElementAt(vector.size() - 1);
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
        messageLines = wrap(Screen.text(4, mode == 32 ? 1 : 2), viewWidth - 6, 2);
        // Only mode 32 switches state. Other modes only fill the text for the current state.
        if (mode == 32) {
            setState(mode);
        }
    }

    public void startLevel() {
        // Statics are reset before this becomes the instance. View size and centre must be set
        // before loadLevel, which sizes the back buffer from them.
        resetStatics();
        instance = this;
        tutorial = false;
        moves = 0;
        scrollY = 0;
        moveLimit = Integer.MAX_VALUE;
        levelType = 0;
        startScript = -1;
        goalScript = -1;
        failScript = -1;
        extraScript = -1;
        levelParam = -1;
        x = 0;
        y = 0;
        ((GameCanvas) screen).resetInput();
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        centerX = viewWidth >> 1;
        centerY = viewHeight >> 1;
        enabled = true;
        state = 0;
        if (gameMode == 2) {
            loadLevel();
            chooseStartState();
        }
        resetView();
        ticks = 0;
        completed = false;
        finished = false;
        Screen.closing = false;
    }

    private void chooseStartState() {
        hero.enabled = true;
        // Checks run in order: a resumed story, then a locked replay that resets both groups, then
        // a resumed game with right-side members, then the default state 2.
        if (Screen.resumed && storyIndex != -1 && !replay) {
            setState(37);
            return;
        }
        if (replay && !GameCanvas.unlocked) {
            storyIndex = -1;
            startScript = -1;
            groupRight.resetGroup();
            groupLeft.restoreGroup();
            setState(3);
            return;
        }
        if (Screen.resumed) {
            if (groupRight.members.length > 0) {
                setState(33);
                return;
            }
            setState(2);
            return;
        }
        setState(2);
    }

    private void loadLevel() {
        levelFlag = false;
        screen.progress(6);
        try {
            // The back buffer and background image 5 are created once and reused by later levels.
            if (backBuffer == null) {
                createBuffer(viewWidth, viewHeight);
            }
            // background image number for each level
            byte[] backgrounds = {1, 1, 1, 1, 1, 1, 1, 1};
            if (GMIDlet.images[5] == null) {
                DataInputStream stream;
                GMIDlet.loadImage(stream = new DataInputStream(((Object) this).getClass()
                        .getResourceAsStream(new StringBuffer().append("/bg").append(backgrounds[GameCanvas.level]).toString())), 5);
                stream.close();
            }
            screen.progress(6);
            DataInputStream stream;
            GMIDlet.seek(stream = new DataInputStream(((Object) this).getClass().getResourceAsStream("/bb")), GameCanvas.level);
            (map = new Entity(viewWidth, viewHeight)).read(stream);
            stream.close();
            screen.progress(6);
            map.setArea(0, 0, 1, 1);
            map.image = GMIDlet.images[5];
            // Tiles are 20 px squares, so a 200 px wide image gives 10 tiles per row.
            tilesPerRow = map.image.getWidth() / tileSize;
            DataInputStream levelStream;
            GMIDlet.seek(levelStream = new DataInputStream(((Object) this).getClass().getResourceAsStream("/lx")), GameCanvas.level);
            screen.progress(6);
            // These skipped fields must stay in this exact order. Every later read depends on the
            // stream position matching the file layout.
            levelStream.readShort();
            levelStream.readByte();
            ((Entity) hero).x = levelStream.readShort();
            ((Entity) hero).y = levelStream.readShort();
            hero.prepare();
            screen.progress(6);
            levelStream.readByte();
            short optionCount = levelStream.readShort();
            // The loop runs optionCount times, so zero or a negative count runs none. Codes not
            // listed carry no payload here, so any bytes after such a code are read as the next
            // code.
            while (--optionCount >= 0) {
                switch (levelStream.readByte()) {
                    case 0:
                        levelType = levelStream.readByte();
                        moveIndex = 0;
                        continue;
                    case 1:
                        // The byte is masked to read as 0 to 255, not -128 to 127.
                        moveLimit = levelStream.readByte() & 0xff;
                        continue;
                    case 2:
                        startScript = levelStream.readShort();
                        continue;
                    case 3:
                        {
                            byte templateId;
                            loadTemplate(templateId = levelStream.readByte());
                            updateTemplates();
                            overlay = new Entity(templates[templateId]);
                            ((Entity) overlay).initialized = true;
                            continue;
                        }
                    case 4:
                        goalScript = levelStream.readShort();
                        continue;
                    case 5:
                        failScript = levelStream.readShort();
                        continue;
                    case 6:
                        levelParam = levelStream.readByte();
                        continue;
                    case 7:
                        levelFlag = levelStream.readBoolean();
                        continue;
                    case 9:
                        extraScript = levelStream.readShort();
                        continue;
                    case 10:
                        {
                            levelStream.readByte();
                            continue;
                        }
                    case 11:
                        {
                            levelStream.readBoolean();
                            continue;
                        }
                    case 12:
                        storyIndex = levelStream.readByte();
                        continue;
                    default:
                        continue;
                }
            }
            screen.progress(6);
            // The three scripts are cleared on a fresh start while still locked. extraScript is
            // kept.
            if (!Screen.resumed && !GameCanvas.unlocked) {
                startScript = -1;
                goalScript = -1;
                failScript = -1;
            }
            levelStream.readShort();
            Entity.groupLeft = new Entity(levelStream);
            groupRight = new Entity(levelStream);
            screen.progress(6);
            readPaths(levelStream);
            screen.progress(6);
            levelStream.readByte();
            short tileCount;
            tileInfo = new int[(tileCount = levelStream.readShort()) * 2];
            for (int tile = 0; tile < tileCount; tile++) {
                tileInfo[tile * 2] = levelStream.readInt();
                int low = levelStream.readShort() & 0xffff;
                int high = levelStream.readByte() & 0xff;
                // The second int packs 24 bits: the unsigned 16-bit value is the low part and the
                // unsigned byte sits above it. For example, low 0x1234 and high 0x05 give
                // 0x051234. The masks stop negative reads from sign-extending into the upper bits.
                tileInfo[tile * 2 + 1] = low | high << 16;
                if (!Screen.resumed && !tutorial && (GameCanvas.level == 0 || GameCanvas.level == 2)) {
                    // Bit 0x100000 is bit 4 of the high byte. It is cleared only on levels 0 and
                    // 2, on a fresh start outside the tutorial.
                    tileInfo[tile * 2 + 1] &= ~0x100000;
                }
            }
            screen.progress(6);
            levelStream.readShort();
            levelStream.skip(levelStream.readShort() * 2);
            levelStream.readShort();
            staticObjects = readObjects(levelStream, false);
            screen.progress(6);
            animatedObjects = readObjects(levelStream, true);
            screen.progress(6);
            sceneObjects = readObjects(levelStream, false);
            screen.progress(6);
            short actorCount = levelStream.readShort();
            // Actors come after everything else the level needs. Skipping them on a resumed game
            // with a save does not disturb any later read, because the stream is closed next.
            if (!Screen.resumed || Screen.savedGame == null) {
                for (int index = 0; index < actorCount; index++) {
                    Actor actor;
                    if ((actor = new Actor(levelStream)).side == 0) {
                        Entity.groupLeft.add(actor);
                    } else if (actor.type == 7 && GameCanvas.level == Screen.levelCount - 1) {
                        getItem((byte) 14).collect();
                        groupRight.add(actor);
                    } else {
                        groupRight.add(actor);
                    }
                }
            }
            screen.progress(6);
            levelStream.close();
            screen.progress(6);
            loadExtras();
            screen.progress(6);
            scrollX = 0;
            // The vertical scroll starts at the negated map anchor.
            scrollY = -map.anchor;
            screen.progress(6);
            screen.progress(6);
            for (int index = 0; index < sceneObjects.length; index++) {
                sceneObjects[index].prepare();
            }
            updateTemplates();
            screen.progress(6);
            Entity groupLeft = Entity.groupLeft;
            // The left group is activated with true on a normal play and false on a replay.
            if (!replay) {
                groupLeft.activate(true);
            } else {
                groupLeft.activate(false);
            }
            finishLoading();
            screen.progress(6);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static Entity[] readObjects(DataInputStream stream, boolean animated) throws IOException {
        short count;
        Entity[] objects = new Entity[count = stream.readShort()];
        for (int index = 0; index < count; index++) {
            objects[index] = new Entity();
            objects[index].load(stream);
            ((Entity) objects[index]).initialized = true;
            // Animated objects get option 2 and are prepared at once. The others get option 1.
            if (animated) {
                ((Entity) objects[index]).option = 2;
                objects[index].prepare();
            } else {
                ((Entity) objects[index]).option = 1;
            }
        }
        return objects;
    }

    private static void readPaths(DataInputStream stream) throws IOException {
        pathData = new short[stream.readShort()][];
        for (int path = 0; path < pathData.length; path++) {
            // the first five entries are left free, the points follow
            short[] points = new short[stream.readShort() / 2 + 5];
            for (int point = 5; point < points.length; point++) {
                points[point] = stream.readShort();
            }
            pathData[path] = points;
        }
    }
}
