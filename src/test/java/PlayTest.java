/*
 * Drives level 0 through the Phone helper. Each scenario calls play() to reach a fresh level from
 * the main menu. It then steers the hero with key presses, frame steps and walk(), and checks
 * GameScreen's static fields, the hero's fields and single pixels of the off-screen buffer. The
 * rule tests first reach the in-game menu (14), then set positions and call camera, list and
 * update methods directly, private ones by name through Phone.call. Every position helper reads
 * the static hero, so play() must run first in each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Playing level 0 (layout in tools/makepacks.py): the hero's moves and walls, the camera, the scripted
 * actor's talk icon, text panel and dialog box, gems with the HUD and popups, loss by the hazard zone with
 * the red border, and the win by the exit with the results' counters and the progress saved. Then the rules
 * they rest on: camera modes and steps, actor lists and draw order, hazards, a tap within one frame.
 */
public class PlayTest {
	/**
	 * Set by play() from GameScreen.hero. at() and walk() read it, so they only work after play()
	 * has run in the same test.
	 */
	static Hero hero;

	/** New game (confirmed when progress exists), the first mode, then level 0 in play. */
	static void play() {
		// a script left open (by a failed test) keeps the in-game menu shut
		for (int i = 0; i < 5 && GameScreen.currentState == 17 && GameScreen.activeDialog != null; i++) {
			Phone.frames(20);
			Phone.press(Phone.RIGHT_SOFT);
		}
		Phone.menu();
		Phone.select(69);
		// A new game over existing progress asks first. FIRE alone keeps the default choice, so
		// LEFT moves to the confirming one.
		if (GameScreen.messageOpen) {
			Phone.press(Phone.LEFT);
			Phone.press(Phone.FIRE);
		}
		// State 11 is the first-mode screen. FIRE takes its first mode, and loaded() waits until
		// the level is in play.
		assertTrue(Phone.reach(11));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.loaded());
		hero = GameScreen.hero;
	}

	static int at(boolean x) {
		// Positions are fixed point with 8 fraction bits. For example, 120 << 8 = 30720 gives 120
		// back here.
		return (x ? hero.posX : hero.posY) >> 8;
	}

	/** Holds the key until the hero's x (or y) has passed the value, or the level has ended. */
	static void walk(int key, boolean x, int to) {
		// The starting side is recorded so the loop stops when the comparison flips. Walking right
		// from 22 to 140, up is true and the loop ends once x reaches 140. When moving down or
		// left, the value must drop below `to`.
		boolean up = at(x) < to;
		Phone.screen.keyPressed(key);
		// Capped at 250 frames so a hero stuck on a wall cannot hang the test. It also stops as
		// soon as the state leaves 17, the level in play.
		for (int i = 0; i < 250 && GameScreen.currentState == 17 && at(x) < to == up; i++) {
			Phone.frames(1);
		}
		Phone.screen.keyReleased(key);
		// Two more frames run after the release, so callers assert on a hero that has already seen
		// the key-up.
		Phone.frames(2);
	}

	static int pixel(int x, int y) throws Exception {
		// The buffer is a private static Image, reached by reflection. The mask drops alpha so
		// results compare as 0xRRGGBB.
		java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("buffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((Image) f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Object call(String name, Object... args) {
		return Phone.call(name, args);
	}

	// The hero walks 2 px a frame in four directions and walls stop it (it starts at 22,29 by walls).
	@Test
	public void heroWalksWithTheKeysAndWallsStopIt() {
		play();
		Phone.hold(Phone.UP, 10);
		Phone.hold(Phone.LEFT, 10);
		// Both 10-frame holds push into walls: y stays at 29, and x only moves from 22 to 21.
		assertEquals(21, at(true));
		assertEquals(29, at(false));
		assertTrue(hero.isFacingLeft());
		Phone.screen.keyPressed(Phone.RIGHT);
		// Three frames first get the walk under way. The speed is then checked against
		// BaseCanvas.frameCount, not the 5 requested frames. For example, 5 counted frames means
		// 10 px more.
		Phone.frames(3);
		int x = at(true), frame = BaseCanvas.frameCount;
		Phone.frames(5);
		assertEquals(x + 2 * (BaseCanvas.frameCount - frame), at(true));
		Phone.screen.keyReleased(Phone.RIGHT);
		Phone.frames(3);
		assertFalse(hero.isFacingLeft());
		assertEquals(29, at(false));
	}

	// The camera opens on the hero within the map and pans after it as it walks right.
	@Test
	public void cameraFollowsTheHero() {
		play();
		assertEquals(0, GameScreen.cameraX);
		walk(Phone.RIGHT, true, 140);
		Phone.frames(20);
		// 64 is the furthest right the camera goes on this map. The clamp test gives 64 again for
		// a hero at x 235.
		assertEquals(64, GameScreen.cameraX);
		assertEquals(0, GameScreen.cameraY);
	}

	// By the scripted actor (a gem taken on the way) the talk icon shows; 5 opens its text panel on
	// screen (two texts, 5 each, the hero held), then its dialog box that 5 closes, and the HUD is drawn
	// again; the right softkey skips a script.
	@Test
	public void scriptedActorRunsItsPanelAndDialog() throws Exception {
		play();
		walk(Phone.RIGHT, true, 172);
		walk(Phone.DOWN, false, 108);
		// Right to x 172 and down to y 108 puts the hero by the actor. Animation 20 of the action
		// icon is the talk icon.
		assertEquals(20, GameScreen.actionIcon.animationId);
		Phone.press('5');
		assertNotNull(GameScreen.activeDialog);
		assertEquals(0, Phone.get("panelText"));
		// Sampled while the first panel text is shown, and asserted only at the end of the test.
		int panel = pixel(88, 150);
		int x = at(true);
		// Five frames of LEFT leave x unchanged while the panel is up, because the hero is held.
		Phone.hold(Phone.LEFT, 5);
		assertEquals(x, at(true));
		Phone.press('5');
		assertEquals(1, Phone.get("panelText"));
		Phone.press('5');
		assertNotNull(GameScreen.dialog);
		// The dialog shows texts[2], the one after the panel's texts 0 and 1.
		assertEquals(GameScreen.texts[2], GameScreen.dialog.text);
		Phone.frames(20);
		assertEquals(0, pixel(5, 80));
		Phone.press('5');
		assertNull(GameScreen.dialog);
		assertNull(GameScreen.activeDialog);
		// 0x8F0000 at 100,25 is the HUD bar's colour. Seeing it again proves the HUD is redrawn
		// after the dialog closes.
		assertEquals(0x8F0000, pixel(100, 25));
		// Pressing 5 by the actor starts the script again. The right softkey then ends it and
		// resets panelText to -1.
		Phone.press('5');
		assertNotNull(GameScreen.activeDialog);
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(GameScreen.activeDialog);
		assertEquals(-1, Phone.get("panelText"));
		assertEquals(0, panel);
	}

	// A gem taken counts and scores, leaves the actor list, raises a popup that vanishes; the HUD bar
	// stays drawn.
	@Test
	public void gemCountsScoresAndRaisesAPopup() throws Exception {
		play();
		// Counts the gem actors (type 4) in the sorted list before any is taken. This count is the
		// total expected in params[10].
		int n = GameScreen.listCount, gems = 0;
		for (int i = 0; i < n; i++) {
			gems += GameScreen.sortedSprites[i].type == 4 ? 1 : 0;
		}
		walk(Phone.RIGHT, true, 172);
		walk(Phone.DOWN, false, 64);
		// One gem taken: params[9] is 1 and the score in params[11] is 10.
		assertEquals(1, hero.params[9]);
		assertEquals(gems, hero.params[10]);
		assertEquals(10, hero.params[11]);
		assertEquals(n - 1, GameScreen.listCount);
		// Popup slot 0 holds popup id 0 and has risen above y 98. After 25 more frames the slot is
		// free (-1).
		assertEquals(0, GameScreen.popupIds[0]);
		assertTrue(GameScreen.popupY[0] < 98);
		assertEquals(0x8F0000, pixel(100, 25));
		Phone.frames(25);
		assertEquals(-1, GameScreen.popupIds[0]);
	}

	// The hazard zone (not its red floor) takes a point, shown on the HUD's health bar (green full,
	// dark red lost, at 23,6 50x10) and by the red border, then 30 safe frames, and the third hit fails the
	// level (20).
	@Test
	public void hazardZoneTakesAllHealthAndFailsTheLevel() throws Exception {
		play();
		// (65,10) lies inside the health bar at 23,6, 50 wide by 10 high. Before any hit it is the
		// full green.
		int full = pixel(65, 10);
		walk(Phone.DOWN, false, 137);
		walk(Phone.RIGHT, true, 57);
		assertEquals(2, hero.health);
		assertEquals(0x22CC22, full);
		assertEquals(0x660000, pixel(65, 10));
		// The tile just above the hero's foot point is not type 3, the red floor, so this hit
		// comes from the zone itself.
		assertTrue(GameScreen.tileTypeAtPixel(at(true), at(false) - 1) != 3);
		// Fifteen frames later health is still 2, because the hero is inside the 30 safe frames
		// after a hit.
		Phone.frames(15);
		assertEquals(2, hero.health);
		boolean red = false;
		// Frames are stepped one by one, up to 30, until both side edges at y 150 are red on the
		// same frame.
		for (int i = 0; i < 30 && !red; i++) {
			Phone.frames(1);
			red = pixel(1, 150) == 0xFF0000 && pixel(174, 150) == 0xFF0000;
		}
		assertTrue(red);
		// Staying in the zone, further hits use up the health and the level fails (20).
		assertTrue(Phone.reach(20));
	}

	// The exit completes the level (19) and saves the next level (part 2); the results (21) follow
	// after 64 ticks with the time, gems, hits and score.
	@Test
	public void exitCompletesTheLevelWithItsCounters() throws Exception {
		play();
		// Route to the exit: right to x 172, down to y 186, then right to x 230.
		walk(Phone.RIGHT, true, 172);
		walk(Phone.DOWN, false, 186);
		walk(Phone.RIGHT, true, 230);
		assertEquals(19, GameScreen.currentState);
		// In "MC2" the short at 4 is the level and the short at 6 is the unlocked count (see
		// ProgressTest). Level 1 is the next level after level 0.
		byte[] saved = BaseCanvas.readRecord("MC2");
		assertEquals(1, BaseCanvas.readShort(saved, 4));
		assertTrue(BaseCanvas.readShort(saved, 6) >= 1);
		// After 40 frames the state is still 19; the results screen (21) comes only after 64
		// ticks.
		Phone.frames(40);
		assertEquals(19, GameScreen.currentState);
		assertTrue(Phone.reach(21));
		assertTrue(GameScreen.levelStats[0] > 3000);
		// Two gems at 10 each give the score of 20, with 0 hits taken.
		assertArrayEquals(new int[] {2, 0, 20},
				new int[] {GameScreen.levelStats[1], GameScreen.levelStats[2], GameScreen.levelStats[3]});
	}

	// Rules: camera steps halve the distance up to the limit; centring is clamped to the map; panning
	// looks ahead of the facing side.
	@Test
	public void cameraModesClampAndStep() {
		// clampStep halves the distance with integer division, then limits it. 30 → 15, capped to
		// 7; 5 → 2; 1 → 0; -30 → -7.
		assertEquals(7, call("clampStep", 30, 7));
		assertEquals(2, call("clampStep", 5, 7));
		assertEquals(0, call("clampStep", 1, 7));
		assertEquals(-7, call("clampStep", -30, 7));
		play();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
		// Centred on a hero at 120,120, the camera lands at 120-88 = 32 and 120-104 = 16, half of
		// a 176 by 208 view. The first update also switches mode 0 to mode 1.
		hero.posX = 120 << 8;
		hero.posY = 120 << 8;
		GameScreen.setCameraMode(0);
		GameScreen.updateCamera();
		assertEquals(32, GameScreen.cameraX);
		assertEquals(16, GameScreen.cameraY);
		assertEquals(1, GameScreen.getCameraMode());
		// 235-88 = 147 is past the map's limit, so centring clamps x to 64.
		hero.posX = 235 << 8;
		GameScreen.setCameraMode(0);
		GameScreen.updateCamera();
		assertEquals(64, GameScreen.cameraX);
		hero.posX = 70 << 8;
		hero.posY = 150 << 8;
		// With cameraX forced to 20 and no pan frames, x holds. Only y steps toward the hero, from
		// 16 to 10.
		GameScreen.cameraX = 20;
		GameScreen.updateCamera();
		assertEquals(20, GameScreen.cameraX);
		assertEquals(10, GameScreen.cameraY);
		// With pan frames the camera looks ahead of the facing side: right moves x from 20 to 23.
		// Setting flag bit 1 turns the hero left and moves x to 16.
		GameScreen.panFrames = 2;
		GameScreen.updateCamera();
		assertEquals(23, GameScreen.cameraX);
		hero.flags |= 1;
		GameScreen.panFrames = 2;
		GameScreen.updateCamera();
		assertEquals(16, GameScreen.cameraX);
	}

	// Rules: dead actors are compacted out with the id order kept; the front list drops damaging kinds and
	// off-screen actors (unless flagged) and runs by layer then y; the hero is never in the back list.
	// Records end with the zone and exit. An actor without an id (-1) sorts last.
	@Test
	public void actorListsSortCompactAndOrder() {
		play();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
		Actor[] list = GameScreen.sortedSprites;
		int n = GameScreen.listCount;
		// The last two records are the exit and the zone, per the rules above. Neither is drawn in
		// front unless flag 8 is set.
		Actor exit = list[n - 1];
		assertEquals(false, call("isFrontCandidate", exit));
		assertEquals(false, call("isFrontCandidate", list[n - 2]));
		exit.flags |= 8;
		assertEquals(true, call("isFrontCandidate", exit));
		exit.flags &= ~8;
		// Flag 0x8000 marks list[1] dead. needsCompact makes sortAndCollect drop it: the count
		// falls by one, the next id (2) slides into slot 1, and the exit moves up to n-2.
		list[1].flags |= 0x8000;
		GameScreen.needsCompact = true;
		call("sortAndCollect");
		assertEquals(n - 1, GameScreen.listCount);
		assertEquals(2, list[1].defId);
		assertSame(exit, list[n - 2]);
		// frontCount and backCount are private, so they are read by name through Phone.get.
		int front = (Integer) Phone.get("frontCount");
		for (int i = 1; i < front; i++) {
			Actor a = GameScreen.visibleSprites[i - 1], b = GameScreen.visibleSprites[i];
			assertTrue(a.layer < b.layer || a.layer == b.layer && a.posY <= b.posY);
		}
		assertSame(GameScreen.hero, GameScreen.visibleSprites[front - 1]);
		for (int i = 0; i < (Integer) Phone.get("backCount"); i++) {
			assertTrue(GameScreen.backSprites[i] != GameScreen.hero);
		}
		// With defId -1, sortFrom(0) moves that actor to the end of the n-1 entries, and id 3
		// takes slot 1.
		list[1].defId = -1;
		call("sortFrom", 0);
		assertEquals(3, list[1].defId);
		assertEquals(-1, list[n - 2].defId);
	}

	// Rules: hazards: the red floor under the hero's feet, 30 safe frames after a hit, and at no health the
	// hero is dying.
	@Test
	public void hazardsHurtOnceInThirtyFrames() {
		play();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.reach(14));
		// (97,130) is on the red floor, so a single update hits the hero and flags the border for
		// redrawing.
		hero.posX = 97 << 8;
		hero.posY = 130 << 8;
		hero.update(false);
		assertEquals(2, hero.health);
		assertEquals(2, hero.params[2]);
		assertTrue(GameScreen.borderDirty);
		// Twenty-nine more updates stay inside the 30 safe frames. The 31 after that end with
		// health -1 and the hero dying.
		for (int i = 0; i < 29; i++) {
			hero.update(false);
		}
		assertEquals(2, hero.health);
		for (int i = 0; i < 31; i++) {
			hero.update(false);
		}
		assertEquals(-1, hero.health);
		assertTrue(hero.dying && hero.nextStep);
	}

	// Rule: a key pressed and released within one frame is dropped.
	@Test
	public void aTapWithinOneFrameIsDropped() {
		Phone.menu();
		int cursor = GameScreen.menuCursor;
		Phone.frames(1);
		// Press and release both happen between two frames, so the press is never seen. The cursor
		// stays put, and bit 2048 is not left held.
		Phone.screen.keyPressed(Phone.DOWN);
		Phone.screen.keyReleased(Phone.DOWN);
		Phone.frames(3);
		assertEquals(cursor, GameScreen.menuCursor);
		assertFalse(GameScreen.isHeld(2048));
	}
}
