/*
 * Drives level select and level loading through Phone and inspects GameScreen's statics after each
 * step. choose opens world 0's list and then writes currentIndex directly, so any level can be
 * loaded without moving the cursor. waitOnLevel0 stops before 5 is pressed, so spawnActors can be
 * called while nothing updates the actors. records builds the byte input spawnActors takes: a
 * leading byte copied as given, then each value as two bytes, low byte first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level select (7) from main-menu item 45, the level load (4, mode 1, 30 steps), the unload (4, mode 2,
 * 4 steps) and the seven level packs; then world reachability and locked levels, actor-record parsing
 * and its error path.
 */
public class LevelSelectTest {
	/** Main menu, level select, the first world's list, the cursor set on the level, select. */
	static void choose(int level) {
		Phone.menu();
		Phone.select(45);
		assertTrue(Phone.reach(7));
		Phone.press(Phone.FIRE);
		// Set between the two FIRE presses, so the second FIRE selects this level without any
		// cursor movement.
		GameScreen.currentIndex = level;
		Phone.press(Phone.FIRE);
	}

	/** Loads level 0 and leaves it loaded on the "press 5" wait, where nothing updates the actors. */
	static void waitOnLevel0() {
		choose(0);
		assertTrue(Phone.reach(4));
		// finished marks the end of loading; the loop gives up after 100 frames, and two more
		// frames let the state settle.
		for (int i = 0; i < 100 && !GameScreen.finished; i++) {
			Phone.frames(1);
		}
		Phone.frames(2);
	}

	static void unlock(int count) {
		GameScreen.unlockedCount = count;
		for (int i = 0; i < GameScreen.levelUnlocked.length; i++) {
			GameScreen.levelUnlocked[i] = i < count;
		}
	}

	static byte[] records(int[][] recs) {
		// 200 bytes holds every record used here; out is trimmed to the n bytes written.
		byte[] b = new byte[200];
		int n = 0;
		for (int i = 0; i < recs.length; i++) {
			b[n++] = (byte) recs[i][0];
			for (int k = 1; k < recs[i].length; k++) {
				b[n++] = (byte) recs[i][k];
				// Low byte first: 40 becomes 40, 0, and -1 becomes 0xFF, 0xFF.
				b[n++] = (byte) (recs[i][k] >> 8);
			}
		}
		byte[] out = new byte[n];
		System.arraycopy(b, 0, out, 0, n);
		return out;
	}

