/*
 * Walks the quit path through the Phone helper. Item 80 opens message 39, FIRE alone answers no
 * and stays in the main menu (6), while LEFT then FIRE answers yes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit (80): asks (39); no stays in the menu, yes ends the MIDlet. Ending the MIDlet is the last
 * thing this class's JVM does.
 */
public class QuitTest {
	// Quit asks; no keeps the game in the main menu; yes stops the loop and ends the MIDlet.
	@Test
	public void quitAsksAndYesEndsTheMidlet() {
		Phone.menu();
		Phone.select(80);
		assertTrue(GameScreen.messageOpen);
		assertEquals(39, GameScreen.messageId);
		Phone.press(Phone.FIRE);
		assertFalse(GameScreen.messageOpen);
		assertEquals(6, GameScreen.currentState);
		Phone.select(80);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		// After yes, at most one more frame may run in 300 ms, which shows the loop has stopped.
		int frames = BaseCanvas.frameCount;
		Phone.sleep(300);
		assertTrue(BaseCanvas.frameCount - frames <= 1);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}
}
