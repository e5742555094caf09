/*
 * Holds one item record read from a tagged binary stream, together with its sprites and its
 * on-screen details. All items sit in the shared items array, which sortItems orders by type and
 * findItem searches with a predicate chosen by mode. initSprites must run before the sprite
 * methods are used, and release undoes it. An effect places the primary sprite visible and the
 * secondary sprite hidden, then update is called each frame until both animations end.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Item
{
	/**
	 * Shared table used by sortItems, getItem and findItem; it must be filled before any of them
	 * is called.
	 */
	public static Item[] items;

	public byte type, kind, spriteIndex, flags, slot;
	/**
	 * state starts at -1, so an item whose stream has no tag 1 is neither idle (0) nor ready (1).
	 */
	private byte state = -1, baseValue;
	public byte currentValue, amount, minValue, maxLevel, bonus;
	public short power;
	public AnimatedSprite primarySprite, secondarySprite, extraSprite;
    public boolean active, selected, locked, hasExtra;

    /**
     * Reads four fixed header bytes, then a short count of tagged fields; each tag byte chooses
     * which field the next value fills, so fields may come in any order or be absent and keep
     * their defaults.
     */
    public Item(DataInputStream stream) throws IOException
    {
		type = stream.readByte();
		kind = stream.readByte();
		spriteIndex = stream.readByte();
		flags = stream.readByte();

        int fieldCount = stream.readShort();

        for (int i = 0; i < fieldCount; i++)
        {
            // A tag outside 0 to 11 reads no value, so the byte after it is taken as the next tag;
            // the stream must hold only these tags.
            int tag = stream.readByte();

            switch (tag)
            {
                case 0:
                    slot = stream.readByte();
                    break;
                case 1:
                    state = stream.readByte();
                    break;
                case 2:
                    baseValue = stream.readByte();
                    break;
                case 3:
                    currentValue = stream.readByte();
                    break;
                case 4:
                    amount = stream.readByte();
                    break;
                case 5:
                    active = stream.readBoolean();
                    break;
                case 6:
                    minValue = stream.readByte();
                    break;
                case 7:
                    maxLevel = stream.readByte();
                    break;
                case 8:
                    bonus = stream.readByte();
                    break;
                case 9:
                    power = stream.readShort();
                    break;
                case 10:
                    locked = stream.readBoolean();
                    break;
                case 11:
                    hasExtra = stream.readBoolean();
                    break;
            }
        }

        // Set after the loop so it reflects the last state read, wherever tag 1 appeared.
        selected = state == 1;
	}

    /**
     * Bubble sort by ascending type: each pass shrinks last by one because the largest remaining
     * type has sunk to the end, and the sort stops after a pass with no swap. Strict > keeps equal
     * types in their prior order; an empty array stops at once.
     */
    public static final void sortItems()
    {
          boolean swapped;
          int i, last = items.length;
          Item tempItem;

          do
          {
              swapped = false;
              last--;

              for (i = 0; i < last; i++)
                  if (items[i].type > items[i + 1].type)
                  {
                      tempItem = items[i];
                      items[i] = items[i + 1];
                      items[i + 1] = tempItem;
                      swapped = true;
                  }
          }
          while (swapped);
    }

    public static final Item getItem(byte itemIndex)
	{
		return items[itemIndex];
	}

    public static final Item findItem(int mode, int target)
	{
		// Search from a start index given by Game.random, then wrap around to the beginning
        int start, i = (start = (byte) Game.random(items.length - 1));

		// Scans from start to the end, and only if that finds nothing scans 0 up to start. If
		// neither scan matches, the second loop stops at start, so items[start] is returned
		// without matching.
		for ( ; i < items.length && !items[i].matches(mode, target); i++);
        if (i == items.length)
            for (i = 0; i < start && !items[i].matches(mode, target); i++);

        return items[i];
    }

    private boolean matches(int mode, int target)
	{
		if (type == 25) return false; // type 25 never matches

        // mode 0 = by slot, others by various predicates
        switch (mode)
        {
            case 4:
                return isIdle();
            case 1:
                return currentValue >= target && state != 1 && active;
            case 2:
                return canMove() && (flags & 0x20) == 0 && (flags & 0x10) == 0;
            case 0:
                return slot == target;
            case 3:
                return isTypeTwo();
            case 5:
                return (flags & 0x10) != 0 && !isTypeTwo();
            default:
                return false;
        }
    }

    /**
     * loadSet and finishLoad must run before the template is read. Kind 2 items get no secondary
     * or extra sprite here, and applyEffect supplies their secondary. The extra sprite is made
     * only with hasExtra and is not marked persistent.
     */
    public final void initSprites()
	{
		AnimatedSprite.loadSet(spriteIndex);
		AnimatedSprite.finishLoad();
		primarySprite = new AnimatedSprite(AnimatedSprite.templates[spriteIndex]);
		primarySprite.persistent = true;

		if (kind != 2)
		{
			secondarySprite = new AnimatedSprite(primarySprite);
			secondarySprite.persistent = true;

			if (hasExtra)
			{
				extraSprite = new AnimatedSprite(secondarySprite);
                extraSprite.setAnimation(4);
			}
		}
	}

    /**
     * Only for kind 2 items do value and sprite replace currentValue and the secondary sprite;
     * value is cut to a byte, so 200 becomes -56.
     */
    public final void applyEffect(int x1, int y1, int x2, int y2, AnimatedSprite sprite, int value)
	{
		if (isTypeTwo())
		{
			currentValue = (byte)(value);
			secondarySprite = sprite;
		}

		placeSecondary(
			x1, y1,
			x2, y2);
	}

    /**
     * The secondary is parked hidden with animation 1; update shows it once the primary's
     * animation reports frame -1. A secondary sprite must already exist.
     */
    public final AnimatedSprite placeSecondary(int x1, int y1, int x2, int y2)
	{
		placePrimary(x1, y1);
        secondarySprite.x = x2;
        secondarySprite.y = y2;
		secondarySprite.visible = false;
        secondarySprite.setAnimation(1);
		return secondarySprite;
	}

    public final AnimatedSprite getExtraSprite()
	{
		if (hasExtra)
            extraSprite.setAnimation(4);

		return extraSprite;
	}

    public final void placePrimary(int x, int y)
	{
		primarySprite.x = x;
		primarySprite.y = y;
		primarySprite.visible = true;
		primarySprite.setAnimation(0);
	}

    public final void translate(int dx, int dy)
	{
		primarySprite.draw(
			dx, dy);
	}

    /**
     * Draws the title, the three stat rows unless flags equals 32, the slot count, an optional
     * preview and the wrapped description. Mode 1 adds a panel with the unit's name, mode 2 a
     * padded frame, and any other mode draws no background. Returns the y two lines below the last
     * description line.
     */
    public final int drawDetails(int x, int y, int width, int margin, Unit unit, int mode, int anchor)
	{
		String description;
		String[] descLines;
		int lineHeight = TextRenderer.getLineHeight(0);
		int textTop = y;
        description = Texts.get(0, type * 2 + 1);

        if(!active && !isTypeTwo()&&(this.flags&32)==0)
    	{
            description+=" "+ Texts.get(0, 80);
    	}

		descLines = TextWrapper.wrap(
			description,
            width - margin * 2,
			0);

		// Rows for the title and stats (2 when flags equals 32, else 5), plus description lines
		// and half a line: lineHeight 10 with three description lines gives 10 * 8 + 5 = 85.
		int boxHeight = lineHeight * ((this.flags == 32 ? 2 : 5) + descLines.length) + lineHeight / 2;

		if (mode == 1)
		{
			// Keep the box clear of the bottom of the screen
			if (y + boxHeight >= ScreenSize.height - 22 - 8)
				y = ScreenSize.height - boxHeight - 22 - 8 - 10;

			Game.drawPanel(
				x, y,
                width, boxHeight,
				-1, 0,
				false);

            TextRenderer.drawString(
                0,
                Texts.get(2, 19) + ": " + unit.name,
                x + 140, y + 1,
                40);
        }

        else if (mode == 2)
		{
			// 16px padding
			boxHeight += 16;

			// Bit 32 places the box above y
			if ((anchor & 32) != 0)
				y -= boxHeight;

            Game.drawFrame(
				x, y,
                width, boxHeight);

            y += 8;
		}

        x += margin;

        TextRenderer.drawString(
            1,
            Texts.get(0, type * 2),
            x, y,
            20);



        if (this.flags != 32)
        {
            y += lineHeight;

            String baseValLabel = Texts.get(2, 0) + ": " + baseValue;

            // With base 50 and a flag bit matching the mask, the scaled base is 40, so the row
            // reads 50 - 10.
            if (unit != null && baseValue != getScaledBase(unit.reductionMask))
            {
                baseValLabel += " - " + (baseValue - getScaledBase(unit.reductionMask));
            }

            TextRenderer.drawString(
                0,
                baseValLabel,
                x, y,
                20);

            y += lineHeight;

            String currentValLabel = Texts.get(2, 1) + ": " + currentValue;

            // Current 50 boosted to 60 reads 50 + 10; a ready item boosts to 0, so it never gets
            // the suffix.
            if (unit != null && currentValue < getBoostedValue(unit.boostMask))
            {
                currentValLabel += " + " + (getBoostedValue(unit.boostMask) - currentValue);
            }

            TextRenderer.drawString(
                0,
                currentValLabel,
                x, y,
                20);

            y += lineHeight;

            String amountStr = Texts.get(2, 2) + ": ";

            if (amount == 0)
            {
                amountStr = amountStr + Texts.get(3, 5);
            }
            else
            {
                amountStr = amountStr + amount;
            }

            TextRenderer.drawString(
                0,
                amountStr,
                x, y,
                20);
        }

		y += lineHeight;
	    TextRenderer.drawString(
            0,
            Texts.get(2, 14) + ": " + getSlotCount(),
            x, y,
            20);

		y += lineHeight / 2;



		if (Game.state == 32 || Game.state == 6)
		{
			if ((this.flags) != 32)
			{
				if (secondarySprite != null)
				{
                    // Both previews sit a quarter of the width in from the right edge and restart
                    // animation 1 or 4 whenever update reports frame -1, so they loop while the
                    // box is drawn.
                    secondarySprite.x = x + width - (width ) / 4 ;
                    secondarySprite.y = y;
					secondarySprite.draw(
						0, 0);
					secondarySprite.update();

					if (secondarySprite.frame == -1)
                        secondarySprite.setAnimation(1);

					if (extraSprite != null)
					{
						extraSprite.x =  x + width - (width ) / 4 ;
                        extraSprite.y = y;
						extraSprite.draw(
							0, 0);

						extraSprite.update();

						if (extraSprite.frame == -1)
                            extraSprite.setAnimation(4);
					}
				}
			}
			else
            {
                GMIDlet.drawImage(
                    36,
                    x + width - GMIDlet.imageWidth(36) / 2 - margin,
                    textTop + TextRenderer.getLineHeight(1),
                    2,
                    1,
                    kind == 0 ? 0 : 1,
                    0);
			}
		}

		for (int i = 0; i < descLines.length; i++)
		{
			y += lineHeight;
			TextRenderer.drawString(
				0,
				descLines[i],
                x, y,
                20);
		}

		y += lineHeight * 2;
		return y;
	}

    /**
     * Without bit 32 the frame comes from the first set bit among 1, 2, 4 and 8, bits 16 or 64
     * give frame 4, and no bit gives frame 1; flags 6 gives frame 1 because bit 2 is tested first.
     */
    public final void drawIcon(int x, int y)
	{
		int frame;

		if ((flags & 32) != 0)
            GMIDlet.drawImage(
                36,
                x + 7, y + 9,
                2,
                1,
                kind == 0 ? 0 : 1,
                0);

        else
        {
            if ((flags & 1) != 0) frame = 0;
            else if ((flags & 2) != 0) frame = 1;
            else if ((flags & 4) != 0) frame = 2;
            else if ((flags & 8) != 0) frame = 3;
            else if ((flags & 16) != 0 || (flags & 64) != 0) frame = 4;
            else frame = 1;

            GMIDlet.drawImage(
                35,
                x + 14, y + 5,
                5,
                1,
                frame,
                0);
        }
    }

    /**
     * Once the primary reports frame -1 it is hidden, the secondary (and the extra sprite, with
     * hasExtra) is shown and advanced, and types 3, 4 and 12 set game timers. Returns true only
     * when both primary and secondary report frame -1, so callers keep calling until then.
     */
    public final boolean update()
	{
		primarySprite.update();

		if (primarySprite.frame == -1)
		{
			primarySprite.visible = false;
			secondarySprite.visible = true;
			secondarySprite.update();

			if (hasExtra)
			{
				extraSprite.visible = true;
				extraSprite.update();
			}

			if (type == 3)
                Game.effectTimer = 10;

            else if (type == 4)
                Game.effectTimer = 20;

            else if (type == 12)
            {
                Game.beginSpecialEffect();
                Game.specialEffectTimer = 20;
            }
        }

		return primarySprite.frame == -1 && secondarySprite.frame == -1;
	}

    /**
     * With currentValue 50 and a matching flag the result is 60. The sum wraps as a byte: 120
     * gives -112, not 144.
     */
    public final byte getBoostedValue(byte flagMask)
	{
		byte value = currentValue;

		// Flag-matched items get 20% extra
		if ((flags & flagMask) != 0)
			value += (byte)(currentValue / 5);

		// Ready (state == 1) items have zero effective value
		return state == 1 ? 0 : value;
	}

    public final void reset()
	{
		currentValue = 0;
		secondarySprite = null;
	}

    /**
     * Integer division drops the remainder: base 50 gives 40, while base 4 stays 4.
     */
    public final short getScaledBase(byte flagMask)
	{
		short value = baseValue;

		// Flag-matched items get 20% reduction
		if ((flags & flagMask) != 0)
			value -= (short)(baseValue / 5);

		return value;
	}

    public final short getBaseValue()
	{
		return baseValue;
	}

    public final boolean isTypeOne()
	{
		return kind == 1;
	}

    public final boolean isTypeTwo()
	{
		return kind == 2;
	}

    public final boolean canMove()
	{
		return (!active && kind != 2) || state == 1;
	}

    public final boolean isIdle()
    {
		return state == 0;
	}

    public final boolean isReady()
	{
		return state == 1;
	}

    /**
     * Without bit 32, slot is zero-based, so slot 2 counts as 3; with bit 32 the count depends
     * only on type.
     */
    public final int getSlotCount()
	{
		if ((flags & 32) == 0)
		{
			return slot + 1;
		}
		else if (type == 31 || type == 32)
		{
			return 1;
		}
		else if (type == 33 || type == 34)
		{
			return 2;
		}
		else
		{
			return 3;
		}
	}

    /**
     * Unloads the set loaded by initSprites and drops all three sprites; initSprites must run
     * again before the sprites are used.
     */
    public final void release()
	{
		AnimatedSprite.unloadSet(spriteIndex);

		primarySprite = null;
		secondarySprite = null;
		extraSprite = null;
	}

    /**
     * The sound comes from the first set bit among 1, 2, 4 and 8, or is sound 8 when none is set.
     */
    public final void setEffect()
	{
		int sfxId = 8;

		if ((flags & 1) != 0) sfxId = 4;
        else if ((flags & 2) != 0) sfxId = 5;
        else if ((flags & 4) != 0) sfxId = 6;
        else if ((flags & 8) != 0) sfxId = 7;

		SoundManager.playSound(sfxId);
	}
}
