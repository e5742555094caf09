/*
 * Models one board unit: the constructor reads it from a stream and save writes the same layout
 * back. The unit tracks hit points, energy and shield, and endTurn resets its per-turn flags. An
 * attack starts in startAttack, which sets casting; once the skill animation ends, update settles
 * it, either by damaging the target through receiveAttack or by making the target charge back
 * through startCharge. Movement and targeting share the static reachableNodes, which computeRange
 * fills and search narrows. findPath then puts a route in pathNodes, which hasArrived follows one
 * waypoint per call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A unit on the board; all movement and range helpers work on the static vectors below, so only
 * one unit's range or path is live at a time.
 */
public class Unit extends Actor {
   public Actor owner;
   public byte team;
   public byte classCode;
   public byte attack;
   public short energy;
   public short maxEnergy;
   public short hp;
   public short maxHp;
   public byte phase;
   public byte aiMode;
   public int experience;
   public byte hitFlags;
   public boolean movedThisTurn;
   public boolean attacked;
   public boolean energyGained;
   public boolean casting;
   public boolean assisting;
   public boolean countered;
   public boolean finished;
   /**
    * Stays at -1 while no lasting effect is on the unit; otherwise it counts the turns left and
    * endTurn lowers it.
    */
   public short effectTurns;
   public byte effectType;
   /**
    * Ticks left for the floating damage number; applyDamage sets it and update counts it down.
    */
   public short damageTicks;
   public short damage;
   public byte extraFlags;
   public byte retargetTicks;
   /**
    * The idle sequence, 0 or 1, that playSequence last settled on; later restarts reuse it.
    */
   public int facing;
   public byte cost;
   public byte range;
   public boolean canAct;
   public boolean charging;
   /**
    * Turns a charge effect lasts; while it is above zero the effect sprite follows the unit and
    * attackPower is reduced.
    */
   public byte chargeTurns;
   public boolean ownTurn;
   public boolean noEnergy;
   public boolean ready;
   public byte moveRange;
   public byte rank;
   public byte shield;
   public byte maxShield;
   public Actor selectedSkill;
   public Actor attackTarget;
   public Actor assistTarget;
   public Actor effect;
   public Actor secondEffect;
   public Object pendingTarget;
   public Unit nearestFoe;
   /**
    * Holds tiles: computeRange fills it with the raw diamond, then search replaces it with the
    * tiles actually reached, and every later lookup scans it linearly.
    */
   public static Vector reachableNodes = new Vector();
   /**
    * Route from the unit's tile to the goal, start first; built by search and walked by
    * hasArrived.
    */
   public static Vector pathNodes = new Vector();
   /**
    * Index into pathNodes of the waypoint being steered toward.
    */
   public static byte pathStep;
   /**
    * Screen position of the current waypoint, shared by findPath, hasArrived and steerToward.
    */
   public static int targetX;
   public static int targetY;

   /**
    * Reads the layout save writes: team, classCode, attack, maxEnergy, maxHp, a block count, then
    * tagged blocks. energy and hp start at their maxima and only a tag 3 block lowers them.
    */
   public Unit(DataInputStream stream) throws IOException {
      this.effectTurns = -1;
      this.retargetTicks = 3;
      this.facing = 1;
      this.ready = true;
      this.team = stream.readByte();
      this.classCode = stream.readByte();
      this.attack = stream.readByte();
      this.maxEnergy = this.energy = stream.readShort();
      this.maxHp = this.hp = stream.readShort();
      short blockCount = stream.readShort();
      int savedX = 0;
      int savedY = 0;

      // tagged blocks: 0 rank, 1 phase, 2 AI mode, 3 full saved state
      while(--blockCount >= 0) {
         byte tag = stream.readByte();
         switch(tag) {
         case 0:
            this.rank = stream.readByte();
            break;
         case 1:
            this.phase = stream.readByte();
            break;
         case 2:
            this.aiMode = stream.readByte();
            break;
         case 3:
            this.energy = stream.readShort();
            this.hp = stream.readShort();
            this.ready = stream.readBoolean();
            this.attacked = stream.readBoolean();
            this.movedThisTurn = stream.readBoolean();
            this.energyGained = stream.readBoolean();
            this.effectTurns = stream.readShort();
            this.effectType = stream.readByte();
            this.phase = stream.readByte();
            this.shield = stream.readByte();
            this.rank = stream.readByte();
            this.damage = stream.readShort();
            this.experience = stream.readInt();
            this.charging = stream.readBoolean();
            this.canAct = stream.readBoolean();
            this.chargeTurns = stream.readByte();
            savedX = stream.readInt();
            savedY = stream.readInt();
         }
      }

      this.readNode(stream);
      // A saved position of exactly (0, 0) is treated as absent, so the unit keeps whatever
      // readNode placed.
      if (savedX != 0 || savedY != 0) {
         this.posX = savedX;
         this.posY = savedY;
         // The effect sprites are rebuilt whenever an effect or charge survives the reload,
         // because update and drawFrame use effect without a null check in that state.
         if (this.effectTurns > -1 || this.chargeTurns > 0) {
            Actor.getById(this.effectType).preload();
            this.loadSprite(this.effectType);
         }
      }

      super.initialized = true;
      super.active = true;
      this.applyPosition();
      // These codes are the sprite side values that targetSide returns: 4 marks team 0 and 8 marks
      // the rest.
      if (this.team == 0) {
         this.code = 4;
      } else {
         this.code = 8;
      }

      // A unit without energy can never be ready and moves at most one tile; endTurn wears its
      // shield down instead.
      if (this.maxEnergy == 0) {
         this.noEnergy = true;
      } else {
         this.noEnergy = false;
      }

      if (this.noEnergy) {
         this.ready = false;
         this.moveRange = 1;
      }

      // Each class code sets either cost, which skills read through computeCost, or range, which
      // sets their energy price through computeValue; codes not listed keep both at 0.
      switch(this.classCode) {
      case 0:
         this.cost = 5;
         break;
      case 1:
         this.range = 10;
         break;
      case 2:
         this.cost = 16;
         break;
      case 3:
         this.range = 2;
         break;
      case 4:
         this.cost = 8;
         break;
      case 5:
         this.range = 16;
         break;
      case 6:
      case 13:
      case 14:
         this.range = 20;
         break;
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      default:
         break;
      case 8:
         this.cost = 4;
      }

   }

