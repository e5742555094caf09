/*
 * Drives one shared emulated game by key presses, checking the start, each main-menu entry, the
 * save record and campaign play. The tests run in name order against static state that carries
 * over between them. The first test must see the loading screen before any other test leaves it,
 * and tests reset the fields they change in finally blocks. Pages are reached by entry actionId
 * with Phone.choose and waited for by page index with Phone.on, so no step depends on fixed
 * delays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the menu and the save jobs, driven through GMIDlet's canvas as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() {
		// Phone.start launches the emulator only on its first call, so this class and the other
		// test classes share one canvas.
		Phone.start();
	}

	@Test
	public void a_startLoadsThenAsksForSoundThenShowsMainMenu() {
		MainCanvas canvas = Phone.canvas;
		assertTrue(canvas instanceof LoadingScreen);
		assertTrue(Phone.shown());
		assertEquals(100, LoadingScreen.progress);
		assertEquals(4, LoadingScreen.levelCount);
		assertEquals(-1, canvas.state);
		assertNotNull(MainCanvas.strings);
		// FIRE leaves the loading screen for page 12, and FIRE there switches sound on, which flag
		// 3 then reads as 1.
		Phone.key(Phone.FIRE);
		Phone.on(12);
		Phone.key(Phone.FIRE);
		Phone.until(() -> Phone.page() == canvas.mainMenu);
		assertEquals(4, Phone.page().index);
		assertEquals(1, MainCanvas.isFlagSet(3));
	}

	@Test
	public void b_playOffersNewCampaignQuickGameAndLevelSelect() {
		Phone.mainMenu();
		Phone.choose(12);
		Phone.on(21);
		Phone.choose(104);
		Phone.on(22);
		// Level select has one entry per level up to the last selectable one plus one more; a last
		// selectable level of 2 gives 3 + 1 = 4 entries.
		assertEquals(LoadingScreen.lastSelectableLevel() + 1, Phone.page().items.size());
		Phone.key(Phone.BACK);
		Phone.on(21);
	}

	@Test
	public void c_optionsSwitchSoundOffAndOn() throws Exception {
		Phone.mainMenu();
		Phone.choose(7);
		Phone.on(7);
		// Each RIGHT toggles flag 3 between 0 and 1, so 1 - before is the other value and a second
		// press restores it.
		int before = MainCanvas.isFlagSet(3);
		Phone.key(Phone.RIGHT);
		Phone.until(() -> MainCanvas.isFlagSet(3) == 1 - before);
		Phone.key(Phone.RIGHT);
		Phone.until(() -> MainCanvas.isFlagSet(3) == before);
		// saved with no game to resume, the record reads back to its end
		assertNull(LoadingScreen.resumeData);
		Phone.canvas.saveState();
		RecordStore store = RecordStore.openRecordStore("op", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The first 18 bytes of record 1 are skipped so that readState starts where it expects; it
		// must then consume the rest exactly.
		in.skipBytes(18);
		Phone.canvas.readState(in);
		assertEquals(0, in.available());
	}

	@Test
	public void d_helpOffersThreeTopicsEachWithText() {
		// Action ids 129 to 131 are the three help topics; each pass reopens page 25, since
		// choosing a topic leaves it.
		for (int actionId = 129; actionId <= 131; actionId++) {
			Phone.mainMenu();
			Phone.choose(13);
			Phone.on(25);
			assertEquals(3, Phone.page().items.size());
			Phone.choose(actionId);
			Phone.on(2);
			assertFalse(Phone.page().items.isEmpty());
		}
		// a blank line in a page's text keeps the lines after it
		Actor page = new Actor(240, 300, null, null);
		page.addLabel(3, "One\n\nTwo", true);
		assertEquals(3, page.items.size());
	}

	@Test
	public void e_aboutShowsTheVersion() {
		Phone.mainMenu();
		Phone.choose(14);
		Phone.on(2);
		DrawItem last = (DrawItem) Phone.page().items.lastElement();
		assertTrue(String.valueOf(last.value), String.valueOf(last.value).endsWith(": 1.0.0"));
	}

	@Test
	public void f_exitAsksFirstAndBackReturnsToMenu() {
		Phone.mainMenu();
		Phone.choose(79);
		Phone.on(15);
		Phone.key(Phone.BACK);
		Phone.until(() -> Phone.page() == Phone.canvas.mainMenu);
	}

	@Test
	public void g_portalEntryOnlyWithPortalUrl() {
		assertNull(MainCanvas.portalUrl);
		// Without a portal URL the main menu has five entries; it is rebuilt with createPage(4)
		// after setting the URL so entry 18 appears.
		assertEquals(5, Phone.canvas.mainMenu.items.size());
		MainCanvas.portalUrl = "http://localhost/";
		try {
			Phone.canvas.setPage(Phone.canvas.createPage(4, null));
			Phone.choose(18);
			Phone.on(10);
		} finally {
			MainCanvas.portalUrl = null;
			// Rebuilt again so later tests see the five-entry menu.
			Phone.canvas.setPage(Phone.canvas.createPage(4, null));
		}
	}

	@Test
	public void h_codeSixtyFourCyclesLanguages() {
		String[] langs = MainCanvas.langs;
		// Two entries let #64* move the index from 0 to 1 and then wrap back to 0; langCount must
		// match the array's length.
		MainCanvas.langs = new String[] { "en", "en" };
		MainCanvas.langCount = 2;
		try {
			Phone.mainMenu();
			Phone.keys("#64*");
			Phone.until(() -> MainCanvas.langIndex == 1 && MainCanvas.strings != null);
			Phone.keys("#64*");
			Phone.until(() -> MainCanvas.langIndex == 0);
		} finally {
			MainCanvas.langs = langs;
			MainCanvas.langCount = 1;
		}
	}

	@Test
	public void i_demoStopsAfterTheThirdLevel() {
		MainCanvas.demoMode = true;
		// Entry 153 is level 3 (150 + level), which unlockedLevel 3 makes selectable; in demo mode
		// choosing it opens no game page and shows one that leads back to the main menu.
		MainCanvas.unlockedLevel = 3;
		try {
			Phone.mainMenu();
			Phone.choose(12);
			Phone.choose(104);
			Phone.choose(153);
			assertNull(MainCanvas.page);
			assertSame(Phone.canvas.mainMenu, Phone.page().backItem.value);
		} finally {
			MainCanvas.demoMode = false;
			MainCanvas.unlockedLevel = 0;
		}
	}

	@Test
	public void j_quitAfterAMoveThenResumeTheSameBattle() {
		Phone.newCampaignWithoutTutorial();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Actor.state == 7);
		Unit moved = Actor.playerTeam.getChild(0);
		int x = moved.posX;
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Actor.state == 5 && moved.posX != x);
		// A changed hp on the second unit checks that unit stats, not only positions, come back
		// from the save.
		Actor.playerTeam.getChild(1).hp = 20;
		int[] saved = { moved.posX, moved.posY, Actor.cursor.posX, Actor.cursor.posY };
		// Quitting through the pause page saves, and entry 103 then resumes that save.
		Phone.quit();
		Phone.choose(12);
		Phone.choose(103);
		Phone.until(() -> Phone.canvas.loopState == 5 && Actor.state == 5);
		assertEquals(0, MainCanvas.levelIndex);
		assertEquals(2, Actor.gameMode);
		Unit unit = Actor.playerTeam.getChild(0);
		assertArrayEquals(saved, new int[] { unit.posX, unit.posY, Actor.cursor.posX, Actor.cursor.posY });
		assertEquals(20, Actor.playerTeam.getChild(1).hp);
		// The resumed unit must also be among the first drawCount entries of the draw list.
		assertTrue(Arrays.asList(Actor.drawList).subList(0, Actor.drawCount).contains(unit));
		// #56* ends the battle as a win (state 25), a shortcut the tests below also use.
		Phone.keys("#56*");
		Phone.until(() -> Actor.state == 25);
		assertTrue(MainCanvas.page.ready);
		Phone.quit();
	}

	@Test
	public void k_winningACampaignLevelStartsTheNextWithItsOwnUnits() {
		Phone.newCampaignWithoutTutorial();
		Actor won = MainCanvas.page;
		// With hp at 1, finding full hp on the next level proves that its units are set up fresh.
		Actor.playerTeam.getChild(0).hp = 1;
		Phone.keys("#56*");
		Phone.until(() -> Actor.state == 25);
		Phone.press(Phone.FIRE);
		Phone.until(() -> MainCanvas.page != won && MainCanvas.page != null && Phone.canvas.loopState == 5
				&& Actor.state == 33);
		assertEquals(1, MainCanvas.levelIndex);
		assertEquals(1, MainCanvas.unlockedLevel);
		assertEquals(2, Actor.gameMode);
		assertEquals(2, Actor.enemyTeam.unitCount);
		Unit unit = Actor.playerTeam.getChild(0);
		assertEquals(unit.maxHp, unit.hp);
		Phone.quit();
	}

	@Test
	public void l_winningTheCampaignsLastLevelEndsItInTheMainMenu() {
		Phone.newCampaignWithoutTutorial();
		Actor first = MainCanvas.page;
		// the win moves the campaign on to the last level
		MainCanvas.levelIndex = LoadingScreen.levelCount - 2;
		try {
			Phone.keys("#56*");
			Phone.until(() -> Actor.state == 25);
			Phone.press(Phone.FIRE);
			Phone.until(() -> MainCanvas.page != first && MainCanvas.page != null && Actor.state == 33);
			assertEquals(LoadingScreen.levelCount - 1, MainCanvas.levelIndex);
			Phone.press(Phone.FIRE);
			Phone.keys("#56*");
			Phone.until(() -> Actor.state == 25);
			Phone.press(Phone.FIRE);
			// Winning the last level closes the game page and returns to the main menu.
			Phone.until(() -> MainCanvas.page == null && Phone.page() == Phone.canvas.mainMenu);
			assertTrue(LoadingScreen.allLevelsCompleted);
		} finally {
			// Cleared so that the tests after this one see an unfinished campaign.
			LoadingScreen.allLevelsCompleted = false;
		}
	}

	@Test
	public void z_quickGameLoadsALevelAndRunsTheSession() {
		Phone.mainMenu();
		Phone.choose(12);
		Phone.choose(135);
		Phone.until(() -> Phone.canvas.loopState == 5 && Phone.canvas.state == 1);
		Actor session = MainCanvas.page;
		assertEquals(2, Actor.playerTeam.unitCount);
		assertEquals(2, Actor.enemyTeam.unitCount);
		assertNotNull(Actor.map);
		// After a second of play the loop thread must still be alive and showing the same session.
		Phone.pause(1000);
		assertTrue(MainCanvas.loopThread.isAlive());
		assertSame(session, MainCanvas.page);
	}
}
