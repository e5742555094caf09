/*
 * Models one unit on an isometric tile battle map: it loads from and saves to a tagged binary
 * stream, tracks hp, mana, energy and per-turn flags, and drives attacks, counterattacks and
 * movement. Movement starts with floodReachable filling the static reachableTiles list. buildPath
 * then searches those tiles into pathNodes, and advanceMove steps the sprite toward each node
 * through the static targetX and targetY. An attack begins when selectWeapon or an AI chooser sets
 * target; engage then decides who is hit, and update applies the effect once target reports ready,
 * either directly through resolveAttack or by passing a counter to the defender through
 * startAttack. endTurn clears the per-turn flags and counts down the charge, stun and energy
 * timers. The tile and path lists are static and shared by every unit, so each query overwrites
 * the previous unit's results.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class BattleUnit extends GameEngine
{
    /**
     * Tile nodes from the latest floodReachable call. buildPath replaces this with a new Vector
     * when it is called with goal (-1, -1), and countMoveTiles prunes it in place.
     */
    public static Vector reachableTiles = new Vector();
    /**
     * Path found by buildPath, start tile at index 0 and goal last; advanceMove walks it with
     * pathIndex.
     */
    public static Vector pathNodes = new Vector();
    /**
     * Index into pathNodes of the node being steered toward. It is a byte, so it holds at most
     * 127.
     */
    public static byte pathIndex;
    /**
     * Pixel position of the current path node, converted from tile coordinates by tileToX and
     * tileToY.
     */
    public static int targetX;
    public static int targetY;

    /**
     * Side this unit belongs to; owner.units[0 .. offsetX) is the list the target choosers scan,
     * and its boolean fields carry per-side attack state.
     */
    public GameEngine owner;
    public byte kind;
    public byte level;
    public byte power;
    public short mana;
    public short maxMana;
    public short hp;
    public short maxHp;
    public byte stance;
    public byte facing;

    /**
     * Hit history: receiveDamage sets bit 0 and endTurn shifts left, so bits 0 to 2 show hits in
     * this turn and the two before it.
     */
    public byte statusBits;
    public int bonusFlags;
    public boolean turnDone;
    public boolean moved;
    public boolean waiting;
    public boolean attacking;
    public boolean hasPendingAttack;
    public boolean counterAttack;
    public boolean ended;
    /**
     * -1 means no charge effect; any value from 0 up means an effect is active and endTurn is
     * counting it down.
     */
    public short chargeTurns = -1;
    public byte weaponType;
    public short knockback;
    public short lastDamage;
    public byte flagByte;
    public byte range = 3;
    /**
     * Base sequence offset (0 or 1) recorded by playSequence, so a finished or cut-short animation
     * can return to the matching idle sequence.
     */
    public int phase = 1;
    public byte attackPower;
    public byte attackRange;
    public boolean queued;
    public boolean isCharging;
    public byte stunTurns;
    public boolean isRetreating;
    public boolean noMana;
    public boolean idle = true;
    public byte spawnCost;
    public byte team;
    public byte energy;
    public byte maxEnergy;
    public GameEngine target;
    public GameEngine pendingTarget;
    public GameEngine guard;
    public GameEngine effect;
    public GameEngine shadowEffect;
    public Object chaseTarget;
    public BattleUnit partner;

    /**
     * Reads a fixed header, then a count of tagged entries, then the template through
     * readTemplate; the order must match save.
     */
    public BattleUnit(DataInputStream in) throws IOException
    {
        kind = in.readByte();
        level = in.readByte();
        power = in.readByte();
        // Current values start equal to their maximums, and tag 3 may then override them.
        mana = maxMana = in.readShort();
        hp = maxHp = in.readShort();
        int nparams = in.readShort();
        int savedX = 0;
        int savedY = 0;
        // Tagged optional parameters
        while (--nparams >= 0) {
            // A tag other than 0 to 3 reads no payload, so any bytes it carried would be read as
            // the next tag.
            switch (in.readByte()) {
                case 0:
                    team = in.readByte();
                    break;

                case 2:
                    facing = in.readByte();
                    break;

                // Full saved state, in the exact order save writes it; the team read here
                // overrides any earlier tag 0.
                case 3:
                    mana = in.readShort();
                    hp = in.readShort();
                    idle = in.readBoolean();
                    moved = in.readBoolean();
                    turnDone = in.readBoolean();
                    waiting = in.readBoolean();
                    chargeTurns = in.readShort();
                    weaponType = in.readByte();
                    stance = in.readByte();
                    energy = in.readByte();
                    team = in.readByte();
                    lastDamage = in.readShort();
                    bonusFlags = in.readInt();
                    isCharging = in.readBoolean();
                    queued = in.readBoolean();
                    stunTurns = in.readByte();
                    savedX = in.readInt();
                    savedY = in.readInt();
                    break;

                case 1:
                    stance = in.readByte();
                    break;
            }
        }

        readTemplate(in);
        // The position is restored only when it is nonzero; a unit saved exactly at (0, 0) keeps
        // the position the template sets.
        if ((savedX != 0) || (savedY != 0)) {
            cameraX = savedX;
            cameraY = savedY;
            // A running charge or stun needs its effect sprites rebuilt, or paint and update would
            // use null effect objects.
            if ((chargeTurns > -1) || (stunTurns > 0)) {
                getSkill(weaponType).applySkill();
                setWeapon(weaponType);
            }
        }
        visible = true;
        active = true;
        initSprite();
        if (kind == 0) {
            type = 4;
        } else {
            type = 8;
        }
        // Units with no mana pool use energy instead: they start not idle, spawn with cost 1, and
        // endTurn drains their energy.
        if (maxMana == 0) {
            noMana = true;
        } else {
            noMana = false;
        }
        if (noMana) {
            idle = false;
            spawnCost = 1;
        }
        // Each listed level sets either attackPower or attackRange; other levels, and the field
        // the case does not set, stay 0.
        switch (level) {
            case 0:
                attackPower = 5;
                break;

            case 1:
                attackRange = 10;
                break;

            case 2:
                attackPower = 16;
                break;

            case 3:
                attackRange = 2;
                break;

            case 4:
                attackPower = 8;
                break;

            case 5:
                attackRange = 16;
                break;

            case 6:
            case 13:
            case 14:
                attackRange = 20;
                break;

            case 8:
                attackPower = 4;
                break;
        }
    }

    /**
     * Raises the cap, and raises the current value only when the pool is full: 30/30 plus 10 gives
     * 40/40, while 20/30 gives 20/40. Units without mana are left alone.
     */
    public void adjustMaxMana(short amount)
    {
        if (!noMana) {
            if (mana == maxMana) {
                mana += amount;
            }
            maxMana += amount;
        }
    }

    public void growMaxHp()
    {
        // Adds a fifth of maxHp with integer division: 47 adds 9 and becomes 56, and a full unit
        // heals by the same amount.
        addMaxHp(maxHp / 5);
    }

    private void addMaxHp(int amount)
    {
        if (hp == maxHp) {
            hp += amount;
        }
        maxHp += amount;
    }

    /**
     * Run at each turn boundary. It resets the per-turn flags and advances the charge, stun and
     * energy timers.
     */
    public void endTurn()
    {
        idle = true;
        // Drops any leftover damage flash and returns to the idle sequence of the stored phase.
        if (knockback > 0) {
            knockback = 0;
            selectSequence(phase);
        }

        // A charge of 2 becomes 1, 0, then -1 over three turns; at -1 the unit may move again, and
        // the effect sprites are dropped unless a stun is still running.
        if (chargeTurns > -1) {
            chargeTurns--;
        }
        if (chargeTurns == -1) {
            turnDone = false;
            if (stunTurns == 0) {
                effect = null;
                shadowEffect = null;
            }
        }
        moved = false;
        // Energy units lose one energy each turn. At zero, hasAt decides: the unit is either
        // removed at once or marked ended to play sequence 8, and update then kills it.
        if (noMana) {
            if (energy > 0) {
                energy--;
                // The active check also stops recursion, because kill clears active before it
                // calls endTurn.
                if ((energy == 0) && (active)) {
                    ended = true;
                    if (!GameEngine.hasAt(tileX, tileY, type)) {
                        kill();
                    } else {
                        selectSequence(8);
                    }
                }
            }
            idle = false;
        }
        if (stunTurns > 0) {
            stunTurns--;
        }
        // Ages the hit history by one turn, so a bit reaching position 3 drops out of
        // hasAllStatus.
        statusBits <<= 1;
        waiting = false;
        attacking = false;
        hasPendingAttack = false;
        isCharging = false;
        queued = false;
        isRetreating = false;
        target = null;
        chaseTarget = null;
        pendingTarget = null;
        guard = null;
    }

    /**
     * Draws back to front: shadow, guard, sprite, then bars or the damage number, the effect, the
     * attack effect, the stuck marker, and finally the pending effect. Returns whether the unit is
     * still active.
     */
    public boolean paint(int x, int y)
    {
        if (active) {
            if (((chargeTurns > -1) || (stunTurns > 0))
                && (shadowEffect != null)) {
                shadowEffect.paint(x, y);
            }
            if ((hasPendingAttack) && (guard != null)) {
                guard.paint(x, y);
            }
            super.paint(x, y);
            if (showBars) {
                drawBars(x, y);
            } else if (knockback > 0) {
                // knockback falls from 20 to 0, so the offset 20 - knockback grows and the number
                // rises: at 20 it sits at the sprite edge, and at 5 it is 15 px higher.
                drawString(2, "-" + lastDamage, cameraX + x, cameraY + y + spriteSizes[0][2] - (20 - knockback), 33);
            }
            if ((chargeTurns > -1) || (stunTurns > 0)) {
                effect.paint(x, y);
            }
            if (attacking) {
                target.paintEffect(x, y);
            }
            // Marks living units that have nothing left to do this turn, using frame 0 for kind 0
            // and frame 1 for other kinds.
            if ((!canContinue()) && (hp > 0)) {
                GameEngine.statusMarker.drawAt(kind == 0 ? 0 : 1, 0);
                GameEngine.statusMarker.paint(x + cameraX, y + cameraY + spriteSizes[0][2] / 2);
            }
            if (hasPendingAttack) {
                pendingTarget.paint(x, y);
            }
        }
        return active;
    }

    /**
     * 20 px bars under the sprite. Mana and energy use the same row, and drawBar skips a bar whose
     * maximum is 0, so a unit with no mana shows energy there.
     */
    private void drawBars(int x, int y)
    {
        int barX = cameraX + x - 10;
        int barY = cameraY + y + spriteSizes[0][2] - 4;
        drawBar(barX + 0, barY + 0, 20, 4, 16711680, hp, maxHp); // HP, Red
        drawBar(barX, barY - 8, 20, 4, 255, mana, maxMana); // Mana, Blue
        drawBar(barX, barY - 8, 20, 4, 65280, energy, maxEnergy); // Energy, Green
    }

    /**
     * Draws the name and bars in the top-left corner, or right-aligned above the bottom edge when
     * topLeft is false.
     */
    public void drawInfoPanel(boolean topLeft)
    {
        int barX = 5;
        int textY = 2;
        if (!topLeft) {
            barX = screenWidth - 10 - 40;
            textY = DemoCanvas.canvasHeight - 4 - 4 - 3 - getGlyphTop(2) - 8 - 6;
            drawString(2, getLevelName(), screenWidth - 5, textY, 24);
        } else {
            drawString(2, getLevelName(), 5, 2, 20);
        }
        int barY = textY + (getGlyphTop(2) + 2);
        drawBar(barX, barY, 40, 4, 16711680, hp, maxHp);
        barY += 7;
        drawBar(barX, barY, 40, 4, 255, mana, maxMana);
        drawBar(barX, barY, 40, 4, 65280, energy, maxEnergy);
    }

    /**
     * Fill width is current * width / max: hp 30 of 120 on a 40 px bar fills 10 px. A maximum of 0
     * draws nothing, which avoids dividing by zero.
     */
    public static void drawBar(int barX, int barY, int barWidth, int barHeight, int color, int currentValue, int maxValue)
    {
        if (maxValue == 0) {
            return;
        }
        int filled = (currentValue * barWidth) / maxValue;
        GMIDlet.graphics.setColor(color);
        // The outline is 3 px wider than the bar, and the fill starts 2 px inside it.
        GMIDlet.graphics.drawRect(barX + 0, barY + 0, barWidth + 3, barHeight);
        GMIDlet.graphics.fillRect(barX + 2, barY + 2, filled, barHeight - 3);
    }

    /**
     * Draws the name, hp and the resource bar centred on x, starting at y, and returns the y just
     * below the block so the caller can stack more content.
     */
    public int drawDetails(int x, int y)
    {
        int wrapWidth = (screenWidth - 8) / 2;
        // The name wraps to half the usable screen width. A single line is drawn one glyph lower,
        // so one-line and two-line names take similar space.
        String[] lines = drawTextBlock(LoadingScreen.getText(1, level), wrapWidth, 2);
        if (lines.length == 1) {
            drawString(2, lines[0], x, y += getGlyphTop(2), 3);
        } else {
            drawString(2, lines[0], x, y, 17);
            drawString(2, lines[1], x, y += getGlyphTop(2), 17);
        }

        y += getGlyphTop(2) + 3;
        drawString(0, "" + hp, x, y, 17);
        y += getGlyphTop(0);

        drawBar(x - 20, y, 40, 4, 16711680, hp, maxHp);
        y += 7;
        // Shows mana if the unit has a pool, otherwise energy if any is left. Each branch advances
        // y by 7, so the block ends at the same place whichever branch runs.
        if (maxMana > 0) {
            drawBar(x - 20, y, 40, 4, 255, mana, maxMana);
            y += 7;
            drawString(0, "" + mana, x, y, 17);
        } else if (energy > 0) {
            drawBar(x - 20, y, 40, 4, 65280, energy, maxEnergy);
            y += 7;
            drawString(0, LoadingScreen.getText(2, 5) + ": " + energy, x, y, 17);
        } else {
            y += 7;
        }
        y += getGlyphTop(0) + 5;
        return y;
    }

    /**
     * Fixed estimate of the details block height from the two font heights, for callers that lay
     * out space before drawing.
     */
    public static int panelHeight() {
        return getGlyphTop(2) * 2 + 3 +
                getGlyphTop(0) * 2 + 8 +
                6 + 5;
    }

    /**
     * Isometric projection of tile (x, y): screenX = 20 * (y - x) and screenY = 10 * (x + y) + 10.
     * Tile (2, 3) lands at (20, 60) before offsets.
     */
    public static void drawMoveRange(int dx, int dy)
    {
        for (int i = 0; i < reachableTiles.size(); i++) {
            Renderer node = (Renderer)reachableTiles.elementAt(i);
            int screenX = 20 * (node.y - node.x) + dx;
            int screenY = 10 * (node.y + node.x) + 10 + dy;
            GMIDlet.drawTile(6, originX + screenX, originY + screenY, 3);
        }
    }

    /**
     * Per-frame tick. When the attack effect finishes, it spends mana, applies or passes on the
     * attack, advances the effect sprites, and kills the unit once ended is set.
     */
    public void update()
    {
        super.update();
        // Mana is paid only when the effect reports ready, so an attack still in flight costs
        // nothing yet.
        if ((attacking) && (target.isReady())) {
            mana -= target.getCost(attackRange);
            attacking = false;
            // A second action in the same turn uses up queued and owner.restored, which are what
            // allowed it in canAct.
            if (moved) {
                queued = false;
                owner.restored = false;
            }
            moved = true;
            // Without a counter, the victim takes the hit now. With a counter, this unit keeps the
            // linked effect pending and the defender strikes back at half the attack's effective
            // level.
            if (!counterAttack) {
                if ((chaseTarget instanceof BattleUnit)) {
                    ((BattleUnit)chaseTarget).resolveAttack(target, this);
                } else {
                    ((GameEngine)chaseTarget).receiveAttack(target, this);
                }
            } else {
                hasPendingAttack = true;
                pendingTarget = target.linkedEffect;
                BattleUnit actor;
                if ((chaseTarget instanceof BattleUnit)) {
                    actor = (BattleUnit)chaseTarget;
                } else {
                    actor = ((GameEngine)chaseTarget).findActorFor(target);
                }
                actor.startAttack(this, pendingTarget, target.effectiveLevel(level) / 2);
            }
            // Any damaging attack clears owner.visible, which engage sets for attack type 8, along
            // with owner.busy.
            if (target.effectiveLevel(level) > 0) {
                owner.visible = false;
                owner.busy = false;
            }
        }
        if ((chargeTurns > -1) || (stunTurns > 0)) {
            effect.update();
            if (shadowEffect != null) {
                shadowEffect.update();
            }
            // While stunned, the effect sprites follow the unit's position each frame.
            if (stunTurns > 0) {
                effect.cameraX = cameraX;
                effect.cameraY = cameraY;
                if (shadowEffect != null) {
                    shadowEffect.cameraX = cameraX;
                    shadowEffect.cameraY = cameraY;
                }
            }
        }
        if (knockback > 0) {
            knockback = (short)(knockback - 1);
        }
        if (ended) {
            kill();
            return;
        }
        // A phaseCount of -1 means no sequence is running, so the unit falls back to the idle
        // sequence of its phase.
        if (phaseCount == -1) {
            selectSequence(phase);
        }
    }

    /**
     * Updates only while hasAt reports nothing of this unit's type on its tile.
     */
    public void tickAi()
    {
        if (!GameEngine.hasAt(tileX, tileY, type)) {
            update();
        }
    }

    /**
     * Order matters: active is cleared first so that endTurn cannot call kill again, the owner is
     * told whether this was a death, and the resources are then released if the unit has no
     * energy.
     */
    public void kill()
    {
        active = false;
        owner.removeUnit(this, ended);
        ended = false;
        endTurn();
        checkRelease();
    }

    /**
     * An energy unit that is spent queues its cellIndex for unloading; units with energy left keep
     * it.
     */
    public void checkRelease()
    {
        if (energy == 0) {
            GameEngine.queueUnload(cellIndex);
        }
    }

    /**
     * The first strike after being idle uses up queued. The attacker then faces the victim and
     * plays attack sequence 6.
     */
    public void strikeUnit(BattleUnit victim)
    {
        if (idle) {
            queued = false;
        }
        idle = true;
        victim.receiveDamage((short)team);
        // The direction is passed as the vector from the victim to this unit.
        setDirection(cameraX - victim.cameraX, cameraY - victim.cameraY, 0);
        playSequence(6);
    }

    /**
     * Starts an attack with the current target. It resolves whom it hits, records per-side flags
     * by attack type, places the visuals and decides whether a counter follows.
     */
    public void engage(GameEngine other)
    {
        chaseTarget = resolveChaseTarget(other);
        if (other != null) {
            setDirection(cameraX - other.cameraX, cameraY - other.cameraY, 0);
        }
        GameEngine.selectedUnit = this;
        // actionBits is a sticky boolean OR, and canTargetUnit then refuses further hitting
        // attacks while it is set.
        owner.actionBits |= target.canHit();
        attacking = true;
        // These side effects set the flags that isValidTarget checks, so the AI does not repeat
        // types 19, 8, 21 or 11. Type 11 also stores extra in owner.tileY, which resolveAttack
        // reads as a half-damage bonus.
        switch (target.type) {
            case 10:
                ((GameEngine)chaseTarget).markAllScreensDirty();
                break;

            case 11:
                owner.tileY = (short)target.extra;
                break;

            case 8:
                owner.visible = true;
                break;

            case 21:
                ((GameEngine)chaseTarget).busy = true;
                break;

            case 19:
                ((GameEngine)chaseTarget).active = true;
                break;

            // Type 13 stuns the victim for extra turns and shows the stun effect; type 12 makes it
            // charge, which doubles getPower.
            case 13:
                ((BattleUnit)chaseTarget).stunTurns = target.extra;
                ((BattleUnit)chaseTarget).setWeapon(target.type);
                break;

            case 14:
                owner.hasActed = true;
                break;

            case 12:
                ((BattleUnit)chaseTarget).isCharging = true;
        }
        playSequence(6);
        // A unit victim gets the effect placed between the two positions plus a guard effect, and
        // its canAttack decides the counter. Any other victim places the effect at this unit and
        // decides through canAttackFrom.
        if ((chaseTarget instanceof BattleUnit)) {
            ((BattleUnit)chaseTarget).hasPendingAttack = true;
            ((BattleUnit)chaseTarget).pendingTarget = target.setMainPosition(cameraX, cameraY, ((BattleUnit)chaseTarget).cameraX, ((BattleUnit)chaseTarget).cameraY);
            ((BattleUnit)chaseTarget).guard = target.findGuard();
            counterAttack = ((BattleUnit)chaseTarget).canAttack(target);
        } else {
            target.placeAt(cameraX, cameraY);
            counterAttack = ((GameEngine)chaseTarget).canAttackFrom(target);
        }
    }

    /**
     * Counterattack started from the other unit's update. It fires this unit's current target from
     * here toward victim with the given strength, linked to the first attack's effect.
     */
    private void startAttack(BattleUnit victim, GameEngine link, int strength)
    {
        attacking = true;
        hasPendingAttack = false;
        pendingTarget = null;
        chaseTarget = victim;
        playSequence(6);
        target.linkTo(cameraX, cameraY, victim.cameraX, victim.cameraY, link, strength);
    }

    /**
     * Refuses when this unit cannot act, when either side is busy, or when the chase target is
     * itself. Kind 0 with candidates switches the cursor to mode 16 for manual choice and reports
     * true; other kinds roll in rollHit.
     */
    public boolean canAttack(GameEngine other)
    {
        if ((!canAct()) || (owner.busy) || (other.busy) || (chaseTarget == this)) {
            return false;
        }
        GameEngine[] candidates;
        if ((candidates = owner.reachableUnitsFor(other, mana, attackRange)) != null) {
            if (kind != 0) {
                return rollHit(candidates, other.canCounter());
            }
            GameEngine.attacker = this;
            cursor.enterMode(16);

            return true;
        }
        return false;
    }

    public void selectWeapon(byte index)
    {
        pendingTarget = null;
        hasPendingAttack = false;
        target = GameEngine.unitTypes[index];
    }

    /**
     * Hit chance drops 10 points for every full 10 mana spent: with maxMana 60 and mana 35,
     * missing is 2 and the chance is 30%. Attacks that can be countered use a flat 70%. On success
     * the first candidate becomes target.
     */
    private boolean rollHit(GameEngine[] candidates, boolean counters)
    {
        int missing = (maxMana - mana) / 10;
        int chance = 50 - missing * 10;
        if (counters) {
            if (randomInt(100) < 70) {
                target = candidates[0];
                if (pendingTarget != null) {
                    pendingTarget.phaseCount = -1;
                }
                GameEngine.attacker = this;
                return true;
            }
        } else if (randomInt(100) < chance) {
            target = candidates[0];
            if (pendingTarget != null) {
                pendingTarget.phaseCount = -1;
            }
            GameEngine.attacker = this;
            return true;
        }
        return false;
    }

    public void chooseAttackTarget()
    {
        // 70% of the time it takes the active valid unit with the highest
        // effectiveLevel(attackPower), leaving target null if none scores above 0. Otherwise it
        // picks a random slot and scans forward with wraparound.
        if (randomInt(100) < 70) {
            GameEngine best = null;
            byte bestLevel = 0;
            for (int i = 0; i < owner.offsetX; i++) {
                GameEngine unit = owner.units[i];
                if ((unit.active) && (isValidTarget(unit)) && (unit.effectiveLevel(attackPower) > bestLevel)) {
                    best = unit;
                    bestLevel = unit.effectiveLevel(attackPower);
                }
            }
            target = best;
        } else {
            byte index = (byte)randomInt(owner.offsetX);
            GameEngine unit = owner.units[index];
            if ((unit.active) && (canTargetUnit(unit))) {
                target = owner.units[index];
            } else {
                int remaining = owner.offsetX;
                // Counts down from offsetX, so the scan visits each of the other offsetX - 1 slots
                // once.
                while (--remaining > 0) {
                    index++;
                    if (index >= owner.offsetX) {
                        index = 0;
                    }
                    if ((owner.units[index].active) && (isValidTarget(owner.units[index]))) {
                        target = owner.units[index];

                        break;
                    }
                }
            }
        }
    }

    /**
     * Picks the valid unit with the highest effectiveLevel(level) among those whose reach is at
     * least minReach. If none qualifies, an 80% roll falls back to a random scan, and target keeps
     * its old value when nothing is picked.
     */
    public void selectBestTarget(int minReach)
    {
        byte bestLevel = 0;
        int bestIndex = -1;
        for (int i = 0; i < owner.offsetX; i++) {
            GameEngine unit = owner.units[i];
            if ((isValidTarget(unit)) && (unit.effectiveLevel(level) > bestLevel) && (unit.reach >= minReach)) {
                bestLevel = owner.units[i].effectiveLevel(level);
                bestIndex = i;
            }
        }
        if (bestIndex != -1) {
            target = owner.units[bestIndex];
        } else if (randomInt(100) < 80) {
            byte index = (byte)randomInt(owner.offsetX);
            GameEngine unit = owner.units[index];
            if ((unit.active) || (!canTargetUnit(unit))) {
                int remaining = owner.offsetX;
                while (--remaining > 0) {
                    index++;
                    if (index >= owner.offsetX) {
                        index = 0;
                    }
                    if ((owner.units[index].active) || (!isValidTarget(owner.units[index]))) {
                        continue;
                    }
                    target = owner.units[index];
                    break;
                }
            } else {
                target = owner.units[index];
            }
        }
    }

    /**
     * Adds to canTargetUnit the rule that attack types 19, 8, 21 and 11 are skipped while the flag
     * engage set for them is still on.
     */
    private boolean isValidTarget(GameEngine unit)
    {
        if ((!canTargetUnit(unit))
            || ((GameEngine.enemyUnit.active) && (unit.type == 19))
            || ((owner.visible) && (unit.type == 8))
            || ((((GameEngine)GameEngine.enemyUnit).busy) && (unit.type == 21))
            || ((owner.tileY > 0) && (unit.type == 11))) {
            return false;
        }
        return true;
    }

    public boolean isIdle()
    {
        if ((!attacking) && (!counterAttack)) {
            return true;
        }
        return false;
    }

    /**
     * Call every frame; returns true once the last node is reached. Within 2 px of the target on
     * both axes counts as arrived: for targetX 100, x from 98 to 102 passes.
     */
    public boolean advanceMove()
    {
        if ((cameraX <= targetX - 3) || (cameraX >= targetX + 3)
            || (cameraY <= targetY - 3) || (cameraY >= targetY + 3)) {
            stepTowardTarget();

            return false;
        }
        if (++pathIndex < pathNodes.size()) {
            targetX = GameEngine.tileToX(((Renderer)pathNodes.elementAt(pathIndex)).x, ((Renderer)pathNodes.elementAt(pathIndex)).y);
            targetY = GameEngine.tileToY(((Renderer)pathNodes.elementAt(pathIndex)).x, ((Renderer)pathNodes.elementAt(pathIndex)).y);
            stepTowardTarget();

            return false;
        }
        setSize(0, 0);
        selectSequence(this.phaseCount % 2);
        // A second move in the same turn uses up queued, and turnDone then blocks canMoveNow.
        if (turnDone) {
            queued = false;
        }
        turnDone = true;
        return true;
    }

    /**
     * Splits the remaining distance into steps of about 3 px. For dx 30 and dy 40 the distance is
     * 50, giving 16 steps and a step of (1, 2). Under 3 px away the step is zero.
     */
    private void stepTowardTarget()
    {
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        int steps = integerSqrt(dx * dx + dy * dy) / 3;
        if (steps == 0) {
            stepY = 0;
            stepX = 0;
        } else {
            stepX = dx / steps;
            stepY = dy / steps;
        }
        setDirection(-stepX, -stepY, 2);
    }

    /**
     * Bitwise floor square root that returns -1 for negatives; for 50 it keeps adding bits while
     * (result + bit)^2 <= 50 and ends at 7.
     */
    public static int integerSqrt(int value)
    {
        if (value < 0) {
            return -1;
        }
        if (value == 0) {
            return 0;
        }
        int bit;
        if (value <= 2) {
            bit = 2;
        } else {
            bit = 32768;
        }
        int result = 0;
        while (bit != 0) {
            int square;
            if ((square = (result + bit) * (result + bit)) <= value) {
                result += bit;
            }
            if (square == value) {
                return result;
            }
            bit >>= 1;
        }
        return result;
    }

    /**
     * Power is doubled while charging, reduced by half (rounded down) while stunned, and raised by
     * 1 under the owner bonus: power 6 with all three gives 6 + 6 - 3 + 1 = 10. moveTo uses it as
     * the maximum path length.
     */
    public int getPower()
    {
        return power + (isCharging ? power : 0)
            - (stunTurns > 0 ? power / 2 : 0)
            + (owner.bonusActive ? 1 : 0);
    }

    public String getLevelName()
    {
        return LoadingScreen.getText(1, level);
    }

    public String getAttackName()
    {
        if (target != null) {
            // Attack names sit at even indices, twice the attack type.
            return LoadingScreen.getText(0, target.type * 2);
        }
        return "";
    }

    /**
     * The delay passed to GameEngine.create: 8 for kind 0 and 4 otherwise, with the two swapped
     * when the target is busy.
     */
    private byte hitDelay()
    {
        if (target.busy) {
            if (kind == 0) {
                return 4;
            }
            return 8;
        }
        if (kind != 0) {
            return 4;
        }
        return 8;
    }

    /**
     * The side hit is the own side for busy attacks, otherwise playerUnit for kind 0 and enemyUnit
     * for other kinds. Self-targeting attacks return this unit. It also sets isRetreating, which
     * doubles incoming damage in resolveAttack.
     */
    private Object resolveChaseTarget(GameEngine other)
    {
        GameEngine side;
        if (target.busy) {
            side = owner;
        } else if (kind == 0) {
            side = GameEngine.playerUnit;
        } else {
            side = GameEngine.enemyUnit;
        }
        boolean enabled = owner.isEnabledFor();
        if ((owner.active) && (!enabled)) {
            isRetreating = true;
        } else {
            isRetreating = false;
        }
        if ((target.selfTarget > 0) && ((owner.busy) || (enabled))) {
            return this;
        }
        if (other != null) {
            return side.resolveTarget(other);
        }
        return side;
    }

    /**
     * A unit that has finished moving can move again only if queued and not charging; stance 3
     * never moves. For example turnDone, queued and chargeTurns -1 still allow a move.
     */
    public boolean canMoveNow()
    {
        if (((turnDone) && ((!queued) || (chargeTurns != -1)))
            || (stance == 3)) {
            return false;
        }
        return true;
    }

    /**
     * True when any unit in owner.units has a getCost(attackRange) that current mana covers.
     */
    private boolean hasReachableEnemy()
    {
        for (int i = 0; i < owner.offsetX; i++) {
            if (owner.units[i].getCost(attackRange) <= this.mana) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the unit is not idle, or when it is idle but both queued and noMana.
     */
    public boolean isActive()
    {
        if ((idle) && ((!queued) || (!noMana))) {
            return false;
        }
        return true;
    }

    /**
     * Once moved, the unit needs queued or owner.restored to act again.
     */
    private boolean canAct()
    {
        if ((moved) && (!queued) && (!owner.restored)) {
            return false;
        }
        return true;
    }

    public boolean canAttackNow()
    {
        if ((canAct()) && (owner.offsetX > 0)
            && (hasReachableEnemy())) {
            return true;
        }
        return false;
    }

    public boolean canTargetUnit(GameEngine unit)
    {
        if (((moved) && (!queued) && (!owner.restored))
            || (unit.getCost(attackRange) > mana)
            || ((unit.canHit()) && (owner.actionBits))) {
            return false;
        }
        return true;
    }

    /**
     * False once the unit can neither move, attack nor stay active, and also while waiting or
     * dead; paint uses it for the marker.
     */
    public boolean canContinue()
    {
        if (((!canMoveNow()) && (!canAttackNow()) && (!isActive())) || (waiting)
            || (hp <= 0)) {
            return false;
        }
        return true;
    }

    public boolean hasPathTo(GameEngine unit)
    {
        if ((canAct()) && (owner.reachableUnitsFor(unit, mana, attackRange) != null)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the unit was hit in this turn and in each of the two turns before it.
     */
    public boolean hasAllStatus()
    {
        if ((statusBits & 7) == 7) {
            return true;
        }
        return false;
    }

    public void clearCounter()
    {
        counterAttack = false;
    }

    public static boolean isReachableTile(GameEngine unit)
    {
        for (int i = 0; i < reachableTiles.size(); i++) {
            if (((Renderer)reachableTiles.elementAt(i)).matches(unit.tileX, unit.tileY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sequences come in pairs offset by phase. A phaseCount of 3 becomes 1, so sequence 6 plays as
     * 7; with no current sequence the phase resets to 1 and the plain number plays.
     */
    private void playSequence(int sequence)
    {
        if (super.phaseCount != -1) {
            if (super.phaseCount > 1) {
                super.phaseCount %= 2;
            }
            phase = super.phaseCount;
            selectSequence(super.phaseCount + sequence);
        } else {
            phase = 1;
            selectSequence(sequence);
        }
    }

    /**
     * Clamps hp at 0 and sets ended, so update kills the unit after death sequence 0. A living
     * unit plays hurt sequence 4, and only a positive amount starts the rising damage number.
     */
    private void receiveDamage(short amount)
    {
        // Clears any pending reachable-unit list before the damage lands.
        reachableUnits.removeAllElements();
        lastDamage = amount;
        hp = (short)(hp - amount);
        statusBits |= 1;
        if (amount > 0) {
            knockback = 20;
        }
        if (hp <= 0) {
            hp = 0;
            ended = true;
            playSequence(0);
        } else {
            playSequence(4);
        }
        if (kind == 0) {
            GMIDlet.notifyPlayerDamage();
        }
    }

    /**
     * Applies an attack from source. Type 18 while owner.hasActed is set, which engage sets for
     * type 14, interrupts the game state and deals no damage.
     */
    public void resolveAttack(GameEngine attack, BattleUnit source)
    {
        if ((attack.type == 18) && (owner.hasActed)) {
            cursor.interruptGameState(true);
            return;
        }
        // From base damage b, owner.ready adds b/2, a visible owner or a retreating victim adds b,
        // and owner.tileY > 0 adds b/2. For b = 10 with ready and visible the total is 25.
        short damage = (short)attack.effectiveLevel(source.attackPower);
        lastDamage = damage;
        if (source.owner.ready) {
            lastDamage = (short)(lastDamage + damage / 2);
        }
        if ((source.owner.visible) || (isRetreating)) {
            lastDamage = (short)(lastDamage + damage);
        }
        if (source.owner.tileY > 0) {
            lastDamage = (short)(lastDamage + (short)(damage / 2));
        }
        counterAttack = false;
        hasPendingAttack = false;
        // Counterable attacks lock the victim into a charge lasting extra turns and show source's
        // effect; buffed attacks apply their counter instead.
        if (attack.canCounter()) {
            chargeTurns = (short)attack.extra;
            turnDone = true;
            setWeapon(source.target.type);
        } else if (attack.isBuffed()) {
            attack.applyCounter();
        }
        pendingTarget = null;
        receiveDamage(lastDamage);
    }

    /**
     * Replaces the effect sprites: a new effect at sequence 2 on the unit's position, plus a
     * shadow copy at sequence 5 when that weapon has a shadow.
     */
    private void setWeapon(byte index)
    {
        weaponType = index;
        effect = new GameEngine(GameEngine.all[index].sprite);
        effect.selectSequence(2);
        effect.cameraX = cameraX;
        effect.cameraY = cameraY;
        effect.active = true;
        if (((GameEngine)GameEngine.all[index]).hasShadow) {
            shadowEffect = new GameEngine(effect);
            shadowEffect.selectSequence(5);
        }
    }

    public boolean hasCharge()
    {
        if ((chargeTurns > -1) || (stunTurns > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Restores 14% of maxMana in 8-bit fixed point when the unit has not moved. For maxMana 50:
     * 12800 / 100 * 14 = 1792, and 1792 >> 8 = 7. Setting waiting ends the unit's options for the
     * turn through canContinue.
     */
    public void regenMana()
    {
        if (!moved) {
            mana = (short)(mana + ((maxMana << 8) / 100 * 14 >> 8));
            if (mana > maxMana) {
                mana = maxMana;
            }
        }
        waiting = true;
    }

    /**
     * Floods with spawnCost as the radius and move type 2, then builds units on the tiles with the
     * given delay; returns how many were built.
     */
    public int countReachable(int delay)
    {
        reachableUnits.removeAllElements();
        floodReachable(spawnCost, 2);
        collectReachable(delay);

        return reachableUnits.size();
    }

    /**
     * Like countReachable, but the radius is the attack's reach, and tiles without a sampled
     * straight line inside the area are dropped.
     */
    public int countMoveTiles()
    {
        byte delay = hitDelay();
        byte reachValue = target.reach;

        reachableUnits.removeAllElements();
        floodReachable(reachValue, 2);

        // Walks backward so that removing an element does not shift tiles still to be checked.
        for (int i = reachableTiles.size() - 1; i >= 0; i -= 1) {
            if (!isLineClear(this, (Renderer) reachableTiles.elementAt(i))) {
                reachableTiles.removeElementAt(i);
            }
        }

        collectReachable(delay);

        return reachableUnits.size();
    }

    /**
     * Bresenham line in pixel coordinates from the unit to the tile centre. The XOR swaps make x
     * the major axis and increasing, and each sample is mapped back when steep.
     */
    private static boolean isLineClear(GameEngine unit, Renderer node)
    {
        int x0 = unit.cameraX;
        int y0 = unit.cameraY;
        int x1 = GameEngine.tileToX(node.x, node.y);
        int y1 = GameEngine.tileToY(node.x, node.y);
        boolean steep;
        if (steep = Math.abs(y1 - y0) > Math.abs(x1 - x0)) {
            x0 ^= y0; y0 ^= x0; x0 ^= y0;
            x1 ^= y1; y1 ^= x1; x1 ^= y1;
        }
        if (x0 > x1) {
            x0 ^= x1; x1 ^= x0; x0 ^= x1;
            y0 ^= y1; y1 ^= y0; y0 ^= y1;
        }
        int dx = x1 - x0;
        int dy = Math.abs(y1 - y0);
        // The error starts at about -dx/2, so y steps up halfway across each run.
        int error = -(dx + 1) / 2;
        int y = y0;
        int yStep = (y0 < y1) ? 1 : -1;

        for (int x = x0; x <= x1; x++)
        {
            // Only every ninth point along the line is tested
            if ((x - x0) % 9 == 0) {
                if (steep)
                {
                    if (!isTileClear(y, x)) {
                        return false;
                    }
                } else if (!isTileClear(x, y)) {
                    return false;
                }
            }
            if ((error += dy) >= 0) {
                y += yStep;
                error -= dx;
            }
        }
        return true;
    }

    /**
     * Converts the pixel point to a cell and calls it clear only if that cell is in
     * reachableTiles.
     */
    private static boolean isTileClear(int x, int y)
    {
        short cellX = GameEngine.calcCost(x, y);
        short cellY = GameEngine.calcCostAux(x, y);
        for (int i = 0; i < reachableTiles.size(); i++) {
            if (((Renderer)reachableTiles.elementAt(i)).matches(cellX, cellY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans pixel positions in a diamond of radius tiles around the unit, keeps those in map
     * bounds that hasAt leaves free, then lets buildPath cut the set down to tiles connected
     * within radius steps. Type 14 also requires terrain bit 1 to be clear.
     */
    public void floodReachable(int radius, int moveType)
    {
        boolean checkTerrain;
        short cellX;
        short cellY;
        reachableTiles.removeAllElements();
        if (checkTerrain = moveType == 14) {
            // Type 14 widens the cursor view for the scan, and it is reset to 40 by 40 afterward.
            GameEngine.cursor.setViewArea(cameraX, cameraY, Math.abs(GameEngine.centerX - radius * 20) + 40, Math.abs(GameEngine.centerY - radius * 10) + 20);
        } else {
            GameEngine.cursor.setViewSize(Math.abs(GameEngine.centerX - radius * 20) + 20, Math.abs(GameEngine.centerY - radius * 10) + 10);
        }
        int span = radius * 2;
        int startX = cameraX - span * 20;
        int startY = cameraY;
        int x = startX;
        int y = startY;
        for (int row = 0; row <= span + 1; row++) {
            for (int col = 0; col <= span; col++) {
                // Manhattan distance in the scan grid from centre (radius, radius + 1) limits the
                // area; bounds come from map.keyState and map.flags, and y must exceed 60.
                if ((tileDistance(radius, radius + 1, col, row) <= radius) && (x > 0) && (x < ((GameEngine)GameEngine.map).keyState) && (y > 60) && (y < GameEngine.map.flags))
                {
                    cellX = GameEngine.calcCost(x, y);
                    cellY = GameEngine.calcCostAux(x, y);
                    if (checkTerrain) {
                        if ((GameEngine.map.cellFlags(x, y) & 1) == 0) {
                            if (!GameEngine.hasAt(cellX, cellY, moveType)) {
                                reachableTiles.addElement(new Renderer(cellX, cellY, 0, null));
                            }
                        }
                    } else if (!GameEngine.hasAt(cellX, cellY, moveType)) {
                        reachableTiles.addElement(new Renderer(cellX, cellY, 0, null));
                    }
                }
                // Each column moves one tile diagonally in the isometric view: 20 px right and 10
                // px up.
                x += 20;
                y -= 10;
            }
            x = startX + Math.abs(row) * 20;
            y = startY + Math.abs(row) * 10;
        }

        if (checkTerrain) {
            GameEngine.cursor.setViewSize(40, 40);
        }

        // With goal (-1, -1), buildPath replaces reachableTiles with the tiles reachable from the
        // start.
        buildPath((short)-1, (short)-1, radius);
    }

    /**
     * Creates a unit on each reachable tile, last tile first, and keeps only those that
     * GameEngine.create returns non-null.
     */
    public static void collectReachable(int delay)
    {
        for (int i = reachableTiles.size() - 1; i >= 0; i--) {
            Renderer node = (Renderer)reachableTiles.elementAt(i);
            GameEngine unit = GameEngine.create(node.x, node.y, delay);
            if (unit != null) {
                GameEngine.reachableUnits.addElement(unit);
            }
        }
    }

    /**
     * Manhattan distance: (3, 4) to (1, 1) gives 2 + 3 = 5.
     */
    public static int tileDistance(int x0, int y0, int x1, int y1)
    {
        return Math.abs(x0 - x1) + Math.abs(y0 - y1);
    }

    /**
     * Converts the pixel point to a cell, finds a path limited to getPower steps, and aims at node
     * 1, since node 0 is the current tile.
     */
    public void moveTo(int x, int y)
    {
        buildPath(GameEngine.calcCost(x, y), GameEngine.calcCostAux(x, y), getPower());
        if (pathNodes.size() > 1) {
            pathIndex = 1;
            targetX = GameEngine.tileToX(((Renderer)pathNodes.elementAt(pathIndex)).x, ((Renderer)pathNodes.elementAt(pathIndex)).y);
            targetY = GameEngine.tileToY(((Renderer)pathNodes.elementAt(pathIndex)).x, ((Renderer)pathNodes.elementAt(pathIndex)).y);
            stepTowardTarget();
        }
    }

    /**
     * Same as moveTo, but for a cell position. Returns the path length: 0 when the goal is
     * unreachable, 1 when the unit is already there.
     */
    public int computePathTo(short x, short y)
    {
        buildPath(x, y, getPower());
        if (pathNodes.size() > 1) {
            pathIndex = 1;
            targetX = GameEngine.tileToX(((Renderer)pathNodes.elementAt(pathIndex)).x, ((Renderer)pathNodes.elementAt(pathIndex)).y);
            targetY = GameEngine.tileToY(((Renderer)pathNodes.elementAt(pathIndex)).x, ((Renderer)pathNodes.elementAt(pathIndex)).y);
            stepTowardTarget();
        }
        return pathNodes.size();
    }

    // Searches the reachable tiles for a path; with (-1, -1) it only collects every reachable tile.
    private int buildPath(short goalX, short goalY, int maxDepth)
    {
        // The start cell comes from the unit's pixel position.
        short startX = GameEngine.calcCost(this.cameraX, this.cameraY);
        short startY = GameEngine.calcCostAux(this.cameraX, this.cameraY);
        Vector open = new Vector();
        Vector closed = new Vector();
        Renderer node = null;
        pathNodes.removeAllElements();
        Renderer goal = new Renderer(goalX, goalY, 0, null);
        open.addElement(new Renderer(startX, startY, 0, null));
        // open is kept ordered by cost through insertSorted, and the front node is expanded first.
        while (open.size() > 0) {
            node = (Renderer)open.firstElement();
            open.removeElementAt(0);
            // At the goal, following parent links and inserting each at the front leaves pathNodes
            // ordered from start to goal.
            if (node.equals(goal)) {
                while (node != null) {
                    pathNodes.insertElementAt(node, 0);
                    node = node.parent;
                }
                break;
            }
            // Only the four orthogonal neighbours pass: the test excludes (0, 0) and the
            // diagonals.
            for (int dx = -1; dx < 2; dx++) {
                for (int dy = -1; dy < 2; dy++) {
                    if (((dx != 0) || (dy != 0))
                        && (Math.abs(dx) != Math.abs(dy))) {
                        Renderer neighbor;
                        if ((neighbor = createNeighbor(node.x + dx, node.y + dy, node, maxDepth)) != null) {
                            int index;
                            if ((index = open.indexOf(neighbor)) >= 0) {
                                open.elementAt(index);
                            } else if ((index = closed.indexOf(neighbor)) >= 0) {
                                closed.elementAt(index);
                            } else {
                                open.removeElement(null);
                                closed.removeElement(null);
                                // Only nodes not yet in open or closed are queued.
                                insertSorted(open, neighbor);
                            }
                        }
                    }
                }
            }
            closed.addElement(node);
        }
        // With no goal, every expanded node, the start included, becomes the new reachableTiles.
        if ((goalX == -1) && (goalY == -1)) {
            reachableTiles = closed;
        }
        return pathNodes.size();
    }

    /**
     * A node is inserted before the first node of higher cost, so nodes of equal cost keep their
     * arrival order.
     */
    private static void insertSorted(Vector list, Renderer node)
    {
        for (int i = 0; i < list.size(); i++) {
            if (((Renderer)list.elementAt(i)).cost > node.cost) {
                list.insertElementAt(node, i);
                return;
            }
        }
        list.addElement(node);
    }

    /**
     * A neighbour exists only on a reachable tile and within maxDepth steps of the start; it is
     * created with cost 1 and linked to its parent.
     */
    private static Renderer createNeighbor(int x, int y, Renderer parent, int maxDepth)
    {
        for (int i = 0; i < reachableTiles.size(); i++) {
            if (((Renderer)reachableTiles.elementAt(i)).matches(x, y)) {
                if (parent.depth + 1 > maxDepth) {
                    return null;
                }
                return new Renderer(x, y, 1, parent);
            }
        }
        return null;
    }

    /**
     * Fills a status box with a title, the level name, the unit sprite and its current power.
     */
    public void drawStatus(int height)
    {
        GameEngine.drawFilledBox(2, 3, screenWidth - 4, height);
        drawString(2, LoadingScreen.getText(2, 20), GameEngine.centerX, 8, 17);
        int textY = 8 + (getGlyphTop(2) + 8);
        drawString(0, getLevelName(), GameEngine.centerX, textY, 3);
        int lineHeight = getGlyphTop(0);
        textY = 3 + height - lineHeight * 2;
        // paint adds cameraX and cameraY to its arguments, so these offsets put the sprite at the
        // canvas centre, one line above the power text.
        paint(DemoCanvas.canvasWidth / 2 - this.cameraX, textY - lineHeight - this.cameraY);
        drawString(0, LoadingScreen.getText(2, 18) + ": " + getPower() + " " + LoadingScreen.getText(2, 27), DemoCanvas.canvasWidth / 2, textY, 17);
    }

    /**
     * Writes the format the constructor reads: the header holds the maximum values, and the
     * current values go in tag 3.
     */
    public void save(DataOutputStream outstream)
    {
        try {
            outstream.writeByte(kind);
            outstream.writeByte(level);
            outstream.write(power);
            outstream.writeShort(maxMana);
            outstream.writeShort(maxHp);
            // Four tagged entries follow: tags 0, 1, 2 and 3.
            outstream.writeShort(4);
            outstream.writeByte(0);
            outstream.writeByte(team);

            outstream.writeByte(1);
            outstream.writeByte(stance);
            outstream.writeByte(2);
            outstream.writeByte(facing);

            outstream.writeByte(3);
            outstream.writeShort(mana);
            outstream.writeShort(hp);
            outstream.writeBoolean(idle);
            outstream.writeBoolean(moved);
            outstream.writeBoolean(turnDone);
            outstream.writeBoolean(waiting);
            outstream.writeShort(chargeTurns);
            outstream.writeByte(weaponType);
            outstream.writeByte(stance);
            outstream.writeByte(energy);
            outstream.writeByte(team);
            outstream.writeShort(lastDamage);
            outstream.writeInt(bonusFlags);
            outstream.writeBoolean(isCharging);
            outstream.writeBoolean(queued);
            outstream.writeByte(stunTurns);
            // Read back as savedX and savedY in tag 3.
            outstream.writeInt(cameraX);
            outstream.writeInt(cameraY);

            // Written after the tagged entries, where the constructor hands the stream to
            // readTemplate.
            outstream.writeByte(cellIndex);
            outstream.writeShort(0);
        } catch (Throwable t) {
            // Any failure, IOException included, is rethrown unchanged as an unchecked throw, so
            // save needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
