/*
 * Checks the "MC2" save record as GameScreen reads and writes it, with BaseCanvas storing raw
 * bytes. The read-back tests write a record, then call restart() to imitate a second start.
 * restart() resets the fields the loader fills, asks for state 1 and waits for the title question.
 * The tests answer it and inspect the loaded fields and the main menu's entries. The layout test
 * sets fields and calls writeSaveData by name with a part number, to see which bytes each part
 * writes.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saved progress (record "MC2"): what it holds is read back at the next start, a missing or short
 * record gives the defaults; the record layout of each write.
 */
public class ProgressTest {
	/**
	 * A next start: the fields loadProgress and the boot set go back to their first values and the
	 * game boots again from state 1 (closest to a real second start); the title's question is
	 * answered with its offered (saved) choice.
	 */
	static void restart() {
		Phone.menu();
		// Back to first values. levelUnlocked[0] is left as it is, so only later levels are
		// cleared.
		GameScreen.currentIndex = 0;
		GameScreen.resumeLevel = 0;
		GameScreen.unlockedCount = 1;
		GameScreen.hasProgress = false;
		GameScreen.playMode = 0;
		GameScreen.modeCompleted = false;
		GameScreen.iconsHidden = false;
		for (int i = 1; i < GameScreen.levelUnlocked.length; i++) {
			GameScreen.levelUnlocked[i] = false;
		}
		// requestState is private and is invoked by name. Reaching state 3 means the title and its
		// question are up.
		Phone.call("requestState", new Object[] {Integer.valueOf(1)});
		assertTrue(Phone.reach(3));
	}

	static boolean listed(int item) {
		for (int i = 0; i < GameScreen.menuCount; i++) {
			if (GameScreen.menuEntries[i] == item) {
				return true;
			}
		}
		return false;
	}

	// Sound, set-up choice (the game-mode screen opens on it), level (one past the table is pulled
	// back to the last), unlocked levels and the flags are read back at the next start.
	@Test
	public void savedProgressIsReadBackAtTheNextStart() throws Exception {
		Phone.menu();
		// Two-byte fields are stored high byte first, so 0,12 is level 12 and 0,4 is 4 unlocked.
		// The loader turns these into resumeLevel 6 and five unlocked levels.
		BaseCanvas.saveRecord("MC2", new byte[] {1, 1, 2, 1, 0, 12, 0, 4, 1});
		restart();
		// The title question opens on the saved sound choice, 1.
		assertEquals(1, GameScreen.messageChoice);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(6));
		assertTrue(GameScreen.soundOn);
		assertEquals(2, GameScreen.playMode);
		assertTrue(GameScreen.modeCompleted);
		assertEquals(6, GameScreen.resumeLevel);
		assertEquals(5, GameScreen.unlockedCount);
		assertTrue(GameScreen.levelUnlocked[4] && !GameScreen.levelUnlocked[5]);
		assertTrue(GameScreen.iconsHidden);
		// With saved progress the main menu lists 102 in place of 299.
		assertTrue(listed(102) && !listed(299));
		// Items 75 then 53 lead to the game-mode screen (11), whose cursor opens on the saved
		// set-up, 2.
		Phone.select(75);
		Phone.select(53);
		assertTrue(Phone.reach(11));
		assertEquals(2, GameScreen.menuCursor);
	}

	// A missing record, and a short one, give the defaults and a fresh 9-byte record.
	@Test
	public void missingOrShortRecordGivesTheDefaults() throws Exception {
		Phone.menu();
		RecordStore.deleteRecordStore("MC2");
		restart();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(6));
		// The first start writes a fresh default record: version 1 and all else 0.
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, BaseCanvas.readRecord("MC2"));
		// A 6-byte record is too short, so it is ignored, like a missing one, and rewritten at 9
		// bytes.
		BaseCanvas.saveRecord("MC2", new byte[] {1, 1, 2, 1, 0, 3});
		restart();
		assertEquals(0, GameScreen.messageChoice);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(6));
		assertEquals(0, GameScreen.playMode);
		assertEquals(1, GameScreen.unlockedCount);
		assertTrue(listed(299) && !listed(102));
		assertEquals(9, BaseCanvas.readRecord("MC2").length);
	}

	// Rule: record layout: 0 version, 1 sound, 2 set-up, 3 completed, 4-5 level, 6-7 unlocked, 8 extra
	// opened; part 1 writes 1-3, parts 2/3 write 3-7, part 0 all but 3.
	@Test
	public void recordLayoutOfEachWriteAndItsReadBack() throws Exception {
		Phone.menu();
		GameScreen.saveData = new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0};
		GameScreen.soundOn = true;
		GameScreen.playMode = 2;
		GameScreen.modeCompleted = true;
		GameScreen.currentIndex = 5;
		GameScreen.unlockedCount = 4;
		GameScreen.iconsHidden = true;
		// Part 1 writes bytes 1-3 only, so the level bytes stay 0.
		Phone.call("writeSaveData", new Object[] {Integer.valueOf(1)});
		assertArrayEquals(new byte[] {1, 1, 2, 1, 0, 0, 0, 0, 0}, BaseCanvas.readRecord("MC2"));
		GameScreen.modeCompleted = false;
		// Part 3 writes bytes 3-7: completed is now 0, level 5 becomes 0,5, and 4 unlocked is
		// stored as 3, one less. Read back, the stored 4 in the first test gave five.
		Phone.call("writeSaveData", new Object[] {Integer.valueOf(3)});
		assertArrayEquals(new byte[] {1, 1, 2, 0, 0, 5, 0, 3, 0}, BaseCanvas.readRecord("MC2"));
		GameScreen.modeCompleted = true;
		// Part 0 skips byte 3, so it stays 0 although modeCompleted is true. Byte 8 becomes 1 from
		// iconsHidden.
		Phone.call("writeSaveData", new Object[] {Integer.valueOf(0)});
		assertArrayEquals(new byte[] {1, 1, 2, 0, 0, 5, 0, 3, 1}, BaseCanvas.readRecord("MC2"));
	}
}