   /**
    * Only a unit at full energy keeps pace with the new maximum. With 40 of 40 and amount 5 it
    * goes to 45 of 45; with 30 of 40 it goes to 30 of 45.
    */
   public void growEnergy(short amount) {
      if (!this.noEnergy) {
         if (this.energy == this.maxEnergy) {
            this.energy += amount;
         }

         this.maxEnergy += amount;
      }

   }

   /**
    * Adds a fifth of the maximum, rounded down: a maxHp of 53 gains 10.
    */
   public void growHp() {
      this.addMaxHp(this.maxHp / 5);
   }

   /**
    * Current hp follows only when it was full, the same rule growEnergy uses.
    */
   private void addMaxHp(int amount) {
      if (this.hp == this.maxHp) {
         this.hp += amount;
      }

      this.maxHp += amount;
   }

   /**
    * Runs once per unit at turn end and also from die, clearing every per-turn flag.
    */
   public void endTurn() {
      this.ready = true;
      if (this.damageTicks > 0) {
         this.damageTicks = 0;
         this.startSequence(this.facing);
      }

      // Decrementing comes before the -1 test, so an effect with effectTurns 2 clears on the third
      // endTurn, when the count goes from 0 to -1.
      if (this.effectTurns > -1) {
         --this.effectTurns;
      }

      // movedThisTurn stays set for as long as an effect lasts, which keeps canMove false.
      if (this.effectTurns == -1) {
         this.movedThisTurn = false;
         // Both sprites are dropped only once the charge is also over, because a charge draws
         // through the same effect fields.
         if (this.chargeTurns == 0) {
            this.effect = null;
            this.secondEffect = null;
         }
      }

      this.attacked = false;
      // Units without energy lose one shield point per turn. When it reaches 0 they are finished:
      // they die at once if no sprite of their code is on their cell, and otherwise play sequence
      // 8 and die on the next update.
      if (this.noEnergy) {
         if (this.shield > 0) {
            --this.shield;
            if (this.shield == 0 && super.active) {
               this.finished = true;
               if (!Actor.hasSprite(super.column, super.row, super.code)) {
                  this.die();
               } else {
                  this.startSequence(8);
               }
            }
         }

         this.ready = false;
      }

      if (this.chargeTurns > 0) {
         --this.chargeTurns;
      }

      // hitFlags keeps one bit per turn, with bit 0 for the current turn. applyDamage sets bit
      // 0, and this shift ages it; turns older than eight drop off. canRetreat reads the low
      // three bits.
      this.hitFlags = (byte)(this.hitFlags << 1);
      this.energyGained = false;
      this.casting = false;
      this.assisting = false;
      this.charging = false;
      this.canAct = false;
      this.ownTurn = false;
      this.selectedSkill = null;
      this.pendingTarget = null;
      this.attackTarget = null;
      this.assistTarget = null;
   }

   /**
    * Layers are drawn back to front: second effect, assist overlay, body, bars or damage number,
    * effect, skill effect, focus marker, and finally attackTarget. The return value tells the
    * caller whether the unit is still active.
    */
   public boolean drawFrame(int offsetX, int offsetY) {
      if (super.active) {
         if ((this.effectTurns > -1 || this.chargeTurns > 0) && this.secondEffect != null) {
            this.secondEffect.drawFrame(offsetX, offsetY);
         }

         if (this.assisting && this.assistTarget != null) {
            this.assistTarget.drawFrame(offsetX, offsetY);
         }

         super.drawFrame(offsetX, offsetY);
         if (Actor.showBars) {
            this.drawBars(offsetX, offsetY);
         } else if (this.damageTicks > 0) {
            // The number rises one pixel per tick as damageTicks counts down from 20 to 0.
            Actor.drawString(2, "-" + this.damage, super.posX + offsetX, super.posY + offsetY + super.frames[0][2] - (20 - this.damageTicks), 33);
         }

         if (this.effectTurns > -1 || this.chargeTurns > 0) {
            this.effect.drawFrame(offsetX, offsetY);
         }

         if (this.casting) {
            this.selectedSkill.drawEffect(offsetX, offsetY);
         }

         // A living unit that cannot act any more gets the focus marker at mid height, frame 0 for
         // team 0 and frame 1 otherwise.
         if (!this.isSelectable() && this.hp > 0) {
            Actor.focus.setFrame(this.team == 0 ? 0 : 1, 0);
            Actor.focus.drawFrame(offsetX + super.posX, offsetY + super.posY + super.frames[0][2] / 2);
         }

         // attackTarget here is the overlay that startAttack builds through moveBoth.
         if (this.assisting) {
            this.attackTarget.drawFrame(offsetX, offsetY);
         }
      }

      return super.active;
   }

   /**
    * Small 20-pixel bars under the sprite; hit points sit lowest and the energy and shield bars
    * both go 8 pixels above.
    */
   private void drawBars(int offsetX, int offsetY) {
      int x = super.posX + offsetX - 10;
      int y = super.posY + offsetY + super.frames[0][2] - 4;
      drawBar(x, y, 20, 4, 16711680, this.hp, this.maxHp);
      drawBar(x, y - 8, 20, 4, 255, this.energy, this.maxEnergy);
      drawBar(x, y - 8, 20, 4, 65280, this.shield, this.maxShield);
   }

   /**
    * topLeft draws the name and 40-pixel bars at the top left corner. Otherwise the name is
    * right-aligned and the bars sit near the bottom right, above the space the height sum
    * reserves.
    */
   public void drawHighlight(boolean topLeft) {
      int x = 5;
      int y = 2;
      if (!topLeft) {
         x = Actor.viewWidth - 10 - 40;
         y = MainCanvas.screenHeight - 4 - 4 - 3 - Actor.getAdvance(2) - 8 - 6;
         Actor.drawString(2, this.getName(), Actor.viewWidth - 5, y, 24);
      } else {
         Actor.drawString(2, this.getName(), 5, 2, 20);
      }

      y += Actor.getAdvance(2) + 2;
      drawBar(x, y, 40, 4, 16711680, this.hp, this.maxHp);
      y += 7;
      drawBar(x, y, 40, 4, 255, this.energy, this.maxEnergy);
      drawBar(x, y, 40, 4, 65280, this.shield, this.maxShield);
   }

