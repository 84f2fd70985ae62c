/*
 * Follows the first boot through the Phone helper, from the MIDlet's start to the main menu. On
 * the way it checks the loading settings and the sound question shown on the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: the MIDlet boots (1), shows the splash (2), loads (4, mode 0, 18 steps), asks about sound
 * on the title (3), which can't be cancelled, and reaches the main menu (6).
 */
public class StartTest {
	@Test
	public void startReachesTheMainMenuThroughTheSoundQuestion() {
		Phone.start();
		assertTrue(Phone.reach(2));
		assertTrue(Phone.reach(4));
		assertEquals(0, GameScreen.loadMode);
		assertEquals(18, GameScreen.loadStepCount);
		assertEquals(3, GameScreen.deferredState);
		assertTrue(Phone.reach(3));
		assertTrue(GameScreen.messageOpen);
		assertEquals(29, GameScreen.messageId);
		assertFalse(GameScreen.soundOn);
		// RIGHT_SOFT leaves the question open. LEFT then FIRE answers yes, which turns sound on
		// and stores 1 in save byte 1.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(GameScreen.messageOpen);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(6));
		assertTrue(GameScreen.soundOn);
		assertEquals(1, GameScreen.saveData[1]);
		assertEquals(299, GameScreen.menuEntries[0]);
	}
}
