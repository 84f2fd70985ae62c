// The checkpoint (type 8, subtype 0): with the hero on it, 5 saves the level snapshot once.
public class Actor2 extends Actor {
	static boolean cameraLocked;
	static int[][] tileData, tileAnims;
	static int[] tileFlags;

	boolean canTalk, canUse;

	void update(boolean blocked) {
		// canTalk: the hero touches the level's scripted figure.
		canTalk = false;
		// Every sorted sprite is scanned on each update, and any type 8 actor with a script
		// counts.
		for (int i = 0; i < GameScreen.listCount; i++) {
			Actor a = GameScreen.sortedSprites[i];
			if (a.type == 8 && a.script != null && a.touchesHero()) {
				canTalk = true;
			}
		}
		canUse = state == 0 && touchesHero();
		if (canUse && !blocked && GameScreen.activeDialog == null && GameScreen.isPressed(16416)) {
			// state is 4 while saveLevelState runs and 1 afterwards. Because it is no longer 0,
			// canUse stays false from then on, which is why the save happens once.
			state = 4;
			GameScreen.saveLevelState();
			state = 1;
			canUse = false;
			GameScreen.playSound(15);
			popup(1);
		}
	}

	boolean isReady() {
		return canTalk || touchesHero();
	}

	// A small marker above the checkpoint while it can be used.
	void draw() {
		if (canUse) {
			BaseCanvas.setColor(0xFFFF00);
			// The 6 by 6 square is centred on posX and placed 22 px below the top of the collision
			// box in screen terms.
			BaseCanvas.fillRect(GameScreen.toScreenX(posX) - 3, GameScreen.toScreenY(posY + params[6]) + 22, 6, 6);
		}
	}
}
