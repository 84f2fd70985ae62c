// Base of the level's game objects, made from actor records; runs the rules of gems, exits, hazard zones and scripted actors.
import javax.microedition.lcdui.Graphics;

public class Actor {
	/**
	 * Each row serves types under 100 and holds width, height and layer in pixels, as create reads
	 * them; types 100 and up take their size from the record instead.
	 */
	static int[][] typeTable;
	static int warnTimer;
	static boolean hudIconVisible;
	static Actor[] pool = new Actor[50];
	static int poolCount;
	static int spawnSerial;
	static int moveCount;
	static boolean playing;
	static boolean paused;

	/**
	 * posX and posY are 8.8 fixed point: create shifts record pixels left by 8, and commit adds
	 * the 8.8 velocities. In flags, bit 1 means facing left and bit 0x8000 means removed.
	 */
	public int type, state, posX, posY, defId = -1, flags, layer, animFrame, anchorX, anchorY, speedX, velX, velY;
	/**
	 * params[5..8] hold the collision box offset and size in 8.8. Slot 0 keeps the record's
	 * rec[4]. Other slots depend on the type: a gem's value in 1, and for the hero, health in 1
	 * and 2, a gem count in 9 and a gem total in 11.
	 */
	public int[] params = new int[20], rect = new int[4], bounds = new int[4], outline = new int[4];
	public Actor owner;
	public Dialog script;
	public Animator animator;

	/**
	 * The record holds rec[1] def id, rec[2..3] position in pixels, rec[4] a parameter, and
	 * rec[5..6] either the size (types 100 and up) or a per-type value. Type 8 with rec[4] == 0
	 * becomes the Actor2 checkpoint.
	 */
	static Actor create(int type, short[] rec) {
		Actor a;
		if (type == 0) {
			a = new Hero();
		} else if (type == 8 && rec[4] == 0) {
			a = new Actor2();
		} else {
			a = new Actor();
		}
		a.type = type;
		a.defId = rec[1];
		a.posX = rec[2] << 8;
		a.posY = rec[3] << 8;
		a.params[0] = rec[4];
		int w, h;
		if (type >= 100) {
			w = rec[5];
			h = rec[6];
		} else {
			w = typeTable[type][0];
			h = typeTable[type][1];
			a.layer = typeTable[type][2];
		}
		// The box is centred on posX and ends at posY. For example, with w = 16 and h = 32,
		// params[5] is -(16 << 7), which is -8 px, and params[6] is -32 px. The box then spans
		// posX-8..posX+8 and posY-32..posY.
		a.params[5] = -(w << 7);
		a.params[6] = -(h << 8);
		a.params[7] = w << 8;
		a.params[8] = h << 8;
		if (type == 0) {
			Hero hero = (Hero) a;
			hero.state = 1;
			hero.health = Hero.stageInfo[0];
			hero.params[1] = hero.health;
			hero.params[2] = hero.health;
			hero.params[10] = rec[5];
			Hero.motion[0] = 0;
			Hero.motion[1] = 0;
			Hero.motion[2] = GameScreen.mapMetrics[2];
			Hero.motion[3] = GameScreen.mapMetrics[3];
		} else if (type == 4) {
			a.params[1] = rec[5];
		} else if (type == 8) {
			a.params[9] = rec[5];
		}
		// Types without a sheet keep animator null, so animate and draw do nothing for them.
		if (!isAnimationFixed(type) && GameScreen.images2[GameScreen.slotByType[type]] != null) {
			a.animator = new Animator(GameScreen.images2[GameScreen.slotByType[type]], 0, 0);
			a.animator.play(0, -1);
		}
		// The boxes are filled before the actor is registered, so its first collision test does
		// not see zeros.
		a.refresh();
		GameScreen.addSprite(a);
		if (a instanceof Actor2) {
			GameScreen.checkpoint = (Actor2) a;
		}
		return a;
	}

	static boolean isExempt(Actor a) {
		return a.owner != null;
	}

	static boolean isAnimationFixed(int type) {
		// The first two tests keep slotByType from being indexed out of range.
		return type >= 100 || type >= GameScreen.slotByType.length || GameScreen.slotByType[type] == -1;
	}