   /**
    * A max of 0 draws nothing, so units without energy or shield show no empty frame. The fill is
    * value * width / max, rounded down: 15 of 40 in a 20-pixel bar fills 7 pixels inside an
    * outline 23 pixels wide.
    */
   public static void drawBar(int x, int y, int width, int height, int color, int value, int max) {
      if (max != 0) {
         int filled = value * width / max;
         GMIDlet.graphics.setColor(color);
         GMIDlet.graphics.drawRect(x, y, width + 3, height);
         GMIDlet.graphics.fillRect(x + 2, y + 2, filled, height - 3);
      }
   }

   /**
    * Wraps the class name to half the view width and draws one or two lines. Below it comes the
    * hit point number and bar, then the energy bar, the labelled shield bar, or just a gap. It
    * returns the y just below the block so callers can stack panels.
    */
   public int drawInfo(int x, int y) {
      int wrapWidth = (Actor.viewWidth - 8) / 2;
      String[] lines = Actor.wrapText(LoadingScreen.getText(1, this.classCode), wrapWidth, 2);
      int lineY;
      if (lines.length == 1) {
         lineY = y + Actor.getAdvance(2);
         Actor.drawString(2, lines[0], x, lineY, 3);
      } else {
         Actor.drawString(2, lines[0], x, y, 17);
         lineY = y + Actor.getAdvance(2);
         Actor.drawString(2, lines[1], x, lineY, 17);
      }

      lineY += Actor.getAdvance(2) + 3;
      Actor.drawString(0, "" + this.hp, x, lineY, 17);
      lineY += Actor.getAdvance(0);
      drawBar(x - 20, lineY, 40, 4, 16711680, this.hp, this.maxHp);
      lineY += 7;
      if (this.maxEnergy > 0) {
         drawBar(x - 20, lineY, 40, 4, 255, this.energy, this.maxEnergy);
         lineY += 7;
         Actor.drawString(0, "" + this.energy, x, lineY, 17);
      } else if (this.shield > 0) {
         drawBar(x - 20, lineY, 40, 4, 65280, this.shield, this.maxShield);
         lineY += 7;
         Actor.drawString(0, LoadingScreen.getText(2, 5) + ": " + this.shield, x, lineY, 17);
      } else {
         lineY += 7;
      }

      lineY += Actor.getAdvance(0) + 5;
      return lineY;
   }

   /**
    * A fixed height for the panel that drawInfo fills, computed from font advances rather than
    * from the text actually drawn.
    */
   public static int infoHeight() {
      return Actor.getAdvance(2) * 2 + 3 + Actor.getAdvance(0) * 2 + 8 + 6 + 5;
   }

   /**
    * Draws the marker image on every tile of reachableNodes, so it shows whichever range
    * computeRange or search produced last.
    */
   public static void paintAll(int offsetX, int offsetY) {
      for(int i = 0; i < reachableNodes.size(); ++i) {
         Node node = (Node)reachableNodes.elementAt(i);
         short col = node.x;
         short row = node.y;
         // Isometric projection: each column or row step moves 20 px across and 10 down. Column 2,
         // row 3 lands 20 px right of originX and 60 px below originY.
         GMIDlet.drawImageAt(6, Actor.originX + 20 * (row - col) + offsetX, Actor.originY + 10 * (row + col) + 10 + offsetY, 3);
      }

   }

   /**
    * Each tick: advance the animation, settle a finished cast, move the effect sprites, count down
    * the damage number, and then die or return to idle.
    */
   public void update() {
      super.update();
      // Energy is paid only here, when the cast animation ends, at the same price that getValue
      // shows.
      if (this.casting && this.selectedSkill.isAnimationDone()) {
         this.energy -= this.selectedSkill.computeValue(this.range);
         this.casting = false;
         // attacked is still set from an earlier attack this turn, so a second attack uses up
         // canAct and clears the owner's marked flag.
         if (this.attacked) {
            this.canAct = false;
            this.owner.marked = false;
         }

         this.attacked = true;
         Unit receiver;
         // countered was decided in startAttack. If it is false the target takes the skill; if it
         // is true, the receiver casts back at this unit with half of the skill's cost for this
         // class.
         if (!this.countered) {
            if (this.pendingTarget instanceof Unit) {
               ((Unit)this.pendingTarget).receiveAttack(this.selectedSkill, this);
            } else {
               ((Actor)this.pendingTarget).notifySkill(this.selectedSkill, this);
            }
         } else {
            this.assisting = true;
            this.attackTarget = this.selectedSkill.target;
            if (this.pendingTarget instanceof Unit) {
               receiver = (Unit)this.pendingTarget;
            } else {
               receiver = ((Actor)this.pendingTarget).findTarget(this.selectedSkill);
            }

            receiver.startCharge(this, this.attackTarget, this.selectedSkill.computeCost(this.classCode) / 2);
         }

         // Any skill with a positive cost for this class clears the owner's initialized and
         // splitEnabled flags, which startAttack may have set.
         if (this.selectedSkill.computeCost(this.classCode) > 0) {
            this.owner.initialized = false;
            this.owner.splitEnabled = false;
         }
      }

      if (this.effectTurns > -1 || this.chargeTurns > 0) {
         this.effect.update();
         if (this.secondEffect != null) {
            this.secondEffect.update();
         }

         // Only charge effects follow the unit; a lasting effect from receiveAttack stays where
         // loadSprite put it.
         if (this.chargeTurns > 0) {
            this.effect.posX = super.posX;
            this.effect.posY = super.posY;
            if (this.secondEffect != null) {
               this.secondEffect.posX = super.posX;
               this.secondEffect.posY = super.posY;
            }
         }
      }

      if (this.damageTicks > 0) {
         --this.damageTicks;
      }

      // finished comes from applyDamage or from endTurn's shield countdown.
      if (this.finished) {
         this.die();
      } else if (super.panelHeight == -1) {
         this.startSequence(this.facing);
      }

   }

   /**
    * Runs a tick only when no sprite of the unit's code is at its cell.
    */
   public void tryAutoAttack() {
      if (!Actor.hasSprite(super.column, super.row, super.code)) {
         this.update();
      }

   }

   /**
    * Clearing finished before endTurn stops update from calling die again; the owner is told
    * whether the unit was finished or merely removed.
    */
   public void die() {
      super.active = false;
      this.owner.removeSkill(this, this.finished);
      this.finished = false;
      this.endTurn();
      this.releaseSprite();
   }

