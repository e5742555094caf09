import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level data's scripts, tutorial, victory mode and last round, played by keys through GMIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	@Before
	public void menu() {
		Phone.start();
		Phone.quit();
		Actor.random = new Random(1);
	}

	/** The message on screen, its wrapped lines joined again. */
	private static String shown() {
		Phone.until(() -> Actor.state == 1 && MainCanvas.page.messageLines != null);
		return String.join(" ", MainCanvas.page.messageLines);
	}

	/** Reads the tutorial's hints with FIRE until it reaches this step. */
	private static void hintsUntil(int step) {
		while (Actor.tutorialStep < step) {
			shown();
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void a_theFirstLevelShowsItsStartMessageAndAWinPlaysItsWinScript() {
		Phone.newCampaign();
		Phone.press(Phone.FIRE);
		assertEquals(LoadingScreen.getText(6, 0), shown());
		Phone.press(Phone.FIRE);
		Phone.keys("#56*");
		Phone.press(Phone.FIRE);
		Phone.until(() -> Actor.state == 25);
		assertTrue(MainCanvas.page.ready);
		Phone.press(Phone.FIRE);
		assertEquals(LoadingScreen.getText(5, 10), shown());
		Actor won = MainCanvas.page;
		Phone.press(Phone.FIRE);
		Phone.until(() -> MainCanvas.page != won && MainCanvas.page != null && Actor.state == 33);
		assertEquals(1, MainCanvas.levelIndex);
	}

	@Test
	public void b_theTutorialRunsByKeysToItsEnd() {
		Phone.newCampaign();
		Phone.press(Phone.FIRE);
		hintsUntil(34);
		assertTrue(Actor.tutorial);
		// Skills, Strike, the Goblin next to the Knight: the menu opens again, step 35
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		hintsUntil(38);
		// Done: the enemy moves, then the Archer's menu opens, step 39
		Phone.order(2);
		hintsUntil(40);
		Unit archer = MainCanvas.page.selectedUnit;
		assertEquals(1, archer.classCode);
		// Skills, Heal, a friendly unit: the menu opens again, step 41
		int hp = playerHp();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(12, Actor.state);
		Phone.press(Phone.FIRE);
		hintsUntil(43);
		assertFalse(Actor.tutorial);
		assertTrue(archer.energy < archer.maxEnergy);
		assertTrue(playerHp() > hp);
	}

	@Test
	public void c_theSecondLevelIsWonOnItsGoalCell() {
		Phone.playLevel(1);
		assertEquals(1, MainCanvas.page.hitCount);
		Phone.moveUp();
		Phone.until(() -> Actor.state == 25);
		assertTrue(MainCanvas.page.ready);
		assertEquals(2, Actor.enemyTeam.unitCount);
	}

	private static int playerHp() {
		int hp = 0;
		for (int i = 0; i < Actor.playerTeam.unitCount; i++)
			hp += Actor.playerTeam.getChild(i).hp;
		return hp;
	}

	@Test
	public void d_roundTenOfTheLastLevelIsTheDragonsScriptedTurn() {
		Phone.playLevel(3);
		MainCanvas.page.moves = 9;
		while (Actor.state != 19) {
			if (Actor.state == 5)
				Phone.order(2);
			Phone.pause(100);
		}
		int hp = playerHp();
		Phone.press(Phone.FIRE);
		// the Dragon casts skill 14, which the script hands it, before the round's other turns
		Phone.until(() -> Actor.state == 18);
		assertEquals(7, Actor.attackerUnit.classCode);
		assertSame(Actor.getById((byte) 14), Actor.attackerUnit.selectedSkill);
		Phone.until(() -> playerHp() < hp);
	}

	/** Starts a new campaign and wins each level before this one with #56*, with FIRE through their messages and results, up to this level's enemy skills. */
	private static void campaignUntil(int level) {
		Phone.newCampaignWithoutTutorial();
		while (MainCanvas.levelIndex < level || Actor.state != 33) {
			if (MainCanvas.page != null && Phone.canvas.loopState == 5 && !MainCanvas.page.active) {
				if (Actor.state == 5)
					Phone.keys("#56*");
				else if (Actor.state == 1 || Actor.state == 25 || Actor.state == 32 || Actor.state == 33)
					Phone.press(Phone.FIRE);
			}
			Phone.pause(100);
		}
		Phone.until(() -> !MainCanvas.page.active);
	}

	/** Plays on until the condition holds: Done at each unit menu, FIRE on each message and, with counter, on each counter list. */
	private static void playUntil(boolean counter, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("stuck at step " + Actor.tutorialStep + " in state " + Actor.state, System.currentTimeMillis() < end);
			// a tutorial hook may open a message right after the unit menu: act on a state that holds
			int state = Actor.state;
			Phone.pause(300);
			if (state != Actor.state)
				continue;
			if (state == 5)
				Phone.order(2);
			else if (state == 1 && MainCanvas.page.messageLines != null || counter && state == 16)
				Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void e_theLastLevelsEnemySkillsScrollWithUpAndDown() {
		campaignUntil(3);
		int[] top = Phone.screen();
		Phone.press(Phone.DOWN);
		assertFalse(java.util.Arrays.equals(top, Phone.screen()));
		Phone.press(Phone.UP);
		assertArrayEquals(top, Phone.screen());
	}

	/** Reads the third level's start hints; the tutorial goes on at step 56. */
	private static void thirdLevel() {
		campaignUntil(2);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Actor.tutorial);
		hintsUntil(56);
	}

	/**
	 * On the third level an enemy's Fire or Lightning meets the Shield that the campaign's first
	 * level gave: the counter list opens, and the Shield chosen there takes the hit, sends half the
	 * skill's power back to the attacker and costs the defender its energy.
	 */
	@Test
	public void f_theCounterChosenFromTheListMeetsTheEnemysSkill() {
		thirdLevel();
		Actor.tutorial = false;
		playUntil(false, () -> Actor.state == 16);
		Unit defender = Actor.menuUnit, attacker = Actor.attackerUnit;
		int hp = defender.hp, energy = defender.energy, attackerHp = attacker.hp;
		// Shield, the list's first entry
		Phone.press(Phone.FIRE);
		Phone.until(() -> attacker.hp < attackerHp);
		assertEquals(energy - 3, defender.energy);
		assertEquals(hp, defender.hp);
	}

	/** The second level turns on tutorial part 2 after its rule; the enemy's turn and the next unit menu lead it to its end. */
	@Test
	public void g_theSecondLevelPlaysTutorialPartTwo() {
		campaignUntil(1);
		Phone.press(Phone.FIRE);
		assertEquals(LoadingScreen.getText(5, 12), shown());
		Phone.press(Phone.FIRE);
		assertEquals(LoadingScreen.getText(6, 33), shown());
		assertTrue(Actor.tutorial);
		assertEquals(44, Actor.tutorialStep);
		playUntil(true, () -> !Actor.tutorial);
		assertEquals(50, Actor.tutorialStep);
	}

	/** Tutorial part 3 on the third level: the enemy casts Lightning twice, and the counter list at step 60 plays the option-9 script, which ends it. */
	@Test
	public void h_theThirdLevelPlaysTutorialPartThree() {
		thirdLevel();
		playUntil(true, () -> !Actor.tutorial);
		assertEquals(62, Actor.tutorialStep);
	}
}
