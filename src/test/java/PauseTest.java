/*
 * Opens the in-game menu over a level after walking right, then checks each entry through Phone
 * and the states it reaches. pause is the shared setup: PlayTest.play, PlayTest.walk to the right
 * so the hero has left the start, then the left softkey. cursorDrawn samples one pixel of the
 * selected row; rows sit 25 px apart from y 90, offset by menuScroll, so cursor 3 with scroll 1 is
 * sampled at y 140.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (14) over level 0, opened by the left softkey: its entries resume, sound, help (16) and
 * exit; hideNotify and restart are in SoundTest, quit to menu in LevelSelectTest. Exit stops the game, so
 * the methods run by name and its test (z...) comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	static void pause() {
		PlayTest.play();
		PlayTest.walk(Phone.RIGHT, true, 60);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
	}

	// The left softkey opens the six entries; resume goes back to the level where it was, HUD redrawn.
	@Test
	public void leftSoftkeyOpensTheMenuAndResumeContinues() throws Exception {
		pause();
		int x = GameScreen.hero.posX;
		int[] entries = new int[GameScreen.menuCount];
		System.arraycopy(GameScreen.menuEntries, 0, entries, 0, entries.length);
		// The shown entries, the first menuCount of menuEntries, must equal pauseMenuItems
		// exactly.
		assertArrayEquals(GameScreen.pauseMenuItems, entries);
		Phone.select(103);
		assertTrue(Phone.reach(17));
		assertEquals(x, GameScreen.hero.posX);
		// The HUD pixel at (100, 25) being 0x8F0000 shows the HUD was drawn again after resuming.
		assertEquals(0x8F0000, PlayTest.pixel(100, 25));
		Phone.hold(Phone.RIGHT, 5);
		assertTrue(GameScreen.hero.posX > x);
	}

	/** The row under the cursor is drawn selected (its placeholder's light colour). */
	static boolean cursorDrawn() throws Exception {
		return PlayTest.pixel(60, 90 + (GameScreen.menuCursor - GameScreen.menuScroll) * 25) == 0x334499;
	}

	// Sound switches, is saved and says so; 5 closes the message, the menu stays with its cursor.
	@Test
	public void soundSwitchesAndIsSaved() throws Exception {
		pause();
		boolean on = GameScreen.soundOn;
		Phone.select(29);
		assertTrue(GameScreen.messageOpen);
		assertEquals(!on, GameScreen.soundOn);
		// Byte 1 of saveData follows the new sound flag: 1 when on, 0 when off.
		assertEquals(on ? 0 : 1, GameScreen.saveData[1]);
		Phone.press(Phone.FIRE);
		assertFalse(GameScreen.messageOpen);
		assertEquals(14, GameScreen.currentState);
		assertTrue(cursorDrawn());
	}

	// Help shows its page (16) and back returns to the in-game menu.
	@Test
	public void helpShowsAndBackReturns() {
		pause();
		Phone.select(76);
		assertTrue(Phone.reach(16));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(14));
	}

	// Exit asks (39); no keeps the menu with its cursor, yes ends the game loop.
	@Test
	public void zExitAsksThenEndsTheGame() throws Exception {
		pause();
		Phone.select(80);
		assertTrue(GameScreen.messageOpen);
		assertEquals(39, GameScreen.messageId);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(14, GameScreen.currentState);
		assertTrue(cursorDrawn());
		Phone.select(80);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		int frame = BaseCanvas.frameCount;
		// 300 ms with no new frame shows the game loop has stopped.
		Phone.sleep(300);
		assertEquals(frame, BaseCanvas.frameCount);
	}
}
