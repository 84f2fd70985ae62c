import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends BaseCanvas implements InputListener {
	static Hero hero;
	static Actor focus;
	public static Actor activeActor;
	static boolean isPaused;
	static boolean levelLoaded;
	static String statusText;
	static Actor heldSprite;
	static Actor hovered;
	public static Actor2 camera;
	public static Dialog2 dialog;
	public static Actor exitActor;
	public static Actor focusSprite;

	public static int previousState2;
	public static int currentState;
	public static int nextState;
	public static boolean hasNextState;
	public static boolean firstFrame;
	public static int frameTimer;
	public static int frameCounter2;

	public static int pressedKeys = 0;
	public static boolean running = true;
	public static int menuIndex;
	public static int deferredState;
	public static int loadedCount;
	public static int cheatCount;
	public static boolean pendingReady;
	public static boolean finished;
	public static int currentLevel = -1;
	public static int rightCommand = -1;
	public static boolean commandBarShown = false;
	public static int[] pageStarts = new int[9];
	public static int[] itemIds;
	public static int[] itemIds2 = new int[20];
	public static int itemBase;
	public static int cursor;
	public static int menuOffset;
	public static int defaultScroll;
	public static int lastLevel;
	public static int pendingAction;
	public static int optionMode;
	public static int levelIndex;
	public static int hoverIndex = -1;

	public static final int[] mainMenuItems = {299, 102, 69, 45, 297, 75, 76, 78, 80};
	public static final int[] mainMenuItems2 = {103, 104, 29, 76, 67, 80};
	public static final int[] optionsItems = {34, 35};
	public static final int[] introItems = {54, 55, 56};
	public static final int[] helpItems = {29, 53, 93};
	public static final int[] keyBits = {46, 47, 48, 49, 50, 51, -2147483596};

	public static boolean confirmed;
	public static boolean cancelled;
	public static int mode2;
	public static int keyValue;
	public static String modeLabel;
	public static int keyState;
	public static boolean wasPressed;
	public static int cursorY;
	public static byte[] saveData = null;
	public static int animFrame = 0;
	public static boolean redrawPending = false;
	static boolean hintShown = false;
	static boolean levelCleared = false;
	static int frameCounter = 0;
	static boolean quitRequested = false;
	static int retryTimer = 0;

	public static final int[] cheatCodeA = {4, 256, 128, 256, 8, 8};
	public static final int[] cheatCodeB = {64, 4, 16, 16, 4};
	public static int cheatIndexA;
	public static int cheatIndexB;
	/**
	 * These entries are 24-bit RGB colours, with index 0 black.
	 */
	public static int[] cellCounts = {0, 0x33CC33, 0x330000, 0xFF0000, 0xFF9900, 0xFFFF00, 0x9900FF, 0xFF00CC, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF};
	public static boolean introDone = false;
	static boolean hasSave = false;
	public static boolean hasMessage = false;
	public static int extraValue;
	public static boolean extraFlag;
	public static boolean isMuted = false;
	public static boolean extraFlag2;
	public static int frames = 2;
	public static int fadeStep = 0;
	public static int fadeMax = 0;
	public static final int[][] levelCells = {
		{0, 1, 2, 3},
		{4, 5, 6}
	};
	public static int viewX;
	public static int viewY;
	public static int viewStep;
	public static int cooldown = 0;
	public static int cheatLevel = 1;
	public static int[][] itemFrames = {
		{4, 2},
		{5, 3}
	};

	static int mode = 0;
	static int menuMode = 0;
	static int lastLeft = 1;
	static Image bgImage;
	static Graphics offscreenGraphics;
	static Graphics savedCanvas;
	static int pauseIndex = 0;
	static int[] unlockOrder = {0, 1, 2, 3, 4, 5, 6, 7};
	/**
	 * Only the first of the 8 levels starts unlocked. This matches the 8 entries of unlockOrder.
	 */
	public static boolean[] levelUnlocked = {true, false, false, false, false, false, false, false};
	public static int selectionIndex;
	public static boolean exitDialogShown;
	public static Image[] images;
	public static Bitmap[] sprites;
	public static Animator renderer;
	public static Animator selector;
	public static Animator mapRenderer;
	public static Bitmap[] images2;
	public static String currentText;
	public static short[] textWidths;
	public static boolean needsFullRedraw;
	public static boolean forceRedraw;
	static int[] scratchBuffer = null;
	public static int hintTimer = 0;
	public static int currentIndex = 0;
	public static int chapter = 0;
	public static boolean allCheatsOn = false;
	public static int[] playerStats;
	private static byte[] levelDataA;
	private static byte[] levelDataB;
	public static Bitmap[] hudLayers;
	public static final int[] levelCodes = {
		0, 0, 0,
		1,
		4, 4, 4
	};
	public static final String[] levelNames = {
		"/10", "/13", "/10", "/14", "/10", "/15",
		"/12", "/16", "/11", "/17", "/11", "/18", "/11", "/19"
	};
	private static int screenState = 1;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int[] clipBounds = new int[4];
	public static int[] clipLimits = new int[4];
	public static int[] axisLocks = new int[4];
	public static int previousState = 11;
	public static Actor activeSprite = null;
	public static int cursorFrame = 7;
	static int flagA = 0;
	static int flagB = 0;
	static int rightLimit = 0;
	static int bottomLimit = 0;
	static int anchorX = 0;
	static int anchorY = 0;
	public static int recoil = 0;
	public static int actorCount = 0;
	public static Actor[] actorList = new Actor[20];
	/**
	 * Its length of 12 bounds the sprite ids accepted by loadSprite.
	 */
	private static int[] spriteFlags = new int[12];

	public static final int[] slotByType = {
		0, 1, -1, -1, -1,
		2, -1, -1, 0,
		4, -1, 5, -1, -1, -1,
		7, -1, -1, -1, -1,
		6, -1, -1, -1, -1,
		4, -1, -1, -1, -1, -1
	};

	public static final int[][] spriteLinks = {
		{0,
			0,
			0},
		{0,
			1,
			1},
		{0,
			2,
			2},
		{0,
			3,
			3}
	};
	public static final int[] slotByTypeFour = {
		3
	};
	public static final int[] slotByTypeNineteen = {
		9
	};

	public static int listCount = 0;
	/**
	 * Fixed capacity of 290. Nothing here grows it.
	 */
	public static Actor[] sortedSprites = new Actor[290];
	public static int spriteCount = 0;
	public static Actor[] effects = new Actor[20];
	public static int backCount = 0;
	public static Actor[] backSprites = new Actor[20];
	static boolean followLocked = false;
	public static Animator hud = null;
	public static int animTimer2 = -1;
	static int cooldown2 = -1;
	static boolean warned = false;
	public static boolean needsCompact = false;
	static int inputMask;
	static int pressedThisFrame;
	static int heldKeys;
	static int flagC;
	static int flushStage;
	static int releasedKeys;
	static int comboBits;
	static int comboTicks;
	static int[] flagMasks = {2, 8, 128, 512};
	static int[] bitMasks = {0x40000, 2, 4, 8, 16, 32, 64, 128, 256, 512};
	static String[] cheatNames = {"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used",
		"no used", "unlock level", "Level Complete", "Level Failed"};
	static boolean cheatEntry = false;
	static int cheatIndex;
	public static boolean cheatOpen = false;
	public static boolean godMode = false;
	public static boolean ghostMode = false;
	public static boolean hudHidden = false;
	public static boolean slowMotion = false;
	public static boolean debugView = false;
	static String cheatMessage = null;
	static int messageTimer = 0;
	public static int[] slotX = new int[15];
	public static int[] slotY = new int[15];
	public static int bonusCount = 0;
	static int animTimer = -1;
	static int scrollX = -1;
	static int mapSlot = -1;
	static boolean localizedText = false;
	private static int bitPos = 0;
	private static int fadeMode = 0;
	public static int bgColor = 0;
	public static boolean borderDirty = false;
	public static int lives = 0;
	public static int coins = 100;
	public static boolean slowMotion2 = false;
	public static int slowFactor = 1;
	public static byte[][][] animData;
	public static short[] animOffsets;
	public static Dialog activeDialog;

	static final int[] paramSizes = {
		6, 6, 9, 2, 4, 4,
		4, 4, 4, 2, 4, 6,
		4, 6, 2, 7, 2
	};

	public static int slideOffset = 0;
	public static int slideSpeed = 0;
	public static String[] texts = null;
	static Animator textAnimator;
	static int flashRadius;
	static Animator menuAnimator;
	static Animator cursorAnimator;
	public static boolean dirty = true;
	public static boolean wantsSave = true;
	public static boolean menuDirty = true;
	public static boolean wantsNext = true;
	public static boolean hasNotice = false;
	static int[] popupIds;
	static int[] popupActive;
	static int[] popupY;
	static int[] popupMaxY;
	static int[] popupDelay;
	static int[] popupLife;
	static Animator overlay;
	static String messageText;
	static int flagD = -1;
	public static int hudX;
	private static boolean stageCleared = false;
	public static int hudY;
	public static int cheatCountdown = 1;
	public static boolean resultShown = false;
	public static int[] levelScores;
	static int[] timeSecs = new int[4];
	/**
	 * Indexed [2][4][11]. In each group the four rows hold 11 entries each.
	 */
	static int[][][] levelBounds = {
		{
			{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330},
			{8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}
		},
		{
			{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420},
			{6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}
		}
	};
	public static Animator menuWidget;
	public static int levelStars = 0;
	public static boolean nextPressed = false;
	public static byte[] saveBuffer;
	public static int fadeColor = 0xFFFFFF;
	public static int fadeLevel = 0;

	static final String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/amr"};
	/**
	 * The sound arrays all have 34 entries, so a sound index must stay below 34.
	 */
	static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[34];
	public static int[] soundFormats = new int[34];
	static byte[] ivData;
	public static Player[] players = new Player[34];
	public static int pendingCount = -1;
	public static long lastSoundTime = -1L;
	public static int pendingTimer = -1;
	public static long soundCooldownMs = 1000L;
	public static boolean soundsEnabled = false;
	static int rowShift = 0;
	static String pendingText = null;
	static boolean wantsRestart = false;

	static final String[] itemNames = {
		"/0", "/2", "/3", "/5", "/6", "/7",
		"/8", "/9", "/10", "/11", "/12",
		"/13", "/14", "/15", "/16", "/17", "/18", "/19"
	};

	static int[][] pairTable = {
		{1, parseId("/2")},
		{0, parseId("/10")},
		{0, parseId("/6")},
		{1, parseId("/6")},
		{2, parseId("/6")},
		{4, parseId("/6")},
		{3, parseId("/6")},
		{7, parseId("/6")},
		{0, parseId("/8")},
		{1, parseId("/8")},
		{2, parseId("/8")},
		{3, parseId("/8")},
		{4, parseId("/8")},
		{5, parseId("/8")},
		{6, parseId("/8")},
		{7, parseId("/8")},
		{8, parseId("/8")},
		{9, parseId("/8")},
		{10, parseId("/8")}
	};

	static final int[] specialIds = {3, 12, 6, 27, 23, 14, 26, 23, 21, 13, 10, 31};

	static final int[][] groupTable = {
		{
			6,
			79,
			82,
			88,
			89,
			90,
			19,
			92,
			91,
			93,
			96,
			97,
			138,
			98,
			401,
			460,
			461,
			462,
			463
		}
	};

	public static int slotN;
	public static int lastScore;
	public static int clipW;
	public static int lastRow;

	/**
	 * Starts in state 1 with firstFrame true, so the first tick sends it enter.
	 */
	private static void init() {
		currentState = 1;
		previousState2 = -1;
		nextState = -1;
		hasNextState = false;
		firstFrame = true;
		frameTimer = 0;
		frameCounter2 = 0;
	}

	/**
	 * beforeStateChange runs even for -1, which asks for no transition. Repeated requests in one
	 * frame overwrite nextState, so the last one wins.
	 */
	private static void requestState(int i) {
		beforeStateChange();
		if (i == -1)
			return;
		nextState = i;
		hasNextState = true;
	}

	// message ids: 0 = enter, 1 = update, 2 = paint, 3 = leave
	private void dispatchMessage(int id) {
		// These flags survive moves between related states. hintShown is set in 12 and kept
		// through 17. levelCleared is set in 17 and kept through 12. quitRequested is set in 4 and
		// kept through 17, 20 and 12. Any other state clears them.
		try {
			if (currentState == 12) {
				hintShown = true;
			} else if (currentState != 17) {
				hintShown = false;
			}
			if (currentState == 17) {
				levelCleared = true;
			} else if (currentState != 12) {
				levelCleared = false;
			}
			if (currentState == 4) {
				quitRequested = true;
			} else if (currentState != 17 && currentState != 20 && currentState != 12) {
				quitRequested = false;
			}
			// States 5, 9 and 13 have no handler here and fall to the default, which does nothing.
			switch (currentState) {
				case 1:
					onLoadPhase(id);
					break;
				case 2:
					onMenuPhase(id);
					break;
				case 3:
					stepCredits(id);
					break;
				case 4:
					onPaintPhase(id);
					break;
				case 6:
					onGamePhase(id);
					break;
				case 7:
					stepHelpPage(id);
					break;
				case 8:
					onStagePhase(id);
					break;
				case 10:
					stepOptions(id);
					break;
				case 11:
					stepMainMenu(id);
					break;
				case 12:
					stepGameMenu(id);
					break;
				case 14:
					stepSound(id);
					break;
				case 15:
					stepIntro(id);
					break;
				case 16:
					stepVersion(id);
					break;
				case 17:
					stepPause(id);
					break;
				case 18:
					stepLevelPick(id);
					break;
				case 19:
					handleStageAction(id);
					break;
				case 20:
					stepLevelEnd(id);
					break;
				case 21:
					stepTransition(id);
					break;
				case 22:
					onOptionPhase(id);
					break;
				case 23:
					onResumePhase(id);
					break;
				default:
					(new StringBuffer()).append("State [").append(currentState).append("] is undefined. Message sent was: ").append(id);
					break;
			}
		} catch (Exception exception) {
			(new StringBuffer()).append("Exception from StateMachine messageID[").append(id).append("] and stateID[").append(currentState).append("]");
			exception.printStackTrace();
		}
	}

	/**
	 * Runs one frame. A pending transition sends leave (3) to the old state before currentState
	 * changes, so the old handler still sees its own state id.
	 */
	private void tick() throws Exception {
		if (hasNextState) {
			dispatchMessage(3);
			hasNextState = false;
			// Setting firstFrame here makes the new state get enter (0) below in this same tick,
			// with both frame timers reset to zero first.
			firstFrame = true;
			previousState2 = currentState;
			currentState = nextState;
			nextState = -1;
		}
		if (firstFrame) {
			firstFrame = false;
			frameTimer = 0;
			frameCounter2 = 0;
			dispatchMessage(0);
		}
		updateInput();
		updateTimers();
		// While a dialog is up, the state gets no update. If updateDialog clears confirmed, the
		// state updates in this same frame, so closing the dialog costs no frame.
		if (confirmed) {
			updateDialog();
			if (!confirmed)
				dispatchMessage(1);
		} else {
			dispatchMessage(1);
		}
		frameTimer++;
		// frameCounter2 counts milliseconds in the state, frameTimer counts ticks. Both restart at
		// zero on each enter.
		frameCounter2 += BaseCanvas.frameMillis;
	}

	/**
	 * With a dialog up, the state is painted under it only when a full redraw is flagged, so a
	 * static backdrop is not repainted every frame.
	 */
	private void render() throws Exception {
		if (confirmed) {
			if (needsFullRedraw || BaseCanvas.fullRepaint) {
				dispatchMessage(2);
				paintDialog();
			}
		} else {
			dispatchMessage(2);
			// The clip is reset to the full 176x208 screen before the overlay, because the state's
			// paint may have left a narrower clip.
			BaseCanvas.setClip(0, 0, 176, 208);
			paintOverlay();
		}
	}

	/**
	 * Only menuIndex 0, 1 and 2 set cheatCount (18, 30 and 4). Any other value leaves the previous
	 * count.
	 */
	private static void initLevelTimer() {
		finished = false;
		pendingReady = true;
		loadedCount = 0;
		switch (menuIndex) {
			case 0:
				cheatCount = 18;
				break;
			case 1:
				cheatCount = 30;
				break;
			case 2:
				cheatCount = 4;
				break;
		}
	}

	/**
	 * Returns true once, when both pendingReady and finished hold, then clears pendingReady. A
	 * deferredState of 17 is not requested and stays as it is. Any other value is requested and
	 * reset to -1.
	 */
	private static boolean consumePendingState() {
		if (pendingReady && finished) {
			if (deferredState != 17) {
				requestState(deferredState);
				deferredState = -1;
			}
			pendingReady = false;
			return true;
		}
		return false;
	}

	/**
	 * Loads a slot lazily, at most once while it stays non-null. spriteId must be below 12, the
	 * length of spriteFlags.
	 */
	private static void loadSprite(int spriteId) {
		if ((spriteFlags[spriteId] == 1 || isBlockingKind(spriteId) || isSpecialState(spriteId))
			&& images2[spriteId] == null) {
			// The slot is filled before the switch, so it is already non-null while the real
			// sprite is being built.
			images2[spriteId] = new Bitmap();
			switch (spriteId) {
				case 0:
					images2[spriteId] = createSprite(spriteId, 0, false, false);
					break;
				case 1:
					images2[spriteId] = createSprite(spriteId, 0, false, false);
					break;
				case 4:
					images2[spriteId] = createSprite(spriteId, 0, false, false);
					break;
				case 5:
					images2[spriteId] = createSprite(spriteId, 0, false, false);
					break;
				case 6:
				case 7:
					images2[spriteId] = createSprite(spriteId, 0, false, false);
					break;
				case 8:
					images2[spriteId] = createSprite(spriteId, 1, true, true);
					break;
				case 10:
					images2[spriteId] = createSprite(spriteId, 0, false, false);
					break;
				case 11:
					images2[spriteId] = createSpriteEx(spriteId, 1, true, true, false);
					break;
				default:
					images2[spriteId] = createSprite(spriteId, 1, true, true);
					break;
			}
		}
	}

	/**
	 * States 12, 13, 14, 16 and 23 get horizontal colour bands. Every other state draws
	 * sprites[2], and the dialog or overlay is then painted on top.
	 */
	private static void drawBackdrop() {
		int pattern = 2;
		switch (currentState) {
			case 3:
				// In state 3, frame 1 is shown only under a dialog. Otherwise the frame left by
				// the last draw is used, which is frame 0.
				if (confirmed) {
					sprites[2].setFrame(1);
				}
				break;
			case 12:
			case 13:
			case 14:
			case 16:
			case 23:
				pattern = 11;
				break;
			default:
				sprites[2].setFrame(1);
				break;
		}
		if (pattern == 11) {
			// The band height is rounded up so the bands cover all 208 rows. With 5 colours, 208/5
			// = 41 rounds up to 42, and 5*42 = 210 rows.
			int bandHeight = 208 / InputListener.bandColors.length;
			if (208 % InputListener.bandColors.length != 0) {
				bandHeight++;
			}
			for (int i = 0; i < InputListener.bandColors.length; i++) {
				BaseCanvas.setColor(InputListener.bandColors[i]);
				BaseCanvas.fillRect(0, i * bandHeight, 176, bandHeight);
			}
		} else {
			sprites[2].draw(BaseCanvas.graphics, 0, 0, 0, 0);
			// The frame goes back to 0 after each draw, so frame 1 lasts only for the draw that
			// set it.
			sprites[2].setFrame(0);
		}
		if (confirmed) {
			paintDialog();
		} else {
			paintOverlay();
		}
	}
}