	// Puts frame 0 of popup animation id into a free popup slot.
	static void popup(int id) {
		// When every slot is taken, the popup is dropped.
		for (int i = 0; i < GameScreen.popupIds.length; i++) {
			if (GameScreen.popupIds[i] == -1) {
				GameScreen.popupIds[i] = id;
				return;
			}
		}
	}

	/**
	 * Being blocked stops scripts from starting and hazards from hurting, but gems and the exit
	 * still react.
	 */
	void update(boolean blocked) {
		animate();
		switch (type) {
			case 4:
				if (touchesHero()) {
					Hero hero = GameScreen.hero;
					hero.params[9]++;
					hero.params[11] += params[1];
					// Bit 0x8000 makes isAlive false for this gem.
					flags |= 0x8000;
					GameScreen.needsCompact = true;
					GameScreen.buttonsDirty = true;
					GameScreen.scoreDirty = true;
					GameScreen.playSound(16);
					popup(0);
				}
				break;
			case 8:
				if (script != null && !blocked && GameScreen.activeDialog == null && GameScreen.isPressed(16416)
						&& touchesHero()) {
					// The script is rewound before it is marked active, so a replay always starts
					// from its first step.
					script.update();
					script.active = true;
					GameScreen.activeDialog = script;
				}
				break;
			case 11:
				// Moving state off 0 makes the level-complete call fire only on the first touch.
				if (state == 0 && touchesHero()) {
					state = 1;
					GameScreen.showLevelComplete();
				}
				break;
			case 100:
			case 101:
			case 103:
			case 105:
				if (!blocked && touchesHero()) {
					GameScreen.hero.hurt();
				}
				break;
		}
	}

	boolean touchesHero() {
		Hero hero = GameScreen.hero;
		if (hero == null) {
			return false;
		}
		// Both bounds boxes are rebuilt from the current positions before the test, so movement
		// since the last refresh cannot give a stale result.
		setAnim(0);
		hero.setAnim(0);
		return GameScreen.rectsIntersect(bounds, hero.bounds);
	}

	void draw(Graphics g) {
		anchorX = GameScreen.toScreenX(posX);
		// The anchor is the bottom centre from toScreenY, moved 30 px down.
		anchorY = GameScreen.toScreenY(posY) + 30;
		if (animator != null) {
			animator.setPosition(anchorX, anchorY);
			animator.draw();
		}
	}

	// The animation advances once a frame, with the update, however often the actor is drawn.
	void animate() {
		if (animator != null) {
			animator.update(BaseCanvas.frameMillis);
			animFrame = animator.frame();
		}
	}

	boolean isAlive() {
		return (flags & 0x8000) == 0;
	}

	boolean canMove() {
		return isAlive() && !paused;
	}

	void commit() {
		// The velocities are the ones set by update, so commit must come after it in the frame.
		posX += velX;
		posY += velY;
	}

	// Box 0 is bounds, 1 and 2 outline, 3 rect: params[5..8] (offset and size) from the bottom centre.
	void setAnim(int which) {
		// Any value other than 0 or 3 selects outline, so setAnim(1) and setAnim(2) write the same
		// box.
		int[] box = outline;
		if (which == 0) {
			box = bounds;
		} else if (which == 3) {
			box = rect;
		}
		box[0] = posX + params[5];
		box[1] = posY + params[6];
		box[2] = box[0] + params[7];
		box[3] = box[1] + params[8];
	}

	boolean isFacingLeft() {
		return (flags & 1) != 0;
	}

	boolean hasHitbox() {
		// A box with zero width or height counts as having no hitbox.
		return params[7] > 0 && params[8] > 0;
	}

	void resetState() {
		state = 1;
		flags &= ~0x8000;
	}

	void releaseImages() {
		animator = null;
	}

	void refresh() {
		setAnim(0);
		setAnim(1);
		setAnim(3);
	}

	int getAnimationId() {
		if (animator == null) {
			return 0;
		}
		return animator.animationId;
	}

	void setAnimation(int anim, int frame) {
		if (animator != null) {
			animator.play(anim, -1);
			animator.setFrame(frame);
		}
		// animFrame is recorded even when there is no animator.
		animFrame = frame;
	}
}
