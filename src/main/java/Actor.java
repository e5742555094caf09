import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Acts as a list page, as a unit group, and as the shared player listener. Static fields hold the
 * single current sound.
 */
public class Actor
  implements PlayerListener
{
    public static int tileSize = 20;
    public int index;
    public int anchor;
    public byte[] mapData;
    public int mapWidth;

	public int variant;
    public byte[] tileFlags;
    public byte[] data;

	public int orientation;
  public int activeSlot;
  public int posX;
  public int posY;
  public int viewX;
    public int[] frameEnds;
    public Image image;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static int tilesPerRow;

	public int dY;

	public int boundsLeft;
  public int selectedIndex;
    public int clampX;
  public int clampY;
  public int lifetime;
  public int age;

    public int range;
    public byte code;
  public short unitCount;
    public short removedCount;
	public short				column;
    public Unit selectedUnit;
  public Vector items;
    public Vector ordered;
    public boolean active;
	public boolean splitEnabled;
	public boolean				initialized;
	public short				row;
  public boolean needsUpdate;
	public boolean ready;
    public boolean canAct;
    public boolean halted;
    /** Set when the restored state was saved without the sticky flag. */
	public boolean				marked;
    public boolean canRecover;

    public boolean levelCompleted;
    public Actor[] frontUnits;
    public Actor[] attackers;
    public Actor[] decor;
    public Vector eventQueue;
  public short childCount;
    public short attackerCount;
    public short lastSlot;
    public boolean acted;
    public static Vector queue = new Vector();
  public static Actor[] matchList;
	public static Unit			menuUnit;
	public static Unit			menuOwner;
    public static final Actor listener = new Actor((byte) 0);
  public static boolean muted;
  public static boolean showBars;
  public static Object[] soundData;
    public static final String[] mediaTypes;
  public static Player currentPlayer;
  public static int currentSound;
    public static MainCanvas game;
  public DrawItem confirmItem;
  public DrawItem backItem;
  public DrawItem childLink;
  public DrawItem rightItem;
  public DrawItem focusItem;
  public static Actor[] allNodes;
    public byte kind;
	public byte battleMode;
	public byte					menuIndex;
	public byte hitCount;
  public byte extraBits;
  public byte cost;
  public byte extra;
  public byte level;
	public Actor primary;
    public Actor target;
	public Actor defaultUnit;
    public static Image[] images;

	/**
	 * The low 7 bits give how many consecutive image slots, starting at this index, hold variants
	 * of one image.
	 */
	public static byte[] imageCounts;

	public static boolean[] managedImages;

	public static int[] imageRefs;

	public short[][] sequences;
    public short[] path;
	public int					id;

	public int spriteId;
    public byte[][] frames;
	public int					scroll;
    public int panelHeight;
  public int currentSequence;
	public long partMask;

	public static Vector spriteRequests;

	public static byte[] tiles;

	public static Actor[] sprites;

	public static int[] spriteRefs;

	public static byte[] imageData;

	public static int drawCount;

	public static int drawStart;

	public static Actor[] drawList;
  public static Graphics graphics;
	public LoadingScreen			screen;
    public static int counter;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;

	public static int marginY;
    public static Actor lastSelected;
    public static Random random;
    public String[] messageLines;

	public static short[][] scripts;
    /** The level's script slots (level options 2, 4, 5 and 9): start, win, lose, and tutorial step 61. */
    public static int startScript;
	public static int			pendingScript;
    public static int failScript;

	public static int extraScript;

	public static int originX;
  public static int originY;
  public static int viewStep;
	public static int			gameMode;
	public static Actor	playerTeam;
	public static Actor	enemyTeam;
	public Unit					focusedAlly;
    public Unit currentSkill;
  public static Unit attackerUnit;
    public static Actor hero;
	public static Actor	cursor;
    public static Actor focus;
	public static Actor	map;
  public static int[] layoutData;
    public int moves;
	public int maxRounds;
	public static int			state;
	public int					nextState;
	public static int			turn;
	public Unit					browsedUnit;
	public static boolean		menuRequested;
    public static int shakeTime;
    public static int flashTime;
    public String[] infoLines;
	public int offsetX;
	public static long			nextMoveTime;
    public int subState;
  public int prevState;
  public Node nodeFound;
  public boolean escaping;
  public static int[] particles;
	public static boolean		tutorial;
  public static int tutorialStep;

    /** The number of font sets. */
    public static int fontCount;
    public static Image[] fontImages;

    /** The number of font sets sharing each loaded set. */
    public static byte[] shareCounts;

    /** First character of the upper case range. */
    public static int upperStart;

    /** Last character of the upper case range. */
    public static int upperEnd;

    /** First character of the lower case range. */
    public static int lowerStart;
	public static int			lowerEnd;
  public static int upperRange;
  public static int lowerRange;

    /** Sum of both spans. */
    public static int alphaCount;

    /** Extended characters. */
    public static char[] sourceChars;
    public static char[] charBuffer;
  public static byte[] charBytes;

    /** Symbol characters of each font set. */
    public static char[][] glyphChars;

    public static byte[] baseline;

    /** Line height of each font set. */
    public static byte[] advances;
  public static byte[] accentShiftX;

    /** Vertical accent offset over lower case glyphs. */
    public static byte[] lowerAccentShiftY;

    /** Vertical accent offset over other glyphs. */
    public static byte[] accentShiftY;

    /** Glyph regions of each font set, five bytes per glyph. */
    public static byte[][] glyphData;

    /** Whether a font set only holds upper case letters. */
    public static boolean[] upperOnly;
  public static boolean[] visited;

	public static byte[] spaceWidths;
  public static byte[] charSpacing;

    /** Name of the loaded font resource. */
    public static String fontName;

    /** Buffer used to draw strings. */
    public static char[] textBuffer;


  private void addToGroup(Actor actor, int pendingIndex, boolean restricted)
  {
    byte actorCode = actor.code;
    // no room left in both groups together
    if (index <= childCount + attackerCount) {
      return;
    }
    // A type-one actor is never tried as an attacker, even when frontUnits is full. A code
    // already present in the target group is rejected.
    if ((actor.isTypeOne()) && (childCount < frontUnits.length))
    {
      if ((isAllowed(actorCode, restricted)) && (!hasChild(actorCode)))
      {
        frontUnits[(childCount++)] = actor;
        removeUnit(pendingIndex);
        return;
      }
    }
    else if ((actor.isKindTwo()) && (attackerCount < attackers.length) && (isAllowed(actorCode, restricted)) && (!hasAttacker(actorCode)))
    {
      attackers[(attackerCount++)] = actor;
      removeUnit(pendingIndex);
    }
  }

  public void refreshGroups()
  {
    for (int i = 0; i < childCount; i++)
    {
      frontUnits[i].preload();
    }
    for (int i = 0; i < attackerCount; i++)
    {
      attackers[i].preload();
    }
  }

  private boolean isAllowed(byte code, boolean restricted)
  {
    // With restricted set, a code must be listed in tileFlags, or tileFlags must be null. A
    // code listed in data is always refused.
    if (((!isPermitted(code)) && (restricted)) || 
      (isRefused(code))) {
      return false;
    }
    return true;
  }

  private boolean isPermitted(byte code)
  {
    if (tileFlags != null)
    {
      for (int i = 0; i < tileFlags.length; i++)
      {
        if (tileFlags[i] == code) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  private boolean isRefused(byte code)
  {
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] == code) {
          return true;
        }
      }
    }
    return false;
  }

  public Actor[] findMatches(Actor actor, short energy, byte mask)
  {
    if (actor.isBlocked()) {
      return null;
    }
    int matchCount = 0;
    Actor[] matches = new Actor[attackerCount];
    for (int i = 0; i < attackerCount; i++)
    {
      // menuIndex works as a bit mask, so at least one bit must be shared, and the value for
      // this mask must not exceed energy.
      if (((attackers[i].menuIndex & actor.menuIndex) != 0) && 
        (attackers[i].computeValue(mask) <= energy)) {
        matches[(matchCount++)] = attackers[i];
      }
    }
    // The static matchList is overwritten on every call that gets past the special check. It becomes
    // null when nothing matches, and it is the untrimmed array when every attacker matches.
    matchList = null;
    if (matchCount > 0)
    {
      if (matchCount < attackerCount)
      {
        matchList = new Actor[matchCount];
        System.arraycopy(matches, 0, matchList, 0, matchCount);
      }
      else
      {
        matchList = matches;
      }
    }
    return matchList;
  }

  public void layout(int x, int y, int marginX, int marginY)
  {
    for (int i = 0; i < unitCount; i++)
    {
      getChild(i).arrange(x, y, marginX, marginY);
    }
  }

  public static boolean isTarget(Actor actor)
  {
    for (int i = 0; i < queue.size(); i++) {
      if (actor.sameCell((Actor)queue.elementAt(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean canRetaliate(Actor actor)
  {
    Unit unit = findTarget(actor);
    if (unit == null) {
      return false;
    }
    return unit.canAttack(actor);
  }

  public Unit findTarget(Actor actor)
  {
    short bestEnergy = -1;
    Unit res = null;
    for (int j = 0; j < unitCount; j++)
    {
      Unit cur = getChild(j);
      if (actor.code == 14)
      {
        // only the unit with team 0 is considered for this code
        if (cur.classCode == 0)
        {
          // For code 14 the search stops at the first team 0 unit, even when it cannot reach.
          if (cur.canReach(actor)) {
            res = cur;
          }
          break;
        }
      }
      else
      {
        // Starting from -1 lets energy 0 qualify. The strict comparison keeps the earlier unit on
        // ties.
        if (cur.energy > bestEnergy)
        {
          if (cur.canReach(actor))
          {
            bestEnergy = cur.energy;
            res = cur;
          }
        }
      }
    }
    if (res != null)
    {
      selectedUnit = res;
      addUnique(res);
    }
    return res;
  }

  public Unit nearestTo(Unit unit)
  {
    // Ties keep the first unit. A unit in this list finds itself at distance 0, and the result is
    // null when unitCount is 0.
    int bestDistance = Integer.MAX_VALUE;
    Unit res = null;
    for (int i = 0; i < unitCount; i++)
    {
      Unit cur = getChild(i);
      int distance;
      if ((distance = Unit.manhattan(cur.posX, cur.posY, unit.posX, unit.posY)) < bestDistance)
      {
        bestDistance = distance;
        res = cur;
      }
    }
    return res;
  }

  public Actor itemAt(byte index)
  {
    return frontUnits[index];
  }

  public Unit getChild(int i)
  {
    return (Unit)items.elementAt(i);
  }

  public Unit unitByClass(byte code)
  {
    Unit u = null;
    for (int i = 0; i < unitCount; i++)
    {
      // If no team matches, this returns the last unit checked. It returns null only when there
      // are no units.
      u = (Unit)items.elementAt(i);
      if (u.classCode == code) {
        break;
      }
    }
    return u;
  }

  public void activate(boolean grow)
  {
    // Slots are refreshed even when grow is false. needsUpdate comes from a kind 3 decor.
    short gain = refreshSlots();
    if (grow)
    {
      for (int i = 0; i < unitCount; i++)
      {
        Unit u;
        (u = getChild(i)).growEnergy(gain);
        if (needsUpdate) {
          u.growHp();
        }
      }
    }
  }

  private short refreshSlots()
  {
    needsUpdate = false;
    ready = false;
    canAct = false;
    halted = false;
    marked = false;
    canRecover = false;
    // Runs from the end, so removing entry i leaves the lower indices still to visit in place.
    // Kind 0 moves to eventQueue, kinds 3 and up go to the three decor slots only while flag 8 is
    // clear, and anything else stays pending.
    for (int i = column - 1; i >= 0; i--)
    {
      Actor item;
      if ((item = getPending(i)).kind == 0)
      {
        eventQueue.addElement(item);
        removeUnit(i);
      }
      else if ((MainCanvas.isFlagSet(8) == 0) && (item.kind >= 3))
      {
        if (lastSlot < 3)
        {
          addByType(item, 2);
          removeUnit(i);
        }
        else if ((item.kind == 4) || (item.kind == 6))
        {
          // replace the first slot that does not hold kind 4 or 6
          for (int j = 0; j < 3; j++) {
            if ((decor[j].kind != 4) && (decor[j].kind != 6))
            {
              // The slot's current occupant goes back through addUnit before it is overwritten. If
              // all three slots hold kind 4 or 6, the item stays pending.
              addUnit(decor[j].code, false);
              decor[j] = item;
              removeUnit(i);
              break;
            }
          }
        }
      }
    }
    // Flags were cleared at the top, so after this loop they reflect only the decor slots filled
    // now. Kind 6 sets both halted and completed.
    short res = sumRanks();
    for (int i = 0; i < lastSlot; i++)
    {
      if (decor[i].kind == 3) {
        needsUpdate = true;
      } else if (decor[i].kind == 4) {
        ready = true;
      } else if (decor[i].kind == 5) {
        canAct = true;
      } else if (decor[i].kind == 6) {
        halted = true;marked = true;
      } else if (decor[i].kind == 7) {
        canRecover = true;
      }
    }
    // index is the combined capacity that addToGroup checks against childCount plus attackerCount,
    // so a kind 5 decor raises it from 8 to 9.
    if (canAct) {
      index = 9;
    } else {
      index = 8;
    }
    return res;
  }

  private short sumRanks()
  {
    short total = 0;
    for (int i = 0; i < eventQueue.size(); i++) {
      // The total is cast to short on every step, so it wraps past 32767.
      total = (short)(total + ((Actor)eventQueue.elementAt(i)).getValue());
    }
    return total;
  }

  public void markAllDirty()
  {
    for (int i = 0; i < unitCount; i++) {
      getChild(i).needsUpdate = true;
    }
  }

  public boolean isBusy()
  {
    if (!active) {
      return false;
    }
    active = false;
    // One-shot: active is cleared first, so only one call per activation can return true, with
    // values 0 to 69 out of 100.
    if (randomBelow(100) < 70) {
      return true;
    }
    return false;
  }

  private Actor getPending(int i)
  {
    return (Actor)ordered.elementAt(i);
  }

  public boolean allChildrenDone()
  {
    for (int i = 0; i < unitCount; i++)
    {
      Unit u;
      (u = getChild(i)).tryAutoAttack();
      // Stops at the first busy child, so later children get no tryAutoAttack call in this pass.
      if ((u.panelHeight >= 4) || (u.damageTicks > 0) || (u.finished)) {
        return false;
      }
    }
    return true;
  }

  public void saveState(DataOutputStream dos)
  {
    try
    {
      // The write order must match loadState field for field.
      dos.writeShort(childCount);
      for (int i = 0; i < childCount; i++) {
        dos.writeByte(frontUnits[i].code);
      }
      dos.writeShort(attackerCount);
      for (int i = 0; i < attackerCount; i++) {
        dos.writeByte(attackers[i].code);
      }
      dos.writeShort(lastSlot);
      for (int i = 0; i < lastSlot; i++) {
        dos.writeByte(decor[i].code);
      }
      dos.writeShort(eventQueue.size());
      for (int i = 0; i < eventQueue.size(); i++) {
        dos.writeByte(((Actor)eventQueue.elementAt(i)).code);
      }
      dos.writeShort(column);
      for (int i = 0; i < column; i++) {
        dos.writeByte(getPending(i).code);
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  public void loadState(DataInputStream dis, boolean flag)
  {
    try
    {
      // Counts from the stream are not checked against the array lengths, so they must fit the
      // arrays.
      childCount = dis.readShort();
      for (int i = 0; i < childCount; i++) {
        frontUnits[i] = getById(dis.readByte());
      }
      attackerCount = dis.readShort();
      for (int i = 0; i < attackerCount; i++) {
        attackers[i] = getById(dis.readByte());
      }
      lastSlot = dis.readShort();
      for (int i = 0; i < lastSlot; i++) {
        decor[i] = getById(dis.readByte());
      }
      short n = dis.readShort();
      for (int i = 0; i < n; i++)
      {
        Actor item = getById(dis.readByte());
        // Appends to eventQueue without clearing it first.
        eventQueue.addElement(item);
      }
      readUnits(dis, flag);
      // column is taken from ordered after readUnits rather than read from the stream.
      column = ((short)ordered.size());
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  public void saveChildren(DataOutputStream dos)
  {
    try
    {
      // The order must match loadChildren.
      dos.writeBoolean(active);
      dos.writeBoolean(splitEnabled);
      dos.writeBoolean(initialized);
      dos.writeShort(row);
      dos.writeBoolean(acted);
      dos.writeShort(unitCount);
      for (int i = 0; i < unitCount; i++) {
        getChild(i).save(dos);
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  public void loadChildren(DataInputStream dis)
  {
    try
    {
      active = dis.readBoolean();
      splitEnabled = dis.readBoolean();
      initialized = dis.readBoolean();
      row = dis.readShort();
      acted = dis.readBoolean();
      short count = dis.readShort();
      for (int i = 0; i < count; i++) {
        add(new Unit(dis));
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  public Actor(byte b) {}

  public static void stopSound()
  {
    if ((currentSound >= 0) && (currentPlayer != null))
    {
      try
      {
        // Each release step has its own try, so a failing stop still lets deallocate and close
        // run.
        currentPlayer.stop();
      }
      catch (Exception ignored) {}
      try
      {
        currentPlayer.deallocate();
      }
      catch (Exception ignored) {}
      try
      {
        currentPlayer.close();
      }
      catch (Exception ignored) {}
      currentPlayer = null;
    }
    // Reset even when no player existed, so playSound never sees a stale id.
    currentSound = -1;
  }

  public static void playSound(int id)
  {
    // Sound is off when both low bits of the flags are clear.
    if ((MainCanvas.flags & 0x3) == 0) {
      return;
    }
    if (muted || MainCanvas.soundOff) {
      return;
    }
    try
    {
      if ((soundData != null) && (id >= 0) && (id < soundData.length) && (soundData[id] != null))
      {
        if ((currentSound >= 0) && (currentPlayer != null))
        {
          // Sounds 0 and 1 loop, so an already running one keeps playing (400 is the started
          // state of a player). Any other player, finished or not, is released.
          if ((currentPlayer.getState() == 400) && (currentSound == id) && ((id == 0) || (id == 1))) {
            return;
          }
          stopSound();
        }
        if ((soundData[id] instanceof byte[]))
        {
          // the last byte selects the mime type, the rest is the clip
          byte[] clip = (byte[])soundData[id];
          // The trailing byte is left out of the stream. It is the extra byte loadSounds reads
          // after each clip's stated length.
          InputStream stream = new ByteArrayInputStream(clip, 0, clip.length - 1);
          Player player = null;
          try
          {
            player = Manager.createPlayer(stream, "audio/" + mediaTypes[clip[(clip.length - 1)]]);
            player.realize();
            player.prefetch();
            player.addPlayerListener(listener);
            // A loop count of -1 repeats until stopped.
            player.setLoopCount(id == 1 ? -1 : id == 0 ? -1 : 1);
            player.start();
            currentSound = id;
            currentPlayer = player;
          }
          catch (Exception e)
          {
            try
            {
              player.close();
            }
            catch (Exception closeError) {}
          }
          finally
          {
            try
            {
              stream.close();
            }
            catch (IOException ignored) {}
          }
        }
        else
        {
          short[] tone = (short[])soundData[id];
          try
          {
            Manager.playTone(tone[0], tone[1], tone[2]);
          }
          catch (Exception e) {}
        }
      }
      else if ((id == 1) && (currentSound >= 0))
      {
        stopSound();
      }
    }
    catch (Exception e) {}
  }

  public static void loadSounds(DataInputStream dis)
  {
    try
    {
      int count = 17;
      soundData = new Object[count];
      int size = dis.readShort();
      // each entry: a type, its data, then the sound ids that share it
      while (size-- > 0) {
        try
        {
          Object sound;
          switch (dis.readByte())
          {
          case 4: 
            // One byte past the stated length is read to hold the mime type index that playSound
            // reads.
            byte[] clip = new byte[dis.readShort() + 1];
            dis.readFully(clip);
            sound = clip;
            break;
          case 5: 
            short[] tone = new short[3];
            tone[0] = dis.readByte();
            tone[1] = dis.readShort();
            tone[2] = dis.readByte();
            sound = tone;
            break;
          default: 
            // An unknown entry type ends loading, and the remaining entries are not read.
            return;
          }
          int idCount = dis.readShort();
          while (idCount-- > 0) {
            // Several ids may share one object. An id of 17 or more throws, and the inner catch
            // drops the rest of that entry.
            soundData[dis.readByte()] = sound;
          }
          // This trailing value is read and discarded.
          dis.readShort();
        }
        catch (Exception e) {}
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Player events are ignored. The static listener instance is registered on each player.
   */
  public void playerUpdate(Player player, String event, Object eventData) {}

  public Actor(int width, int height, DrawItem linkItem, DrawItem sideItem)
  {
    boundsLeft = -1;
    selectedIndex = -1;
    lifetime = 17;
    childLink = linkItem;
    rightItem = sideItem;
    mapWidth = 5;
    variant = 2;
    // Leaves 5 pixels on each side. With height 300 and no side items, initLayout gives viewX
    // 300 - 2 - 0 - 0 - 12 = 286.
    orientation = (width - 5 - 5);
    activeSlot = height;
    items = new Vector();
    initLayout();
  }

  private void initLayout()
  {
    if (childLink == null) {
      posX = 0;
    } else {
      posX = (0 + childLink.getHeight() + 5);
    }
    if (posY == 0)
    {
      if (rightItem == null)
      {
        posY = 0;
      }
      else
      {
        posY = (rightItem.getHeight() + 2 + 2);
      }
    }
    // posY is computed only while it is still 0, so a preset value is kept.
    viewX = (activeSlot - variant - posX - posY);
    viewX -= 12;
  }

  public DrawItem addItem(int type, int textIndex, Object value)
  {
    DrawItem di = new DrawItem(type, textIndex, value);
    items.addElement(di);
    return di;
  }

  public void addItemAt(DrawItem item, int actionId)
  {
    item.actionId = actionId;
    addEntry(item);
  }

  private void addEntry(DrawItem item)
  {
    items.addElement(item);
  }

  public DrawItem addLabel(int kind, Object content, boolean paged)
  {
    if ((kind == 3) && (content != null))
    {
      if ((content instanceof String))
      {
        String text = (String)content;
        int start = 0;
        int end;
        // With paged set, '|' is looked for only when no newline is left.
        if ((end = text.indexOf("\n")) < 0)
        {
          end = text.length();
          if ((paged) && ((end = text.indexOf("|")) < 0)) {
            end = text.length();
          }
        }
        // Text starting with a newline, or an empty string, is added as a single unwrapped item.
        if (end == 0)
        {
          items.addElement(new DrawItem(2, null, text));
        }
        else
        {
          for (;;) {
            if (start >= text.length()) break;
            String[] lines = wrapText(text.substring(start, end), orientation, 0);
            for (int j = 0; j < lines.length; j++)
            {
              DrawItem item;
              (item = new DrawItem(2, null, lines[j])).y = 3;
              items.addElement(item);
            }
            start = end + 1;
            if ((end = text.indexOf("\n", start)) < 0)
            {
              end = text.length();
              if ((paged) && ((end = text.indexOf("|", start)) < 0)) {
                end = text.length();
              }
            }
          }
        }
      }
      else
      {
        int len = ((String[])content).length;
        for (int i = 0; i < len; i++) {
          addLabel(3, ((String[])content)[i], paged);
        }
      }
      return null;
    }
    DrawItem item = new DrawItem(kind, null, content);
    items.addElement(item);
    return item;
  }

  public static String[] wrapText(String text, int width, int fontIndex)
  {
    // '|' always breaks a line here, whether or not the caller paged.
    text = text.replace('|', '\n');
    Vector lines = new Vector();
    int start = 0;
    int index = 0;
    while ((index = text.indexOf("\n", start)) != -1)
    {
      wrapLine(lines, text.substring(start, index), width, fontIndex);
      start = index + 1;
    }
    wrapLine(lines, text.substring(start), width, fontIndex);
    String[] arr = new String[lines.size()];
    lines.copyInto(arr);
    return arr;
  }

  private static void wrapLine(Vector lines, String text, int width, int fontIndex)
  {
    if (stringWidth(fontIndex, text) > width)
    {
      int start = 0;
      int prev = 1;
      int cur = 1;
      // advance word by word, breaking before the word that overflows
      while (start < cur)
      {
        // When the span overflows, prev steps back one character at a time until the prefix fits.
        // A word wider than the whole width is split mid-word.
        if (stringWidth(fontIndex, text.substring(start, cur)) >= width)
        {
          for (;;)
          {
            if (stringWidth(fontIndex, text.substring(start, prev)) < width) break;
            prev--;
          }
          // A break on a space drops that space from the line.
          if (text.charAt(prev) == ' ')
          {
            lines.addElement(text.substring(start, prev));
          }
          else
          {
            lines.addElement(text.substring(start, prev + 1));
          }
          start = prev + 1;
        }
        else if (cur == text.length())
        {
          lines.addElement(text.substring(start, cur));
          return;
        }
        prev = cur;
        if ((cur = text.indexOf(' ', cur + 1)) == -1) {
          cur = text.length();
        }
      }
    }
    else
    {
      lines.addElement(text);
    }
  }

  public void onKey(int keyCode)
  {
    DrawItem pressedItem = null;

    if ((keyCode == -2) || (keyCode == Canvas.KEY_NUM8))
    {
      moveFocus(false);
      game.requestRepaint();
    }
    else if ((keyCode == -1) || (keyCode == Canvas.KEY_NUM2))
    {
      moveFocus(true);
      game.requestRepaint();
    }
    else if ((focusItem != null) && ((focusItem.type == 0) || (focusItem.type == 1)))
    {
      // Choice items cycle through their values. Left and right on an item with no choices do not
      // activate it.
      if ((keyCode == -3) || (keyCode == -4) || (keyCode == 0) || (keyCode == -6) || (keyCode == -5) || (keyCode == Canvas.KEY_NUM5))
      {
        pressedItem = focusItem;
        if ((focusItem.value instanceof Object[]) && (focusItem.type == 0))
        {
          // left steps back through the choices, the other keys forward, wrapping around
          if (keyCode == -3)
          {
            if (--focusItem.index < 0) {
              focusItem.index = (((Object[])focusItem.value).length - 1);
            }
          }
          else if (++focusItem.index == ((Object[])focusItem.value).length)
          {
            focusItem.index = 0;
          }
        }
        else if ((focusItem.indices != null) && (focusItem.indices.length > 1) && (focusItem.type == 0))
        {
          if (keyCode == -3)
          {
            if (--focusItem.index < 0) {
              focusItem.index = (focusItem.indices.length - 1);
            }
          }
          else if (++focusItem.index >= focusItem.indices.length)
          {
            focusItem.index = 0;
          }
        }
        else if ((keyCode == -3) || (keyCode == -4))
        {
          // This stops a plain item from being activated by sideways keys.
          pressedItem = null;
        }
      }
      game.requestRepaint();
    }

    if ((pressedItem == null) && ((keyCode == -6) || (keyCode == -5) || (keyCode == 0)) && (confirmItem != null)) {
      pressedItem = confirmItem;
    }

    // A fixed focus item blocks the close action.
    if ((pressedItem == null) && (keyCode == -7) && (backItem != null) && ((focusItem == null) || (!focusItem.selected))) {
      pressedItem = backItem;
    }
    // A type 10 item switches pages and plays no click sound.
    if ((pressedItem != null) && (pressedItem.type == 10))
    {
      game.handleAction(pressedItem, this);
      game.setPage((Actor)pressedItem.value);
      pressedItem = null;
    }

    if (pressedItem != null)
    {
      game.handleAction(pressedItem, this);
      playSound(16);
    }
  }

  private void moveFocus(boolean isUp)
  {
    DrawItem oldFocus = focusItem;
    if (isUp)
    {
      // The selection may sit one row above the window. The scroll loop below then pulls the
      // window up row by row.
      int minIdx = Math.max(0, clampX - 1);
      // at the top: wrap to the last item
      if ((selectedIndex == minIdx) && ((anchor & 0x1) == 0))
      {
        // Wrapping happens only when cursor bit 0 is clear.
        selectedIndex = (items.size() - 1);
        focusItem = ((DrawItem)items.elementAt(selectedIndex));
        clampX = (items.size() - clampY);
        computeVisibleCount();
        return;
      }
      while (selectedIndex > minIdx)
      {
        selectedIndex -= 1;
        if (((DrawItem)items.elementAt(selectedIndex)).isInteractive()) {
          break;
        }
      }
      while (selectedIndex < clampX)
      {
        clampX -= 1;
        computeVisibleCount();
      }
    }
    else
    {
      // If the selection is already past the last reachable row, nothing changes.
      int max = Math.min(items.size() - 1, clampX + clampY);
      if (selectedIndex > max) {
        return;
      }
      // at the bottom: wrap to the first item
      if ((selectedIndex == max) && ((anchor & 0x1) == 0))
      {
        selectedIndex = 0;
        focusItem = ((DrawItem)items.elementAt(selectedIndex));
        clampX = 0;
        computeVisibleCount();
        return;
      }
      while (selectedIndex < max)
      {
        selectedIndex += 1;
        if (((DrawItem)items.elementAt(selectedIndex)).isInteractive()) {
          break;
        }
      }
      // The window scrolls one row at a time, recounting the visible rows after each step.
      while (selectedIndex >= clampX + clampY)
      {
        clampX += 1;
        computeVisibleCount();
      }
    }
    focusItem = ((DrawItem)items.elementAt(selectedIndex));
    updateBounds();
    // The click sounds only when focus moves between two different interactive items.
    if ((oldFocus != null) && (oldFocus.isInteractive()) && (focusItem != oldFocus) && (focusItem.isInteractive())) {
      playSound(15);
    }
  }


	public Actor() {
		activeSlot = -1;
		clampX = 200;
		clampY = 5;
		lifetime = -1;
		active = true;
		currentSequence = 100;
		panelHeight = -1;
		partMask = -1L;
		splitEnabled = true;
	}

	/**
	 * Works out the two bottom-corner icons. -1 means the icon is not drawn. When there is a focus
	 * item, confirmItem's code is tried first. If confirmItem gives no frame, the focus item's kind
	 * decides instead.
	 */
	public void updateBounds() {
		dY  = -1;
		boundsLeft = -1;

		if (focusItem != null) {
			if (confirmItem != null) {
				dY = codeToValue(confirmItem.indices[0]);
			}
			if (dY == -1) {
				if (focusItem.type == 0) {
					if (((focusItem.value instanceof String) ||
						(focusItem.value instanceof DrawItem) ||
						(focusItem.indices != null)) && (focusItem.captionIndex == -1)) {

						dY = 0;
					} else {
						dY = 1;
					}
				} else if (focusItem.type == 1) {
					dY = 0;
				}
			}
		}
		if ((dY == -1) && (confirmItem != null)) {
			dY = codeToValue(confirmItem.indices[0]);
		}
		if ((boundsLeft == -1) && (backItem != null)) {
			boundsLeft = codeToValue(backItem.indices[0]);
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
		int vh = this.viewX;

		for (i = clampX; i < sz; i++) {
			cumSum += ((DrawItem) items.elementAt(i)).getHeight();

			if (cumSum > vh) {
				break;
			}
		}
		clampY = i - clampX;
	}

	/**
	 * Scrolls back to the first item and lays out again before counting what fits. Focus goes to
	 * the first interactive item among the visible ones. If none is interactive, selectedIndex
	 * ends at visible and focusItem is not reassigned.
	 */
	public void refresh() {
		clampX = 0;
		initLayout();
		computeVisibleCount();

		int visible = clampY;
		int len = items.size();

		visible = Math.min(visible, len);

		for (selectedIndex = 0; selectedIndex < visible; selectedIndex += 1) {
			if (((DrawItem) items.elementAt(selectedIndex)).isInteractive()) {
				focusItem = (DrawItem) items.elementAt(selectedIndex);

				break;
			}
		}
		updateBounds();
	}

	public void layout() {
		// Shown again or retexted: the geometry is recomputed and the selection kept.
		initLayout();
		computeVisibleCount();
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
		int midX    = MainCanvas.screenWidth >> 1;
		int savedTX = g.getTranslateX();
		int savedTY = g.getTranslateY();

		// Item positions are relative to this translation. savedTX and savedTY keep the caller's
		// origin for the scroll arrows.
		g.translate(mapWidth, variant);

		if (childLink != null) {
			g.translate(midX - mapWidth, 0);
			childLink.paint(g, 17);
			// Net vertical shift after the left item is posX.
			g.translate(-(midX - mapWidth), posX);
		}
		if (rightItem != null) {
			g.translate(midX - mapWidth, 2);
			rightItem.paint(g, 17);
			// The translations of 2 and posY - 2 add up to posY, the same shift as when there is
			// no right item.
			g.translate(-(midX - mapWidth), posY - 2);
		} else if (posY != 0) {
			g.translate(0, posY);
		}
		if (dY != -1) {
			// Subtracting the current translation turns these into screen coordinates, so the
			// icons stay in the bottom corners whatever the offsets are.
			GMIDlet.drawFrame(GMIDlet.images[45], -g.getTranslateX() + 1, -g.getTranslateY() + MainCanvas.screenHeight - 1 - 12, 7, 1, dY, 0);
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
			int   scrollY  = activeSlot - scrollFH;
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
			boolean    selected = false;

			if ((focusItem != null) && (item == focusItem)) {
				// Only a focused item of kind 0, 1 or 7 gets the selection flag.
				if ((focusItem.type == 0) || (focusItem.type == 1) || (focusItem.type == 7)) {
					selected = true;
				} else {
					selected = false;
				}
			}
			if ((item.type == 0) || (item.type == 1)) {
				if (k == selectedIndex) {
					item.font = 1;
				} else {
					item.font = 0;
				}
			}

			int drawH = item.getHeight();

			cumSum += drawH;

			if (cumSum > viewX) {
				return;
			}
			// Each item starts with a wide clip from the screen origin.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), 1024, 1024);
			MainCanvas.instance.drawSelection(g, lifetime, this, item, selected);
			item.paint(g, lifetime);
			g.translate(0, drawH);
		}
	}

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
		this.menuIndex      = d.readByte();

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
					this.escaping = d.readBoolean();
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

	/**
	 * Bubble sort of allNodes by ascending code, in place. After each pass the largest remaining
	 * code sits at the end, so the pass shrinks by one. An empty array ends after one pass.
	 */
	public static void sortNodes() {
		int  end = allNodes.length;
		boolean swapped;
		do {
			swapped = false;
			end -= 1;
			for (int i = 0; i < end; i += 1) {
				if (allNodes[i].code > allNodes[i + 1].code) {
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
	public void preload() {
		loadTemplate(this.battleMode);
		refreshCache();
		this.primary = new Actor(sprites[this.battleMode]);
		this.primary.marked = true;
		if (this.kind != 2) {
			this.target = new Actor(this.primary);
			this.target.marked = true;
			if (this.splitEnabled) {
				this.defaultUnit = new Actor(this.target);
				this.defaultUnit.startSequence(4);
			}
		}
	}

	public void moveTo(int x, int y, int targetX, int targetY, Actor secondary, int cost) {
		if (isKindTwo()) {
			this.cost = (byte) cost;
			this.target = secondary;
		}
		moveBoth(x, y, targetX, targetY);
	}

	/**
	 * secondary must be set first. For kind 2 it comes only from moveTo.
	 */
	public Actor moveBoth(int x, int y, int targetX, int targetY) {
		positionPrimary(x, y);
		target.posX = targetX;
		target.posY = targetY;
		target.active = false;
		target.startSequence(1);
		return target;
	}

	public Actor createOverlay() {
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

	public void drawEffect(int dx, int dy) {
		primary.drawFrame(dx, dy);
	}

	public void describe(Vector lines, int width, int margin) {
		// Text ids come in pairs per code: code * 2 is the title and code * 2 + 1 is the body.
		// Title lines get a "#" prefix.
		String text = LoadingScreen.getText(0, code * 2 + 1);
		String[] titleLines = wrapText(LoadingScreen.getText(0, code * 2), width, 1);

		for (int k = 0; k < titleLines.length; k++) {
			lines.addElement(new StringBuffer().append("#").append(titleLines[k]).toString());
		}
		lines.addElement(" ");
		// menuIndex 32 hides the three stat lines. An extra of 0 shows LoadingScreen.getText(3, 5) instead
		// of the number.
		if (menuIndex != 32) {
			lines.addElement(new StringBuffer().append(LoadingScreen.getText(2, 0)).append(": ").append(extraBits).toString());
			lines.addElement(new StringBuffer().append(LoadingScreen.getText(2, 1)).append(": ").append(cost).toString());

			String label = new StringBuffer().append(LoadingScreen.getText(2, 2)).append(": ").toString();
			String entry;

			if (extra == 0) {
				entry = new StringBuffer().append(label).append(LoadingScreen.getText(3, 5)).toString();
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

	public int drawDetails(int x, int y, int width, int margin, Unit unit, int mode, int anchor) {
		int lineH = getAdvance(0);
		String text = LoadingScreen.getText(0, code * 2 + 1);
		String[] titleLines = wrapText(LoadingScreen.getText(0, code * 2), width, 1);
		String[] bodyLines = wrapText(text, width - margin * 2, 0);
		// Height in lines: 3 stat lines (1 when menuIndex is 32), plus body lines, plus title
		// lines minus 1, plus 1 on screens taller than 128. Tall screens also add half a line.
		// Example: lineH 10, 2 title lines, 4 body lines, height 160 gives 10 * (3 + 4 + 2 - 1 +
		// 1) + 5 = 95.
		int boxH = lineH * ((menuIndex == 32 ? 1 : 3) + bodyLines.length + titleLines.length - 1 + (MainCanvas.screenHeight > 128 ? 1 : 0));

		if (MainCanvas.screenHeight > 128) {
			boxH += lineH / 2;
		}
		if (mode == 1) {
			// If the box would reach the bottom, it is pinned above it. Otherwise it moves up by
			// half an arrow frame.
			if (y + boxH >= MainCanvas.screenHeight - 4 - GMIDlet.imageHeight(3) / 2) {
				y = MainCanvas.screenHeight - boxH - 8 - 6;
			} else {
				y -= GMIDlet.imageHeight(3) / 2;
			}
			drawPanel(x, y, width, boxH, -1, 0, false);
			drawString(0, new StringBuffer().append(LoadingScreen.getText(2, 19)).append(": ").append(unit.energy).toString(), x + 112, y + 3, 40);
			if (!isKindTwo()) {
				// The up and down arrows appear only when there is a neighbouring entry within
				// parentNode's childCount.
				if (lastSelected.menuIndex > 0) {
					GMIDlet.drawFrame(GMIDlet.images[3], x + width / 2, y - 4 - 6 - GMIDlet.imageHeight(3) / 2, 1, 2, 0, 0);
				}
				if (lastSelected.menuIndex < playerTeam.childCount - 1) {
					GMIDlet.drawFrame(GMIDlet.images[3], x + width / 2, y + boxH + 4 + 6, 1, 2, 0, 1);
				}
			}
		} else if (mode == 2) {
			// Bit 0x20 is Graphics.BOTTOM, so the box grows upward from y.
			if ((anchor & 0x20) != 0) {
				y -= boxH;
			}
			drawBox(x, y, width, boxH);
		}

		int textX = x + margin;

		for (int k = 0; k < titleLines.length; k++) {
			drawString(1, titleLines[k], textX, y, 20);
			y += lineH;
		}

		// Starts one line back, so the first increment lands on the line after the title.
		int lineY = y - lineH;

		if (menuIndex != 32) {
			lineY += lineH;

			String bitsLine = new StringBuffer().append(LoadingScreen.getText(2, 0)).append(": ").append(extraBits).toString();

			// Shows the reduction from the unit's discount as " - n".
			if (unit != null && extraBits != computeValue(unit.range)) {
				bitsLine = new StringBuffer().append(bitsLine).append(" - ").append(extraBits - computeValue(unit.range)).toString();
			}
			drawString(0, bitsLine, textX, lineY, 20);
			lineY += lineH;

			String costLine = new StringBuffer().append(LoadingScreen.getText(2, 1)).append(": ").append(cost).toString();

			if (unit != null && cost < computeCost(unit.cost)) {
				costLine = new StringBuffer().append(costLine).append(" + ").append(computeCost(unit.cost) - cost).toString();
			}
			drawString(0, costLine, textX, lineY, 20);
			lineY += lineH;

			String label = new StringBuffer().append(LoadingScreen.getText(2, 2)).append(": ").toString();
			String entry;

			if (extra == 0) {
				entry = new StringBuffer().append(label).append(LoadingScreen.getText(3, 5)).toString();
			} else {
				entry = new StringBuffer().append(label).append(extra).toString();
			}
			drawString(0, entry, textX, lineY, 20);
		}
		if (MainCanvas.screenHeight > 128) {
			lineY += lineH;
		}
		for (int k = 0; k < bodyLines.length; k++) {
			lineY += lineH;
			drawString(0, bodyLines[k], textX, lineY, 20);
		}
		// Returns the y below the body text plus two lines of spacing.
		return lineY + lineH * 2;
	}

	/**
	 * Plays primary first. Once its sequence is -1, secondary (and defaultUnit when splitEnabled)
	 * take over. The effect timers are set again on every call after that. Returns true only when
	 * both sequences have ended.
	 */
	public boolean isAnimationDone() {
		primary.update();
		if (primary.panelHeight == -1) {
			primary.active = false;
			target.active = true;
			target.update();
			if (splitEnabled) {
				defaultUnit.active = true;
				defaultUnit.update();
			}
			if (code == 1) {
				shakeTime = 10;
			} else if (code == 2) {
				shakeTime = 20;
			} else if (code == 7) {
				initParticles();
				flashTime = 20;
			}
		}
		return primary.panelHeight == -1 && target.panelHeight == -1;
	}

	/**
	 * Adds 20% when menuIndex shares a bit with mask: cost 25 becomes 30. The sum is a byte, so
	 * results above 127 wrap. hitCount 1 makes the cost 0.
	 */
	public byte computeCost(byte mask) {
		byte value = cost;

		if ((menuIndex & mask) != 0) {
			value += (byte) (cost / 5);
		}
		if (hitCount == 1) {
			return 0;
		}
		return value;
	}

	public void consume() {
		cost = 0;
		target = null;
	}

	/**
	 * Takes off 20%, rounded down: 12 becomes 10.
	 */
	public short computeValue(byte mask) {
		short value = extraBits;

		if ((menuIndex & mask) != 0) {
			value -= (short) (extraBits / 5);
		}
		return value;
	}

	public short getValue() {
		return extraBits;
	}

	public boolean isTypeOne() {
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

	public boolean isBlocked() {
		if (hitCount == 0) {
			return true;
		}
		return false;
	}

	public boolean hasDuration() {
		if (hitCount == 1) {
			return true;
		}
		return false;
	}

	public void release() {
		queueUnload(battleMode);
		primary = null;
		target = null;
		defaultUnit = null;
	}

	/**
	 * Sets the same defaults as the no-argument constructor, then copies src over them.
	 */
	public Actor(Actor  src) {
		activeSlot = -1;
		clampX = 200;
		clampY = 5;
		lifetime = -1;
		active = true;
		currentSequence = 100;
		panelHeight = -1;
		partMask = -1L;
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
			this.spriteId = d.readByte() & 0xFF;
			loadTemplate(this.spriteId);
			refreshCache();
			this.copyState(sprites[this.spriteId]);
			this.id = 0;

			short fieldCount = d.readShort();

			while (--fieldCount >= 0) {
				switch (d.readByte()) {
					case 0: {
						this.lifetime = d.readShort();
					}
					break;
					case 1: {
						this.attackerCount = d.readShort();
					}
					break;
					case 2: {
						this.lastSlot = d.readShort();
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
						this.currentSequence = d.readByte() * 100;
					}
					break;
					case 10: {
						this.clampY = d.readByte();
					}
					break;
					case 11: {
						this.id = d.readByte();
					}
					break;
					case 12: {
						this.scroll = d.readInt();
					}
					break;
					case 13: {
					    this.panelHeight = d.readByte();
					    this.startSequence(this.panelHeight);
					}
					break;
					case 14: {
						this.activeSlot = d.readByte() != 0 ? 3 : 1;
					}
					break;
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private void readSpriteData(DataInputStream d) throws IOException {
		// header values are skipped
		d.readShort();
		d.readShort();
		d.readLong();

		short tableCount = d.readShort();

		frames = new byte[tableCount][];
		for (int tableIdx = 0; tableIdx < tableCount; tableIdx += 1) {
			// Each chunk holds 5 bytes plus 4 per entry: a count of 3 gives 17 bytes.
			byte[] table   = new byte[5 + d.readShort() * 4];

			d.readFully(table);
			frames[tableIdx]   = table;
		}
		sequences = new short[d.readShort()][];
		for (int groupIdx = 0; groupIdx < sequences.length; groupIdx += 1) {
			short entryCount = d.readShort();
			byte   entryType  = d.readByte();
			// Slots 0..5 are a header and entries start at 6. Type 4 uses 2 shorts per entry,
			// others use 4: 3 entries of type 4 give 12 shorts. Slots 4 and 5 stay 0.
			short[] group     = new short[6 + (entryType == 4 ? 2 : 4) * entryCount];

			group[1] = entryType;
			// The type byte comes before this one in the stream, so the read order differs from
			// the slot order.
			group[0]         = d.readByte();
			group[2]     = d.readByte();
			for (int valIdx = 6; valIdx < group.length; valIdx += 1) {
				group[valIdx] = d.readShort();
			}
			group[3]     = 32767;
			sequences[groupIdx] = group;
		}
	}

	public void activate() {
		this.marked = true;
		this.moves  = 0;
	}

	private void markInactive() {
		this.marked = false;
	}

	/**
	 * Queues one unload per counted reference of each node's template, then refreshes the cache.
	 */
	public static void rebuildAll() {
		for (int i = 0; i < allNodes.length; i += 1) {
			byte id = getById((byte) i).battleMode;
			int  refCount = getRefCount(id);

			if (refCount > 0) {
				for (int k = 0; k < refCount; k += 1) {
					queueUnload(id);
				}
				refreshCache();
			}
		}
	}

	public static void loadTemplates(DataInputStream stream) {
		try {
			// Five bytes per record: 4 read from the stream plus the id byte. Records across all
			// groups must not exceed the first count, or the array bounds are hit.
			tiles = new byte[stream.readShort() * 5];

			int offset  = 0;
			int groupCount = stream.readShort();

			while (groupCount > 0) {
				short tileCount = stream.readShort();
				byte imageId    = stream.readByte();

				for (int i = tileCount; i > 0; i -= 1) {
					stream.readFully(tiles, offset, 4);
					offset += 4;
					tiles[offset++] = imageId;
					// The id byte is read unsigned to index loaded.
					managedImages[imageId & 0xFF] = true;
				}
				groupCount -= 1;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The four arrays share one length and are indexed by the same id.
	 */
	public static void allocateArrays(int alloc) {
		images = new Image[alloc];
		managedImages     = new boolean[alloc];
		imageRefs    = new int[alloc];
		imageCounts      = new byte[alloc];
	}


   public boolean drawFrame(int x, int y)
    {
        if ( splitEnabled && active )
        {
            x += posX;
            y += posY;
            orientation = getOrientation();
            int tOrientation = 0;
            // Frame layout: the low two bits of byte 0 give the movement type. Bytes 1 to 4 hold
            // left extent, height, right extent and width. From byte 5 each part takes 4 bytes: x,
            // y and a big-endian tile index.
            byte[] frame = frames[variant];
            int moveType = frame[0] & 3;
            switch ( orientation )
            {
                case 1:
                    if ( moveType == 4 )
                    {
                        tOrientation = 270;
                    }
                    break;
                case 2:
                    if ( moveType == 3 )
                    {
                        tOrientation = 1;
                    }
                    else if ( moveType == 4 )
                    {
                        tOrientation = 180;
                    }
                    break;
                case 3:
                    if ( moveType == 2 )
                    {
                        tOrientation = 2;
                    }
                    else if ( moveType == 4 )
                    {
                        tOrientation = 90;
                    }
                    break;
                default:
                    break;
            }

            // each part of the frame owns one bit of partMask
            long bit;
            if ( needsUpdate )
            {
                // With n parts the reverse walk gives the first part bit n-1, so the mask is read
                // from its highest part bit down. 17 bytes give 3 parts and a start bit of 4.
                // Subtraction binds tighter than the shift.
                bit = 1L << ( (frame.length - 5) >> 2 ) - 1;
            }
            else
            {
                bit = 1;
            }
            for ( int i = 5; i < frame.length; )
            {
                // A partMask of -1 draws every part. Otherwise the bit also moves on for skipped
                // parts, so each part keeps its own bit.
                if ( partMask != -1 && ( partMask & bit ) == 0 )
                {
                    i += 4;
                    if ( needsUpdate )
                    {
                        bit >>= 1;
                    }
                    else
                    {
                        bit <<= 1;
                    }
                    continue;
                }
                if ( needsUpdate )
                {
                    bit >>= 1;
                }
                else
                {
                    bit <<= 1;
                }
                int partX = frame[i++];
                int partY = frame[i++];
                int tileIndex = (short)( (short)( frame[i++] & 0xff ) << 8 )
                        | (short)( frame[i++] & 0xff );
                // the high bit of the tile index mirrors the part
                int partOrientation = tOrientation;
                if ( ( tileIndex & 0x8000 ) != 0 )
                {
                    tileIndex &= 0x7fff;
                    if ( partOrientation == 2 )
                    {
                        partOrientation = 0;
                    }
                    else
                    {
                        partOrientation = 2;
                    }
                }
                // Tile entries are 5 bytes: unsigned x and y in the image, signed width and
                // height, and the image index.
                tileIndex *= 5;
                int srcX = tiles[tileIndex++] & 0xff;
                int srcY = tiles[tileIndex++] & 0xff;
                byte w = tiles[tileIndex++];
                byte h = tiles[tileIndex++];
                int imageIdx = tiles[tileIndex] & 0xff;
                short variantCount = imageCounts[imageIdx];
                // A variant number past the image's count falls back to the base image.
                if ( scroll < ( variantCount & 0x7f ) )
                {
                    imageIdx += scroll;
                }
                Image image = images[imageIdx];

                if ( moveType == 2 || moveType == 3 || moveType == 4 )
                {
                    // Here facing 2 flips the part vertically and facing 3 flips it horizontally
                    // about the actor's origin, so the far edge lands where the near edge was.
                    switch ( orientation )
                    {
                        case 2:
                            partY = -partY - h;
                            break;
                        case 3:
                            partX = -partX - w;
                            break;
                        default:
                            break;
                    }
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                MainCanvas.graphics.drawRegion( image, srcX, srcY, w, h, partOrientation, x + partX, y + partY, 20 );
            }
            initialized = false;
            return false;
        }
        return false;
    }


    private int getOrientation()
    {
        // A non-negative activeSlot pins the facing and overwrites orientation. -1 lets movement
        // decide.
        if ( activeSlot >= 0 )
        {
            return orientation = activeSlot;
        }
        int result = orientation;
        switch ( frames[variant][0] & 3 )
        {

            // Horizontal-only frames face 3 when moving left and 1 when moving right. When idle, a
            // facing of 1 or 3 is kept and any other becomes 3.
            case 2:
                if ( viewX != 0 )
                {
                    if ( viewX < 0 )
                    {
                        result = 3;
                    }
                    else
                    {
                        result = 1;
                    }
                }
                else
                {
                    if ( result == 1 || result == 3 )
                    {
                    }
                    else
                    {
                        result = 3;
                    }
                }
                break;
            // Vertical-only frames face 0 when moving up and 2 when moving down. When idle, 0 or 2
            // is kept and any other becomes 0.
            case 3:
                if ( dY != 0 )
                {
                    if ( dY < 0 )
                    {
                        result = 0;
                    }
                    else
                    {
                        result = 2;
                    }
                }
                else
                {
                    if ( result == 0 || result == 2 )
                    {
                    }
                    else
                    {
                        result = 0;
                    }
                }
                break;
            case 4:
                if ( Math.abs( dY ) >= Math.abs( viewX ) )
                {
                    if ( dY != 0 )
                    {
                        if ( dY < 0 )
                        {
                            result = 0;
                        }
                        else
                        {
                            result = 2;
                        }
                    }
                }
                else
                {
                    if ( viewX != 0 )
                    {
                        if ( viewX < 0 )
                        {
                            result = 3;
                        }
                        else
                        {
                            result = 1;
                        }
                    }
                }
                break;
            default:
        }


        return result;
    }


    public void update()
    {
        if ( !splitEnabled )
        {
            return;
        }

        // The sequence step runs before the move, so a velocity it sets applies in the same
        // update. The cell is recomputed from the new position.
        advanceSequence();
        posX += viewX;
        posY += dY;
        column = toColumn( posX, posY );
        row = toRow( posX, posY );

        age++;
        // A lifetime of 0 or less never expires. Lifetime 30 keeps the actor for 30 updates and
        // turns it off on the 31st.
        if ( lifetime > 0 && age > lifetime )
        {
            active = false;
            markInactive();
        }
    }


    public void startSequence( int seq )
    {
        path = sequences[seq];
        // The header is 6 shorts: [0] loop count (0 or less loops forever), [1] step format, [2]
        // end flags. Steps start at index 6. A zero timer makes the next advance read the first
        // step at once.
        this.index = 6;
        mapWidth = 0;
        anchor = 0;
        panelHeight = seq;
    }


	public void setFrame( int seq, int frame )
	{
		short[] sequence = sequences[seq];
		// Only formats whose steps carry a variant are looked up; otherwise variant is left
		// unchanged. Steps are delay, x, y, variant (4 shorts), or for format 4 delay, variant (2
		// shorts). So frame 2 of a 4-short format reads index 6 + 3 + 8 = 17.
		if ( ( sequence[1] & 0x10 ) > 0 || sequence[1] == 4 )
		{
			int offset;
			if ( sequence[1] != 4 )
			{
				offset = 3 + frame * 4;
			}
			else
			{
				offset = 1 + frame * 2;
			}
			variant = sequence[6 + offset] & 0xfff;
		}
	}


	// steps the current sequence: each step holds a delay, optionally a movement and a frame variant
	private void advanceSequence()
	{
		short[] sequence = this.path;
		// An index of 0 marks a stopped sequence.
		if ( sequence == null || index <= 0 )
		{
			return;
		}
		// Decrementing in the condition means a step with delay d shows for d updates. A delay of
		// 0 is applied and passed within the same update.
		while ( --anchor == -1 )
		{
			if ( index == sequence.length )
			{
				if ( ++mapWidth >= sequence[0] && sequence[0] > 0 )
				{
					index = 0;
					this.path = null;
					panelHeight = -1;
					// Flag 2 deactivates the actor and flag 4 calls markInactive when the last
					// loop ends.
					if ( ( sequence[2] & 2 ) > 0 )
					{
						active = false;
					}
					if ( ( sequence[2] & 4 ) > 0 )
					{
						markInactive();
					}
					return;
				}
				index = 6;
				// For formats 2 and 3 the timer stays at -1, so the condition never hits -1 again
				// and the sequence holds its last step.
				if ( sequence[1] != 2 && sequence[1] != 3 )
				{
					anchor = 0;
				}
				continue;
			}
			anchor = sequence[index++];
			int moveX = 0;
			short moveY = 0;
			if ( sequence[1] != 4 )
			{
				moveX = sequence[index++];
				moveY = sequence[index++];
			}
			if ( ( sequence[1] & 0x10 ) > 0 || sequence[1] == 4 )
			{
				variant = sequence[index++];
				variant &= 0xfff;
			}
			// Horizontal-only frames are stepped as if facing right, and facing 3 mirrors the x
			// step.
			if ( ( frames[variant][0] & 3 ) == 2 && getOrientation() == 3 )
			{
				moveX = -moveX;
			}
			// A low nibble of 0 sets the velocity and 1 adds to it. Any other value leaves it
			// alone.
			switch ( sequence[1] & 0xf )
			{
				case 0:
					viewX = moveX;
					dY = moveY;
					break;
				case 1:
					viewX += moveX;
					dY += moveY;
					break;
				default:
					break;
			}
		}
	}


	public void setVelocity( int x, int y )
	{
		// This clamps the velocity, not the position: dX to plus or minus clampX, and dY to
		// 0..clampY. With clampX 50, x = -80 gives dX = -50.
		viewX = x;
		
        if ( x > clampX )
        {
            viewX = clampX;
        }
        else if ( viewX < -clampX )
        {
            viewX = -clampX;
        }

		dY = y;
        if ( y > clampY )
        {
            dY = clampY;
        }
        else if ( dY < 0 )
        {
            dY = 0;
        }

	}


   public int getMinX()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        // Facing 3 mirrors the extents, so left -8 and right 12 become -12 and 8.
        int facing = activeSlot != -1 ? activeSlot : orientation;
        if ( facing == 3 )
        {
            return -frames[variant][3];
        }
        else
        {
            return frames[variant][1];
        }
    }


    public int getHeight()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        return frames[variant][2];
    }


    public int getMaxX()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        int facing = activeSlot != -1 ? activeSlot : orientation;
        if ( facing == 3 )
        {
            return -frames[variant][1];
        }
        else
        {
            return frames[variant][3];
        }
    }


    public int getWidth()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        return frames[variant][4];

    }


	public static void initSprites( int count )
	{
		sprites = new Actor[count];
		spriteRefs = new int[count];
	}


	private void copyState( Actor source )
	{
        spriteId = source.spriteId;
        // Throws for an id outside the sprites table.
        if ( spriteId < 0 || spriteId >= sprites.length )
		{
            throw new IllegalArgumentException( "ERROR: sprite index " + spriteId
                    + " nenalezen" );
		}
		scroll = source.scroll;

		// frames and sequences are shared with the template by reference.
		frames = source.frames;

		active = source.active;
		splitEnabled = source.splitEnabled;
		posX = source.posX;
		posY = source.posY;
		viewX = source.viewX;
		dY = source.dY;
		unitCount = source.unitCount;
		removedCount = source.removedCount;
		boundsLeft = source.boundsLeft;
		selectedIndex = source.selectedIndex;
		clampX = source.clampX;
		clampY = source.clampY;
		range = source.range;
		lifetime = source.lifetime;
		// Each copy bumps the template's count and keeps the new value as its own number.
		currentSequence = ++sprites[spriteId].currentSequence;
        sequences = source.sequences;
	}


	public static void drawAll( Actor[] actors, int x, int y )
	{
		for ( int i = actors.length - 1; i >= 0; i-- )
		{
			actors[i].drawFrame( x, y );
		}
	}


	public static void updateAll( Actor[] actors )
	{
        for ( int i = actors.length - 1; i >= 0; i-- )
		{
            actors[i].update();
		}
	}



    private void loadSprite( int id ) throws IOException {
        spriteId = id;
        DataInputStream dis = new DataInputStream( new SpriteInputStream( id ) );
        readSpriteData( dis );
    }
    
	public static void loadTemplate(int id)
	{
		spriteRequests.addElement( new Integer( id ) );
	}


	public static void queueUnload(int id)
	{
		// Releases are stored as -id-1 so id 0 stays distinguishable: 0 becomes -1 and 5 becomes
		// -6.
		spriteRequests.addElement( new Integer( -id - 1 ) );
	}

	private void addImageRefs(int modifier)
	{
		for(int i = 0; i < frames.length; i++ )
		{
			addFrameImageRefs(i, modifier);
		}
	}


	private void addFrameImageRefs(int frameIndex, int modifier)
	{
		byte[] data = this.frames[frameIndex];
		for(int j = 5; j < data.length; )
		{
			// Skips x and y; the tile index is read with its mirror bit cleared.
			j += 2;
            int tileIndex = (short)( (short)( data[j++] & 0x7f ) << 8 )
                    | (short)( data[j++] & 0xff );
            int imageIndex = tiles[5 * tileIndex + 4] & 0xff;
			imageRefs[imageIndex] += modifier;
		}
	}


	// applies the queued sprite requests and releases, then frees and loads the images they need
	public static void refreshCache()
	{
        int max = imageRefs.length;
		// Requests are applied in queue order. Image refs change only when a sprite's count moves
		// between 0 and 1.
		for ( int i = 0; i < spriteRequests.size(); i++ )
		{
            int index = ( (Integer)spriteRequests.elementAt( i ) ).intValue();
            if ( index < 0 )
            {
                index = -( index + 1 );
                if ( --spriteRefs[index] == 0 )
                {
                    sprites[index].addImageRefs( -1 );
                }

            }
            else
            {
                if ( ++spriteRefs[index] == 1 )
                {
                    sprites[index] = new Actor();
                    try
                    {
                        sprites[index].loadSprite( index );
                    }
                    catch ( IOException ex )
                    {
                    }
                    sprites[index].addImageRefs( 1 );
                }
            }
        }
		// Extra releases can leave a count negative. It is reset to 0 here along with the slot.
		for ( int i = 0; i < spriteRefs.length; i++ )
		{
			if( spriteRefs[i] <=0 )
			{
				sprites[i] = null;
				spriteRefs[i] = 0;
			}
		}

        spriteRequests.removeAllElements( );
        for ( int i = 0; i < max; i++ )
        {
            if ( managedImages[i] && imageRefs[i] == 0
            && images[i] != null )
            {
                images[i] = null;
                // Freeing an image also frees the variant slots that follow it.
                int num = imageCounts[i] & 0x7f;
                imageCounts[i] = 0;
                for ( int j = 0; j < num; j++ )
                {
                    images[i + j] = null;
                }

            }
        }
        // The packed image data is read only once and kept for later calls.
        loadImageData( GMIDlet.instance.getClass() );
        for ( int i = 0; i < max; i++ )
        {
            // Only managed images that are referenced and not yet in memory are loaded. A load
            // error leaves the slot null.
            if ( managedImages[i] && imageRefs[i] > 0
            && images[i] == null )
            {
                try
                {
                    DataInputStream stream;
                    GMIDlet.loadFrame( stream = openImageStream( i ),
                    images, imageCounts, i, -1, true );
                    stream.close();
                }
                catch ( IOException e )
                {
                }
            }
        }

	}

	
	public static int getRefCount(int spriteIndex)
	{
		return spriteRefs[spriteIndex];
	}


	private static void loadImageData(Class c)
	{
		if( imageData != null )
		{
			return;
		}
		try
		{
			DataInputStream dis = new DataInputStream( c.getResourceAsStream( "/sx" ) );
			// Resource layout: an int byte count, then that many bytes.
			imageData = new byte[dis.readInt()];
			if( imageData.length > 0 )
			{
				dis.readFully( imageData );
			}
			dis.close();
		}
		catch(Exception e)
		{}
	}


	// the image data starts with a count and a table of entry lengths
	private static DataInputStream openImageStream( int entry ) throws IOException
	{ 
		DataInputStream stream = new DataInputStream( new ByteArrayInputStream( imageData ) );
		// Layout: a short count, then count int lengths, then the entries back to back. After
		// reading entry lengths the stream sits at 2 + 4*entry, so only the difference is skipped.
		// With count 3 and lengths 100 and 50, entry 2 starts at 2 + 12 + 150 = 164, and 154 bytes
		// are skipped from 10.
		int offset = 2 + stream.readShort() * 4;
		int position = 2;
		for (int i = 0; i < entry; i++)
		{
			position += 4;
			offset += stream.readInt();
		}
		int toMove = offset - position;
		// skipBytes may skip fewer bytes than asked, hence the loop.
		while( toMove > 0 )
		{
			toMove -= stream.skipBytes( toMove );
		}
		return stream;
	}



	public void applyPosition()
	{
		short cellColumn = toColumn( posX, posY );
		short cellRow = toRow( posX, posY );
		// These are the same formulas as screenX and screenY, so the actor lands on its cell's
		// anchor point.
		posX = originX + 20 * ( cellRow - cellColumn );
		posY = originY + 10 * ( cellRow + cellColumn ) + 10;
	}


	public static short toColumn( int x, int y )
	{
        // Cells are 40 by 20 pixels, and column = (2*dy - dx) / 40 with dx and dy taken from the
        // origin. A point at (20, 30) from the origin gives column 1 and row 2, and screenX and
        // screenY map that cell back to (20, 40). Division truncates toward zero, so points just
        // left of or above the origin still map to 0.
        return (short)( ( 40 * ( x - originX ) + 80 * ( -y + originY ) ) / -1600 );
    }


	public static short toRow( int x, int y )
	{
        // Row = (2*dy + dx) / 40.
        return (short)( ( 40 * ( 2 * y - 2 * originY ) + 20 * ( 2 * x - 2 * originX ) ) / 1600 );
    }


	public static int screenX( int column, int row ) {
		return originX + 20 * ( row - column );
	}

	
	public static int screenY( int column, int row ) {
		return originY + 10 * ( row + column ) + 10;
	}

	
	public boolean sameCell( Actor ac )
	{
		if ( column == ac.column && row == ac.row )
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public static void resetCounters()
	{
		drawCount = 0;
		drawStart = 0;
	}


	public boolean arrange( int x, int y, int rx, int ry )
	{
		if ( posX > x - rx && posX < x + rx && posY > y - ry && posY < y + ry )
		{
			addToDrawList( this );
			return true;
		}
		else
		{
			return false;
		}
	}


	public static void addToDrawList( Actor ac )
	{
		// The list holds at most 120 entries; further adds are dropped silently.
		if ( drawCount < 120 )
		{
			drawList[drawCount++] = ac;
		}
	}


	public static void sortFromIndex( int startIndex )
	{
		// Entries before startIndex are neither sorted nor searched by addUnique,
		// hasSprite and findSprite. They are still drawn and updated.
		drawStart = startIndex;
		quickSort( drawList, startIndex, drawCount - 1 );
	}


	public static void drawEffects( int x, int y )
	{
		for ( int i = 0; i < drawCount; i++ )
		{
			drawList[i].drawFrame( x, y );
		}
	}


	public static void updateEffects()
	{
		for ( int i = 0; i < drawCount; i++ )
		{
			drawList[i].update();
		}
	}


	public static void addUnique(Actor ac)
	{
		for ( int i = drawStart; i < drawCount; i++ )
        {
			if ( drawList[i].sameCell( ac ) )
			{
				return;
			}
        }
		addToDrawList( ac );
	}


	public static boolean hasSprite( short col, short row, int collision )
	{
		for ( int i = drawStart; i < drawCount; i++ )
        {
			if ( ( drawList[i].code & collision ) != 0
			&& col == drawList[i].column && row == drawList[i].row )
			{
				return true;
			}
        }
		return false;
	}


	public static Actor findSprite( short col, short row, int collision )
	{
		for ( int i = drawStart; i < drawCount; i++ )
        {
			if ( ( drawList[i].code & collision ) != 0
			&& col == drawList[i].column && row == drawList[i].row )
			{
				return drawList[i];
			}
        }
		return null;
	}


	public static void quickSort( Actor[] actors, int l, int r )
	{
		int j;
		if ( r > l )
		{
			j = partition( actors, l, r );
			quickSort( actors, l, j - 1 );
			quickSort( actors, j + 1, r );
		}
	}


	public static boolean isInFront( Actor ac1, Actor ac2 )
	{
		// Ties count as in front, which also stops the left scan at the pivot itself.
		if ( ac1.posY >= ac2.posY )
		{
			return true;
		}
		return false;
	}


	public static int partition( Actor[] actors, int l, int r )
	{
		Actor pivot;
		// Sorts by ascending posY, so actors lower on screen are drawn later and cover those
		// above.
		pivot = actors[r];
		int i = l - 1;
		int j = r;

		for ( ;; )
		{
			while ( isInFront( pivot, actors[++i] ) )
			{
				if ( i == r )
				{
					break;
				}
			}
			while ( !isInFront( pivot, actors[--j] ) )
			{
				if ( j == l )
				{
					break;
				}
			}
			if ( i >= j )
			{
				break;
			}
			swap( actors, i, j );
		}
		swap( actors, i, r );
		return i;
	}


	public static void swap( Actor[] actors, int index1, int index2 )
	{
		Actor temp;
		temp = actors[index1];
		actors[index1] = actors[index2];
		actors[index2] = temp;
	}


// maps a movement vector to one of four directions, -1 when there is no movement
private static int directionOf(int tdx, int tdy)
{
    if(tdx == 0 && tdy == 0) return -1;
    int adx = Math.abs(tdx), ady = Math.abs(tdy);

    // A component under half of the other is dropped: (10, -3) gives 0, (10, -8) gives 1, (0, 5)
    // gives 3 and (-4, 0) gives 2.
    if(adx<(ady>>1))
        tdx=0;
    if(ady<(adx>>1))
        tdy=0;

    if(tdx>0)
         return tdy<0? 1:0;
    else
         return tdy>0? 3:2;
}


public void pointTowards(int tdx, int tdy, int seq)
    {
        int sequence,facing;
        // Directions 0 and 1 play seq and seq + 1 facing 3. Directions 3 and 2 reuse seq and seq +
        // 1 facing 1. Idle plays seq + 1 facing 3.
        int direction = directionOf(tdx, tdy);
        if(direction==-1)
            {
            	sequence = seq + 1;
            	facing = 3;
            }
    else
        if(direction<2)
        {           		
        	sequence = seq + direction;
        	facing = 3;	
        }
    else 
    {
       	sequence = seq + 3 - direction;
        facing = 1;
    }
    // Restarting only on a change keeps repeated calls from resetting the animation. update
    // applies the first step at once.
    if(activeSlot != facing || panelHeight != sequence)
    {
           activeSlot = facing;
            startSequence(sequence);
            update();
    }
    }

	public Actor(LoadingScreen screen)
	{
		// -1 lets getOrientation pick the facing from movement.
		activeSlot = -1;
		cost = -1;
		this.screen = screen;
	}


	private void resetView()
	{
		for ( int i = 0; i < scripts.length; i++ )
		{
			scripts[i][0] = 0;
			scripts[i][1] = 0;
			scripts[i][2] = 0;
		}
		viewStep = 10;
		lifetime = 0;
		// Fields are reused here: age holds the area's index and spriteId its anchor. Later,
		// panelHeight holds the panel height and currentSequence the visible line count. The bounds
		// keep a margin inside the area.
		age = map.index;
        range = 0;
        spriteId = map.anchor;
		boundsLeft = lifetime + centerX;
		selectedIndex = range + marginY;
		clampX = age - centerX;
		clampY = spriteId - marginY;

		posX = viewX = cursor.posX;
		posY = dY = cursor.posY;

		if ( dY - marginY < range )
		{
			posY = dY = range + marginY;
		}
		// The bottom clamp runs last, so it wins when the area is shorter than twice marginY.
		if ( dY + marginY > spriteId - 1 )
		{
			posY = dY = spriteId - 1 - marginY;
		}
		// The map and the draw list follow the view only when its centre moves, so they are
		// brought to the new centre here, where a resumed cursor may already rest.
		updateViewport();

		panelHeight = MainCanvas.screenHeight - 6 - 4 - 12;
		currentSequence = ( panelHeight - getAdvance( 2 ) - 4 ) / Unit.infoHeight();
		initPanels();
		initEntries();
		initCursor();
	}

	private void initPanels()
	{
		// The info panel starts unscrolled.
		scroll = 0;
	}


	private void initEntries()
	{
		// The action menu starts on its first entry.
		menuIndex = 0;
	}


	private void initCursor()
	{
		// The cursor sits on the anchor of the cell the view was centred on.
		cursor.applyPosition();
	}



	public void finishMatch( boolean triggered )
	{
		ready = triggered;
		cursor.active = false;
		// Script 8 follows a trigger and script 7 follows a miss.
		showNotice( LoadingScreen.getText( 3, triggered ? 8 : 7 ) );
		if ( gameMode == 2 )
		{
			if ( triggered )
			{
				scheduleState( 2 );
			}
			else
			{
				if ( !levelCompleted )
				{
					acted = true;
				}
				scheduleState( 3 );
			}
		}
		setState( 25 );
		nextState = state;
	}

	private void scheduleState( int mode )
	{
		// The game mode that finishBattle switches to once the result is shown.
		id = mode;
	}



	private void finishResult()
	{
		// Commands run only when there are some, the finish succeeded and LoadingScreen.campaignMode is set.
		// Otherwise needsUpdate is set.
		if ( playerTeam.mapData.length > 0
		&& ready && LoadingScreen.campaignMode )
		{
			for ( int i = 0; i < playerTeam.mapData.length; i++ )
			{
				playerTeam.addUnit( playerTeam.mapData[i], false );
			}
            showInfo( playerTeam.mapData, 32 );
		}
		else
		{
			showLevelMap();
		}
	}


	private void showLevelMap()
	{
		needsUpdate = true;
	}


	public void reset()
	{
		index = 0;
		active = false;
	}


	public void prepare()
	{
		index = 0;
		active = true;
	}


	public void addFlag( int effect )
	{
		// Only while inactive and either dead or holding messages is index used as a flag set.
		if ( !active && ( !splitEnabled || messageLines != null ) )
		{
			index |= flagBit( effect );
		}
	}


	public void removeFlag( int effect )
	{
		if ( !active && ( !splitEnabled || messageLines != null ) )
		{
			index &= ~flagBit( effect );
		}
	}


	public void render()
	{
		if ( active )
		{
			return;
		}
		if ( gameMode == 2 )
		{
			paintGame();
		}

		// Exit codes 32 and 33 suppress the messages.
		if ( messageLines != null && state != 32 && state != 33 )
		{
			drawMessage( graphics, messageLines );
		}
		drawHud();
	}


  private void confirmEndTurn()
  {
    // On the last level at stage 10 the turn is scripted. The opponent's type 7 unit targets a
    // newly added type 14 unit, and the view follows it before state 18.
    if ((MainCanvas.levelIndex == LoadingScreen.levelCount - 1) && (moves == 10))
    {
      enemyTeam.selectedUnit = enemyTeam.unitByClass((byte)7);
      attackerUnit = enemyTeam.selectedUnit;
      currentSkill = enemyTeam.selectedUnit;
      enemyTeam.addUnit((byte)14, false);
      attackerUnit.selectedSkill = getById((byte)14);
      subState = 0;
      focusOn(attackerUnit, 18);
      return;
    }
    setState(3);
  }

  private void processEvents()
  {
    boolean coarseStep = false;
    switch (state)
    {
    case 4: 
    case 6: 
    case 7: 
    case 10: 
      posX = cursor.posX;
      posY = cursor.posY;
      coarseStep = true;
      break;
    case 8: 
      posX = selectedUnit.posX;
      posY = selectedUnit.posY;
      break;
    case 18: 
      posX = attackerUnit.posX;
      posY = attackerUnit.posY;
      break;
    case 23: 
      posX = cursor.posX;
      posY = cursor.posY;
    }
    int oldViewX = viewX;int oldViewY = dY;
    int deltaX = posX - viewX;int deltaY = posY - dY;
    // Coarse mode pans 20 pixels across or 10 down, and only when the target leaves the ±centerX,
    // ±marginY box around the view center. Fine mode steps originY per axis and snaps once
    // within one step.
    if (coarseStep)
    {
      if (deltaX - 20 < -centerX)
      {
        viewX -= 20;
      }
      else if (deltaX + 20 > centerX)
      {
        viewX += 20;
      }
      if (deltaY - 10 < -marginY)
      {
        dY -= 10;
      }
      else if (deltaY + 10 > marginY)
      {
        dY += 10;
      }
    }
    else
    {
      if (Math.abs(deltaX) < viewStep)
      {
        viewX = posX;
      }
      else if (deltaX > 0)
      {
        viewX += viewStep;
      }
      else
      {
        viewX -= viewStep;
      }
      if (Math.abs(deltaY) < viewStep)
      {
        dY = posY;
      }
      else if (deltaY > 0)
      {
        dY += viewStep;
      }
      else
      {
        dY -= viewStep;
      }
    }
    // The center is clamped to boundsLeft..clampX and selectedIndex..clampY, so a target near an
    // edge can stay off center.
    if (viewX < boundsLeft)
    {
      viewX = boundsLeft;
    }
    else if (viewX > clampX)
    {
      viewX = clampX;
    }
    if (dY < selectedIndex)
    {
      dY = selectedIndex;
    }
    else if (dY > clampY)
    {
      dY = clampY;
    }
    // While the view is still moving, nothing else happens. State 23 hands back to the state saved
    // by focusOn only once the view has stopped.
    if ((oldViewX != viewX) || (oldViewY != dY))
    {
      updateViewport();
      return;
    }
    if (state == 23)
    {
      setState(nextState);
      refreshInfo();
      return;
    }
    // Once the view rests, state 8, or state 18 while in step 12, re-sorts from index 0.
    if ((state != 8) && ((state != 18) || (subState != 12))) return;
    sortFromIndex(0);
  }

  private void focusOn(Actor unit, int returnState)
  {
    // Must be set before setState(23), which later returns to this state once the view settles
    // on the unit.
    nextState = returnState;
    cursor.posX = unit.posX;
    cursor.posY = unit.posY;
    cursor.applyPosition();
    setState(23);
  }

  private void updateViewport()
  {
    // viewX and dY are the view center, so subtracting the half extents gives the top-left
    // corner.
    map.scrollTo(viewX - centerX, dY - marginY);
    refreshView(40, 40);
  }

  // Restarts script at the given slot unless it is already running: the read pointer goes back
  // to 7, the delay and repeat counters are cleared and the two arguments are stored.
  public static short runScript(int slot, short argX, short argY)
  {
    if ((slot >= 0) && (!isPlaying(scripts[slot])))
    {
      short[] script = scripts[slot];
      short s = script[6];
      script[0] = 7;
      script[2] = 0;script[1] = 0;
      script[3] = argX;
      script[4] = argY;
      // Returns -1 when the slot is negative or already playing. Otherwise returns script[6], with
      // anything above 1 reported as 0.
      if (s > 1) return 0;
      return s;
    }
    return -1;
  }

  public static boolean isPlaying(short[] script)
  {
    if ((script != null) && (script[0] > 0)) return true;
    return false;
  }

  // script[0] is the read pointer, script[1] the delay before the next command,
  // script[2] the repeat count and script[5] the repeat limit.
  private void stepScript(int slot)
  {
    if (slot == activeSlot) return;
    int stepped = 0;
    short[] script;
    if (((script = scripts[slot]) != null) && (script[0] > 0))
    {
      // The delay counts down once per call, and a command runs when it passes 0. Commands with
      // delay 0 chain in the same call. Header fields fill slots 0 to 6, so commands start at 7.
      while (--script[1] == -1)
      {
        stepped = 1;
        if (canAct)
        {
          messageLines = null;
          canAct = false;
        }
        // Reaching the end counts one repeat. A limit of 0 loops forever. Otherwise the read
        // pointer drops to 0 once the limit is reached, and isPlaying reads that as stopped.
        if (script[0] == script.length)
        {
          if ((++script[2] >= script[5]) && (script[5] > 0))
          {
            script[0] = 0;
            if ((slot == pendingScript) || (slot == failScript))
            {
              pendingScript = -1;
              failScript = -1;
              finishResult();
            }
            return;
          }
          script[0] = 7;
          script[1] = 0;
        }
        // Each command is an opcode, then a delay, then its arguments: 2 for opcodes 3, 4, 5 and
        // 8, 1 for opcode 6, 4 for opcode 1, and none for any other code.
        short opcode = script[(script[0]++)];
        script[1] = script[(script[0]++)];
        switch (opcode)
        {
        case 6: 
        {
          byte unitType = (byte)script[(script[0]++)];
          if (unitType == 18) playerTeam.addUnit(unitType, true);
          else {
            playerTeam.addUnit(unitType, false);
          }
          showInfo(new byte[] { unitType }, 32);
          extra = (byte)(extra + 1);
          break;
        }
        case 3: 
          if (script[(script[0]++)] == 1)
            tutorial = true;
          else
            tutorial = false;
          // Step 0 also makes the first children of leader and opponent the acting units.
          if ((tutorialStep = script[(script[0]++)]) == 0)
          {
            focusedAlly = (selectedUnit = playerTeam.getChild(0));
            currentSkill = enemyTeam.getChild(0);
          }
          break;
        case 4: 
        {
          short sequence = script[(script[0]++)];
          short anchor;
          switch (anchor = script[(script[0]++)])
          {
          case 0: 
            target.posX = (45 - target.getMinX());
            target.posY = (2 + getAdvance(2) + 3);
            break;
          case 1: 
            target.posX = (viewWidth - 10 - 40 - target.getMaxX());
            target.posY = (MainCanvas.screenHeight - 4 - 3 - 6 - 6);
            break;
          case 2: 
            target.posX = (45 - target.getMinX());
            target.posY = (2 + getAdvance(2) + 3 + 4);
            break;
          case 3: 
          case 4: 
          case 5: 
          {
            int lineHeight = getAdvance(0) + 1;
            target.posX = (5 + menuWidth());
            // Anchors 3 to 5 stack one line apart plus half a line. With lineHeight = 12, anchor 4
            // gives 40 + 12 + 6 = 58.
            target.posY = (40 + lineHeight * (anchor - 3) + lineHeight / 2);
            break;
          }
          }
          // A negative sequence hides the target instead of starting it.
          if (sequence >= 0)
          {
            target.active = true;
            target.startSequence(sequence);
          }
          else {
            target.active = false;
          }
          break;
        }
        case 8: 
        {
          short itemKind = script[(script[0]++)];
          boolean enable;
          if (script[(script[0]++)] > 0) enable = true;
          else enable = false;
          if ((itemKind == 11) || (itemKind == 12) || (itemKind == 13))
            setItemActive(decor, itemKind, enable);
          else
            setItemActive(frontUnits, itemKind, enable);
          break;
        }
        case 1: 
        {
          short line = script[(script[0]++)];
          switch (script[(script[0]++)])
          {
          case 0: 
            canAct = false;
            break;
          case 1: 
            canAct = true;
          }
          short title = script[(script[0]++)];
          int scene = script[(script[0]++)];
          showMessage(LoadingScreen.getText(scene, line), title);
          break;
        }
        case 5: 
        {
          int col = script[(script[0]++)];
          int row = script[(script[0]++)];
          setCellFlag(col, row, false);
        }
        }
        // While halted, zeroing the delay makes the next decrement hit -1 again, so the rest of
        // the script runs in this call without waiting.
        if (halted) script[1] = 0;
      }
      // If halted and no command ran in this call, the delay is zeroed so the next call runs one.
      if ((halted) && (stepped == 0)) { script[1] = 0;
      }
    }
  }

  private static void setItemActive(Actor[] items, short kind, boolean enable)
  {
    for (int i = 0; i < items.length; i++)
    {
      if (items[i].spriteId == kind) {
        items[i].active = enable;
        // Only the first item of that kind changes, and sequence 1 starts only when enabling with
        // tutorial on.
        if ((enable) && (tutorial)) {
          items[i].startSequence(1);
        }
        return;
      }
    }
  }

  // Each layoutData entry is a pair: column in the low 12 bits and row in the next 12 bits of
  // the first word, size and trigger flags in the second.
  private static void setCellFlag(int col, int row, boolean set)
  {
    int length = layoutData.length;
    // Entries whose first word is -1 are skipped. Only the first entry at the cell changes, and no
    // match changes nothing.
    for (int j = 0; j < length; j += 2)
    {
      int cell;
      if (((cell = layoutData[j]) != -1) && ((cell & 0xFFF) == col) && ((cell & 0xFFF000) >> 12 == row))
      {
        if (set)
        {
          // 1048576 is bit 20 of the second word, the enable bit that interactWith tests as 0x20
          // of word >> 15.
          layoutData[(j + 1)] |= 1048576;
          return;
        }
        layoutData[(j + 1)] &= -1048577;
        return;
      }
    }
  }

  public static int interactWith(Unit unit)
  {
    // Converts pixels to cells of 20 pixels, so posX 130 gives column 6.
    int unitCol = unit.posX / 20;int unitRow = unit.posY / 20;
    int length = layoutData.length;
    int pos = 0;
    int result = 0;
    while (pos < length)
    {
      int cell;
      if ((cell = layoutData[(pos++)]) == -1)
      {
        // A -1 entry still owns its second word, so that word is skipped too to stay on pair
        // boundaries.
        pos++;
        continue;
      }
      int info = layoutData[(pos++)];
      int entryCol = cell & 0xFFF;
      int entryRow = (cell & 0xFFF000) >> 12;
      int scriptSlot = cell >> 24 & 0xFF;
      // The low 6 bits of the second word hold the height in cells and the next 6 bits the width.
      int height = info & 0x3F;int width = (info & 0xFC0) >> 6;
      // Entries whose enable bit is clear never trigger.
      if (((result = info >> 15) & 0x20) == 0)
      {
        result = 0;
        continue;
      }
      // Triggers only when the unit's column is strictly past the entry column and below column +
      // width, and its row runs from the entry row to row + height - 1.
      if ((scriptSlot < 0) || (unitCol <= entryCol) || (unitRow < entryRow) || (unitCol >= entryCol + width) || (unitRow >= entryRow + height))
      {
        result = 0;
        continue;
      }
      // The first triggering entry decides the effect. Bit 0x1 stops the unit and switches the
      // menu to state 17. Bit 0x2 only marks the team slot in turn. Bit 0x4 clears the flag of
      // the entry at the unit's own cell. Anything else starts the script in the top byte, passing
      // the entry's column and row.
      if ((result & 0x1) != 0)
      {
        turn |= 1 << unit.classCode;
        unit.resetMove();
        unit.die();
        lastSelected.setState(17);
      }
      else if ((result & 0x2) != 0) {
        turn |= 1 << unit.classCode;
      }
      else if ((result & 0x4) != 0) {
        if (state != 18) {
          turn = playerTeam.anchor;
        } else {
          lastSelected.defeatSide(false);
        }
        setCellFlag(unitCol, unitRow, false);
      } else {
        runScript(scriptSlot, (short)entryCol, (short)entryRow);
      }
      break;
    }
    // Returns word >> 15 of the triggering entry, or 0 when none triggers.
    return result;
  }

  public void refreshView(int marginX, int marginY)
  {
    redraw(viewX, dY, marginX, marginY);
  }

  public void redraw(int x, int y, int marginX, int marginY)
  {
    resetCounters();
    marginX += centerX;
    marginY += Actor.marginY;
    for (int i = 0; i < frontUnits.length; i++)
      frontUnits[i].arrange(x, y, marginX, marginY);
    for (int j = 0; j < attackers.length; j++)
      attackers[j].arrange(x, y, marginX, marginY);
    playerTeam.layout(x, y, marginX, marginY);
    enemyTeam.layout(x, y, marginX, marginY);
    sortFromIndex(0);
  }

  private void updateAi()
  {
    switch (subState)
    {
    case 0: 
      if (attackerUnit.usesWeapon()) {
        setStep(4);
      }
      else if ((attackerUnit.canUseSkill()) && (!escaping))
      {
        if (attackerUnit.selectedSkill != null) { setStep(3);
        }
        else
          setStep(1); 
      }
      else if (attackerUnit.canMove()) {
        setStep(7);
      }
      else {
        attackerUnit.resetMove();
        setStep(14);
      }
      return;
    case 1: 
      if ((tutorial) && ((tutorialStep == 56) || (tutorialStep == 59)))
      {
        attackerUnit.selectedSkill = getById((byte)7);
        advanceTutorial();
      }
      else {
        attackerUnit.startAction();
      }
      setStep(3);
      return;
    case 3: 
      if (attackerUnit.selectedSkill != null)
      {
        if (!attackerUnit.selectedSkill.active)
        {
          attackerUnit.startAttack(null);
          setStep(13);
        }
        else if (attackerUnit.countAttackers() > 0)
        {
          setStep(6);
        }
        else if (attackerUnit.canMove())
        {
          setStep(7);
        }
        else if ((prevState == 0) || (prevState == 1))
        {
          setStep(2);
        }
        else {
          attackerUnit.resetMove();
          setStep(14);
          if ((tutorial) && ((tutorialStep == 30) || (tutorialStep == 36))) {
            advanceTutorial();
          }
        }
      }
      else
      {
        escaping = true;
        setStep(14);
      }
      return;
    case 7: 
    {
      attackerUnit.computeRange(attackerUnit.attackPower(), 14);
      switch (attackerUnit.aiMode)
      {
      case 7: 
        if (tutorial)
        {
          if (tutorialStep == 8) {
            nodeFound = new Node(18, 25, 0, null);
            setStep(11);
          } else if (tutorialStep == 20) {
            nodeFound = new Node(18, 21, 0, null);
            setStep(11);
            attackerUnit.aiMode = 4;
          }
        }
        else {
          attackerUnit.aiMode = 4;
        }
        break;
      case 1: 
      case 2: 
      {
        boolean straight = attackerUnit.aiMode == 1;
        nodeFound = findCandidate(attackerUnit.column, attackerUnit.row, straight, false);
        setStep(11);
        break;
      }
      case 6: 
        setStep(10);
        break;
      default: 
        setStep(8);
      }
      return;
    }
    case 14: 
      if (attackerUnit.isSelectable()) {
        setStep(0);
      } else {
        offsetX = 0;
        attackerUnit.resetMove();
        nextState = 3;
        setState(24);
      }
      break;
    case 11: 
      if (attackerUnit.findPathTo(nodeFound.x, nodeFound.y) > 1)
        setStep(12);
      else {
        attackerUnit.resetMove();
        setStep(14);
      }
      return;
    case 12: 
      if (!attackerUnit.hasArrived()) return;
      if (hitCount == 3)
        interactWith(attackerUnit);
      setStep(14);
      return;
    case 2: 
    {
      Actor nearest = attackerUnit.nearestFoe = playerTeam.nearestTo(attackerUnit);
      int distance = Unit.manhattan(attackerUnit.column, attackerUnit.row, nearest.column, nearest.row);
      attackerUnit.chooseNearest(distance);
      setStep(3);
      return;
    }
    case 5: 
      focusedAlly = (Unit)queue.elementAt(0);
      attackerUnit.applySkill(focusedAlly);
      setStep(14);
      return;
    case 13: 
      attackerUnit.tryAutoAttack();
      if (attackerUnit.isIdle())
      {
        offsetX = 0;
        attackerUnit.selectedSkill = null;
        setStep(14);
      }
      return;
    case 8: 
    {
      // The nearest leader unit is re-chosen every 3 calls, or at once when none is set.
      if ((attackerUnit.nearestFoe == null) || (--attackerUnit.retargetTicks == 0))
      {
        attackerUnit.retargetTicks = 3;
        attackerUnit.nearestFoe = playerTeam.nearestTo(attackerUnit);
      }
      Actor nearest = attackerUnit.nearestFoe;
      Unit.manhattan(attackerUnit.column, attackerUnit.row, nearest.column, nearest.row);
      setStep(9);
      return;
    }
    case 6: 
    {
      Unit candidate = (Unit)queue.elementAt(0);
      focusedAlly = candidate;
      int distance = Unit.manhattan(attackerUnit.column, attackerUnit.row, candidate.column, candidate.row);
      // When the target's extra exceeds the distance to the candidate, the unit repositions
      // instead of attacking 30% of the time.
      if ((attackerUnit.selectedSkill.extra > distance) && (randomBelow(100) < 30) && (attackerUnit.canMove()))
      {
        setStep(7);
      }
      else if ((candidate.hasEffect()) && (attackerUnit.selectedSkill.hasDuration()))
      {
        if (queue.size() > 1)
          for (int i = 0; i < queue.size(); i++)
          {
            Unit other = (Unit)queue.elementAt(i);
            if (!other.hasEffect()) {
              attackerUnit.startAttack(other);
              setStep(13);
              return;
            }
          }
        escaping = true;
        if (!attackerUnit.canMove()) {
          attackerUnit.resetMove();
        }
        setStep(14);
      }
      else
      {
        attackerUnit.startAttack(candidate);
        setStep(13);
      }
      return;
    }
    case 9: 
      if (attackerUnit.canMove())
      {
        Actor nearest = attackerUnit.nearestFoe;
        int distance = Unit.manhattan(attackerUnit.column, attackerUnit.row, nearest.column, nearest.row);
        byte reach;
        if (attackerUnit.selectedSkill != null) reach = attackerUnit.selectedSkill.extra; else {
          reach = attackerUnit.rank;
        }
        int minDistance;
        if (attackerUnit.aiMode == 4) minDistance = 0;
        else
        {
          if (attackerUnit.aiMode == 5) {
            nodeFound = findCandidate(nearest.column, nearest.row, true, true);
            setStep(11);
            return;
          }
          // Out of reach, it closes to reach - 1 with 80% chance. Inside reach, it moves to reach
          // - 1 with 20% chance. When not engaged, it retreats to twice attackPower with 20%
          // chance. Otherwise the move is skipped.
          if ((reach > 0) && (reach < distance) && (randomBelow(100) < 80))
            minDistance = reach - 1;
          else if ((reach > distance) && (randomBelow(100) < 20))
            minDistance = reach - 1;
          else if ((!attackerUnit.canUseSkill()) && (attackerUnit.canRetreat()) && (randomBelow(100) < 20))
            minDistance = attackerUnit.attackPower() * 2;
          else {
            attackerUnit.resetMove();
            setStep(14);
            return;
          }
        }
        nodeFound = findNearest(nearest.column, nearest.row, minDistance);
        if (nodeFound != null) {
          setStep(11);
        } else {
          attackerUnit.resetMove();
          setStep(14);
        }
      } else {
        attackerUnit.resetMove();
        setStep(14);
      }
      return;
    case 4: 
      if (attackerUnit.countActive(4) > 0)
        setStep(5);
      else if (attackerUnit.canMove()) {
        setStep(7);
      } else {
        attackerUnit.resetMove();
        setStep(14);
        if ((tutorial) && (tutorialStep == 8))
          advanceTutorial();
      }
      return;
    }
  }

  private void setStep(int step)
  {
    prevState = subState;
    subState = step;
    // Entering step 13 gives the attack 60 ticks of wait.
    if (step == 13) offsetX = 60;
  }

  private static Node findNearest(int col, int row, int minDistance)
  {
    int bestDistance = Integer.MAX_VALUE;
    Node best = null;
    for (int j = 0; j < Unit.reachableNodes.size(); j++)
    {
      Node node = (Node)Unit.reachableNodes.elementAt(j);
      int distance;
      // Picks the smallest distance strictly above minDistance, never the attacker's own cell.
      if (((distance = Unit.manhattan(col, row, node.x, node.y)) > minDistance) && (distance < bestDistance) && ((node.x != attackerUnit.column) || (node.y != attackerUnit.row)))
      {
        bestDistance = distance;
        best = node;
      }
    }
    if ((best == null) && (Unit.reachableNodes.size() > 1))
    {
      // With no fit, a random node is taken, and randomBelow(size - 1) never picks the last one.
      // Returns null when there is at most one node.
      best = (Node)Unit.reachableNodes.elementAt(randomBelow(Unit.reachableNodes.size() - 1));
    }
    return best;
  }

  private static Node findCandidate(int col, int row, boolean sameColumn, boolean any)
  {
    int bestDistance = 0;
    Node best = null;
    for (int j = 0; j < Unit.reachableNodes.size(); j++)
    {
      Node node = (Node)Unit.reachableNodes.elementAt(j);
      int distance;
      // Picks the farthest node in the same column or row, or any node when any is set. The
      // distance must exceed 0, so the start cell is never chosen.
      if (((any) || ((sameColumn) && (col == node.x)) || ((!sameColumn) && (row == node.y))) && ((distance = Unit.manhattan(col, row, node.x, node.y)) > bestDistance))
      {
        bestDistance = distance;
        best = node;
      }
    }
    return best;
  }

  public static int randomBelow(int bound)
  {
    // Returns 0 to bound - 1. A bound of 0 throws ArithmeticException.
    return Math.abs(random.nextInt() % bound);
  }

  public static void initParticles()
  {
    for (int i = 0; i < 100; i++)
    {
      int x = randomBelow(viewWidth);
      int y = randomBelow(viewHeight);
      // The speed byte starts at 0, and paintParticles assigns one on the first respawn.
      particles[i] = (y << 12 | x);
    }
  }

  // Each particle packs x in the low 12 bits, y in the next 12 bits and its speed in the top byte.
  public static void paintParticles(Graphics g, int width, int height, int streak)
  {
    g.setColor(11184895);
    for (int i = 0; i < 100; i++)
    {
      int packed;
      int x = (packed = particles[i]) & 0xFFF;
      // The mask keeps the sign bit out, so the speed runs 0 to 127.
      int speed = (packed & 0x7F000000) >> 24;
      int y = (packed & 0xFFF000) >> 12;
      x -= 2;
      y += 8;
      // Wraps x: -1 with width 240 becomes 239.
      if ((x < 0) || (x > width))
        x = (x + width) % width;
      // Faster particles respawn higher. With speed = 20 and height 200, a particle resets once y
      // passes 160 and draws a 2 by 2 splash.
      if (y > height - (speed << 1))
      {
        speed = random.nextInt() & 0x7F;
        g.setColor(13684960);
        g.fillRect(x, y, 2, 2);
        g.setColor(11184895);
        y = 0;
      }
      else {
        g.drawLine(x - 1, y, x, y - streak);
      }
      particles[i] = (x | y << 12 | speed << 24);
    }
  }

  private void advanceTutorial()
  {
    // Slots derive from the step: 29 to 41 map to 2 to 14, 46 and 49 to 2 and 5, 57 to 1, and 61
    // to extraScript, the level's option-9 script. Unlisted steps only advance the count.
    switch (++tutorialStep)
    {
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 6: 
    case 7: 
    case 9: 
    case 10: 
    case 12: 
    case 13: 
    case 14: 
    case 16: 
    case 18: 
    case 19: 
    case 21: 
    case 22: 
    case 25: 
      runScript(tutorialStep, (short)0, (short)0);
      break;
    case 20: 
      viewX -= 25;
      dY -= 20;
      updateViewport();
      break;
    case 23: 
      viewX += 40;
      dY -= 10;
      updateViewport();
      break;
    case 29: 
    case 30: 
    case 31: 
    case 33: 
    case 35: 
    case 37: 
    case 39: 
    case 41: 
      runScript(tutorialStep - 27, (short)0, (short)0);
      break;
    case 61: 
      runScript(extraScript, (short)0, (short)0);
      break;
    case 57: 
      runScript(tutorialStep - 56, (short)0, (short)0);
      break;
    case 46: 
    case 49: 
      runScript(tutorialStep - 44, (short)0, (short)0);
      break;
    case 50: 
    case 43: 
      // Turning tutorial off disables the step-specific branches in updateAi.
      tutorial = false;
    }
  }


    /**
     * Checks that the actor's code fits the current level.
     *
     * @return {@code false} if the code does not fit (the index is then reset to 0);
     * {@code true} otherwise.
     */
    private boolean tutorialAllows() {
        switch (tutorialStep) {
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
                if (tutorialStep == 29) {
                    setItemActive(decor, (short) 11, true);
                } else if (tutorialStep == 20) {
                    setItemActive(decor, (short) 12, true);
                } else if (tutorialStep == 23) {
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
                target.ready = false;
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
     * The action is allowed unless {@code tutorial} is set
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

        if (tutorial) {
            // Outside game over, every action is allowed.
            return !((tutorialStep == 34 && action == 3)
                    || (tutorialStep == 40 && action == 0));
        }

        return true;
    }

    /**
     * Sets the focused actor's sequence to {@code 2} when the hero holds a ready
     * unit for it, and to {@code 1} otherwise.
     */
    private static void refreshInfo() {
        Unit unit = playerTeam.unitUnder(cursor);
        if (unit != null) {
            // A missing unit and an unready one both lead to sequence 1.
            if (unit.isSelectable()) {
                cursor.startSequence(2);
                return;
            }
        }
        cursor.startSequence(1);
    }

    /**
     * Saves the current game state into the buffers of {@link LoadingScreen}.
     * <p>
     * This method performs several key actions:
     * <ul>
     * <li>Serializes the sticky flag and the hero's state into {@code LoadingScreen.resumeData}.</li>
     * <li>Updates the checkpoint ({@code LoadingScreen.checkpointData}) if the last level was not reached and the current level is not behind it, or if the current level is the last one.</li>
     * <li>Saves a snapshot of the party and the level values into {@code LoadingScreen.resumeState} when the state is not sticky.</li>
     * </ul>
     * </p>
     */
    private void saveGame() {
        // Failures are swallowed, so resumeData may already be replaced while the checkpoint or the
        // snapshot is not.
        try {
            ByteArrayOutputStream aos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(aos);

            // The sticky flag is written first and read back first by loadExtras; the hero state
            // follows it.
            dos.writeBoolean(needsUpdate);

            // Save the hero's full data stream
            playerTeam.saveState(dos);

            // DataOutputStream writes straight through, so every byte is already in aos, and
            // toByteArray still works after a ByteArrayOutputStream is closed.
            aos.close();
            dos.close();

            LoadingScreen.resumeData = aos.toByteArray();

            // --- Checkpoint update ---

            if ((!LoadingScreen.allLevelsCompleted && LoadingScreen.checkpointValue <= MainCanvas.levelIndex)
                    || MainCanvas.levelIndex == LoadingScreen.levelCount - 1) {

                // The checkpoint only moves forward until the last level is reached, but the last
                // stage always overwrites it. With checkpoint 4, level 5 updates it and level 3
                // does not.
                LoadingScreen.checkpointValue = MainCanvas.levelIndex;

                ByteArrayOutputStream aos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(aos2);

                // hero
                playerTeam.saveState(dos2);

                aos2.close();
                dos2.close();

                // The checkpoint holds only the hero state, without the sticky flag, and
                // loadExtras reads it that way.
                LoadingScreen.checkpointData = aos2.toByteArray();
            }

            // --- Party and level snapshot ---

            if (needsUpdate) {
                // Sticky saves make saveData and resumeData the same array, and they write no
                // party snapshot.
                LoadingScreen.saveData = LoadingScreen.resumeData;
                if (LoadingScreen.campaignMode) {
                    LoadingScreen.resumeState = null;
                    return;
                }
            } else {
                ByteArrayOutputStream aos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(aos2);

                // Save party state
                playerTeam.saveChildren(dos2);
                enemyTeam.saveChildren(dos2);

                // The write order must match the reads in loadExtras: hero children, MS
                // children, level, layoutData, then cursor posX and posY. layoutData must keep
                // the same length between save and load.
                dos2.writeInt(moves);
                for (int i = 0; i < layoutData.length; i++) {
                    dos2.writeInt(layoutData[i]);
                }

                // Save the cursor's position
                dos2.writeInt(cursor.posX);
                dos2.writeInt(cursor.posY);

                aos2.close();
                dos2.close();

                LoadingScreen.resumeState = aos2.toByteArray();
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
     * <li>Otherwise load from the temporary save buffer ({@code LoadingScreen.resumeData}); when a load is pending and the state was not sticky, also restore the party, the level values and the focused actor's position.</li>
     * <li>Otherwise, if no load is pending, start from scratch.</li>
     * </ol>
     *
     * @throws IOException if an I/O error occurs during deserialization.
     */
    private void loadExtras() throws IOException {

        marked = false; // Assume not restored until data is loaded

        // --- Checkpoint ---
        if (!LoadingScreen.campaignMode && LoadingScreen.checkpointData != null) {
            // Without a pending load, the checkpoint wins over resumeData. It holds no sticky flag,
            // so reading starts directly with the hero state.
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(LoadingScreen.checkpointData));

            playerTeam.loadState(dis, true);

            dis.close();
            return;
        }
        // --- Temporary save state ---
        if (LoadingScreen.resumeData != null) {
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(LoadingScreen.resumeData));

            boolean sticky = dis.readBoolean();

            // marked is true exactly when the saved state was not sticky.
            if (!sticky) {
                marked = true;
            } else {
                marked = false;
            }

            // Clear the hero's queue unless the load is deferred
            if (!LoadingScreen.autoContinue) {
                playerTeam.ordered.removeAllElements();
            }

            playerTeam.loadState(dis, true);

            dis.close();

            if (LoadingScreen.campaignMode && !sticky) {
                // resumeState is written only for non-sticky saves, which is the case checked here;
                // it is read in the order saveGame wrote it.
                DataInputStream dis2 = new DataInputStream(
                        new ByteArrayInputStream(LoadingScreen.resumeState));

                // Restore party
                playerTeam.loadChildren(dis2);
                enemyTeam.loadChildren(dis2);

                moves = dis2.readInt();

                for (int i = 0; i < layoutData.length; i++) {
                    layoutData[i] = dis2.readInt();
                }

                cursor.posX = dis2.readInt();
                cursor.posY = dis2.readInt();

                startScript = -1;

                dis2.close();
            }
            return;
        }
        // --- Fallback (Initial Start) ---
        if (!LoadingScreen.campaignMode) {
            // Reached only when neither buffer exists; with a pending load and no resumeData, nothing
            // is restored.
            playerTeam.addUnit((byte) 3, false);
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
     * @param text the character array containing the text.
     * @param offset the starting offset within the array.
     * @param length the number of characters to draw.
     * @param x the target X coordinate.
     * @param y the target Y coordinate.
     * @param anchor the alignment anchor flags of {@link Graphics}.
     */
    public static void drawText(int index, char[] text, int offset,
            int length, int x, int y, int anchor) {

        if (glyphData == null || index >= glyphData.length) {
            return;
        }

        final Graphics g = GMIDlet.graphics;
        final Image image = fontImages[index];
        final byte accentX = accentShiftX[index];
        final byte lowerAccentY = lowerAccentShiftY[index];
        final byte accentY = accentShiftY[index];

        final boolean capsOnly = upperOnly[index];
        // Each glyph takes five bytes: x, y, width, height and vertical offset
        final int numGlyphRegions = glyphData[index].length / 5;

        // Alignment
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(index, text, offset, offset + length);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(index, text, offset, offset + length) >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            // Moves up by a full line height.
            y -= advances[index];

        } else if ((anchor & Graphics.VCENTER) != 0) {
            // The height of the last glyph is used as a metric
            final int refGlyphIndex = (numGlyphRegions - 1) * 5 + 3;

            // Moves up by half the line height and down by the last glyph's height less accentShiftY; e.g.
            // line height 14, height 4 and accentShiftY 2 give y - 7 + 2.
            y = y - (advances[index] >> 1) + (glyphData[index][refGlyphIndex] - accentY);

        } else if ((anchor & Graphics.TOP) != 0) {
            // The height of the last glyph is used as a metric
            final int refGlyphIndex = (numGlyphRegions - 1) * 5 + 3;
            y += glyphData[index][refGlyphIndex] - accentY;
        }

        // Pre-calculate metrics
        final byte cwidth = spaceWidths[index];
        final byte cspacing = charSpacing[index];

        int glyphIdx = 0;

        // Index of the first symbol glyph, which follows the letters
        int symbolBase = alphaCount + 2;
        if (capsOnly) {
            // Upper-case-only fonts store no lower case glyphs, so symbols start right after the
            // capitals: 25 + 1 = 26 for Latin. For every range selectFontLanguage sets, this
            // equals charWidth's alphaCount - lowerRange + 1.
            symbolBase = lowerRange + 1;
        }

        final int end = offset + length;

        for (int i = offset; i < end; i++) {

            char ch = text[i];

            // --- Character Mapping Logic ---

            // If upperOnly is true, map letters to the upper case range.
            // OR if the lowercase range is non-standard, map standard lowercase to it.
            if ((capsOnly && ((ch >= upperStart && ch <= upperEnd) || (ch >= lowerStart && ch <= lowerEnd) || (lowerStart != 'a' && ch >= 'a' && ch <= 'z')))
                    || (lowerStart != 'a' && ch >= 'a' && ch <= 'z')) {
                // In upper-case-only fonts every letter is moved into the capital range. In Greek
                // and Russian fonts, Latin lower case is shifted onto Latin capitals, which lie
                // outside upperStart..upperEnd and must then be found among the symbols.
                ch = mapChar(ch);
            }

            int accentOffset = 0;

            boolean isUpper = (ch >= upperStart && ch <= upperEnd);
            // Lower case only counts if capsOnly is false
            boolean isLower = ((ch >= lowerStart && ch <= lowerEnd) && !capsOnly);

            // --- EXTENDED CHARACTER BLOCK ---
            if (!isUpper && !isLower) {
                // An extended character is replaced by its base letter plus an accent number; in
                // upper-case-only fonts the base letter is then moved into the capital range.
                final int len = sourceChars.length;
                for (int j = 0; j < len; j++) {
                    if (sourceChars[j] == ch) {
                        ch = charBuffer[j];
                        accentOffset = charBytes[j];

                        // Apply mapping to the newly extended character
                        if (capsOnly) {
                            ch = mapChar(ch);
                        }
                        break;
                    }
                }

                // Recompute ranges for the new character code (ch)
                isUpper = (ch >= upperStart && ch <= upperEnd);
                isLower = ((ch >= lowerStart && ch <= lowerEnd) && !capsOnly);
            }
            // --- END EXTENDED CHARACTER BLOCK ---

            // --- Lookup Logic ---
            if (isUpper) {
                glyphIdx = ch - upperStart;

            } else if (isLower) {
                glyphIdx = ch - lowerStart + upperRange + 1;

                // 'i' without an accent gets the dot glyph
                if (ch == 'i' && accentOffset == 0) {
                    // A plain 'i' is given accent 10, which draws the last glyph region above it;
                    // an accented 'i' uses its own accent instead.
                    accentOffset = 10;
                }

            } else {

                // A non-breaking space is drawn like a normal space: the space width plus spacing,
                // with no glyph.
                if (ch == ' ' || ch == '\u00A0') {
                    // Draw a space
                    x += cwidth + cspacing;
                    continue;
                }

                // Compute glyph index using lookup table
                int len = glyphChars[index].length;

                // Adjust character for case-insensitive lookup (e.g., 'ç' to 'Ç')
                char capital = ch;
                // In upper-case-only fonts these lower case letters also match their capital in
                // the symbol list.
                if (capsOnly) {
                    if (ch == 'ç') {
                        capital = 'Ç';
                    } else if (ch == 'ą') {
                        capital = 'Ą';
                    } else if (ch == 'ę') {
                        capital = 'Ę';
                    } else if (ch == 'ł') {
                        capital = 'Ł';
                    }
                }

                // A character found in no table is drawn as glyph 0, the one charWidth measures.
                glyphIdx = 0;
                char[] symbols = glyphChars[index];
                for (int j = 0; j < len; j++) {
                    char symbol = symbols[j];
                    if (symbol == ch || (capsOnly && symbol == capital)) {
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

                final int dX = hOffset + accentX;
                final int dY;
                // The accent's bottom edge lands at the glyph's top plus lowerAccentShiftY (lower case) or accentShiftY
                // (other glyphs), so accentHeight is subtracted for the TOP anchor.
                if (isLower) {
                    dY = voffset + lowerAccentY;
                } else {
                    dY = voffset + accentY;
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
        return totalWidth - charSpacing[index];
    }

    /**
     * Measures a portion of a character array.
     *
     * @param index the index of the font set to use.
     * @param c the character array containing the text.
     * @param offset the starting offset in the array.
     * @param end the end index (exclusive) in the array.
     * @return the total pixel width of the portion, or 0 if the offset is past the array.
     */
    public static int charsWidth(int index, char[] c, int offset, int end) {
        // end is an end index, not a count, since the loop runs from offset up to end.
        if (offset > c.length) {
            return 0;
        }

        int totalWidth = 0;

        // Iterate through the required portion of the character array
        for (int i = offset; i < end; i++) {
            totalWidth += charWidth(index, c[i]);
        }

        // Subtract the final character spacing added by the last charWidth call
        return totalWidth - charSpacing[index];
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

        // Note: capsOnly indicates if the font only supports upper case characters.
        // If true, lower case characters are mapped to upper case characters
        // (see mapChar).
        final boolean capsOnly = upperOnly[index];
        char c = ch;
        int glyphIndex = 0;

        // 1. Determine character type (Upper, Lower, Extended)
        final boolean isUpper = (c >= upperStart && c <= upperEnd);
        final boolean isLower = ((c >= lowerStart && c <= lowerEnd) && !capsOnly);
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
        if ((capsOnly && ((c >= upperStart && c <= upperEnd) || (c >= lowerStart && c <= lowerEnd) || (lowerStart != 'a' && c >= 'a' && c <= 'z')))
                || (lowerStart != 'a' && c >= 'a' && c <= 'z')) {
            // This runs after the extended mapping, so an accented letter is measured as its base
            // capital in upper-case-only fonts.
            c = mapChar(c);
        }

        // 4. Compute Glyph Index
        if (c >= upperStart && c <= upperEnd) {

            glyphIndex = c - upperStart;
        } else if (c >= lowerStart && c <= lowerEnd) {

            glyphIndex = c - lowerStart + upperRange + 1;

            if (capsOnly) {
                glyphIndex -= upperRange + 1;
            }
        } else if (c == ' ' || c == '\u00A0') {
            // Space is a special case: width is spaceWidths + charSpacing.
            final byte cwidth = spaceWidths[index];
            return cwidth + charSpacing[index];
        } else {
            // Compute glyph index using lookup table (for symbols)
            final int len = glyphChars[index].length;

            for (int i = 0; i < len; i++) {
                if (glyphChars[index][i] == c) {

                    if (capsOnly) {
                        // Symbols follow the capitals directly: alphaCount - lowerRange + 1 equals
                        // upperRange + 1, which is 26 for Latin.
                        glyphIndex = alphaCount - lowerRange + 1 + i;
                    } else {
                        // Symbols follow both letter ranges: 50 + 2 = 52 for Latin.
                        glyphIndex = alphaCount + 2 + i;
                    }
                    break;
                }
            }
        }

        // 5. Return width from glyph data
        return glyphData[index][glyphIndex * 5 + 2] + charSpacing[index];
    }

    /**
     * Maps a character from the lowercase range
     * ({@code lowerStart} to {@code lowerEnd}) to the corresponding
     * character within the uppercase range
     * ({@code upperStart} to {@code upperEnd}).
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
        if (ch >= upperStart && ch <= upperEnd) {
            return ch;

        } else if (ch == 'ς') {
            // Special handling for Greek lowercase final sigma
            return 'Σ';

        } else {
            // Shift the lowercase range onto the uppercase range
            return (char) (ch + upperStart - lowerStart);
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
     * current application language ({@code MainCanvas.langs[MainCanvas.langIndex]}).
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
        final String code = MainCanvas.langs[MainCanvas.langIndex].toLowerCase();
        String name;

        int upperFirst = 'A';  // 65
        int upperLast = 'Z'; // 90
        int lowerFirst = 'a';  // 97
        int lowerLast = 'z';  // 122

        if (code.equals("el")) {
            name = "/font__el";
            upperFirst = 913;
            upperLast = 937;
            lowerFirst = 945;
            lowerLast = 969;

        } else if (code.equals("ru")) {
            name = "/font__ru";
            upperFirst = 1040;
            upperLast = 1071;
            lowerFirst = 1072;
            lowerLast = 1103;

        } else {
            // General case based on language code
            name = "/font__" + code;

            upperFirst = 'A';
            upperLast = 'Z';
            lowerFirst = 'a';
            lowerLast = 'z';
        }

        // Update static font range metrics
        upperStart = upperFirst;
        upperEnd = upperLast;
        lowerStart = lowerFirst;
        lowerEnd = lowerLast;

        // Update static calculated metrics
        upperRange = upperEnd - upperStart;
        lowerRange = lowerEnd - lowerStart;
        alphaCount = upperRange + lowerRange;

        // Old images are released only when the resource name changes, and loadFont reloads only
        // then.
        final boolean diffFont = !name.equals(fontName);

        // Release old images if the font name has changed and images exist
        if (diffFont) {
            if (fontImages != null && fontImages.length > 0) {
                for (int i = fontImages.length - 1; i > -1; i--) {
                    fontImages[i] = null;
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

            fontCount = dis.readShort();
            fontImages = new Image[fontCount];
            shareCounts = new byte[fontCount];

            // The loop advances by the count loadFrame stores in shareCounts[i], so each stored count
            // must be at least 1, or the same index is loaded again forever.
            for (int i = 0; i < fontCount; i += shareCounts[i]) {

                GMIDlet.loadFrame(dis, fontImages, shareCounts, i, -1, false);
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

            glyphChars = new char[fontCount][];

            // Load data
            advances = new byte[fontCount];
            baseline = new byte[fontCount];
            accentShiftX = new byte[fontCount];
            lowerAccentShiftY = new byte[fontCount];
            accentShiftY = new byte[fontCount];
            upperOnly = new boolean[fontCount];
            visited = new boolean[fontCount];
            glyphData = new byte[fontCount][];
            charSpacing = new byte[fontCount];
            spaceWidths = new byte[fontCount];

            dis.readShort();

            // Load each FontSet
            for (int idx = 0, attributes, sharing, size; idx < fontCount; idx++) {

                sharing = shareCounts[idx]; // number of font sets sharing this one

                // Load chars
                glyphChars[idx] = dis.readUTF().toCharArray();

                // A set without a given attribute keeps these defaults: not upper case only, no
                // glyph table and zero spacing.
                upperOnly[idx] = false;
                glyphData[idx] = null;
                charSpacing[idx] = 0;

                attributes = dis.readShort(); // number of attributes
                while (--attributes >= 0) { // for each attribute
                    // Each tag is followed only by its own value, so a tag not listed here reads
                    // nothing and the bytes after it are then taken as tags.
                    switch (dis.readByte()) {

                        case 7:
                            visited[idx] = dis.readByte() != 0;
                            break;

                        case 8:
                            spaceWidths[idx] = dis.readByte();
                            break;

                        case 2:
                            charSpacing[idx] = dis.readByte();
                            break;

                        case 5:
                            accentShiftX[idx] = dis.readByte();
                            break;

                        case 6:
                            lowerAccentShiftY[idx] = dis.readByte();
                            break;

                        case 3:
                            accentShiftY[idx] = dis.readByte();
                            break;

                        case 1:
                            size = dis.readShort();
                            glyphData[idx] = new byte[size];
                            if (size > 0) {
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
                if (spaceWidths[idx] <= 0) {
                    // Default to the width of glyph 0
                    spaceWidths[idx] = glyphData[idx][2];
                }

                // The following font sets share this set's data
                for (; sharing > 1; sharing--) {
                    idx++;
                    glyphChars[idx] = glyphChars[idx - 1];
                    advances[idx] = advances[idx - 1];
                    baseline[idx] = baseline[idx - 1];
                    upperOnly[idx] = upperOnly[idx - 1];
                    glyphData[idx] = glyphData[idx - 1];
                    charSpacing[idx] = charSpacing[idx - 1];
                    spaceWidths[idx] = spaceWidths[idx - 1];
                    accentShiftX[idx] = accentShiftX[idx - 1];
                    lowerAccentShiftY[idx] = lowerAccentShiftY[idx - 1];
                    accentShiftY[idx] = accentShiftY[idx - 1];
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


    static {
        byte[] thresholds = {33, 66, 100};
        mediaTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
        currentSound = -1;
        spriteRequests = new Vector();
        drawList = new Actor[120];
        startScript = -1;
        pendingScript = -1;
        failScript = -1;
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
        nextMoveTime = 0L;
        particles = new int[100];
        upperStart = 65;
        upperEnd = 90;
        lowerStart = 97;
        lowerEnd = 122;
        // Ranges are last minus first, so each is 25 and alphaCount is 50.
        upperRange = upperEnd - upperStart;
        lowerRange = lowerEnd - lowerStart;
        alphaCount = upperRange + lowerRange;
        textBuffer = new char[64];
    }

    public static void createBuffer(int w, int h)
    {
        // The buffer gets one tile more than the view needs, plus one more for a partial tile. For
        // 176 px with tileSize 20 that is 10 columns. This lets a view that starts mid-tile still
        // be fully covered. The image is created only on the first call, and later sizes are
        // ignored.
        int cols = w / tileSize + 1 + (w % tileSize != 0 ? 1 : 0);
        int rows = h / tileSize + 1 + (h % tileSize != 0 ? 1 : 0);
        if (backBuffer == null) {
            backBuffer = Image.createImage(cols * tileSize, rows * tileSize);
            bufferGraphics = backBuffer.getGraphics();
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

    public Actor(int w, int h)
    {
        dY = w;
        boundsLeft = h;
    }

    public boolean scrollTo(int x, int y)
    {
        x += orientation;
        int oldTX = selectedIndex;
        int oldTY = clampX;
        // The tile position is clamped to the bounds set by setBounds. Returns false when the
        // clamped tile did not change, meaning the buffer still holds valid tiles.
        selectedIndex = x / tileSize;
        clampX = y / tileSize;
        if (selectedIndex < activeSlot) {
            selectedIndex = activeSlot;
        }
        if (clampX < posX) {
            clampX = posX;
        }
        if (selectedIndex > posY) {
            selectedIndex = posY;
        }
        if (clampX > viewX) {
            clampX = viewX;
        }
        int dx = selectedIndex - oldTX;
        int dy = clampX - oldTY;
        if (dx == 0 && dy == 0) {
            return false;
        }
        int endX = selectedIndex + age;
        int endY = clampX + range;
        // a one-tile step only repaints the newly exposed row or column
        if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
            // The ring origin moves by the step and wraps into 0..age-1. The loops below
            // then overwrite only the cells that scrolled out. A diagonal step repaints both a row
            // and a column.
            clampY = wrap(clampY + dx, age);
            lifetime = wrap(lifetime + dy, range);
            if (dy > 0) {
                for (int c = selectedIndex; c < endX; c++) {
                    paintTile(c, endY - 1);
                }
            }
            if (dy < 0) {
                for (int c = selectedIndex; c < endX; c++) {
                    paintTile(c, clampX);
                }
            }
            if (dx > 0) {
                for (int r = clampX; r < endY; r++) {
                    paintTile(endX - 1, r);
                }
            }
            if (dx < 0) {
                for (int r = clampX; r < endY; r++) {
                    paintTile(selectedIndex, r);
                }
            }
            return true;
        }
        // A jump of two or more tiles makes partial repainting pointless, so the ring is reset to
        // origin 0 and every visible cell is redrawn.
        clampY = 0;
        lifetime = 0;
        for (int c = selectedIndex; c < endX; c++) {
            for (int r = clampX; r < endY; r++) {
                paintTile(c, r);
            }
        }
        return true;
    }

    public void render(int x, int y)
    {
        x += orientation - selectedIndex * tileSize;
        y -= clampX * tileSize;
        // The tile buffer is a ring whose logical origin sits at column clampY and row lifetime. ax
        // is the screen width taken from that origin to the buffer's right edge. With 10 columns,
        // clampY 3, tileSize 20 and an in-tile offset of 5, ax is min(viewWidth, 135). The
        // remaining bx pixels come from the buffer's left edge. Rows split the same way, so up to
        // four blits are made.
        int ax = Math.min(dY, (age - clampY) * tileSize - x);
        int ay = Math.min(boundsLeft, (range - lifetime) * tileSize - y);
        int bx = dY - ax;
        int by = boundsLeft - ay;
        if (ax > 0 && ay > 0) {
            // Each quadrant is clipped before drawing because backBuffer is drawn whole. Without
            // the clip, the unwrapped image would cover the neighbouring quadrants.
            GMIDlet.graphics.setClip(0, 0, ax, ay);
            GMIDlet.graphics.drawImage(backBuffer, -(x + clampY * tileSize), -(y + lifetime * tileSize), Graphics.LEFT | Graphics.TOP);
        }
        if (bx > 0 && ay > 0) {
            GMIDlet.graphics.setClip(ax, 0, bx, ay);
            GMIDlet.graphics.drawImage(backBuffer, ax, -(y + lifetime * tileSize), Graphics.LEFT | Graphics.TOP);
        }
        if (ax > 0 && by > 0) {
            GMIDlet.graphics.setClip(0, ay, ax, by);
            GMIDlet.graphics.drawImage(backBuffer, -(x + clampY * tileSize), ay, Graphics.LEFT | Graphics.TOP);
        }
        if (bx > 0 && by > 0) {
            GMIDlet.graphics.setClip(ax, ay, bx, by);
            GMIDlet.graphics.drawImage(backBuffer, ax, ay, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void paintTile(int col, int row)
    {
        // Map lookups wrap, so the map repeats in both directions across the range setBounds
        // allows.
        int idx = mapData[wrap(col, mapWidth) + wrap(row, variant) * mapWidth] & 0xff;
        int orient = tileFlags[idx] & 0xc0;
        int screenX = wrap(col - selectedIndex + clampY, age) * tileSize;
        int screenY = wrap(row - clampX + lifetime, range) * tileSize;
        // Tile 0 is empty and draws nothing. Tiles 1 and 2 use frames 0 and 1. Higher tiles take
        // their frame from frameEnds. Since read stores the file value minus 3, the frame ends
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
        bufferGraphics.drawRegion(image, frame % tilesPerRow * tileSize, frame / tilesPerRow * tileSize, tileSize, tileSize, flip, screenX, screenY, Graphics.LEFT | Graphics.TOP);
    }

    public void read(DataInputStream in)
    {
        try
        {
            in.readByte();
            // tileSize is static, so reading a map changes the tile size for every instance and
            // for createBuffer. It is a signed byte, so sizes above 127 come out negative.
            tileSize = in.readByte();
            in.readByte();
            mapWidth = in.readShort();
            variant = in.readShort();
            mapData = new byte[mapWidth * variant];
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
            throw rethrow(thrown);
        }
    }

    public void setBounds(int minC, int minR, int maxC, int maxR)
    {
        // Bounds are given in whole map repeats. With mapWidth 16, minC 0, maxC 2, viewWidth 176
        // and tileSize 20: totalCols is 32, index is 640 px wide, age is 10 and posY is
        // 22. This needs mapWidth and tileSize, so read must run first.
        int totalCols = (maxC - minC) * mapWidth;
        int totalRows = (maxR - minR) * variant;
        index = totalCols * tileSize;
        anchor = totalRows * tileSize;
        int fractionCol = dY % tileSize != 0 ? 1 : 0;
        age = dY / tileSize + 1 + fractionCol;
        int fractionRow = boundsLeft % tileSize != 0 ? 1 : 0;
        range = boundsLeft / tileSize + 1 + fractionRow;
        // A map narrower than the view is drawn with only its own columns, so no column repeats
        // inside the ring.
        if (age > totalCols) {
            age = totalCols;
        }
        if (range > totalRows) {
            range = totalRows;
        }
        activeSlot = minC * mapWidth;
        posX = minR * variant;
        posY = maxC * mapWidth - age;
        viewX = maxR * variant - range;
        // A far-off sentinel makes the first scrollTo see a jump of more than one tile. That
        // forces a full repaint of the buffer.
        selectedIndex = -1073741824;
    }

    private boolean inBounds(int col, int row)
    {
        // Valid columns run from activeSlot up to but excluding posY + age, which is the
        // last column the view can reach.
        return col >= activeSlot && col < posY + age && row >= posX && row < viewX + range;
    }

    public int tileFlagAt(int x, int y)
    {
        int res = 0;
        int tx = (x + orientation) / tileSize;
        int ty = y / tileSize;
        if (!inBounds(tx, ty)) {
            // Anything outside the scroll bounds reports flag 1.
            return 1;
        }
        int wx = wrap(tx, mapWidth);
        int wy = wrap(ty, variant);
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

    public Actor(DataInputStream in) throws IOException {
        index = 8;
        code = in.readByte();
        initLists();
        if (code != 0) {
            readUnits(in, true);
        } else {
            readUnits(in, false);
        }
        mapData = new byte[column];
        // mapData here holds the code of each listed unit, in list order.
        for (short i = 0; i < column; i++) {
            mapData[i] = getPending(i).code;
        }
        // For side 0 the list is emptied after stage 0. At stage 0 the codes are dropped instead.
        if (code == 0) {
            if (MainCanvas.levelIndex > 0) {
                ordered.removeAllElements();
                column = 0;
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
        items = new Vector();
        ordered = new Vector();
        eventQueue = new Vector();
        frontUnits = new Actor[9];
        attackers = new Actor[4];
        decor = new Actor[3];
    }

    private void readUnits(DataInputStream in, boolean load) throws IOException {
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            addUnit(in.readByte(), false);
        }
    }

    public void addUnit(byte id, boolean activate) {
        Actor node = Actor.getById(id);
        ordered.addElement(node);
        if (activate) {
            node.activate();
        }
        // column mirrors ordered.size() and must be kept in step with every change to ordered.
        column = (short) ordered.size();
    }

    private void removeUnit(int index) {
        ordered.removeElementAt(index);
        column = (short) (column - 1);
    }

    public void add(Unit sk) {
        sk.owner = this;
        items.addElement(sk);
        unitCount = (short) (unitCount + 1);
        if (!sk.noEnergy) {
            // Here cursor is used as a bitmask of visible skill categories, so category must stay
            // below 32. Hidden skills set no bit.
            anchor |= 1 << sk.classCode;
        }
    }

    /**
     * This uses the static lastSelected, which must be set. Side 0 clears its focusedAlly, and other
     * sides clear currentSkill.
     */
    public void removeSkill(Unit sk, boolean markRemoved) {
        items.removeElement(sk);
        unitCount = (short) (unitCount - 1);
        if (code == 0) {
            lastSelected.focusedAlly = null;
            if (MainCanvas.levelIndex == LoadingScreen.levelCount - 1 && sk.classCode == 0) {
                lastSelected.defeatSide(false);
            }
        } else {
            lastSelected.currentSkill = null;
        }
        if (markRemoved && !sk.noEnergy) {
            removedCount = (short) (removedCount + 1);
        }
        lastSelected.updateCursor();
        lastSelected.refreshView(40, 40);
    }

    public void resetTurn() {
        menuUnit = null;
        menuOwner = null;
        acted = false;
        levelCompleted = false;
        // row counts down to zero and never below. A halted unit becomes blocked for the new
        // turn.
        if (row > 0) {
            row = (short) (row - 1);
        }
        if (halted) {
            marked = true;
        }
        for (int i = 0; i < unitCount; i++) {
            getChild(i).endTurn();
        }
    }

    public void drawItemList(int rowY, int selected, Actor[] list, int count, int total, Unit ref) {
        int rowHeight = getAdvance(0) + 1;
        int height = rowHeight * total;
        int detailsY = rowY + height + 18;
        drawPanel(10, rowY, 112, height, selected, rowHeight, false);
        if (total > list.length) {
            drawString(0, MainCanvas.strings[10], 10, rowY + count * rowHeight, 20);
        }
        for (int i = 0; i < count; i++) {
            int fontType = 0;
            // Font 1 marks a unit that cannot be used: its cost at this level exceeds the energy,
            // it is blocked after acting, or its action is not allowed.
            if (list[i].computeValue(ref.range) > ref.energy || (list[i].isBlocked() && acted) || !allowsAction(list[i].code)) {
                fontType = 1;
            }
            drawString(fontType, LoadingScreen.getText(0, list[i].code * 2), 10, rowY, 20);
            rowY += rowHeight;
        }
        if (selected < list.length) {
            list[selected].drawDetails(10, detailsY, 112, 0, selectedUnit, 1, 16);
        }
    }

    public void drawItemDetails(int y, int idx, Unit ref) {
        Actor cur = frontUnits[idx];
        int end = cur.drawDetails(10, y, 112, 0, selectedUnit, 1, 16);
        int dy = end - y;
        if (cur.computeValue(ref.range) > ref.energy || (cur.isBlocked() && acted) || !allowsAction(cur.code)) {
            focus.setFrame(code == 0 ? 0 : 1, 0);
            focus.drawFrame(66, y + dy / 2);
        }
    }

    public int drawList(int x, int y, int maxY, int start) {
        int space = Unit.infoHeight();
        // Each skill is drawn before the space test. Drawing stops once less than one line height,
        // plus 5 px of slack, remains above maxY. The returned y is just below the last skill
        // drawn.
        for (int i = start; i < unitCount && (y = getChild(i).drawInfo(x, y)) + space <= maxY + 5; i++) {}
        return y;
    }

    private boolean hasChild(byte id) {
        for (int i = 0; i < childCount; i++) {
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

    private void addByType(Actor node, int type) {
        // frontUnits holds 9, attackers 4 and decor 3. Adding beyond that throws
        // ArrayIndexOutOfBoundsException.
        switch (type) {
            case 0:
                if (node.isTypeOne()) {
                    frontUnits[childCount++] = node;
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
        for (int i = 0; i < unitCount; i++) {
            getChild(i).releaseSprite();
        }
        for (int i = 0; i < childCount; i++) {
            frontUnits[i].release();
        }
        for (int i = 0; i < attackerCount; i++) {
            attackers[i].release();
        }
        // pool and the Unit lists are static, so this clears them for every instance. Afterwards
        // items and ordered are null, and methods such as isEliminated or addUnit on this instance
        // throw.
        items.removeAllElements();
        ordered.removeAllElements();
        queue.removeAllElements();
        Unit.reachableNodes.removeAllElements();
        Unit.pathNodes.removeAllElements();
        items = null;
        ordered = null;
    }

    public boolean selectNext(boolean select) {
        for (byte i = 0; i < unitCount; i++) {
            Unit cur = getChild(i);
            if (cur.isSelectable()) {
                // With select false this only reports whether any skill is ready.
                if (select) {
                    selectedUnit = cur;
                }
                return true;
            }
        }
        return false;
    }

    public Unit unitUnder(Actor from) {
        for (int i = 0; i < unitCount; i++) {
            Unit cur = getChild(i);
            if (from.sameCell(cur) && cur.isSelectable()) {
                selectedUnit = cur;
                return cur;
            }
        }
        return null;
    }

    public Unit findUnit(Actor from) {
        for (int i = 0; i < unitCount; i++) {
            Unit cur = getChild(i);
            if (from.sameCell(cur)) {
                return cur;
            }
        }
        return null;
    }

    public void notifySkill(Actor from, Unit skill) {
        if (from.code == 14) {
            lastSelected.defeatSide(false);
        } else {
            for (int i = 0; i < unitCount; i++) {
                getChild(i).receiveAttack(from, skill);
            }
        }
    }

    public boolean isEliminated() {
        if (items.size() == 0) {
            return true;
        }
        return false;
    }

    public void resetTeam() {
        // Each pass takes the last remaining unit and inserts it at index 0, so front units keep
        // their order at the head of ordered. Attackers are then placed before them. Both arrays
        // end with count 0.
        for (int i = childCount - 1; i >= 0; i--) {
            ordered.insertElementAt(frontUnits[i], 0);
            frontUnits[i] = frontUnits[childCount - 1];
            childCount--;
        }
        for (int i = attackerCount - 1; i >= 0; i--) {
            ordered.insertElementAt(attackers[i], 0);
            attackers[i] = attackers[attackerCount - 1];
            attackerCount--;
        }
        column = (short) ordered.size();
        // Units are regrouped in two passes from the tail, first with true and then with false,
        // before the groups are refreshed.
        for (int i = column - 1; i >= 0; i--) {
            addToGroup(getPending(i), i, true);
        }
        for (int i = column - 1; i >= 0; i--) {
            addToGroup(getPending(i), i, false);
        }
        refreshGroups();
    }


    // Draws the soft-key hints at the bottom of the screen.
    private void drawHud() {
        int iconFrame = -1;
        int showDot = 0;
        GMIDlet.drawImageAt(47, 0, MainCanvas.screenHeight, 36);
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
                        if (selectedUnit.canMove() && (selectedUnit.canUseSkill() || selectedUnit.usesWeapon()) && (!tutorial || tutorialStep > 44)) {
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
            graphics.fillArc(centerX - 3, MainCanvas.screenHeight - 7, 6, 6, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(centerX - 4, MainCanvas.screenHeight - 8, 8, 8, 0, 360);
        }
        if (iconFrame > -1) {
            // The icon's x works out to viewWidth - 12.
            GMIDlet.drawFrame(GMIDlet.images[45], viewWidth - 1 - 16 + 5, MainCanvas.screenHeight - 12, 7, 1, iconFrame, 0);
        }
    }

    private void paintGame() {
        // This offset maps world coordinates so the camera point lands at the view centre. With
        // viewX 200 and centerX 64, dx is -136 and world x 200 draws at 64. map.render takes the
        // view's top-left in world units, which is the negation.
        int dx = -(viewX - centerX);
        int dy = -(dY - marginY);
        // screen shake
        if (shakeTime > 0) {
            shakeTime--;
            dx += randomOffset(5);
            dy += randomOffset(5);
        }
        // In the tutorial, state 1 is drawn as the underlying state. The end of this method sets
        // it back to 1 while a message is pending.
        if (tutorial && state == 1) {
            state = nextState;
        }
        switch (state) {
            case 1:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    if (nextState == 7) {
                        Unit.paintAll(dx, dy);
                    }
                    drawAll(decor, dx, dy);
                    cursor.drawFrame(dx, dy);
                    break;
                }
            case 7:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    Unit.paintAll(dx, dy);
                    drawAll(decor, dx, dy);
                    cursor.drawFrame(dx, dy);
                    break;
                }
            case 10:
            case 12:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    drawAll(decor, dx, dy);
                    Unit.paintAll(dx, dy);
                    cursor.drawFrame(dx, dy);
                    break;
                }
            case 18:
                map.render(-dx, -dy);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                drawAll(decor, dx, dy);
                if (subState == 12) {
                    Unit.paintAll(dx, dy);
                }
                break;
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawGroups(new StringBuffer().append(LoadingScreen.getText(3, 4)).append(" ").append(moves).toString());
                return;
            case 22:
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // This shows the number of the next move, moves + 1. The screen for state 19 shows
                // moves itself.
                drawGroups(new StringBuffer().append(MainCanvas.strings[57]).append(": ").append(moves + 1).toString());
                return;
            case 32:
            case 33:
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawInfoText();
                return;
            case 37:
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                playerTeam.unitByClass(cost).drawDetails(panelHeight);
                return;
            default:
                {
                    map.render(-dx, -dy);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    drawAll(decor, dx, dy);
                    cursor.drawFrame(dx, dy);
                    break;
                }
        }
        drawEffects(dx, dy);
        if (focusedAlly != null) {
            focusedAlly.drawHighlight(true);
            if (state != 18) {
                // The cursor is drawn at the selected object's x, offset by frames[0][2] in y, so
                // frames[0] needs at least 3 entries.
                hero.drawFrame(focusedAlly.posX + dx, focusedAlly.posY + focusedAlly.frames[0][2] + dy);
            }
        }
        if (currentSkill != null) {
            currentSkill.drawHighlight(false);
        }
        if (flashTime > 0) {
            flashTime--;
            paintParticles(graphics, viewWidth, viewHeight, 2);
        }
        switch (state) {
            case 5:
                drawActionMenu(false);
                break;
            case 6:
                drawActionMenu(true);
                drawSelectedItem();
                break;
            case 14:
                if (selectedUnit.countered) {
                    showItemInfo(menuUnit);
                }
                break;
            case 16:
                drawInventory();
                if (tutorial) {
                    break;
                }
                // falls through
            case 18:
                if (attackerUnit != null && offsetX > 0) {
                    offsetX--;
                    showItemInfo(attackerUnit);
                }
                break;
            default:
                break;
        }
        // remaining-moves bar on the last level
        if (MainCanvas.levelIndex == LoadingScreen.levelCount - 1 && moves < 10 && messageLines == null && state != 22 && state != 19) {
            int barX;
            Unit.drawBar(barX = viewWidth - 40 - 4, 4, 40, 4, 65280, 10 - moves, 10);
            // The two triangles end one pixel left of the bar and meet at y = 4, the bar's top
            // edge.
            barX--;
            graphics.fillTriangle(barX - 8, 0, barX, 0, barX - 4, 4);
            graphics.fillTriangle(barX - 8, 9, barX, 9, barX - 4, 4);
        }
        if (tutorial) {
            if (target != null) {
                target.update();
                target.drawFrame(0, 0);
            }
            // This restores the message state that was swapped out at the start of the frame, so
            // input logic still sees state 1.
            if (messageLines != null) {
                state = 1;
            }
        }
    }

    private static int randomOffset(int range) {
        // A shake offset from -(range - 1) to range - 1.
        return random.nextInt() % range;
    }

    private void showItemInfo(Unit item) {
        String text = new StringBuffer().append(item.getName()).append(" ").append(LoadingScreen.getText(3, 6)).append(" ")
                .append(item.getValue()).toString();
        // Tutorial steps 61 and 62 centre the popup. Otherwise, it sits above the HUD row.
        if (tutorialStep != 61 && tutorialStep != 62) {
            variant = 3;
        } else {
            variant = 0;
        }
        anchor = 20;
        mapWidth = 0;
        drawMessage(graphics, wrapText(text, 122, 0));
    }

    private static int menuWidth() {
        int widest = 0;
        for (int row = 0; row < 4; row++) {
            int width;
            if ((width = stringWidth(0, LoadingScreen.getText(3, row))) > widest) {
                widest = width;
            }
        }
        // The menu is as wide as the widest of the four base labels, plus 2 px.
        return widest + 2;
    }

    private void drawActionMenu(boolean inactive) {
        int rowHeight = getAdvance(0) + 1;
        int rowY = 40;
        drawPanel(5, 40, menuWidth(), rowHeight * 4, code, rowHeight, inactive);
        for (int row = 0; row < 4; row++) {
            int font = 0;
            // Row 0 uses font 1 when the object is not usable, and row 1 when it is not
            // selectable. An active alternate object puts row 0 back to font 0.
            if (row == 0 && !selectedUnit.canUseSkill() || row == 1 && !selectedUnit.canMove()) {
                font = 1;
            }
            String label = LoadingScreen.getText(3, row);
            if (row == 0 && selectedUnit.noEnergy) {
                if (selectedUnit.usesWeapon()) {
                    font = 0;
                }
                label = LoadingScreen.getText(3, 9);
            }
            drawString(font, label, 5, rowY, 20);
            rowY += rowHeight;
        }
    }

    private void drawSelectedItem() {
        playerTeam.drawItemDetails(60, menuIndex, selectedUnit);
    }

    private void drawInventory() {
        // The count passed is one more than the number of item slots.
        Actor.playerTeam.drawItemList(10, this.menuIndex, Actor.matchList, Actor.matchList.length, Actor.matchList.length + 1, menuUnit);
    }

    private void drawGroups(String title) {
        int boxWidth = viewWidth - 4;
        int bottom = 2 + panelHeight;
        drawBox(2, 2, boxWidth, panelHeight);
        drawString(2, title, viewWidth / 2, 6, 17);
        int listY = 6 + (getAdvance(2) + 2);
        // The two groups are drawn as columns centred at one quarter and three quarters of the box
        // width.
        playerTeam.drawList(2 + boxWidth / 4, listY, bottom, scroll);
        enemyTeam.drawList(2 + boxWidth / 4 * 3, listY, bottom, scroll);
        int arrowX = 2 + viewWidth - 4 - 7;
        if (scroll > 0) {
            GMIDlet.drawImageFrame(3, arrowX, 13, 1, 2, 0, 0);
        }
        // The down arrow shows while the taller column still has content below the window. For
        // example, content 200, scroll 50 and visible 120 give 150 > 120.
        if (Math.max(playerTeam.unitCount, enemyTeam.unitCount) - scroll > currentSequence) {
            GMIDlet.drawImageFrame(3, arrowX, bottom - GMIDlet.imageHeight(3), 1, 2, 0, 1);
        }
    }

    public static void drawPanel(int x, int y, int width, int height, int selectedRow, int rowHeight, boolean inactive) {
        // The frame grows 4 px on each side and 10 px top and bottom around the content area.
        x -= 4;
        y -= 10;
        width += 8;
        height += 20;
        Graphics g = Actor.graphics;
        if (inactive) {
            g.setColor(9084834);
        } else {
            g.setColor(14137984);
        }
        Actor.graphics.fillRect(x, y, width, height);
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
        Graphics borderGraphics = Actor.graphics;
        if (inactive) {
            borderGraphics.setColor(13684944);
        } else {
            borderGraphics.setColor(16777215);
        }
        Actor.graphics.drawRect(x, y, width, height);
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
            int lineHeight = getAdvance(mapWidth);
            // Box height is lines * lineHeight + 10, plus 5 more when there are fewer than 3
            // lines. Two lines of 12 px give 39.
            int boxHeight = count * lineHeight + 10;
            if (count < 3) {
                boxHeight += 5;
            }
            int textX = (viewWidth - 124) / 2;
            top = (MainCanvas.screenHeight - boxHeight) / 2;
            // Placement values are: 0 centres, 1 puts the box at the top, 2 at the bottom, and 3
            // leaves 12 px at the bottom, where the HUD icon row starts.
            if (variant == 2) {
                top = MainCanvas.screenHeight - boxHeight;
            } else if (variant == 1) {
                top = 0;
            } else if (variant == 3) {
                top = MainCanvas.screenHeight - boxHeight - 12;
            }
            drawBox(textX, top, 124, boxHeight);
            top += 5;
            if (activeSlot != -1) {
                drawString(2, LoadingScreen.getText(1, activeSlot), textX, top, 36);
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
                drawString(mapWidth, lines[line], textX, top, anchor);
                top += lineHeight;
            }
        }
        // Returns the y just below the last line, or 0 when lines is null.
        return top;
    }

    private void drawInfoText() {
        drawBox(2, 3, viewWidth - 4, panelHeight);
        int lineY = 8;
        int titleLineHeight = getAdvance(2);
        int lineHeight = getAdvance(0);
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
        int end = infoLines.length - this.extraBits;
        // This flag is recomputed every frame, so it is true only while lines remain below the
        // window.
        canRecover = false;
        if (end >= visibleLines) {
            if (end > visibleLines) {
                GMIDlet.drawImageFrame(3, centerX - GMIDlet.imageWidth(3), 3 + panelHeight - arrowOffset, 1, 2, 0, 1);
                canRecover = true;
            }
            end = this.extraBits + visibleLines;
        }
        if (this.extraBits > 0) {
            GMIDlet.drawImageFrame(3, centerX, 3 + panelHeight - arrowOffset, 1, 2, 0, 0);
        }
        for (int line = this.extraBits; line < end; line++) {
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
        // With null text, a fixed line is shown and activeSlot keeps its last value.
        if (text == null) {
            messageLines = new String[1];
            messageLines[0] = new String("Missing text");
        } else {
            activeSlot = title;
            messageLines = wrapText(text, 120, 0);
        }
        anchor = 20;
        mapWidth = 0;
        variant = 0;
        if (gameMode == 2) {
            // nextState is saved only when not already showing a message. Stacked messages
            // therefore return to the state before the first one.
            if (state != 1) {
                nextState = state;
            }
            setState(1);
        }
    }

    private void showNotice(String text) {
        anchor = 3;
        mapWidth = 1;
        variant = 0;
        activeSlot = -1;
        messageLines = wrapText(text, 120, 1);
        if (gameMode == 2) {
            if (state != 1) {
                nextState = state;
            }
            setState(1);
        }
    }

    private void clearMessage() {
        messageLines = null;
        activeSlot = -1;
    }

    private void showInfo(byte[] ids, int mode) {
        extraBits = 0;
        Vector lines = new Vector<>();
        for (int index = 0; index < ids.length; index++) {
            getById(ids[index]).describe(lines, 112, 0);
        }
        // The last line appended by the items is dropped, so ids must be non-empty.
        lines.removeElementAt(lines.size() - 1);
        infoLines = new String[lines.size()];
        lines.copyInto(infoLines);
        messageLines = wrapText(LoadingScreen.getText(4, mode == 32 ? 1 : 2), viewWidth - 6, 2);
        // Only mode 32 switches state. Other modes only fill the text for the current state.
        if (mode == 32) {
            setState(mode);
        }
    }

    public void resetGame() {
        // Statics are reset before this becomes the instance. View size and centre must be set
        // before loadLevel, which sizes the back buffer from them.
        resetStatics();
        lastSelected = this;
        tutorial = false;
        moves = 0;
        originY = 0;
        maxRounds = Integer.MAX_VALUE;
        hitCount = 0;
        startScript = -1;
        pendingScript = -1;
        failScript = -1;
        extraScript = -1;
        id = -1;
        posX = 0;
        posY = 0;
        ((MainCanvas) screen).resetInput();
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        centerX = viewWidth >> 1;
        marginY = viewHeight >> 1;
        active = true;
        state = 0;
        if (gameMode == 2) {
            loadLevel();
            chooseStartState();
        }
        resetView();
        counter = 0;
        halted = false;
        ready = false;
        LoadingScreen.autoContinue = false;
    }

    private static void resetStatics() {
        // Clears what the previous session left in the shared statics.
        turn = 0;
        shakeTime = 0;
        flashTime = 0;
        menuUnit = null;
        menuOwner = null;
        attackerUnit = null;
        queue.removeAllElements();
        resetCounters();
    }

    private void chooseStartState() {
        cursor.active = true;
        // Checks run in order: a resumed story, then a locked replay that resets both groups, then
        // a resumed game with right-side members, then the default state 2.
        if (LoadingScreen.campaignMode && cost != -1 && !marked) {
            setState(37);
            return;
        }
        if (marked && !LoadingScreen.allLevelsCompleted) {
            cost = -1;
            startScript = -1;
            enemyTeam.resetTurn();
            playerTeam.resetTeam();
            setState(3);
            return;
        }
        if (LoadingScreen.campaignMode) {
            if (enemyTeam.mapData.length > 0) {
                setState(33);
                return;
            }
            setState(2);
            return;
        }
        setState(2);
    }

    private void loadLevel() {
        levelCompleted = false;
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
                GMIDlet.readImageInto(stream = new DataInputStream(this.getClass()
                        .getResourceAsStream(new StringBuffer().append("/bg").append(backgrounds[MainCanvas.levelIndex]).toString())), 5);
                stream.close();
            }
            screen.progress(6);
            DataInputStream stream;
            GMIDlet.skipFrames(stream = new DataInputStream(this.getClass().getResourceAsStream("/bb")), MainCanvas.levelIndex);
            (map = new Actor(viewWidth, viewHeight)).read(stream);
            stream.close();
            screen.progress(6);
            map.setBounds(0, 0, 1, 1);
            map.image = GMIDlet.images[5];
            // Tiles are 20 px squares, so a 200 px wide image gives 10 tiles per row.
            tilesPerRow = map.image.getWidth() / tileSize;
            DataInputStream levelStream;
            GMIDlet.skipFrames(levelStream = new DataInputStream(this.getClass().getResourceAsStream("/lx")), MainCanvas.levelIndex);
            screen.progress(6);
            // These skipped fields must stay in this exact order. Every later read depends on the
            // stream position matching the file layout.
            levelStream.readShort();
            levelStream.readByte();
            cursor.posX = levelStream.readShort();
            cursor.posY = levelStream.readShort();
            cursor.prepare();
            screen.progress(6);
            levelStream.readByte();
            short optionCount = levelStream.readShort();
            // The loop runs optionCount times, so zero or a negative count runs none. Codes not
            // listed carry no payload here, so any bytes after such a code are read as the next
            // code.
            while (--optionCount >= 0) {
                switch (levelStream.readByte()) {
                    case 0:
                        hitCount = levelStream.readByte();
                        turn = 0;
                        continue;
                    case 1:
                        // The byte is masked to read as 0 to 255, not -128 to 127.
                        maxRounds = levelStream.readByte() & 0xff;
                        continue;
                    case 2:
                        startScript = levelStream.readShort();
                        continue;
                    case 3:
                        {
                            byte templateId;
                            loadTemplate(templateId = levelStream.readByte());
                            refreshCache();
                            target = new Actor(sprites[templateId]);
                            target.initialized = true;
                            continue;
                        }
                    case 4:
                        pendingScript = levelStream.readShort();
                        continue;
                    case 5:
                        failScript = levelStream.readShort();
                        continue;
                    case 6:
                        id = levelStream.readByte();
                        continue;
                    case 7:
                        levelCompleted = levelStream.readBoolean();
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
                        cost = levelStream.readByte();
                        continue;
                    default:
                        continue;
                }
            }
            screen.progress(6);
            // The three scripts are cleared on a fresh start while still locked. extraScript is
            // kept.
            if (!LoadingScreen.campaignMode && !LoadingScreen.allLevelsCompleted) {
                startScript = -1;
                pendingScript = -1;
                failScript = -1;
            }
            levelStream.readShort();
            Actor.playerTeam = new Actor(levelStream);
            enemyTeam = new Actor(levelStream);
            screen.progress(6);
            readPaths(levelStream);
            screen.progress(6);
            levelStream.readByte();
            short tileCount;
            layoutData = new int[(tileCount = levelStream.readShort()) * 2];
            for (int tile = 0; tile < tileCount; tile++) {
                layoutData[tile * 2] = levelStream.readInt();
                int low = levelStream.readShort() & 0xffff;
                int high = levelStream.readByte() & 0xff;
                // The second int packs 24 bits: the unsigned 16-bit value is the low part and the
                // unsigned byte sits above it. For example, low 0x1234 and high 0x05 give
                // 0x051234. The masks stop negative reads from sign-extending into the upper bits.
                layoutData[tile * 2 + 1] = low | high << 16;
                if (!LoadingScreen.campaignMode && !tutorial && (MainCanvas.levelIndex == 0 || MainCanvas.levelIndex == 2)) {
                    // Bit 0x100000 is bit 4 of the high byte. It is cleared only on levels 0 and
                    // 2, on a fresh start outside the tutorial.
                    layoutData[tile * 2 + 1] &= ~0x100000;
                }
            }
            screen.progress(6);
            levelStream.readShort();
            levelStream.skip(levelStream.readShort() * 2);
            levelStream.readShort();
            frontUnits = readObjects(levelStream, false);
            screen.progress(6);
            attackers = readObjects(levelStream, true);
            screen.progress(6);
            decor = readObjects(levelStream, false);
            screen.progress(6);
            short actorCount = levelStream.readShort();
            // Actors come after everything else the level needs. Skipping them on a resumed game
            // with a save does not disturb any later read, because the stream is closed next.
            if (!LoadingScreen.campaignMode || LoadingScreen.resumeState == null) {
                for (int index = 0; index < actorCount; index++) {
                    Unit actor;
                    if ((actor = new Unit(levelStream)).team == 0) {
                        Actor.playerTeam.add(actor);
                    } else if (actor.classCode == 7 && MainCanvas.levelIndex == LoadingScreen.levelCount - 1) {
                        getById((byte) 14).activate();
                        enemyTeam.add(actor);
                    } else {
                        enemyTeam.add(actor);
                    }
                }
            }
            screen.progress(6);
            levelStream.close();
            screen.progress(6);
            loadExtras();
            screen.progress(6);
            originX = 0;
            // The vertical scroll starts at the negated map anchor.
            originY = -map.anchor;
            screen.progress(6);
            screen.progress(6);
            for (int index = 0; index < decor.length; index++) {
                decor[index].prepare();
            }
            refreshCache();
            screen.progress(6);
            Actor groupLeft = Actor.playerTeam;
            // The left group is activated with true on a normal play and false on a replay.
            if (!marked) {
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

    private void finishLoading() {
        // The level streams are closed; the runtime may reclaim them before the first frame.
        System.gc();
        Thread.yield();
    }

    private static Actor[] readObjects(DataInputStream stream, boolean animated) throws IOException {
        short count;
        Actor[] objects = new Actor[count = stream.readShort()];
        for (int index = 0; index < count; index++) {
            objects[index] = new Actor();
            objects[index].readNode(stream);
            objects[index].initialized = true;
            // Animated objects get option 2 and are prepared at once. The others get option 1.
            if (animated) {
                objects[index].code = 2;
                objects[index].prepare();
            } else {
                objects[index].code = 1;
            }
        }
        return objects;
    }

    private static void readPaths(DataInputStream stream) throws IOException {
        scripts = new short[stream.readShort()][];
        for (int path = 0; path < scripts.length; path++) {
            // the first five entries are left free, the points follow
            short[] points = new short[stream.readShort() / 2 + 5];
            for (int point = 5; point < points.length; point++) {
                points[point] = stream.readShort();
            }
            scripts[path] = points;
        }
    }


	public void finishBattle()
	{
		lastSelected = null;
		if (gameMode == 2)
		{
			// The save runs while teams and battle objects are still alive. It is skipped for
			// aborted battles, the tutorial and state 37.
			if (LoadingScreen.campaignMode && !acted && !tutorial && state != 37)
			{
				LoadingScreen.resumeState = null;
				saveGame();
			}
			playerTeam.disposeAll();
			playerTeam = null;
			enemyTeam.disposeAll();
			enemyTeam = null;
			for (int i = 0; i < frontUnits.length; i++)
			{
				frontUnits[i] = releaseObject(frontUnits[i]);
			}
			frontUnits = null;
			for (int i = 0; i < attackers.length; i++)
			{
				attackers[i] = releaseObject(attackers[i]);
			}
			attackers = null;
			for (int i = 0; i < decor.length; i++)
			{
				decor[i] = releaseObject(decor[i]);
			}
			decor = null;
			if (target != null)
			{
				queueUnload(target.spriteId);
				target = null;
			}
			refreshCache();
			resetCounters();
			map = null;
		}
		refreshCache();
		if (LoadingScreen.campaignMode && gameMode == 2)
		{
			// The battle counts as won either outright or through levelCompleted, but only when it was
			// not aborted.
			if (!ready && (!levelCompleted || acted))
			{
				LoadingScreen.autoContinue = false;
			}
			else
			{
				LoadingScreen.autoContinue = true;
			}
			if (LoadingScreen.autoContinue)
			{
				MainCanvas.unlockedLevel = MainCanvas.levelIndex;
				if (id != -1)
				{
					// The level advances only for next modes 1 and 2 and never past levelCount.
					if ((id == 2 || id == 1) && MainCanvas.levelIndex < LoadingScreen.levelCount)
					{
						MainCanvas.levelIndex++;
					}
					gameMode = id;
				}
				else if (MainCanvas.levelIndex > 0)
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

	private static Actor releaseObject(Actor object)
	{
		if (object != null)
		{
			queueUnload(object.spriteId);
		}
		// Returning null lets the caller free the object and clear its slot in one assignment.
		return null;
	}

	public boolean tick()
	{
		// counter is static and counted across instances, so the first show and render waits
		// until at least two ticks have been counted.
		if (!initialized && counter > 1)
		{
			initialized = true;
			((MainCanvas) screen).setPage((Actor) null);
			((MainCanvas) screen).requestRepaint();
			playSound(1);
		}
		long startTime = System.currentTimeMillis();
		counter++;
		if (!active)
		{
			// The flag lasts only until the next unblocked tick.
			menuRequested = false;
			// Sequences animate only while no labels are shown.
			if (messageLines == null || canAct)
			{
				for (int i = 0; i < scripts.length; i++)
				{
					stepScript(i);
				}
			}
			switch (state)
			{
				case 1:
					if (index != 0)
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
					if (index != 0)
					{
						handleCursor();
					}
					switch (state)
					{
						case 8:
							if (selectedUnit.hasArrived())
							{
								refreshInfo();
								if ((interactWith(selectedUnit) & 1) == 0)
								{
									setState(15);
								}
							}
							break;
						case 14:
							selectedUnit.tryAutoAttack();
							if (selectedUnit.isIdle() && teamsIdle())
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
					if (index != 0)
					{
						handleMainMenu();
					}
					updateScene();
					break;
				case 6:
					if (index != 0)
					{
						handleItemMenu();
					}
					updateScene();
					break;
				case 16:
					if (index != 0)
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
					if (index != 0)
					{
						if ((index & 1) != 0)
						{
							if (scroll >= currentSequence)
							{
								scroll -= currentSequence;
							}
						}
						else if ((index & 2) != 0)
						{
							// Scrolling down stops once the last page is reached. With 7 units and
							// a step of 3, scroll goes 0, 3, 6 and then stops, because 7 - 6 is
							// not above 3.
							if (Math.max(playerTeam.unitCount, enemyTeam.unitCount) - scroll > currentSequence)
							{
								scroll += currentSequence;
							}
						}
						else
						{
							confirmEndTurn();
						}
						index = 0;
					}
					updateScene();
					break;
				case 22:
					if (index != 0)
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
					updateEffects();
					if (teamsIdle())
					{
						setState(nextState);
					}
					break;
				case 25:
					if (index != 0)
					{
						index = 0;
						if (ready && pendingScript != -1)
						{
							clearMessage();
							runScript(pendingScript, (short) 0, (short) 0);
						}
						else if (!ready && failScript != -1)
						{
							clearMessage();
							runScript(failScript, (short) 0, (short) 0);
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
					if (index != 0)
					{
						handleResult();
					}
					break;
				case 37:
					// Confirm leaves the game menu; otherwise the chosen unit is refreshed every
					// frame.
					if ((index & 0x10) != 0)
					{
						cost = -1;
						chooseStartState();
						break;
					}
					playerTeam.unitByClass(cost).update();
					break;
				default:
					break;
			}
			// The end check runs only in mode 2, before the result states and outside dialogs.
			if (gameMode == 2 && state < 25 && state != 1)
			{
				checkTurnEnd();
			}
			((MainCanvas) screen).requestRepaint();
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
		return needsUpdate;
	}

	private void updateScene()
	{
		processEvents();
		cursor.update();
		focus.update();
		updateAll(decor);
	}

	private void checkTurnEnd()
	{
		// The loss test runs before the win test. A loss happens when the player team is wiped out
		// and turn is not playerTeam.limit, when round passes maxRounds, or in modes 1 and 2 when
		// the player has any loss.
		if (playerTeam.isEliminated() && turn != playerTeam.anchor || moves > maxRounds
				|| (hitCount == 2 || hitCount == 1) && playerTeam.removedCount > 0)
		{
			finishMatch(false);
		}
		if (hitCount == 2 && state != 8)
		{
			for (int i = 0; i < playerTeam.unitCount; i++)
			{
				// The result is discarded; interactWith is called here only for its effects on each
				// member.
				interactWith(playerTeam.getChild(i));
			}
		}
		// Mode 0 is won by eliminating the enemy; modes 1 to 3 are won when turn reaches
		// playerTeam.limit.
		if (hitCount == 0 && enemyTeam.isEliminated() || hitCount == 2 && turn == playerTeam.anchor
				|| hitCount == 1 && turn == playerTeam.anchor || hitCount == 3 && turn == playerTeam.anchor)
		{
			finishMatch(true);
		}
	}

	public void defeatSide(boolean enemy)
	{
		// Outside mode 0, clearing a side ends the match instead, and the flag decides whether the
		// player won.
		if (enemy)
		{
			if (hitCount == 0)
			{
				for (int i = enemyTeam.items.size() - 1; i >= 0; i--)
				{
					enemyTeam.getChild(i).die();
				}
				currentSkill = null;
				return;
			}
			finishMatch(enemy);
			return;
		}
		if (hitCount == 0)
		{
			for (int i = playerTeam.items.size() - 1; i >= 0; i--)
			{
				playerTeam.getChild(i).die();
			}
			focusedAlly = null;
			return;
		}
		finishMatch(enemy);
	}

	private void handleMainMenu()
	{
		if ((index & 0x80) != 0)
		{
			// This returns before input is cleared, so the bits stay set.
			menuRequested = true;
			return;
		}
		// option wraps through 0 to 3; pressing up from 0 gives 3.
		if ((index & 1) != 0)
		{
			if (--code < 0)
			{
				code = 3;
			}
		}
		else if ((index & 2) != 0)
		{
			if (++code == 4)
			{
				code = 0;
			}
		}
		else if ((index & 0x20) == 0 && (index & 8) == 0)
		{
			if ((index & 0x40) != 0 && selectedUnit.canMove() && (selectedUnit.canUseSkill() || selectedUnit.usesWeapon()))
			{
				if (!tutorial || tutorialStep > 43)
				{
					selectNextUnit();
				}
			}
			else if ((index & 0x10) != 0 || (index & 4) != 0)
			{
				if (tutorial && !tutorialAllows())
				{
					return;
				}
				switch (code)
				{
					case 0:
						if (selectedUnit.usesWeapon())
						{
							setState(13);
							break;
						}
						if (selectedUnit.canUseSkill())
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
						selectedUnit.resetMove();
						setState(15);
						break;
					case 3:
						setState(22);
						break;
					default:
						break;
				}
				// Ending the action is never stored as extraFlags, so the menu does not reopen on
				// it.
				if (code != 2)
				{
					selectedUnit.extraFlags = code;
				}
				if (tutorial && target != null)
				{
					target.active = false;
				}
			}
		}
		else if (playerTeam.selectNext(false) && selectedUnit.canMove() && (selectedUnit.canUseSkill() || selectedUnit.usesWeapon())
				&& (!tutorial || tutorialStep > 43))
		{
			setState(4);
		}
		index = 0;
	}

	private void handleItemMenu()
	{
		short count = playerTeam.childCount;
		if ((index & 0x80) != 0)
		{
			menuRequested = true;
			return;
		}
		// Unlike the main menu, menuIndex is clamped to 0 through count - 1 and does not wrap.
		if ((index & 1) != 0)
		{
			if (--menuIndex < 0)
			{
				menuIndex = 0;
			}
		}
		else if ((index & 2) != 0)
		{
			if (++menuIndex == count)
			{
				menuIndex = (byte) (count - 1);
			}
		}
		else if ((index & 0x20) == 0 && (index & 8) == 0)
		{
			if ((index & 0x10) != 0)
			{
				Actor item = playerTeam.itemAt(menuIndex);
				if (selectedUnit.canTargetNow(item) && allowsAction(item.code))
				{
					selectedUnit.selectedSkill = item;
					if (item.splitEnabled)
					{
						setState(11);
					}
					else if (item.active)
					{
						setState(9);
					}
					else
					{
						selectedUnit.startAttack(null);
						setState(14);
					}
				}
			}
		}
		else if (playerTeam.selectNext(true) && (!tutorial || tutorialStep > 43))
		{
			setState(5);
		}
		index = 0;
	}

	private void handleListMenu()
	{
		// the last entry closes the list
		int entryCount = matchList.length + 1;
		if ((index & 1) != 0)
		{
			if (--menuIndex < 0)
			{
				menuIndex = (byte) (entryCount - 1);
			}
		}
		else if ((index & 2) != 0)
		{
			if (++menuIndex == entryCount)
			{
				menuIndex = 0;
			}
		}
		else if ((index & 0x10) != 0)
		{
			// Every index below the last selects a real entry; the extra last one closes the list.
			if (menuIndex < entryCount - 1)
			{
				menuUnit.selectEntry(menuIndex);
				menuOwner.selectedSkill.target.panelHeight = -1;
			}
			else
			{
				menuOwner.dismiss();
			}
			setState(18);
		}
		index = 0;
	}

	private void handleScroll()
	{
		if ((index & 1) != 0)
		{
			if (scroll >= currentSequence)
			{
				scroll -= currentSequence;
			}
		}
		else if ((index & 2) != 0)
		{
			if (Math.max(playerTeam.unitCount, enemyTeam.unitCount) - scroll > currentSequence)
			{
				scroll += currentSequence;
			}
		}
		else if ((index & 0x20) != 0)
		{
			setState(5);
		}
		index = 0;
	}

	private void handleCursor()
	{
		if ((index & 0x80) != 0)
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
		int oldX = cursor.posX;
		int oldY = cursor.posY;
		// the map is isometric: one step moves 20 across and 10 down
		if ((index & 8) != 0)
		{
			cursor.posX -= 20;
			cursor.posY -= 10;
		}
		else if ((index & 4) != 0)
		{
			cursor.posX += 20;
			cursor.posY += 10;
		}
		else if ((index & 1) != 0)
		{
			cursor.posX += 20;
			cursor.posY -= 10;
		}
		else if ((index & 2) != 0)
		{
			cursor.posX -= 20;
			cursor.posY += 10;
		}
		else if ((index & 0x20) != 0)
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
			index &= ~0x20;
		}
		else if ((index & 0x40) != 0)
		{
			switch (state)
			{
				case 4:
				case 7:
					selectNextUnit();
					break;
				case 10:
				case 12:
					browseNextTarget();
					break;
				default:
					break;
			}
		}
		else if ((index & 0x10) != 0)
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
						this.selectedUnit.findPath(cursor.posX, cursor.posY);
						setState(8);
					}
					break;
				case 10:
				case 12:
					if (isTarget(cursor))
					{
						if (this.selectedUnit.usesWeapon())
						{
							this.selectedUnit.applySkill(enemyTeam.findUnit(cursor));
						}
						else
						{
							this.selectedUnit.startAttack(cursor);
						}
						setState(14);
					}
					break;
				default:
					break;
			}
			index &= ~0x10;
		}
		if (state == 7 || state == 10)
		{
			Actor unit = this.selectedUnit;
			unit.pointTowards(unit.posX - cursor.posX, this.selectedUnit.posY - cursor.posY, 0);
		}
		// undo the move when the cursor would leave the map
		if (cursor.posX < -cursor.getMinX() || cursor.posX > map.index - cursor.getMaxX()
				|| cursor.posY < -cursor.getHeight() || cursor.posY > map.anchor - cursor.getWidth())
		{
			cursor.posX = oldX;
			cursor.posY = oldY;
		}
		cursor.update();
		updateCursor();
	}

	public void updateCursor()
	{
		Unit unit;
		if ((unit = unitAt(cursor)) != null)
		{
			// Bit 4 of option marks a player unit.
			if ((unit.code & 4) != 0)
			{
				if (state == 1 || state == 4 || state == 5)
				{
					focusedAlly = unit;
				}
				currentSkill = null;
			}
			else
			{
				if (state == 4)
				{
					focusedAlly = null;
				}
				currentSkill = unit;
			}
		}
		else
		{
			if (state == 4 || state == 18)
			{
				focusedAlly = null;
			}
			currentSkill = null;
		}
		if (state != 7 && state != 10 && state != 8 && state != 12)
		{
			refreshInfo();
			return;
		}
		// Frame 2 is used for the acting unit itself or a valid target, frame 0 for a reachable
		// tile, and frame 1 otherwise.
		if (cursor.sameCell(selectedUnit) && selectedUnit.isSelectable() || isTarget(cursor))
		{
			cursor.startSequence(2);
			return;
		}
		if (Unit.canMoveTo(cursor))
		{
			cursor.startSequence(0);
			return;
		}
		cursor.startSequence(1);
	}

	private void handleDialog()
	{
		if ((index & 0x10) != 0)
		{
			clearMessage();
			if (tutorial)
			{
				advanceTutorial();
			}
			// This assigns state directly rather than calling setState, so no entry work or
			// tutorial hook runs for nextState.
			state = nextState;
			if (MainCanvas.debugFlag)
			{
				MainCanvas.subMode++;
				// Chapter 5 rolls over into chapter 6 at page 39. Chapter 6 ends the sequence at
				// page 102, but that page's message is still shown.
				if (MainCanvas.mode == 5 && MainCanvas.subMode >= 39)
				{
					MainCanvas.subMode = 0;
					MainCanvas.mode++;
				}
				else if (MainCanvas.mode == 6 && MainCanvas.subMode >= 102)
				{
					MainCanvas.debugFlag = false;
				}
				showMessage(LoadingScreen.getText(MainCanvas.mode, MainCanvas.subMode), 0);
			}
		}
		index = 0;
	}

	private void handleResult()
	{
		if ((index & 1) != 0)
		{
			if (extraBits > 0)
			{
				extraBits--;
			}
		}
		else if ((index & 2) != 0)
		{
			if (canRecover)
			{
				extraBits++;
			}
		}
		else if ((index & 0x10) != 0)
		{
			clearMessage();
			// Except on the last level, state 32 leads to the level map; every other case restarts
			// the battle through state 2.
			if (state == 32 && MainCanvas.levelIndex < LoadingScreen.levelCount - 1)
			{
				setState(38);
			}
			else
			{
				setState(2);
			}
		}
		index = 0;
	}

	/** Maps a device key code to the game's input bit flags. */
	private int flagBit(int key)
	{
		// While labels are shown, only the keypad digits 2, 4, 6, 8 and 5 are mapped, along with
		// the directions, confirm, and key -7 by state and mode; every other key maps to 0.
		if (messageLines != null && !canAct)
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
		if ((unit = nextInList(playerTeam.items, playerTeam.selectedUnit, false)) != null)
		{
			playerTeam.selectedUnit = unit;
			selectedUnit = unit;
			focusOn(selectedUnit, 5);
		}
	}

	private void browseNextTarget()
	{
		Unit unit;
		if ((unit = nextInList(queue, browsedUnit, true)) != null)
		{
			browsedUnit = unit;
			cursor.posX = unit.posX;
			cursor.posY = unit.posY;
			cursor.update();
			updateCursor();
			Actor current = this.selectedUnit;
			current.pointTowards(current.posX - cursor.posX, this.selectedUnit.posY - cursor.posY, 0);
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
			if ((candidate = (Unit) list.elementAt(position)).isSelectable() || any)
			{
				return candidate;
			}
		}
		return null;
	}

	private static Unit unitAt(Actor target)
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
				if (startScript >= 0)
				{
					runScript(startScript, (short) 0, (short) 0);
					startScript = -1;
					newState = 1;
					nextState = 5;
				}
				code = this.selectedUnit.extraFlags;
				break;
			case 6:
				menuIndex = 0;
				break;
			case 7:
			{
				Unit unit = this.selectedUnit;
				unit.computeRange(unit.attackPower(), 14);
				break;
			}
			case 9:
			case 11:
			{
				browsedUnit = null;
				this.selectedUnit.countAttackers();
				setState(newState + 1);
				browseNextTarget();
				return;
			}
			case 15:
				if (this.selectedUnit.isSelectable())
				{
					setState(5);
					return;
				}
				this.selectedUnit.resetMove();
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
					escaping = false;
					subState = 0;
					currentSkill = attackerUnit = enemyTeam.selectedUnit;
					focusOn(attackerUnit, 18);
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
				moves++;
				playerTeam.resetTurn();
				enemyTeam.resetTurn();
				scroll = 0;
				if (hitCount == 2)
				{
					turn = 0;
				}
				break;
			case 22:
				scroll = 0;
				break;
			case 33:
				showInfo(enemyTeam.mapData, 33);
				break;
			case 37:
				playerTeam.unitByClass(cost).startSequence(1);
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
					if (tutorialStep != 11 && tutorialStep != 17 && (tutorialStep != 20 || moves != 2) && (tutorialStep != 24 || moves != 3)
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
		if (playerTeam.allChildrenDone() && enemyTeam.allChildrenDone())
		{
			return true;
		}
		return false;
	}
}