   /**
    * Units with shield left keep their sprite loaded.
    */
   public void releaseSprite() {
      if (this.shield == 0) {
         Actor.queueUnload(super.spriteId);
      }

   }

   /**
    * A unit that was already ready gives up canAct. It deals damage equal to its rank and turns
    * toward the target, passing its position minus the target's as startAttack does.
    */
   public void applySkill(Unit other) {
      if (this.ready) {
         this.canAct = false;
      }

      this.ready = true;
      other.applyDamage(this.rank);
      this.pointTowards(super.posX - other.posX, super.posY - other.posY, 0);
      this.playSequence(6);
   }

   /**
    * Opens a cast: picks the target, records the skill's side effects, starts the cast animation,
    * and decides whether the target counters. The damage itself is applied later, in update.
    */
   public void startAttack(Actor targetActor) {
      this.pendingTarget = this.chooseMoveTarget(targetActor);
      if (targetActor != null) {
         this.pointTowards(super.posX - targetActor.posX, super.posY - targetActor.posY, 0);
      }

      // Records this unit as menuOwner while the cast runs.
      Actor.menuOwner = this;
      // acted only accumulates. After one special skill, canTargetNow refuses further
      // special ones.
      this.owner.acted |= this.selectedSkill.isBlocked();
      this.casting = true;
      // Each code sets the owner or target flag that isValidTarget later checks, and code 13 also
      // starts a charge on the target with its own effect sprite.
      switch(this.selectedSkill.code) {
      case 8:
         this.owner.initialized = true;
         break;
      case 10:
         ((Actor)this.pendingTarget).markAllDirty();
         break;
      case 11:
         this.owner.row = this.selectedSkill.level;
         break;
      case 12:
         ((Unit)this.pendingTarget).charging = true;
         break;
      case 13:
         ((Unit)this.pendingTarget).chargeTurns = this.selectedSkill.level;
         ((Unit)this.pendingTarget).loadSprite(this.selectedSkill.code);
         break;
      case 14:
         this.owner.levelCompleted = true;
         break;
      case 19:
         ((Actor)this.pendingTarget).active = true;
         break;
      case 21:
         ((Actor)this.pendingTarget).splitEnabled = true;
      }

      this.playSequence(6);
      // countered decides in update whether the target takes the hit or charges back.
      if (this.pendingTarget instanceof Unit) {
         ((Unit)this.pendingTarget).assisting = true;
         ((Unit)this.pendingTarget).attackTarget = this.selectedSkill.moveBoth(super.posX, super.posY, ((Unit)this.pendingTarget).posX, ((Unit)this.pendingTarget).posY);
         ((Unit)this.pendingTarget).assistTarget = this.selectedSkill.createOverlay();
         this.countered = ((Unit)this.pendingTarget).canAttack(this.selectedSkill);
      } else {
         this.selectedSkill.positionPrimary(super.posX, super.posY);
         this.countered = ((Actor)this.pendingTarget).canRetaliate(this.selectedSkill);
      }

   }

   /**
    * Turns this unit into the caster of a counter aimed at the attacker. Its selectedSkill, chosen
    * earlier by canAttack or rollHit, flies toward the attacker with the given power, and this
    * unit's own update resolves it.
    */
   private void startCharge(Unit attacker, Actor chargeEffect, int power) {
      this.casting = true;
      this.assisting = false;
      this.attackTarget = null;
      this.pendingTarget = attacker;
      this.playSequence(6);
      this.selectedSkill.moveTo(super.posX, super.posY, attacker.posX, attacker.posY, chargeEffect, power);
   }

