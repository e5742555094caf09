/*
 * Holds one entry of a drawn list: its type code and the runtime class of value decide how paint
 * draws it and how getHeight and getWidth measure it, and all three branch on the same codes, so a
 * new type or value kind has to be handled in each. Text comes either from value itself or from
 * MainCanvas.strings through indices, and a type-0 item with both set has both drawn. Each
 * constructor runs init and then setType, which for type 5 needs value to be an Actor. Image
 * helpers on GMIDlet draw through GMIDlet.graphics, while paint uses g only to shift the content
 * below a caption.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single entry drawn by paint and measured by getWidth and getHeight. The type decides how
 * value and indices are read. An captionIndex other than -1 adds a caption line from
 * MainCanvas.strings above the item.
 */
public class DrawItem {
    /**
     * Horizontal position handed to the text helpers; the image, actor and bar branches draw at x
     * 0 instead.
     */
    public int x;
    /**
     * Top of the content in item space; getHeight adds it to the total, so an item at y 3 with one
     * text line is 3 pixels taller than the line.
     */
    public int y;
    public int actionId;
    /**
     * Indices into MainCanvas.strings for the text types; for type 4 only indices[0] is read, as a
     * number of pixels to shift a frame left.
     */
    public int[] indices;
    /**
     * Selects one element when value is a String[] or DrawItem[] or when indices holds several
     * entries; for type 6 it is instead the distance from x to the right edge of the second
     * string.
     */
    public int index;
    public Object value;
    public int type;
    /**
     * setType sets this to 0 for every type, and it is then passed to the Actor text helpers.
     */
    public int font;
    /**
     * Index into MainCanvas.strings for a caption line above the content, or -1 for none.
     */
    public int captionIndex;
    public boolean selected;

    {
        // This runs before every constructor, so each item starts with a 3-pixel top offset, which
        // getHeight adds to its height.
        this.y = 3;
    }

    /**
     * Text item whose string comes from MainCanvas.strings[stringIndex]; a negative stringIndex
     * leaves both value and indices null, so only a caption could be drawn.
     */
    public DrawItem(int type, int stringIndex) {
        init(type, stringIndex, null);
        setType(type);
    }

    /**
     * Stores the given array as indices, with no single string index, for items that pick among or
     * list several strings.
     */
    public DrawItem(int type, int[] indices, Object value) {
        init(type, -1, value);
        this.indices = indices;
        setType(type);
    }

    /**
     * Sets a value and, when stringIndex is not negative, a one-element indices array, so paint
     * draws both for types 0 to 2.
     */
    public DrawItem(int type, int stringIndex, Object value) {
        init(type, stringIndex, value);
        setType(type);
    }

    private void init(int type, int stringIndex, Object value) {
        this.type = type;
        // A negative stringIndex leaves indices untouched, so the array constructor can assign it
        // afterwards.
        if (stringIndex >= 0) {
            this.indices = new int[1];
            this.indices[0] = stringIndex;
        }
        this.value = value;
        // -1 means no caption, and paint, getHeight and getWidth all test for it.
        this.captionIndex = -1;
    }

    /**
     * Every branch sets font to 0. Type 5 casts value to Actor, so building a type-5 item with a
     * null or non-Actor value throws; the actor is reset and marked active.
     */
    private void setType(int type) {
        switch (type) {
            case 0:
                this.font = 0;
                return;

            case 5:
                ((Actor) this.value).reset();
                ((Actor) this.value).active = true;
                this.font = 0;
                return;

            default:
                this.font = 0;
                return;
        }
    }

