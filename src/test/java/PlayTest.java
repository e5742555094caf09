import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game session jobs on the first level, played by keys through GMIDlet's canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@Before
	public void firstLevel() {
		Phone.start();
		Phone.quit();
		Phone.playLevel(0);
		// the enemy's choices come from this seed, so the fight below goes the same way each run
		Actor.random = new Random(1);
	}

	/** Moves the selected unit three cells up the map and waits for the menu. */
	private static void moveUp() {
		Phone.moveUp();
		Phone.until(() -> Actor.state == 5);
	}

	@Test
	public void a_strikeHurtsTheEnemyThatFightsBackAndTheRoundEnds() {
		Unit first = Actor.playerTeam.getChild(0);
		moveUp();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Done hands over to the enemy, which walks up and strikes
		Phone.until(() -> Actor.state == 5 && MainCanvas.page.selectedUnit != first);
		assertTrue(first.hp < first.maxHp);
		Unit enemy = Actor.enemyTeam.getChild(0);
		int hp = enemy.hp;
		moveUp();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(10, Actor.state);
		Phone.press(Phone.FIRE);
		Phone.until(() -> enemy.hp < hp);
		Phone.until(() -> Actor.state == 19);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Actor.state == 5);
		assertEquals(1, MainCanvas.page.moves);
		assertEquals(2, Actor.playerTeam.unitCount);
		// the view keeps the screen's height over the round
		assertEquals(MainCanvas.screenHeight, Actor.viewHeight);
	}

	/** Heal is a special skill: its target cursor offers the player's own units, and the wounded Knight gets hp back. */
	@Test
	public void c_healGivesTheWoundedKnightHpBack() {
		Unit knight = Actor.playerTeam.getChild(0);
		moveUp();
		Phone.order(2);
		Phone.until(() -> Actor.state == 5 && MainCanvas.page.selectedUnit != knight);
		int hp = knight.hp;
		assertTrue(hp < knight.maxHp);
		// the Archer follows the Knight up, then Skills and Heal, the first entry
		moveUp();
		Phone.order(0);
		Phone.press(Phone.FIRE);
		assertEquals(12, Actor.state);
		while (MainCanvas.page.browsedUnit != knight)
			Phone.press('0');
		Phone.press(Phone.FIRE);
		Phone.until(() -> knight.hp > hp);
	}

	/** The skill panel follows the entry that UP and DOWN select; a game ended before left its art loaded. */
	@Test
	public void b_theSkillPanelShowsTheSkillThatDownSelects() {
		Phone.press(Phone.FIRE);
		Phone.until(() -> Actor.state == 6);
		int[] first = Phone.screen();
		Phone.press(Phone.DOWN);
		assertEquals(1, MainCanvas.page.menuIndex);
		assertFalse(java.util.Arrays.equals(first, Phone.screen()));
		Phone.press(Phone.UP);
		assertArrayEquals(first, Phone.screen());
	}
}
