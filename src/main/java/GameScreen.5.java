public final class GameScreen extends BaseCanvas implements InputListener {
	static Hero hero;
	static Actor focus;
	public static Actor activeActor;
	static boolean isPaused;
	static boolean actorInRange;
	static String statusText;
	static Actor heldSprite;
	static Actor hovered;
	public static Actor2 camera;
	public static Dialog2 dialog;
	public static int currentState;
	public static int frameCount2;
	public static int menuIndex;
	public static int selectedLevel;
	public static boolean finished;
	public static int currentLevel = -1;
	public static byte[] saveData;
	public static int cooldown;
	public static int cheatLevel;
	public static boolean[] levelUnlocked;
	public static Bitmap[] iconSprites;
	public static int currentIndex;

	public static boolean lastLevelDone;
	public static int[] playerStats;

	private static byte[] levelDataB;
	public static final int[] levelSizes;

	public static int[] clipBounds;
	public static int[] clipLimits;

	public static Actor followTarget;

	public static int actorCount;
	public static Actor[] actorList;

	private static int[] spriteFlags;

	// Sprite slot per actor type; the two tables below give slots by subtype for types 4 and 19.
	public static final int[] slotByType;

	public static final int[] slotByTypeFour;

	public static final int[] slotByTypeNineteen;

	public static int listCount;
	public static Actor[] sortedSprites;
	public static int frontCount;
	public static Actor[] visibleSprites;
	public static int backCount;
	public static Actor[] backSprites;


	static boolean dialogBlocking;
	public static Animator hud;
	public static int animTimer2;

	static int cooldown2;
	static boolean warned;
	public static boolean needsCompact;
	static int inputMask;
	static int pressedThisFrame;
	static int heldKeys;
	static int flagC;
	static int flushStage;

	static int releasedKeys;


	static int comboBits;
	static int comboTicks;
	static int[] konamiSequence;

	static int[] cheatMasks;

	static String[] cheatNames;

	static boolean cheatEntry;
	static int sequenceIndex;
	public static boolean cheatOpen;

	public static boolean godMode;
	public static boolean ghostMode;
	public static boolean hudHidden;
	public static boolean slowMotion;
	public static boolean debugView;
	static String cheatMessage;
	static int messageTimer;


	public static int bonusCount;
	static int animTimer;
	static int scrollX;
	static int mapSlot;
	public static int bgColor;
	public static int lives;
	public static int coins;
	public static int slowFactor;
	public static Dialog activeDialog;
	public static int slideOffset;
	public static int slideSpeed;
	public static int cheatCountdown;

	static final int[][] groupTable;

	private static void buildFlags() {
		// The 12 flags are rebuilt from scratch on every call.
		for (int i = 0; i < 12; i++) {
			spriteFlags[i] = 0;
		}
		short[] stats = new short[30];
		// Records are a count byte followed by count 16-bit values; stats holds at most 30 of
		// them.
		for (int off = 0; off < levelDataB.length; ) {
			int count = levelDataB[off++];
			for (int i = 0; i < count; i++) {
				// Low byte first and the high byte signed, so lo 0x34, hi 0x12 gives 0x1234, and
				// hi 0xFF gives a negative value.
				int lo = levelDataB[off++] & 0xFF;
				int hi = levelDataB[off++];
				stats[i] = (short) ((hi << 8) + lo);
			}
			if (isSkippedType(stats[0])) {
				continue;
			}
			if (stats[0] < slotByType.length && slotByType[stats[0]] != -1) {
				spriteFlags[slotByType[stats[0]]] = 1;
			}
			if (stats[0] == 4 && stats[4] < slotByTypeFour.length && slotByTypeFour[stats[4]] >= 0) {
				spriteFlags[slotByTypeFour[stats[4]]] = 1;
			}
			if (stats[0] == 19 && stats[4] < slotByTypeNineteen.length && slotByTypeNineteen[stats[4]] >= 0) {
				spriteFlags[slotByTypeNineteen[stats[4]]] = 1;
			}
		}
	}

	private static boolean isDamaging(Actor ld) {
		// With ghostMode on, no actor counts as damaging, so these kinds can then pass
		// isFrontCandidate.
		if (ghostMode) {
			return false;
		}
		return ld.kind == 100 || ld.kind == 101 || ld.kind == 103 || ld.kind == 105;
	}

	// 第一框:确定入选
	private static boolean isFrontCandidate(Actor ld) {
		if (ld.kind == 8 && ld.owner != null && (ld.flags & 8) != 0) {
			return true;
		}
		// Each groupTable row starts with a currentIndex value; the remaining entries are ids
		// always put in front while that index is current.
		for (int i = 0; i < groupTable.length; i++) {
			for (int j = 1; j < groupTable[i].length; j++) {
				if (currentIndex == groupTable[i][0] && ld.id == groupTable[i][j]) {
					return true;
				}
			}
		}
		if (ld.kind == 100 && ld.stats[0] == 6 && (ld.flags & 0x10) == 0) {
			return true;
		}
		if (ld.kind == 9 && ld.stats[7] == 4 && rectsIntersect(ld.rect, clipLimits)) {
			return true;
		}
		// The forced inclusions above take precedence over these exclusions and the damaging
		// check, so keep this order.
		if ((ld.flags & 0x10) != 0 || (ld.flags & 0x8000) != 0) {
			return false;
		}
		if (isDamaging(ld)) {
			return false;
		}
		return (ld.flags & 8) != 0 || rectsIntersect(ld.rect, clipBounds);
	}

	// insert in draw order
	private static void addFront(Actor ld) {
		// At 19 entries, further sprites are dropped for this frame.
		if (frontCount >= 19) {
			return;
		}
		for (int i = 0; i < frontCount; i++) {
			// isBefore is strict, so a sprite with equal layer and y goes after those already
			// present.
			if (isBefore(ld, visibleSprites[i])) {
				insertSprite(visibleSprites, ld, i, frontCount);
				frontCount++;
				return;
			}
		}
		insertSprite(visibleSprites, ld, frontCount, frontCount);
		frontCount++;
	}

	// 插入数组
	private static void insertSprite(Actor[] list, Actor ld, int index, int last) {
		if (index < 0 || index >= list.length) {
			return;
		}
		// Shifts entries index..last-1 up by one; last must be below list.length.
		for (int i = last; i > index; i--) {
			list[i] = list[i - 1];
		}
		list[index] = ld;
	}

	private static boolean isSpecialKind(Actor ld) {
		switch (ld.kind) {
			case 0:
			case 2:
				return true;
			default:
				break;
		}
		if (hero.carried != null && ld.id == hero.carried.id) {
			return true;
		}
		return false;
	}

	static boolean isBackVisible(Actor ld) {
		if (isSpecialKind(ld)) {
			return false;
		}
		if ((ld.flags & 0x8000) != 0 || (ld.flags & 0x20) != 0) {
			return false;
		}
		return (ld.flags & 4) != 0 || rectsIntersect(ld.rect, clipLimits);
	}

	private static void addBack(Actor ld) {
		if (backCount >= 19) {
			return;
		}
		// kind 104 with stats[2] == 6 goes to the start of the list
		if (ld.kind == 104 && ld.stats[2] == 6) {
			// At index 0 it is the first back sprite updated in updateScript.
			insertSprite(backSprites, ld, 0, backCount);
		} else {
			insertSprite(backSprites, ld, backCount, backCount);
		}
		backCount++;
	}

	// 更新剧情
	private static void updateScript() {
		// dialogBlocking is settled before any actor updates, so all of them see the same value
		// this frame.
		dialogBlocking = false;
		if (activeDialog != null) {
			if (activeDialog.isOpen()) {
				activeDialog.step();
				if (!activeDialog.done) {
					dialogBlocking = true;
				}
			}
			if (activeDialog.isClosed()) {
				activeDialog = null;
				// Clearing these bits keeps the keys that closed the dialog from acting as fresh
				// input to the updates below.
				clearBits(16416);
				clearBits(65536);
				clearBits(32768);
			} else if (activeDialog.skipRequested) {
				// skip: run the dialog to its end
				while (!activeDialog.isClosed()) {
					activeDialog.step();
				}
				// onDialogSkipped runs only after the dialog has stepped until closed.
				onDialogSkipped();
				activeDialog = null;
				clearBits(16416);
				clearBits(65536);
				clearBits(32768);
			}
		}
		for (int i = 0; i < actorCount; i++) {
			actorList[i].update(dialogBlocking);
		}
		for (int i = 0; i < backCount; i++) {
			if (backSprites[i].isAlive()) {
				backSprites[i].update(dialogBlocking);
			}
		}
		if (hero != null) {
			hero.update(dialogBlocking);
			if (hero.carried != null) {
				hero.carried.update(dialogBlocking);
			}
		}
	}

	// 排序精灵图
	private static void sortAndCollect() {
		frontCount = 0;
		backCount = 0;
		actorCount = 0;
		int nearestId = 0;
		// compact runs first so sprites flagged 0x8000 never enter this frame's lists.
		compact();
		for (int i = 0; i < listCount; i++) {
			Actor ld;
			// Kind 2 actors are collected even when not alive.
			if ((ld = sortedSprites[i]).isAlive() || ld.kind == 2) {
				ld.setAnim(3);
				if (ld.kind == 2) {
					addActor(ld);
				}
				if (isFrontCandidate(ld)) {
					// nearestId only marks that a movable, non-exempt kind 1 or 27 actor is a
					// front candidate; while one is, warnTimer is not counted down.
					if (Actor.warnTimer > 0 && nearestId == 0 && (ld.kind == 1 || ld.kind == 27) && ld.canMove() && !Actor.isExempt(ld)) {
						nearestId = 1;
					}
					addFront(ld);
				}
				// 第二种过滤
				if (isBackVisible(ld)) {
					addBack(ld);
				}
			} else if (ld.kind == 1 && ld.state == 31) {
				ld.resetState();
			}
		}
		if (nearestId == 0) {
			// Otherwise warnTimer falls by one per frame and is held at 0.
			if (Actor.warnTimer <= 0) {
				Actor.warnTimer = 0;
			} else {
				Actor.warnTimer--;
			}
		}
	}

	static Actor findById(int id) {
		if (id < 0) {
			return null;
		}
		// Binary search over sortedSprites, which must be sorted by ascending id with -1 entries
		// at the end, as sortFrom leaves it. Capping hi at id assumes ids are distinct and
		// non-negative, so the sprite with id n sits at index n or lower.
		int hi = min(listCount - 1, id);
		for (int lo = 0; lo <= hi; ) {
			int mid = (lo + hi) / 2;
			int u1;
			// An id of -1 is treated as larger than every real id.
			if ((u1 = sortedSprites[mid].id) == -1 || u1 > id) {
				hi = mid - 1;
			} else if (u1 < id) {
				lo = mid + 1;
			} else {
				return sortedSprites[mid];
			}
		}
		return null;
	}

	// 更新主角位置
	private static void updateCursor() {
		// Hero and camera positions are committed before sortAndCollect so visibility uses this
		// frame's rectangles, and scripts run after the lists are rebuilt.
		if (hero != null && hero.canMove()) {
			hero.setAnim(1);
			hero.setAnim(0);
			hero.setAnim(2);
			hero.commit();
			// rectContains is true when the first rectangle lies inside the second, so isPaused
			// means the hero bounds are within clipBounds.
			isPaused = rectContains(hero.bounds, clipBounds);
		}
		if (camera != null && camera.canMove()) {
			camera.setAnim(0);
			camera.setAnim(1);
			camera.commit();
			actorInRange = rectContains(camera.bounds, clipBounds);
		}
		sortAndCollect();
		updateScript();
	}

	private static void drawFrame() {
		drawSprites();
	}

	private static void drawSprites() {
		for (int i = 0; i < frontCount; i++) {
			if (visibleSprites[i].isAlive() || ((Actor) visibleSprites[i]).kind == 2) {
				visibleSprites[i].draw(graphics);
				if (ghostMode) {
					visibleSprites[i].setAnim(3);
					int sx = toScreenX(visibleSprites[i].rect[0]);
					int sy = toScreenY(visibleSprites[i].rect[1]);
					setColor(0xFFFFFFFF);
					fillRect(sx, sy - 10, 20, 10);
					setColor(0);
					drawString(Integer.toString(visibleSprites[i].id), sx, sy, 36);
					if (((Actor) visibleSprites[i]).kind == 1 && visibleSprites[i].hasHitbox()) {
						int[] box = new int[4];
						box[0] = ((Actor) visibleSprites[i]).x + visibleSprites[i].stats[5];
						box[1] = visibleSprites[i].y + visibleSprites[i].stats[6];
						box[2] = box[0] + visibleSprites[i].stats[7];
						box[3] = box[1] + visibleSprites[i].stats[8];
						drawBox(box, 0xFF);
					} else {
						drawBox(visibleSprites[i].rect, 0xFF);
					}
					if (visibleSprites[i] == hero || visibleSprites[i] == hero.shadow) {
						setColor(0xFFFFFFFF);
						int sx2 = toScreenX(visibleSprites[i].rect[0]);
						int sy2 = toScreenY(visibleSprites[i].rect[1]);
						fillRect(sx2, sy2, 30, 20);
						setColor(0);
						drawString(Integer.toString(((Actor) visibleSprites[i]).x >> 8), sx2, sy2, 20);
						drawString(Integer.toString(visibleSprites[i].y >> 8), sx2, sy2 + 10, 20);
					}
					visibleSprites[i].setAnim(1);
					drawBox(visibleSprites[i].outline, 0xFF00);
					if (((Actor) visibleSprites[i]).kind != 12) {
						visibleSprites[i].setAnim(0);
					}
					drawBox(visibleSprites[i].bounds, 0xFF0000);
					setColor(16711680);
					drawRect(visibleSprites[i].anchorX, visibleSprites[i].anchorY, 1, 1);
				}
			}
		}
		drawSelection();
		if (camera != null && camera.canMove()) {
			camera.draw();
		}
	}

	private static void drawSelection() {
		// While hero state is 72, the icon is drawn at the carried actor's stats[18], stats[19]
		// and updateHud is not called.
		if (((Actor) hero).state == 72) {
			if (hero.carried != null) {
				if (hud == null) {
					hud = new Animator(iconSprites[6], 0, 0);
				}
				hud.setMode(0, 1);
				hud.setPos(toScreenX(hero.carried.stats[18]), toScreenY(hero.carried.stats[19]));
				hud.setBgColor(backgroundColor);
				hud.draw();
				return;
			}
			return;
		} else {
			updateHud(hero.focus);
		}
	}

	private static void updateHud(Actor ld) {
		// cooldown2 drops on every call, even when the icon is not drawn.
		cooldown2--;
		// 文字气泡优先
		if (activeDialog != null) {
			return;
		}
		if (hero.isRiding() && hero.mount != -1) {
			return;
		}

		if (ld == null) {
			animTimer2 = -1;
			return;
		}
		if (hud == null) {
			hud = new Animator(iconSprites[6], toScreenX(ld.x), toScreenY(ld.y) + 15 + 15);
			hud.setMode(1, 1);
			animTimer2 = -1;
		}
		// animTimer2 holds the id of the last focused actor, -1 for none; a change restarts the
		// icon in mode 3.
		if (animTimer2 != ld.id) {
			animTimer2 = ld.id;
			hud.setMode(3, 1);
		}
		if (((Actor) hero).state != 3) {
			hud.setBgColor(backgroundColor);
		}
		int sx = toScreenX(ld.x);
		int sy = toScreenY(ld.y);
		if (ld.kind == 11) {
			sy += 0;
		} else if (ld.kind == 1) {
			if (hero.isRiding()) {
				hud.setMode(2, -1);
			} else {
				hud.setMode(3, -1);
			}
			if (hud.mode == 3 && cooldown2 >= 0 && !isHeld(16416)) {
				hud.setFrame((hud.length()) / 2);
			}
			if (ld.facingLeft()) {
				sx -= 2;
			} else {
				sx += 2;
			}
			if (hero.isRiding()) {
				sy -= 45;
			} else {
				sy -= 29;
			}
		} else if (ld.kind == 19) {
			sy -= 22;
		} else if (ld.kind == 12) {
		} else {
			return;
		}
		hud.setPos(sx, sy + 15 + 15 + 0);
		if (hero.anim != -1) {
			if (ld.kind == 11 && !warned) {
			} else {
				if (sy > 40) {
					warned = false;
				}
				hud.draw();
			}
		}
		// The early returns above leave hudIconVisible at its previous value.
		Actor.hudIconVisible = false;
		if (hud.frame() == 13 || hud.frame() == 12) {
			Actor.hudIconVisible = true;
		}
	}

	private static void drawBox(int[] box, int color) {
		setColor(color);
		// Coordinates are fixed point with 8 fractional bits; width and height shift down to
		// pixels, e.g. x1 0x0A00 and x2 0x1E00 give 20.
		drawRect(toScreenX(box[0]), toScreenY(box[1]), box[2] - box[0] >> 8, box[3] - box[1] >> 8);
	}

	private static void clearTimers() {
		clearSprites();
		for (int i = 0; i < 50; i++) {
			Actor.pool[i] = null;
			Actor.poolCount = 0;
		}
	}

	// 清空所有精灵
	private static void clearSprites() {
		for (int i = 0; i < listCount; i++) {
			sortedSprites[i].releaseImages();
			sortedSprites[i] = null;
		}
		listCount = 0;
	}

	// 判断前后
	private static boolean isBefore(Actor ld, Actor ld1) {
		if (ld.layer < ld1.layer) {
			return true;
		}
		if (ld.layer == ld1.layer && ld.y < ld1.y) {
			return true;
		}
		return false;
	}

	// 加载精灵
	static void addSprite(Actor ld) {
		// Beyond 290 sprites, the new one is not stored.
		if (listCount < 290) {
			sortedSprites[listCount] = ld;
			listCount++;
		}
	}

	// 更新精灵顺序,按id排序
	private static void sortFrom(int start) {
		// Exchange sort, O(n²); an entry with id -1 is always swapped away, so -1 ids end up last,
		// which findById relies on.
		for (int i = start; i < listCount - 1; i++) {
			for (int j = i; j < listCount; j++) {
				if (sortedSprites[i].id > sortedSprites[j].id || sortedSprites[i].id == -1) {
					Actor ld = sortedSprites[i];
					sortedSprites[i] = sortedSprites[j];
					sortedSprites[j] = ld;
				}
			}
		}
	}

	private static void compact() {
		if (needsCompact) {
			int i = 0;
			int j = 0;
			int k = 0;
			// Kept sprites keep their relative order, so the id sort survives.
			for (int m = 0; m < listCount; m++) {
				if ((sortedSprites[m].flags & 0x8000) != 0) {
					sortedSprites[m].releaseImages();
					sortedSprites[m] = null;
				} else {
					if (k != m) {
						sortedSprites[k] = sortedSprites[m];
						sortedSprites[m] = null;
					}
					k++;
				}
			}
			listCount = k;
		}
		// The flag is cleared even when no work was done.
		needsCompact = false;
	}

	private static int keyToMask(int key) {
		// Negative key codes are folded to their positive value, except -50, which stays negative
		// so it is not read as key 50 and maps to no bit.
		if (key < 0 && key != -50) {
			key = -key;
		}
		switch (key) {
			case -8:
				return 131072;
			case 1:
				return 1024;
			case 2:
				return 2048;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 16384;
			case 6:
				return 65536;
			case 7:
				return 32768;
			case 35:
				return 524288;
			case 42:
				return 262144;
			// Key codes 48 to 57 ('0' to '9') map to bits 1 to 512 in order.
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}
		return 0;
	}

	private static void applyCheat(int index) {
		switch (index) {
			case 0:
				if (currentState != 17) {
					return;
				}
				godMode = !godMode;
				// Turning godMode off resets the hero's velocity, state, layer and motion from
				// playerStats, and drops its shadow and carried actor.
				if (!godMode) {
					hero.velX = 0;
					hero.velY = 0;
					((Actor) hero).state = 1;
					hero.setVelocity(0, -1);
					hero.layer = 20;
					Hero.motion[0] = 0;
					Hero.motion[1] = 0;
					Hero.motion[2] = playerStats[2];
					Hero.motion[3] = playerStats[3];
					hero.shadow = null;
					hero.carried = null;
					heldSprite = null;
				}
				cheatMessage = cheatNames[index];
				if (!godMode) {
					cheatMessage += " disable";
				}
				messageTimer = 30;
				return;
			case 1:
				ghostMode = !ghostMode;
				cheatMessage = cheatNames[index];
				if (!ghostMode) {
					cheatMessage += " disable";
				}
				messageTimer = 30;
				return;
			case 2:
				hudHidden = !hudHidden;
				cheatMessage = cheatNames[index];
				if (!hudHidden) {
					cheatMessage += " disable";
				}
				messageTimer = 30;
				return;
			case 3:
				slowMotion = !slowMotion;
				cheatMessage = cheatNames[index];
				if (!slowMotion) {
					cheatMessage += " disable";
				}
				messageTimer = 30;
				return;
			case 4:
				debugView = !debugView;
				cheatMessage = cheatNames[index];
				if (!debugView) {
					cheatMessage += " disable";
				}
				messageTimer = 30;
				return;
			case 5:
			case 6:
				return;
			case 7:
				cheatMessage = cheatNames[index];
				messageTimer = 30;
				lastLevelDone = true;
				cheatCountdown = levelSizes.length;
				for (int i = 0; i < levelUnlocked.length; i++) {
					levelUnlocked[i] = true;
				}
				break;
			case 8:
				if (currentState != 17) {
					return;
				}
				cheatMessage = cheatNames[index];
				messageTimer = 30;
				showTitle();
				return;
			case 9:
				if (currentState != 17) {
					return;
				}
				cheatMessage = cheatNames[index];
				messageTimer = 30;
				showMapScreen();
				break;
		}
	}

	private static void closeCheat() {
		cheatEntry = false;
		cheatOpen = false;
		cheatMessage = "Close Cheat";
		messageTimer = 30;
	}

	private static void processCheatInput() {
		// '*' toggles cheat 0 only while cheats are open; '#' starts code entry when closed,
		// otherwise applies the first cheat whose mask meets comboBits, or closes cheats.
		if (isPressed(262144)) {
			if (cheatOpen) {
				applyCheat(0);
			}
		} else if (isPressed(524288)) {
			if (!cheatOpen) {
				cheatEntry = true;
				// Returning here keeps the '#' press from counting as the first step of the code.
				sequenceIndex = 0;
				return;
			}
			for (int i = 0; i < cheatMasks.length; i++) {
				if ((comboBits & cheatMasks[i]) != 0) {
					applyCheat(i);
					return;
				}
			}
			closeCheat();
		}
		if (cheatEntry) {
			// Each press must match the next konamiSequence mask; any other press restarts entry.
			if (isPressed(konamiSequence[sequenceIndex])) {
				sequenceIndex++;
				if (sequenceIndex >= konamiSequence.length) {
					cheatOpen = true;
					cheatEntry = false;
					sequenceIndex = 0;
					cheatMessage = "Open Cheat";
					messageTimer = 30;
					return;
				}
				return;
			}
			if (anyPressed()) {
				cheatEntry = false;
				sequenceIndex = 0;
			}
		}
	}

	private static void updateInput() {
		// comboBits keeps the last non-empty set of presses, and comboTicks counts frames since it
		// was recorded.
		if (inputMask != 0) {
			comboBits = inputMask;
			comboTicks = 0;
		}
		comboTicks++;
		// flushStage is reset to -1 when the held set changes, then raised each frame the previous
		// snapshot was non-empty.
		if (flagC != heldKeys) {
			flushStage = -1;
		}
		if (flagC != 0) {
			flushStage++;
		}
		flagC = heldKeys;
		// A key pressed and released within the same frame is dropped from inputMask, while
		// heldKeys loses every released key.
		inputMask = pressedThisFrame & ~releasedKeys;
		heldKeys &= ~releasedKeys;
		pressedThisFrame = 0;
		releasedKeys = 0;
	}

	protected final void keyPressed(int key) {
		pressedThisFrame |= keyToMask(key);
		// Also set in flagC so isHeld reports the key before the next updateInput.
		flagC |= pressedThisFrame;
		heldKeys |= pressedThisFrame;
	}

	protected final void keyReleased(int key) {
		releasedKeys |= keyToMask(key);
		heldKeys &= ~releasedKeys;
	}

	public static boolean isHeld(int mask) {
		if ((flagC & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isPressed(int mask) {
		if ((inputMask & mask) != 0) {
			return true;
		}
		return false;
	}

	private static boolean anyPressed() {
		if (inputMask != 0) {
			return true;
		}
		return false;
	}

	public static void clearInput() {
		inputMask = 0;
		heldKeys = inputMask;
		pressedThisFrame = inputMask;
		releasedKeys = inputMask;
		flagC = inputMask;
	}

	public static void clearBits(int mask) {
		// heldKeys is left alone, so a key still down shows up in flagC again at the next
		// updateInput.
		flagC &= ~mask;
		inputMask &= ~mask;
	}

	public static void zeroRect(int[] rect) {
		rect[0] = 0;
		rect[2] = 0;
		rect[1] = 0;
		rect[3] = 0;
	}

	public static int toScreenX(int x) {
		// World x has 8 fractional bits: 0x1400 is 20 px, and the view origin is then subtracted.
		return (x >> 8) - Animator.viewX(0) + 0;
	}

	public static int toScreenY(int y) {
		return (y >> 8) - Animator.viewY(0) + 0;
	}

	public static int clamp(int value, int min, int max) {
		int hi;
		int lo;
		// Max is applied before min, so if min > max the result is max.
		return lo = Math.min(hi = Math.max(value, min), max);
	}

	private static boolean inRange(int value, int a, int b) {
		// Bounds may come in either order; both ends are inclusive.
		if (a < b) {
			if (value >= a && value <= b) {
				return true;
			}
			return false;
		}
		if (value >= b && value <= a) {
			return true;
		}
		return false;
	}

	public static boolean isWithin(int x, int y, int x1, int y1, int x2, int y2) {
		if (inRange(x, x1, x2) && inRange(y, y1, y2)) {
			return true;
		}
		return false;
	}

	public static boolean pointInRect(int x, int y, int[] rect) {
		if (inRange(x, rect[0], rect[2]) && inRange(y, rect[1], rect[3])) {
			return true;
		}
		return false;
	}

	public static boolean rectsIntersect(int[] a, int[] b) {
		// Rectangles are [x1, y1, x2, y2]; an all-zero one, as left by zeroRect, counts as empty.
		// Touching edges count as intersecting.
		if (a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0) {
			return false;
		}
		if (b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0) {
			return false;
		}
		if (a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1]) {
			return true;
		}
		return false;
	}

	public static boolean rangesOverlap(int a1, int a2, int b1, int b2, int c1, int c2, int d1, int d2) {
		if (a1 <= d1 && b1 >= c1 && a2 <= d2 && b2 >= c2) {
			return true;
		}
		return false;
	}

	public static boolean rectContains(int[] outer, int[] inner) {
		if (outer[0] >= inner[0] && outer[1] >= inner[1] && outer[2] <= inner[2] && outer[3] <= inner[3]) {
			return true;
		}
		return false;
	}

	public static boolean isTouching(Actor ld, Actor ld1) {
		if (ld == null || ld1 == null) {
			return false;
		}
		if (ld.kind != 2) {
			return false;
		}
		ld1.setAnim(0);
		return isTouchingRect(ld, ld1.bounds);
	}

	public static boolean isTouchingRect(Actor ld, int[] rect) {
		if (ld == null || rect == null) {
			return false;
		}
		if (ld.kind != 2) {
			return false;
		}
		// A kind 2 actor is a segment from (stats[1], stats[2]) in pixels, shifted to fixed point,
		// to its x, y.
		int x1 = ld.stats[1] << 8;
		int y1 = ld.stats[2] << 8;
		int x = ld.x;
		int y = ld.y;
		int w = rect[2] - rect[0];
		int h = rect[3] - rect[1];
		return boxesOverlap(x1, y1, x, y, rect[0], rect[1], w, h);
	}

	private static boolean boxesOverlap(int ax1, int ay1, int ax2, int ay2, int bx, int by, int bw, int bh) {
		// Cheap rejections, where both ends lie beyond the same side, run before the exact segment
		// test.
		if (ax1 < bx && ax2 < bx) {
			return false;
		}
		if (ay1 < by && ay2 < by) {
			return false;
		}
		if (ay1 > by + bh && ay2 > by + bh) {
			return false;
		}
		if (ax1 > bx + bw && ax2 > bx + bw) {
			return false;
		}
		if (lineIntersectsRect(ax1, ay1, ax2, ay2, bx, by, bw, bh) != 0) {
			return true;
		}
		return false;
	}
}
