/*
 * Serves as the MIDlet entry point and as a store of static state and helpers that other classes
 * reach directly: the display, the current canvas, the Graphics used for drawing, a shared image
 * table and a random generator. startApp builds a LoadingScreen once and starts its loop, and
 * destroyApp sets the canvas loopState to -1. The loaders read length-prefixed image data from a
 * DataInputStream, and loadFrame adds a format where extra frames are byte patches of a base
 * image. Stream errors from most loaders are rethrown unchecked through sneakyThrow, while
 * loadImage and readImage swallow them and return null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    /**
     * Set by the constructor; SpriteInputStream uses it to locate resources.
     */
    public static GMIDlet instance;
    public static Display display;
    public static MainCanvas canvas;
    /**
     * Every draw helper here paints through this, so it must be set before any of them runs.
     */
    public static Graphics graphics;
    /**
     * Seeded from the clock when the class loads, so each run gives a different sequence.
     */
    public static long randomState = System.currentTimeMillis();
    /**
     * Indexed by the image numbers used in drawImageAt, drawImageFrame and byte descriptors;
     * allocateImages creates it and readImageInto fills it.
     */
    public static Image[] images;

    public GMIDlet() {
        instance = this;
    }

    public void startApp() {
        // Setup runs only on the first start; a resume after pauseApp leaves the existing canvas
        // in place.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new LoadingScreen(this);
            // startLoop shows the canvas. A second setCurrent of the same canvas before the first
            // has taken effect makes MicroEmulator send hideNotify last, and the loop then waits.
            canvas.startLoop();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            // Pausing is forwarded to the canvas as if it had been hidden.
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        reset();
    }

    public static void reset() {
        canvas.loopState = -1;
    }

    public static void allocateImages(int n) {
        // Replaces the whole table, so every image loaded before is dropped.
        images = new Image[n];
    }

    public static int imageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }

    public static int imageHeight(int imageIndex) {
        return images[imageIndex].getHeight();
    }

    /**
     * Record layout: a flags byte, a short length, length bytes of base image data and, when the 2
     * bit of flags is set, a short frame count followed by one patch list per frame after the
     * first. A negative frameFilter loads every frame into consecutive slots from baseIndex;
     * otherwise only that frame is built and the rest are skipped. infoOut[baseIndex] receives the
     * frame count, with 0x80 added when the 4 bit of flags is set.
     */
    public static void loadFrame(DataInputStream dis, Image[] imageOut, byte[] infoOut, int baseIndex, int frameFilter, boolean indexed) {
        try {
            short frameBits = 0;
            byte flags = dis.readByte();
            short length = dis.readShort();
            int singleFrame = 0;
            // Without the 2 bit the record holds one frame and no count, so the filter is forced
            // to 0.
            if ((flags & 2) == 0) {
                singleFrame = 1;
                frameFilter = 0;
            }
            // An empty record returns before the frame count is read and leaves infoOut unchanged.
            if (length == 0) {
                return;
            }

            byte[] buffer = new byte[length];
            dis.readFully(buffer);

            short frameCount = 1;
            if (singleFrame == 0) {
                frameCount = dis.readShort();
            }

            if (frameFilter < 0) {
                // load every frame; frames after the first are patches of the base data
                int slot = baseIndex;
                byte[] frameData = new byte[length];
                for (int frame = 0; frame < frameCount; frame++) {
                    frameBits |= 1 << 8 + frame;
                    // Each frame starts again from the base data, so a frame is the base plus its
                    // own patches, not the previous frame plus them.
                    System.arraycopy(buffer, 0, frameData, 0, buffer.length);
                    if (frame > 0) {
                        int patchCount;
                        // A patch count byte of 0 means a short count follows, which allows more
                        // than 255 entries; each entry writes one byte at a short offset.
                        if ((patchCount = dis.readByte() & 0xff) == 0) {
                            patchCount = dis.readShort();
                        }
                        for (int p = 0; p < patchCount; p++) {
                            frameData[dis.readShort()] = dis.readByte();
                        }
                    }
                    // A slot that already holds an image is kept, but its patches are still read
                    // so the stream stays aligned for the next frame.
                    if (imageOut[slot] == null) {
                        imageOut[slot] = Image.createImage(frameData, 0, frameData.length);
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                    }
                    slot++;
                }
            } else {
                int frame = 0;
                if (frameFilter > 0) {
                    // each patch entry is a short offset followed by a byte value
                    while (++frame < frameFilter) {
                        int patchCount;
                        if ((patchCount = dis.readByte() & 0xff) == 0) {
                            patchCount = dis.readShort();
                        }
                        dis.skipBytes(patchCount * 3);
                    }
                    int patchCount;
                    if ((patchCount = dis.readByte() & 0xff) == 0) {
                        patchCount = dis.readShort();
                    }
                    for (int p = 0; p < patchCount; p++) {
                        buffer[dis.readShort()] = dis.readByte();
                    }
                }

                frameBits = (short) (0 | 1 << 8 + frameFilter);

                // With indexed the frame goes to slot baseIndex + frameFilter, otherwise to
                // baseIndex; an image already there is not replaced.
                if (indexed && imageOut[baseIndex + frameFilter] == null || !indexed && imageOut[baseIndex] == null) {
                    Image img = Image.createImage(buffer, 0, buffer.length);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                    }

                    if (indexed) {
                        imageOut[baseIndex + frameFilter] = img;
                    } else {
                        imageOut[baseIndex] = img;
                    }
                }

                // Skips the remaining patch lists so the stream ends just after this record.
                while (++frame < frameCount) {
                    int patchCount;
                    if ((patchCount = dis.readByte() & 0xff) == 0) {
                        patchCount = dis.readShort();
                    }
                    dis.skipBytes(patchCount * 3);
                }
            }

            infoOut[baseIndex] = (byte) frameCount;
            infoOut[baseIndex] |= frameBits;
            if ((flags & 4) != 0) {
                infoOut[baseIndex] |= 0x80;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Clears the slot first, so an empty record leaves it null. A leading byte is skipped before
     * the short length, and a length of 0 or less returns null.
     */
    public static Image readImageInto(DataInputStream dis, int imageIndex) {
        try {
            Image image = null;

            if (imageIndex >= 0) {
                images[imageIndex] = null;
            }

            dis.readByte();

            short length;
            if ((length = dis.readShort()) > 0) {
                byte[] buffer = new byte[length];
                dis.readFully(buffer, 0, length);
                image = Image.createImage(buffer, 0, length);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                }

                if (imageIndex >= 0) {
                    images[imageIndex] = image;
                }
            }

            return image;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads a resource from the jar root through readImage; a missing resource or any failure
     * gives null, and the stream is closed either way.
     */
    public Image loadImage(String filename) {
        DataInputStream dataIn = null;
        Image image = null;

        try {
            dataIn = new DataInputStream(getClass().getResourceAsStream("/" + filename));
            image = readImage(dataIn);
        } catch (Exception e) {
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
            } catch (Exception e) {
            }
        }

        return image;
    }

    /**
     * Reads like readImageInto but without the leading byte or a table slot; errors are swallowed
     * and give null.
     */
    private static Image readImage(DataInputStream dis) {
        Image image = null;

        try {
            short length;
            if ((length = dis.readShort()) > 0) {
                byte[] buffer = new byte[length];
                dis.readFully(buffer, 0, length);
                image = Image.createImage(buffer, 0, length);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                }
            }
        } catch (Exception e) {
        }

        return image;
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Draws table image imageIndex, so the index must be in range and the slot loaded.
     */
    public static void drawImageAt(int imageIndex, int x, int y, int anchor) {
        graphics.drawImage(images[imageIndex], x, y, anchor);
    }

    public static void drawImageFrame(int imageIndex, int x, int y, int columns, int rows, int frameCol, int frameRow) {
        drawFrame(images[imageIndex], x, y, columns, rows, frameCol, frameRow);
    }

    public static void drawFrame(Image image, int x, int y, int columns, int rows, int frameCol, int frameRow) {
        // columns and rows count the cells across and down. A 96 by 64 image with 4 columns
        // and 2 rows gives 24 by 32 cells, and column 1, row 1 is taken from (24, 32). The frame
        // is always anchored top-left.
        int cellW = image.getWidth() / columns;
        int cellH = image.getHeight() / rows;
        graphics.drawRegion(image, frameCol * cellW, frameRow * cellH, cellW, cellH,
                        Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Reads a short count and then that many strings in the modified UTF-8 form written by
     * DataOutputStream.writeUTF.
     */
    public static String[] readStrings(DataInputStream dis) {
        try {
            short count = dis.readShort();
            String[] result = new String[count];

            for (int i = 0; i < count; i++) {
                result[i] = dis.readUTF();
            }

            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom(int bits) {
        // Uses the multiplier and increment of java.util.Random, then keeps the low 48 bits.
        randomState = randomState * 25214903917L + 11;
        randomState &= 0xffffffffffffL;
        // Returns the top bits of the state, so random(8) gives 0 to 255 and random(32) a full int
        // that may be negative.
        return (int) (randomState >>> (48 - bits));
    }

    public static int random(int bits) {
        return nextRandom(bits);
    }

    /**
     * Layout: a short frame count, a table of one int size per frame, then the frame data in
     * order. The stream ends at the start of frame frameIndex: offset is the header size plus the
     * sizes of earlier frames, bytesRead the bytes consumed reading those sizes. With 3 frames
     * sized 10, 20 and 30 and frameIndex 2, offset is 2 + 12 + 30 = 44, bytesRead is 10, and 34
     * bytes are skipped.
     */
    public static void skipFrames(DataInputStream dis, int frameIndex) {
        try {
            short frameCount = dis.readShort();
            int offset = 2 + frameCount * 4;
            int bytesRead = 2;
            for (int i = 0; i < frameIndex; i++) {
                bytesRead += 4;
                offset += dis.readInt();
            }
            // skip the rest of the table and the data of the preceding frames
            for (int skipCount = offset - bytesRead; skipCount > 0; skipCount -= dis.skipBytes(skipCount)) {
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so the original throwable propagates; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) to end a method.
        throw (T) thrown;
    }

}
