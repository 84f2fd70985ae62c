/*
 * Checks GameScreen's sound table and the playSound and stopSound rules, calling those by name
 * through Phone.call. A sound counts as playing only while its Player reports STARTED. For the
 * repeat rule, two slots get proxy players that count their starts. The real players are copied
 * back in a finally block so later tests find them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound: pack "/3" loaded with its entry types; sounds played where the code asks and silent while
 * sound is off (the on/off choice: StartTest, MenuTest, ProgressTest); sounds stopped by hideNotify and on leaving a level; the priority and repeat rules.
 * Here MIDI players stay STARTED (400) until stopped, and WAV players cannot be made.
 */
public class SoundTest {
	static boolean playing(int id) {
		// The WAV ids have null slots, and so never count as playing.
		return GameScreen.soundPlayers[id] != null && GameScreen.soundPlayers[id].getState() == Player.STARTED;
	}

	static void play(int id) {
		Phone.call("playSound", new Object[] {Integer.valueOf(id)});
	}

	/** A player that counts its starts in c[0] and keeps its state in c[1]. */
	static Player counting(final int[] c) {
		// The proxy counts each start and sets the state on start and stop. getState returns that
		// state; every other method returns null, which suits only void methods.
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
				(proxy, method, args) -> {
					String name = method.getName();
					c[0] += name.equals("start") ? 1 : 0;
					c[1] = name.equals("start") ? Player.STARTED : name.equals("stop") ? Player.PREFETCHED : c[1];
					return name.equals("getState") ? Integer.valueOf(c[1]) : null;
				});
	}

	// 34 sounds from pack "/3": ids 0-30 MIDI with players, 31-33 WAV (no player here).
	@Test
	public void soundsLoadFromPackThree() {
		Phone.menu();
		for (int i = 0; i < 34; i++) {
			assertEquals(i < 31 ? 1 : 0, GameScreen.soundFormats[i]);
			assertEquals(i < 31, GameScreen.soundPlayers[i] != null);
		}
	}

	// Menu move 16, confirm 15 and back 14 play; nothing plays while sound is off.
	@Test
	public void soundsPlayWhereTheCodeAsks() {
		Phone.menu();
		GameScreen.soundOn = true;
		// Stops whatever is left from earlier steps, so the checks below see only the sounds these
		// key presses cause.
		Phone.call("stopSound", new Object[0]);
		Phone.press(Phone.DOWN);
		assertTrue(playing(16));
		Phone.select(75);
		assertTrue(playing(15) && !playing(16));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(playing(14) && !playing(15));
		GameScreen.soundOn = false;
		Phone.call("stopSound", new Object[0]);
		Phone.press(Phone.DOWN);
		Phone.select(75);
		assertFalse(playing(16) || playing(15));
		Phone.menu();
	}

	// hideNotify stops the sound and opens the in-game menu; its restart goes to the tip
	// screen, which plays 5; leaving the level stops it.
	@Test
	public void soundsStopOnHideNotifyAndWhenALevelIsLeft() {
		Phone.menu();
		GameScreen.soundOn = true;
		// Whichever entry starts a game on this menu is chosen: 102 with progress, else 299. Its
		// confirm sound 15 is still playing once the level is loaded.
		Phone.select(GameScreen.unlockedCount > 1 ? 102 : 299);
		assertTrue(Phone.loaded());
		assertTrue(playing(15));
		Phone.screen.hideNotify();
		assertFalse(playing(15));
		assertTrue(Phone.reach(14));
		Phone.select(104);
		assertTrue(Phone.reach(12));
		assertTrue(playing(5));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
		assertFalse(playing(5));
	}

	// Rule: a sound does not cut one of higher priority (0-5 > 6-15 > 16-33) and cuts one of equal
	// or lower; the same id up to 5 is not restarted while playing, above 5 only after the delay.
	@Test
	public void priorityAndRepeatRules() {
		Phone.menu();
		GameScreen.soundOn = true;
		play(16);
		// Band by band: 6 cuts 16; 20 cannot cut 6; 0 cuts 6; 7 cannot cut 0; 3, in 0's band, cuts
		// it.
		play(6);
		assertTrue(playing(6) && !playing(16));
		play(20);
		assertFalse(playing(20));
		play(0);
		play(7);
		assertTrue(playing(0) && !playing(6) && !playing(7));
		play(3);
		assertTrue(playing(3) && !playing(0));
		Player[] kept = GameScreen.soundPlayers.clone();
		// Each proxy starts in state 300, not STARTED, so the first play of each id goes through.
		int[] low = {0, 300};
		int[] high = {0, 300};
		GameScreen.soundPlayers[2] = counting(low);
		GameScreen.soundPlayers[22] = counting(high);
		try {
			play(2);
			// Id 2 is already STARTED, and ids up to 5 are never restarted while playing, so only
			// one start is counted.
			play(2);
			assertEquals(1, low[0]);
			Phone.call("stopSound", new Object[0]);
			play(22);
			play(22);
			assertEquals(1, high[0]);
			// Moving lastSoundTime back by the whole delay lets id 22 start a second time.
			GameScreen.lastSoundTime -= GameScreen.soundRepeatDelay;
			play(22);
			assertEquals(2, high[0]);
		} finally {
			Phone.call("stopSound", new Object[0]);
			System.arraycopy(kept, 0, GameScreen.soundPlayers, 0, 34);
		}
	}
}
