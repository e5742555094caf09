import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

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
  public int index;
  public int cursor;
  public int padding;
  public int border;
  public byte[] allowedCodes;
  public byte[] data;
  public int textWidth;
  public int activeSlot;
  public int posX;
  public int posY;
  public int listHeight;
  public int[] lengths;
  public static Image image;
  public int boundsLeft;
  public int selectedIndex;
  public int clampX;
  public int clampY;
  public int spacing;
  public byte code;
  public short unitCount;
  public short sequenceCount;
  public short pendingCount;
  public Unit foundUnit;
  public Vector items;
  public Vector pendingEvents;
  public boolean active;
  public boolean visible;
  public boolean dirty;
  public short scrollOffset;
  public boolean needsUpdate;
  public boolean active2;
  public boolean canAct;
  public boolean halted;
  public boolean completed;
  public boolean canRecover;
  public Actor[] primaryChildren;
  public Actor[] attackers;
  public Actor[] decor;
  public Vector eventQueue;
  public short childCount;
  public short attackerCount;
  public short lastSlot;
  public boolean locked;
  public static Vector removedItems = new Vector();
  public static Actor[] matchList;
  public static Unit activeUnit;
  public static final Actor listener = new Actor((byte)0);
  public static boolean muted;
  public static Object[] soundData;
  public static final String[] mimeTypes;
  public static Player currentPlayer;
  public static int currentSound;
  public static MainCanvas game;
  public DrawItem animation;
  public DrawItem closeItem;
  public DrawItem childLink;
  public DrawItem rightItem;
  public DrawItem focusItem;
  public static Actor[] allNodes;
  public byte kind;
  public byte battleMode;
  public byte attemptCount;
  public byte extraBits;
  public byte cost;
  public byte extra;
  public byte level;
  public Actor anchorUnit;
  public Actor parentItem;
  public static byte[] costs;
  public static boolean[] realized;
  public byte[][] sizeTable;
  public int currentSequence;
  public static Vector cache;
  public static Actor[] templates;
  public static int[] counts;
  public static Graphics graphics;
  public LoadingScreen loadingScreen;
  public static int centerY;
  public static Actor lastUnit;
  public static Random random;
  public String[] labels;
  public static short[][] soundParams;
  public static Actor firstUnit;
  public static Actor secondUnit;
  public static Actor thirdUnit;
  public int scrollMin;
  public String[] bannerTexts;
  public static long lastTick;
  public static byte[] charBytes;
  public static byte[] bufC;
  public static byte[] buffer2;

  private void addToGroup(Actor actor, int pendingIndex, boolean restricted)
  {
    byte b = actor.code;
    // no room left in both groups together
    if (index <= childCount + attackerCount) {
      return;
    }
    // A type-one actor is never tried as an attacker, even when primaryChildren is full. A code
    // already present in the target group is rejected.
    if ((actor.isTypeOne()) && (childCount < primaryChildren.length))
    {
      if ((isAllowed(b, restricted)) && (!hasChild(b)))
      {
        primaryChildren[(childCount++)] = actor;
        removeUnit(pendingIndex);
        return;
      }
    }
    else if ((actor.isTypeTwo()) && (attackerCount < attackers.length) && (isAllowed(b, restricted)) && (!hasAttacker(b)))
    {
      attackers[(attackerCount++)] = actor;
      removeUnit(pendingIndex);
    }
  }

  public void refreshGroups()
  {
    for (int i = 0; i < childCount; i++)
    {
      primaryChildren[i].refresh();
    }
    for (int i = 0; i < attackerCount; i++)
    {
      attackers[i].refresh();
    }
  }

  private boolean isAllowed(byte b, boolean forced)
  {
    // With restricted set, a code must be listed in allowedCodes, or allowedCodes must be null. A
    // code listed in data is always refused.
    if (((!isExcluded(b)) && (forced)) || 
      (isRequired(b))) {
      return false;
    }
    return true;
  }

  private boolean isExcluded(byte b)
  {
    if (allowedCodes != null)
    {
      for (int i = 0; i < allowedCodes.length; i++)
      {
        if (allowedCodes[i] == b) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  private boolean isRequired(byte b)
  {
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] == b) {
          return true;
        }
      }
    }
    return false;
  }

  public Actor[] findMatches(Actor actor, short s, byte level)
  {
    if (actor.isKindOne()) {
      return null;
    }
    int j = 0;
    Actor[] matches = new Actor[attackerCount];
    for (int i = 0; i < attackerCount; i++)
    {
      // attemptCount works as a bit mask, so at least one bit must be shared, and the value for
      // this level must not exceed s.
      if (((attackers[i].attemptCount & actor.attemptCount) != 0) && 
        (attackers[i].computeValue(level) <= s)) {
        matches[(j++)] = attackers[i];
      }
    }
    // The static matchList is overwritten on every call that gets past the kind check. It becomes
    // null when nothing matches, and it is the untrimmed array when every attacker matches.
    matchList = null;
    if (j > 0)
    {
      if (j < attackerCount)
      {
        matchList = new Actor[j];
        System.arraycopy(matches, 0, matchList, 0, j);
      }
      else
      {
        matchList = matches;
      }
    }
    return matchList;
  }

  public void layoutChildren(int r, int g, int b, int a)
  {
    for (int i = 0; i < unitCount; i++)
    {
      ((Actor)getChild(i)).containsPoint(r, g, b, a);
    }
  }

  public static boolean containsDiscard(Actor actor)
  {
    for (int i = 0; i < removedItems.size(); i++) {
      if (actor.isSameCell((Actor)removedItems.elementAt(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean isAttackable(Actor actor)
  {
    Unit unit = findTarget(actor);
    if (unit == null) {
      return false;
    }
    return unit.canAttack(actor);
  }

  public Unit findTarget(Actor actor)
  {
    short i = -1;
    Unit res = null;
    for (int j = 0; j < unitCount; j++)
    {
      Unit cur = getChild(j);
      if (actor.code == 14)
      {
        // only the unit with team 0 is considered for this code
        if (cur.team == 0)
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
        if (cur.energy > i)
        {
          if (cur.canReach(actor))
          {
            i = cur.energy;
            res = cur;
          }
        }
      }
    }
    if (res != null)
    {
      foundUnit = res;
      addUnique(res);
    }
    return res;
  }

  public Unit nearestTo(Unit unit)
  {
    // Ties keep the first unit. A unit in this list finds itself at distance 0, and the result is
    // null when unitCount is 0.
    int t = Integer.MAX_VALUE;
    Unit res = null;
    for (int i = 0; i < unitCount; i++)
    {
      Unit cur = getChild(i);
      int distance;
      if ((distance = Unit.manhattan(((Actor)cur).posX, ((Actor)cur).posY, ((Actor)unit).posX, ((Actor)unit).posY)) < t)
      {
        t = distance;
        res = cur;
      }
    }
    return res;
  }

  public Actor getPrimary(byte index)
  {
    return primaryChildren[index];
  }

  public Unit getChild(int i)
  {
    return (Unit)items.elementAt(i);
  }

  public Unit findChildByCode(byte code)
  {
    Unit u = null;
    for (int i = 0; i < unitCount; i++)
    {
      // If no team matches, this returns the last unit checked. It returns null only when there
      // are no units.
      u = (Unit)items.elementAt(i);
      if (u.team == code) {
        break;
      }
    }
    return u;
  }

  public void updateChildren(boolean flag)
  {
    // Slots are refreshed even when flag is false. needsUpdate comes from a kind 3 decor.
    short tmp = refreshSlots();
    if (flag)
    {
      for (int i = 0; i < unitCount; i++)
      {
        Unit u;
        (u = getChild(i)).growEnergy(tmp);
        if (needsUpdate) {
          u.applyEffects();
        }
      }
    }
  }

  private short refreshSlots()
  {
    needsUpdate = false;
    active2 = false;
    canAct = false;
    halted = false;
    completed = false;
    canRecover = false;
    // Runs from the end, so removing entry i leaves the lower indices still to visit in place.
    // Kind 0 moves to eventQueue, kinds 3 and up go to the three decor slots only while flag 8 is
    // clear, and anything else stays pending.
    for (int i = pendingCount - 1; i >= 0; i--)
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
        active2 = true;
      } else if (decor[i].kind == 5) {
        canAct = true;
      } else if (decor[i].kind == 6) {
        halted = true;completed = true;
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
    short tmp = 0;
    for (int i = 0; i < eventQueue.size(); i++) {
      // The total is cast to short on every step, so it wraps past 32767.
      tmp = (short)(tmp + ((Actor)eventQueue.elementAt(i)).getValue());
    }
    return tmp;
  }

  public void markAllDirty()
  {
    for (int i = 0; i < unitCount; i++) {
      getChild(i).needsUpdate = true;
    }
  }

  public boolean shouldTrigger()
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
    return (Actor)pendingEvents.elementAt(i);
  }

  public boolean allChildrenDone()
  {
    for (int i = 0; i < unitCount; i++)
    {
      Unit u;
      (u = getChild(i)).tryAutoAttack();
      // Stops at the first busy child, so later children get no tryAutoAttack call in this pass.
      if ((((Actor)u).currentSequence >= 4) || (u.queued > 0) || (u.finished)) {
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
        dos.writeByte(primaryChildren[i].code);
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
      dos.writeShort(pendingCount);
      for (int i = 0; i < pendingCount; i++) {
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
        primaryChildren[i] = getById(dis.readByte());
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
      // pendingCount is taken from pendingEvents after readUnits rather than read from the stream.
      pendingCount = ((short)pendingEvents.size());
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
      dos.writeBoolean(visible);
      dos.writeBoolean(dirty);
      dos.writeShort(scrollOffset);
      dos.writeBoolean(locked);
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
      visible = dis.readBoolean();
      dirty = dis.readBoolean();
      scrollOffset = dis.readShort();
      locked = dis.readBoolean();
      short count = dis.readShort();
      for (int i = 0; i < count; i++) {
        addSkill(new Unit(dis));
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
    if (muted) {
      return;
    }
    try
    {
      if ((soundData != null) && (id >= 0) && (id < soundData.length) && (soundData[id] != null))
      {
        // 400 is the started state of a player
        if ((currentSound >= 0) && (currentPlayer != null) && (currentPlayer.getState() == 400))
        {
          // sounds 0 and 1 loop, so an already running one keeps playing
          if ((currentSound == id) && ((id == 0) || (id == 1))) {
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
            player = Manager.createPlayer(stream, "audio/" + mimeTypes[clip[(clip.length - 1)]]);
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
      int count = 15;
      soundData = new Object[count];
      int size = dis.readShort();
      // each entry: a type, its data, then the sound ids that share it
      while (size-- > 0) {
        try
        {
          Object obj;
          switch (dis.readByte())
          {
          case 4: 
            // One byte past the stated length is read to hold the mime type index that playSound
            // reads.
            byte[] mid = new byte[dis.readShort() + 1];
            dis.readFully(mid);
            obj = mid;
            break;
          case 5: 
            short[] tone = new short[3];
            tone[0] = dis.readByte();
            tone[1] = dis.readShort();
            tone[2] = dis.readByte();
            obj = tone;
            break;
          default: 
            // An unknown entry type ends loading, and the remaining entries are not read.
            return;
          }
          int mapCount = dis.readShort();
          while (mapCount-- > 0) {
            // Several ids may share one object. An id of 15 or more throws, and the inner catch
            // drops the rest of that entry.
            soundData[dis.readByte()] = obj;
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
    spacing = 17;
    childLink = linkItem;
    rightItem = sideItem;
    padding = 5;
    border = 2;
    // Leaves 5 pixels on each side. With height 300 and no side items, initLayout gives listHeight
    // 300 - 2 - 0 - 0 - 12 = 286.
    textWidth = (width - 5 - 5);
    activeSlot = height;
    items = new Vector();
    initLayout();
  }

  private void initLayout()
  {
    if (childLink == null) {
      posX = 0;
    } else {
      posX = (0 + childLink.getHeight2() + 5);
    }
    if (posY == 0)
    {
      if (rightItem == null)
      {
        posY = 0;
      }
      else
      {
        posY = (rightItem.getHeight2() + 2 + 2);
      }
    }
    // posY is computed only while it is still 0, so a preset value is kept.
    listHeight = (activeSlot - border - posX - posY);
    listHeight -= 12;
  }

  public DrawItem addItem(int i, int j, Object obj)
  {
    DrawItem di = new DrawItem(i, j, obj);
    items.addElement(di);
    return di;
  }

  public void addItemAt(DrawItem item, int gap)
  {
    item.gap = gap;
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
            if (start >= end) break;
            String[] lines = wrapText(text.substring(start, end), textWidth, 0);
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

  private static void wrapLine(Vector vector, String text, int width, int fontIndex)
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
            vector.addElement(text.substring(start, prev));
          }
          else
          {
            vector.addElement(text.substring(start, prev + 1));
          }
          start = prev + 1;
        }
        else if (cur == text.length())
        {
          vector.addElement(text.substring(start, cur));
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
      vector.addElement(text);
    }
  }

  public void onKey(int keyCode)
  {
    DrawItem pressedItem = null;

    // Codes 50 and 56 are the KEY_NUM2 and KEY_NUM8 digit keys.
    if ((keyCode == -2) || (keyCode == 56))
    {
      moveFocus(false);
      game.requestRepaint();
    }
    else if ((keyCode == -1) || (keyCode == 50))
    {
      moveFocus(true);
      game.requestRepaint();
    }
    else if ((focusItem != null) && ((focusItem.type == 0) || (focusItem.type == 1)))
    {
      // Choice items cycle through their values. Left and right on an item with no choices do not
      // activate it.
      if ((keyCode == -3) || (keyCode == -4) || (keyCode == 0) || (keyCode == -6) || (keyCode == -5) || (keyCode == 53))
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

    if ((pressedItem == null) && ((keyCode == -6) || (keyCode == -5) || (keyCode == 0)) && (animation != null)) {
      pressedItem = animation;
    }

    // A fixed focus item blocks the close action.
    if ((pressedItem == null) && (keyCode == -7) && (closeItem != null) && ((focusItem == null) || (!focusItem.fixed))) {
      pressedItem = closeItem;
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
      if ((selectedIndex == minIdx) && ((cursor & 0x1) == 0))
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
      if ((selectedIndex == max) && ((cursor & 0x1) == 0))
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
    recomputeLayout();
    // The click sounds only when focus moves between two different interactive items.
    if ((oldFocus != null) && (oldFocus.isInteractive()) && (focusItem != oldFocus) && (focusItem.isInteractive())) {
      playSound(15);
    }
  }
}