	// Level select: world map, a locked world and a locked level can't be reached, back to the map and the menu
	@Test
	public void levelSelectShowsWorldsThenLevelsAndGoesBack() {
		Phone.menu();
		Phone.select(45);
		assertTrue(Phone.reach(7));
		assertEquals(GameScreen.worldMapMode, GameScreen.mode);
		// RIGHT leaves worldIndex at 0 because world 1's first level is locked with the progress
		// in place.
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameScreen.worldIndex);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertEquals(GameScreen.levelListMode, GameScreen.mode);
		// DOWN keeps currentIndex at 0 because the next level is locked.
		Phone.press(Phone.DOWN);
		assertEquals(0, GameScreen.currentIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameScreen.worldMapMode, GameScreen.mode);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.reach(6));
	}

	// Level load: the bar fills over the briefing; tables, packs, texts, HUD sprites, actors; 5 starts play
	@Test
	public void selectLoadsTheLevelThenFiveStartsPlay() {
		choose(0);
		assertTrue(Phone.reach(4));
		assertEquals(1, GameScreen.loadMode);
		assertEquals(30, GameScreen.loadStepCount);
		int step = GameScreen.loadStep;
		Phone.frames(3);
		assertTrue(GameScreen.loadStep > step);
		assertEquals(BaseCanvas.getString(234), GameScreen.currentText);
		for (int i = 0; i < 100 && !GameScreen.finished; i++) {
			Phone.frames(1);
		}
		Phone.frames(10);
		assertEquals(4, GameScreen.currentState);
		assertNotNull(Actor.typeTable);
		assertNotNull(GameScreen.images2[8]);
		assertEquals("Hello, traveller!", GameScreen.texts[0]);
		assertEquals(240, GameScreen.mapMetrics[2]);
		assertEquals(22 << 8, GameScreen.hero.posX);
		assertEquals(8, GameScreen.hero.params[10]);
		assertEquals(Integer.valueOf(0), Phone.get("cameraMode"));
		assertEquals(Integer.valueOf(16), Phone.get("fadeProgress"));
		assertTrue(Phone.loaded());
	}

	// Unload: quit to menu in the in-game menu frees the level and reloads the menu sprites, then the main menu
	@Test
	public void quitFromLevelUnloadsItAndReloadsTheMenu() {
		choose(0);
		assertTrue(Phone.loaded());
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
		Phone.select(67);
		assertTrue(Phone.reach(6));
		assertEquals(0, GameScreen.listCount);
		assertEquals(4, GameScreen.loadStepCount);
		assertNull(GameScreen.images2);
		assertNull(Actor.typeTable);
		assertNotNull(GameScreen.sprites[2]);
		assertNotNull(GameScreen.sprites[3]);
	}

	// Data: each level loads with one hero, gems, a checkpoint, a scripted actor with its script, a hazard
	// and an exit, and its tiles hold a path from the hero to the exit that passes a red floor
	@Test
	public void everyLevelHoldsItsActorsAndAPathToTheExit() {
		for (int level = 0; level < GameScreen.levelCodes.length; level++) {
			choose(level);
			assertTrue(Phone.loaded());
			int[] kinds = new int[5];
			int exit = -1;
			for (int i = 0; i < GameScreen.listCount; i++) {
				Actor a = GameScreen.sortedSprites[i];
				// Buckets each actor by type: 0 is the hero, type 8 goes to 2 or 3 by params[0],
				// type 100 is the hazard, and everything else is 1. Bucket 1 must hold the
				// params[10] gems plus the exit.
				int t = a.type == 100 ? 4 : a.type == 8 ? 2 + a.params[0] : a.type == 0 ? 0 : 1;
				kinds[t]++;
				if (a.type == 11) {
					// Tile index from pixels is x/15 plus (y-1)/15 times 16 columns; for example,
					// an actor at (52, 31) is column 3, row 2, index 35.
					exit = (a.posX >> 8) / 15 + ((a.posY >> 8) - 1) / 15 * 16;
				} else if (a.type == 8 && a.params[0] == 1) {
					assertNotNull(a.script);
				}
			}
			assertArrayEquals(new int[] {1, GameScreen.hero.params[10] + 1, 1, 1, 1}, kinds);
			// Breadth-first search over the 16 by 16 tile grid from the hero's tile: type-2 tiles
			// block, and each reached type-3 tile counts as a red floor.
			int[] queue = new int[256];
			boolean[] seen = new boolean[256];
			int n = 0, hazards = 0;
			queue[n++] = (GameScreen.hero.posX >> 8) / 15 + ((GameScreen.hero.posY >> 8) - 1) / 15 * 16;
			seen[queue[0]] = true;
			for (int q = 0; q < n; q++) {
				// The neighbours are left, right, up and down as index -1, +1, -16 and +16;
				// tileTypeAt gets the column and row back with % 16 and / 16.
				int[] next = {queue[q] - 1, queue[q] + 1, queue[q] - 16, queue[q] + 16};
				for (int k = 0; k < 4; k++) {
					int type = GameScreen.tileTypeAt(next[k] % 16, next[k] / 16);
					if (type != 2 && !seen[next[k]]) {
						seen[next[k]] = true;
						queue[n++] = next[k];
						hazards += type == 3 ? 1 : 0;
					}
				}
			}
			assertTrue("level " + level, seen[exit] && hazards > 0);
		}
	}

	// Rule: left/right reach only worlds whose first level is unlocked; down skips locked levels
	@Test
	public void worldsAndLevelsAreReachableOnlyWhenUnlocked() {
		Phone.menu();
		Phone.select(45);
		assertTrue(Phone.reach(7));
		// With five levels unlocked, world 1's first level (4) is open, so RIGHT moves there and
		// the cursor lands on 4.
		unlock(5);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameScreen.worldIndex);
		assertEquals(4, GameScreen.currentIndex);
		// From world 1, RIGHT wraps to world 0 and LEFT wraps back to 1, so the two worlds are
		// reached in a cycle.
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameScreen.worldIndex);
		Phone.press(Phone.LEFT);
		assertEquals(1, GameScreen.worldIndex);
		unlock(7);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameScreen.worldIndex);
		// With three levels unlocked, world 1 is closed and LEFT stays on 0.
		unlock(3);
		Phone.press(Phone.LEFT);
		assertEquals(0, GameScreen.worldIndex);
		// With 0 and 2 open and 1 locked, DOWN skips 1 to land on 2, and then stays on 2 because
		// level 3 is locked.
		GameScreen.levelUnlocked[1] = false;
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		Phone.press(Phone.DOWN);
		assertEquals(2, GameScreen.currentIndex);
		Phone.press(Phone.DOWN);
		assertEquals(2, GameScreen.currentIndex);
		// Restores one unlocked level for the tests that follow.
		unlock(1);
	}

	// Rule: records spawn in order, listed types are skipped, type-8 actors get their script, and a
	// malformed or cut record ends spawning
	@Test
	public void actorRecordsSpawnUntilAMalformedOne() {
		waitOnLevel0();
		// The first record spawns nothing. The hero (type 0, defId 1, x 30) and two type-8 actors
		// follow, and only the one with params[0] of 1 gets a script. The empty record then stops
		// spawning before the type-4 record, leaving 3 actors.
		Object[] data = {records(new int[][] {{5, 3, 9, 20, 20, 0}, {6, 0, 1, 30, 40, 0, 2}, {6, 8, 2, 50, 40, 1, 1},
				{6, 8, 3, 60, 40, 0, -1}, {0}, {6, 4, 4, 70, 40, 0, 10}})};
		Phone.call("spawnActors", data);
		assertEquals(3, GameScreen.listCount);
		assertEquals(1, GameScreen.hero.defId);
		assertEquals(30 << 8, GameScreen.hero.posX);
		assertNotNull(GameScreen.sortedSprites[1].script);
		assertNull(GameScreen.sortedSprites[2].script);
		// The second record claims 6 values but holds 4, so only the hero spawns.
		data[0] = records(new int[][] {{6, 0, 1, 30, 40, 0, 2}, {6, 4, 4, 70, 40}});
		Phone.call("spawnActors", data);
		assertEquals(1, GameScreen.listCount);
		// Respawns the level's own actor data so that 5 starts normal play.
		Phone.call("spawnActors", new Object[] {Phone.get("actorData")});
		Phone.press('5');
		assertTrue(Phone.reach(17));
	}
}
