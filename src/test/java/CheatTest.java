/*
 * Reaches play with PlayTest.play, then types key sequences through Phone and reads GameScreen's
 * static cheat state and message after each. All tests share one running game. So open first sends
 * 0# when a panel was left open, and each test starts the code from the closed state it asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The debug cheats in play (processCheatInput): # 1 3 7 9 opens them, a digit then # applies one, *
 * toggles the free camera, # alone closes them, each with its message; then the rules of the sequence.
 */
public class CheatTest {
	static void open() {
		PlayTest.play();
		if (GameScreen.cheatOpen) {
			Phone.keys("0#");
		}
		Phone.keys("#1379");
		assertTrue(GameScreen.cheatOpen);
		assertEquals("Open Cheat", GameScreen.cheatMessage);
	}

	// Digits 1 and 2 and then # toggle their views (Show Rect also shows the hidden hazard zone), 7
	// unlocks every level, and # alone closes.
	@Test
	public void digitThenHashAppliesACheat() {
		open();
		String[] flags = {"ghostMode", "showTiles"};
		String[] names = {"Show Rect", "Show Phy"};
		for (int i = 0; i < flags.length; i++) {
			// The flag is read first so the check holds whichever way an earlier test left it; "
			// disable" appears only when it was on.
			boolean before = (Boolean) Phone.get(flags[i]);
			Phone.keys((i + 1) + "#");
			assertEquals(!before, Phone.get(flags[i]));
			assertEquals(names[i] + (before ? " disable" : ""), GameScreen.cheatMessage);
		}
		Phone.frames(1);
		boolean zone = false;
		// Only the frontCount sprites drawn in the last frame are scanned; a type-100 sprite must
		// be among them exactly when ghostMode is on.
		for (int i = 0; i < (Integer) Phone.get("frontCount"); i++) {
			zone |= GameScreen.visibleSprites[i].type == 100;
		}
		assertEquals(GameScreen.ghostMode, zone);
		Phone.keys("7#");
		assertEquals("unlock level", GameScreen.cheatMessage);
		assertEquals(7, GameScreen.unlockedCount);
		assertTrue(GameScreen.levelUnlocked[6]);
		Phone.press('#');
		assertFalse(GameScreen.cheatOpen);
		assertEquals("Close Cheat", GameScreen.cheatMessage);
	}

	// * toggles the free camera, which moves the view and the hero a tile a frame.
	@Test
	public void starTogglesTheFreeCamera() {
		open();
		Phone.press('*');
		assertTrue(GameScreen.freeCamera);
		assertEquals("Fast Move", GameScreen.cheatMessage);
		int x = GameScreen.hero.posX >> 8;
		Phone.hold(Phone.RIGHT, 5);
		int moved = (GameScreen.hero.posX >> 8) - x;
		// Five held frames at 15 px a tile give at least 5 x 15 = 75 px, always in whole tiles;
		// the release frames may add more.
		assertTrue(moved >= 75 && moved % 15 == 0);
		assertTrue(GameScreen.cameraX > 0);
		Phone.press('*');
		assertFalse(GameScreen.freeCamera);
		assertEquals("Fast Move disable", GameScreen.cheatMessage);
	}

	// 8 then # completes the level (19).
	@Test
	public void eightCompletesTheLevel() {
		open();
		Phone.keys("8#");
		assertEquals("Level Complete", GameScreen.cheatMessage);
		assertTrue(Phone.reach(19));
	}

	// 9 then # fails the level (20).
	@Test
	public void nineFailsTheLevel() {
		open();
		Phone.keys("9#");
		assertEquals("Level Failed", GameScreen.cheatMessage);
		assertTrue(Phone.reach(20));
	}

	// Rules: a wrong key restarts the code, * does nothing while closed, and the cheats that need play do
	// nothing outside it.
	@Test
	public void codeMustBeExactAndPlayCheatsNeedPlay() {
		PlayTest.play();
		if (GameScreen.cheatOpen) {
			Phone.keys("0#");
		}
		// The 5 breaks #1379, so the panel stays closed and the * after it leaves freeCamera off.
		Phone.keys("#13579*");
		assertFalse(GameScreen.cheatOpen);
		assertFalse(GameScreen.freeCamera);
		Phone.keys("#1379");
		assertTrue(GameScreen.cheatOpen);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
		// i takes 0 and 8, then 9 follows: these cheats run while the in-game menu (14) is up, and
		// neither the state nor freeCamera may change.
		for (int i = 0; i < 10; i += 8) {
			Phone.call("applyCheat", new Object[] {i});
		}
		Phone.call("applyCheat", new Object[] {9});
		Phone.frames(3);
		assertEquals(14, GameScreen.currentState);
		assertFalse(GameScreen.freeCamera);
	}
}
