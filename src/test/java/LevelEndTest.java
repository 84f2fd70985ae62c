/*
 * Plays levels from the main menu to their end screens and checks the state reached, GameScreen's
 * static fields and the MC2 record. The helpers chain together: play walks from the menu into a
 * level, cheat types the opening code only when the panel is closed, and fail uses cheat 9 and
 * then steers failChoice. rank writes levelStats before calling getRank through reflection. All
 * tests share one game, so tests that change playMode, saveBuffer or levelStats set them back at
 * their end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of a level (complete (19) by the exit: PlayTest): results (21), failed (20) with retry through the tip screen (12)
 * or quit, and the last level with the ending (23) and 22; then the rank thresholds, the time format,
 * the level snapshot and the unlock order.
 */
public class LevelEndTest {
	/** From the main menu through level select (world, rows down) into play. */
	static void play(int world, int downs) {
		Phone.menu();
		Phone.select(45);
		assertTrue(Phone.reach(7));
		// World 0 takes no press, so it relies on the map opening on world 0.
		if (world == 1) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		// Each DOWN moves the level-list cursor one row; play(1, 2) lands on level 6, as the
		// last-level test checks.
		for (int i = 0; i < downs; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertTrue(Phone.loaded());
	}

	/** A debug cheat: '#' 1 3 7 9 opens them when closed, then the digit and '#'. */
	static void cheat(char digit) {
		if (!GameScreen.cheatOpen) {
			Phone.keys("#1379");
		}
		Phone.keys(digit + "#");
	}

	/** Fails the level with the cheat and takes choice 0 (retry) or 1 (quit) on the failed screen. */
	static void fail(int choice) {
		cheat('9');
		assertTrue(Phone.reach(20));
		// One DOWN is expected to move the choice from 0 to 1 or back; the assert after it
		// confirms the choice before FIRE.
		if (GameScreen.failChoice != choice) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(choice, GameScreen.failChoice);
		Phone.press(Phone.FIRE);
	}

	static int savedShort(int offset) throws Exception {
		// Reads a 16-bit value of the MC2 record; the tests use offset 4 for the saved next level
		// and 6 for the furthest unlocked one.
		return BaseCanvas.readShort(BaseCanvas.readRecord("MC2"), offset);
	}

	static int rank(int time, int gems, int hits, int score) {
		int[] s = {time, gems, hits, score};
		// getRank reads the first four levelStats entries; rankFollowsTheLevelBounds ends by
		// zeroing them again.
		System.arraycopy(s, 0, GameScreen.levelStats, 0, 4);
		return ((Integer) Phone.call("getRank", new Object[] {Integer.valueOf(0)})).intValue();
	}

	static Actor actor(int defId) {
		// Returns the first of the listCount listed actors with this definition id, or null when
		// none has it.
		for (int i = 0; i < GameScreen.listCount; i++) {
			if (GameScreen.sortedSprites[i].defId == defId) {
				return GameScreen.sortedSprites[i];
			}
		}
		return null;
	}

	// Results: the level's name and its rank animation; left softkey loads the next level, right softkey the menu
	@Test
	public void resultsLeadToTheNextLevelOrTheMenu() {
		play(0, 0);
		cheat('8');
		assertTrue(Phone.reach(21));
		assertEquals("Meadow", GameScreen.currentText);
		// levelStars must equal what getRank gives for the current stats, and the result animation
		// id is that same rank.
		assertEquals(Phone.call("getRank", new Object[] {Integer.valueOf(0)}), Integer.valueOf(GameScreen.levelStars));
		assertEquals(GameScreen.levelStars, GameScreen.resultAnimator.animationId);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.loaded());
		assertEquals(1, GameScreen.currentIndex);
		assertEquals("This well is very old.", GameScreen.texts[0]);
		cheat('8');
		assertTrue(Phone.reach(21));
		assertEquals("Old Well", GameScreen.currentText);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
		// Four load steps is the unload back to the main menu, the same count LevelSelectTest
		// checks after quitting.
		assertEquals(4, GameScreen.loadStepCount);
	}

