// Stand-in for the promotion add-on behind the main menu's extra item (297) and the screen after
// the ending. The add-on is outside code that this program does not have: the stand-in offers its
// item, shows the text it is given and closes on the next key the screen hands it.
import javax.microedition.lcdui.Graphics;

public class Campaign {
	private String text = "";

	static boolean hasEnding() {
		return true;
	}

	void setText(String text, int mode) {
		this.text = text;
	}

	boolean hasKey(int action) {
		return action != 0;
	}

	void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xFFFFFF);
		g.drawString(text, 88, 100, Graphics.HCENTER | Graphics.TOP);
	}

	boolean hasSave() {
		return true;
	}
}
