// The checkpoint (type 8, subtype 0): with the hero on it, 5 saves the level snapshot once.
public class Actor2 extends Actor {
	static boolean cameraLocked;
	static int[][] tileData, tileAnims;
	static int[] tileFlags;

	boolean canTalk, canUse;

	void update(boolean blocked) {
		canUse = state == 0 && isReady();
		if (canUse && !blocked && GameScreen.activeDialog == null && GameScreen.isPressed(16416)) {
			state = 1;
			canUse = false;
			GameScreen.saveLevelState();
			GameScreen.playSound(15);
			popup(1);
		}
	}

	boolean isReady() {
		return touchesHero();
	}

	// A small marker above the checkpoint while it can be used.
	void draw() {
		if (canUse) {
			BaseCanvas.setColor(0xFFFF00);
			BaseCanvas.fillRect(GameScreen.toScreenX(posX) - 3, GameScreen.toScreenY(posY + params[6]) + 22, 6, 6);
		}
	}
}