    /**
     * Draws the caption, then whatever value holds, then the strings named by indices, all
     * relative to x and y; g is translated by the caption height for the content and moved back at
     * the end, so the caller's origin is unchanged.
     */
    public void paint(Graphics g, int anchor) {
        int captionHeight = 0;
        if (this.captionIndex != -1) {
            // a caption line is drawn above the item, which is then shifted down
            captionHeight = Actor.getAdvance(0) + 3;
            // A missing string table or caption string skips the caption text but still reserves
            // its height.
            if (!(MainCanvas.strings == null || MainCanvas.strings[this.captionIndex] == null)) {
                Actor.drawString(0, MainCanvas.strings[this.captionIndex], this.x, this.y, anchor);
            }
            g.translate(0, captionHeight);
        }
        if (this.value != null) {
            int x = this.x;
            switch (this.type) {
                // Type 0 dispatches on the runtime class of value; for String[] and DrawItem[] the
                // element at index is drawn, so index must be in range, and any other class draws
                // nothing.
                case 0:
                    if (!(this.value instanceof String)) {
                        if (!(this.value instanceof String[])) {
                            if (!(this.value instanceof DrawItem)) {
                                if (!(this.value instanceof Image)) {
                                    if ((this.value instanceof DrawItem[])) {
                                        ((DrawItem[]) this.value)[this.index].paint(g, anchor);
                                    }
                                    break;
                                }
                                // Images ignore this.x and are drawn at x 0.
                                GMIDlet.drawImage((Image) this.value, 0, this.y, anchor);
                                break;
                            }
                            ((DrawItem) this.value).paint(g, anchor);
                            break;
                        }
                        Actor.drawString(this.font, ((String[]) this.value)[this.index], x, this.y, anchor);
                        break;
                    }
                    Actor.drawString(this.font, (String) this.value, x, this.y, anchor);
                    break;
                // One line per array element, each advance plus 3 pixels below the previous; with
                // an advance of 12 the lines start at y, y+15 and y+30.
                case 1: {
                    int lineY = this.y;
                    int lineHeight = Actor.getAdvance(this.font) + 3;
                    for (int j = 0; j < ((String[]) this.value).length; j++) {
                        Actor.drawString(this.font, ((String[]) this.value)[j], x, lineY, anchor);
                        lineY += lineHeight;
                    }
                    break;
                }
                case 2:
                    Actor.drawString(this.font, (String) this.value, x, this.y, anchor);
                    break;
                // Byte 0 of the descriptor indexes GMIDlet.images; a two-byte descriptor draws the
                // whole image with byte 1 as anchor, a five-byte one draws one grid cell of it.
                case 4:
                    if (this.value instanceof byte[]) {
                        // {image, anchor} or {image, columns, rows, column, row}
                        if (((byte[]) this.value).length == 2) {
                            GMIDlet.drawImageAt(((byte[]) this.value)[0], 0, this.y, ((byte[]) this.value)[1]);
                            break;
                        }
                        int shiftLeft = 0;
                        if (this.indices != null) {
                            // Here indices[0] is a pixel shift, not a string index, and moves the
                            // frame left.
                            shiftLeft = this.indices[0];
                        }
                        GMIDlet.drawImageFrame(((byte[]) this.value)[0], -shiftLeft, this.y, ((byte[]) this.value)[1], ((byte[]) this.value)[2], ((byte[]) this.value)[3], ((byte[]) this.value)[4]);
                        break;
                    }
                    if (this.value instanceof Image) {
                        GMIDlet.drawImage((Image) this.value, 0, this.y, anchor);
                    }
                    break;
                case 5:
                    ((Actor) this.value).drawFrame(0, this.y);
                    break;
                // value holds two strings: the first is left-aligned at x and the second
                // right-aligned at x plus index, so with x 10 and index 100 its right edge sits at
                // 110; the passed anchor is not used.
                case 6:
                    String[] pair = (String[]) this.value;
                    Actor.drawString(this.font, pair[0], x, this.y, Graphics.LEFT | Graphics.TOP);
                    Actor.drawString(this.font, pair[1], x + this.index, this.y, Graphics.RIGHT | Graphics.TOP);
                    break;
                case 11:
                    // Only the first element of the int array is read.
                    int amount = ((int[]) this.value)[0];
                    Unit.drawBar(0, this.y, 70, 5, amount, 100, 100);
                    break;

                default:
                    break;
            }
        }
        // indices are drawn even when value was drawn above.
        if (this.indices != null) {
            switch (this.type) {
                case 0:
                    // With several indices, index picks the string; an index past the end falls
                    // back to indices[0].
                    if (this.indices.length > 1 && this.index < this.indices.length) {
                        if (MainCanvas.strings != null) {
                            Actor.drawString(this.font, MainCanvas.strings[this.indices[this.index]], this.x, this.y, anchor);
                        }
                        break;
                    }
                    Actor.drawString(this.font, MainCanvas.strings[this.indices[0]], this.x, this.y, anchor);
                    break;
                case 1:
                    // Uses the same line spacing as the value case, so getHeight can use one
                    // formula for both.
                    int dy = 0;
                    int lineHeight = Actor.getAdvance(this.font) + 3;
                    for (int j = 0; j < this.indices.length; j++) {
                        Actor.drawString(this.font, MainCanvas.strings[this.indices[j]], this.x, this.y + dy, anchor);
                        dy += lineHeight;
                    }
                    break;
                case 2:
                    Actor.drawString(this.font, MainCanvas.strings[this.indices[0]], this.x, this.y, anchor);
                    break;

                default:
                    break;
            }
        }
        if (this.captionIndex != -1) {
            g.translate(0, -captionHeight);
        }
    }

    /**
     * True for type codes 0, 1, 7 and 10 only.
     */
    public boolean isInteractive() {
        return this.type == 10 || this.type == 7 || this.type == 0 || this.type == 1;
    }

