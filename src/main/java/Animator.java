// Animation player over a Bitmap, and the static tile layer (only layer 0 exists) drawn under the actors.
import javax.microedition.lcdui.Graphics;

public class Animator {
	static int viewW, viewH, tileW, tileH;
	static byte[] layerMap;
	static Bitmap layerTiles;
	static int mapOffset, cols, rows, originX, originY;

	Bitmap bitmap;
	int animationId = -1;
	int x, y;
	/**
	 * current is the step index, time is the milliseconds spent in that step, and loops is the
	 * count of plays left, where -1 means forever.
	 */
	int current, time, loops;
	boolean finished = true;

	Animator(Bitmap b, int x, int y) {
		bitmap = b;
		this.x = x;
		this.y = y;
	}

	// A new sheet stops the animation, so the next play starts afresh.
	void setBitmap(Bitmap b) {
		if (b != bitmap) {
			bitmap = b;
			animationId = -1;
			finished = true;
		}
	}

	void play(int anim, int loops) {
		// Replaying the running animation is ignored, so callers may call play every frame without
		// restarting it.
		if (anim == animationId && !finished) {
			return;
		}
		animationId = anim;
		this.loops = loops;
		current = 0;
		time = 0;
		// An unknown or empty animation counts as finished at once.
		finished = length() == 0;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void update(int ms) {
		if (finished) {
			return;
		}
		time += ms;
		int t;
		// One long frame can advance several steps. For example, with 100 ms steps and time at
		// 250, two steps pass and 50 ms remain. Bitmap.frameTime is never below 10 ms, so the loop
		// always ends.
		while (!finished && time >= (t = bitmap.frameTime(animationId, current))) {
			time -= t;
			step();
		}
	}

	void draw() {
		if (current < length()) {
			bitmap.drawFrame(BaseCanvas.graphics, animationId, current, x, y, 0);
		}
	}

	boolean isFinished() {
		return finished;
	}

	int frame() {
		return current;
	}

	void setFrame(int i) {
		// An index out of range is ignored.
		if (i >= 0 && i < length()) {
			current = i;
			time = 0;
		}
	}

	int length() {
		if (bitmap == null || animationId < 0 || animationId >= bitmap.getAnimCount()) {
			return 0;
		}
		return bitmap.getFrameCount(animationId);
	}

	// Advances one step; at the end a looping animation restarts and a counted one stops on its last step.
	void step() {
		if (finished || ++current < length()) {
			return;
		}
		// With loops = 2, the first end lowers it to 1 and restarts, and the second end lowers it
		// to 0 and stops on the last step. A value of 0 also stops at the first end.
		if (loops != -1 && --loops <= 0) {
			finished = true;
			current = length() - 1;
			time = 0;
		} else {
			current = 0;
		}
	}

	static void setBounds(int w, int h, int tw, int th) {
		viewW = w;
		viewH = h;
		tileW = tw;
		tileH = th;
	}

	// Selects map mapIndex of the tile map entry: u8 count, then per map u16 cols, u16 rows, cols*rows tile frames.
	static void configure(int layer, byte[] map, byte[] attr, Object none, Bitmap tiles, boolean special, int a,
			int mapIndex, int b) {
		// off starts at 1 to skip the map count byte. Each map header is 4 bytes in big-endian
		// order.
		int off = 1;
		for (int i = 0; ; i++) {
			cols = (map[off] & 0xFF) << 8 | map[off + 1] & 0xFF;
			rows = (map[off + 2] & 0xFF) << 8 | map[off + 3] & 0xFF;
			off += 4;
			if (i == mapIndex) {
				break;
			}
			off += cols * rows;
		}
		layerMap = map;
		mapOffset = off;
		layerTiles = tiles;
	}

	static void configureFlags(int layer, byte[] map, byte[] attr, Object none, Bitmap tiles, int flags, int a,
			int mapIndex, int b) {
		configure(layer, map, attr, none, tiles, flags != 0, a, mapIndex, b);
	}

	static int getWidth(int layer) {
		// The layer argument is ignored, because all the layer state is a single static set.
		return cols * tileW;
	}

	static int getHeight(int layer) {
		return rows * tileH;
	}

	static void setPosition(int layer, int x, int y) {
		originX = x;
		originY = y;
	}

	static int viewX(int layer) {
		return originX;
	}

	static int viewY(int layer) {
		return originY;
	}

	// The layer is drawn straight from its map every time, so there is no cache to flush.
	static void flush(int layer) {
	}

	// Draws the tiles in view, each frame centred on its tile, at screen y offset y.
	static void drawLayer(Graphics g, int layer, int y, int z) {
		if (layerMap == null) {
			return;
		}
		// The last column in view is rounded up. For example, with originX 20, viewW 176 and tileW
		// 16, c1 is (20+176+15)/16 = 13, and the columns drawn run from 20/16 = 1 to 12.
		int c1 = Math.min(cols, (originX + viewW + tileW - 1) / tileW);
		int r1 = Math.min(rows, (originY + viewH + tileH - 1) / tileH);
		for (int r = Math.max(0, originY / tileH); r < r1; r++) {
			for (int c = Math.max(0, originX / tileW); c < c1; c++) {
				// The map byte is read unsigned as the frame index, and half a tile is added to
				// reach the centre.
				layerTiles.drawFrame(g, layerMap[mapOffset + r * cols + c] & 0xFF, c * tileW - originX + tileW / 2,
						y + r * tileH - originY + tileH / 2, 0);
			}
		}
	}

	static void unload(int layer) {
		layerMap = null;
		layerTiles = null;
		cols = 0;
		rows = 0;
		originX = 0;
		originY = 0;
	}
}
