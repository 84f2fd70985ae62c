// Sprite sheet (frame sizes, animations, palettes) that also serves as the font, drawn with the device font.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Bitmap {
	/**
	 * lines is static, so prepareText on any Bitmap overwrites the count that every Bitmap
	 * reports.
	 */
	static int lines;

	int height;
	byte[] data;
	byte[] frames;
	byte[][] anims;
	short[] colors;
	short[][] palettes;
	int[] fills;
	/**
	 * built has one bit for each palette index passed to buildImages.
	 */
	int built;
	boolean cached;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	int color = 0xFFFFFF;

	/**
	 * The layout is a u8 frame count with a width and height byte per frame, then a u8 animation
	 * count with, for each animation, a u8 step count and a frame-and-duration byte pair per step.
	 * An optional fill section follows, with a u8 count and 6 bytes per entry.
	 */
	void load(byte[] d, int off) {
		data = d;
		int n = d[off++] & 0xFF;
		frames = new byte[n << 1];
		System.arraycopy(d, off, frames, 0, n << 1);
		off += n << 1;
		anims = new byte[d[off++] & 0xFF][];
		for (int i = 0; i < anims.length; i++) {
			n = (d[off++] & 0xFF) << 1;
			anims[i] = new byte[n];
			System.arraycopy(d, off, anims[i], 0, n);
			off += n;
		}
		if (off < d.length) {
			fills = new int[(d[off++] & 0xFF) * 3];
			for (int i = 0; i < fills.length; i += 3, off += 6) {
				// The nibbles form a 12-bit colour, and multiplying by 17 widens each one to a
				// full byte. For example, bytes 0x0F and 0x80 give 0x0F0800 * 17 = 0xFF8800. A
				// first byte of 0xFF leaves -1, which means no fill.
				fills[i] = d[off] == -1 ? -1 : ((d[off] & 0xF) << 16 | (d[off + 1] & 0xF0) << 4 | d[off + 1] & 0xF) * 17;
				// The x and y offsets are signed 16-bit values.
				fills[i + 1] = (short) (d[off + 2] << 8 | d[off + 3] & 0xFF);
				fills[i + 2] = (short) (d[off + 4] << 8 | d[off + 5] & 0xFF);
			}
		}
	}

	// The art is blank, so there is nothing to build beyond noting the palette.
	void buildImages(int p, int a, int b, int c) {
		built |= 1 << p;
	}

	void releaseData() {
		data = null;
	}

	void setCached(boolean c) {
		cached = c;
	}

	void setPaletteData(short[] p) {
		colors = p;
	}

	void shareData(Bitmap b) {
		frames = b.frames;
		anims = b.anims;
		colors = b.colors;
		palettes = b.palettes;
	}

	void initFont() {
		height = font.getHeight();
	}

	void loadExtra(int slot, byte[] d) {
		// The entry is a big-endian u16 count followed by that many big-endian shorts.
		short[] p = new short[(d[0] & 0xFF) << 8 | d[1] & 0xFF];
		for (int i = 0; i < p.length; i++) {
			p[i] = (short) (d[2 + 2 * i] << 8 | d[3 + 2 * i] & 0xFF);
		}
		// The palette array grows to reach slot and keeps the palettes already there.
		if (palettes == null || palettes.length <= slot) {
			short[][] t = new short[slot + 1][];
			if (palettes != null) {
				System.arraycopy(palettes, 0, t, 0, palettes.length);
			}
			palettes = t;
		}
		palettes[slot] = p;
	}

	void dispose() {
		data = null;
		frames = null;
		anims = null;
		colors = null;
		palettes = null;
		fills = null;
		font = null;
	}

	// The art is blank: frames keep their sizes and draw nothing, except that the data may give the first
	// frames a plain colour (0xFFFF for none) and its top-left offset: the placeholder of a backdrop, a tile
	// or a marker.
	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (fills != null && frame * 3 < fills.length && fills[frame * 3] >= 0) {
			g.setColor(fills[frame * 3]);
			g.fillRect(x + fills[frame * 3 + 1], y + fills[frame * 3 + 2], getFrameWidth(frame), getFrameHeight(frame));
		}
	}

	void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
		drawFrame(g, frameIndex(anim, step), x, y, flags);
	}

	int getFrameWidth(int f) {
		return frames[f << 1] & 0xFF;
	}

	int getFrameHeight(int f) {
		return frames[(f << 1) + 1] & 0xFF;
	}

	int frameIndex(int anim, int step) {
		return anims[anim][step << 1] & 0xFF;
	}

	int getFrameCount(int anim) {
		return anims[anim].length >> 1;
	}

	int getAnimCount() {
		return anims == null ? 0 : anims.length;
	}

	// Duration of a step in ms.
	int frameTime(int anim, int step) {
		// Durations are counted in units of 10 ms, and 0 is treated as 1. This 10 ms minimum keeps
		// Animator.update from looping forever.
		return Math.max(1, anims[anim][(step << 1) + 1] & 0xFF) * 10;
	}

	void setPalette(int p) {
		color = 0xFFFFFF;
		if (colors != null && p >= 0 && p < colors.length) {
			int c = colors[p];
			// The colour uses the same nibble widening as the fills, so 0xF80 becomes 0xFF8800. An
			// out-of-range palette gives white.
			color = ((c & 0xF00) << 8 | (c & 0xF0) << 4 | c & 0xF) * 17;
		}
	}

	int charWidth(char c) {
		return font.charWidth(c);
	}

	void prepareText(String s) {
		// With unlimited width, only '\n' breaks lines, so this counts hard lines.
		lines = wrapText(s, Integer.MAX_VALUE, 0).length;
	}

	static int lastLineCount() {
		return lines;
	}

	String fitText(String s, int width) {
		short[] b = wrapText(s, width, 0);
		StringBuffer sb = new StringBuffer();
		int start = 0;
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(s.substring(start, b[i]));
			// nextLine skips the one space or newline at the break, so the next line starts after
			// it.
			start = nextLine(s, b[i]);
		}
		return sb.toString();
	}

	// Entry i is the end (exclusive) of line i; lines break at '\n', or at the last space that fits.
	short[] wrapText(String s, int width, int maxHeight) {
		int len = s.length();
		// Every line takes at least one character, so len entries are enough, and an empty string
		// gives no lines.
		short[] t = new short[len];
		int n = 0;
		for (int pos = 0; pos < len; pos = nextLine(s, t[n++])) {
			// When maxHeight is above 0, lines stop before the block would exceed it.
			if (maxHeight > 0 && (n + 1) * height > maxHeight) {
				break;
			}
			int end = pos;
			int w = 0;
			int space = -1;
			while (end < len && s.charAt(end) != '\n') {
				char c = s.charAt(end);
				if (c == ' ') {
					space = end;
				}
				w += font.charWidth(c);
				// Requiring end > pos lets a single glyph wider than width still form a line of
				// its own.
				if (w > width && end > pos) {
					break;
				}
				end++;
			}
			// Lines fall back to the last space only when the line overflowed and the space lies
			// after its start; otherwise the word is cut. For example, "ab cd" with room for "ab
			// c" breaks at 2, and the next line starts at 3.
			if (end < len && s.charAt(end) != '\n' && space > pos) {
				end = space;
			}
			t[n] = (short) end;
		}
		short[] b = new short[n];
		System.arraycopy(t, 0, b, 0, n);
		return b;
	}

	private static int nextLine(String s, int end) {
		if (end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n')) {
			end++;
		}
		return end;
	}

	// Lines are anchored horizontally at x; the block is anchored at y by TOP, VCENTER or BOTTOM.
	void drawWrapped(Graphics g, String s, short[] breaks, int x, int y, int firstLine, int maxLines, int anchor) {
		int n = Math.min(breaks.length - firstLine, maxLines);
		if (n <= 0) {
			return;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			// VCENTER lifts the block by half its height and BOTTOM by its whole height.
			y -= n * height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= n * height;
		}
		anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
		if (anchor == 0) {
			anchor = Graphics.LEFT;
		}
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		g.setColor(color);
		g.setFont(font);
		// The first line's start comes from the break before it.
		int start = firstLine == 0 ? 0 : nextLine(s, breaks[firstLine - 1]);
		for (int i = firstLine; i < firstLine + n; i++) {
			// A break past the end of s is clamped to the length of s.
			int end = Math.min(breaks[i], s.length());
			if (start < end) {
				g.drawString(s.substring(start, end), x, y, anchor | Graphics.TOP);
			}
			start = nextLine(s, end);
			y += height;
		}
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawWrapped(g, s, wrapText(s, Integer.MAX_VALUE, 0), x, y, 0, Integer.MAX_VALUE, anchor);
	}
}