    /**
     * Adds the caption height, the content height for the type and y; value takes precedence, and
     * indices are counted only when value is null.
     */
    public int getHeight() {
        int addition = 0;
        if (this.captionIndex != -1) {
            addition = Actor.getAdvance(0) + 3;
        }
        if (this.value != null) {
            switch (this.type) {
                case 0:
                case 2:
                case 6:
                    if (!(this.value instanceof Image)) {
                        if (!(this.value instanceof DrawItem)) {
                            if ((this.value instanceof DrawItem[])) {
                                addition += ((DrawItem[]) this.value)[this.index].getHeight();
                                break;
                            }
                            // For types 0, 2 and 6, any value that is not an Image, DrawItem or
                            // DrawItem[] counts as one text line of the item's font.
                            addition += Actor.getAdvance(this.font);
                            break;
                        }
                        addition += ((DrawItem) this.value).getHeight();
                        break;
                    }
                    return ((Image) this.value).getHeight();
                case 1:
                    // Matches paint's spacing of advance plus 3 per line, so three lines with
                    // advance 12 add 45.
                    addition += ((String[]) this.value).length * (Actor.getAdvance(this.font) + 3);
                    break;
                case 4:
                    if (this.value instanceof byte[]) {
                        if (((byte[]) this.value).length == 2) {
                            addition += GMIDlet.imageHeight(((byte[]) this.value)[0]);
                            break;
                        }
                        // For a five-byte descriptor byte 2 is the row count, so a 64-pixel-high
                        // sheet with 2 rows adds 32, the height of one cell.
                        addition += GMIDlet.imageHeight(((byte[]) this.value)[0]) / ((byte[]) this.value)[2];
                        break;
                    }
                    if (this.value instanceof Image) {
                        addition += ((Image) this.value).getHeight();
                    }
                    break;
                case 5:
                    addition += ((Actor) this.value).getHeight() + ((Actor) this.value).getWidth();
                    break;
                case 7:
                    // Type 7 gets its height from MainCanvas.instance.indent, which receives this
                    // item.
                    addition += MainCanvas.instance.indent(this);
                    break;
                case 11:
                    // Matches the 5-pixel height of the bar that paint draws.
                    addition += 5;
                    break;

                default:
                    break;
            }
        } else if (this.indices != null) {
            switch (this.type) {
                case 0:
                case 2:
                    addition += Actor.getAdvance(this.font);
                    break;
                case 1:
                    addition += this.indices.length * (Actor.getAdvance(this.font) + 3);
                    break;

                default:
                    break;
            }
        }
        // For example, a one-line item with a caption and a font advance of 12 gives 15 + 12 + 3 =
        // 30.
        return addition + this.y;
    }

    /**
     * Measures the widest part of the content for types 0, 1, 2 and 4, choosing elements the same
     * way as paint; other types are 0 wide unless a caption widens them.
     */
    public int getWidth() {
        int width = 0;
        switch (this.type) {
            case 0:
            case 2:
                if (this.value != null) {
                    if (!(this.value instanceof String)) {
                        if (!(this.value instanceof String[])) {
                            if (!(this.value instanceof DrawItem)) {
                                if ((this.value instanceof DrawItem[])) {
                                    width = ((DrawItem[]) this.value)[this.index].getWidth();
                                    break;
                                } else if (this.value instanceof Image) {
                                    width = ((Image) this.value).getWidth();
                                }
                                break;
                            }
                            width = ((DrawItem) this.value).getWidth();
                            break;
                        }
                        width = Actor.stringWidth(this.font, ((String[]) this.value)[this.index]);
                        break;
                    }
                    width = Actor.stringWidth(this.font, (String) this.value);
                    break;
                } else if (this.indices != null) {
                    // Mirrors paint: with one index or an index past the end, indices[0] is
                    // measured.
                    if (this.indices.length <= 1 || this.index >= this.indices.length) {
                        width = Actor.stringWidth(this.font, MainCanvas.strings[this.indices[0]]);
                        break;
                    }
                    width = Actor.stringWidth(this.font, MainCanvas.strings[this.indices[this.index]]);
                    break;
                }
                break;
            case 1:
                if (this.value != null) {
                    String[] lines = (String[]) this.value;
                    for (int i = 0; i < lines.length; i++) {
                        // The widest line sets the width.
                        width = Math.max(width, Actor.stringWidth(this.font, lines[i]));
                    }
                    break;
                }
                break;
            case 4:
                if (this.value != null) {
                    // either a bare image descriptor or {label, image descriptor}
                    width = 0;
                    byte[] image;
                    if (this.value instanceof byte[]) {
                        image = (byte[]) this.value;
                    } else {
                        // In the pair form the label's width is added to the image width.
                        width = Actor.stringWidth(this.font, (String) ((Object[]) this.value)[0]);
                        image = (byte[]) ((Object[]) this.value)[1];
                    }
                    if (image.length == 2) {
                        width += GMIDlet.imageWidth(image[0]);
                        break;
                    }
                    // For a five-byte descriptor byte 1 is the column count, so a 96-pixel-wide
                    // sheet with 4 columns adds 24.
                    width += GMIDlet.imageWidth(image[0]) / image[1];
                    break;
                }
                break;

            default:
                break;
        }
        if (this.captionIndex != -1) {
            // A caption wider than the content widens the item.
            return Math.max(width, Actor.stringWidth(0, MainCanvas.strings[this.captionIndex]));
        }
        return width;
    }
}
