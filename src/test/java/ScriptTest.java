import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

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
		while (Actor.levelNumber < step) {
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
		assertSame(Actor.getById((byte) 14), Actor.attackerUnit.target);
		Phone.until(() -> playerHp() < hp);
	}

	/** In a new campaign, #56* wins each level before this one; FIRE goes on through their messages and results. */
	private static void campaignUntil(int level, int state) {
		Phone.newCampaignWithoutTutorial();
		while (MainCanvas.levelIndex < level || Actor.state != state) {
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

	@Test
	public void e_theLastLevelsEnemySkillsScrollWithUpAndDown() {
		campaignUntil(3, 33);
		int[] top = Phone.screen();
		Phone.press(Phone.DOWN);
		assertFalse(java.util.Arrays.equals(top, Phone.screen()));
		Phone.press(Phone.UP);
		assertArrayEquals(top, Phone.screen());
	}

	/**
	 * On the second level the enemy's Arrow meets the Shield that the campaign's first level gave:
	 * the counter list opens, and the Shield chosen there sends back half the Arrow's power to the
	 * attacker, costs the defender its energy, and keeps the defender's hp.
	 */
	@Test
	public void f_theCounterChosenFromTheListMeetsTheEnemysArrow() {
		campaignUntil(1, 5);
		long end = System.currentTimeMillis() + 60000;
		while (Actor.state != 16) {
			assertTrue("no counter list", System.currentTimeMillis() < end);
			if (Actor.state == 5)
				Phone.order(2);
			Phone.pause(100);
		}
		Unit defender = Actor.menuUnit, attacker = Actor.attackerUnit;
		assertEquals(5, attacker.target.code);
		int hp = defender.hp, energy = defender.energy, attackerHp = attacker.hp;
		// Shield, the list's first entry
		Phone.press(Phone.FIRE);
		Phone.until(() -> attacker.hp < attackerHp);
		assertEquals(attackerHp - 3, attacker.hp);
		assertEquals(energy - 3, defender.energy);
		assertEquals(hp, defender.hp);
	}
}
