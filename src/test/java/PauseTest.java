import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (14) over level 0: opened by the left softkey and by the phone's hideNotify; its entries
 * resume, restart (through the tip screen 12), sound, help (16), quit to menu and exit. Exit stops the
 * game, so the methods run by name and its test (z...) comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	static void pause() {
		PlayTest.play();
		PlayTest.walk(Phone.RIGHT, true, 60);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
	}

	// Job: the left softkey opens the six entries; resume goes back to the level where it was, HUD redrawn.
	@Test
	public void leftSoftkeyOpensTheMenuAndResumeContinues() throws Exception {
		pause();
		int x = GameScreen.hero.posX;
		int[] entries = new int[GameScreen.menuCount];
		System.arraycopy(GameScreen.menuEntries, 0, entries, 0, entries.length);
		assertArrayEquals(GameScreen.mainMenuItems2, entries);
		Phone.select(103);
		assertTrue(Phone.reach(17));
		assertEquals(x, GameScreen.hero.posX);
		assertEquals(0x8F0000, PlayTest.pixel(100, 25));
		Phone.hold(Phone.RIGHT, 5);
		assertTrue(GameScreen.hero.posX > x);
	}

	// Job: the phone taking the screen away (hideNotify) pauses play in the in-game menu.
	@Test
	public void hideNotifyOpensTheMenu() {
		PlayTest.play();
		Phone.screen.hideNotify();
		assertTrue(Phone.reach(14));
	}

	// Job: restart goes through the tip screen and starts the level again from its start.
	@Test
	public void restartStartsTheLevelAgain() {
		pause();
		Phone.select(104);
		assertTrue(Phone.reach(12));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(17));
		assertEquals(22, GameScreen.hero.posX >> 8);
		assertEquals(29, GameScreen.hero.posY >> 8);
	}

	// Job: sound switches, is saved and says so; 5 closes the message and the menu stays.
	@Test
	public void soundSwitchesAndIsSaved() {
		pause();
		boolean on = GameScreen.soundOn;
		Phone.select(29);
		assertTrue(GameScreen.confirmed);
		assertEquals(!on, GameScreen.soundOn);
		assertEquals(on ? 0 : 1, GameScreen.saveData[1]);
		Phone.press(Phone.FIRE);
		assertFalse(GameScreen.confirmed);
		assertEquals(14, GameScreen.currentState);
	}

	// Job: help shows its page (16) and back returns to the in-game menu.
	@Test
	public void helpShowsAndBackReturns() {
		pause();
		Phone.select(76);
		assertTrue(Phone.reach(16));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(14));
	}

	// Job: quit to menu unloads the level (4, mode 2) and shows the main menu.
	@Test
	public void quitToMenuUnloadsTheLevel() {
		pause();
		Phone.select(67);
		assertTrue(Phone.reach(6));
		assertEquals(0, GameScreen.listCount);
	}

	// Job: exit asks (39); no keeps the menu, yes ends the game loop.
	@Test
	public void zExitAsksThenEndsTheGame() {
		pause();
		Phone.select(80);
		assertTrue(GameScreen.confirmed);
		assertEquals(39, GameScreen.messageId);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(14, GameScreen.currentState);
		Phone.select(80);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		int frame = BaseCanvas.frameCount;
		Phone.sleep(300);
		assertEquals(frame, BaseCanvas.frameCount);
	}
}
