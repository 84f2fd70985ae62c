/*
 * Checks the main menu and its sub-screens by pressing keys through Phone and reading GameScreen's
 * statics and the MC2 record. menuWith sets progress by writing a nine-byte record, resetting and
 * reloading progress, and then opening help (76) and going back, so the test lands on the main
 * menu (6) with that progress. pick and Phone.select both step the cursor down until it sits on
 * the wanted text id; pick also lets the confirming key vary. textPixels reads the back buffer
 * through reflection to show that text was drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Main menu (6): cursor, entries by progress and the extra item; new game (69) with its question
 * (42) and the set-up screen (11); options (8, 10, 11, reset 96/97); help (15) and about (18); the
 * extra screen (22); the main-menu codes (98, 99); the rule under them: the yes/no dialog.
 */
public class MenuTest {
	/** The main menu as a start with this record gives it: no progress (0) or levels 0..n unlocked. */
	static void menuWith(int unlocked) throws Exception {
		Phone.menu();
		// Offsets 4 and 6 are read as 16-bit values with the high byte first. So menuWith(3)
		// stores 3 as the saved and furthest level, which gives four unlocked levels, as the
		// question test checks.
		BaseCanvas.saveRecord("MC2", new byte[] {1, 0, 0, 0, 0, (byte) unlocked, 0, (byte) unlocked, 0});
		Phone.call("resetProgress", new Object[0]);
		Phone.call("loadProgress", new Object[0]);
		Phone.select(76);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
	}

	static boolean listed(int item) {
		for (int i = 0; i < GameScreen.menuCount; i++) {
			if (GameScreen.menuEntries[i] == item) {
				return true;
			}
		}
		return false;
	}

	static void pick(int item, int key) {
		// The search gives up after 20 presses; the given key then selects, so one helper covers
		// 5, FIRE and the left softkey.
		for (int i = 0; i < 20 && GameScreen.menuEntries[GameScreen.menuCursor] != item; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(key);
	}

	static byte[] record() throws Exception {
		return BaseCanvas.readRecord("MC2");
	}

	/** White (text) pixels in the back buffer at y 30..74, above the main menu's rows. */
	static int textPixels() throws Exception {
		java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("buffer");
		f.setAccessible(true);
		// A 176 by 45 pixel strip starting at y 30; only pure white counts, with alpha ignored.
		int[] rgb = new int[176 * 45];
		((Image) f.get(null)).getRGB(rgb, 0, 176, 0, 30, 176, 45);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			n += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
		}
		return n;
	}

	// The cursor moves and wraps; Play or Continue by progress; the extra item by hasSave, and a
	// remembered cursor past the shorter list starts at the top.
	@Test
	public void mainMenuCursorAndEntriesByProgress() throws Exception {
		menuWith(0);
		// With no progress, 299 is listed and 102 is not; 297 is the extra item, listed while
		// hasSave is true.
		assertTrue(listed(299) && !listed(102) && listed(297));
		// DOWN from 80, the last entry, wraps the cursor to 0.
		pick(80, Phone.DOWN);
		assertEquals(0, GameScreen.menuCursor);
		// Key 2 moves up, wrapping from the top back to 80.
		Phone.keys("2");
		assertEquals(80, GameScreen.menuEntries[GameScreen.menuCursor]);
		menuWith(2);
		assertTrue(listed(102) && !listed(299));
		// Replaced for this test only; the finally block puts back a plain Campaign so later tests
		// see the extra item again.
		GameScreen.campaign = new Campaign() {
			boolean hasSave() {
				return false;
			}
		};
		try {
			menuWith(0);
			assertFalse(listed(297));
			Phone.select(76);
			// A remembered cursor of 7 is past the shorter list without the extra item, so the
			// menu must start at 0.
			GameScreen.menuSelections[0] = 7;
			Phone.press(Phone.RIGHT_SOFT);
			assertTrue(Phone.reach(6));
			assertEquals(0, GameScreen.menuCursor);
		} finally {
			GameScreen.campaign = new Campaign();
		}
	}

