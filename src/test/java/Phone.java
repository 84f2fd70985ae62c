/*
 * Runs the game in the headless emulator inside the test JVM and drives it from the test thread.
 * start launches the MIDlet once and keeps the GameScreen it finds as the current Displayable. The
 * other helpers wait on the game's own loop by polling BaseCanvas.frameCount or
 * GameScreen.currentState with short sleeps, so every key is held for whole frames the loop can
 * see. call, get and set reach GameScreen's private statics through reflection. Waits are bounded
 * and return quietly on timeout, leaving the caller's assert to fail.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in the headless emulator, with its own loop, and plays it
 * through the keys a player presses. Each test class runs in a JVM of its own (see pom.xml).
 */
public class Phone {
	/**
	 * Negative key codes for the arrows, fire and softkeys, kept apart from character keys, which
	 * press receives as their char code, e.g. '#' as 35.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static GameScreen screen;

	static GameScreen start() {
		if (screen == null) {
			Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
			// Polls for up to 500 x 10 ms = 5 s until the MIDlet shows its GameScreen; screen
			// stays null if it never does.
			for (int i = 0; i < 500 && screen == null; i++) {
				sleep(10);
				Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				if (current instanceof GameScreen) {
					screen = (GameScreen) current;
				}
			}
		}
		return screen;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the game loop has run n more frames. */
	static void frames(int n) {
		// The target is counted from now; with at most n x 100 sleeps of 5 ms, two frames wait at
		// most about one second.
		int end = BaseCanvas.frameCount + n;
		for (int i = 0; i < n * 100 && BaseCanvas.frameCount < end; i++) {
			sleep(5);
		}
	}

	static void hold(int key, int n) {
		// The key is held for n frames, and two more frames after release let the loop see it
		// before the next key.
		screen.keyPressed(key);
		frames(n);
		screen.keyReleased(key);
		frames(2);
	}

	static void press(int key) {
		hold(key, 2);
	}

	/** Presses the keys of the characters given, e.g. "#1379". */
	static void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	/** Waits up to ten seconds for the state and tells whether it came. */
	static boolean reach(int state) {
		// Waits at most 1000 x 10 ms = 10 s. Two frames follow whether or not the state came, so a
		// new state has run before the caller looks.
		for (int i = 0; i < 1000 && GameScreen.currentState != state; i++) {
			sleep(10);
		}
		frames(2);
		return GameScreen.currentState == state;
	}

	/** Moves the menu cursor onto the entry with this text id and selects it. */
	static void select(int item) {
		// The mask keeps the low 28 bits, so flags in an entry's high bits don't hide its text id;
		// the search gives up after 20 presses.
		for (int i = 0; i < 20 && (GameScreen.menuEntries[GameScreen.menuCursor] & 0xFFFFFFF) != item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Waits for the loading screen to finish and starts the level with 5 where it waits for it. */
	static boolean loaded() {
		reach(4);
		for (int i = 0; i < 500 && GameScreen.currentState == 4 && !GameScreen.finished; i++) {
			frames(1);
		}
		// Only a level that waits on 5, with deferredState 17, gets the key.
		if (GameScreen.currentState == 4 && GameScreen.deferredState == 17) {
			press('5');
		}
		boolean playing = reach(17);
		// the level opens with a 16-frame fade
		frames(20);
		return playing;
	}

	/** Starts the game if needed and brings it back to the main menu the way a player would. */
	static void menu() {
		start();
		// Runs at most 60 rounds, each leaving one screen. Dialogs are cancelled or confirmed,
		// play opens the in-game menu, and that menu quits (67). On the failed screen quit is
		// chosen, results take the softkey that leaves, transitional states just wait, and any
		// other screen gets the right softkey.
		for (int i = 0; i < 60 && (GameScreen.currentState != 6 || GameScreen.messageOpen); i++) {
			int state = GameScreen.currentState;
			if (GameScreen.messageOpen) {
				press(GameScreen.messageType == 1 && GameScreen.messageCancelable ? RIGHT_SOFT : FIRE);
			} else if (state == 17) {
				press(LEFT_SOFT);
			} else if (state == 14) {
				select(67);
			} else if (state == 20) {
				if (GameScreen.failChoice == 0) {
					press(DOWN);
				}
				press(FIRE);
			} else if (state == 21) {
				// On the last level's results the right softkey does nothing, so the left one is
				// used.
				press(GameScreen.currentIndex == GameScreen.levelCodes.length - 1 ? LEFT_SOFT : RIGHT_SOFT);
			} else if (state == 22 || state == 23) {
				press(FIRE);
			} else if (state == 1 || state == 2 || state == 4 || state == 19) {
				frames(10);
			} else {
				press(RIGHT_SOFT);
			}
			frames(2);
		}
		frames(2);
	}

	/** Calls one of GameScreen's private static methods. */
	static Object call(String name, Object[] args) {
		try {
			Method[] methods = GameScreen.class.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				// Matches by name and parameter count only, so the first method found with that
				// many parameters is invoked; args must fit its parameter types.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(null, args);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Reached only when no method has this name and parameter count.
		throw new IllegalArgumentException(name);
	}

	/** Reads one of GameScreen's static fields, private ones included. */
	static Object get(String name) {
		try {
			return field(name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets one of GameScreen's static fields, private ones included. */
	static void set(String name, Object value) {
		try {
			field(name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
