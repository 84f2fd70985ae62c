import javax.microedition.lcdui.Graphics;

public class Campaign {
	static boolean hasEnding() {
		return false;
	}

	void setText(String text, int mode) {
	}

	boolean hasKey(int action) {
		return true;
	}

	void draw(Graphics g) {
	}

	boolean hasSave() {
		return false;
	}
}
