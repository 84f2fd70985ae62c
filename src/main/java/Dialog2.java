// The dialog box over y 30..90: its text revealed a few characters per update, closed with 5.
import javax.microedition.lcdui.Graphics;

public class Dialog2 {
	boolean needsRepaint, shown = true, active = true, closed;
	String text;
	int count;

	Dialog2(String text) {
		this.text = text;
	}

	// Boxes share no state.
	static void clearAll() {
	}

	void update() {
		if (!active) {
			return;
		}
		if (isScrolling()) {
			// Two more characters are revealed per update, never past the end of the text.
			count = Math.min(count + 2, text.length());
			shown = true;
		} else if (GameScreen.isPressed(16416)) {
			hide();
			return;
		}
		if (needsRepaint) {
			needsRepaint = false;
			shown = true;
		}
	}

	void draw() {
		Graphics g = BaseCanvas.graphics;
		g.setColor(0);
		g.fillRect(0, 30, 176, 60);
		g.setColor(0xFFFFFF);
		g.drawRect(2, 32, 171, 55);
		Bitmap font = GameScreen.sprites[5];
		// Only the revealed part is wrapped again on every draw, so the lines grow as the text
		// appears.
		String s = text.substring(0, count);
		font.setPalette(0);
		// Lines wrap at 160 px and at most 4 are shown, centred on x 88. Anchor 17 is HCENTER |
		// TOP.
		font.drawWrapped(g, s, font.wrapText(s, 160, 0), 88, 37, 0, 4, 17);
	}

	void hide() {
		active = false;
		closed = true;
	}

	void release() {
		text = null;
	}

	boolean isDone() {
		return count == text.length();
	}

	boolean isVisible() {
		return active;
	}

	boolean isScrolling() {
		return count < text.length();
	}
}
