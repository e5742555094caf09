import java.util.Random;
import java.util.Vector;
import javax.microedition.media.PlayerListener;

public class GameObject
	implements PlayerListener
{
	public int					input;
	public int					limit;
	public byte[]				data;
	public int					offset;
	public byte[]				bytes;
	public int					index;
	public int					x;
	public int					y;
	public int[]				values;
	public static int			instanceCount;
	public int					step;
	public int					border;
	public byte					option;
	public short				unitCount;
	public short				column;
	public Unit					selectedUnit;
	public boolean				blocked;
	public boolean				special;
	public boolean				initialized;
	public short				row;
	public boolean				running;
	public boolean				won;
	public boolean				labelsHidden;
	public boolean				dirty;
	public boolean				marked;
	public boolean				canRaise;
	public boolean				altVictory;
	public GameObject[]			backgrounds;
	public GameObject[]			sprites;
	public GameObject[]			effects;
	public Vector				items;
	public short				itemCount;
	public short				capacity;
	public boolean				aborted;
	public static Vector		targets				= new Vector();
	public static GameObject[]	menuEntries;
	public static Unit			menuUnit;
	public static Unit			menuOwner;
	public Link					leftLink;
	public Link					rightLink;
	public Link					extraLink;
	public byte					menuIndex;
	public byte					victoryMode;
	public byte					amount;
	public byte					selectedIndex;
	public byte					direction;
	public byte					type;
	public GameObject			attached;
	public GameObject			child;
	public GameObject			next;
	public int					id;
	public int					nextMode;
	public byte[][]				grid;
	public int					scroll;
	public int					targetIndex;
	public int					scrollStep;
	public static GameObject[]	objects;
	public static byte[]		cache;
	public BaseScreen			screen;
	public static int			frameCount;
	public static int			elapsed;
	public static int			phase;
	public static GameObject	focused;
	public static Random		random;
	public String[]				labels;
	public static short[][]		sequences;
	public static int			pendingScript;
	public static int			winScript;
	public static int			loseScript;
	public static int			scriptIndex;
	public static int			resultValue;
	public static int			gameMode;
	public static GameObject	playerTeam;
	public static GameObject	enemyTeam;
	public Unit					focusedAlly;
	public Unit					focusedEnemy;
	public static Unit			actingUnit;
	public static GameObject	cursor;
	public static GameObject	infoPanel;
	public static GameObject	map;
	public int					round;
	public int					maxRounds;
	public static int			state;
	public int					nextState;
	public static int			turn;
	public Unit					browsedUnit;
	public static boolean		menuRequested;
	public static long			nextMoveTime;
	public int					aiStep;
	public Renderer				renderer;
	public boolean				aiDone;
	public static int[]			timings;
	public static boolean		tutorial;
	public static int			tutorialStep;
	public static int			offsetX;
	public static int			offsetY;
	public static int			keyCode;
	public static char[]		chars;
	public static byte[]		codes;
	public static byte[]		widths;
	public static boolean[]		unlocked;
	public static byte[]		table;
	public static char[]		glyphs;

	public void finishBattle()
	{
		focused = null;
		if (gameMode == 2)
		{
			// The save runs while teams and battle objects are still alive. It is skipped for
			// aborted battles, the tutorial and state 37.
			if (BaseScreen.campaign && !aborted && !tutorial && state != 37)
			{
				BaseScreen.pending = null;
				saveGame();
			}
			playerTeam.dispose();
			playerTeam = null;
			enemyTeam.dispose();
			enemyTeam = null;
			for (int i = 0; i < backgrounds.length; i++)
			{
				backgrounds[i] = releaseObject(backgrounds[i]);
			}
			backgrounds = null;
			for (int i = 0; i < sprites.length; i++)
			{
				sprites[i] = releaseObject(sprites[i]);
			}
			sprites = null;
			for (int i = 0; i < effects.length; i++)
			{
				effects[i] = releaseObject(effects[i]);
			}
			effects = null;
			if (attached != null)
			{
				freeObject(attached.id);
				attached = null;
			}
			resetObjects();
			resetView();
			map = null;
		}
		resetObjects();
		if (BaseScreen.campaign && gameMode == 2)
		{
			// The battle counts as won either outright or through altVictory, but only when it was
			// not aborted.
			if (!won && (!altVictory || aborted))
			{
				BaseScreen.victory = false;
			}
			else
			{
				BaseScreen.victory = true;
			}
			if (BaseScreen.victory)
			{
				BattleScreen.previousLevel = BattleScreen.level;
				if (nextMode != -1)
				{
					// The level advances only for next modes 1 and 2 and never past levelCount.
					if ((nextMode == 2 || nextMode == 1) && BattleScreen.level < BaseScreen.levelCount)
					{
						BattleScreen.level++;
					}
					gameMode = nextMode;
				}
				else if (BattleScreen.level > 0)
				{
					gameMode = 0;
				}
				else
				{
					gameMode = 2;
				}
			}
		}
		// These give the runtime a chance to reclaim the objects just released.
		System.gc();
		Thread.yield();
	}

	private static GameObject releaseObject(GameObject object)
	{
		if (object != null)
		{
			freeObject(object.id);
		}
		// Returning null lets the caller free the object and clear its slot in one assignment.
		return null;
	}

	public boolean tick()
	{
		// frameCount is static and counted across instances, so the first show and render waits
		// until at least two ticks have been counted.
		if (!initialized && frameCount > 1)
		{
			initialized = true;
			((BattleScreen) screen).show((GameObject) null);
			((BattleScreen) screen).render();
			pauseFor(1);
		}
		long startTime = System.currentTimeMillis();
		frameCount++;
		if (!blocked)
		{
			// The flag lasts only until the next unblocked tick.
			menuRequested = false;
			// Sequences animate only while no labels are shown.
			if (labels == null || labelsHidden)
			{
				for (int i = 0; i < sequences.length; i++)
				{
					updateSequence(i);
				}
			}
			switch (state)
			{
				case 1:
					if (input != 0)
					{
						handleDialog();
					}
					// From tutorial step 61 on, the scene is not updated in the dialog state.
					if (tutorial && tutorialStep >= 61)
					{
						break;
					}
					updateScene();
					break;
				case 4:
				case 7:
				case 8:
				case 10:
				case 12:
				case 14:
					if (input != 0)
					{
						handleCursor();
					}
					switch (state)
					{
						case 8:
							if (selectedUnit.moveFinished())
							{
								refreshInfo();
								if ((unitStatus(selectedUnit) & 1) == 0)
								{
									setState(15);
								}
							}
							break;
						case 14:
							selectedUnit.updateAction();
							if (selectedUnit.actionFinished() && teamsIdle())
							{
								setState(15);
							}
							break;
						default:
							break;
					}
					updateScene();
					updateEffects();
					break;
				case 5:
					if (input != 0)
					{
						handleMainMenu();
					}
					updateScene();
					break;
				case 6:
					if (input != 0)
					{
						handleItemMenu();
					}
					updateScene();
					break;
				case 16:
					if (input != 0)
					{
						handleListMenu();
					}
					break;
				case 18:
					updateAi();
					updateScene();
					updateEffects();
					break;
				case 19:
					if (input != 0)
					{
						if ((input & 1) != 0)
						{
							if (scroll >= scrollStep)
							{
								scroll -= scrollStep;
							}
						}
						else if ((input & 2) != 0)
						{
							// Scrolling down stops once the last page is reached. With 7 units and
							// a step of 3, scroll goes 0, 3, 6 and then stops, because 7 - 6 is
							// not above 3.
							if (Math.max(playerTeam.unitCount, enemyTeam.unitCount) - scroll > scrollStep)
							{
								scroll += scrollStep;
							}
						}
						else
						{
							confirmEndTurn();
						}
						input = 0;
					}
					updateScene();
					break;
				case 22:
					if (input != 0)
					{
						handleScroll();
					}
					updateScene();
					break;
				case 23:
					updateScene();
					updateEffects();
					break;
				case 24:
					updateScene();
					if (teamsIdle())
					{
						setState(nextState);
					}
					break;
				case 25:
					if (input != 0)
					{
						input = 0;
						if (won && winScript != -1)
						{
							playConfirm();
							startScript(winScript, (short) 0, (short) 0);
						}
						else if (!won && loseScript != -1)
						{
							playConfirm();
							startScript(loseScript, (short) 0, (short) 0);
						}
						else
						{
							finishResult();
						}
					}
					updateScene();
					break;
				case 32:
				case 33:
					if (input != 0)
					{
						handleResult();
					}
					break;
				case 37:
					// Confirm leaves the game menu; otherwise the chosen unit is refreshed every
					// frame.
					if ((input & 0x10) != 0)
					{
						selectedIndex = -1;
						exitGameMenu();
						break;
					}
					playerTeam.unitByIndex(selectedIndex).refresh();
					break;
				default:
					break;
			}
			// The end check runs only in mode 2, before the result states and outside dialogs.
			if (gameMode == 2 && state < 25 && state != 1)
			{
				checkTurnEnd();
			}
			((BattleScreen) screen).render();
		}
		// keep each frame at about 70 ms
		long remaining;
		// When the frame finished early, the thread waits out the rest of the 70 ms; an overrun
		// frame only yields, so no frame is ever shortened below its own work.
		if ((remaining = startTime + 70L - System.currentTimeMillis()) > 0L)
		{
			// wait() requires holding this object's monitor; an interrupt simply ends the pause
			// early.
			synchronized (this)
			{
				try
				{
					wait(remaining);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		else
		{
			Thread.yield();
		}
		return running;
	}

	private void updateScene()
	{
		processEvents();
		cursor.refresh();
		infoPanel.refresh();
		updateAll(effects);
	}

	private void checkTurnEnd()
	{
		// The loss test runs before the win test. A loss happens when the player team is wiped out
		// and turn is not playerTeam.limit, when round passes maxRounds, or in modes 1 and 2 when
		// the player has any loss.
		if (playerTeam.isEliminated() && turn != playerTeam.limit || round > maxRounds
				|| (victoryMode == 2 || victoryMode == 1) && playerTeam.losses > 0)
		{
			finishMatch(false);
		}
		if (victoryMode == 2 && state != 8)
		{
			for (int i = 0; i < playerTeam.unitCount; i++)
			{
				// The result is discarded; unitStatus is called here only for its effects on each
				// member.
				unitStatus(playerTeam.member(i));
			}
		}
		// Mode 0 is won by eliminating the enemy; modes 1 to 3 are won when turn reaches
		// playerTeam.limit.
		if (victoryMode == 0 && enemyTeam.isEliminated() || victoryMode == 2 && turn == playerTeam.limit
				|| victoryMode == 1 && turn == playerTeam.limit || victoryMode == 3 && turn == playerTeam.limit)
		{
			finishMatch(true);
		}
	}

	public void clearSelection(boolean enemy)
	{
		// Outside mode 0, clearing a side ends the match instead, and the flag decides whether the
		// player won.
		if (enemy)
		{
			if (victoryMode == 0)
			{
				for (int i = enemyTeam.members.size() - 1; i >= 0; i--)
				{
					enemyTeam.member(i).resetAction();
				}
				focusedEnemy = null;
				return;
			}
			finishMatch(enemy);
			return;
		}
		if (victoryMode == 0)
		{
			for (int i = playerTeam.members.size() - 1; i >= 0; i--)
			{
				playerTeam.member(i).resetAction();
			}
			focusedAlly = null;
			return;
		}
		finishMatch(enemy);
	}

	private void handleMainMenu()
	{
		if ((input & 0x80) != 0)
		{
			// This returns before input is cleared, so the bits stay set.
			menuRequested = true;
			return;
		}
		// option wraps through 0 to 3; pressing up from 0 gives 3.
		if ((input & 1) != 0)
		{
			if (--option < 0)
			{
				option = 3;
			}
		}
		else if ((input & 2) != 0)
		{
			if (++option == 4)
			{
				option = 0;
			}
		}
		else if ((input & 0x20) == 0 && (input & 8) == 0)
		{
			if ((input & 0x40) != 0 && selectedUnit.canMove() && (selectedUnit.hasItems() || selectedUnit.usesWeapon()))
			{
				if (!tutorial || tutorialStep > 43)
				{
					selectNextUnit();
				}
			}
			else if ((input & 0x10) != 0 || (input & 4) != 0)
			{
				if (tutorial && !tutorialAllows())
				{
					return;
				}
				switch (option)
				{
					case 0:
						if (selectedUnit.usesWeapon())
						{
							setState(13);
							break;
						}
						if (selectedUnit.hasItems())
						{
							setState(6);
						}
						break;
					case 1:
						if (selectedUnit.canMove())
						{
							setState(7);
						}
						break;
					case 2:
						selectedUnit.endAction();
						setState(15);
						break;
					case 3:
						setState(22);
						break;
					default:
						break;
				}
				// Ending the action is never stored as lastOption, so the menu does not reopen on
				// it.
				if (option != 2)
				{
					selectedUnit.lastOption = option;
				}
				if (tutorial && attached != null)
				{
					attached.blocked = false;
				}
			}
		}
		else if (playerTeam.selectNext(false) && selectedUnit.canMove() && (selectedUnit.hasItems() || selectedUnit.usesWeapon())
				&& (!tutorial || tutorialStep > 43))
		{
			setState(4);
		}
		input = 0;
	}

	private void handleItemMenu()
	{
		short count = playerTeam.itemCount;
		if ((input & 0x80) != 0)
		{
			menuRequested = true;
			return;
		}
		// Unlike the main menu, menuIndex is clamped to 0 through count - 1 and does not wrap.
		if ((input & 1) != 0)
		{
			if (--menuIndex < 0)
			{
				menuIndex = 0;
			}
		}
		else if ((input & 2) != 0)
		{
			if (++menuIndex == count)
			{
				menuIndex = (byte) (count - 1);
			}
		}
		else if ((input & 0x20) == 0 && (input & 8) == 0)
		{
			if ((input & 0x10) != 0)
			{
				GameObject item = playerTeam.itemAt(menuIndex);
				if (selectedUnit.canUse(item) && canUseOption(item.option))
				{
					selectedUnit.attached = item;
					if (item.special)
					{
						setState(11);
					}
					else if (item.blocked)
					{
						setState(9);
					}
					else
					{
						selectedUnit.useOn(null);
						setState(14);
					}
				}
			}
		}
		else if (playerTeam.selectNext(true) && (!tutorial || tutorialStep > 43))
		{
			setState(5);
		}
		input = 0;
	}

	private void handleListMenu()
	{
		// the last entry closes the list
		int entryCount = menuEntries.length + 1;
		if ((input & 1) != 0)
		{
			if (--menuIndex < 0)
			{
				menuIndex = (byte) (entryCount - 1);
			}
		}
		else if ((input & 2) != 0)
		{
			if (++menuIndex == entryCount)
			{
				menuIndex = 0;
			}
		}
		else if ((input & 0x10) != 0)
		{
			// Every index below the last selects a real entry; the extra last one closes the list.
			if (menuIndex < entryCount - 1)
			{
				menuUnit.selectEntry(menuIndex);
				((GameObject) menuOwner.attached).child.targetIndex = -1;
			}
			else
			{
				menuOwner.dismiss();
			}
			setState(18);
		}
		input = 0;
	}

	private void handleScroll()
	{
		if ((input & 1) != 0)
		{
			if (scroll >= scrollStep)
			{
				scroll -= scrollStep;
			}
		}
		else if ((input & 2) != 0)
		{
			if (Math.max(playerTeam.unitCount, enemyTeam.unitCount) - scroll > scrollStep)
			{
				scroll += scrollStep;
			}
		}
		else if ((input & 0x20) != 0)
		{
			setState(5);
		}
		input = 0;
	}

	private void handleCursor()
	{
		if ((input & 0x80) != 0)
		{
			menuRequested = true;
			return;
		}
		long now;
		if ((now = System.currentTimeMillis()) < nextMoveTime)
		{
			return;
		}
		// Cursor moves are limited to one step per 90 ms. The early return keeps input set, so a
		// held key keeps stepping.
		nextMoveTime = now + 90L;
		int oldX = cursor.x;
		int oldY = cursor.y;
		// the map is isometric: one step moves 20 across and 10 down
		if ((input & 8) != 0)
		{
			cursor.x -= 20;
			cursor.y -= 10;
		}
		else if ((input & 4) != 0)
		{
			cursor.x += 20;
			cursor.y += 10;
		}
		else if ((input & 1) != 0)
		{
			cursor.x += 20;
			cursor.y -= 10;
		}
		else if ((input & 2) != 0)
		{
			cursor.x -= 20;
			cursor.y += 10;
		}
		else if ((input & 0x20) != 0)
		{
			if (tutorial && tutorialStep <= 43)
			{
				return;
			}
			switch (state)
			{
				case 7:
					focusOn(this.selectedUnit, 5);
					break;
				case 10:
				case 12:
				{
					Unit unit = this.selectedUnit;
					if (this.selectedUnit.usesWeapon())
					{
						focusOn(unit, 5);
						break;
					}
					focusOn(unit, 6);
					break;
				}
				default:
					break;
			}
			// Only the back bit is cleared; other bits set in this frame are left untouched.
			input &= ~0x20;
		}
		else if ((input & 0x40) != 0)
		{
			switch (state)
			{
				case 4:
				case 7:
					selectNextUnit();
					break;
				case 10:
					browseNextTarget();
					break;
				default:
					break;
			}
		}
		else if ((input & 0x10) != 0)
		{
			switch (state)
			{
				case 4:
					if (playerTeam.unitUnder(cursor) != null)
					{
						this.selectedUnit = playerTeam.selectedUnit;
						setState(5);
					}
					break;
				case 7:
					if (playerTeam.unitUnder(cursor) != null && !tutorial)
					{
						setState(4);
						break;
					}
					// In tutorial steps 5, 20, 23 and 29 a move is accepted only onto one fixed
					// tile; at other steps any reachable tile is allowed.
					if (Unit.canMoveTo(cursor) && (!tutorial || (tutorialStep == 5
							? cursor.column == 16 && cursor.row == 25
							: tutorialStep == 20 ? cursor.column == 16 && cursor.row == 19
							: tutorialStep == 23 ? cursor.column == 12 && cursor.row == 20
							: tutorialStep != 29 || cursor.column == 20 && cursor.row == 24)))
					{
						this.selectedUnit.moveTo(cursor.x, cursor.y);
						setState(8);
					}
					break;
				case 10:
					if (isTarget(cursor))
					{
						if (this.selectedUnit.usesWeapon())
						{
							this.selectedUnit.attack(enemyTeam.findUnit(cursor));
						}
						else
						{
							this.selectedUnit.useOn(cursor);
						}
						setState(14);
					}
					break;
				default:
					break;
			}
			input &= ~0x10;
		}
		if (state == 7 || state == 10)
		{
			GameObject unit = this.selectedUnit;
			unit.pointTowards(unit.x - cursor.x, ((GameObject) this.selectedUnit).y - cursor.y, 0);
		}
		// undo the move when the cursor would leave the map
		if (cursor.x < -cursor.leftExtent() || cursor.x > map.input - cursor.rightExtent()
				|| cursor.y < -cursor.topExtent() || cursor.y > map.limit - cursor.bottomExtent())
		{
			cursor.x = oldX;
			cursor.y = oldY;
		}
		cursor.refresh();
		updateCursor();
	}

	public void updateCursor()
	{
		Unit unit;
		if ((unit = unitAt(cursor)) != null)
		{
			// Bit 4 of option marks a player unit.
			if ((((GameObject) unit).option & 4) != 0)
			{
				if (state == 1 || state == 4 || state == 5)
				{
					focusedAlly = unit;
				}
				focusedEnemy = null;
			}
			else
			{
				if (state == 4)
				{
					focusedAlly = null;
				}
				focusedEnemy = unit;
			}
		}
		else
		{
			if (state == 4 || state == 18)
			{
				focusedAlly = null;
			}
			focusedEnemy = null;
		}
		if (state != 7 && state != 10 && state != 8 && state != 12)
		{
			refreshInfo();
			return;
		}
		// Frame 2 is used for the acting unit itself or a valid target, frame 0 for a reachable
		// tile, and frame 1 otherwise.
		if (cursor.overlaps(selectedUnit) && selectedUnit.canAct() || isTarget(cursor))
		{
			cursor.setFrame(2);
			return;
		}
		if (Unit.canMoveTo(cursor))
		{
			cursor.setFrame(0);
			return;
		}
		cursor.setFrame(1);
	}

	private void handleDialog()
	{
		if ((input & 0x10) != 0)
		{
			playConfirm();
			if (tutorial)
			{
				advanceTutorial();
			}
			// This assigns state directly rather than calling setState, so no entry work or
			// tutorial hook runs for nextState.
			state = nextState;
			if (BattleScreen.sequenceActive)
			{
				BattleScreen.page++;
				// Chapter 5 rolls over into chapter 6 at page 39. Chapter 6 ends the sequence at
				// page 102, but that page's message is still shown.
				if (BattleScreen.chapter == 5 && BattleScreen.page >= 39)
				{
					BattleScreen.page = 0;
					BattleScreen.chapter++;
				}
				else if (BattleScreen.chapter == 6 && BattleScreen.page >= 102)
				{
					BattleScreen.sequenceActive = false;
				}
				showMessage(BaseScreen.message(BattleScreen.chapter, BattleScreen.page), 0);
			}
		}
		input = 0;
	}

	private void handleResult()
	{
		if ((input & 1) != 0)
		{
			if (amount > 0)
			{
				amount--;
			}
		}
		else if ((input & 2) != 0)
		{
			if (canRaise)
			{
				amount++;
			}
		}
		else if ((input & 0x10) != 0)
		{
			playConfirm();
			// Except on the last level, state 32 leads to the level map; every other case restarts
			// the battle through state 2.
			if (state == 32 && BattleScreen.level < BaseScreen.levelCount - 1)
			{
				setState(38);
			}
			else
			{
				setState(2);
			}
		}
		input = 0;
	}

	/** Maps a device key code to the game's input bit flags. */
	private int mapKey(int key)
	{
		// While labels are shown, only the keypad digits 2, 4, 6, 8 and 5 are mapped, along with
		// the directions, confirm, and key -7 by state and mode; every other key maps to 0.
		if (labels != null && !labelsHidden)
		{
			switch (key)
			{
				case -7:
					if (state == 27)
					{
						return 32;
					}
					if (state != 1 && state != 25 && gameMode != 0 && state != 32 && state != 29)
					{
						break;
					}
					return 0;
				case -5:
				case 0:
				case 53:
					break;
				case -4:
				case 54:
					return 4;
				case -3:
				case 52:
					return 8;
				case -2:
				case 56:
					return 2;
				case -1:
				case 50:
					return 1;
				default:
					return 0;
			}
			return 16;
		}
		// 42 and 48 are the '*' and '0' keypad codes; 50, 52, 53, 54 and 56 are the digits 2, 4,
		// 5, 6 and 8.
		switch (key)
		{
			case -7:
				return 32;
			case -6:
				return 256;
			case -5:
			case 53:
				return 16;
			case -4:
			case 54:
				return 4;
			case -3:
			case 52:
				return 8;
			case -2:
			case 56:
				return 2;
			case -1:
			case 50:
				return 1;
			case 42:
				return 128;
			case 48:
				return 64;
			default:
				return 0;
		}
	}

	private void selectNextUnit()
	{
		Unit unit;
		if ((unit = nextInList(playerTeam.members, playerTeam.selectedUnit, false)) != null)
		{
			playerTeam.selectedUnit = unit;
			selectedUnit = unit;
			focusOn(selectedUnit, 5);
		}
	}

	private void browseNextTarget()
	{
		Unit unit;
		if ((unit = nextInList(targets, browsedUnit, true)) != null)
		{
			browsedUnit = unit;
			cursor.x = ((GameObject) unit).x;
			cursor.y = ((GameObject) unit).y;
			cursor.refresh();
			updateCursor();
			GameObject current = this.selectedUnit;
			current.pointTowards(current.x - cursor.x, ((GameObject) this.selectedUnit).y - cursor.y, 0);
		}
	}

	/** Returns the entry after the given one, wrapping around; unless any is set, only units that can act count. */
	public static Unit nextInList(Vector list, Unit current, boolean any)
	{
		int size;
		int remaining = size = list.size();
		// If current is not in the list, position stays 0, so the search starts at index 1 and
		// checks index 0 last. With size 3 and current at 1, the order is 2, 0, 1, so current
		// itself can be returned when it is the only match. An empty list returns null.
		byte position = 0;
		for (int i = 0; i < remaining; i++)
		{
			if (current == (Unit) list.elementAt(i))
			{
				position = (byte) i;
			}
		}
		while (--remaining >= 0)
		{
			if (++position >= size)
			{
				position = 0;
			}
			Unit candidate;
			if ((candidate = (Unit) list.elementAt(position)).canAct() || any)
			{
				return candidate;
			}
		}
		return null;
	}

	private static Unit unitAt(GameObject target)
	{
		Unit unit;
		if ((unit = playerTeam.findUnit(target)) == null)
		{
			unit = enemyTeam.findUnit(target);
		}
		return unit;
	}

	public void setState(int newState)
	{
		switch (newState)
		{
			// Cases that call setState again and return never assign newState themselves; the
			// tutorial hooks run only in the inner call.
			case 2:
				enemyTeam.resetTeam();
				playerTeam.resetTeam();
				setState(3);
				return;
			case 3:
				focusedAlly = null;
				if (playerTeam.selectNext(true))
				{
					this.selectedUnit = playerTeam.selectedUnit;
					focusOn(this.selectedUnit, 5);
					refreshInfo();
					return;
				}
				nextState = 17;
				setState(24);
				return;
			case 5:
				// A pending script opens the dialog state first and leaves nextState at 5, so the
				// unit menu appears once the dialog is confirmed.
				if (pendingScript >= 0)
				{
					startScript(pendingScript, (short) 0, (short) 0);
					pendingScript = -1;
					newState = 1;
					nextState = 5;
				}
				option = this.selectedUnit.lastOption;
				break;
			case 6:
				menuIndex = 0;
				break;
			case 7:
			{
				Unit unit = this.selectedUnit;
				unit.showRange(unit.position(), 14);
				break;
			}
			case 9:
			{
				browsedUnit = null;
				this.selectedUnit.beginTargeting();
				setState(10);
				browseNextTarget();
				return;
			}
			case 15:
				if (this.selectedUnit.canAct())
				{
					setState(5);
					return;
				}
				this.selectedUnit.endAction();
				nextState = 17;
				setState(24);
				return;
			case 16:
				focusedAlly = menuUnit;
				menuIndex = 0;
				break;
			// Enemy units act first. When none is left, control returns to any player unit still
			// selectable. Only when both teams are idle does the round end in state 19; otherwise
			// state is left unchanged.
			case 17:
				focusedAlly = null;
				if (enemyTeam.selectNext(true))
				{
					aiDone = false;
					aiStep = 0;
					focusedEnemy = actingUnit = enemyTeam.selectedUnit;
					focusOn(actingUnit, 18);
					return;
				}
				if (playerTeam.selectNext(false))
				{
					nextState = 3;
					setState(24);
					return;
				}
				if (teamsIdle())
				{
					setState(19);
				}
				return;
			case 19:
				// round is raised before checkTurnEnd compares it with maxRounds.
				round++;
				playerTeam.startTurn();
				enemyTeam.startTurn();
				scroll = 0;
				if (victoryMode == 2)
				{
					turn = 0;
				}
				break;
			case 22:
				scroll = 0;
				break;
			case 33:
				showMessage(enemyTeam.data, 33);
				break;
			case 37:
				((GameObject) playerTeam.unitByIndex(selectedIndex)).setFrame(1);
				break;
			case 38:
				showLevelMap();
				break;
			default:
				break;
		}
		state = newState;
		if (tutorial)
		{
			switch (state)
			{
				case 5:
					if (tutorialStep != 11 && tutorialStep != 17 && (tutorialStep != 20 || round != 2) && (tutorialStep != 24 || round != 3)
							&& tutorialStep != 48 && tutorialStep != 30 && tutorialStep != 32 && tutorialStep != 34 && tutorialStep != 38
							&& tutorialStep != 40)
					{
						break;
					}
					advanceTutorial();
					return;
				case 6:
					if (tutorialStep == 13)
					{
						advanceTutorial();
						return;
					}
					break;
				case 7:
					if (tutorialStep == 3)
					{
						advanceTutorial();
						return;
					}
					break;
				case 10:
					if (tutorialStep != 15 && tutorialStep != 33)
					{
						break;
					}
					advanceTutorial();
					return;
				case 16:
					if (tutorialStep == 60)
					{
						advanceTutorial();
					}
					break;
				case 18:
					if (tutorialStep != 6 && tutorialStep != 45)
					{
						break;
					}
					advanceTutorial();
					return;
				default:
					break;
			}
		}
	}

	private static boolean teamsIdle()
	{
		if (playerTeam.isIdle() && enemyTeam.isIdle())
		{
			return true;
		}
		return false;
	}
}