	// Level failed: retry shows a tip word by word, then the level from its checkpoint snapshot, where the
	// checkpoint can be used again; quit goes to the menu; a new start of the level, failed and retried, starts from the level's start
	@Test
	public void failedLevelRetriesFromTheSnapshotOrQuits() {
		play(0, 0);
		// Walks down and right to the checkpoint, where 5 stores the snapshot that hasSavedLevel
		// then reports.
		Phone.hold(Phone.DOWN, 30);
		Phone.hold(Phone.RIGHT, 14);
		Phone.press('5');
		assertEquals(Boolean.TRUE, Phone.call("hasSavedLevel", new Object[0]));
		int x = GameScreen.hero.posX, y = GameScreen.hero.posY;
		Phone.hold(Phone.RIGHT, 20);
		fail(0);
		assertTrue(Phone.reach(12));
		String tip = BaseCanvas.getString(207 + GameScreen.hintIndex), prompt = BaseCanvas.getString(286);
		int parts = 0;
		// Counts frames whose text is a proper prefix of the tip, showing the tip grows in pieces
		// before the prompt (286) replaces it. The loop gives up after 100 frames.
		for (int i = 0; i < 100 && !prompt.equals(GameScreen.currentText); i++) {
			String shown = GameScreen.currentText;
			parts += shown.length() < tip.length() && tip.startsWith(shown) ? 1 : 0;
			Phone.frames(1);
		}
		assertTrue(parts > 0);
		assertEquals(prompt, GameScreen.currentText);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(17));
		assertEquals(x, GameScreen.hero.posX);
		assertEquals(y, GameScreen.hero.posY);
		assertTrue(GameScreen.checkpoint.canUse);
		fail(1);
		assertTrue(Phone.reach(6));
		play(0, 0);
		fail(0);
		assertTrue(Phone.reach(12));
		Phone.frames(40);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(17));
		// A fresh start of the level drops the earlier snapshot, so retry puts the hero back at
		// the level's start x of 22 px (posX holds pixels shifted left by 8).
		assertEquals(22 << 8, GameScreen.hero.posX);
	}

	// Last level (unlocked with 7#, challenge mode): no right softkey on its results; past it the completed
	// flag is saved, the ending (23), 22, the menu
	@Test
	public void lastLevelEndsWithTheEndingThenTheMenu() throws Exception {
		play(0, 0);
		cheat('7');
		// Set after the unlock cheat and before play(1, 2), so challenge mode with its flag unmet
		// applies to the last level; playMode is reset at the end because the game outlives this
		// test.
		GameScreen.playMode = 1;
		GameScreen.modeCompleted = false;
		play(1, 2);
		assertEquals(6, GameScreen.currentIndex);
		cheat('8');
		assertTrue(Phone.reach(21));
		Phone.press(Phone.RIGHT_SOFT);
		// The right softkey does nothing on the last level's results, so the state stays 21.
		assertEquals(21, GameScreen.currentState);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(23));
		// Byte 3 of MC2 is the completed flag, and offset 4 keeps 6, the last level's index.
		assertEquals(1, BaseCanvas.readRecord("MC2")[3]);
		assertEquals(6, savedShort(4));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(22));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.reach(6));
		assertEquals(4, GameScreen.loadStepCount);
		GameScreen.playMode = 0;
	}

	// Rule: rank 0 meets every tier-0 bound, rank 1 every tier-1 bound: time (whole s) and hits at most,
	// gems and score at least
	@Test
	public void rankFollowsTheLevelBounds() {
		Phone.menu();
		// Time is in ms and counted in whole seconds. 330999 is 330 s and meets tier 0, while
		// 331000 is 331 s and drops to 1. The next pair puts the tier-1 time bound at 420 s in the
		// same way.
		assertEquals(0, rank(330999, 8, 0, 3));
		assertEquals(1, rank(331000, 8, 0, 3));
		assertEquals(1, rank(420999, 6, 2, 1));
		assertEquals(2, rank(421000, 8, 0, 3));
		// Each of these misses one tier-1 bound (at least 6 gems, at most 2 hits, score at least
		// 1), so the rank is 2 even at time 0.
		assertEquals(2, rank(0, 5, 0, 3));
		assertEquals(2, rank(0, 8, 3, 3));
		assertEquals(2, rank(0, 8, 0, 0));
		rank(0, 0, 0, 0);
	}

	// Rule: the results time is m:ss, whole hours dropped
	@Test
	public void timeIsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", Phone.call("formatTime", new Object[] {Integer.valueOf(0)}));
		assertEquals("1:05", Phone.call("formatTime", new Object[] {Integer.valueOf(65)}));
		assertEquals("59:59", Phone.call("formatTime", new Object[] {Integer.valueOf(3599)}));
		// 3725 s is 1 h 2 min 5 s; the hour is dropped, giving 2:05.
		assertEquals("2:05", Phone.call("formatTime", new Object[] {Integer.valueOf(3725)}));
	}

	// Rule: the snapshot holds view, count and the hero in its header, then a 16-byte record per other live
	// actor from 46; restoring creates the actors that have a record, by defId, where the record puts them
	@Test
	public void snapshotRestoresActorsByDefinitionId() {
		play(0, 0);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
		Phone.call("saveLevelState", new Object[0]);
		byte[] b = GameScreen.saveBuffer;
		int count = GameScreen.listCount;
		// In the header, 4 holds the actor count and 8 and 10 the hero's x and y in pixels. The
		// first actor record at 46 starts with defId 1 followed by its x at 48, and the next
		// record at 62 starts with defId 2.
		assertEquals(count, BaseCanvas.readShort(b, 4));
		assertEquals(0, BaseCanvas.readShort(b, 6));
		assertEquals(22, BaseCanvas.readShort(b, 8));
		assertEquals(29, BaseCanvas.readShort(b, 10));
		assertEquals(3, BaseCanvas.readShort(b, 22));
		assertEquals(1, BaseCanvas.readShort(b, 46));
		assertEquals(actor(1).posX >> 8, BaseCanvas.readShort(b, 48));
		assertEquals(2, BaseCanvas.readShort(b, 62));
		// Moves the hero to x 40 and actor 1 to x 100, and sets record 2's defId to -1, so
		// prepareLevel(false) creates no actor for it and the list shrinks by one.
		BaseCanvas.writeShort(b, 8, (short) 40);
		BaseCanvas.writeShort(b, 48, (short) 100);
		BaseCanvas.writeShort(b, 62, (short) -1);
		Phone.call("prepareLevel", new Object[] {Boolean.FALSE});
		assertEquals(count - 1, GameScreen.listCount);
		assertEquals(40 << 8, GameScreen.hero.posX);
		assertEquals(100 << 8, actor(1).posX);
		assertNull(actor(2));
		// Cleared so later tests don't restore this edited snapshot.
		GameScreen.saveBuffer = null;
	}

	// Rule: completing a level saves the next one in unlockOrder and keeps the furthest unlocked level
	@Test
	public void replayingAnEarlierLevelKeepsTheFurthestUnlock() throws Exception {
		play(0, 0);
		// With levels 0..3 unlocked, completing level 0 saves 1 as the next level and keeps 3 as
		// the furthest, not 1.
		GameScreen.unlockedCount = 4;
		for (int i = 0; i < 8; i++) {
			GameScreen.levelUnlocked[i] = i < 4;
		}
		cheat('8');
		assertTrue(Phone.reach(19));
		assertEquals(1, savedShort(4));
		assertEquals(3, savedShort(6));
		assertTrue(Phone.reach(21));
		// After returning to the menu, unlockedCount is still four and level 4 is still locked.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
		assertEquals(4, GameScreen.unlockedCount);
		assertFalse(GameScreen.levelUnlocked[4]);
	}
}