   /**
    * Counters only when this unit can still act, neither its owner nor the skill is split, it is
    * not targeting itself, and the owner has a skill affordable with this unit's energy and range.
    */
   public boolean canAttack(Actor skill) {
      if (this.canMoveNow() && !this.owner.splitEnabled && !skill.splitEnabled && this.pendingTarget != this) {
         Actor[] matches = this.owner.findMatches(skill, this.energy, this.range);
         if (matches != null) {
            // For team 0 the choice goes to screen state 16 and is reported as accepted; other
            // units roll for it.
            if (this.team != 0) {
               return this.rollHit(matches, skill.hasDuration());
            } else {
               Actor.menuUnit = this;
               Actor.lastSelected.setState(16);
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Takes the chosen entry from the shared match list and clears any leftover assist overlay.
    */
   public void selectEntry(byte index) {
      this.attackTarget = null;
      this.assisting = false;
      this.selectedSkill = Actor.matchList[index];
   }

   /**
    * Lasting skills counter at a flat 70 percent. For the others, a unit at 65 of 100 energy
    * misses 35 points, 35 / 10 * 10 = 30, so its chance is 20 percent. A deficit of 50 or more
    * leaves no chance. A successful roll takes the first match.
    */
   private boolean rollHit(Actor[] matches, boolean lasting) {
      // chance drops by 10% for every 10 points of missing energy
      int chance = 50 - (this.maxEnergy - this.energy) / 10 * 10;
      if (lasting) {
         if (Actor.randomBelow(100) < 70) {
            this.selectedSkill = matches[0];
            if (this.attackTarget != null) {
               this.attackTarget.panelHeight = -1;
            }

            Actor.menuUnit = this;
            return true;
         }
      } else if (Actor.randomBelow(100) < chance) {
         this.selectedSkill = matches[0];
         if (this.attackTarget != null) {
            this.attackTarget.panelHeight = -1;
         }

         Actor.menuUnit = this;
         return true;
      }

      return false;
   }

   public void startAction() {
      // Seventy percent of the time the valid child with the highest cost wins. Since bestCost
      // starts at 0, children costing 0 are never picked and selectedSkill can end up null. Otherwise a
      // random child is tried first, then the others.
      if (Actor.randomBelow(100) < 70) {
         Actor best = null;
         byte bestCost = 0;

         for(int i = 0; i < this.owner.childCount; ++i) {
            Actor candidate;
            if ((candidate = this.owner.frontUnits[i]).active && this.isValidTarget(candidate) && candidate.computeCost(this.cost) > bestCost) {
               best = candidate;
               bestCost = candidate.computeCost(this.cost);
            }
         }

         this.selectedSkill = best;
      } else {
         byte index = (byte)Actor.randomBelow(this.owner.childCount);
         Actor candidate;
         if ((candidate = this.owner.frontUnits[index]).active && this.canTargetNow(candidate)) {
            this.selectedSkill = this.owner.frontUnits[index];
         } else {
            // Steps from the random index with wrap-around and tries each of the other children
            // once, stopping at the first active and valid one.
            for(int remaining = this.owner.childCount; --remaining > 0; ) {
               if (++index >= this.owner.childCount) {
                  index = 0;
               }

               if (this.owner.frontUnits[index].active && this.isValidTarget(this.owner.frontUnits[index])) {
                  this.selectedSkill = this.owner.frontUnits[index];
                  break;
               }
            }
         }
      }

   }

   /**
    * Prefers the valid child with the highest cost for this class among those whose extra is at
    * least minExtra; failing that, 80 percent of the time it scans the children from a random
    * index.
    */
   public void chooseNearest(int minExtra) {
      byte bestCost = 0;
      int bestIndex = -1;

      for(int i = 0; i < this.owner.childCount; ++i) {
         Actor candidate = this.owner.frontUnits[i];
         if (this.isValidTarget(candidate) && candidate.computeCost(this.classCode) > bestCost && candidate.extra >= minExtra) {
            bestCost = this.owner.frontUnits[i].computeCost(this.classCode);
            bestIndex = i;
         }
      }

      if (bestIndex != -1) {
         this.selectedSkill = this.owner.frontUnits[bestIndex];
      } else if (Actor.randomBelow(100) < 80) {
         byte index = (byte)Actor.randomBelow(this.owner.childCount);
         Actor candidate;
         if ((candidate = this.owner.frontUnits[index]).active || !this.canTargetNow(candidate)) {
            for(int remaining = this.owner.childCount; --remaining > 0; ) {
               if (++index >= this.owner.childCount) {
                  index = 0;
               }

               if (!this.owner.frontUnits[index].active && this.isValidTarget(this.owner.frontUnits[index])) {
                  this.selectedSkill = this.owner.frontUnits[index];
                  break;
               }
            }
         } else {
            this.selectedSkill = this.owner.frontUnits[index];
         }
      }

   }

   private boolean isValidTarget(Actor candidate) {
      // Each excluded code is one whose flag startAttack sets, so a skill already in force is not
      // picked again: 19 while playerTeam is active, 8 while the owner is charged, 21 while
      // playerTeam is guarded, 11 while the owner's row is positive.
      if (this.canTargetNow(candidate) && (!Actor.playerTeam.active || candidate.code != 19) && (!this.owner.initialized || candidate.code != 8) && (!Actor.playerTeam.splitEnabled || candidate.code != 21) && (this.owner.row <= 0 || candidate.code != 11)) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isIdle() {
      return !this.casting && !this.countered;
   }

   /**
    * Called every tick while moving. Being less than 3 pixels from the waypoint on both axes
    * counts as reached, and the next node in pathNodes becomes the target. After the last node the
    * unit stops, faces idle and is marked moved; a second move in one turn uses up canAct.
    */
   public boolean hasArrived() {
      if (super.posX <= targetX - 3 || super.posX >= targetX + 3 || super.posY <= targetY - 3 || super.posY >= targetY + 3) {
         this.steerToward();
         return false;
      } else if (++pathStep < pathNodes.size()) {
         targetX = Actor.screenX(((Node)pathNodes.elementAt(pathStep)).x, ((Node)pathNodes.elementAt(pathStep)).y);
         targetY = Actor.screenY(((Node)pathNodes.elementAt(pathStep)).x, ((Node)pathNodes.elementAt(pathStep)).y);
         this.steerToward();
         return false;
      } else {
         this.setVelocity(0, 0);
         this.startSequence(super.panelHeight % 2);
         if (this.movedThisTurn) {
            this.canAct = false;
         }

         this.movedThisTurn = true;
         return true;
      }
   }

   /**
    * The step is the offset divided by the number of 3-pixel steps. With dx 30 and dy 40 the
    * distance is 50 and there are 16 steps, so the step is (1, 2). Under 3 pixels there are no
    * steps and the step is zeroed, which avoids dividing by zero.
    */
   private void steerToward() {
      int dx = targetX - super.posX;
      int dy = targetY - super.posY;
      int steps = isqrt(dx * dx + dy * dy) / 3;
      if (steps == 0) {
         super.dY = 0;
         super.viewX = 0;
      } else {
         super.viewX = dx / steps;
         super.dY = dy / steps;
      }

      // Passed negated because pointTowards takes the unit's position minus the target's, as in
      // startAttack.
      this.pointTowards(-super.viewX, -super.dY, 2);
   }

   // integer square root, bit by bit; -1 for negative input
   public static int isqrt(int value) {
      // Examples: 10 builds root 3, since 9 <= 10 but 16 is not, and returns 3; 16 returns 4 early
      // once the square matches exactly.
      if (value < 0) {
         return -1;
      } else if (value == 0) {
         return 0;
      } else {
         int bit = value <= 2 ? 2 : 32768;
         int root = 0;

         for(; bit != 0; bit >>= 1) {
            int square;
            if ((square = (root + bit) * (root + bit)) <= value) {
               root += bit;
            }

            if (square == value) {
               return root;
            }
         }

         return root;
      }
   }

   /**
    * Also serves as the tile budget for findPath. Attack 5 gives 10 while charging and 5 - 2 = 3
    * while a charge effect lasts, plus 1 when the owner can recover.
    */
   public int attackPower() {
      return this.attack + (this.charging ? this.attack : 0) - (this.chargeTurns > 0 ? this.attack / 2 : 0) + (this.owner.canRecover ? 1 : 0);
   }

   public String getName() {
      return LoadingScreen.getText(1, this.classCode);
   }

   /**
    * The skill's name sits at twice its code in text table 0; with no skill the name is empty.
    */
   public String getTargetName() {
      return this.selectedSkill != null ? LoadingScreen.getText(0, this.selectedSkill.code * 2) : "";
   }

   /**
    * The energy that the current skill costs this unit, as update pays it. The attack popup
    * shows it.
    */
   public short getValue() {
      return this.selectedSkill != null ? this.selectedSkill.computeValue(this.range) : 0;
   }

   /**
    * Follows the same rule as chooseMoveTarget, using the codes from the constructor: 4 for team
    * 0, 8 otherwise.
    */
   private byte targetSide() {
      if (this.selectedSkill.splitEnabled) {
         if (this.team == 0) {
            return 4;
         }

         return 8;
      } else {
         if (this.team != 0) {
            return 4;
         }

         return 8;
      }
   }

   /**
    * The unit targets itself when the skill has a positive cost and the owner is split or busy.
    * Otherwise it targets the side's unit matching targetActor, or the whole side when no actor is
    * given. ownTurn, set here, makes receiveAttack add full base damage.
    */
   private Object chooseMoveTarget(Actor targetActor) {
      Actor side;
      // Guarded skills target the unit's own side; otherwise team picks the side.
      if (this.selectedSkill.splitEnabled) {
         side = this.owner;
      } else if (this.team == 0) {
         side = Actor.enemyTeam;
      } else {
         side = Actor.playerTeam;
      }

      boolean busy = this.owner.isBusy();
      if (this.owner.active && !busy) {
         this.ownTurn = true;
      } else {
         this.ownTurn = false;
      }

      return this.selectedSkill.cost > 0 && (this.owner.splitEnabled || busy) ? this : (targetActor != null ? side.findUnit(targetActor) : side);
   }

   /**
    * A moved unit may move again only while it still has canAct and carries no effect; a unit in
    * phase 3 never moves.
    */
   public boolean canMove() {
      return !this.movedThisTurn || this.canAct && this.effectTurns == -1 ? this.phase != 3 : false;
   }

   /**
    * True when at least one of the owner's children costs no more energy than this unit has, at
    * this unit's range.
    */
   private boolean hasAffordableTarget() {
      for(int i = 0; i < this.owner.childCount; ++i) {
         if (this.owner.frontUnits[i].computeValue(this.range) <= this.energy) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when the unit is not ready, or when it has canAct but no energy.
    */
   public boolean usesWeapon() {
      if (this.ready && (!this.canAct || !this.noEnergy)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * After attacking, a unit may act again only with canAct left or while its owner is marked.
    */
   private boolean canMoveNow() {
      if (this.attacked && !this.canAct && !this.owner.marked) {
         return false;
      } else {
         return true;
      }
   }

   public boolean canUseSkill() {
      if (this.canMoveNow() && this.owner.childCount > 0 && this.hasAffordableTarget()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Refuses a candidate the unit cannot afford, one it cannot act on after attacking, or a
    * blocked skill once the owner has already used one.
    */
   public boolean canTargetNow(Actor candidate) {
      if (this.attacked && !this.canAct && !this.owner.marked || candidate.computeValue(this.range) > this.energy || candidate.isBlocked() && this.owner.acted) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * resetMove sets energyGained, so a unit that rested is unselectable for the rest of the turn;
    * a unit at 0 hp never is.
    */
   public boolean isSelectable() {
      if (!this.canMove() && !this.canUseSkill() && !this.usesWeapon() || this.energyGained) {
         return false;
      } else {
         return this.hp > 0;
      }
   }

   public boolean canReach(Actor skill) {
      return this.canMoveNow() && this.owner.findMatches(skill, this.energy, this.range) != null;
   }

   public boolean canRetreat() {
      return (this.hitFlags & 7) == 7;
   }

   /**
    * Clears the counter flag, which lets isIdle report true once the cast is also over.
    */
   public void dismiss() {
      this.countered = false;
   }

   /**
    * Tests whether the actor's tile is in the current reachableNodes.
    */
   public static boolean canMoveTo(Actor actor) {
      for(int i = 0; i < reachableNodes.size(); ++i) {
         if (((Node)reachableNodes.elementAt(i)).matches(actor.column, actor.row)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Sequences come in facing pairs, with 0 and 1 as the idle pair, and the argument is an offset.
    * A unit at index 7 drops to facing 1 and plays 1 + 6 = 7. facing keeps it for later
    * restarts.
    */
   private void playSequence(int sequence) {
      if (super.panelHeight != -1) {
         if (super.panelHeight > 1) {
            super.panelHeight %= 2;
         }

         this.facing = super.panelHeight;
         this.startSequence(super.panelHeight + sequence);
      } else {
         this.facing = 1;
         this.startSequence(sequence);
      }

   }

   /**
    * Clears Actor.queue before applying damage. Hit points stop at 0, which finishes the unit and
    * plays sequence 0; any other hit plays sequence 4.
    */
   private void applyDamage(short amount) {
      Actor.queue.removeAllElements();
      this.damage = amount;
      this.hp -= amount;
      hitFlags |= 1;
      if (amount > 0) {
         // damageTicks drives the floating damage number for 20 ticks; zero damage shows none.
         this.damageTicks = 20;
      }

      if (this.hp <= 0) {
         this.hp = 0;
         this.finished = true;
         this.playSequence(0);
      } else {
         this.playSequence(4);
      }

   }

   /**
    * For base damage 10: +5 if the attacker's owner is ready, +10 if it is initialized or this
    * unit holds ownTurn, and +5 if its row is positive, so the total is at most 30.
    */
   public void receiveAttack(Actor skill, Unit attacker) {
      short baseDamage;
      // Skill code 18 against an owner with levelCompleted deals no damage at all; it only
      // re-enables the screen.
      if (skill.code == 18 && this.owner.levelCompleted) {
         Actor.lastSelected.defeatSide(true);
      } else {
         baseDamage = skill.computeCost(attacker.cost);
         this.damage = baseDamage;
         if (attacker.owner.ready) {
            this.damage += baseDamage / 2;
         }

         if (attacker.owner.initialized || this.ownTurn) {
            this.damage += baseDamage;
         }

         if (attacker.owner.row > 0) {
            this.damage += baseDamage / 2;
         }

         this.countered = false;
         this.assisting = false;
         // A lasting skill keeps the unit under effect for level turns and loads the sprite of the
         // attacker's current skill; other skills of kind two are consumed on use.
         if (skill.hasDuration()) {
            this.effectTurns = skill.level;
            this.movedThisTurn = true;
            this.loadSprite(attacker.selectedSkill.code);
         } else if (skill.isKindTwo()) {
            skill.consume();
         }

         this.attackTarget = null;
         this.applyDamage(this.damage);
      }

   }

   /**
    * The type is kept in effectType so that save and the constructor can rebuild the sprite. A
    * second copy playing sequence 5 is made only for split node types.
    */
   private void loadSprite(byte type) {
      this.effectType = type;
      this.effect = new Actor(Actor.allNodes[type].primary);
      this.effect.startSequence(2);
      this.effect.posX = super.posX;
      this.effect.posY = super.posY;
      this.effect.active = true;
      if (Actor.allNodes[type].splitEnabled) {
         this.secondEffect = new Actor(this.effect);
         this.secondEffect.startSequence(5);
      }

   }

   public boolean hasEffect() {
      if (this.effectTurns <= -1 && this.chargeTurns <= 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Rest restores energy only if the unit has not attacked this turn. With maxEnergy 50, 12800 /
    * 100 = 128, times 14 is 1792, shifted down by 8 gives 7, capped at the maximum. energyGained
    * is set either way.
    */
   public void resetMove() {
      if (!this.attacked) {
         // restores 14% of max energy, in 8.8 fixed point
         this.energy += (this.maxEnergy << 8) / 100 * 14 >> 8;
         if (this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
         }
      }

      this.energyGained = true;
   }

   /**
    * Counts sprites of the given type within the unit's move range; the range is computed with
    * type 2 as the blocking sprite.
    */
   public int countActive(int spriteType) {
      Actor.queue.removeAllElements();
      this.computeRange(this.moveRange, 2);
      queueSpritesInRange(spriteType);
      return Actor.queue.size();
   }

   /**
    * Counts target-side units within the skill's reach, after dropping tiles that fail the line
    * check. Iterating backwards keeps the remaining indices valid while elements are removed.
    */
   public int countAttackers() {
      byte side = this.targetSide();
      byte reach = this.selectedSkill.extra;
      Actor.queue.removeAllElements();
      this.computeRange(reach, 2);

      for(int i = reachableNodes.size() - 1; i >= 0; --i) {
         if (!lineClear(this, (Node)reachableNodes.elementAt(i))) {
            reachableNodes.removeElementAt(i);
         }
      }

      queueSpritesInRange(side);
      return Actor.queue.size();
   }

   // Bresenham line from the actor to the node, checking every 9th step
   private static boolean lineClear(Actor actor, Node node) {
      int x0 = actor.posX;
      int y0 = actor.posY;
      int x1 = Actor.screenX(node.x, node.y);
      int y1 = Actor.screenY(node.x, node.y);
      boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
      int swap;
      if (steep) {
         swap = x0;
         x0 = y0;
         y0 = swap;
         swap = x1;
         x1 = y1;
         y1 = swap;
      }

      if (x0 > x1) {
         swap = x0;
         x0 = x1;
         x1 = swap;
         swap = y0;
         y0 = y1;
         y1 = swap;
      }

      int dx = x1 - x0;
      int dy = Math.abs(y1 - y0);
      int error = -(dx + 1) / 2;
      int y = y0;
      int yStep;
      if (y0 < y1) {
         yStep = 1;
      } else {
         yStep = -1;
      }

      for(int x = x0; x <= x1; ++x) {
         if ((x - x0) % 9 == 0) {
            if (steep) {
               if (!isReachable(y, x)) {
                  return false;
               }
            } else if (!isReachable(x, y)) {
               return false;
            }
         }

         error += dy;
         if (error >= 0) {
            y += yStep;
            error -= dx;
         }
      }

      return true;
   }

   /**
    * Converts a screen point to its tile and looks for it in reachableNodes.
    */
   private static boolean isReachable(int x, int y) {
      short col = Actor.toColumn(x, y);
      short row = Actor.toRow(x, y);

      for(int i = 0; i < reachableNodes.size(); ++i) {
         if (((Node)reachableNodes.elementAt(i)).matches(col, row)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Clears reachableNodes, refreshes the view around the unit, and walks a grid of candidate
    * points 20 pixels across and 10 down per step. It keeps the points inside the map bounds whose
    * Manhattan distance from the grid centre is at most radius. With radius 1 these are (1,1),
    * (0,2), (1,2), (2,2) and (1,3), a five-tile diamond. The final search keeps only tiles
    * connected to the unit.
    */
   public void computeRange(int radius, int spriteType) {
      reachableNodes.removeAllElements();
      boolean checkTiles;
      // Type 14 also refuses tiles whose map flag has bit 0 set and uses a wider redraw.
      if (checkTiles = spriteType == 14) {
         Actor.lastSelected.redraw(super.posX, super.posY, Math.abs(Actor.centerX - radius * 20) + 40, Math.abs(Actor.marginY - radius * 10) + 20);
      } else {
         Actor.lastSelected.refreshView(Math.abs(Actor.centerX - radius * 20) + 20, Math.abs(Actor.marginY - radius * 10) + 10);
      }

      int span = radius * 2;
      int startX = super.posX - span * 20;
      int startY = super.posY;
      int x = startX;
      int y = startY;

      for(int line = 0; line <= span + 1; ++line) {
         for(int step = 0; step <= span; ++step) {
            if (manhattan(radius, radius + 1, step, line) <= radius && x > 0 && x < Actor.map.index && y > 60 && y < Actor.map.anchor) {
               short tileColumn = Actor.toColumn(x, y);
               short tileRow = Actor.toRow(x, y);
               if (checkTiles) {
                  if ((Actor.map.tileFlagAt(x, y) & 1) == 0 && !Actor.hasSprite(tileColumn, tileRow, spriteType)) {
                     reachableNodes.addElement(new Node(tileColumn, tileRow, 0, null));
                  }
               } else if (!Actor.hasSprite(tileColumn, tileRow, spriteType)) {
                  reachableNodes.addElement(new Node(tileColumn, tileRow, 0, null));
               }
            }

            x += 20;
            y -= 10;
         }

         x = startX + Math.abs(line) * 20;
         y = startY + Math.abs(line) * 10;
      }

      if (checkTiles) {
         Actor.lastSelected.refreshView(40, 40);
      }

      this.search((short)-1, (short)-1, radius);
   }

   /**
    * Appends to Actor.queue without clearing it; each caller clears the queue first.
    */
   public static void queueSpritesInRange(int spriteType) {
      for(int i = reachableNodes.size() - 1; i >= 0; --i) {
         Node node = (Node)reachableNodes.elementAt(i);
         Actor sprite;
         if ((sprite = Actor.findSprite(node.x, node.y, spriteType)) != null) {
            Actor.queue.addElement(sprite);
         }
      }

   }

   public static int manhattan(int x0, int y0, int x1, int y1) {
      return Math.abs(x0 - x1) + Math.abs(y0 - y1);
   }

   /**
    * Routes to the tile under a screen point, using attackPower as the tile budget; a path of one
    * node, the start itself, leaves the unit where it is.
    */
   public void findPath(int x, int y) {
      short col = Actor.toColumn(x, y);
      short row = Actor.toRow(x, y);
      this.search(col, row, this.attackPower());
      if (pathNodes.size() > 1) {
         pathStep = 1;
         targetX = Actor.screenX(((Node)pathNodes.elementAt(pathStep)).x, ((Node)pathNodes.elementAt(pathStep)).y);
         targetY = Actor.screenY(((Node)pathNodes.elementAt(pathStep)).x, ((Node)pathNodes.elementAt(pathStep)).y);
         this.steerToward();
      }

   }

   /**
    * Returns the path length including the start tile: 0 when the goal cannot be reached and 1
    * when it is the unit's own tile.
    */
   public int findPathTo(short col, short row) {
      this.search(col, row, this.attackPower());
      if (pathNodes.size() > 1) {
         pathStep = 1;
         targetX = Actor.screenX(((Node)pathNodes.elementAt(pathStep)).x, ((Node)pathNodes.elementAt(pathStep)).y);
         targetY = Actor.screenY(((Node)pathNodes.elementAt(pathStep)).x, ((Node)pathNodes.elementAt(pathStep)).y);
         this.steerToward();
      }

      return pathNodes.size();
   }

   // Searches the reachable nodes from the unit's tile; (-1, -1) as goal floods the whole range
   private int search(short col, short row, int movePoints) {
      short startCol = Actor.toColumn(super.posX, super.posY);
      short startRow = Actor.toRow(super.posX, super.posY);
      Vector open = new Vector();
      Vector closed = new Vector();
      pathNodes.removeAllElements();
      Node goal = new Node(col, row, 0, null);
      open.addElement(new Node(startCol, startRow, 0, null));

      while(open.size() > 0) {
         Node current = (Node)open.firstElement();
         open.removeElementAt(0);
         if (!current.equals(goal)) {
            for(int dx = -1; dx < 2; ++dx) {
               for(int dy = -1; dy < 2; ++dy) {
                  if ((dx != 0 || dy != 0) && Math.abs(dx) != Math.abs(dy)) {
                     Node neighbor = makeNeighbor(current.x + dx, current.y + dy, current, movePoints);
                     if (neighbor != null) {
                        int found;
                        if ((found = open.indexOf(neighbor)) >= 0) {
                           open.elementAt(found);
                        } else if ((found = closed.indexOf(neighbor)) >= 0) {
                           closed.elementAt(found);
                        } else {
                           open.removeElement(null);
                           closed.removeElement(null);
                           insertSorted(open, neighbor);
                        }
                     }
                  }
               }
            }

            closed.addElement(current);
         } else {
            for(; current != null; current = current.parent) {
               pathNodes.insertElementAt(current, 0);
            }
            break;
         }
      }

      if (col == -1 && row == -1) {
         reachableNodes = closed;
      }

      return pathNodes.size();
   }

   /**
    * Inserts before the first node with a higher level, so nodes of equal level keep their arrival
    * order.
    */
   private static void insertSorted(Vector nodes, Node node) {
      for(int i = 0; i < nodes.size(); ++i) {
         if (((Node)nodes.elementAt(i)).level > node.level) {
            nodes.insertElementAt(node, i);
            return;
         }
      }

      nodes.addElement(node);
   }

   /**
    * Only tiles already in reachableNodes become neighbours, and none once from.cost + 1 would
    * exceed the budget.
    */
   private static Node makeNeighbor(int col, int row, Node from, int maxSteps) {
      for(int i = 0; i < reachableNodes.size(); ++i) {
         if (((Node)reachableNodes.elementAt(i)).matches(col, row)) {
            if (from.cost + 1 > maxSteps) {
               return null;
            }

            return new Node(col, row, 1, from);
         }
      }

      return null;
   }

   /**
    * Draws the detail box with title, name and attack power. The unit's sprite is drawn centred by
    * passing an offset equal to the target point minus its own position.
    */
   public void drawDetails(int height) {
      Actor.drawBox(2, 3, Actor.viewWidth - 4, height);
      Actor.drawString(2, LoadingScreen.getText(2, 20), Actor.centerX, 8, 17);
      int nameY = 8 + (Actor.getAdvance(2) + 8);
      Actor.drawString(0, this.getName(), Actor.centerX, nameY, 3);
      int lineHeight = Actor.getAdvance(0);
      int textY = 3 + height - lineHeight * 2;
      this.drawFrame(MainCanvas.screenWidth / 2 - super.posX, textY - lineHeight - super.posY);
      Actor.drawString(0, LoadingScreen.getText(2, 18) + ": " + this.attackPower() + " " + LoadingScreen.getText(2, 27), MainCanvas.screenWidth / 2, textY, 17);
   }

   /**
    * Writes exactly what the constructor reads: four blocks tagged 0 to 3. Block 3 repeats rank
    * and phase, so on reload they override blocks 0 and 1. The sprite id and zero short follow for
    * readNode.
    */
   public void save(DataOutputStream stream) {
      try {
         stream.writeByte(this.team);
         stream.writeByte(this.classCode);
         // write takes the low byte of its int argument, matching readByte on load.
         stream.write(this.attack);
         stream.writeShort(this.maxEnergy);
         stream.writeShort(this.maxHp);
         stream.writeShort(4);
         stream.writeByte(0);
         stream.writeByte(this.rank);
         stream.writeByte(1);
         stream.writeByte(this.phase);
         stream.writeByte(2);
         stream.writeByte(this.aiMode);
         stream.writeByte(3);
         stream.writeShort(this.energy);
         stream.writeShort(this.hp);
         stream.writeBoolean(this.ready);
         stream.writeBoolean(this.attacked);
         stream.writeBoolean(this.movedThisTurn);
         stream.writeBoolean(this.energyGained);
         stream.writeShort(this.effectTurns);
         stream.writeByte(this.effectType);
         stream.writeByte(this.phase);
         stream.writeByte(this.shield);
         stream.writeByte(this.rank);
         stream.writeShort(this.damage);
         stream.writeInt(this.experience);
         stream.writeBoolean(this.charging);
         stream.writeBoolean(this.canAct);
         stream.writeByte(this.chargeTurns);
         stream.writeInt(super.posX);
         stream.writeInt(super.posY);
         stream.writeByte(super.spriteId);
         stream.writeShort(0);
      } catch (Throwable thrown) {
         throw sneakyRethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
