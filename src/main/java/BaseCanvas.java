// Base canvas of the game: frame loop, back buffer, drawing, pack, text and record-store helpers.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.*;

public abstract class BaseCanvas extends Canvas implements Runnable {
	static Graphics graphics;
	/**
	 * showNotify sets repaintAll, and paint clears it once a frame has been drawn.
	 */
	static boolean repaintAll = true;
	/**
	 * frameMillis is the milliseconds between the starts of consecutive frames, so the first frame
	 * gets 0.
	 */
	static int frameMillis;
	static int frameCount;
	/**
	 * entryType is the type byte of the entry last read by readData.
	 */
	static int entryType;

	/**
	 * FRAME_TIME is the target frame length in ms, which gives 25 frames per second.
	 */
	private static final int FRAME_TIME = 40;
	/**
	 * The quarter-wave table has one entry per degree, 0 to 90 inclusive, and sin folds every
	 * other angle onto it.
	 */
	private static final int[] SIN = {
		0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
		88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
		165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
		222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251,
		252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256
	};

	private static BaseCanvas canvas;
	private static MIDlet midlet;
	private static boolean running;
	private static Image buffer;
	private static int alphaColor;
	private static boolean alphaSet;
	private static final Random random = new Random();

	private static byte[] packData;
	private static int[] entryOffsets;
	private static int[] entryLengths;
	private static byte[] entryTypes;
	private static int position;

	private static String encoding = "UTF-8";
	private static String[] strings;

	protected BaseCanvas(Object app, Object display) {
		canvas = this;
		midlet = (MIDlet) app;
		// All drawing goes into this fixed 176 by 208 buffer, and paint(Graphics) copies it to the
		// screen.
		buffer = Image.createImage(176, 208);
		graphics = buffer.getGraphics();
	}

	abstract void paint() throws Exception;

