import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class Actor implements PlayerListener {

	public Vector items;
	public DrawItem focusItem;
	public int selectedIndex;
	public int clampX;
	public int clampY;
	public int viewHeight;
	public DrawItem topItem;
	public DrawItem bottomItem;
	public DrawItem leftItem;
	public DrawItem rightItem;
	public int leftValue;
	public int boundsLeft;
	public int offsetX;
	public int offsetY;

	public Actor() {
		activeSlot = -1;
		clampX = 200;
		clampY = 5;
		depth = -1;
		active = true;
		minY = 100;
		currentSequence = -1;
		timestamp = -1L;
		splitEnabled = true;
	}

	/**
	 * Works out the two bottom-corner icons. -1 means the icon is not drawn. When there is a focus
	 * item, topItem's code is tried first. If topItem gives no frame, the focus item's kind
	 * decides instead.
	 */
	public void updateBounds() {
		leftValue  = -1;
		boundsLeft = -1;

		if (focusItem != null) {
			if (topItem != null) {
				leftValue = codeToValue(topItem.indices[0]);
			}
			if (leftValue == -1) {
				if (focusItem.kind == 0) {
					if (((focusItem.value instanceof String) ||
						(focusItem.value instanceof DrawItem) ||
						(focusItem.indices != null)) && (focusItem.imageIndex == -1)) {

						leftValue = 0;
					} else {
						leftValue = 1;
					}
				} else if (focusItem.kind == 1) {
					leftValue = 0;
				}
			}
		}
		if ((leftValue == -1) && (topItem != null)) {
			leftValue = codeToValue(topItem.indices[0]);
		}
		if ((boundsLeft == -1) && (bottomItem != null)) {
			boundsLeft = codeToValue(bottomItem.indices[0]);
		}
	}

	/**
	 * Maps a command code to a frame of images[45]. Results are 0..6, or -1 for any code not
	 * listed here.
	 */
	private static int codeToValue(int cmd) {
		int value = -1;

		switch (cmd) {
			case 61: {
			    value = 5;
			}
			break;
			case 63: {
			    value = 5;
			}
			break;
			case 0: {
			    value = 0;
			}
			break;
			case 2: {
			    value = 6;
			}
			break;
			case 62: {
			    value = 6;
			}
			break;
			case 23: {
			    value = 0;
			}
			break;
			case 6: {
			    value = 0;
			}
			break;
			case 15: {
			    value = 0;
			}
			break;
			case 17: {
			    value = 2;
			}
			break;
			case 56: {
			    value = 2;
			}
			break;
			case 14: {
			    value = 2;
			}
			break;
			case 10: {
			    value = 4;
			}
			break;
			case 16: {
			    value = 1;
			}
			break;
			case 24: {
			    value = 3;
			}
			break;
		}
		return value;
	}

	// counts how many items from clampX fit into viewHeight
	private void computeVisibleCount() {
		// Counts the items, starting at clampX, whose summed heights stay within viewHeight. The
		// item that crosses the limit is not counted. With heights 20, 20, 20 and viewHeight 50,
		// the sum reaches 60 at the third item, so clampY is 2. If every item fits, clampY is
		// items.size() - clampX.
		int i;
		int cumSum = 0;
		int sz = items.size();
		int vh = this.viewHeight;

		for (i = clampX; i < sz; i++) {
			cumSum += ((DrawItem) items.elementAt(i)).getHeight2();

			if (cumSum > vh) {
				break;
			}
		}
		clampY = i - clampX;
	}

	/**
	 * Scrolls back to the first item and lays out again before counting what fits. Focus goes to
	 * the first interactive item among the visible ones. If none is interactive, selectedIndex
	 * ends at h and focusItem is not reassigned.
	 */
	public void refresh() {
		clampX = 0;
		initLayout();
		computeVisibleCount();

		int h   = clampY;
		int len = items.size();

		h = Math.min(h, len);

		for (selectedIndex = 0; selectedIndex < h; selectedIndex += 1) {
			if (((DrawItem) items.elementAt(selectedIndex)).isInteractive()) {
				focusItem = (DrawItem) items.elementAt(selectedIndex);

				break;
			}
		}
		updateBounds();
	}

	private boolean canScrollUp() {
		if (clampX > 0) {
			return true;
		}
		return false;
	}

	private boolean canScrollDown() {
		if ((clampX + clampY) < items.size()) {
			return true;
		}
		return false;
	}

	public void paint(Graphics g) {
		int i       = MainCanvas.screenWidth >> 1;
		int savedTX = g.getTranslateX();
		int savedTY = g.getTranslateY();

		// Item positions are relative to this translation. savedTX and savedTY keep the caller's
		// origin for the scroll arrows.
		g.translate(offsetX, offsetY);

		if (leftItem != null) {
			g.translate(i - offsetX, 0);
			leftItem.paint(g, 17);
			// Net vertical shift after the left item is posX.
			g.translate(-(i - offsetX), posX - 0);
		}
		if (rightItem != null) {
			g.translate(i - offsetX, 2);
			rightItem.paint(g, 17);
			// The translations of 2 and posY - 2 add up to posY, the same shift as when there is
			// no right item.
			g.translate(-(i - offsetX), posY - 2);
		} else if (posY != 0) {
			g.translate(0, posY);
		}
		if (leftValue != -1) {
			// Subtracting the current translation turns these into screen coordinates, so the
			// icons stay in the bottom corners whatever the offsets are.
			GMIDlet.drawFrame(GMIDlet.images[45], -g.getTranslateX() + 1, -g.getTranslateY() + MainCanvas.screenHeight - 1 - 12, 7, 1, leftValue, 0);
		}
		if (boundsLeft != -1) {
			GMIDlet.drawFrame(GMIDlet.images[45], -g.getTranslateX() + MainCanvas.screenWidth - 1 - 16, -g.getTranslateY() + MainCanvas.screenHeight - 1 - 12, 7, 1, boundsLeft, 0);
		}

		boolean hasDown = canScrollDown();
		boolean hasUp   = canScrollUp();

		if (hasDown || hasUp) {
			int savedTX2   = g.getTranslateX();
			int savedTY2   = g.getTranslateY();
			Image scrollImg;
			int   scrollW  = (scrollImg =
							   GMIDlet.images[3]).getWidth();
			int   scrollFH = scrollImg.getHeight() / 2;
			int   scrollY  = activeSlot - scrollFH - 0;
			int   centerX  = MainCanvas.screenWidth >> 1;

			// Moves back to the caller's origin so the arrows ignore offsetX, offsetY and posY.
			// The block restores the item translation afterwards.
			g.translate(-savedTX2, -savedTY2);
			g.translate(savedTX, savedTY);

			if (hasDown) {
				GMIDlet.drawFrame(scrollImg, (centerX - 20) - scrollW, scrollY, 1, 2,
								   0, 1);
			}
			if (hasUp) {
				GMIDlet.drawFrame(scrollImg, centerX + 20, scrollY, 1, 2, 0, 0);
			}
			GMIDlet.graphics.setClip(0, 0, 1024, 1024);
			g.translate(-savedTX, -savedTY);
			g.translate(savedTX2, savedTY2);
		}

		int sz = items.size();

		int cumSum = 0;

		// Stops at the first item that would exceed viewHeight, the same rule computeVisibleCount
		// uses for clampY.
		for (int k = clampX; k < sz; k++) {
			DrawItem   item   = (DrawItem) items.elementAt(k);
			boolean    aIdxOk = false;

			if ((focusItem != null) && (item == focusItem)) {
				// Only a focused item of kind 0, 1 or 7 gets the selection flag.
				if ((focusItem.kind == 0) || (focusItem.kind == 1) || (focusItem.kind == 7)) {
					aIdxOk = true;
				} else {
					aIdxOk = false;
				}
			}
			if ((item.kind == 0) || (item.kind == 1)) {
				if (k == selectedIndex) {
					item.highlighted = 1;
				} else {
					item.highlighted = 0;
				}
			}

			int drawH = item.getHeight2();

			cumSum += drawH;

			if (cumSum > viewHeight) {
				return;
			}
			// Each item starts with a wide clip from the screen origin.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), 1024, 1024);
			MainCanvas.instance.drawSelection(g, depth, this, item, aIdxOk);
			item.paint(g, depth);
			g.translate(0, drawH);
		}
	}

	public byte code;
	public byte kind;
	public byte battleMode;
	public byte attemptCount;
	public byte hitCount;
	public byte extraBits;
	public byte cost;
	public byte extra;
	public byte level;
	public boolean active;
	public boolean marked;
	public boolean stopOnHit;
	public short   cooldown;
	public boolean splitEnabled;
	public boolean ready;
	public boolean canAct;
	public boolean    canRecover;
	public Actor[] subUnits;
	public Actor[]    attackers;
	public short childCount;
	public boolean visible;
	public static Vector cleanupList = new Vector<>();
	public static Unit activeUnit;
	public static Unit                                  pendingUnit;

	/**
	 * Reads a tagged record: fieldCount pairs of a tag byte followed by its value. Tags 0, 6 and 8
	 * skip a byte, and tag 9 skips a short. Unknown tags read no value, so every tag in the data
	 * must be one listed here for later fields to line up.
	 */
	public Actor(DataInputStream d, byte ver) throws IOException {
		hitCount = -1;
		this.code       = d.readByte();
		this.kind       = d.readByte();
		this.battleMode = d.readByte();
		this.attemptCount      = d.readByte();

		short fieldCount = d.readShort();

		for (int i = 0; i < fieldCount; i += 1) {
			switch (d.readByte()) {
				case 0: {
					d.readByte();
				}
				break;
				case 2: {
					this.extraBits = d.readByte();
				}
				break;
				case 3: {
					this.cost = d.readByte();
				}
				break;
				case 1: {
					hitCount = d.readByte();
				}
				break;
				case 5: {
					this.active = d.readBoolean();
				}
				break;
				case 6: {
					d.readByte();
				}
				break;
				case 7: {
					this.level = d.readByte();
				}
				break;
				case 10: {
					this.stopOnHit = d.readBoolean();
				}
				break;
				case 4: {
					this.extra = d.readByte();
				}
				break;
				case 8: {
					d.readByte();
				}
				break;
				case 11: {
					this.splitEnabled = d.readBoolean();
				}
				break;
				case 9: {
					d.readShort();
				}
				break;
				default:
			}
		}
		// marked is true only when tag 1 supplied exactly 1.
		if (hitCount == 1) {
			marked = true;
		} else {
			marked = false;
		}
	}
	public static Actor root;
	public static Actor tail;
	public static int   shakeTimer;
	public static int   flashTimer;
	public static Actor currentNode;
	public static Actor parentNode;
	public static Actor[] allNodes;

	/**
	 * Bubble sort of allNodes by ascending code, in place. After each pass the largest remaining
	 * code sits at the end, so the pass shrinks by one. An empty array ends after one pass.
	 */
	public static void sortByCode() {
		int  s = allNodes.length;
		boolean swapped;
		do {
			swapped = false;
			s -= 1;
			for (int i = 0; i < s; i += 1) {
				if (((Actor) allNodes[i]).code > ((Actor) allNodes[i + 1]).code) {
					Actor temp = allNodes[i];
					allNodes[i] = allNodes[i + 1];
					allNodes[i + 1]  = temp;
					swapped = true;
				}
			}
		} while (swapped);
	}

	/**
	 * Indexes by array position, not by code.
	 */
	public static Actor getById(byte id) {
		return allNodes[id];
	}

	/**
	 * primary is built from the template. secondary is copied from primary and defaultUnit from
	 * secondary. Kind 2 gets no secondary here; moveTo supplies one.
	 */
	public void initNodes() {
		loadTemplate(this.battleMode);
		refreshCache();
		this.primary = new Actor(templates[this.battleMode]);
		((Actor) this.primary).marked = true;
		if (this.kind != 2) {
			this.secondary = new Actor(this.primary);
			((Actor) this.secondary).marked = true;
			if (this.splitEnabled) {
				this.defaultUnit = new Actor(this.secondary);
				this.defaultUnit.startSequence(4);
			}
		}
	}
	public int zone;
	public int slot;

	public void moveTo(int x, int y, int targetX, int targetY, Actor secondary, int cost) {
		if (isKindTwo()) {
			this.cost = (byte) cost;
			this.secondary = secondary;
		}
		moveBoth(x, y, targetX, targetY);
	}

	/**
	 * secondary must be set first. For kind 2 it comes only from moveTo.
	 */
	public Actor moveBoth(int x, int y, int targetX, int targetY) {
		positionPrimary(x, y);
		secondary.posX = targetX;
		secondary.posY = targetY;
		secondary.active = false;
		secondary.startSequence(1);
		return secondary;
	}

	public Actor getSource() {
		if (this.splitEnabled) {
			this.defaultUnit.startSequence(4);
		}
		return this.defaultUnit;
	}

	public void positionPrimary(int x, int y) {
		primary.posX = x;
		primary.posY = y;
		primary.active = true;
		primary.startSequence(0);
	}

	public void movePrimaryBy(int dx, int dy) {
		primary.moveBy(dx, dy);
	}

	public void describe(Vector lines, int width, int margin) {
		// Text ids come in pairs per code: code * 2 is the title and code * 2 + 1 is the body.
		// Title lines get a "#" prefix.
		String text = Texts.get(0, code * 2 + 1);
		String[] titleLines = wrapText(Texts.get(0, code * 2), width, 1);

		for (int k = 0; k < titleLines.length; k++) {
			lines.addElement(new StringBuffer().append("#").append(titleLines[k]).toString());
		}
		lines.addElement(" ");
		// attemptCount 32 hides the three stat lines. An extra of 0 shows Texts.get(3, 5) instead
		// of the number.
		if (attemptCount != 32) {
			lines.addElement(new StringBuffer().append(Texts.get(2, 0)).append(": ").append(extraBits).toString());
			lines.addElement(new StringBuffer().append(Texts.get(2, 1)).append(": ").append(cost).toString());

			String label = new StringBuffer().append(Texts.get(2, 2)).append(": ").toString();
			String entry;

			if (extra == 0) {
				entry = new StringBuffer().append(label).append(Texts.get(3, 5)).toString();
			} else {
				entry = new StringBuffer().append(label).append(extra).toString();
			}
			lines.addElement(entry);
		}

		String[] bodyLines = wrapText(text, width - margin * 2, 0);

		for (int k = 0; k < bodyLines.length; k++) {
			lines.addElement(bodyLines[k]);
		}
		lines.addElement(" ");
	}

	public int drawInfo(int x, int y, int width, int margin, Unit unit, int mode, int anchor) {
		int lineH = lineHeight(0);
		String text = Texts.get(0, code * 2 + 1);
		String[] titleLines = wrapText(Texts.get(0, code * 2), width, 1);
		String[] bodyLines = wrapText(text, width - margin * 2, 0);
		// Height in lines: 3 stat lines (1 when attemptCount is 32), plus body lines, plus title
		// lines minus 1, plus 1 on screens taller than 128. Tall screens also add half a line.
		// Example: lineH 10, 2 title lines, 4 body lines, height 160 gives 10 * (3 + 4 + 2 - 1 +
		// 1) + 5 = 95.
		int boxH = lineH * ((attemptCount == 32 ? 1 : 3) + bodyLines.length + titleLines.length - 1 + (MainCanvas.screenHeight > 128 ? 1 : 0));

		if (MainCanvas.screenHeight > 128) {
			boxH += lineH / 2;
		}
		if (mode == 1) {
			// If the box would reach the bottom, it is pinned above it. Otherwise it moves up by
			// half an arrow frame.
			if (y + boxH >= MainCanvas.screenHeight - 4 - GMIDlet.frameHeight(3) / 2) {
				y = MainCanvas.screenHeight - boxH - 8 - 6;
			} else {
				y -= GMIDlet.frameHeight(3) / 2;
			}
			drawPanel(x, y, width, boxH, -1, 0, false);
			drawText(0, new StringBuffer().append(Texts.get(2, 19)).append(": ").append(unit.points).toString(), x + 112, y + 3, 40);
			if (!isKindTwo()) {
				// The up and down arrows appear only when there is a neighbouring entry within
				// parentNode's childCount.
				if (currentNode.kind > 0) {
					GMIDlet.drawFrame(GMIDlet.images[3], x + width / 2, y - 4 - 6 - GMIDlet.frameHeight(3) / 2, 1, 2, 0, 0);
				}
				if (currentNode.kind < parentNode.childCount - 1) {
					GMIDlet.drawFrame(GMIDlet.images[3], x + width / 2, y + boxH + 4 + 6, 1, 2, 0, 1);
				}
			}
		} else if (mode == 2) {
			boxH += 0;
			// Bit 0x20 is Graphics.BOTTOM, so the box grows upward from y.
			if ((anchor & 0x20) != 0) {
				y -= boxH;
			}
			drawBox(x, y, width, boxH);
			y += 0;
		}

		int textX = x + margin;

		for (int k = 0; k < titleLines.length; k++) {
			drawText(1, titleLines[k], textX, y, 20);
			y += lineH;
		}

		// Starts one line back, so the first increment lands on the line after the title.
		int lineY = y - lineH;

		if (attemptCount != 32) {
			lineY += lineH;

			String bitsLine = new StringBuffer().append(Texts.get(2, 0)).append(": ").append(extraBits).toString();

			// Shows the reduction from the unit's discount as " - n".
			if (unit != null && extraBits != adjustedExtraBits(unit.discountMask)) {
				bitsLine = new StringBuffer().append(bitsLine).append(" - ").append(extraBits - adjustedExtraBits(unit.discountMask)).toString();
			}
			drawText(0, bitsLine, textX, lineY, 20);
			lineY += lineH;

			String costLine = new StringBuffer().append(Texts.get(2, 1)).append(": ").append(cost).toString();

			if (unit != null && cost < getCost(unit.bonusMask)) {
				costLine = new StringBuffer().append(costLine).append(" + ").append(getCost(unit.bonusMask) - cost).toString();
			}
			drawText(0, costLine, textX, lineY, 20);
			lineY += lineH;

			String label = new StringBuffer().append(Texts.get(2, 2)).append(": ").toString();
			String entry;

			if (extra == 0) {
				entry = new StringBuffer().append(label).append(Texts.get(3, 5)).toString();
			} else {
				entry = new StringBuffer().append(label).append(extra).toString();
			}
			drawText(0, entry, textX, lineY, 20);
		}
		if (MainCanvas.screenHeight > 128) {
			lineY += lineH;
		}
		for (int k = 0; k < bodyLines.length; k++) {
			lineY += lineH;
			drawText(0, bodyLines[k], textX, lineY, 20);
		}
		// Returns the y below the body text plus two lines of spacing.
		return lineY + lineH * 2;
	}

	/**
	 * Plays primary first. Once its sequence is -1, secondary (and defaultUnit when splitEnabled)
	 * take over. The effect timers are set again on every call after that. Returns true only when
	 * both sequences have ended.
	 */
	public boolean updateNodes() {
		primary.tick();
		if (primary.currentSequence == -1) {
			primary.active = false;
			secondary.active = true;
			secondary.tick();
			if (splitEnabled) {
				defaultUnit.active = true;
				defaultUnit.tick();
			}
			if (code == 1) {
				shakeTimer = 10;
			} else if (code == 2) {
				shakeTimer = 20;
			} else if (code == 7) {
				initParticles();
				flashTimer = 20;
			}
		}
		return primary.currentSequence == -1 && secondary.currentSequence == -1;
	}

	/**
	 * Adds 20% when attemptCount shares a bit with mask: cost 25 becomes 30. The sum is a byte, so
	 * results above 127 wrap. hitCount 1 makes the cost 0.
	 */
	public byte getCost(byte mask) {
		byte value = cost;

		if ((attemptCount & mask) != 0) {
			value += (byte) (cost / 5);
		}
		if (hitCount == 1) {
			return 0;
		}
		return value;
	}

	public void clearSecondary() {
		cost = 0;
		secondary = null;
	}

	/**
	 * Takes off 20%, rounded down: 12 becomes 10.
	 */
	public short adjustedExtraBits(byte mask) {
		short value = (short) extraBits;

		if ((attemptCount & mask) != 0) {
			value -= (short) (extraBits / 5);
		}
		return value;
	}

	public short getExtraBits() {
		return (short) extraBits;
	}

	public boolean isKindOne() {
		if (kind == 1) {
			return true;
		}
		return false;
	}

	public boolean isKindTwo() {
		if (kind == 2) {
			return true;
		}
		return false;
	}

	public boolean isDisabled() {
		// Reads as (!active && kind != 2) || hitCount == 1.
		if (!active && kind != 2 || hitCount == 1) {
			return true;
		}
		return false;
	}

	public boolean hasNoHits() {
		if (hitCount == 0) {
			return true;
		}
		return false;
	}

	public boolean hasOneHit() {
		if (hitCount == 1) {
			return true;
		}
		return false;
	}

	public void release() {
		queueUnload((int) battleMode);
		primary = null;
		secondary = null;
		defaultUnit = null;
	}

	public int posX;
	public int posY;
	public int depth;
	public int activeSlot;
	public static int rowCount;
	public static int maxCount;
	public short range;
	public short loopCount;
	public int minY;
	public int currentSequence;
	public long timestamp;
	public int lastTurn;
	public int extraValue;
	public int phase;
	public short[][] timeTable;
	public byte[][] chunks;
	public int[] bonus;
	public Actor primary;
	public Actor secondary;
	public Actor defaultUnit;

	/**
	 * Sets the same defaults as the no-argument constructor, then copies src over them.
	 */
	public Actor(Actor  src) {
		activeSlot = -1;
		clampX = 200;
		clampY = 5;
		depth = -1;
		active = true;
		minY = 100;
		currentSequence = -1;
		timestamp = -1L;
		splitEnabled = true;
		this.copyState(src);
	}

	/**
	 * Copies the template for zone first, so tagged fields only override it. Tag 9 scales by 100.
	 * Tag 13 starts the sequence at once, on top of the copied state. Unknown tags read nothing.
	 * Any exception is rethrown unchecked.
	 */
	public void readNode(DataInputStream d) {
		try {
			this.zone = d.readByte() & 0xFF;
			loadTemplate(this.zone);
			refreshCache();
			this.copyState(templates[this.zone]);
			this.lastTurn = 0;

			short fieldCount = d.readShort();

			while (--fieldCount >= 0) {
				int number;

				switch (d.readByte()) {
					case 0: {
						this.depth = d.readShort();
					}
					break;
					case 1: {
						this.range = d.readShort();
					}
					break;
					case 2: {
						this.loopCount = d.readShort();
					}
					break;
					case 3: {
						this.boundsLeft = d.readByte();
					}
					break;
					case 4: {
						this.selectedIndex = d.readByte();
					}
					break;
					case 5: {
						this.active = d.readBoolean();
					}
					break;
					case 6: {
						this.posX = d.readShort();
					}
					break;
					case 7: {
						this.posY = d.readShort();
					}
					break;
					case 8: {
						this.clampX = d.readByte();
					}
					break;
					case 9: {
						this.minY = d.readByte() * 100;
					}
					break;
					case 10: {
						this.clampY = d.readByte();
					}
					break;
					case 11: {
						this.lastTurn = d.readByte();
					}
					break;
					case 12: {
						this.extraValue = d.readInt();
					}
					break;
					case 13: {
					    this.currentSequence = d.readByte();
					    this.startSequence(this.currentSequence);
					}
					break;
					case 14: {
						number = d.readByte();
						this.activeSlot = number != 0 ? 3 : 1;
					}
					break;
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void readTables(DataInputStream d) throws IOException {
		// header values are skipped
		d.readShort();
		d.readShort();
		d.readLong();

		short tableCount = d.readShort();

		chunks = new byte[tableCount][];
		for (int tableIdx = 0; tableIdx < tableCount; tableIdx += 1) {
			// Each chunk holds 5 bytes plus 4 per entry: a count of 3 gives 17 bytes.
			byte[] table   = new byte[5 + d.readShort() * 4];

			d.readFully(table);
			chunks[tableIdx]   = table;
		}
		timeTable = new short[d.readShort()][];
		for (int groupIdx = 0; groupIdx < timeTable.length; groupIdx += 1) {
			short entryCount = d.readShort();
			byte   entryType  = d.readByte();
			// Slots 0..5 are a header and entries start at 6. Type 4 uses 2 shorts per entry,
			// others use 4: 3 entries of type 4 give 12 shorts. Slots 4 and 5 stay 0.
			short[] group     = new short[6 + (entryType == 4 ? 2 : 4) * entryCount];

			group[1] = (short) entryType;
			// The type byte comes before this one in the stream, so the read order differs from
			// the slot order.
			group[0]         = (short) d.readByte();
			group[2]     = (short) d.readByte();
			for (int valIdx = 6; valIdx < group.length; valIdx += 1) {
				group[valIdx] = d.readShort();
			}
			group[3]     = 32767;
			timeTable[groupIdx] = group;
		}
	}

	public void activate() {
		this.marked = true;
		this.phase  = 0;
	}

	private void deactivate() {
		this.marked = false;
	}
	public static int akaW;
	public static int    akaH;
	public static int tickCount;

	/**
	 * Queues one unload per counted reference of each node's template, then refreshes the cache.
	 */
	public static void rebuildAll() {
		for (int i = 0; i < allNodes.length; i += 1) {
			byte id = getById((byte) i).battleMode;
			int  mt = getRefCount(id);

			if (mt > 0) {
				for (int k = 0; k < mt; k += 1) {
					queueUnload((int) id);
				}
				refreshCache();
			}
		}
	}

	public static void loadTemplates(DataInputStream stream) {
		try {
			// Five bytes per record: 4 read from the stream plus the id byte. Records across all
			// groups must not exceed the first count, or the array bounds are hit.
			charData = new byte[stream.readShort() * 5];

			int offset  = 0;
			int htCount = stream.readShort();

			while (htCount > 0) {
				short tileCount = stream.readShort();
				byte htId       = stream.readByte();

				for (int i = tileCount; i > 0; i -= 1) {
					stream.readFully(charData, offset, 4);
					offset += 4;
					charData[offset++] = htId;
					// The id byte is read unsigned to index loaded.
					loaded[htId & 0xFF] = true;
				}
				htCount -= 1;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The four arrays share one length and are indexed by the same id.
	 */
	public static void allocateArrays(int alloc) {
		images = new Image[alloc];
		loaded     = new boolean[alloc];
		offsets    = new int[alloc];
		types      = new byte[alloc];
	}
	public static Image[] images;
	public static byte[] types;
	public static boolean[] loaded;
	public static int[] offsets;
	public static Vector cache;
	public static byte[] charData;
	public static Actor[] templates;
	public static Random random;
	public static byte[] poseFrames;
	public static byte[] frameBytes;
	public static byte[] indexBytes;
}
