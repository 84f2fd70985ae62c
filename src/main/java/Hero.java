// The player's actor: moved with the direction keys, stopped by wall tiles, hurt by hazards.
public class Hero extends Actor {
	/**
	 * motion holds min x, min y, max x and max y in pixels, and create resets it to the map size.
	 * fits treats the max values as exclusive.
	 */
	static int[] motion = new int[4];
	static int rank, streak;
	static boolean stunned;
	static int[] portraitTable, stageInfo;

	int activeItem = -1, anim = -1, health, mount = -1, phase, points, subState, weapon = -1, turnRate, jumpState, ladderDir;
	int safeFrames;
	boolean dying, nextStep, pendingReset, busy;
	Actor carried, shadow, focus, partner;
	Object target;

	void update(boolean blocked) {
		animate();
		// loadLevelState restores health alone
		params[2] = health;
		if (safeFrames > 0) {
			safeFrames--;
		}
		velX = 0;
		velY = 0;
		if (blocked || GameScreen.freeCamera || dying) {
			return;
		}
		int dx = 0, dy = 0;
		if (GameScreen.isHeld(4112)) {
			dx = -1;
			flags |= 1;
		} else if (GameScreen.isHeld(8256)) {
			dx = 1;
			flags &= ~1;
		} else if (GameScreen.isHeld(1028)) {
			dy = -1;
		} else if (GameScreen.isHeld(2304)) {
			dy = 1;
		}
		// The largest step from stageInfo[1] down to 1 px is tried first, and the first that fits
		// is used. For example, with speed 3 and a wall 2 px away, 3 fails and 2 moves. If no step
		// fits, the hero stays put.
		for (int s = stageInfo[1]; s > 0; s--) {
			if (fits(dx * s, dy * s)) {
				velX = dx * s << 8;
				velY = dy * s << 8;
				break;
			}
		}
		// Tile type 3 is checked at the pixel just above the foot point.
		if (GameScreen.tileTypeAtPixel(posX >> 8, (posY >> 8) - 1) == 3) {
			hurt();
		}
	}

	// True when the collision box moved by (dx, dy) px stays inside motion and off wall tiles.
	boolean fits(int dx, int dy) {
		// The box is in whole pixels, and x2 and y2 are inclusive.
		int x1 = (posX + params[5] >> 8) + dx;
		int y1 = (posY + params[6] >> 8) + dy;
		int x2 = x1 + (params[7] >> 8) - 1;
		int y2 = y1 + (params[8] >> 8) - 1;
		if (x1 < motion[0] || y1 < motion[1] || x2 >= motion[2] || y2 >= motion[3]) {
			return false;
		}
		// Points are sampled every 15 px and always at the far edge. For example, a 40 px box from
		// x 0 is tested at 0, 15, 30 and 39.
		for (int y = y1; ; y = Math.min(y + 15, y2)) {
			for (int x = x1; ; x = Math.min(x + 15, x2)) {
				if (GameScreen.tileTypeAtPixel(x, y) == 2) {
					return false;
				}
				if (x == x2) {
					break;
				}
			}
			if (y == y2) {
				return true;
			}
		}
	}

	void hurt() {
		if (safeFrames > 0 || dying) {
			return;
		}
		// 30 update calls of immunity, about 1.2 s at 40 ms frames. Once health runs out it is set
		// to -1 and the hero is marked as dying.
		safeFrames = 30;
		if (--health <= 0) {
			health = -1;
			nextStep = true;
			dying = true;
		}
		params[2] = health;
		GameScreen.statsDirty = true;
		GameScreen.markBorderDirty();
		GameScreen.startFlash(8);
		GameScreen.playSound(30);
	}

	void destroy() {
		flags |= 0x8000;
		releaseImages();
	}

	boolean isBusy() {
		return busy;
	}

	boolean isRiding() {
		return mount != -1;
	}

	boolean isThrowable() {
		return carried != null;
	}

	void setVelocity(int x, int y) {
		velX = x;
		velY = y;
	}
}
