/*
 * Runs a 4x4 sliding-tile picture puzzle. Keys are collected into a bitmask, and the puzzle moves
 * a cursor and slides the tile under it into an adjacent blank cell. Callers run startGame once,
 * then call update each frame until it returns true, with paint drawing the board and any message
 * box. startGame shuffles by a random walk of the blank, or restores tiles saved in
 * LevelMenuScreen.savedData. handleSave writes the board back there, or clears it once the puzzle
 * is solved. Static screen sizes and graphics are shared with the drawing helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {
   public static GMIDlet midlet;
   public static Graphics graphics;
   private LevelMenuScreen host;
   private boolean paused;
   private boolean locked;
   public static int frameCount = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   private static final int MASK_UP = 1;
   private static final int MASK_DOWN = 2;
   private static final int MASK_RIGHT = 4;
   private static final int MASK_LEFT = 8;
   private static final int MASK_FIRE = 16;
   private static final int MASK_RIGHT_SOFT = 32;
   private static final int MASK_ZERO = 64;
   private static final int MASK_STAR = 128;
   private static final int MASK_LEFT_SOFT = 256;
   /**
    * Bitmask of the MASK_ constants pressed since the last frame; update clears it after acting.
    */
   private int keyState;
   public boolean hintShown;
   public boolean finished = false;
   private boolean solved;
   private boolean finalLevelDone;
   public static Random random;
   public String[] messageLines;
   public int textAlign;
   public int fontId;
   public int textAnchor;
   private boolean useStandardKeys = false;
   public static boolean suppressSave;
   /**
    * Board indexed row * 4 + col; each value is the tile's solved index, and -1 marks the blank.
    */
   private short[] tiles;
   private short cursorCol;
   private short cursorRow;

   public PuzzleScreen(LevelMenuScreen host) {
      this.host = host;
      midlet = GameBase.midlet;
   }

   private void finish() {
      this.finished = true;
   }

   public final void resume() {
      this.keyState = 0;
      this.paused = false;
   }

   public final void pause() {
      this.keyState = 0;
      this.paused = true;
   }

   public final void pressKey(int key) {
      // Input is dropped while paused, and while locked unless a message is showing.
      if(!this.paused && (!this.locked || this.messageLines != null)) {
         this.keyState |= this.keyToMask(key);
      }
   }

   public final void releaseKey(int key) {
      if(!this.paused && (!this.locked || this.messageLines != null)) {
         int keyMask = this.keyToMask(key);
         this.keyState &= ~keyMask;
      }
   }

   public final int keyToMask(int key) {
      // while a message is shown only navigation and confirm keys are mapped
      if(this.messageLines != null && !this.useStandardKeys) {
         switch(key) {
         case -10:
         case -5:
         case 53:
            return MASK_FIRE;
         case -7:
            return MASK_RIGHT_SOFT;
         case -4:
         case 54:
            return MASK_RIGHT;
         case -3:
         case 52:
            return MASK_LEFT;
         case -2:
         case 56:
            return MASK_DOWN;
         case -1:
         case 50:
            return MASK_UP;
         default:
            return 0;
         }
      } else {
         switch(key) {
         case -7:
            return MASK_RIGHT_SOFT;
         case -6:
            return MASK_LEFT_SOFT;
         case -5:
         case 53:
            return MASK_FIRE;
         case -4:
         case 54:
            return MASK_RIGHT;
         case -3:
         case 52:
            return MASK_LEFT;
         case -2:
         case 56:
            return MASK_DOWN;
         case -1:
         case 50:
            return MASK_UP;
         case 42:
            return MASK_STAR;
         case 48:
            return MASK_ZERO;
         default:
            return 0;
         }
      }
   }

   public final void paint() {
      if(!this.paused) {
         this.drawScreen();
         if(this.messageLines != null) {
            this.drawTextLines(graphics, this.messageLines);
         }

         this.drawOverlay();
      }
   }

   private void drawOverlay() {
      // A message or a solved board adds a small outlined dot at the bottom centre; image 11 is
      // always drawn, anchored bottom-left (BOTTOM|LEFT is 36).
      if(this.messageLines != null || this.solved) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16776992);
         graphics.fillArc(centerX - 2, GameBase.height - 5, 4, 4, 0, 360);
         graphics.setColor(0);
         graphics.drawArc(centerX - 3, GameBase.height - 6, 6, 6, 0, 360);
      }

      GMIDlet.drawImage(11, 0, screenHeight, 36);
   }

   public static final void drawFrame(int x, int y, int width, int height) {
      graphics.setColor(14137984);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(16777215);
      graphics.drawRect(x, y, width, height);
   }

   /**
    * Draws a 124-pixel-wide box whose height is line count times line height plus 10, and returns
    * the y below the last line, or 0 for null lines. Three 12-pixel lines give a 46-pixel box.
    * Anchor 0 centres it vertically, 1 puts it at the top, 2 at the bottom and 3 twelve pixels
    * above the bottom.
    */
   private final int drawTextLines(Graphics graphics, String[] lines) {
      int y = 0;
      if(lines != null) {
         int length = lines.length;
         int lineHeight = FontUtil.lineHeight(this.fontId);
         int blockHeight = length * lineHeight + 10;
         int x = (screenWidth - 124) / 2;
         int spare = 0;
         y = (GameBase.height - blockHeight) / 2;
         if(this.textAnchor == 2) {
            y = GameBase.height - blockHeight;
         } else if(this.textAnchor == 1) {
            y = 0;
         } else if(this.textAnchor == 3) {
            y = GameBase.height - blockHeight - 12;
         }

         drawFrame(x, y, 124, blockHeight);
         y += 5;
         // Align 3 draws from centerX; any other align starts 2 pixels inside the frame.
         if(this.textAlign == 3) {
            x = centerX;
         } else {
            x += 2;
         }

         for(int i = 0; i < length; ++i) {
            FontUtil.drawString(this.fontId, lines[i], x, y, this.textAlign);
            y += lineHeight;
         }
      }

      return y;
   }

   public final void setMessage(String s) {
      if(s == null) {
         this.messageLines = new String[1];
         this.messageLines[0] = new String("Missing text");
      } else {
         // Wrapped to 120 pixels so the lines fit inside the 124-pixel frame used by
         // drawTextLines.
         this.messageLines = Page.wrapText(s, 120, 0);
      }

      // 20 is Graphics.TOP | LEFT.
      this.textAlign = 20;
      this.fontId = 0;
      this.textAnchor = 0;
   }

   private void clearMessage() {
      this.messageLines = null;
   }

   public final void startGame() {
      Loader.clear();
      this.solved = false;
      this.finalLevelDone = false;
      suppressSave = false;
      this.host.repaintScreen();
      screenWidth = GameBase.width;
      screenHeight = GameBase.height;
      centerX = screenWidth >> 1;
      // Input stays ignored while shuffle runs; resume then clears keys and unpauses.
      this.paused = true;
      this.shuffle();
      this.resume();
      frameCount = 0;
      this.solved = false;
      this.hintShown = false;
      LevelMenuScreen.loading = false;
   }

   public final void handleSave() {
      if(LevelMenuScreen.levelMode) {
         // A solved board sets auto-advance and drops any saved tiles, so the next entry
         // reshuffles.
         if(this.solved) {
            LevelMenuScreen.autoAdvance = true;
            LevelMenuScreen.savedData = null;
         } else if(!suppressSave) {
            this.saveState();
         }
      }

      GMIDlet.images[6] = null;
   }

   public final boolean update() {
      // This runs once, on the third update call, after two frames have been counted.
      if(!this.hintShown && frameCount > 1) {
         this.hintShown = true;
         this.host.setPage((Page)null);
         this.host.repaintScreen();
         Loader.load(1);
      }

      long frameStart = System.currentTimeMillis();
      ++frameCount;
      if(!this.paused) {
         if(this.keyState != 0) {
            // While a message is up, fire only dismisses it, and the final-level message also ends
            // the screen; other keys reach handleInput.
            if(this.messageLines != null && (this.keyState & MASK_FIRE) != 0) {
               this.clearMessage();
               if(this.finalLevelDone) {
                  this.finish();
               }
            } else {
               this.handleInput();
            }

            // Clearing here makes a held key act once rather than every frame.
            this.keyState = 0;
         }

         this.host.repaintScreen();
      }

      long remaining;
      // Frames are paced to 70 ms: if the work took 20 ms, the thread waits the other 50 ms, and
      // otherwise it only yields.
      if((remaining = frameStart + 70L - System.currentTimeMillis()) > 0L) {
         synchronized(this) {
            try {
               this.wait(remaining);
            } catch (InterruptedException ignored) {
               ;
            }
         }
      } else {
         Thread.yield();
      }

      return this.finished;
   }

   private void shuffle() {
      this.host.addLoadProgress(20);
      if(LevelMenuScreen.levelMode && GameBase.level == 0) {
         this.setMessage(LevelMenuScreen.getText(5, 36));
      }

      this.host.addLoadProgress(20);
      GMIDlet.images[6] = midlet.loadImage("mg15_" + GameBase.level);
      this.tiles = new short[16];
      this.host.addLoadProgress(20);
      this.resetTiles();
      this.host.addLoadProgress(20);
      // The walk starts at the blank's home cell (3,3), and shuffleMove makes the blank follow it.
      // Stepping to (2,3) swaps the blank left into (2,3). A clamped step leaves the target on the
      // blank, whose neighbours hold no blank, so nothing moves.
      int col = 3;
      int row = 3;

      // random walk of the blank cell keeps the board solvable
      for(short step = 0; step < 200; ++step) {
         switch(nextRandom(4)) {
         case 0:
            col = col > 0?col - 1:0;
            break;
         case 1:
            col = col < 3?col + 1:3;
            break;
         case 2:
            row = row > 0?row - 1:0;
            break;
         case 3:
            row = row < 3?row + 1:3;
         }

         this.shuffleMove(col, row);
      }

      // A restored board replaces the shuffled one.
      if(LevelMenuScreen.levelMode && LevelMenuScreen.savedData != null) {
         this.loadState();
      }

      this.host.addLoadProgress(20);
      this.cursorCol = 0;
      this.cursorRow = 0;
   }

   /**
    * Swaps the cell at (col,row) with whichever orthogonal neighbour is blank; with one blank at
    * most one swap happens.
    */
   private void shuffleMove(int col, int row) {
      if(col > 0 && this.tiles[row * 4 + (col - 1)] == -1) {
         this.swapTiles(row * 4 + (col - 1), row * 4 + col);
      }

      if(col < 3 && this.tiles[row * 4 + (col + 1)] == -1) {
         this.swapTiles(row * 4 + (col + 1), row * 4 + col);
      }

      if(row > 0 && this.tiles[(row - 1) * 4 + col] == -1) {
         this.swapTiles((row - 1) * 4 + col, row * 4 + col);
      }

      if(row < 3 && this.tiles[(row + 1) * 4 + col] == -1) {
         this.swapTiles((row + 1) * 4 + col, row * 4 + col);
      }
   }

   public final void resetTiles() {
      for(short i = 0; i < 16; ++i) {
         this.tiles[i] = i;
      }

      this.tiles[15] = -1;
   }

   private void swapTiles(int first, int second) {
      short t = this.tiles[first];
      this.tiles[first] = this.tiles[second];
      this.tiles[second] = t;
   }

   private void drawScreen() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      FontUtil.drawString(2, LevelMenuScreen.getText(4, 3) + " " + (GameBase.level + 1), 0, 0, 20);
      int titleHeight = FontUtil.lineHeight(2);
      int boardX = (screenWidth - GMIDlet.imageWidth(6)) / 2;
      int boardY = titleHeight + (screenHeight - (GMIDlet.imageHeight(6) + 4)) / 2;
      if(!this.solved) {
         this.drawBoard(graphics, boardX, boardY);
         graphics.setColor(65280);
         // The cursor outline is one 26-pixel cell, the same step used by drawBoard.
         graphics.drawRect(boardX + this.cursorCol * 26, boardY + this.cursorRow * 26, 26, 26);
      } else {
         GMIDlet.drawImage(6, boardX, boardY, 20);
      }
   }

   private void drawBoard(Graphics graphics, int x, int y) {
      graphics.setColor(16711680);
      // The red square is 108 pixels: four 26-pixel cells plus a 2-pixel border on each side.
      graphics.fillRect(x - 2, y - 2, 108, 108);

      for(int index = 0; index < 16; ++index) {
         if(this.tiles[index] != -1) {
            // The tile value picks the source cell of the picture, and the board index picks where
            // it is drawn. The label is value + 1, so tiles read 1 to 15.
            int col = this.tiles[index] % 4;
            int row = this.tiles[index] / 4;
            int px = x + index % 4 * 26;
            int py = y + index / 4 * 26;
            GMIDlet.drawCell(graphics, GMIDlet.images[6], px, py, 4, 4, col, row);
            GMIDlet.drawNumber(graphics, GMIDlet.images[7], this.tiles[index] + 1, px + 10, py + 5, 0, 11, false);
         }
      }

   }

   /**
    * Checks left, right, up, then down; the first blank neighbour is swapped with the cursor cell,
    * leaving the cursor on the blank.
    */
   private void slideTowardBlank() {
      if(!this.trySlide(this.cursorCol - 1, this.cursorRow)) {
         if(!this.trySlide(this.cursorCol + 1, this.cursorRow)) {
            if(!this.trySlide(this.cursorCol, this.cursorRow - 1)) {
               this.trySlide(this.cursorCol, this.cursorRow + 1);
            }
         }
      }

      this.checkSolved();
   }

   public final void checkSolved() {
      int solvedFlag = 1;

      // Only 15 cells are compared; if they match, the blank must be in cell 15.
      for(int index = 0; index < 15; ++index) {
         if(this.tiles[index] != index) {
            solvedFlag = 0;
            break;
         }
      }

      // The solved flag is set once, so the message is not repeated on later presses.
      if(solvedFlag != 0 && !this.solved) {
         this.solved = true;
         this.setMessage(LevelMenuScreen.getText(3, 8));
      }

   }

   private boolean trySlide(int col, int row) {
      if(col >= 0 && col < 4 && row >= 0 && row < 4 && this.tiles[col + row * 4] == -1) {
         this.swapTiles(this.cursorCol + this.cursorRow * 4, col + row * 4);
         return true;
      } else {
         return false;
      }
   }

   private void handleInput() {
      // The else-if chain handles one key per frame, in the order left, right, up, down, fire.
      if((this.keyState & MASK_LEFT) != 0) {
         --this.cursorCol;
         // The cursor wraps, so moving left from column 0 lands on column 3.
         if(this.cursorCol < 0) {
            this.cursorCol = 3;
         }
      } else if((this.keyState & MASK_RIGHT) != 0) {
         ++this.cursorCol;
         if(this.cursorCol >= 4) {
            this.cursorCol = 0;
         }
      } else if((this.keyState & MASK_UP) != 0) {
         --this.cursorRow;
         if(this.cursorRow < 0) {
            this.cursorRow = 3;
         }
      } else if((this.keyState & MASK_DOWN) != 0) {
         ++this.cursorRow;
         if(this.cursorRow >= 4) {
            this.cursorRow = 0;
         }
      } else if((this.keyState & MASK_FIRE) != 0) {
         if(!this.solved) {
            this.slideTowardBlank();
         } else if(LevelMenuScreen.levelMode) {
            // On the last level, fire first shows a closing message, and the screen ends when
            // update sees fire dismiss it.
            if(GameBase.level == LevelMenuScreen.levelCount - 1) {
               this.finalLevelDone = true;
               this.setMessage(LevelMenuScreen.getText(6, 2));
            } else {
               this.finish();
            }
         } else {
            this.finish();
         }
      }

      this.keyState = 0;
   }

   public static final int nextRandom(int bound) {
      // Gives 0 to bound - 1, since the remainder lies between -(bound - 1) and bound - 1 before
      // abs. The static random must be set before use.
      return Math.abs(random.nextInt() % bound);
   }

   private void saveState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         // Writes 16 shorts, 32 bytes, in index order, which loadState reads back in the same
         // order.
         for(int i = 0; i < this.tiles.length; ++i) {
            out.writeShort(this.tiles[i]);
         }

         bytes.close();
         out.close();
         LevelMenuScreen.savedData = bytes.toByteArray();
      } catch (Exception ignored) {
         ;
      }

   }

   private void loadState() {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(LevelMenuScreen.savedData));

         for(int i = 0; i < this.tiles.length; ++i) {
            // If reading fails partway, tiles already read keep their new values and the rest keep
            // the shuffled ones.
            this.tiles[i] = in.readShort();
         }

         in.close();
      } catch (Exception ignored) {
         ;
      }
   }
}