	// Without progress New game goes to the set-up screen, keeps the choice, loads level 0.
	@Test
	public void newGameWithoutProgressSetsUpAndLoadsLevelZero() throws Exception {
		menuWith(0);
		Phone.select(69);
		assertTrue(Phone.reach(11));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameScreen.playMode);
		assertEquals(1, record()[2]);
		assertTrue(Phone.loaded());
		assertEquals(0, GameScreen.currentIndex);
	}

	// With progress New game asks (42); only yes resets the progress and the record.
	@Test
	public void newGameWithProgressAsksAndOnlyYesResets() throws Exception {
		menuWith(3);
		Phone.select(69);
		assertTrue(GameScreen.messageOpen);
		assertEquals(42, GameScreen.messageId);
		// FIRE on the default choice, no, leaves the menu and the four unlocked levels in place.
		Phone.press(Phone.FIRE);
		assertEquals(6, GameScreen.currentState);
		assertEquals(4, GameScreen.unlockedCount);
		Phone.select(69);
		// LEFT picks yes, which zeroes the record except byte 0 and shows the set-up screen (11).
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(11));
		assertEquals(1, GameScreen.unlockedCount);
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, record());
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
	}

	// Options: sound (10) and set-up (11) saved and back; reset asks (96), no keeps, yes clears.
	@Test
	public void optionsSoundSetUpAndReset() throws Exception {
		menuWith(2);
		GameScreen.soundOn = false;
		Phone.select(75);
		assertTrue(Phone.reach(8));
		Phone.select(29);
		assertTrue(Phone.reach(10));
		assertEquals(35, GameScreen.menuEntries[GameScreen.menuCursor]);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(8));
		assertTrue(GameScreen.soundOn);
		assertEquals(1, record()[1]);
		Phone.select(53);
		assertTrue(Phone.reach(11));
		Phone.select(56);
		assertTrue(Phone.reach(8));
		assertEquals(2, record()[2]);
		Phone.select(93);
		assertEquals(96, GameScreen.messageId);
		// FIRE on no keeps three levels; LEFT then FIRE answers yes, which opens message 97 and
		// clears byte 7.
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.unlockedCount);
		Phone.select(93);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(GameScreen.messageOpen);
		assertEquals(GameScreen.getText(97), GameScreen.messageSource);
		assertEquals(1, GameScreen.unlockedCount);
		assertEquals(0, record()[7]);
		Phone.press(Phone.FIRE);
		assertEquals(8, GameScreen.currentState);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
	}

	// 5, Enter and the left softkey select; help and about show their text, back returns.
	@Test
	public void helpAndAboutShowTheirText() throws Exception {
		Phone.menu();
		// Each screen is entered with a different selecting key: 5, then FIRE, then the left
		// softkey.
		pick(76, '5');
		assertTrue(Phone.reach(15));
		assertTrue(textPixels() > 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
		pick(78, Phone.FIRE);
		assertTrue(Phone.reach(18));
		assertTrue(textPixels() > 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
		pick(75, Phone.LEFT_SOFT);
		assertTrue(Phone.reach(8));
	}

	// The extra item opens its screen (22); its marker stops (record byte 8).
	@Test
	public void extraItemOpensItsScreenOnce() throws Exception {
		menuWith(0);
		// The extra item's icons show and a row is marked until its screen has been opened once.
		assertFalse(GameScreen.iconsHidden);
		assertTrue(GameScreen.markedRow >= 0);
		Phone.select(297);
		assertTrue(Phone.reach(22));
		assertTrue(GameScreen.iconsHidden);
		assertEquals(1, record()[8]);
	}

	// The codes 2-8-7-8-3-3 and 6-2-4-4-2 typed in the main menu show messages 98 and 99.
	@Test
	public void mainMenuCodesShowTheirMessages() {
		Phone.menu();
		// The codes are typed while the menu is idle, and the first message is closed with FIRE
		// before the second code.
		Phone.keys("287833");
		assertTrue(GameScreen.messageOpen);
		assertEquals(GameScreen.getText(98), GameScreen.messageSource);
		Phone.press(Phone.FIRE);
		Phone.keys("62442");
		assertTrue(GameScreen.messageOpen);
		assertEquals(GameScreen.getText(99), GameScreen.messageSource);
	}

	// Rule: the yes/no dialog: no at first, left/4 yes, right no, the right softkey cancels.
	@Test
	public void yesNoDialogChoosesAndCancels() {
		Phone.menu();
		Phone.select(80);
		// Exit (80) asks 39 and opens on choice 0, which is no.
		assertEquals(39, GameScreen.messageId);
		assertEquals(0, GameScreen.messageChoice);
		Phone.press(Phone.LEFT);
		assertEquals(1, GameScreen.messageChoice);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameScreen.messageChoice);
		Phone.keys("4");
		assertEquals(1, GameScreen.messageChoice);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(GameScreen.messageOpen);
		assertEquals(6, GameScreen.currentState);
	}
}