	public abstract void update() throws Exception;

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		// An exception in update is logged and the loop goes on. serviceRepaints waits for the
		// paint, and the loop then sleeps for whatever remains of 40 ms; for example, a 15 ms
		// frame sleeps 25 ms.
		while (running) {
			long now = System.currentTimeMillis();
			frameMillis = (int) (now - last);
			last = now;
			try {
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			frameCount++;
			long wait = FRAME_TIME - (System.currentTimeMillis() - now);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected void paint(Graphics g) {
		try {
			paint();
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaintAll = false;
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		// On a display taller than 208 px, the area below the buffer is filled black.
		g.fillRect(0, 208, getWidth(), getHeight() - 208);
	}

	protected void showNotify() {
		repaintAll = true;
	}

	static void initCanvas() {
		canvas.setFullScreenMode(true);
	}

	static void exit() {
		// The loop stops after the frame that is running.
		running = false;
		midlet.notifyDestroyed();
	}

	static boolean isBuffered() {
		return true;
	}

	static int getScreenWidth() {
		return 176;
	}

	static int getScreenHeight() {
		return 208;
	}

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	static int getClipX() {
		return graphics.getClipX();
	}

	static int getClipY() {
		return graphics.getClipY();
	}

	static int getClipWidth() {
		return graphics.getClipWidth();
	}

	static int getClipHeight() {
		return graphics.getClipHeight();
	}

	static void setColor(int rgb) {
		graphics.setColor(rgb & 0xFFFFFF);
	}

	static void setAlphaColor(int argb) {
		alphaColor = argb;
		// The alpha colour is one-shot and applies only to the next fillRect.
		alphaSet = true;
	}

	static void fillRect(int x, int y, int w, int h) {
		fillRect(graphics, x, y, w, h);
	}

	// After setAlphaColor the fill blends that ARGB colour over the back buffer (inside the clip).
	static void fillRect(Graphics g, int x, int y, int w, int h) {
		if (!alphaSet) {
			g.fillRect(x, y, w, h);
			return;
		}
		// The flag is cleared before the rectangle is clipped, so even a fill clipped to nothing
		// uses up the alpha colour.
		alphaSet = false;
		// The rectangle is cut to the clip and to the 176 by 208 buffer.
		int left = Math.max(Math.max(x, g.getClipX()), 0);
		int top = Math.max(Math.max(y, g.getClipY()), 0);
		w = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), 176) - left;
		h = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), 208) - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		// The pixels are read from the back buffer, whatever g is.
		buffer.getRGB(rgb, 0, w, left, top, w, h);
		int alpha = alphaColor >>> 24;
		for (int i = 0; i < rgb.length; i++) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int d = (rgb[i] >> shift) & 0xFF;
				// Each channel becomes d + (s - d) * alpha / 255. For example, with d = 0, s = 255
				// and alpha = 128, the channel becomes 128.
				color |= (d + (((alphaColor >> shift) & 0xFF) - d) * alpha / 255) << shift;
			}
			rgb[i] = color;
		}
		g.drawRGB(rgb, 0, w, left, top, w, h, false);
	}

	static void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	static void fillArc(int x, int y, int w, int h, int start, int arc) {
		graphics.fillArc(x, y, w, h, start, arc);
	}

	// Vertical gradient: steps horizontal bands from c1 at the top to c2 at the bottom.
	static void fillGradient(int x, int y, int w, int h, int c1, int c2, int steps) {
		// last keeps the division from using zero when steps is 1. For example, black to 0x0000FF
		// in 3 steps gives blue values 0, 127 and 255, and with h = 10 the bands are 3, 3 and 4 px
		// high.
		int last = steps > 1 ? steps - 1 : 1;
		for (int i = 0; i < steps; i++) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int a = (c1 >> shift) & 0xFF;
				int b = (c2 >> shift) & 0xFF;
				color |= (a + (b - a) * i / last) << shift;
			}
			int top = y + h * i / steps;
			graphics.setColor(color);
			graphics.fillRect(x, top, w, y + h * (i + 1) / steps - top);
		}
	}

	static void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	static void drawString(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	static void openPack(String name) {
		InputStream in = BaseCanvas.class.getResourceAsStream(name);
		if (in == null) {
			throw new RuntimeException(new StringBuffer().append("no pack ").append(name).toString());
		}
		try {
			DataInputStream data = new DataInputStream(in);
			// The pack layout is a u16 entry count, then a type byte and an int length for each
			// entry, then all entry bodies back to back. Each offset is the sum of the lengths
			// before it.
			int count = data.readUnsignedShort();
			entryTypes = new byte[count];
			entryOffsets = new int[count];
			entryLengths = new int[count];
			int size = 0;
			for (int i = 0; i < count; i++) {
				entryTypes[i] = data.readByte();
				entryLengths[i] = data.readInt();
				entryOffsets[i] = size;
				size += entryLengths[i];
			}
			packData = new byte[size];
			// A pack shorter than its header declares throws EOFException, an IOException, which
			// ends up as "bad pack".
			data.readFully(packData);
			data.close();
		} catch (IOException e) {
			closePack();
			throw new RuntimeException(new StringBuffer().append("bad pack ").append(name).toString());
		}
	}

	static void closePack() {
		packData = null;
		entryOffsets = null;
		entryLengths = null;
		entryTypes = null;
	}

	static byte[] readData(int entry) {
		byte[] data = new byte[entryLengths[entry]];
		System.arraycopy(packData, entryOffsets[entry], data, 0, data.length);
		entryType = entryTypes[entry];
		return data;
	}

	static Object readObject(int entry) {
		selectEntry(entry);
		int type = entryTypes[entry];
		// Every object entry starts with a u16 count. Type 11 holds shorts, 12 ints, 13 rows that
		// each carry their own u16 count, and 14 bytes. The values are read through the shared
		// cursor.
		int n = readUnsignedShort();
		if (type == 11) {
			short[] values = new short[n];
			for (int i = 0; i < n; i++) {
				values[i] = readShort(packData, position);
				position += 2;
			}
			return values;
		}
		if (type == 12) {
			return readInts(n);
		}
		if (type == 13) {
			int[][] rows = new int[n][];
			for (int i = 0; i < n; i++) {
				rows[i] = readInts(readUnsignedShort());
			}
			return rows;
		}
		if (type == 14) {
			byte[] values = new byte[n];
			readBytes(values, 0, n);
			return values;
		}
		throw new RuntimeException(new StringBuffer().append("entry ").append(entry).append(" is no object").toString());
	}

	private static int readUnsignedShort() {
		int value = readShort(packData, position) & 0xFFFF;
		position += 2;
		return value;
	}

	private static int[] readInts(int n) {
		int[] values = new int[n];
		for (int i = 0; i < n; i++) {
			values[i] = readInt();
		}
		return values;
	}

	static void selectEntry(int entry) {
		// The cursor moves on with readInt, readBytes and readObject, and none of them checks it
		// against the entry's length.
		position = entryOffsets[entry];
	}

	static int readInt() {
		int value = readInt(packData, position);
		position += 4;
		return value;
	}

	static void readBytes(byte[] buf, int off, int len) {
		System.arraycopy(packData, position, buf, off, len);
		position += len;
	}

	static void setEncoding(String enc) {
		encoding = enc;
	}

	static void loadTextPack(String pack, int section) {
		openPack(pack);
		try {
			selectEntry(section);
			// A text section is an int count, then count int end offsets, then the text bytes.
			// Each string runs from the previous end to its own end, so ends 5 and 9 give bytes
			// [0,5) and [5,9) after base.
			int count = readInt();
			int base = position + count * 4;
			strings = new String[count];
			int start = 0;
			for (int i = 0; i < count; i++) {
				int end = readInt();
				strings[i] = new String(packData, base + start, end - start, encoding);
				start = end;
			}
		} catch (UnsupportedEncodingException e) {
			strings = null;
			throw new RuntimeException(new StringBuffer().append("no encoding ").append(encoding).toString());
		} finally {
			// The pack is closed in every case, which also discards any pack opened before this
			// call.
			closePack();
		}
	}

	static String getString(int id) {
		if (strings == null || id < 0 || id >= strings.length) {
			return null;
		}
		return strings[id];
	}

	static String getLanguageCode(int lang) {
		return Integer.toString(lang);
	}

	static void saveRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// The store keeps only record 1: the first save adds it and later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	static byte[] readRecord(String store) throws Exception {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(store, false);
		} catch (RecordStoreNotFoundException e) {
			// A missing store or a missing record 1 both give null.
			return null;
		}
		try {
			return rs.getRecord(1);
		} catch (InvalidRecordIDException e) {
			return null;
		} finally {
			rs.closeRecordStore();
		}
	}

	static short readShort(byte[] b, int off) {
		// Big-endian order, the reverse of Dialog.u16.
		return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
	}

	static byte readByte(byte[] b, int off) {
		return b[off];
	}

	static int readInt(byte[] b, int off) {
		return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static void writeShort(byte[] b, int off, short v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	static void putByte(byte[] b, int off, byte v) {
		b[off] = v;
	}

	static void freeMemory() {
		System.gc();
	}

	static int randomInt(int lo, int hi) {
		// hi is exclusive and must be greater than lo, because Random.nextInt rejects a bound of 0
		// or less.
		return lo + random.nextInt(hi - lo);
	}

	// 8.8 fixed point, angle in degrees.
	static int sin(int deg) {
		// The angle is first brought into 0..359, and each quadrant mirrors the table. For
		// example, sin(200) is -SIN[20], and sin(-30) becomes 330 and gives -SIN[30].
		deg %= 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg < 90) {
			return SIN[deg];
		}
		if (deg < 180) {
			return SIN[180 - deg];
		}
		if (deg < 270) {
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	static int cos(int deg) {
		// cos(deg) is sin(deg + 90). deg % 360 keeps the sum small, and sin folds negative values,
		// so cos(-90) becomes sin(0).
		return sin(deg % 360 + 90);
	}

	static int abs(int a) {
		return Math.abs(a);
	}

	static int min(int a, int b) {
		return Math.min(a, b);
	}
}
