// Runs one actor script of GameScreen.animData step by step: text panels and dialog boxes.
import javax.microedition.lcdui.Graphics;

public class Dialog {
	/**
	 * done follows the open step's progress. skipRequested ends the whole script on the next step
	 * call. active is true while the script is running.
	 */
	boolean done, skipRequested, visible, active;
	byte[][] steps;
	int current, ticks;
	boolean stepOpen;
	Dialog2 box;

	/**
	 * A linear search. A result of -1 makes start use an empty script.
	 */
	static int findIndex(int id) {
		for (int i = 0; i < GameScreen.animOffsets.length; i++) {
			if (GameScreen.animOffsets[i] == id) {
				return i;
			}
		}
		return -1;
	}

	void start(int index) {
		steps = index < 0 ? new byte[0][] : GameScreen.animData[index];
	}

	// Rewinds to before the first step, closed.
	void update() {
		current = -1;
		stepOpen = false;
		box = null;
		done = false;
		visible = false;
		active = false;
		skipRequested = false;
	}

	boolean isOpen() {
		return active;
	}

	boolean isClosed() {
		return !active;
	}

	void step() {
		if (!active) {
			return;
		}
		// The skip is asked for in one call and carried out in the next.
		if (skipRequested) {
			close();
			active = false;
			return;
		}
		if (stepOpen) {
			// For a box step, done mirrors how far the text has been revealed, and the step closes
			// once the box is hidden. A panel step without a box waits for skip.
			if (box != null) {
				done = box.isDone();
				if (!box.active) {
					close();
				}
			} else if (GameScreen.isPressed(32768)) {
				skipRequested = true;
			}
		}
		if (!stepOpen) {
			// When no step is open, the script moves to the next step. Moving past the last one
			// stops the script.
			if (++current == steps.length) {
				active = false;
			} else {
				begin(steps[current]);
			}
		}
	}

	void begin(byte[] s) {
		stepOpen = true;
		done = false;
		ticks = 0;
		// The last two bytes hold the offset of the command area, and the panel's two text ids sit
		// 4 and 6 bytes into it. Byte 0 selects a panel (1) or a box (2, text id at bytes 2..3).
		// Any other value closes the step at once, so the next call moves on.
		int commands = u16(s, s.length - 2);
		if (s[0] == 1) {
			GameScreen.panelText = u16(s, commands + 4);
			GameScreen.panelLastText = u16(s, commands + 6);
			GameScreen.panelWait = 0;
		} else if (s[0] == 2) {
			box = new Dialog2(GameScreen.texts[u16(s, 2)]);
			GameScreen.dialog = box;
			visible = true;
		} else {
			stepOpen = false;
		}
	}

	static int u16(byte[] b, int i) {
		// Little-endian order, the reverse of BaseCanvas.readShort.
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
	}

	void tick() {
		ticks++;
	}

	// Finishes the current step.
	void close() {
		if (box != null) {
			box.hide();
			box = null;
		}
		stepOpen = false;
		done = true;
		visible = false;
		GameScreen.panelText = -1;
		GameScreen.panelLastText = -1;
		GameScreen.panelWait = -1;
		GameScreen.hudDirty = true;
	}

	// The "press 5" marker while the step waits for the player.
	void draw(Graphics g) {
		if (active && stepOpen && (done || ticks > 0)) {
			BaseCanvas.setColor(0xFFFF00);
			BaseCanvas.fillRect(g, 166, 196, 6, 6);
		}
	}
}
