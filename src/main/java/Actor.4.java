import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public class Actor
  implements PlayerListener
{

  private void startTurn()
  {
    // On the last level at stage 10 the turn is scripted. The opponent's type 7 unit targets a
    // newly added type 14 unit, and the view follows it before state 18.
    if ((GameCanvas.currentLevel == GameData.levelCount - 1) && (stageIndex == 10))
    {
      opponent.waitUnit = opponent.findUnitByType((byte)7);
      attackerUnit = opponent.waitUnit;
      currentSkill = opponent.waitUnit;
      opponent.addUnit((byte)14, false);
      attackerUnit.target = getById((byte)14);
      state = 0;
      followUnit(attackerUnit, 18);
      return;
    }
    changeState(3);
  }

  private void stepTowardTarget()
  {
    boolean coarseStep = false;
    switch (nextState)
    {
    case 4: 
    case 6: 
    case 7: 
    case 10: 
      posX = focusActor.posX;
      posY = focusActor.posY;
      coarseStep = true;
      break;
    case 8: 
      posX = ((Actor) waitUnit).posX;
      posY = ((Actor) waitUnit).posY;
      break;
    case 18: 
      posX = ((Actor) attackerUnit).posX;
      posY = ((Actor) attackerUnit).posY;
      break;
    case 23: 
      posX = focusActor.posX;
      posY = focusActor.posY;
    }
    int i = viewX;int j = leftValue;
    int k = posX - viewX;int m = posY - leftValue;
    // Coarse mode pans 20 pixels across or 10 down, and only when the target leaves the ±boundX,
    // ±boundY box around the view center. Fine mode steps actionSlot per axis and snaps once
    // within one step.
    if (coarseStep)
    {
      if (k - 20 < -boundX)
      {
        viewX -= 20;
      }
      else if (k + 20 > boundX)
      {
        viewX += 20;
      }
      if (m - 10 < -boundY)
      {
        leftValue -= 10;
      }
      else if (m + 10 > boundY)
      {
        leftValue += 10;
      }
    }
    else
    {
      if (Math.abs(k) < actionSlot)
      {
        viewX = posX;
      }
      else if (k > 0)
      {
        viewX += actionSlot;
      }
      else
      {
        viewX -= actionSlot;
      }
      if (Math.abs(m) < actionSlot)
      {
        leftValue = posY;
      }
      else if (m > 0)
      {
        leftValue += actionSlot;
      }
      else
      {
        leftValue -= actionSlot;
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
    if (leftValue < selectedIndex)
    {
      leftValue = selectedIndex;
    }
    else if (leftValue > clampY)
    {
      leftValue = clampY;
    }
    // While the view is still moving, nothing else happens. State 23 hands back to the state saved
    // by followUnit only once the view has stopped.
    if ((i != viewX) || (j != leftValue))
    {
      updateViewport();
      return;
    }
    if (nextState == 23)
    {
      changeState(pendingState);
      updateSelection();
      return;
    }
    // Once the view rests, state 8, or state 18 while in step 12, re-sorts from index 0.
    if ((nextState != 8) && ((nextState != 18) || (state != 12))) return;
    sortFromIndex(0);
  }

  private void followUnit(Actor unit, int returnState)
  {
    // Must be set before changeState(23), which later returns to this state once the view settles
    // on the unit.
    pendingState = returnState;
    focusActor.posX = unit.posX;
    focusActor.posY = unit.posY;
    focusActor.applyPosition();
    changeState(23);
  }

  private void updateViewport()
  {
    // viewX and leftValue are the view center, so subtracting the half extents gives the top-left
    // corner.
    viewer.scrollTo(viewX - boundX, leftValue - boundY);
    refreshView(40, 40);
  }

  // Restarts script at the given slot unless it is already running: the read pointer goes back
  // to 7, the delay and repeat counters are cleared and the two arguments are stored.
  public static short startSound(int slot, short argX, short argY)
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
  private void playScript(int slot)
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
            if ((slot == doorTimer) || (slot == pendingB))
            {
              doorTimer = -1;
              pendingB = -1;
              playSounds();
            }
            return;
          }
          script[0] = 7;
          script[1] = 0;
        }
        // Each command is an opcode, then a delay, then its arguments: 2 for opcodes 3, 4, 5 and
        // 8, 1 for opcode 6, 4 for opcode 1, and none for any other code.
        short s = script[(script[0]++)];
        script[1] = script[(script[0]++)];
        switch (s)
        {
        case 6: 
        {
          byte unitType = (byte)script[(script[0]++)];
          if (unitType == 18) leader.addUnit(unitType, true);
          else {
            leader.addUnit(unitType, false);
          }
          buildMenu(new byte[] { unitType }, 32);
          hitCount = (byte)(hitCount + 1);
          break;
        }
        case 3: 
          if (script[(script[0]++)] == 1)
            soundEnabled = true;
          else
            soundEnabled = false;
          // Step 0 also makes the first children of leader and opponent the acting units.
          if ((levelNumber = script[(script[0]++)]) == 0)
          {
            initUnit = (waitUnit = leader.getChild(0));
            currentSkill = opponent.getChild(0);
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
            target.posX = (mapWidth - 10 - 40 - target.getMaxX());
            target.posY = (GameCanvas.screenHeight - 4 - 3 - 6 - 6);
            break;
          case 2: 
            target.posX = (45 - target.getMinX());
            target.posY = (2 + getAdvance(2) + 3 + 4);
            break;
          case 3: 
          case 4: 
          case 5: 
          {
            int l = getAdvance(0) + 1;
            target.posX = (5 + measureMaxLabelWidth());
            // Anchors 3 to 5 stack one line apart plus half a line. With l = 12, anchor 4 gives 40
            // + 12 + 6 = 58.
            target.posY = (40 + l * (anchor - 3) + l / 2);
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
            setItemActive(itemsA, itemKind, enable);
          break;
        }
        case 1: 
        {
          short track = script[(script[0]++)];
          switch (script[(script[0]++)])
          {
          case 0: 
            canAct = false;
            break;
          case 1: 
            canAct = true;
          }
          short param = script[(script[0]++)];
          int m = script[(script[0]++)];
          playTrack(GameData.trackFor(m, track), param);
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
      if (items[i].kind == kind) {
        items[i].active = enable;
        // Only the first item of that kind changes, and sequence 1 starts only when enabling with
        // soundEnabled on.
        if ((enable) && (soundEnabled)) {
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
    int i = layoutData.length;
    // Entries whose first word is -1 are skipped. Only the first entry at the cell changes, and no
    // match changes nothing.
    for (int j = 0; j < i; j += 2)
    {
      int k;
      if (((k = layoutData[j]) != -1) && ((k & 0xFFF) == col) && ((k & 0xFFF000) >> 12 == row))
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
    int j = ((Actor) unit).posX / 20;int k = ((Actor) unit).posY / 20;
    int m = layoutData.length;
    int n = 0;
    int result = 0;
    while (n < m)
    {
      int cell;
      if ((cell = layoutData[(n++)]) == -1)
      {
        // A -1 entry still owns its second word, so that word is skipped too to stay on pair
        // boundaries.
        n++;
        continue;
      }
      int i2 = layoutData[(n++)];
      int i3 = cell & 0xFFF;
      int i4 = (cell & 0xFFF000) >> 12;
      int i5 = cell >> 24 & 0xFF;
      // The low 6 bits of the second word hold the height in cells and the next 6 bits the width.
      int i6 = i2 & 0x3F;int i7 = (i2 & 0xFC0) >> 6;
      // Entries whose enable bit is clear never trigger.
      if (((result = i2 >> 15) & 0x20) == 0)
      {
        result = 0;
        continue;
      }
      // Triggers only when the unit's column is strictly past the entry column and below column +
      // width, and its row runs from the entry row to row + height - 1.
      if ((i5 < 0) || (j <= i3) || (k < i4) || (j >= i3 + i7) || (k >= i4 + i6))
      {
        result = 0;
        continue;
      }
      // The first triggering entry decides the effect. Bit 0x1 stops the unit and switches the
      // menu to state 17. Bit 0x2 only marks the team slot in moveMask. Bit 0x4 clears the flag of
      // the entry at the unit's own cell. Anything else starts the script in the top byte, passing
      // the entry's column and row.
      if ((result & 0x1) != 0)
      {
        moveMask |= 1 << unit.teamSlot;
        unit.resetMove();
        unit.clearTarget();
        menu.changeState(17);
      }
      else if ((result & 0x2) != 0) {
        moveMask |= 1 << unit.teamSlot;
      }
      else if ((result & 0x4) != 0) {
        if (nextState != 18) {
          moveMask = leader.cursor;
        } else {
          menu.setEnabled(false);
        }
        setCellFlag(j, k, false);
      } else {
        startSound(i5, (short)i3, (short)i4);
      }
      break;
    }
    // Returns word >> 15 of the triggering entry, or 0 when none triggers.
    return result;
  }

  public void refreshView(int marginX, int marginY)
  {
    redraw(viewX, leftValue, marginX, marginY);
  }

  public void redraw(int x, int y, int marginX, int marginY)
  {
    resetCounters();
    marginX += boundX;
    marginY += boundY;
    for (int i = 0; i < itemsA.length; i++)
      itemsA[i].arrange(x, y, marginX, marginY);
    for (int j = 0; j < itemsB.length; j++)
      itemsB[j].arrange(x, y, marginX, marginY);
    leader.layout(x, y, marginX, marginY);
    opponent.layout(x, y, marginX, marginY);
    sortFromIndex(0);
  }

  private void runMainState()
  {
    switch (state)
    {
    case 0: 
      if (attackerUnit.hasMoves()) {
        setStep(4);
      }
      else if ((attackerUnit.isEngaged()) && (!escaping))
      {
        if (attackerUnit.target != null) { setStep(3);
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
      if ((soundEnabled) && ((levelNumber == 56) || (levelNumber == 59)))
      {
        attackerUnit.target = getById((byte)7);
        advanceScript();
      }
      else {
        attackerUnit.startAction();
      }
      setStep(3);
      return;
    case 3: 
      if (attackerUnit.target != null)
      {
        if (!attackerUnit.target.active)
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
          if ((soundEnabled) && ((levelNumber == 30) || (levelNumber == 36))) {
            advanceScript();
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
      Unit unit = attackerUnit;unit.stepToward(unit.attackPower(), 14);
      switch (attackerUnit.moveMode)
      {
      case 7: 
        if (soundEnabled)
        {
          if (levelNumber == 8) {
            nodeFound = new PathNode(18, 25, 0, null);
            setStep(11);
          } else if (levelNumber == 20) {
            nodeFound = new PathNode(18, 21, 0, null);
            setStep(11);
            attackerUnit.moveMode = 4;
          }
        }
        else {
          attackerUnit.moveMode = 4;
        }
        break;
      case 1: 
      case 2: 
      {
        boolean straight = attackerUnit.moveMode == 1;
        nodeFound = findCandidate(((Actor) attackerUnit).cellX, ((Actor) attackerUnit).cellY, straight, false);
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
      if (attackerUnit.isDone()) {
        setStep(0);
      } else {
        waitCount = 0;
        attackerUnit.resetMove();
        pendingState = 3;
        changeState(24);
      }
      break;
    case 11: 
      if (attackerUnit.drawFrame(nodeFound.x, nodeFound.y) > 1)
        setStep(12);
      else {
        attackerUnit.resetMove();
        setStep(14);
      }
      return;
    case 12: 
      if (!attackerUnit.hasArrived()) return;
      if (battleMode == 3)
        interactWith(attackerUnit);
      setStep(14);
      return;
    case 2: 
    {
      Actor nearest = attackerUnit.parentUnit = leader.nearestTo(attackerUnit);
      int distance = Unit.manhattan(((Actor) attackerUnit).cellX, ((Actor) attackerUnit).cellY, nearest.cellX, nearest.cellY);
      attackerUnit.chooseNearest(distance);
      setStep(3);
      return;
    }
    case 5: 
      initUnit = (Unit)queue.elementAt(0);
      attackerUnit.applySkill(initUnit);
      setStep(14);
      return;
    case 13: 
      attackerUnit.tryAutoAttack();
      if (attackerUnit.isIdle())
      {
        waitCount = 0;
        attackerUnit.target = null;
        setStep(14);
      }
      return;
    case 8: 
    {
      // The nearest leader unit is re-chosen every 3 calls, or at once when none is set.
      if ((attackerUnit.parentUnit == null) || (--attackerUnit.countdown == 0))
      {
        attackerUnit.countdown = 3;
        attackerUnit.parentUnit = leader.nearestTo(attackerUnit);
      }
      Actor nearest = attackerUnit.parentUnit;
      Unit.manhattan(((Actor) attackerUnit).cellX, ((Actor) attackerUnit).cellY, nearest.cellX, nearest.cellY);
      setStep(9);
      return;
    }
    case 6: 
    {
      Unit candidate = (Unit)queue.elementAt(0);
      initUnit = candidate;
      int distance = Unit.manhattan(((Actor) attackerUnit).cellX, ((Actor) attackerUnit).cellY, ((Actor) candidate).cellX, ((Actor) candidate).cellY);
      // When the target's extra exceeds the distance to the candidate, the unit repositions
      // instead of attacking 30% of the time.
      if ((attackerUnit.target.extra > distance) && (randomBelow(100) < 30) && (attackerUnit.canMove()))
      {
        setStep(7);
      }
      else if ((candidate.hasEffect()) && (attackerUnit.target.hasPending()))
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
        Actor nearest = attackerUnit.parentUnit;
        int distance = Unit.manhattan(((Actor) attackerUnit).cellX, ((Actor) attackerUnit).cellY, nearest.cellX, nearest.cellY);
        byte reach;
        if (attackerUnit.target != null) reach = attackerUnit.target.extra; else {
          reach = attackerUnit.rank;
        }
        int minDistance;
        if (attackerUnit.moveMode == 4) minDistance = 0;
        else
        {
          if (attackerUnit.moveMode == 5) {
            nodeFound = findCandidate(nearest.cellX, nearest.cellY, true, true);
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
          else if ((!attackerUnit.isEngaged()) && (attackerUnit.canRetreat()) && (randomBelow(100) < 20))
            minDistance = attackerUnit.attackPower() * 2;
          else {
            attackerUnit.resetMove();
            setStep(14);
            return;
          }
        }
        nodeFound = findNearest(nearest.cellX, nearest.cellY, minDistance);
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
        if ((soundEnabled) && (levelNumber == 8))
          advanceScript();
      }
      return;
    }
  }

  private void setStep(int step)
  {
    prevState = state;
    state = step;
    // Entering step 13 gives the attack 60 ticks of wait.
    if (step == 13) waitCount = 60;
  }

  private static PathNode findNearest(int col, int row, int minDistance)
  {
    int i = 2147483647;
    PathNode best = null;
    for (int j = 0; j < Unit.reachableNodes.size(); j++)
    {
      PathNode node = (PathNode)Unit.reachableNodes.elementAt(j);
      int distance;
      // Picks the smallest distance strictly above minDistance, never the attacker's own cell.
      if (((distance = Unit.manhattan(col, row, node.x, node.y)) > minDistance) && (distance < i) && ((node.x != ((Actor) attackerUnit).cellX) || (node.y != ((Actor) attackerUnit).cellY)))
      {
        i = distance;
        best = node;
      }
    }
    if ((best == null) && (Unit.reachableNodes.size() > 1))
    {
      Vector nodes;
      // With no fit, a random node is taken, and randomBelow(size - 1) never picks the last one.
      // Returns null when there is at most one node.
      best = (PathNode)(nodes = Unit.reachableNodes).elementAt(randomBelow(nodes.size() - 1));
    }
    return best;
  }

  private static PathNode findCandidate(int col, int row, boolean sameColumn, boolean any)
  {
    int i = 0;
    PathNode best = null;
    for (int j = 0; j < Unit.reachableNodes.size(); j++)
    {
      PathNode node = (PathNode)Unit.reachableNodes.elementAt(j);
      int distance;
      // Picks the farthest node in the same column or row, or any node when any is set. The
      // distance must exceed 0, so the start cell is never chosen.
      if (((any) || ((sameColumn) && (col == node.x)) || ((!sameColumn) && (row == node.y))) && ((distance = Unit.manhattan(col, row, node.x, node.y)) > i))
      {
        i = distance;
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
      int j = randomBelow(mapWidth);
      int k = randomBelow(mapHeight);
      // The speed byte starts at 0, and paintParticles assigns one on the first respawn.
      particles[i] = (k << 12 | j);
    }
  }

  // Each particle packs x in the low 12 bits, y in the next 12 bits and its speed in the top byte.
  public static void paintParticles(Graphics g, int width, int height, int streak)
  {
    g.setColor(11184895);
    for (int i = 0; i < 100; i++)
    {
      int j;
      int k = (j = particles[i]) & 0xFFF;
      // The mask keeps the sign bit out, so the speed runs 0 to 127.
      int m = (j & 0x7F000000) >> 24;
      int n = (j & 0xFFF000) >> 12;
      k -= 2;
      n += 8;
      // Wraps x: -1 with width 240 becomes 239.
      if ((k < 0) || (k > width))
        k = (k + width) % width;
      // Faster particles respawn higher. With m = 20 and height 200, a particle resets once y
      // passes 160 and draws a 2 by 2 splash.
      if (n > height - (m << 1))
      {
        m = random.nextInt() & 0x7F;
        g.setColor(13684960);
        g.fillRect(k, n, 2, 2);
        g.setColor(11184895);
        n = 0;
      }
      else {
        g.drawLine(k - 1, n, k, n - streak);
      }
      particles[i] = (k | n << 12 | m << 24);
    }
  }

  private void advanceScript()
  {
    // Slots derive from the step: 29 to 41 map to 2 to 14, 46 and 49 to 4 and 5, 57 to 1, and 61
    // to slotIndex. Unlisted steps only advance the count.
    switch (++levelNumber)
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
      startSound(levelNumber, (short)0, (short)0);
      break;
    case 20: 
      viewX -= 25;
      leftValue -= 20;
      updateViewport();
      break;
    case 23: 
      viewX += 40;
      leftValue -= 10;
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
      startSound(levelNumber - 27, (short)0, (short)0);
      break;
    case 61: 
      startSound(slotIndex, (short)0, (short)0);
      break;
    case 57: 
      startSound(levelNumber - 56, (short)0, (short)0);
      break;
    case 46: 
    case 49: 
      startSound(levelNumber - 44, (short)0, (short)0);
      break;
    case 50: 
    case 43: 
      // Turning soundEnabled off disables the step-specific branches in runMainState.
      soundEnabled = false;
    }
  }

  public int index;
  public int cursor;
  public int counter;
  public byte[] data;
  public int activeSlot;
  public int posX;
  public int posY;
  public int viewX;
  public int[] lengths;
  public int leftValue;
  public int boundsLeft;
  public int selectedIndex;
  public int clampX;
  public int clampY;
  public byte category;
  public short cellX;
  public Unit waitUnit;
  public boolean active;
  public boolean flagged;
  public short cellY;
  public boolean hidden;
  public boolean canAct;
  public boolean halted;
  public boolean completed;
  public boolean canRecover;
  public Actor[] itemsA;
  public Actor[] itemsB;
  public Actor[] decor;
  public short layer;
  public boolean hasRoute;
  public static Vector queue = new Vector();
  public static Unit selectedUnit;
  public static int nextSlot;
  public Animation animation;
  public byte battleMode;
  public byte hitCount;
  public byte variant;
  public byte extra;
  public Actor target;
  public int kind;
  public byte[][] sizes;
  public static Actor[] templates;
  public static int[] counts;
  public static byte[] mapBytes;
  public static int mapWidth;
  public static int mapHeight;
  public static int boundX;
  public static int boundY;
  public static Actor menu;
  public static Random random;
  public String[] messageLines;
  public static short[][] scripts;
  public static int doorTimer;
  public static int pendingB;
  public static int slotIndex;
  public static int actionSlot;
  public static int unitCounter;
  public static Actor leader;
  public static Actor opponent;
  public Unit initUnit;
  public Unit currentSkill;
  public static Unit attackerUnit;
  public static Actor focusActor;
  public static Actor viewer;
  public static int[] layoutData;
  public int stageIndex;
  public static int nextState;
  public int pendingState;
  public static int moveMask;
  public static boolean stopRequested;
  public int waitCount;
  public int state;
  public int prevState;
  public PathNode nodeFound;
  public boolean escaping;
  public static int[] particles;
  public static boolean soundEnabled;
  public static int levelNumber;
  public static int fuseTimer;
  public static int lowerSpan;
  public static int bestWidth;
  public static byte[] buffer;
  public static boolean[] visited;
  public static byte[] flags;
  public static byte[] spareBuffer;
}
