/*
 * Runs the whole game as a state machine on one canvas. tick applies a pending state change by
 * sending leave (3) to the old state and enter (0) to the new one, then reads input and sends
 * update (1); render sends paint (2), and showNotify and hideNotify add messages 4 and 5. Loading
 * is cut into numbered steps, one per update of state 4, chosen by loadMode and counted in
 * loadStep. During play, sortedSprites holds every actor in id order and is filtered each frame
 * into the front, back and projectile lists that drive drawing and updates, with the camera and
 * HUD around them. Progress goes through BaseCanvas.saveRecord as the 9-byte "MC2" record, and a
 * running level can be snapshotted in saveBuffer and restored by loadLevelState.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas: level-select menu, camera scrolling, actor spawning
 * and resource loading.
 */
public final class GameScreen extends BaseCanvas implements InputListener {
	/**
	 * Set by spawnActors when an actor of type 0 appears and by loadLevelState from the snapshot,
	 * and cleared by reset; camera, HUD and softkey code dereference it in state 17 without a
	 * check, so every level must spawn one.
	 */
	static Hero hero;
	static Actor focus;
	public static Actor activeActor;
	/**
	 * Whether the hero's bounds lie wholly inside clipBounds, refreshed by updateActors only on
	 * frames where the hero can move.
	 */
	static boolean heroOnScreen;
	/**
	 * The same test for the checkpoint actor, refreshed in updateActors.
	 */
	static boolean checkpointOnScreen;
	/**
	 * Name of the pack opened last, or the literal "" once closed; hasTag and indexOfTag test for
	 * "" by identity, which works because equal string literals are one object.
	 */
	static String packName;
	static Actor heldSprite;
	static Actor hovered;
	/**
	 * Type 8 actor with params[0] 0, set when loadLevelState restores it; drawSprites draws it on
	 * its own, and its canUse and canTalk flags choose the action icon in drawSoftkeys.
	 */
	public static Actor2 checkpoint;
	/**
	 * Dialog box of the level; updateGame steps it and drops it once inactive, and while it is set
	 * paintScreen, drawMapLayer and drawBorder start the play area 60 rows lower.
	 */
	public static Dialog2 dialog;
	public static Actor exitActor;
	public static Actor focusSprite;

	/**
	 * State left at the last switch; paintScreen checks it to blank the first frames of state 17
	 * after states 4, 12 and 20.
	 */
	public static int previousState;
	public static int currentState;
	/**
	 * Target written by requestState; tick moves it into currentState at the start of the next
	 * tick, so only the last request made in one tick takes effect.
	 */
	public static int nextState;
	public static boolean hasNextState;
	/**
	 * Makes tick send enter (0) once, on the first tick of a state, before that tick's update.
	 */
	public static boolean firstFrame;
	/**
	 * Ticks since enter; stepLevelComplete moves on once it reaches 64.
	 */
	public static int stateTicks;
	public static int stateMillis;

	public static int pressedKeys = 0;
	public static boolean needsRedraw = true;
	/**
	 * Selects the step table of processLoadStep: 0 start-up assets, 1 a level, 2 unloading back to
	 * the menus. Callers set it just before requesting state 4, and leaving state 4 sets 3, which
	 * no branch handles.
	 */
	public static int loadMode;
	/**
	 * State to reach afterwards: after loading, through consumePendingState or a key press in
	 * state 4, or after a menu sets menuResult 4; -1 means none, and in state 4 it also hides the
	 * loading bar.
	 */
	public static int deferredState;
	public static int loadStep;
	/**
	 * Number of steps in the current load, fixed by startLoading from loadMode; the loading bar
	 * divides by it.
	 */
	public static int loadStepCount;
	/**
	 * Raised by startLoading and cleared by consumePendingState once the last step set finished,
	 * so the deferred state is requested only once per load.
	 */
	public static boolean pendingReady;
	public static boolean finished;
	/**
	 * Softkey codes: -1 draws nothing, -2 on the left draws frame 28 of images2[8], -3 on the
	 * right draws the in-game action icon, and any other value draws frame 10 or 12 of sprites[9].
	 */
	public static int leftSoftkey = -1;
	public static int rightSoftkey = -1;
	public static boolean softkeyBar = false;
	/**
	 * Remembered cursor per menu id, read by initMenu: 0 main menu, 1 game mode, 2 options, 3
	 * sound, 4 pause menu; the leave handlers of the main, options, game mode and pause menus
	 * write their cursor back.
	 */
	public static int[] menuSelections = new int[9];
	/**
	 * Constant table the current menu came from, or null, in which case drawMenuItems labels each
	 * row with the title text and a number.
	 */
	public static int[] menuItems;
	/**
	 * Working copy of the current menu's entries, so disabling can set the high bit without
	 * touching the constant tables; disableMenuItem reads one slot past the last entry, so a menu
	 * must stay below 20 entries.
	 */
	public static int[] menuEntries = new int[20];
	public static int menuTitle;
	public static int menuCursor;
	/**
	 * First entry shown when the menu is longer than menuRows; stepTextPage reuses it as the first
	 * line of text shown.
	 */
	public static int menuScroll;
	public static int menuCount;
	public static int menuRows;
	/**
	 * Request made by a menu update and carried out by applyMenuResult: 1 goes to state 4, 2 opens
	 * the message box, 3 closes it, 4 goes to deferredState; it is reset after every call.
	 */
	public static int menuResult;
	/**
	 * Set to 1 when the options menu opens the sound setting, which then returns to state 8
	 * instead of 6.
	 */
	public static int optionMode;
	/**
	 * State the game mode menu returns to, which also tells who opened it: 6 means New game, so
	 * confirming there loads the first level. onMainMenuPhase resets the view offsets when it is
	 * 12 or 22.
	 */
	public static int gameModeBackState;
	/**
	 * Screen row of entry 297 from the last text pass of drawMenuItems, or -1; drawMenuMarker
	 * blinks images[0] beside it.
	 */
	public static int markedRow = -1;

	/**
	 * Menu entries are text ids: getText gives the label, and the handlers compare the id to
	 * choose the action, e.g. 69, 102 and 299 on the main menu.
	 */
	public static final int[] mainMenuItems = {299, 102, 69, 45, 297, 75, 76, 78, 80};
	public static final int[] pauseMenuItems = {103, 104, 29, 76, 67, 80};
	public static final int[] yesNoItems = {34, 35};
	public static final int[] gameModeItems = {54, 55, 56};
	public static final int[] optionsItems = {29, 53, 93};
	public static final int[] keyBits = {46, 47, 48, 49, 50, 51, -2147483596};

	/**
	 * While set, tick calls updateMessageBox instead of the state's update, and messageAnswered
	 * then reports a confirmed answer to the state's next update.
	 */
	public static boolean messageOpen;
	public static boolean messageAnswered;
	/**
	 * 0 for a plain note from showMessage(String), 1 for a question from showTextMessage with two
	 * answers and an optional cancel.
	 */
	public static int messageType;
	/**
	 * Text id of the open question, -1 for a plain note; handlers compare it, e.g. with 39 or 42,
	 * to know which question was answered.
	 */
	public static int messageId;
	public static String messageSource;
	/**
	 * 1 selects the first answer, text 34, and is the value handlers treat as accepted; the paint
	 * code turns it into a highlight index, 1 giving 0.
	 */
	public static int messageChoice;
	public static boolean messageCancelable;
	public static int messageLines;
	/**
	 * Nine-byte progress record kept in memory and written whole by writeSaveData.
	 */
	public static byte[] saveData = null;
	public static int animFrame = 0;
	public static boolean redrawPending = false;
	/**
	 * Recomputed by dispatchMessage before each dispatch: set in state 12 and kept while in 17, so
	 * paintScreen can blank the first frames after the tip screen.
	 */
	static boolean hintShown = false;
	static boolean levelCleared = false;
	/**
	 * Frames already blanked after the tip screen; paintScreen stops blanking after 3.
	 */
	static int hintBlackFrames = 0;
	/**
	 * Set in state 4 and kept through 17, 20 and 12; paintScreen uses it to keep state 17 black
	 * for 15 frames after arriving from 4, 12 or 20.
	 */
	static boolean quitRequested = false;
	static int entryBlackFrames = 0;

	/**
	 * Key-bit sequences from keyToMask that checkCheatCode follows on the main menu; cheatIndexA
	 * and cheatIndexB hold how far each has been matched.
	 */
	public static final int[] cheatCodeA = {4, 256, 128, 256, 8, 8};
	public static final int[] cheatCodeB = {64, 4, 16, 16, 4};
	public static int cheatIndexA;
	public static int cheatIndexB;
	/**
	 * Outline colour per tile value in the debug tile view; index 0 is never drawn because
	 * drawCellValue skips values of 0 or less.
	 */
	public static int[] tileColors = {0, 0x33CC33, 0x330000, 0xFF0000, 0xFF9900, 0xFFFF00, 0x9900FF, 0xFF00CC, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF};
	/**
	 * Set on entering state 4 and cleared by the first paint of a level load, after which loading
	 * paints only the strip at the bottom where the text and bar sit.
	 */
	public static boolean introDone = false;
	/**
	 * Saved as byte 8; set once the campaign screen is shown, after which the main menu no longer
	 * draws its blinking marker.
	 */
	static boolean iconsHidden = false;
	/**
	 * Set by the ending screen so the campaign screen afterwards unloads the level through state
	 * 4; the main menu clears it on enter, and it also keeps the loading paint from drawing the
	 * status text.
	 */
	public static boolean hasMessage = false;
	public static int boxY;
	/**
	 * Once true, Continue replaces Start on the main menu, and New game asks before resetting.
	 */
	public static boolean hasProgress;
	public static boolean promptOpen = false;
	public static boolean inLevel;
	public static int frames = 2;
	public static int fadeStep = 0;
	public static int fadeMax = 0;
	/**
	 * Level indices per world, each row ascending and contiguous: world 0 holds levels 0 to 3 and
	 * world 1 levels 4 to 6; handleKeys and drawLevelMenu read a row's first and last entries as
	 * its range.
	 */
	public static final int[][] levelCells = {
		{0, 1, 2, 3},
		{4, 5, 6}
	};
	public static int blockFrame;
	/**
	 * Handshake of the level list: confirming a world sets 2, the next paint of drawLevelList sets
	 * 3, and only then does handleKeys accept keys for the list.
	 */
	public static int initIndex;
	/**
	 * World shown on the map or whose levels are listed, an index into levelCells.
	 */
	public static int worldIndex;
	public static int boxSize = 0;
	public static int cheatLevel = 1;
	/**
	 * Frame pairs for drawMenuExtras, right piece then left piece, one row above and one below the
	 * menu list.
	 */
	public static int[][] itemFrames = {
		{4, 2},
		{5, 3}
	};

	/**
	 * Sub-screen of state 7, compared with worldMapMode (0) and levelListMode (1).
	 */
	static int mode = 0;
	static int worldMapMode = 0;
	static int levelListMode = 1;
	/**
	 * Full-screen buffer for the static parts of the menus, made once by createOffscreenBuffer and
	 * dropped by unloadBackground at the first step of a level load.
	 */
	static Image offscreenImage;
	static Graphics offscreenGraphics;
	static Graphics savedGraphics;
	/**
	 * Level that Continue loads; set from the saved level in loadProgress and to the next level
	 * when a level is completed.
	 */
	static int resumeLevel = 0;
	/**
	 * Play order: the level after unlockOrder[i] is unlockOrder[i + 1]. Its eight entries are one
	 * more than the seven levels of levelCodes, so finishing level 6 yields 7, which callers read
	 * as the end of the game.
	 */
	static int[] unlockOrder = {0, 1, 2, 3, 4, 5, 6, 7};
	/**
	 * Which levels have been unlocked.
	 * Only the first of the 8 levels starts unlocked. This matches the 8 entries of unlockOrder.
	 */
	public static boolean[] levelUnlocked = {true, false, false, false, false, false, false, false};
	/**
	 * Index passed to BaseCanvas.getLanguageCode to build the text pack name; onBootPhase sets it
	 * to 0.
	 */
	public static int languageIndex;
	public static boolean loadingScreen;
	/**
	 * Single image, the menu marker, decoded in pack "/7" after one readData(0) result is
	 * discarded.
	 */
	public static Image[] images;
	/**
	 * Menu and shared sprites by slot: 0 splash, 2 backdrop, 3 world map, 4 and 5 text fonts, 8
	 * and 9 menu icons and frames, 10 the main menu header, 12 level icons, 13 result stars.
	 */
	public static Bitmap[] sprites;
	public static Animator renderer;
	public static Animator selector;
	public static Animator mapRenderer;
	/**
	 * Level sprites loaded from pack "/8" during steps 11 to 22 of a level load, slot i from data
	 * id i; null outside a level, and disposed by unloading and by releaseAll.
	 */
	public static Bitmap[] images2;
	/**
	 * Shared text buffer: the open message, the tip being revealed, the level name on the result
	 * screen; textWidths holds the matching wrap data.
	 */
	public static String currentText;
	public static short[] textWidths;
	/**
	 * Requests a full repaint of the current screen; paint handlers clear it once done, and most
	 * partial paints are skipped while it is false.
	 */
	public static boolean needsFullRedraw;
	/**
	 * Makes the next menu paint rebuild the offscreen buffer and, for that draw only, show no row
	 * as selected.
	 */
	public static boolean forceRedraw;
	static int[] scratchBuffer = null;
	/**
	 * Counted by every update; drawHud shows its hint while it is below 32 and resets it at the
	 * first paint past that.
	 */
	public static int hintTimer = 0;
	public static int currentIndex = 0;
	/**
	 * Game mode picked from gameModeItems, saved as byte 2; mode 1 is the one whose full clear
	 * sets modeCompleted.
	 */
	public static int playMode = 0;
	/**
	 * Saved as byte 3; once true, clearing the last level in mode 1 does not set stageCleared
	 * again.
	 */
	public static boolean modeCompleted = false;
	public static int[] mapMetrics;
	/**
	 * One byte per map tile, row by row, holding the tile type minus 1; read through tileTypeAt.
	 */
	private static byte[] tileTypes;
	/**
	 * Raw actor records of the level, kept after loading for buildFlags, respawns and
	 * loadLevelState.
	 */
	private static byte[] actorData;
	public static Bitmap[] tileLayers;
	/**
	 * Per-level code; its length, 7, is the level count used throughout, and code 1 selects the
	 * flag-less map setup with map index 1 in loadMap.
	 */
	public static final int[] levelCodes = {
		0, 0, 0,
		1,
		4, 4, 4
	};
	public static final String[] levelNames = {
		"/10", "/13", "/10", "/14", "/10", "/15",
		"/12", "/16", "/11", "/17", "/11", "/18", "/11", "/19"
	};
	/**
	 * 0 snaps to the hero, 1 pans after it, 3, 4 and 6 keep it at a fixed screen point, 8 and 9
	 * follow cameraTarget, 10 scrolls at the hero's pace; setCameraMode ignores values of 11 or
	 * more.
	 */
	private static int cameraMode = 1;
	/**
	 * Top-left of the view in world pixels, clamped to the map limits in updateCamera before
	 * offsetX and offsetY are added.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	/**
	 * Added after clamping, so a nonzero offset can move the view past the map edges.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * View rectangle in 8.8 fixed point, left, top, right, bottom; actors touching it are front
	 * candidates.
	 */
	public static int[] clipBounds = new int[4];
	/**
	 * Wider rectangle around the view, 123 pixels to each side, 145 above and 62 below, which
	 * keeps nearby actors in the back list.
	 */
	public static int[] clipLimits = new int[4];
	/**
	 * Optional limits left, top, right, bottom in pixels; a nonzero entry replaces the map limit
	 * on that side, clamped into the map, except in camera modes 2, 6 and 8.
	 */
	public static int[] axisLocks = new int[4];
	/**
	 * Mode restored when a follow ends; follow saves the mode it interrupts.
	 */
	public static int returnMode = 11;
	public static Actor cameraTarget = null;
	public static int followSpeed = 7;
	/**
	 * Limits used by the last updateCamera; drawHud shows an arrow on each side the view can still
	 * move toward.
	 */
	static int leftLimit = 0;
	static int topLimit = 0;
	static int rightLimit = 0;
	static int bottomLimit = 0;
	static int zoomOffsetX = 0;
	static int zoomOffsetY = 0;
	/**
	 * Frames of extra horizontal panning in camera mode 1, counted down in updateCameraPanning;
	 * finishFollow grants 32.
	 */
	public static int panFrames = 0;
	/**
	 * Projectiles, type 2 actors, collected afresh by sortAndCollect and each updated once per
	 * frame in updateScript; at most 20.
	 */
	public static int actorCount = 0;
	public static Actor[] actorList = new Actor[20];
	/**
	 * Its length of 12 bounds the sprite ids accepted by loadHudSprite.
	 */
	private static int[] slotsUsed = new int[12];

	// Sprite slot per actor type; the two tables below give slots by subtype for types 4 and 19.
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

	/**
	 * Every actor of the level, in ascending defId order with -1 ids last, as findById requires;
	 * addSprite appends and sortFrom restores the order.
	 */
	public static int listCount = 0;
	public static Actor[] sortedSprites = new Actor[290];
	/**
	 * Front list, rebuilt each frame by sortAndCollect in draw order, holding at most 19 actors.
	 */
	public static int frontCount = 0;
	public static Actor[] visibleSprites = new Actor[20];
	/**
	 * Back list, rebuilt each frame: actors near the view whose update runs in updateScript; at
	 * most 19.
	 */
	public static int backCount = 0;
	public static Actor[] backSprites = new Actor[20];
	/**
	 * True while activeDialog runs and is not done; actors get it in update, and the panning
	 * camera and HUD arrows pause on it.
	 */
	static boolean dialogBlocking = false;
	public static Animator focusIcon = null;
	public static int lastFocusId = -1;
	static int cooldown2 = -1;
	static boolean warned = false;
	/**
	 * When set, the next compact call removes actors flagged 0x8000 from sortedSprites.
	 */
	public static boolean needsCompact = false;
	/**
	 * Keys newly pressed this tick and not released before it; isPressed reads it, so a press acts
	 * during one tick only.
	 */
	static int inputMask;
	/**
	 * pressedThisFrame and releasedKeys collect key events between ticks; updateInput folds them
	 * in and clears them.
	 */
	static int pressedThisFrame;
	/**
	 * Keys currently down, kept up to date by keyPressed and keyReleased.
	 */
	static int heldKeys;
	/**
	 * Snapshot of heldKeys taken at each updateInput and read by isHeld.
	 */
	static int heldMask;
	static int heldFrames;
	static int releasedKeys;
	/**
	 * Mask of the most recent earlier tick with a press: updateInput copies inputMask here before
	 * replacing it.
	 */
	static int comboBits;
	static int comboTicks;
	/**
	 * Key bits to type after key bit 524288 to open the cheat menu.
	 */
	static int[] konamiSequence = {2, 8, 128, 512};
	/**
	 * Key bits that choose a cheat; the index of the first bit found in comboBits is passed to
	 * applyCheat and names it in cheatNames.
	 */
	static int[] cheatMasks = {0x40000, 2, 4, 8, 16, 32, 64, 128, 256, 512};
	static String[] cheatNames = {"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used",
		"no used", "unlock level", "Level Complete", "Level Failed"};
	static boolean cheatEntry = false;
	static int sequenceIndex;
	public static boolean cheatOpen = false;
	/**
	 * Cheat 0: the keys move the view and hero directly, and actors stop updating.
	 */
	public static boolean freeCamera = false;
	public static boolean ghostMode = false;
	public static boolean showTiles = false;
	public static boolean showWays = false;
	public static boolean debugView = false;
	/**
	 * Text drawn in the top-left corner by paint for messageTimer paints.
	 */
	static String cheatMessage = null;
	static int messageTimer = 0;
	/**
	 * Tile coordinates queued by queueTileReset, at most 15, and applied by flushTileResets; -1
	 * marks a done slot.
	 */
	public static int[] pendingX = new int[15];
	public static int[] pendingY = new int[15];
	public static int pendingResetCount = 0;
	static int panelText = -1;
	static int panelLastText = -1;
	static int panelWait = -1;
	/**
	 * Chooses global strings over the level's texts for the text panel.
	 */
	static boolean localizedText = false;
	private static int fadeProgress = 0;
	private static int fadeMode = 0;
	/**
	 * Counted down once per in-game paint; isFlashActive reads it.
	 */
	public static int flashFrames = 0;
	/**
	 * Set by markBorderDirty and cleared by the next drawBorder, which draws the red frame once.
	 */
	public static boolean borderDirty = false;
	public static int lives = 0;
	public static int coins = 100;
	/**
	 * While on, clampStep limits and the scrolling step of camera mode 10 are divided by
	 * slowFactor.
	 */
	public static boolean speedFactorOn = false;
	public static int slowFactor = 1;
	/**
	 * Per animation, per frame, the raw frame bytes with two trailing bytes giving the offset of
	 * the command list; built by loadAnimData.
	 */
	public static byte[][][] animData;
	public static short[] animOffsets;
	/**
	 * Script dialog stepped by updateScript; while it is set, the pause key is ignored and the
	 * text panel can show.
	 */
	public static Dialog activeDialog;

	/**
	 * Extra bytes taken by command codes 100 to 116, indexed by code minus 100; codes below 100
	 * have fixed sizes in loadAnimData.
	 */
	static final int[] paramSizes = {
		6, 6, 9, 2, 4, 4,
		4, 4, 4, 2, 4, 6,
		4, 6, 2, 7, 2
	};

	/**
	 * Height of the bottom bar sliding in or out, 0 to 25, moved by slideSpeed each in-game paint.
	 */
	public static int slideOffset = 0;
	public static int slideSpeed = 0;
	/**
	 * Level texts from loadTexts, used by the text panel when localizedText is false.
	 */
	public static String[] texts = null;
	static Animator actionIcon;
	static int flashRadius;
	/**
	 * Animators for the map overlay of drawHud, built on images2[10] on first use and dropped by
	 * reset.
	 */
	static Animator hudSprite;
	static Animator levelSprite;
	/**
	 * HUD dirty flags: hudDirty redraws the whole bar, the others one part each, in paintScreen.
	 */
	public static boolean hudDirty = true;
	public static boolean statsDirty = true;
	public static boolean buttonsDirty = true;
	public static boolean scoreDirty = true;
	/**
	 * Set after drawActionButtons draws the notice frame, so the next call draws the plain frame
	 * over it first.
	 */
	public static boolean hasNotice = false;
	/**
	 * Ten popup slots; popupIds holds the frame of images2[7] shown, -1 for a free slot.
	 */
	static int[] popupIds;
	static int[] popupActive;
	static int[] popupY;
	static int[] popupMaxY;
	static int[] popupDelay;
	static int[] popupLife;
	static Animator messageAnimator;
	static String messageText;
	static int messageStage = -1;
	/**
	 * Highlighted answer on the fail screen, 0 retry, 1 quit; showLevelFailed puts it back into
	 * that range.
	 */
	public static int failChoice;
	/**
	 * Set by stepLevelComplete when the last level is cleared in play mode 1 for the first time;
	 * the result screen then shows text 311.
	 */
	private static boolean stageCleared = false;
	public static int hudY;
	/**
	 * One past the highest level reached, 1 meaning none beyond level 0; kept at or below
	 * levelCodes.length.
	 */
	public static int unlockedCount = 1;
	/**
	 * Set by the first full paint of the result screen; keys there are ignored until then.
	 */
	public static boolean resultReady = false;
	/**
	 * Per-row values of the result screen, cleared on enter and on leave.
	 */
	public static int[] resultValues;
	/**
	 * Stats of the level in play: [0] milliseconds, [1] to [3] copies of hero params refreshed
	 * each tick; getRank and the result screen read them.
	 */
	static int[] levelStats = new int[4];
	/**
	 * Limits per tier, stat and level: tier 0 for rank 0, tier 1 for rank 1. Time in seconds and
	 * stat 2 must not exceed their limit, stats 1 and 3 must reach theirs.
	 */
	static int[][][] rankLimits = {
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
	public static Animator resultAnimator;
	/**
	 * Rank 0 to 2 from getRank, played as the animation of the result stars.
	 */
	public static int levelStars = 0;
	public static boolean skipPressed = false;
	/**
	 * Snapshot of a running level, 4686 bytes: a 46-byte header and 290 records of 16 bytes, one
	 * per possible entry of sortedSprites.
	 */
	public static byte[] saveBuffer;
	/**
	 * drawBlackout fills the screen while fadeLevel is above 0; reset restores both fields.
	 */
	public static int fadeColor = 0xFFFFFF;
	public static int fadeLevel = 0;

	/**
	 * Indexed by soundFormats, the format code read with each sound.
	 */
	static final String[] soundMimeTypes = {"audio/x-wav", "audio/midi", "audio/amr"};
	static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[34];
	public static int[] soundFormats = new int[34];
	/**
	 * Per-sound rank read from pack "/4"; while a sound plays, a different sound with a higher
	 * value is dropped.
	 */
	static byte[] soundPriority;
	public static Player[] soundPlayers = new Player[34];
	/**
	 * Last sound started and, for throttled ids, when; startSound uses them to drop quick repeats.
	 */
	public static int lastSoundId = -1;
	public static long lastSoundTime = -1L;
	public static int currentSoundId = -1;
	/**
	 * Minimum milliseconds between two starts of the same throttled sound.
	 */
	public static long soundRepeatDelay = 1000L;
	/**
	 * Sound setting, saved as byte 1; startSound does nothing while it is false.
	 */
	public static boolean soundOn = false;
	/**
	 * Banner text from showMessage(int) and its countdown; drawMessage takes 3 per paint.
	 */
	static int pendingTextTimer = 0;
	static String pendingText = null;
	/**
	 * Makes the next in-game paint free popup slot 0.
	 */
	static boolean wantsRestart = false;

	/**
	 * Pack names known to hasTag. Declared before tagPairs because static fields initialise in
	 * textual order and tagPairs calls indexOfTag while it is built.
	 */
	static final String[] tagNames = {
		"/0", "/2", "/3", "/5", "/6", "/7",
		"/8", "/9", "/10", "/11", "/12",
		"/13", "/14", "/15", "/16", "/17", "/18", "/19"
	};

	/**
	 * Pairs of data id and tagNames index; a sprite loaded with such an id from such a pack keeps
	 * its raw data and gets no prebuilt images.
	 */
	static int[][] tagPairs = {
		{1, indexOfTag("/2")},
		{0, indexOfTag("/10")},
		{0, indexOfTag("/6")},
		{1, indexOfTag("/6")},
		{2, indexOfTag("/6")},
		{4, indexOfTag("/6")},
		{3, indexOfTag("/6")},
		{7, indexOfTag("/6")},
		{0, indexOfTag("/8")},
		{1, indexOfTag("/8")},
		{2, indexOfTag("/8")},
		{3, indexOfTag("/8")},
		{4, indexOfTag("/8")},
		{5, indexOfTag("/8")},
		{6, indexOfTag("/8")},
		{7, indexOfTag("/8")},
		{8, indexOfTag("/8")},
		{9, indexOfTag("/8")},
		{10, indexOfTag("/8")}
	};

	/**
	 * Actor ids that spawnActors and buildFlags skip.
	 */
	static final int[] listedIds = {3, 12, 6, 27, 23, 14, 26, 23, 21, 13, 10, 31};

	/**
	 * Rows of a level index followed by defIds that are always front candidates in that level; the
	 * one row forces 18 ids in level 6.
	 */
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

	/**
	 * Clip saved by saveClip and put back by restoreClip; only one can be held at a time.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	private static int nextActorSlot;
	private static int busyTimer;
	public static int lastSelection;
	/**
	 * Random offset added to text id 207 to pick the tip on the hint screen.
	 */
	public static int hintIndex;
	public static int hintCounter;
	/**
	 * Frame of the spinner in drawSpinner.
	 */
	public static int spinnerFrame;
	/**
	 * Set when the hint screen finds no snapshot; prepareLevel then spawns the level afresh and
	 * clears it.
	 */
	static boolean newGame;
	/**
	 * Characters of the tip revealed so far on the hint screen.
	 */
	public static int revealCount;
	/**
	 * Counted once per tick; bit 3 drives every blink.
	 */
	static int blinkTimer;
	/**
	 * Campaign screen object, giving its text, keys and save test.
	 */
	static Campaign campaign = new Campaign();

	/**
	 * The first tick enters state 1, since firstFrame is set and no switch is pending.
	 */
	private static void init() {
		currentState = 1;
		previousState = -1;
		nextState = -1;
		hasNextState = false;
		firstFrame = true;
		stateTicks = 0;
		stateMillis = 0;
	}

	private static void requestState(int state) {
		beforeStateChange();
		// -1 leaves the current state and any pending request as they are.
		if (state == -1)
			return;
		nextState = state;
		hasNextState = true;
	}

	// message ids: 0 = enter, 1 = update, 2 = paint, 3 = leave
	private void dispatchMessage(int id) {
		// The three flags are recomputed for every message, before the handler runs, from the
		// current state only.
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
			// State ids without a case, such as 5, 9 and 13, ignore every message.
			switch (currentState) {
				case 1:
					onBootPhase(id);
					break;
				case 2:
					onSplashPhase(id);
					break;
				case 3:
					stepSoundQuestion(id);
					break;
				case 4:
					onLoadingPhase(id);
					break;
				case 6:
					onMainMenuPhase(id);
					break;
				case 7:
					stepLevelSelect(id);
					break;
				case 8:
					onOptionsPhase(id);
					break;
				case 10:
					stepSoundSetting(id);
					break;
				case 11:
					stepGameMode(id);
					break;
				case 12:
					updateHintScreen(id);
					break;
				case 14:
					stepPauseMenu(id);
					break;
				case 15:
					stepHelp(id);
					break;
				case 16:
					stepPauseHelp(id);
					break;
				case 17:
					stepPlaying(id);
					break;
				case 18:
					stepAbout(id);
					break;
				case 19:
					stepLevelComplete(id);
					break;
				case 20:
					stepLevelFailed(id);
					break;
				case 21:
					updateResultScreen(id);
					break;
				case 22:
					onExtraPhase(id);
					break;
				case 23:
					onEndingPhase(id);
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			// An exception in a handler is printed and the tick goes on, leaving the state as the
			// handler left it.
			exception.printStackTrace();
		}
	}

	private void tick() throws Exception {
		// The old state gets leave (3) before currentState changes, so its handler still runs
		// under its own id.
		if (hasNextState) {
			dispatchMessage(3);
			hasNextState = false;
			firstFrame = true;
			previousState = currentState;
			currentState = nextState;
			nextState = -1;
		}
		// Enter runs in the same tick as the switch, before input is read and before the new
		// state's first update.
		if (firstFrame) {
			firstFrame = false;
			stateTicks = 0;
			stateMillis = 0;
			dispatchMessage(0);
		}
		// Input is sampled once per tick, before any update, so every handler of the tick sees the
		// same presses.
		updateInput();
		updateBlink();
		// While a message box is up, the state gets no update. If updateMessageBox clears messageOpen, the
		// state updates in this same frame, so closing the dialog costs no frame.
		if (messageOpen) {
			updateMessageBox();
			if (!messageOpen)
				dispatchMessage(1);
		} else {
			dispatchMessage(1);
		}
		stateTicks++;
		// stateMillis counts milliseconds in the state, stateTicks counts ticks. Both restart at
		// zero on each enter.
		stateMillis += BaseCanvas.frameMillis;
	}

	private void render() throws Exception {
		// With a message box open, the screen below is repainted only on a full redraw, and its
		// softkeys are replaced by the box's.
		if (messageOpen) {
			if (needsFullRedraw || BaseCanvas.repaintAll) {
				dispatchMessage(2);
				drawMessageSoftkeys();
			}
		} else {
			dispatchMessage(2);
			// The clip is reset to the full screen so softkeys are drawn whatever clip the state
			// left.
			BaseCanvas.setClip(0, 0, 176, 208);
			drawSoftkeys();
		}
	}

	/**
	 * Only loadMode 0, 1 and 2 set loadStepCount (18, 30 and 4). Any other value leaves the previous
	 * count.
	 */
	private static void startLoading() {
		// A load always starts at step 0 with finished false; pendingReady lets
		// consumePendingState fire once.
		finished = false;
		pendingReady = true;
		loadStep = 0;
		switch (loadMode) {
			case 0:
				loadStepCount = 18;
				break;
			case 1:
				loadStepCount = 30;
				break;
			case 2:
				loadStepCount = 4;
				break;
		}
	}

	private static boolean consumePendingState() {
		// State 17 is not requested here; onLoadingPhase waits for a key press for it, so this
		// only clears pendingReady.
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
	 * length of slotsUsed.
	 */
	private static void loadHudSprite(int spriteId) {
		// Loads the slot when buildFlags marked it used, when isBlockingKind lists it (3, 4, 6, 7,
		// 8 and 11), or for slot 10 on level 3; pack "/8" must be open. Example: a type 4 actor
		// with subtype 0 marks slot 3 through slotByTypeFour.
		if ((slotsUsed[spriteId] == 1 || isBlockingKind(spriteId) || isSpecialState(spriteId))
			&& images2[spriteId] == null) {
			images2[spriteId] = new Bitmap();
			// With pack "/8" open, tagPairs lists ids 0 to 10, so hasTag keeps every slot but 11
			// as raw data without prebuilt images; slot 11 builds palette set 0 and releases its
			// data.
			switch (spriteId) {
				case 0:
					images2[spriteId] = loadSprite(spriteId, 0, false, false);
					break;
				case 1:
					images2[spriteId] = loadSprite(spriteId, 0, false, false);
					break;
				case 4:
					images2[spriteId] = loadSprite(spriteId, 0, false, false);
					break;
				case 5:
					images2[spriteId] = loadSprite(spriteId, 0, false, false);
					break;
				case 6:
				case 7:
					images2[spriteId] = loadSprite(spriteId, 0, false, false);
					break;
				case 8:
					images2[spriteId] = loadSprite(spriteId, 1, true, true);
					break;
				case 10:
					images2[spriteId] = loadSprite(spriteId, 0, false, false);
					break;
				case 11:
					images2[spriteId] = loadSpriteCached(spriteId, 1, true, true, false);
					break;
				default:
					images2[spriteId] = loadSprite(spriteId, 1, true, true);
					break;
			}
		}
	}

	private static void drawBackdrop() {
		// Pattern 11 paints colour bands; other states draw frame 0 of sprites[2], in palette 1
		// except state 3 without a message, and then reset it to palette 0.
		int pattern = 2;
		switch (currentState) {
			case 3:
				if (messageOpen) {
					sprites[2].setPalette(1);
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
				sprites[2].setPalette(1);
				break;
		}
		if (pattern == 11) {
			// Bands round up so they cover all 208 rows: with 5 colours, 208 / 5 is 41 with 3 left
			// over, so each band is 42 high.
			int bandHeight = 208 / InputListener.bandColors.length;
			if (208 % InputListener.bandColors.length != 0) {
				bandHeight++;
			}
			for (int i = 0; i < InputListener.bandColors.length; i++) {
				BaseCanvas.setColor(InputListener.bandColors[i]);
				BaseCanvas.fillRect(0, i * bandHeight, 176, bandHeight);
			}
		} else {
			sprites[2].drawFrame(BaseCanvas.graphics, 0, 0, 0, 0);
			sprites[2].setPalette(0);
		}
		// Softkeys are drawn right after the backdrop, which covers the whole screen.
		if (messageOpen) {
			drawMessageSoftkeys();
		} else {
			drawSoftkeys();
		}
	}

    // Runs one step of loading (mode 0 and 1) or unloading (mode 2).
    private static void processLoadStep() {
        try {
            // Mode 0, 18 steps: text pack, fonts from "/2", menu sprites from "/6", sound
            // priorities and sounds, and the marker image from "/7"; steps 15 and 16 have no case
            // and only advance the counter.
            if (loadMode == 0) {
                switch (loadStep) {
                    case 0:
                        BaseCanvas.loadTextPack(new StringBuffer().append("/")
                                .append(BaseCanvas.getLanguageCode(languageIndex)).toString(), 0);
                        break;
                    case 1:
                        BaseCanvas.openPack("/2");
                        // packName follows the currently open pack and goes back to "" after each
                        // close, because loadSpriteCached hands it to hasTag.
                        packName = "/2";
                        break;
                    case 2:
                        // Palette mask 7 with buildImages false builds no images; the font keeps
                        // its raw data and gets its palettes in step 3.
                        sprites[4] = loadSprite(1, 7, false, false);
                        sprites[5] = sprites[4];
                        break;
                    case 3:
                        {
                            short[] paletteData = (short[]) BaseCanvas.readObject(0);
                            sprites[4].setPaletteData(paletteData);
                            // sprites[5] shares the data of sprites[4], so both draw text from the
                            // one loaded font.
                            sprites[5].shareData(sprites[4]);
                            sprites[5].initFont();
                            break;
                        }
                    case 4:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 5:
                        BaseCanvas.openPack("/5");
                        packName = "/5";
                        break;
                    case 6:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 7:
                        BaseCanvas.openPack("/6");
                        packName = "/6";
                        sprites[2] = loadSprite(0, 0, false, false);
                        break;
                    case 8:
                        sprites[2] = loadSprite(0, 0, false, false);
                        break;
                    case 9:
                        BaseCanvas.openPack("/6");
                        packName = "/6";
                        sprites[3] = loadSprite(1, 0, false, false);
                        sprites[12] = loadSprite(6, 1, true, true);
                        sprites[8] = loadSprite(3, 0, false, false);
                        sprites[9] = loadSprite(4, 1, true, true);
                        sprites[10] = loadSprite(5, 0, false, false);
                        break;
                    case 10:
                        sprites[7] = loadSprite(2, 0, false, false);
                        break;
                    case 11:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 12:
                        BaseCanvas.openPack("/4");
                        packName = "/4";
                        // soundPriority is kept after its pack is closed and is applied afterwards.
                        soundPriority = (byte[]) BaseCanvas.readObject(7);
                        BaseCanvas.closePack();
                        packName = "";
                        // loadSounds opens and closes "/3" itself, so "/4" is closed first.
                        loadSounds();
                        break;
                    case 13:
                        BaseCanvas.openPack("/3");
                        loadSounds();
                        break;
                    case 14:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 17:
                        {
                            BaseCanvas.openPack("/7");
                            BaseCanvas.readData(0);
                            byte[] imageData = BaseCanvas.readData(0);
                            images[0] = Image.createImage(imageData, 0, imageData.length);
                            BaseCanvas.closePack();
                            packName = "";
                            break;
                        }
                    default:
                        break;
                }
            } else if (loadMode == 1) {
                // Mode 1, 30 steps. Order matters: actorData arrives at step 6, buildFlags reads
                // it at step 9, and the HUD sprites of steps 11 to 22 depend on the slotsUsed it
                // fills.
                switch (loadStep) {
                    case 0:
                        if (images[0] != null) {
                            images[0] = null;
                        }
                        if (sprites != null) {
                            if (sprites[2] != null) {
                                sprites[2].releaseData();
                                sprites[2] = null;
                            }
                            // sprites[12] was loaded with buildImages and releaseData set, so its
                            // data was already released at load unless hasTag kept it. Only the
                            // reference is dropped here.
                            if (sprites[12] != null) {
                                sprites[12] = null;
                            }
                            if (sprites[3] != null) {
                                sprites[3].releaseData();
                                sprites[3] = null;
                            }
                            if (sprites[10] != null) {
                                sprites[10].releaseData();
                                sprites[10] = null;
                            }
                        }
                        // The menu offscreen buffer is dropped here; the next main menu makes a
                        // new one.
                        unloadBackground();
                        BaseCanvas.freeMemory();
                        break;
                    case 1:
                        BaseCanvas.openPack("/4");
                        packName = "/4";
                        loadWorldTables();
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 2:
                        // Entry 1 + currentIndex of the language pack holds the level's texts, so
                        // level 2 reads entry 3.
                        loadTexts(new StringBuffer().append("/")
                                .append(BaseCanvas.getLanguageCode(languageIndex)).toString(), 1 + currentIndex);
                        break;
                    case 3:
                        // levelNames holds two names per level: the entry at currentIndex*2 is the
                        // theme pack with the tileset and the next one the level pack. For level 2
                        // these are entries 4 and 5.
                        BaseCanvas.openPack(levelNames[currentIndex << 1]);
                        break;
                    case 4:
                        loadTileset();
                        break;
                    case 5:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 6:
                        BaseCanvas.openPack(levelNames[(currentIndex << 1) + 1]);
                        // loadLevelData and loadMap read entries 0 to 4 of the level pack, so both
                        // run while it is open.
                        loadLevelData();
                        break;
                    case 7:
                        loadMap();
                        break;
                    case 8:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 9:
                        buildFlags();
                        break;
                    case 10:
                        BaseCanvas.openPack("/8");
                        // Pack "/8" stays open for steps 11 to 22, which load the HUD sprites from
                        // it, and is closed in step 23. The images2 array must exist before
                        // those steps run.
                        packName = "/8";
                        if (images2 == null) {
                            images2 = new Bitmap[12];
                        }
                        break;
                    case 23:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 24:
                        BaseCanvas.openPack("/9");
                        packName = "/9";
                        break;
                    case 25:
                        // Each spriteLinks row gives a images2 index, a value passed on to
                        // loadExtra, and a data id read from pack "/9". Rows whose sprite is
                        // missing are skipped without reading their data.
                        for (int i = 0; i < spriteLinks.length; i++) {
                            if (images2[spriteLinks[i][0]] != null) {
                                images2[spriteLinks[i][0]].loadExtra(spriteLinks[i][1],
                                        BaseCanvas.readData(spriteLinks[i][2]));
                            }
                        }
                        break;
                    case 26:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 27:
                        if (actorData != null) {
                            // sortFrom puts the freshly spawned actors in defId order for
                            // findById.
                            spawnActors(actorData);
                            sortFrom(0);
                        }
                        // The camera snaps to the hero on the first update and the fade opens the
                        // level.
                        setupCamera();
                        setupHud();
                        break;
                    case 28:
                    case 29:
                        break;
                    default:
                        // steps 11..22 load the twelve HUD sprites
                        if (loadStep >= 11 && loadStep < 23) {
                            // Step 11 loads slot 0 and step 22 slot 11.
                            loadHudSprite(loadStep - 11);
                        }
                        break;
                }
            } else if (loadMode == 2) {
                // Mode 2, 4 steps: drop the level's actors and tables, then its HUD sprites, then
                // map and tiles, then reload the menu graphics.
                switch (loadStep) {
                    case 0:
                        clearSpritesAndPool();
                        reset(true);
                        clearEffects();
                        releaseWorldTables();
                        break;
                    case 1:
                        if (images2 != null) {
                            for (int i = 0; i < 12; i++) {
                                if (images2[i] != null) {
                                    images2[i].dispose();
                                    images2[i] = null;
                                }
                            }
                        }
                        images2 = null;
                        break;
                    case 2:
                        releaseImages();
                        if (deferredState == 6) {
                            // Returning to the main menu from a level starts its cursor at the
                            // first entry.
                            clearMenuSelection(0);
                        }
                        BaseCanvas.freeMemory();
                        break;
                    case 3:
                        {
                            BaseCanvas.openPack("/6");
                            packName = "/6";
                            if (sprites[12] == null) {
                                sprites[12] = loadSprite(6, 1, true, true);
                            }
                            sprites[2] = loadSprite(0, 0, false, false);
                            sprites[3] = loadSprite(1, 0, false, false);
                            sprites[10] = loadSprite(5, 0, false, false);
                            sprites[8] = loadSprite(3, 0, false, false);
                            BaseCanvas.closePack();
                            packName = "";
                            BaseCanvas.openPack("/7");
                            BaseCanvas.readData(0);
                            byte[] imageData = BaseCanvas.readData(0);
                            images[0] = Image.createImage(imageData, 0, imageData.length);
                            BaseCanvas.closePack();
                            break;
                        }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The step counter advances even when the step above threw, because the exception is only
        // printed, so a failing step is skipped rather than retried. Step numbers with no case
        // still use up one call. Once loadStep reaches loadStepCount, finished stops any further
        // advance.
        if (!finished) {
            loadStep++;
            if (loadStep >= loadStepCount) {
                finished = true;
            }
        }
    }

    /**
     * Must run with pack "/4" open; the value of entry 6 is read and discarded.
     */
    private static void loadWorldTables() {
        Actor2.tileData = (int[][]) BaseCanvas.readObject(0);
        Actor2.tileFlags = (int[]) BaseCanvas.readObject(1);
        Actor2.tileAnims = (int[][]) BaseCanvas.readObject(2);
        Actor.typeTable = (int[][]) BaseCanvas.readObject(3);
        BaseCanvas.readObject(6);
        Hero.stageInfo = (int[]) BaseCanvas.readObject(4);
    }

    /**
     * Drops the tables loaded by loadWorldTables when a level is unloaded.
     */
    private static void releaseWorldTables() {
        Actor2.tileData = null;
        Actor2.tileFlags = null;
        Actor2.tileAnims = null;
        Actor.typeTable = null;
        Hero.stageInfo = null;
    }

    // Each record: count byte, then count little-endian shorts; the first short is the actor id.
    private static void spawnActors(byte[] data) {
        // clearSprites empties sortedSprites first; the new actors are not sorted here, so callers
        // run sortFrom(0) afterwards.
        clearSprites();
        nextActorSlot = 32;
        short pos = 0;
        try {
            while (pos < data.length) {
                // count is read unsigned, so a record holds up to 255 values; the values
                // themselves are signed shorts.
                int count = data[pos++] & 0xff;
                short[] values = new short[count];
                for (int k = 0; k < count; k++) {
                    values[k] = (short) (data[pos] & 0xff | (data[pos + 1] & 0xff) << 8);
                    pos += 2;
                }
                short id = values[0];
                // Listed ids are skipped only after their values were consumed, so parsing stays
                // aligned with the next record.
                if (isListed(id)) {
                    continue;
                }
                Actor actor = Actor.create(id, values);
                if (actor.type == 0) {
                    // For type 0 the cast needs Actor.create to have returned a Hero; a
                    // ClassCastException would end spawning through the catch.
                    hero = (Hero) actor;
                }
                // A type 8 actor with params[0] nonzero and params[9] not -1 gets a fresh Dialog
                // started at the route found for params[9], and one step of it runs at once.
                if (actor.type == 8 && actor.params[0] != 0 && actor.params[9] != -1) {
                    actor.script = null;
                    actor.script = new Dialog();
                    int index = Dialog.findIndex(actor.params[9]);
                    actor.script.start(index);
                    actor.script.update();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Bitmap loadSprite(int dataId, int palettes, boolean buildImages, boolean releaseData) {
        return loadSpriteCached(dataId, palettes, buildImages, releaseData, false);
    }

    private static Bitmap loadSpriteCached(int dataId, int palettes, boolean buildImages, boolean releaseData,
            boolean cached) {
        Bitmap sprite = new Bitmap();
        // The raw data is loaded first; images are built from it and only afterwards may the data
        // be released.
        sprite.load(BaseCanvas.readData(dataId), 0);
        // Data that hasTag reports for this id and pack keeps its raw data and gets no prebuilt
        // images. For this reason packName must name the open pack whenever loadSprite runs.
        if (hasTag(dataId, packName)) {
            buildImages = false;
            releaseData = false;
        }
        if (cached) {
            sprite.setCached(true);
        }
        // one image set per bit of the palette mask
        for (int p = 0; palettes >> p != 0; p++) {
            // Example: palettes 5, binary 101, builds sets 0 and 2, and the loop stops at p 3
            // where 5 >> 3 is 0.
            if ((palettes >> p & 1) != 0 && buildImages) {
                sprite.buildImages(p, 0, -1, -1);
            }
        }
        if (buildImages && releaseData) {
            sprite.releaseData();
        }
        return sprite;
    }

    private static void setSoftkeys(int right, int left, boolean bar) {
        // Note the parameter order: the right code comes first.
        leftSoftkey = left;
        rightSoftkey = right;
        softkeyBar = bar;
    }

    private static void drawSoftkeys() {
        if (currentState == 17) {
            BaseCanvas.setClip(0, 0, 176, 208);
        }
        Graphics g = BaseCanvas.graphics;
        if (BaseCanvas.isBuffered()) {
            g = BaseCanvas.graphics;
        }
        // States 17, 20 and 21 draw softkeys on every paint; elsewhere they are redrawn only on a
        // full repaint, or while a script dialog is set outside states 12 to 14.
        if (!needsFullRedraw && !BaseCanvas.repaintAll
                && (activeDialog == null || currentState == 12 || currentState == 13 || currentState == 14)
                && currentState != 21 && currentState != 20 && currentState != 17) {
            return;
        }
        if (softkeyBar) {
            g.setColor(0);
            BaseCanvas.fillRect(g, 0, 193, 176, 15);
        }
        // -1, -2 and -3 draw no plain softkey frame; -2 and -3 get their own drawing below.
        if (leftSoftkey != -1 && leftSoftkey != -3 && leftSoftkey != -2) {
            sprites[9].drawFrame(BaseCanvas.graphics, 10, 0, 12, 205, 0);
        }
        if (rightSoftkey != -1 && rightSoftkey != -3 && rightSoftkey != -2) {
            sprites[9].drawFrame(BaseCanvas.graphics, 12, 0, 164, 205, 0);
        }
        if (sprites != null && sprites[5] != null) {
            sprites[5].setPalette(0);
            if (leftSoftkey != -1 && leftSoftkey == -2 && images2 != null && images2[8] != null) {
                images2[8].drawFrame(g, 28, 0, 12, 205, 0);
            }
            if (rightSoftkey != -1) {
                // While a script dialog is active in play, the right softkey shows frame 31 of
                // images2[8] instead of the action icon.
                if (activeDialog != null && activeDialog.active && currentState == 17) {
                    if (currentState == 17) {
                        images2[8].drawFrame(g, 31, 0, 164, 205, 0);
                        return;
                    }
                } else {
                    if (rightSoftkey == -2) {
                        return;
                    }
                    // The action icon is hidden while the hero's target is of type 26, while the
                    // bottom bar is out, and while a dialog is up.
                    if (rightSoftkey == -3) {
                        if (currentState != 17 || hero.target != null && ((Actor) hero.target).type == 26) {
                            return;
                        }
                        if (slideOffset > 0 || busyTimer != 0 || dialog != null) {
                            return;
                        }
                        if (actionIcon == null) {
                            actionIcon = new Animator(images2[8], 0, 0);
                        }
                        actionIcon.update(BaseCanvas.frameMillis);
                        actionIcon.setPosition(0, 208);
                        // A ready checkpoint that can be used plays animation 22, one that can be
                        // talked to plays 20; otherwise the hero's own action plays 40 unless it
                        // is jumping, on a ladder, busy or in state 38. Each restarts only when
                        // finished or when another one was playing.
                        if (checkpoint != null && checkpoint.isReady() && (checkpoint.canTalk || checkpoint.canUse)) {
                            if (checkpoint.canUse) {
                                if (actionIcon.isFinished() || actionIcon.animationId != 22) {
                                    actionIcon.play(22, -1);
                                }
                            } else if (checkpoint.canTalk && (actionIcon.isFinished() || actionIcon.animationId != 20)) {
                                actionIcon.play(20, -1);
                            }
                        } else {
                            if (hero.jumpState == 1 || hero.ladderDir == 1 || hero.ladderDir == -1
                                    || hero.busy || hero.state == 38) {
                                return;
                            }
                            if (actionIcon.animationId != 40 || actionIcon.isFinished()) {
                                actionIcon.play(40, -1);
                            }
                        }
                        images2[11].drawFrame(BaseCanvas.graphics, 7, 0, 176, 208, 0);
                        actionIcon.draw();
                        // shrinking circle after the key was pressed
                        if (flashRadius > 0) {
                            BaseCanvas.setColor(-1);
                            BaseCanvas.fillArc(160 - (flashRadius >> 1), 201 - (flashRadius >> 1), flashRadius, flashRadius,
                                    0, 360);
                            // 14 pixels smaller each paint, so a radius of 42 shows for three
                            // paints.
                            flashRadius -= 14;
                        }
                    }
                }
            }
        }
    }

    private static void clearSoftkeys() {
        rightSoftkey = -1;
        leftSoftkey = -1;
        softkeyBar = false;
    }

    private static void initMenu(int menuId, int[] items, int rows) {
        // The constant table is copied into menuEntries so disabled marks and removals never touch
        // it.
        menuItems = items;
        menuCount = items.length;
        for (int i = 0; i < menuCount; i++) {
            menuEntries[i] = items[i];
        }
        resetMenuCursor(menuId, rows);
    }

    private static void initTitledMenu(int menuId, int title, int[] items, int rows) {
        menuItems = items;
        menuCount = items.length;
        // Same as initMenu, also storing the title text id drawn above the list.
        menuTitle = title;
        for (int i = 0; i < menuCount; i++) {
            menuEntries[i] = items[i];
        }
        resetMenuCursor(menuId, rows);
    }

    private static void resetMenuCursor(int menuId, int rows) {
        // Example: a remembered cursor of 5 with 4 rows scrolls by 2, so rows 2 to 5 show; a
        // cursor past the end falls back to 0.
        menuScroll = 0;
        menuRows = rows;
        menuCursor = menuId < 0 ? 0 : menuSelections[menuId];
        if (menuCursor >= menuCount) {
            menuCursor = 0;
        }
        if (menuCursor > menuRows - 1) {
            menuScroll = menuCursor - (menuRows - 1);
        }
    }

    // Marks an entry as disabled (high bit) and, if asked, removes it from the list.
    private static void disableMenuItem(int item, boolean remove) {
        // Without remove, only the high bit is set and the entry stays, drawn greyed and skipped
        // by the cursor. With remove, every later entry shifts left over the marked one; e.g.
        // removing 299 at index 0 of the 9 main-menu entries leaves 8 starting with 102.
        int removed = 0;
        for (int i = 0; i < menuCount; i++) {
            if (menuEntries[i] == item) {
                menuEntries[i] |= 0x80000000;
                if (remove) {
                    removed = 1;
                }
            }
            if (removed != 0) {
                menuEntries[i] = menuEntries[i + 1];
            }
        }
        if (removed != 0) {
            menuCount--;
            // The cursor is checked again, as the shorter list may end before it.
            if (menuCursor >= menuCount) {
                menuCursor = 0;
            }
            if (menuCursor > menuRows - 1) {
                menuScroll = menuCursor - (menuRows - 1);
            }
        }
    }

    // Moves the cursor up or down, skipping disabled entries.
    private static void updateMenuCursor() {
        // Keys of mask 1028 move up and of mask 2304 down, once per press, skipping entries with
        // the high bit. A list that fits wraps the cursor without scrolling; a longer list scrolls
        // so the cursor stays in view.
        if (isPressed(1028)) {
            moveUp: {
                if (menuCount <= menuRows) {
                    int cursor = menuCursor;
                    do {
                        if (cursor <= -1) {
                            break moveUp;
                        }
                        if (--cursor < 0) {
                            cursor = menuCount - 1;
                        }
                    } while ((menuEntries[cursor] & 0x80000000) == Integer.MIN_VALUE);
                    menuCursor = cursor;
                } else {
                    do {
                        menuCursor--;
                        if (menuCursor < menuScroll) {
                            menuScroll--;
                        }
                        if (menuCursor < 0) {
                            menuCursor = menuCount - 1;
                            // Wrapping to the end scrolls so the last page shows, e.g. 8 entries
                            // in 4 rows scroll to 4.
                            menuScroll = 0 > menuCount - menuRows ? 0 : menuCount - menuRows;
                        }
                    } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                }
            }
            // The highlight moved, so the menu is repainted in full.
            needsFullRedraw = true;
        }
        if (isPressed(2304)) {
            moveDown: {
                if (menuCount <= menuRows) {
                    int cursor = menuCursor;
                    do {
                        if (cursor >= menuCount) {
                            break moveDown;
                        }
                        cursor++;
                        // In a short list, moving down past the last entry wraps to entry 0.
                        if (cursor > menuCount - 1) {
                            menuCursor = 0;
                            break moveDown;
                        }
                    } while ((menuEntries[cursor] & 0x80000000) == Integer.MIN_VALUE);
                    menuCursor = cursor;
                } else {
                    do {
                        menuCursor++;
                        if (menuCursor > menuScroll + menuRows - 1) {
                            menuScroll++;
                        }
                        // In a long list, moving past the end resets cursor and scroll to the top.
                        if (menuCursor == menuCount) {
                            menuCursor = 0;
                            menuScroll = 0;
                        }
                    } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                }
            }
            needsFullRedraw = true;
        }
    }

    /**
     * Result 4 returns to deferredState, and 1 switches to state 4. Results 2 and 3 record a yes
     * or no answer and hide the cursor. menuResult is always reset, so a result takes effect once,
     * and the return value is always true.
     */
    private static boolean applyMenuResult(boolean apply) {
        if (apply) {
            // Results 4 and 1 go through requestState, so they take effect at the next tick.
            if (menuResult == 4) {
                requestState(deferredState);
            } else if (menuResult == 1) {
                requestState(4);
            } else if (menuResult == 2) {
                // Result 2 opens the box, after which tick routes updates to updateMessageBox.
                messageOpen = true;
                forceRedraw = true;
                needsFullRedraw = true;
            } else if (menuResult == 3) {
                messageOpen = false;
                forceRedraw = true;
                needsFullRedraw = true;
            }
        }
        menuResult = 0;
        return true;
    }

    private static void drawMenu(int x, int y, boolean framesOnly) {
        drawMenuItems(x, y, framesOnly, false);
    }

    private static void drawMenuItems(int x, int y, boolean framesOnly, boolean withText) {
        // The framesOnly pass, drawn into the offscreen buffer, paints each row's frame and greyed
        // mark; the other pass paints the selected row's highlight and all texts.
        int savedCursor = menuCursor;
        markedRow = -1;
        // With forceRedraw set, the cursor is -1 for this draw only, so no row is drawn as
        // selected. It is restored at the end.
        if (forceRedraw) {
            menuCursor = -1;
        }
        // scroll arrows
        if (menuCount > menuRows) {
            sprites[9].drawFrame(BaseCanvas.graphics, 6, 117, y - sprites[9].getFrameHeight(6) * 3 / 2 + 0, 0);
            sprites[9].drawFrame(BaseCanvas.graphics, 7, 117, y + menuRows * 25 + sprites[9].getFrameHeight(6) / 2 + 0,
                    0);
        }
        String text = "";
        // Only min(menuCount, menuRows) rows are drawn, each index wrapping by modulo from
        // menuScroll.
        for (int row = 0; row < (menuCount < menuRows ? menuCount : menuRows); row++) {
            int index;
            if ((index = (menuScroll + row) % menuCount) >= 0) {
                if (!framesOnly || withText) {
                    // Masking with 0xfffffff strips the disabled bit before the text lookup.
                    String label = menuItems != null ? getText(menuEntries[index] & 0xfffffff)
                            : new StringBuffer().append(getText(menuTitle)).append(" ").append(index + 1).toString();
                    text = label.toUpperCase();
                    sprites[5].prepareText(text);
                    // Entry 297 gets palette 3 and records its row for drawMenuMarker, a disabled
                    // entry palette 2; with a message open the palette is left as it was.
                    if (menuEntries[index] == 297) {
                        sprites[5].setPalette(3);
                        markedRow = row;
                    } else if ((menuEntries[index] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[5].setPalette(2);
                    } else if (!messageOpen) {
                        sprites[5].setPalette(0);
                    }
                }
                drawMenuItem(index, text, x, y + row * 25, menuCursor == index, 10, framesOnly, withText);
            }
        }
        menuCursor = savedCursor;
    }

    private static void drawMenuMarker() {
        if (iconsHidden) {
            return;
        }
        // The marker area is first restored from the offscreen buffer inside a 35 by 20 clip, so
        // the off phase of the blink erases the image.
        if (markedRow != -1 && images[0] != null) {
            saveClip();
            BaseCanvas.setClip(5, 90 + markedRow * 25 - 10, 35, 20);
            drawOffscreen();
            if (isBlinkOn()) {
                BaseCanvas.drawImage(images[0], 5, 90 + markedRow * 25, 6);
            }
            restoreClip();
        }
    }

    private static void drawMenuItem(int index, String text, int x, int y, boolean selected, int anchor,
            boolean framesOnly, boolean withText) {
        // Row frames sit at x 176; the selected row's frame replaces the plain one in whichever
        // pass draws it.
        if (selected) {
            sprites[9].drawFrame(BaseCanvas.graphics, 1, 176, y, 0);
        } else if (framesOnly || withText) {
            sprites[9].drawFrame(BaseCanvas.graphics, 0, 176, y, 0);
            if ((menuEntries[index] & 0x80000000) == Integer.MIN_VALUE && sprites[8] != null) {
                sprites[8].drawFrame(BaseCanvas.graphics, 4, 176, y + 0, 0);
            }
        }
        if (!framesOnly || withText) {
            sprites[5].drawString(BaseCanvas.graphics, text, x, y + 0, anchor);
        }
    }

    private static void showMessage(String text) {
        // A plain note with no answers; showMessage(int) is separate and sets the in-game banner.
        messageType = 0;
        messageId = -1;
        messageSource = text;
        // Fitted to 118 pixels; messageLines then gives the line count that sizes the box.
        currentText = sprites[5].fitText(messageSource, 118);
        sprites[5].prepareText(currentText);
        messageLines = Bitmap.lastLineCount();
        needsFullRedraw = true;
    }

    private static void showTextMessage(int textId, int choice, boolean cancelable) {
        messageType = 1;
        messageCancelable = cancelable;
        messageId = textId;
        messageSource = getText(textId);
        messageChoice = choice;
        currentText = sprites[5].fitText(messageSource, 118);
        sprites[5].prepareText(currentText);
        messageLines = Bitmap.lastLineCount();
        sprites[5].setPalette(0);
        textWidths = sprites[5].wrapText(currentText, 132, 0);
        needsFullRedraw = true;
    }

    private static void updateMessageBox() {
        if (messageType == 1 && isPressed(12368)) {
            playSound(16);
            needsFullRedraw = true;
            if (isPressed(4112)) {
                messageChoice = 1;
            } else {
                messageChoice = 0;
            }
        }
        if (isPressed(81952)) {
            if (currentState != 3) {
                playSound(15);
            }
            menuResult = 3;
            messageAnswered = true;
        }
        if (messageType == 1 && messageCancelable && isPressed(32768)) {
            playSound(14);
            menuResult = 3;
        }
        applyMenuResult(true);
    }

    // Draws the softkeys for a message, then restores the previous softkeys.
    private static void drawMessageSoftkeys() {
        int left = leftSoftkey;
        int right = rightSoftkey;
        boolean bar = softkeyBar;
        if (messageType == 1) {
            if (messageCancelable) {
                setSoftkeys(2, 0, bar);
            } else {
                setSoftkeys(-1, 0, false);
            }
        } else {
            setSoftkeys(-1, 1, bar);
        }
        drawSoftkeys();
        setSoftkeys(right, left, bar);
    }

    public static final String getText(int textId) {
        return BaseCanvas.getString(textId);
    }

    private static void resetSaveData() {
        if (saveData == null) {
            saveData = new byte[9];
        } else if (saveData.length < 9 || saveData[0] != 1) {
            saveData = null;
            saveData = new byte[9];
        }
        for (int i = 0; i < 9; i++) {
            saveData[i] = 0;
        }
        writeSaveData(0);
    }

    // Record layout: 0 version, 1 sound, 2 play mode, 3 completed, 4 level, 6 unlocked, 8 icons hidden.
    private static void writeSaveData(int part) {
        // The shorts at 4 and 6 occupy bytes 4-5 and 6-7, and level and unlocked index are cut to
        // 16 bits. Parts 0, 2 and 3 index unlockOrder with unlockedCount - 1, so unlockedCount must
        // be at least 1. Part 0 leaves byte 3 as it was.
        switch (part) {
            case 0:
                {
                    BaseCanvas.putByte(saveData, 0, (byte) 1);
                    BaseCanvas.writeShort(saveData, 4, (short) currentIndex);
                    BaseCanvas.writeShort(saveData, 6, (short) unlockOrder[unlockedCount - 1]);
                    BaseCanvas.putByte(saveData, 1, (byte) (soundOn ? 1 : 0));
                    BaseCanvas.putByte(saveData, 2, (byte) playMode);
                    BaseCanvas.putByte(saveData, 8, (byte) (iconsHidden ? 1 : 0));
                    break;
                }
            case 1:
                {
                    BaseCanvas.putByte(saveData, 1, (byte) (soundOn ? 1 : 0));
                    BaseCanvas.putByte(saveData, 2, (byte) playMode);
                    BaseCanvas.putByte(saveData, 3, (byte) (modeCompleted ? 1 : 0));
                    break;
                }
            case 2:
            case 3:
                {
                    BaseCanvas.writeShort(saveData, 4, (short) currentIndex);
                    BaseCanvas.putByte(saveData, 3, (byte) (modeCompleted ? 1 : 0));
                    BaseCanvas.writeShort(saveData, 6, (short) unlockOrder[unlockedCount - 1]);
                    break;
                }
            default:
                break;
        }
        try {
            BaseCanvas.saveRecord("MC2", saveData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadProgress() {
        saveData = null;
        try {
            saveData = readRecord("MC2");
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Fall back to defaults unless the record is complete and starts with 1
        if (saveData == null || saveData.length < 9 || saveData[0] != 1) {
            resetSaveData();
            return;
        }
        // Record layout as read here: byte 0 must be 1, byte 2 is the play mode, byte 3 the
        // last-level flag, the shorts at 4 and 6 are the current level and the furthest unlockOrder
        // index, byte 8 the save flag, so at least 9 bytes are needed.
        currentIndex = readShort(saveData, 4);
        if (currentIndex >= levelCodes.length) {
            currentIndex = levelCodes.length - 1;
        }
        resumeLevel = currentIndex;
        // Every entry of unlockOrder up to and including the stored index is unlocked; a stored
        // index of 2 unlocks unlockOrder[0], [1] and [2].
        for (int i = 0; i < unlockOrder.length; i++) {
            if (i <= readShort(saveData, 6)) {
                levelUnlocked[unlockOrder[i]] = true;
            }
        }
        // unlockedCount is one past the level reached, matching the value 1 that resetProgress
        // uses for no progress.
        unlockedCount = unlockOrder[readShort(saveData, 6)] + 1;
        playMode = readByte(saveData, 2);
        modeCompleted = readByte(saveData, 3) == 1;
        iconsHidden = readByte(saveData, 8) == 1;
    }
    private static void resetProgress() {
        currentIndex = 0;
        lastSelection = 0;
        unlockedCount = 1;
        hasProgress = false;
        playMode = 0;
        for (int i = 1; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
    }
    private void paintScreen() {
        // Keep the screen black for a few frames after switching from state 12 to 17
        if (previousState == 12 && currentState == 17 && hintShown) {
            hintBlackFrames++;
            if (hintBlackFrames <= 3) {
                setColor(0);
                setClip(0, 0, 176, 208);
                fillRect(graphics, 0, 0, 176, 208);
                return;
            }
        }
        hintShown = false;
        hintBlackFrames = 0;
        int top, bottom;
        if (fadeMode != 0) {
            setColor(0);
            setClip(0, 0, 176, 208);
            fillRect(graphics, 0, 0, 176, 208);
            // The black band shrinks toward the middle as fadeProgress rises: fadeProgress 8 gives top 52 and
            // height 104, fadeProgress 16 gives top 104 and height 0.
            top = (208 / 2) * fadeProgress / 16;
            bottom =  208 - top * 2;
            if (top < 30) {
                top = 30;
            }
            setClip(0, top, 176, bottom);
        } else {
            // Slide the bottom bar in or out, at most 25 pixels high
            slideOffset += slideSpeed;
            if (slideOffset <= 0) {
                slideOffset = 0;
            } else if (slideOffset >= 25) {
               slideOffset = 25;
            }
            if (slideOffset > 0) {
                top = 30;
                bottom = 208 - slideOffset;
                setColor(0);
                setClip(0, 0, 176, 208);
                fillRect(0, 0, 176, 30);
                fillRect(0, bottom, 176, slideOffset);
                if (fadeProgress == 0 && dialog != null && !dialog.shown) {
                    top += 60;
                }
                setClip(0, top, 176, bottom - top);
            }
        }
        if ((hero.state == 38 || hero.state == 18) && fadeMode == 0) {
            if (needsFullRedraw || repaintAll || redrawPending) {
                setColor(0);
                fillRect(graphics, 0, 0, 176, 42);
                fillRect(graphics, 0, 166, 176, 42);
                needsFullRedraw = false;
                redrawPending = false;
            }
            setClip(graphics, 0, 42, 176, 124);
        }
        drawMapLayer();
        drawFrame();
        if (showTiles) {
            drawTiles();
        }
        if (!freeCamera && currentState == 17) {
            if (hero != null && hero.animator != null && hero.animator.bitmap == images2[6]) {
                hero.animator.step();
            }
            drawListedActors(graphics);
            if (flashFrames > 0) {
                flashFrames--;
            }
            if (hero.state == 38) {
                if (dialog == null) {
                    drawHud(graphics);
                }
            } else if (slideOffset <= 0 && fadeMode == 0) {
                if (hudDirty || repaintAll) {
                    drawHudBar(graphics);
                    hudDirty = false;
                    statsDirty = false;
                    buttonsDirty = false;
                    scoreDirty = false;
                }
                if (statsDirty) {
                    drawStats();
                    statsDirty = false;
                }
                if (buttonsDirty || isBlinkEdge()) {
                    drawActionButtons();
                }
                if (scoreDirty) {
                    drawScoreLabel();
                    scoreDirty = false;
                }
            } else {
                hudDirty = true;
            }
            if (fadeProgress == 0 && dialog != null && dialog.shown) {
                saveClip();
                setClip(0, 0, 176, 208);
                dialog.draw();
                restoreClip();
                dialog.shown = false;
            } else {
                updatePopups(graphics);
            }
            updateTextPanel();
        }
        if (hero != null && hero.nextStep && hero.health == -1) {
            showLevelFailed();
        }
        drawBlackout(graphics);
        drawMessage(graphics);
        drawBorder();
        if (activeDialog != null) {
            activeDialog.draw(graphics);
        }
        if (wantsRestart) {
            clearPopup(0);
            wantsRestart = false;
        }
        if (hasNextState) {
            setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
        }
        updateMessage();
        if ((previousState == 4 || previousState == 12 || previousState == 20) && 17 == currentState) {
            if (quitRequested) {
                entryBlackFrames++;
                if (entryBlackFrames <= 15) {
                    setColor(0);
                    setClip(0, 0, 176, 208);
                    fillRect(graphics, 0, 0, 176, 208);
                    return;
                }
            }
            quitRequested = false;
            entryBlackFrames = 0;
        } else {
            quitRequested = false;
            entryBlackFrames = 0;
        }
    }

    private static void updateGame() {
        if (dialog != null) {
            dialog.update();
            if (isPressed(32768) && activeDialog != null && activeDialog.visible && activeDialog.done) {
                playSound(14);
                activeDialog.close();
                activeDialog.done = true;
                dialog.hide();
                dialog = null;
                return;
            } else if (!dialog.active) {
                dialog = null;
            }
        }
        if (freeCamera) {
            // Free camera: the keys move the view and the hero by one tile
            if (isHeld(1028)) {
                cameraY -= 15;
                if (hero != null) {
                    hero.posY -= 3840;
                }
            } else if (isHeld(2304)) {
                cameraY += 15;
                if (hero != null) {
                    hero.posY += 3840;
                }
            } else if (isHeld(4112)) {
                cameraX -= 15;
                if (hero != null) {
                    hero.posX -= 3840;
                }
            } else if (isHeld(8256)) {
                cameraX += 15;
                if (hero != null) {
                    hero.posX += 3840;
                }
            }
            if (hero != null) {
                hero.posX = clamp(hero.posX, cameraX << 8, cameraX + 176 << 8);
                hero.posY = clamp(hero.posY, cameraY << 8, (cameraY + 208) << 8);
            }
            if (hero.carried != null) {
                hero.carried.posX = hero.posX;
                hero.carried.posY = hero.posY;
            }
            // The backdrop pass must run with cameraMode 0; the previous value is put back right
            // after so the rest of the frame sees it unchanged.
            int savedState = cameraMode;
            cameraMode = 0;
            updateCamera();
            flushFrame();
            cameraMode = savedState;
        } else {
            updateCamera();
            updateActors();
            updateFade();
        }
    }

    private static boolean checkCheatCode() {
        // On a frame with a key pressed, each sequence advances one step on its expected entry;
        // when isPressed reports false for it, progress restarts at 0. If both complete in the same
        // call, only A takes effect.
        if (!anyPressed()) {
            return false;
        }
        if (isPressed(cheatCodeA[cheatIndexA])) {
            cheatIndexA++;
            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                menuResult = 2;
                showMessage(getString(98));
                return true;
            }
        } else {
            cheatIndexA = 0;
        }
        if (isPressed(cheatCodeB[cheatIndexB])) {
            cheatIndexB++;
            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                menuResult = 2;
                showMessage(getString(99));
                return true;
            }
        } else {
            cheatIndexB = 0;
        }
        return false;
    }

    private static void  drawTiles() {
        // Calculate visible tile boundaries
        int startTileX = (cameraX + 0) / 15;
        int startTileY = (cameraY + 0) / 15;
        int endTileX = (cameraX + 176 + 0) / 15;
        int endTileY = (cameraY + 208 + 0) / 15;

        // Calculate initial screen position
        int screenX = startTileX * 15 - cameraX;

        // Draw each visible cell
        for (int tileX = startTileX; tileX <= endTileX; tileX++) {
            int screenY = startTileY * 15 - cameraY;
            for (int tileY = startTileY; tileY <= endTileY; tileY++) {
                drawCellValue(screenX, screenY);
                screenY += 15;
            }
            screenX += 15;
        }
    }

    private static void drawCellValue(int screenX, int screenY) {
        // Convert screen position to tile coordinates
        int tileX = (screenX + cameraX) / 15;
        int tileY = (screenY + cameraY) / 15;

        // Draw with vertical offset
        int drawY = screenY + 30;

        // Look up the tile value at this position
        int tileValue = tileTypeAt(tileX, tileY);

        // If non-zero, draw the tile
        if (tileValue > 0) {
            // tileColors is indexed by the tile value, so it needs an entry for every value
            // tileTypeAt can return.
            setColor(tileColors[tileValue]);
            drawRect(screenX, drawY, 15, 15);
            graphics.drawString(new StringBuffer().append("").append(tileValue).toString(), screenX + 7, drawY + 7, 0);
        }
    }

    private static void onBootPhase(int id) throws Exception {
        if (1 == id) {
            requestState(2);
        }
        if (id == 0) {
            setEncoding("UTF-8");
            images = new Image[1];
            sprites = new Bitmap[14];
            soundOn = false;
            loadingScreen = false;
            languageIndex = 0;
            initCanvas();
            initPopups();
        }
        if (id == 5) {
            loadingScreen = true;
        }
        if (id == 4) {
            loadingScreen = false;
        }
    }

    private static void onSplashPhase(int id) throws Exception {
        if (id == 0) {
            if (sprites[0] == null) {
                openPack("/5");
                sprites[0] = loadSprite(0, 1, true, true);
                closePack();
                packName = "";
            }
            needsFullRedraw = true;
            currentIndex = 0;
            playMode = 0;
            loadStep = 0;
            loadStepCount = 0;
        }
        if (id == 3) {
            loadStep = 0;
            sprites[0] = null;
            currentIndex = 0;
            loadProgress();
        }
        // Leave the title screen on its own after a while
        if (id == 1 && stateMillis > 4000) {
            deferredState = 3;
            loadMode = 0;
            requestState(4);
        }
        if (id == 2 && (needsFullRedraw || repaintAll)) {
            setColor(0);
            fillRect(0, 0, getScreenWidth(), getScreenHeight());
            needsFullRedraw = false;
            sprites[0].drawFrame(graphics, 0, 0, 88, 104, 0);
            sprites[0].drawFrame(graphics, 2, 0, 88, 104, 0);
            ensureLevelIcons();
        }
    }

    private static void ensureLevelIcons() {
        if (sprites[12] == null) {
            openPack("/6");
            sprites[12] = loadSprite(6, 1, true, true);
            closePack();
            packName = "";
        }
    }

    private static void drawFrameBorder() {
        if (!repaintAll && !needsFullRedraw) {
            setClip(0, 173, 176, 30);
        } else {
            setClip(0, 0, 176, 208);
        }
        fillGradient(0, 0, 176, 208, 2772087, 6454678, 32);
    }

    private static void drawStatusText(int textId) {
        // The text id is offset by the level, e.g. 234 at level 2 reads text 236; a missing
        // text is drawn as empty text.
        currentText = getString(textId + currentIndex);
        if (currentText == null) {
            currentText = "";
        }
        textWidths = sprites[4].wrapText(currentText, 154, 0);
        sprites[4].drawWrapped(graphics, currentText, textWidths, 88, 91, 0, 100, 3);
    }

    private static void onLoadingPhase(int id) throws Exception {
        if (id == 0) {
            setSoftkeys(-1, -1, false);
            startLoading();
            stopSounds();
            if (sprites[4] != null) {
                sprites[4].setPalette(0);
            }
            needsFullRedraw = true;
            introDone = true;
        }
        if (id == 3) {
            loadMode = 3;
        }
        if (id == 1) {
            // Once loading is finished and the target is 17, a press of 16416 starts it and
            // deferredState -1 stops the bar from being drawn.
            if (deferredState == 17 && finished && isPressed(16416)) {
                playSound(15);
                requestState(deferredState);
                deferredState = -1;
            }
            processLoadStep();
            consumePendingState();
        }
        if (id == 2) {
            if (!introDone) {
                setClip(0, 184 - sprites[5].height, 176, 24 + sprites[5].height);
            }
            if (loadMode == 0) {
                setColor(0);
                fillRect(0, 0, 176, 208);
            } else if (needsFullRedraw || repaintAll || (finished)) {
                drawFrameBorder();
                if (inLevel) {
                    inLevel = false;
                } else if ((needsFullRedraw || repaintAll) && !hasMessage) {
                    drawStatusText(234);
                }
                needsFullRedraw = false;
            }
            // Width of the loading bar, at most 132 pixels
            int barWidth;
            // The bar fills in proportion to loadStep over loadStepCount, e.g. 5 of 10 gives 66
            // pixels.
            if ((barWidth = (loadStep * 132) / loadStepCount) > 132) {
                barWidth = 132;
            }
            if (sprites[5] != null) {
                if (deferredState == 17) {
                    if (introDone) {
                        introDone = false;
                    }
                    if (finished) {
                        if (isBlinkOn()) {
                            sprites[4].drawString(graphics, BaseCanvas.getString(38), 88, 188, 3);
                        }
                        return;
                    }
                    sprites[5].drawString(graphics, getString(36), 88, 184, 3);
                } else if (getString(36) != null && !finished) {
                    sprites[5].drawString(graphics, getString(36), 88, 184, 3);
                }
            }
            if (deferredState == -1) {
                return;
            }
            setColor(0xFFFFFF);
            drawRect(22, 190, 132, 6);
            setColor(0x900000);
            fillRect(23, 191, barWidth - 1, 5);
            setClip(0, 0, 176, 208);
        }
    }

    private static int getInputAction() {
        int action = 0;
        if ((inputMask & 0x8000) != 0) {
            action = 26;
        } else if ((inputMask & 0x1010) != 0) {
            action = 23;
        } else if ((inputMask & 0x2040) != 0) {
            action = 24;
        } else if ((inputMask & 0x404) != 0) {
            action = 21;
        } else if ((inputMask & 0x900) != 0) {
            action = 32;
        } else if ((inputMask & 0x10000) != 0 || (inputMask & 0x4020) != 0) {
            action = 25;
        }
        return action;
    }

    private static void onExtraPhase(int id) throws Exception {
        if (id == 0) {
            setSoftkeys(-1, -1, false);
            campaign.setText(getString(36), 0);
            iconsHidden = true;
            writeSaveData(0);
            stopSounds();
        }
        // Leaves only when campaign accepts the key mapped from the current input; with a message
        // pending it goes through state 4 with 6 queued.
        if (id == 1 && campaign.hasKey(getInputAction())) {
            gameModeBackState = 22;
            if (hasMessage) {
                loadMode = 2;
                deferredState = 6;
                requestState(4);
            } else {
                requestState(6);
            }
        }
        if (id == 2) {
            campaign.draw(graphics);
        }
    }

    private static void onEndingPhase(int id) throws Exception {
        if (id == 0) {
            needsFullRedraw = true;
            setSoftkeys(-1, 0, false);
        }
        if (id == 1 && isPressed(81952)) {
            hasMessage = true;
            requestState(22);
        }
        if (id == 2) {
            drawBackdrop();
            setColor(-1);
            String string = getString(306);
            sprites[5].setPalette(0);
            short[] widths = sprites[4].wrapText(string, 170, 200);
            sprites[5].drawWrapped(graphics, string, widths, 88, 104, 0, 4, 3);
            if (isBlinkOn()) {
                sprites[4].drawString(graphics, getText(38), 88, 195, 3);
            }
        }
    }

    private void onMainMenuPhase(int id) throws Exception {
        if (id == 0) {
            createOffscreenBuffer();
            forceRedraw = true;
            setPanFrames(0);
            initMenu(0, mainMenuItems, 4);
            // Continue replaces New game once any progress exists
            hasProgress = hasProgress || unlockedCount > 1;
            if (!hasProgress) {
                disableMenuItem(102, true);
            }
            if (hasProgress) {
                disableMenuItem(299, true);
            }
            // The load entry is offered only when campaign reports a save.
            if (!campaign.hasSave()) {
                disableMenuItem(297, true);
            }
            setSoftkeys(-1, 0, false);
            needsFullRedraw = true;
            setScrollPosition(menuCount);
            // boxY depends on boxSize, e.g. boxSize 20 gives 62.
            boxY = 72 - (boxSize >> 1);
            if (gameModeBackState == 12 || gameModeBackState == 22) {
                setOffsets(0, 0);
            }
            if (images[0] == null) {
                openPack("/7");
                readData(0);
                byte[] data = readData(0);
                images[0] = Image.createImage(data, 0, data.length);
                closePack();
            }
            hasMessage = false;
        }
        if (id == 3) {
            menuSelections[0] = menuCursor;
        }
        if (id == 4) {
            messageChoice = 0;
        }
        if (id == 1) {
            if (messageAnswered) {
                // Answer to a confirmation prompt
                messageAnswered = false;
                // messageId names the prompt that was answered and messageChoice 1 means it was
                // accepted; any other answer just returns to the menu.
                if (messageId == 39 && messageChoice == 1) {
                    stopSounds();
                    exit();
                    return;
                } else if (messageId == 42 && messageChoice == 1) {
                    menuResult = 4;
                    deferredState = 11;
                    gameModeBackState = 6;
                    resetProgress();
                    writeSaveData(3);
                    menuSelections[1] = 0;
                }
            } else {
                checkCheatCode();
                if (isPressed(3332)) {
                    playSound(16);
                }

                updateMenuCursor();
                if (isPressed(81952)) {
                    int itemId = menuEntries[menuCursor];
                    playSound(15);
                    if (itemId == 69) {
                        if (hasProgress) {
                            menuResult = 2;
                            showTextMessage(42, 0, true);
                        } else {
                            menuResult = 4;
                            deferredState = 11;
                            gameModeBackState = 6;
                            currentIndex = 0;
                            menuSelections[1] = 0;
                        }
                    } else if (itemId == 102) {
                        deferredState = 17;
                        loadMode = 1;
                        requestState(4);
                        // resumeLevel is clamped here as well, so a value set after loading cannot
                        // index past levelCodes.
                        if (resumeLevel >= levelCodes.length) {
                            resumeLevel = levelCodes.length - 1;
                        }
                        currentIndex = resumeLevel;
                    } else if (itemId == 75) {
                        menuResult = 4;
                        deferredState = 8;
                        gameModeBackState = 6;
                        menuSelections[2] = 0;
                    } else if (itemId == 76) {
                        menuResult = 4;
                        deferredState = 15;
                    } else if (itemId == 78) {
                        menuResult = 4;
                        deferredState = 18;
                    } else if (itemId == 80) {
                        menuResult = 2;
                        showTextMessage(39, 0, true);
                    } else if (itemId == 45) {
                        menuResult = 4;
                        deferredState = 7;
                    } else if (itemId == 299) {
                        deferredState = 17;
                        loadMode = 1;
                        requestState(4);
                    } else if (itemId == 297) {
                        requestState(22);
                    }
                }
            }
            applyMenuResult(true);
        }
        if (id == 2) {
            if (needsFullRedraw || repaintAll) {
                if (forceRedraw) {
                    beginOffscreen();
                    drawBackdrop();
                    if (sprites[10] != null && !messageOpen) {
                        sprites[10].drawFrame(graphics, 0, 88, sprites[10].getFrameWidth(0) / 2 + 0, 0);
                    }
                    if (messageOpen) {
                        boxY = 72 - (boxSize >> 1);
                        if (boxSize != 20 + messageLines) {
                            setBoxSize(messageLines);
                        }
                        drawEntryPanel(24, boxY, messageLines, messageChoice == 1 ? 0 : 1, false, currentText);
                    } else {
                        drawMenu(171, 90, true);
                    }
                    drawMenuExtras();
                    endOffscreen();
                    forceRedraw = false;
                }
                drawOffscreen();
                if (messageOpen) {
                    drawEntryPanel(24, boxY, messageLines, messageChoice == 1 ? 0 : 1, true, currentText);
                } else {
                    drawMenu(171, 90, false);
                }
                needsFullRedraw = false;
            }
            if (!messageOpen) {
                drawMenuMarker();
            }
        }
        if (id == 4) {
            setOffsets(0, 0);
        }
    }

    private void onOptionsPhase(int id) throws Exception {
        if (id == 0) {
            initMenu(2, optionsItems, optionsItems.length);
            setSoftkeys(2, 0, false);
            needsFullRedraw = true;
            setScrollPosition(menuCount);
            forceRedraw = true;
        }
        if (id == 3) {
            menuSelections[2] = menuCursor;
            promptOpen = false;
        }
        if (id == 4) {
            messageChoice = 0;
        }
        if (id == 1) {
            if (messageAnswered) {
                // Answer to a confirmation prompt
                messageAnswered = false;
                // Only an accepted answer to prompt 96 clears progress and the last-level flag;
                // promptOpen is reset either way.
                if (messageId == 96 && messageChoice == 1) {
                    resetProgress();
                    modeCompleted = false;
                    writeSaveData(3);
                    showMessage(getString(97));
                    messageOpen = true;
                }
                promptOpen = false;
            } else {
                updateMenuCursor();
                if (isPressed(3332)) {
                    playSound(16);
                }
                if (isPressed(81952)) {
                    playSound(15);
                    if ((menuEntries[menuCursor] & 268435455) == 93) {
                        menuResult = 2;
                        showTextMessage(96, 0, true);
                        gameModeBackState = 8;
                        // promptOpen makes Back return to state 8 instead of 6 until the prompt
                        // is answered.
                        promptOpen = true;
                    } else if ((menuEntries[menuCursor] & 268435455) == 29) {
                        menuResult = 4;
                        deferredState = 10;
                        optionMode = 1;
                    } else if ((menuEntries[menuCursor] & 268435455) == 53) {
                        menuResult = 4;
                        deferredState = 11;
                        gameModeBackState = 8;
                    }
                } else if (isPressed(32768)) {
                    playSound(14);
                    menuResult = 4;
                    if (promptOpen) {
                        deferredState = 8;
                    } else {
                        deferredState = 6;
                    }
                }
            }
            applyMenuResult(true);
        }
        if (id == 2) {
            if (!needsFullRedraw && !repaintAll) {
                return;
            }
            if (forceRedraw) {
                beginOffscreen();
                if (messageOpen && messageId == -1) {
                    sprites[2].setPalette(1);
                    sprites[2].drawFrame(graphics, 0, 0, 88, 104, 0);
                }
                drawBackdrop();
                if (messageOpen) {
                    if (messageId == -1) {
                        textWidths = sprites[5].wrapText(currentText, 188, 0);
                        sprites[5].setPalette(0);
                        sprites[5].drawWrapped(graphics, currentText, textWidths, 88, 110, 0, 999, 17);
                    } else {
                        if (boxSize != 20 + messageLines) {
                            setBoxSize(messageLines);
                        }
                        drawEntryPanel(24, 45, messageLines, messageChoice == 1 ? 0 : 1, false, currentText);
                    }
                } else {
                    sprites[5].drawString(graphics, getText(75), 88, 10, 3);
                    drawMenu(171, 90, true);
                }
                endOffscreen();
                forceRedraw = false;
            }
            drawOffscreen();
            if (messageOpen) {
                drawEntryPanel(24, 45, messageLines, messageChoice == 1 ? 0 : 1, true, currentText);
            } else {
                drawMenu(171, 90, false);
            }
            needsFullRedraw = false;
        }
        if (id == 4) {
            setOffsets(0, 0);
        }
    }

    private void handleKeys() {
        // world select menu
        if (mode == worldMapMode) {
            // previous world
            if (isPressed(6416)) {
                playSound(16);

                if (worldIndex > 0) {
                    --worldIndex;
                } else {
                    worldIndex = levelCells.length - 1;
                }

                // skip worlds that are not reachable yet
                while (unlockedCount <= levelCells[worldIndex][0]) {
                    --worldIndex;
                }

                currentIndex = firstLevelOfWorld(worldIndex);
            }

            // next world
            if (isPressed(9284)) {
                playSound(16);
                // Advances only while the level after this world's last one is below
                // unlockedCount. Otherwise it wraps to world 0.
                if ((levelCells[worldIndex][levelCells[worldIndex].length - 1] + 1) < unlockedCount) {
                    ++worldIndex;
                } else {
                    worldIndex = 0;
                }

                currentIndex = firstLevelOfWorld(worldIndex);
            }

            // confirm world
            if (isPressed(81952)) {
                playSound(15);
                mode = levelListMode;
                initIndex = 2;
                blockFrame = 20;
                forceRedraw = true;
                // keep the cursor inside the chosen world
                if (currentIndex < levelCells[worldIndex][0]
                        || currentIndex > levelCells[worldIndex][levelCells[worldIndex].length - 1]) {
                    currentIndex = firstLevelOfWorld(worldIndex);
                }
            }

            // back
            if (isPressed(32768)) {
                playSound(14);
                requestState(6);
                return;
            }
        }

        // level select inside a world
        else if (mode == levelListMode && initIndex == 3) {
            // previous level
            if (isPressed(1028)) {
                playSound(16);
                --currentIndex;

                if (currentIndex < firstLevelOfWorld(worldIndex)) {
                    currentIndex = levelCells[worldIndex][0];
                }
            }

            // next unlocked level
            search: {
                if (isPressed(2304)) {
                    playSound(16);

                    if (currentIndex < levelCells[worldIndex][levelCells[worldIndex].length - 1]) {
                        int i = currentIndex;

                        do {
                            if (i >= levelCells[worldIndex][levelCells[worldIndex].length - 1]) {
                                break search;
                            }
                        } while (!levelUnlocked[++i]);

                        currentIndex = i;
                    }
                }
            }

            // start level
            if (isPressed(81952)) {
                playSound(15);
                deferredState = 17;
                loadMode = 1;
                requestState(4);
            }

            // back to world select
            if (isPressed(32768)) {
                forceRedraw = true;
                playSound(14);
                mode = worldMapMode;

                // Picks the highest world whose first level is at or below the cursor. World 0 is
                // never tested, so if nothing matches, worldIndex keeps its old value.
                for (int i = levelCells.length - 1; i > 0; --i) {
                    if (currentIndex >= levelCells[i][0]) {
                        worldIndex = i;
                        break;
                    }
                }
            }
        }
    }

    private static void drawMap() {
        if (forceRedraw) {
            beginOffscreen();
            drawBackdrop();
            sprites[3].drawFrame(graphics, 0, 88, 104, 0);

            for (int i = 0; i < levelCells.length << 1; i += 2) {
                if (levelUnlocked[levelCells[i / 2][0]]) {
                    sprites[8].drawFrame(graphics, 0, MapLayout.points[i], MapLayout.points[i + 1], 0);
                } else {
                    sprites[8].drawFrame(graphics, 5, MapLayout.points[i], MapLayout.points[i + 1], 0);
                }
            }

            sprites[5].drawString(graphics, getString(45).toUpperCase(), 166, 10, 10);
            endOffscreen();
            forceRedraw = false;
        }

        drawOffscreen();

        for (int i = 0; i < levelCells.length << 1; i += 2) {
            if (i >> 1 == worldIndex) {
                sprites[8].drawFrame(graphics, 1, MapLayout.points[i], MapLayout.points[i + 1], 0);
                break;
            }
        }

        sprites[5].drawString(graphics, getString(304 + worldIndex).toUpperCase(), 88, 198, 3);
    }

    private static void drawLevelList() {
        switch (initIndex) {
            case 2:
                initIndex = 3;
                return;

            case 3:
            case 4:
                if (forceRedraw) {
                    beginOffscreen();
                    setColor(0);
                    fillRect(5, 24, 166, 160);
                    drawLevelMenu(true);
                    endOffscreen();
                    forceRedraw = false;
                }

                drawOffscreen();
                drawLevelMenu(false);
                break;

            default:
                break;
        }
    }

    private static void drawLevelMenu(boolean full) {
        int h = 160 / levelCells[worldIndex].length; // row height
        int yOff = 24 + (h / 2);
        int iconWidth = sprites[12].getFrameWidth(0);

        if (full) { // full
            sprites[5].setPalette(0);
            for (int i = 0; i < levelCells[worldIndex].length; ++i) {
                String levelName = getString(46 + levelCells[worldIndex][i]);
                int codeIndex = (i + levelCells[worldIndex][0]) << 1;

                sprites[12].drawFrame(graphics, parseLevelCode(levelNames[codeIndex]), 7,
                        yOff + (h * i), 0);

                sprites[5].drawString(graphics, levelName, 9 + iconWidth, yOff + (h * i), 6);

                if (!levelUnlocked[levelCells[worldIndex][i]]) {
                    sprites[8].drawFrame(graphics, 6, 7 + (iconWidth / 2), yOff + (h * i), 0);
                }
            }
        } else { // only selected item
            sprites[5].setPalette(0);
            for (int i = 0; i < levelCells[worldIndex].length; ++i) {
                if (currentIndex == levelCells[worldIndex][i]) {
                    sprites[9].drawFrame(graphics, 11, 5, yOff + (h * i), 0);

                    String levelName = getString(46 + levelCells[worldIndex][i]);
                    int codeIndex = (i + levelCells[worldIndex][0]) << 1;

                    sprites[12].drawFrame(graphics, parseLevelCode(levelNames[codeIndex]), 7,
                            yOff + (h * i), 0);
                    sprites[5].drawString(graphics, levelName, 9 + iconWidth, yOff + (h * i), 6);
                    break;
                }
            }
        }
    }

    private static int parseLevelCode(String code) {

        if ("/10".equals(code)) {
            return 0;
        } else if ("/11".equals(code)) {
            return 1;
        } else if ("/12".equals(code)) {
            return 2;
        } else {
            return 0;
        }
    }

    GameScreen(Object app, Object display) {
        super(app, display);
        init();
    }

    /**
     * Under 200 KB free, the 128000-int buffer is dropped and a collection is requested; with
     * more free, the buffer is allocated again.
     */
    private static void trimMemory() {
        if (Runtime.getRuntime().freeMemory() < 200 * 1024) {
            if (scratchBuffer != null) {
                scratchBuffer = null;
            }

            System.gc();
        } else if (scratchBuffer == null) {
            scratchBuffer = new int[128000];
        }
    }

    final void paint() throws Exception {
        trimMemory();
        render();

        // The message stays for messageTimer frames and is drawn in black over the screen each frame.
        if (cheatMessage != null) {
            if (messageTimer <= 0) {
                cheatMessage = null;
            } else {
                --messageTimer;

                setColor(-16777216);
                graphics.drawString(cheatMessage, 5, 5, 20);
            }
        }
    }

    public final void update() throws Exception {
        ++hintTimer;
        tick();
    }

    public final void hideNotify() {
        super.hideNotify();
        dispatchMessage(5);
        stopAllSounds();
    }

    public final void showNotify() {
        super.showNotify();
        needsFullRedraw = true;
        dispatchMessage(4);
    }

    private static void loadLevelData() {
        if (mapMetrics != null) {
            mapMetrics = null;
        }

        if (actorData != null) {
            actorData = null;
        }

        // mapMetrics layout: [0],[1] tile counts, [2],[3] map size in pixels, [4] total tiles,
        // [7]/[8] x scroll range, [9]/[10] y scroll range.
        mapMetrics = new int[11];

        Animator.setBounds(176, 178, 15, 15);
        setCameraMode(0);
        actorData = readData(0);
        loadAnimData(readData(1));
    }

    private static void loadMap() {
        int mapIndex = 0;

        if (levelCodes[currentIndex] == 1) {
            mapIndex = 1;
        }

        if (isSpecialKind(levelCodes[currentIndex])) {
            Animator.configure(0, readData(3), readData(4), null, tileLayers[0], true, 16, mapIndex, 0);
            Animator.setPosition(0, 0, 0);
        } else {
            Animator.configureFlags(0, readData(3), readData(4), null, tileLayers[0], 0, 16, mapIndex, 0);
            Animator.setPosition(0, 0, 0);
        }

        mapMetrics[2] = Animator.getWidth(0);
        mapMetrics[3] = Animator.getHeight(0);
        mapMetrics[5] = Animator.getWidth(0);
        mapMetrics[6] = Animator.getHeight(0);

        // tile counts (15-pixel tiles)
        mapMetrics[0] = mapMetrics[2] / 15;
        mapMetrics[1] = mapMetrics[3] / 15;
        mapMetrics[4] = mapMetrics[0] * mapMetrics[1];

        // scroll limits
        mapMetrics[7] = 0;
        mapMetrics[9] = 0;
        mapMetrics[8] = mapMetrics[2] - 176;
        mapMetrics[10] = mapMetrics[3] - 208;

        tileTypes = readData(2);
    }

    private static void loadTileset() {
        if (tileLayers != null) {
            tileLayers = null;
        }

        tileLayers = new Bitmap[1];
        tileLayers[0] = new Bitmap();
        tileLayers[0] = loadSprite(0, 1, false, false);
    }

    private static void releaseAll() {
        clearSpritesAndPool();
        reset(true);

        if (images2 != null) {

            for (int i = 0; i < 12; ++i) {
                if (images2[i] != null) {
                    images2[i].dispose();
                    images2[i] = null;
                }
            }
        }

        images2 = null;
        releaseImages();
        freeMemory();
        Actor.playing = false;
    }

    private static void releaseImages() {
        Animator.unload(0);
        tileTypes = null;
        mapMetrics = null;

        if (tileLayers != null) {
            for (int i = 0; i < tileLayers.length; ++i) {
                if (tileLayers[i] != null) {
                    tileLayers[i] = null;
                }
            }
        }

        tileLayers = null;
        freeMemory();
    }

    private static void reset(boolean clearAll) {
        if (hero != null && hero.dying) {
            hero.destroy();
        }

        Hero.stunned = false;
        Hero.streak = 0;
        mapRenderer = null;
        panelWait = -1;
        hero = null;
        checkpoint = null;
        focus = null;
        heldSprite = null;
        hovered = null;
        messageStage = -1;
        focusSprite = null;
        exitActor = null;
        focusIcon = null;
        frontCount = 0;
        actionIcon = null;
        renderer = null;
        hudSprite = null;
        levelSprite = null;
        slideOffset = 0;
        slideSpeed = 0;
        fadeColor = 16777215;
        fadeLevel = 0;
        if (dialog != null) {
            dialog.release();
            Dialog2.clearAll();
            dialog = null;
        }

        pressedKeys = 0;
        panFrames = 0;
        Actor2.cameraLocked = false;
        Actor.spawnSerial = 0;
        slideOffset = 0;

        if (visibleSprites != null) {
            for (int i = 0; i < 20; ++i) {
                if (visibleSprites[i] != null) {
                    visibleSprites[i] = null;
                }
            }
        }

        backCount = 0;

        if (backSprites != null) {
            for (int i = 0; i < 20; ++i) {
                if (backSprites[i] != null) {
                    backSprites[i] = null;
                }
            }
        }

        actorCount = 0;

        if (actorList != null) {
            for (int i = 0; i < 20; ++i) {
                if (actorList[i] != null) {
                    actorList[i] = null;
                }
            }
        }

        cameraX = 0;
        cameraY = 0;
        Actor.moveCount = 0;
        // Leaving a level drops its scripts and its snapshot; a restart of the level keeps them.
        if (clearAll) {
            clearAnimData();
            saveBuffer = null;
        }

        resetSpeedFactor();
        freeMemory();
    }

    private static boolean isSpecialKind(int levelCode) {
        switch (levelCode) {
            case 1:
                return true;
        }

        return false;
    }

    private static void drawMapLayer() {
        int y = 30;
        int height = 178;

        if (slideOffset <= 0 && fadeProgress == 0 && dialog == null && hero != null && !hero.isBusy()) {
            setClip(0, 30, 176, 178);
        } else if (hero != null && hero.dying && dialog == null) {
            setClip(0, 50, 176, 116);
        } else if (fadeProgress == 0 && dialog != null && !dialog.closed) {
            if (!hero.isBusy()) {
                y += 60;
                height -= 60;

                if (slideOffset > 0) {
                    height = 208 - 60 - 30 - slideOffset;
                }
            } else {
                y = 102;
                height = 64;
            }

            setClip(0, y, 176, height);
        }

        flushFrame();
        Animator.drawLayer(graphics, 0, 30, 0);
    }

    private static void flushFrame() {
        Animator.flush(0);
    }

    public static void setCameraMode(int state) {
        if (state >= 11) {
            return;
        }

        if (cameraMode == 3) {
            zoomOffsetX = 0;
            zoomOffsetY = 0;
        }

        cameraMode = state;
    }

    public static void follow(Actor actor, int speed) {
        if (actor != null) {
            returnMode = cameraMode;
            cameraTarget = actor;
            cameraMode = 8;

            if (speed > 0) {
                followSpeed = speed;
            } else {
                followSpeed = 7;
            }
        }
    }

    private static void finishFollow() {
        if (cameraTarget.state == 0) {
            returnMode = 1;
        }

        if (returnMode == 1) {
            panFrames = 32;
        }

        setCameraMode(returnMode);

        if (cameraTarget != null) {
            cameraTarget = null;
        }
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    public static void updateCamera() {
        switch (cameraMode) {
            case 0: { // centre on the player at once
                int newX = (hero.posX >> 8) - 88;
                int newY = (hero.posY >> 8) - 104;

                cameraX = newX;
                cameraY = newY;
                setCameraMode(1);
                zeroRect(axisLocks);
                break;
            }

            case 1:
                updateCameraPanning();
                break;

            case 3:
            case 4:
            case 6: {
                int heroScreenY = 187;
                int heroScreenX = 88;

                if (cameraMode == 6) {
                    heroScreenY = 104;
                    heroScreenX = 88;
                } else if (cameraMode == 4) {
                    heroScreenY = 104;
                }

                if (zoomOffsetX != 0) {
                    heroScreenY = zoomOffsetX;
                }

                if (zoomOffsetY != 0) {
                    heroScreenX = zoomOffsetY;
                }

                // The horizontal offset comes from heroScreenX and the vertical one from heroScreenY.
                // State 3 uses 88 and 187, and states 4 and 6 use 88 and 104. A nonzero
                // zoomOffsetX replaces the vertical offset.
                int targetX = (hero.posX >> 8) - heroScreenX;
                int targetY = (hero.posY >> 8) - heroScreenY;
                int deltaX = targetX - cameraX;
                int deltaY = targetY - cameraY;
                cameraX += clampStep(deltaX, 22);
                cameraY += clampStep(deltaY, 19);
                break;
            }

            case 8: // follow the target, then return to the previous state
                if (cameraTarget != null) {
                    int newX = (cameraTarget.posX >> 8) - 88;
                    int newY = (cameraTarget.posY >> 8) - 104;
                    int deltaX = newX - cameraX;
                    int deltaY = newY - cameraY;

                    cameraX += clampStep(deltaX, followSpeed);
                    cameraY += clampStep(deltaY, followSpeed);

                    // Following ends once both axes are within followSpeed pixels of the target.
                    if (abs(newX - cameraX) < followSpeed && abs(newY - cameraY) < followSpeed) {
                        finishFollow();
                    }
                }
                break;

            case 9: // follow horizontally only
                if (cameraTarget != null) {
                    int newX = (cameraTarget.posX >> 8) - 40;
                    newX -= cameraX;

                    cameraX += clampStep(newX, followSpeed);
                }
                break;

            case 10: {
                int newY = (hero.posY >> 8) - 156;
                int deltaY = newY - cameraY;
                int step = 2560;

                if (hero.isFacingLeft()) {
                    step = -2560;
                }

                if (1536 > abs(hero.turnRate)) {
                    step = hero.turnRate;
                }

                if (speedFactorOn) {
                    step /= slowFactor;
                }

                cameraX += step >> 8;
                cameraY += clampStep(deltaY, 6);
                break;
            }

            default:
                break;
        }

        leftLimit = mapMetrics[7];
        topLimit = mapMetrics[9];
        rightLimit = mapMetrics[8];
        bottomLimit = mapMetrics[10];

        if (cameraMode != 2 && cameraMode != 6 && cameraMode != 8) {
            if (axisLocks[0] != 0) {
                leftLimit = clamp(axisLocks[0], mapMetrics[7], mapMetrics[8]);
            }

            if (axisLocks[1] != 0) {
                topLimit = clamp(axisLocks[1], mapMetrics[9], mapMetrics[10]);
            }

            if (axisLocks[2] != 0) {
                rightLimit = clamp(axisLocks[2], mapMetrics[7], mapMetrics[8]);
            }

            if (axisLocks[3] != 0) {
                bottomLimit = clamp(axisLocks[3], mapMetrics[9], mapMetrics[10]);
            }
        }

        cameraX = clamp(cameraX, leftLimit, rightLimit) + offsetX;
        cameraY = clamp(cameraY, topLimit, bottomLimit) + offsetY;

        if (exitActor != null) {
            Animator.setPosition(0, exitActor.params[11], exitActor.params[12]);
        } else {
            Animator.setPosition(0, cameraX * 1 / 10, cameraY);
        }

        Animator.setPosition(0, cameraX, cameraY);
        clipBounds[1] = cameraY << 8;
        clipBounds[0] = cameraX << 8;
        clipBounds[3] = (cameraY + 208) << 8;
        clipBounds[2] = (cameraX + 176) << 8;
        clipLimits[1] = (cameraY - 145) << 8;
        clipLimits[0] = (cameraX - 123) << 8;
        clipLimits[3] = (cameraY + 208 + 62) << 8;
        clipLimits[2] = (cameraX + 176 + 123) << 8;
    }

    private static void updateCameraPanning() {
        int newX = (hero.posX >> 8) - 44;
        int newY = (hero.posY >> 8) - 147;
        if ((hero.flags & 1) != 0) {
            newX = (hero.posX >> 8) - 132;
        }

        int scrollSpeed = 7;

        if (hero.state == 6 || hero.state == 13) {
            switch (hero.subState) {
                case 2:
                    if (isHeld(4112)) {
                        newX = (hero.posX >> 8) - 154;
                        scrollSpeed = 5;
                    }
                    break;

                case 4:
                    if (isHeld(8256)) {
                        newX = (hero.posX >> 8) - 22;
                        scrollSpeed = 5;
                    }
                    break;

                default:
                    break;
            }
        }

        int deltaX = newX - cameraX;
        int deltaY = newY - cameraY;

        if (isHeld(13018) || hero.partner != null || hero.state == 6 || hero.state == 13
                || (hero.state == 11 && activeDialog == null)
                || (hero.state == 18 && hero.phase == 1) || hero.state == 24
                || hero.state == 25
                || hero.state == 59
                || hero.state == 29
                || panFrames > 0) {
            if (dialog != null && dialog.isScrolling()) {
                scrollSpeed = 0;
            }

            if (!dialogBlocking || activeDialog == null || hero.isThrowable()) {
                cameraX += clampStep(deltaX, scrollSpeed);
            }
        }

        // panFrames counts down once per panning frame, floored at 0. While it is positive, the
        // horizontal scrolling above is enabled.
        panFrames--;

        if (panFrames < 0) {
            panFrames = 0;
        }

        cameraY += clampStep(deltaY, 6);
    }

    /**
     * Halves the remaining distance and caps the step at the speed limit. With limit 7, a delta of
     * 30 moves 7, a delta of 5 moves 2 and a delta of 1 moves 0, so the camera settles within one
     * pixel. While speedFactorOn, the limit is divided by slowFactor, so slowFactor must be nonzero
     * then.
     */
    private static int clampStep(int delta, int speedLimit) {
        int speed = speedLimit;

        if (speedFactorOn) {
            speed = speedLimit / slowFactor;
        }

        int step = delta / 2;

        if (step > speed) {
            step = speed;
        } else if (step < -speed) {
            step = -speed;
        }

        return step;
    }

    public static Actor spawnEnemy(int kind, int angle, int x, int y, int delay, int extraArg, int dataOut, int facingDir) {
        playImpactSound(kind);

        int liveAngle = angle;
        if (isHeld(16416)) {
            liveAngle += randomInt(-2, 2);
        } else if (kind == 2) {
            liveAngle += randomInt(-6, 6);
        }

        int xAdd = cos(liveAngle);
        int yAdd = sin(liveAngle);

        xAdd *= 32;
        yAdd *= 32;
        xAdd += facingDir;

        int speed = randomInt(10240, 12800);
        int roll = randomInt(0, 100);

        if (kind == 0 || kind == 2) {
            if (hero.partner != null && hero.partner.speedX == 5120) {
                if (roll < 70) {
                    speed = randomInt(5120, 10240);
                } else {
                    speed = randomInt(10240, 12800);
                }
            }
        } else if (kind == 1 || kind == 5 || kind == 8 || kind == 14) {
            if (hero.speedX == 5120) {
                if (roll < 90) {
                    speed = randomInt(7680, 10240);
                } else {
                    speed = randomInt(10240, 12800);
                }
            }
        }

        return createSprite(kind, x, y, speed, xAdd, yAdd, delay, extraArg, dataOut, angle);
    }

    private static Actor createSprite(int kind, int x, int y, int speed, int offsetDX, int offsetDY, int delay, int spriteIndex, int ash, int angle) {
        short[] data = new short[9];
        data[0] = (short) kind;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) (offsetDX >> 8);
        data[5] = (short) (offsetDY >> 8);
        data[6] = (short) speed;
        data[7] = (short) (delay + 1);
        data[8] = (short) angle;

        Actor inst = Actor.create(2, data);

        if (inst != null) {
            inst.params[8] = spriteIndex;
            inst.params[9] = ash;
            inst.params[10] = spriteIndex;
            inst.params[11] = ash;
            inst.params[12] = inst.posY - ash;
            inst.params[18] = 2;
            inst.refresh();
        }

        return inst;
    }

    public static Actor createSimpleSprite(int x, int y, int subtype, int details) {
        return createTypedSprite(x, y, subtype, details, 0);
    }

    private static Actor createTypedSprite(int x, int y, int subtype, int details, int fromStage) {
        // openLevel passes subtype 3 with details 0, so opening a level plays sound 25 as well as sound
        // 21.
        if (subtype == 3 && details != 7) {
            playSound(25);
        }

        short[] data = new short[7];
        data[0] = 7;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) subtype;
        data[5] = (short) details;
        data[6] = (short) fromStage;
        return Actor.create(7, data);
    }

    public static void openLevelFlagged(int x, int y, int sx, boolean invincible, boolean k, boolean vanishOnHit, int bossHealth) {
        openLevel(x, y);
    }

    public static void openLevel(int x, int y) {
        playSound(21);
        createSimpleSprite(x, y, 3, 0);
    }

    public static void reopenLevel(int x, int y) {
        openLevel(x, y);
    }

    private static void addActor(Actor inst) {
        if (actorCount > 19) {
            return;
        }

        insertSprite(actorList, inst, actorCount, actorCount);
        ++actorCount;
    }

    private static boolean isBlockingKind(int kind) {
        switch (kind) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
                return true;
        }

        return false;
    }

    private static boolean isSpecialState(int state) {
        switch (state) {

            case 10:
                if (isFourthLevel()) {
                    return true;
                }
                break;

        }

        return false;
    }

	private static void buildFlags() {
		for (int i = 0; i < 12; i++) {
			slotsUsed[i] = 0;
		}
		short[] stats = new short[30];
		for (int off = 0; off < actorData.length; ) {
			int count = actorData[off++];
			for (int i = 0; i < count; i++) {
				int lo = actorData[off++] & 0xFF;
				int hi = actorData[off++];
				stats[i] = (short) ((hi << 8) + lo);
			}
			if (isListed(stats[0])) {
				continue;
			}
			if (stats[0] < slotByType.length && slotByType[stats[0]] != -1) {
				slotsUsed[slotByType[stats[0]]] = 1;
			}
			if (stats[0] == 4 && stats[4] < slotByTypeFour.length && slotByTypeFour[stats[4]] >= 0) {
				slotsUsed[slotByTypeFour[stats[4]]] = 1;
			}
			if (stats[0] == 19 && stats[4] < slotByTypeNineteen.length && slotByTypeNineteen[stats[4]] >= 0) {
				slotsUsed[slotByTypeNineteen[stats[4]]] = 1;
			}
		}
	}

	private static boolean isDamaging(Actor actor) {
		if (ghostMode) {
			return false;
		}
		return actor.type == 100 || actor.type == 101 || actor.type == 103 || actor.type == 105;
	}

	// 第一框:确定入选
	private static boolean isFrontCandidate(Actor actor) {
		if (actor.type == 8 && actor.owner != null && (actor.flags & 8) != 0) {
			return true;
		}
		for (int i = 0; i < groupTable.length; i++) {
			for (int j = 1; j < groupTable[i].length; j++) {
				if (currentIndex == groupTable[i][0] && actor.defId == groupTable[i][j]) {
					return true;
				}
			}
		}
		if (actor.type == 100 && actor.params[0] == 6 && (actor.flags & 0x10) == 0) {
			return true;
		}
		if (actor.type == 9 && actor.params[7] == 4 && rectsIntersect(actor.rect, clipLimits)) {
			return true;
		}
		if ((actor.flags & 0x10) != 0 || (actor.flags & 0x8000) != 0) {
			return false;
		}
		if (isDamaging(actor)) {
			return false;
		}
		return (actor.flags & 8) != 0 || rectsIntersect(actor.rect, clipBounds);
	}

	// insert in draw order
	private static void addFront(Actor actor) {
		if (frontCount >= 19) {
			return;
		}
		for (int i = 0; i < frontCount; i++) {
			if (isBefore(actor, visibleSprites[i])) {
				insertSprite(visibleSprites, actor, i, frontCount);
				frontCount++;
				return;
			}
		}
		insertSprite(visibleSprites, actor, frontCount, frontCount);
		frontCount++;
	}

	// 插入数组
	private static void insertSprite(Actor[] list, Actor actor, int index, int last) {
		if (index < 0 || index >= list.length) {
			return;
		}
		for (int i = last; i > index; i--) {
			list[i] = list[i - 1];
		}
		list[index] = actor;
	}

	private static boolean isSpecialKind(Actor actor) {
		switch (actor.type) {
			case 0:
			case 2:
				return true;
			default:
				break;
		}
		if (hero.carried != null && actor.defId == hero.carried.defId) {
			return true;
		}
		return false;
	}

	static boolean isBackVisible(Actor actor) {
		if (isSpecialKind(actor)) {
			return false;
		}
		if ((actor.flags & 0x8000) != 0 || (actor.flags & 0x20) != 0) {
			return false;
		}
		return (actor.flags & 4) != 0 || rectsIntersect(actor.rect, clipLimits);
	}

	private static void addBack(Actor actor) {
		if (backCount >= 19) {
			return;
		}
		// kind 104 with stats[2] == 6 goes to the start of the list
		if (actor.type == 104 && actor.params[2] == 6) {
			insertSprite(backSprites, actor, 0, backCount);
		} else {
			insertSprite(backSprites, actor, backCount, backCount);
		}
		backCount++;
	}

	// 更新剧情
	private static void updateScript() {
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
				clearBits(16416);
				clearBits(65536);
				clearBits(32768);
			} else if (activeDialog.skipRequested) {
				// skip: run the dialog to its end
				while (!activeDialog.isClosed()) {
					activeDialog.step();
				}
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
		int moverInFront = 0;
		compact();
		for (int i = 0; i < listCount; i++) {
			Actor actor;
			if ((actor = sortedSprites[i]).isAlive() || actor.type == 2) {
				actor.setAnim(3);
				if (actor.type == 2) {
					addActor(actor);
				}
				if (isFrontCandidate(actor)) {
					// moverInFront only marks that a movable, non-exempt kind 1 or 27 actor is a
					// front candidate; while one is, warnTimer is not counted down.
					if (Actor.warnTimer > 0 && moverInFront == 0 && (actor.type == 1 || actor.type == 27) && actor.canMove() && !Actor.isExempt(actor)) {
						moverInFront = 1;
					}
					addFront(actor);
				}
				// 第二种过滤
				if (isBackVisible(actor)) {
					addBack(actor);
				}
			} else if (actor.type == 1 && actor.state == 31) {
				actor.resetState();
			}
		}
		if (moverInFront == 0) {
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
		int hi = min(listCount - 1, id);
		for (int lo = 0; lo <= hi; ) {
			int mid = (lo + hi) / 2;
			int midId;
			if ((midId = sortedSprites[mid].defId) == -1 || midId > id) {
				hi = mid - 1;
			} else if (midId < id) {
				lo = mid + 1;
			} else {
				return sortedSprites[mid];
			}
		}
		return null;
	}

	// 更新主角位置
	private static void updateActors() {
		if (hero != null && hero.canMove()) {
			hero.setAnim(1);
			hero.setAnim(0);
			hero.setAnim(2);
			hero.commit();
			// rectContains is true when the first rectangle lies inside the second, so heroOnScreen
			// means the hero bounds are within clipBounds.
			heroOnScreen = rectContains(hero.bounds, clipBounds);
		}
		if (checkpoint != null && checkpoint.canMove()) {
			checkpoint.setAnim(0);
			checkpoint.setAnim(1);
			checkpoint.commit();
			checkpointOnScreen = rectContains(checkpoint.bounds, clipBounds);
		}
		sortAndCollect();
		updateScript();
	}

	private static void drawFrame() {
		drawSprites();
	}

	private static void drawSprites() {
		for (int i = 0; i < frontCount; i++) {
			if (visibleSprites[i].isAlive() || visibleSprites[i].type == 2) {
				visibleSprites[i].draw(graphics);
				if (ghostMode) {
					visibleSprites[i].setAnim(3);
					int sx = toScreenX(visibleSprites[i].rect[0]);
					int sy = toScreenY(visibleSprites[i].rect[1]) + 30;
					setColor(0xFFFFFFFF);
					fillRect(sx, sy - 10, 20, 10);
					setColor(0);
					drawString(Integer.toString(visibleSprites[i].defId), sx, sy, 36);
					if (visibleSprites[i].type == 1 && visibleSprites[i].hasHitbox()) {
						int[] box = new int[4];
						box[0] = visibleSprites[i].posX + visibleSprites[i].params[5];
						box[1] = visibleSprites[i].posY + visibleSprites[i].params[6];
						box[2] = box[0] + visibleSprites[i].params[7];
						box[3] = box[1] + visibleSprites[i].params[8];
						drawBox(box, 0xFF);
					} else {
						drawBox(visibleSprites[i].rect, 0xFF);
					}
					if (visibleSprites[i] == hero || visibleSprites[i] == hero.shadow) {
						setColor(0xFFFFFFFF);
						int sx2 = toScreenX(visibleSprites[i].rect[0]);
						int sy2 = toScreenY(visibleSprites[i].rect[1]) + 30;
						fillRect(sx2, sy2, 30, 20);
						setColor(0);
						drawString(Integer.toString(visibleSprites[i].posX >> 8), sx2, sy2, 20);
						drawString(Integer.toString(visibleSprites[i].posY >> 8), sx2, sy2 + 10, 20);
					}
					visibleSprites[i].setAnim(1);
					drawBox(visibleSprites[i].outline, 0xFF00);
					if (visibleSprites[i].type != 12) {
						visibleSprites[i].setAnim(0);
					}
					drawBox(visibleSprites[i].bounds, 0xFF0000);
					setColor(16711680);
					drawRect(visibleSprites[i].anchorX, visibleSprites[i].anchorY, 1, 1);
				}
			}
		}
		drawSelection();
		if (checkpoint != null && checkpoint.canMove()) {
			checkpoint.draw();
		}
	}

	private static void drawSelection() {
		if (hero.state == 72) {
			if (hero.carried != null) {
				if (focusIcon == null) {
					focusIcon = new Animator(images2[6], 0, 0);
				}
				focusIcon.play(0, 1);
				focusIcon.setPosition(toScreenX(hero.carried.params[18]), toScreenY(hero.carried.params[19]));
				focusIcon.update(frameMillis);
				focusIcon.draw();
				return;
			}
			return;
		} else {
			updateHud(hero.focus);
		}
	}

	private static void updateHud(Actor actor) {
		cooldown2--;
		// 文字气泡优先
		if (activeDialog != null) {
			return;
		}
		if (hero.isRiding() && hero.mount != -1) {
			return;
		}

		if (actor == null) {
			lastFocusId = -1;
			return;
		}
		if (focusIcon == null) {
			focusIcon = new Animator(images2[6], toScreenX(actor.posX), toScreenY(actor.posY) + 15 + 15);
			focusIcon.play(1, 1);
			lastFocusId = -1;
		}
		// lastFocusId holds the id of the last focused actor, -1 for none; a change restarts the
		// icon in mode 3.
		if (lastFocusId != actor.defId) {
			lastFocusId = actor.defId;
			focusIcon.play(3, 1);
		}
		if (hero.state != 3) {
			focusIcon.update(frameMillis);
		}
		int sx = toScreenX(actor.posX);
		int sy = toScreenY(actor.posY);
		if (actor.type == 11) {
			sy += 0;
		} else if (actor.type == 1) {
			if (hero.isRiding()) {
				focusIcon.play(2, -1);
			} else {
				focusIcon.play(3, -1);
			}
			if (focusIcon.animationId == 3 && cooldown2 >= 0 && !isHeld(16416)) {
				focusIcon.setFrame((focusIcon.length()) / 2);
			}
			if (actor.isFacingLeft()) {
				sx -= 2;
			} else {
				sx += 2;
			}
			if (hero.isRiding()) {
				sy -= 45;
			} else {
				sy -= 29;
			}
		} else if (actor.type == 19) {
			sy -= 22;
		} else if (actor.type == 12) {
		} else {
			return;
		}
		focusIcon.setPosition(sx, sy + 15 + 15 + 0);
		if (hero.anim != -1) {
			if (actor.type == 11 && !warned) {
			} else {
				if (sy > 40) {
					warned = false;
				}
				focusIcon.draw();
			}
		}
		Actor.hudIconVisible = false;
		if (focusIcon.frame() == 13 || focusIcon.frame() == 12) {
			Actor.hudIconVisible = true;
		}
	}

	private static void drawBox(int[] box, int color) {
		setColor(color);
		drawRect(toScreenX(box[0]), toScreenY(box[1]) + 30, box[2] - box[0] >> 8, box[3] - box[1] >> 8);
	}

	private static void clearSpritesAndPool() {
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
	private static boolean isBefore(Actor actor, Actor other) {
		if (actor.layer < other.layer) {
			return true;
		}
		if (actor.layer == other.layer && actor.posY < other.posY) {
			return true;
		}
		return false;
	}

	// 加载精灵
	static void addSprite(Actor actor) {
		if (listCount < 290) {
			sortedSprites[listCount] = actor;
			listCount++;
		}
	}

	// 更新精灵顺序,按id排序
	private static void sortFrom(int start) {
		// Exchange sort, O(n²); an id of -1 counts as larger than every real id, so -1 ids end up
		// last, which findById relies on.
		for (int i = start; i < listCount - 1; i++) {
			for (int j = i; j < listCount; j++) {
				if (sortedSprites[j].defId != -1 && (sortedSprites[i].defId > sortedSprites[j].defId || sortedSprites[i].defId == -1)) {
					Actor actor = sortedSprites[i];
					sortedSprites[i] = sortedSprites[j];
					sortedSprites[j] = actor;
				}
			}
		}
	}

	private static void compact() {
		if (needsCompact) {
			int k = 0;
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
		needsCompact = false;
	}

	private static int keyToMask(int key) {
		// Negative key codes are folded to their positive value, except -50, which stays negative
		// so it is not read as key 50 and maps to no bit, and -8, which has a case of its own.
		if (key < 0 && key != -50 && key != -8) {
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
				freeCamera = !freeCamera;
				// Turning freeCamera off resets the hero's velocity, state, layer and motion from
				// mapMetrics, and drops its shadow and carried actor.
				if (!freeCamera) {
					hero.velX = 0;
					hero.velY = 0;
					hero.state = 1;
					hero.setVelocity(0, -1);
					hero.layer = 20;
					Hero.motion[0] = 0;
					Hero.motion[1] = 0;
					Hero.motion[2] = mapMetrics[2];
					Hero.motion[3] = mapMetrics[3];
					hero.shadow = null;
					hero.carried = null;
					heldSprite = null;
				}
				cheatMessage = cheatNames[index];
				if (!freeCamera) {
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
				showTiles = !showTiles;
				cheatMessage = cheatNames[index];
				if (!showTiles) {
					cheatMessage += " disable";
				}
				messageTimer = 30;
				return;
			case 3:
				showWays = !showWays;
				cheatMessage = cheatNames[index];
				if (!showWays) {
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
				modeCompleted = true;
				unlockedCount = levelCodes.length;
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
				showLevelComplete();
				return;
			case 9:
				if (currentState != 17) {
					return;
				}
				cheatMessage = cheatNames[index];
				messageTimer = 30;
				showLevelFailed();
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
		if (isPressed(262144)) {
			if (cheatOpen) {
				applyCheat(0);
			}
		} else if (isPressed(524288)) {
			if (!cheatOpen) {
				cheatEntry = true;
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
		if (inputMask != 0) {
			comboBits = inputMask;
			comboTicks = 0;
		}
		comboTicks++;
		// heldFrames is reset to -1 when the held set changes, then raised each frame the previous
		// snapshot was non-empty.
		if (heldMask != heldKeys) {
			heldFrames = -1;
		}
		if (heldMask != 0) {
			heldFrames++;
		}
		heldMask = heldKeys;
		inputMask = pressedThisFrame & ~releasedKeys;
		heldKeys &= ~releasedKeys;
		pressedThisFrame = 0;
		releasedKeys = 0;
	}

	protected final void keyPressed(int key) {
		pressedThisFrame |= keyToMask(key);
		// Also set in heldMask so isHeld reports the key before the next updateInput.
		heldMask |= pressedThisFrame;
		heldKeys |= pressedThisFrame;
	}

	protected final void keyReleased(int key) {
		releasedKeys |= keyToMask(key);
		heldKeys &= ~releasedKeys;
	}

	public static boolean isHeld(int mask) {
		if ((heldMask & mask) != 0) {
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
		heldMask = inputMask;
	}

	public static void clearBits(int mask) {
		// heldKeys is left alone, so a key still down shows up in heldMask again at the next
		// updateInput.
		heldMask &= ~mask;
		inputMask &= ~mask;
	}

	public static void zeroRect(int[] rect) {
		rect[0] = 0;
		rect[2] = 0;
		rect[1] = 0;
		rect[3] = 0;
	}

	public static int toScreenX(int x) {
		return (x >> 8) - Animator.viewX(0) + 0;
	}

	public static int toScreenY(int y) {
		return (y >> 8) - Animator.viewY(0) + 0;
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	private static boolean inRange(int value, int a, int b) {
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

	public static boolean isTouching(Actor actor, Actor other) {
		if (actor == null || other == null) {
			return false;
		}
		if (actor.type != 2) {
			return false;
		}
		other.setAnim(0);
		return isTouchingRect(actor, other.bounds);
	}

	public static boolean isTouchingRect(Actor actor, int[] rect) {
		if (actor == null || rect == null) {
			return false;
		}
		if (actor.type != 2) {
			return false;
		}
		int x1 = actor.params[1] << 8;
		int y1 = actor.params[2] << 8;
		int x = actor.posX;
		int y = actor.posY;
		int w = rect[2] - rect[0];
		int h = rect[3] - rect[1];
		return segmentHitsBox(x1, y1, x, y, rect[0], rect[1], w, h);
	}

	private static boolean segmentHitsBox(int ax1, int ay1, int ax2, int ay2, int bx, int by, int bw, int bh) {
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

    // Octagonal approximation of the length of (dx, dy).
    private static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int small = dx > dy ? dy : dx;
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
    }

    public static int pixelDistance(int x1, int y1, int x2, int y2) {
        return approxDistance((x2 - x1) >> 8, (y2 - y1) >> 8);
    }

    public static int distanceBetween(Actor a1, Actor a2) {
        return pixelDistance(a1.posX, a1.posY, a2.posX, a2.posY);
    }

    public static int tileTypeAtPixel(int x, int y) {
        // Bounds come from mapMetrics[2] and [3] in pixels, and each tile is 15 pixels square.
        // Anything outside reads as type 2, the same as tileTypeAt.
        if (x < 0 || x >= mapMetrics[2] || y < 0 || y >= mapMetrics[3]) return 2;
        int tx = x / 15;
        int ty = y / 15;
        return tileTypes[tx + ty * mapMetrics[0]] + 1;
    }

    public static int tileTypeAt(int x, int y) {
        if (x < 0 || x >= mapMetrics[0] || y < 0 || y >= mapMetrics[1]) return 2;
        return tileTypes[x + y * mapMetrics[0]] + 1;
    }

    public static boolean setTileType(int x, int y, int type) {
        if (x < 0 || x >= mapMetrics[0] || y < 0 || y >= mapMetrics[1]) return false;
        tileTypes[x + y * mapMetrics[0]] = (byte) (type - 1);
        return true;
    }

    public static void queueTileReset(int tx, int ty) {
        if (pendingResetCount < 15) {
            pendingX[pendingResetCount] = tx;
            pendingY[pendingResetCount] = ty;
            pendingResetCount++;
        }
    }

    private static void flushTileResets() {
        for (int i = 0; i < pendingResetCount; i++) {
            if (pendingX[i] == -1 || pendingY[i] == -1) continue;
            setTileType(pendingX[i], pendingY[i], 0);
            pendingX[i] = -1;
            pendingY[i] = -1;
        }
        pendingResetCount = 0;
    }

    private static void updateTextPanel() {
        // panelText is the text being shown and panelLastText the last one to show. panelWait -1 means no
        // panel.
        if (panelText == -1 || panelLastText == -1 || panelWait == -1 || activeDialog == null) return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        sprites[4].setPalette(2);
        String msg = null;
        if (localizedText) msg = getString(panelText);
        else msg = texts[panelText];
        short[] rows = sprites[4].wrapText(msg, 156, 168);
        sprites[4].drawWrapped(graphics, msg, rows, 88, 104, 0, 100, 3);
        // panelWait 0 waits for a key press before each advance. A positive value counts down ticks
        // to 0 and then waits. Values below -1 advance one text per frame until panelLastText is passed.
        if (panelWait == 0) {
            if (isBlinkOn()) sprites[4].drawString(graphics, getText(38), 88, 188, 3);
            activeDialog.tick();
            if (isPressed(16416)) {
                if (panelText < panelLastText) {
                    panelText++;
                } else {
                    panelWait = -1;
                    panelLastText = -1;
                    panelText = -1;
                    activeDialog.close();
                    return;
                }
            }
        } else if (panelWait-- > 0) activeDialog.tick();
        else if (panelWait < 0) {
            if (panelText < panelLastText) {
                panelText++;
            } else {
                panelWait = -1;
                panelLastText = -1;
                panelText = -1;
                activeDialog.close();
            }
        }
    }

    private static void updateFade() {
        // fadeProgress runs from 0 to 16. Mode 1 counts down and switches itself off at 0. Mode 2 counts
        // up and then holds at 16 while staying in mode 2.
        switch (fadeMode) {
            case 1:
                if (--fadeProgress <= 0) {
                    fadeProgress = 0;
                    fadeMode = 0;
                }
                break;

            case 2:
                if (++fadeProgress >= 16) fadeProgress = 16;
                break;
        }
    }

    public static void startFadeIn() {
        fadeMode = 2;
        fadeProgress = 0;
    }

    public static void startFadeOut() {
        fadeMode = 1;
        fadeProgress = 16;
    }

    public static void startFlash(int frames) {
        flashFrames = frames;
    }

    private static void drawBorder() {
        if (borderDirty) {
            borderDirty = false;
            graphics.setColor(0xff0000);
            int top = 30;
            if (dialog != null) top = 90;
            int height = 208 - top;
            fillRect(graphics, 0, top, 3, height);
            fillRect(graphics, 0, top, 176, 3);
            fillRect(graphics, 0, 208 - 3, 176, 3);
            fillRect(graphics, 176 - 3, top, 3, height);
        }
    }

    public static void markBorderDirty() {
        borderDirty = true;
    }

    public static void setSpeedFactor(int factor) {
        if (factor <= 0) {
            slowFactor = 1;
            speedFactorOn = false;
        } else {
            slowFactor = factor;
            speedFactorOn = true;
        }
    }

    public static void resetSpeedFactor() {
        speedFactorOn = false;
        slowFactor = 1;
    }

    // Splits the packed animation blob into per-frame byte arrays; each frame
    // gets the offset of its command list appended as two little-endian bytes.
    private static void loadAnimData(byte[] src) {
        int pos = 0;
        pos++;
        short count;
        animData = new byte[count = src[0]][][];
        animOffsets = new short[count];
        for (int i = 0; i < count; i++) {
            animOffsets[i] = (short) ((src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8));
            pos += 2;
            byte frameCount = src[pos++];
            pos += 2;
            animData[i] = new byte[frameCount][];
            int[] commandOffsets = new int[frameCount];
            for (int j = 0; j < frameCount; j++) {
                int frameStart = pos;
                byte frameType = src[pos++];
                pos++;
                switch (frameType) {
                    case 2:
                        pos += 2;
                        break;

                    case 3:
                        pos += 2;
                        break;
                }
                short commandCount = (short) ((src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8));
                pos += 2;
                int commandStart = pos;
                for (int k = 0; k < commandCount; k++) {
                    pos += 2;
                    byte paramCount = src[pos++];
                    for (int t = 0; t < paramCount; t++) {
                        byte code;
                        if ((code = src[pos++]) >= 100) {
                            pos += paramSizeOf(code);
                        } else {
                            switch (code) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;

                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;

                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;

                                case 34:
                                case 35:
                                case 36:
                                    pos += ((code - 34) % 3 + 1);
                                    pos += (code - 34) % 3 + 1;
                                    pos += 2;
                                    break;

                                case 37:
                                case 38:
                                case 39:
                                    pos += ((code - 34) % 3 + 1);
                                    pos += (code - 34) % 3 + 1;
                                    break;
                            }
                        }
                    }
                }
                int frameLength = (pos - frameStart);
                animData[i][j] = new byte[frameLength + 2];
                commandOffsets[j] = (commandStart - frameStart);
                System.arraycopy(src, frameStart, animData[i][j], 0, frameLength);
                animData[i][j][frameLength] = (byte) (commandOffsets[j] & 255);
                animData[i][j][frameLength + 1] = (byte) (commandOffsets[j] >> 8 & 255);
            }
        }
    }

    private static void clearAnimData() {
        animData = null;
        animOffsets = null;
        activeDialog = null;
    }

    static int paramSizeOf(int code) {
        return paramSizes[(code - 100)];
    }

    public static void startSlideIn() {
        slideOffset = 0;
        slideSpeed = 4;
    }

    public static void startSlideOut() {
        slideOffset = 25;
        slideSpeed = -4;
    }

    private static void loadTexts(String textFile, int language) {
        openPack(textFile);
        BaseCanvas.selectEntry(language);
        texts = null;
        int textCount = BaseCanvas.readInt();
        texts = new String[textCount];
        int[] endOffsets = new int[textCount];
        for (int i = 0; i < textCount; i++) {
            endOffsets[i] = BaseCanvas.readInt();
        }
        int size;
        byte[] buffer;
        BaseCanvas.readBytes(buffer = new byte[size = endOffsets[textCount - 1]], 0, size);
        BaseCanvas.closePack();
        packName = "";
        try {
            for (int i = 0; i < textCount; i++) {
                if (i == 0) { 
                    texts[i] = new String(buffer, 0, endOffsets[i], "UTF-8"); continue;
                }
                texts[i] = new String(buffer, endOffsets[i - 1], endOffsets[i] - endOffsets[i - 1], "UTF-8");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawHud(Graphics g) {
        setClip(0, 0, 176, 208);
        if (hudSprite == null) {
            hudSprite = new Animator(images2[10], 0, 0);
        } else if (hudSprite.bitmap != images2[10]) hudSprite.setBitmap(images2[10]);
        hudSprite.play(1, -1);
        hudSprite.update(BaseCanvas.frameMillis);
        hudSprite.setPosition(88, 104);
        hudSprite.draw();
        if (levelSprite == null) {
            levelSprite = new Animator(images2[10], 0, 0);
        }
        byte rankAnim = 8;
        if (Hero.rank > 0 && Hero.rank < 10) rankAnim = 9;
        else if (Hero.rank >= 10) rankAnim = 10; 
        levelSprite.play(rankAnim, -1);
        levelSprite.update(BaseCanvas.frameMillis);
        levelSprite.setPosition(88, 104);
        levelSprite.draw();
        if (dialogBlocking || dialog != null && dialog.isDone() || getCameraMode() == 8) return;
        if (cameraX > leftLimit) {
            byte frameindex = 4;
            if (Hero.rank >= 10) frameindex = 13;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        if (cameraX < rightLimit + 0) {
            byte frameindex = 5;
            if (Hero.rank >= 10) frameindex = 14;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        if (cameraY > topLimit) {
            byte frameindex = 2;
            if (Hero.rank >= 10) frameindex = 11;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        if (cameraY < bottomLimit) {
            byte frameindex = 3;
            if (Hero.rank >= 10) frameindex = 12;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        if (hintTimer < 32) {
            if (hero.weapon != -1) {
                if (Hero.rank < 9) {
                    if (Hero.rank == 0) {
                        setColor(0);
                        fillRect(g, 0, 30 + 88 + 48, 176, 208 - (30 + 88 + 48));
                    }
                    return;
                }

                if (Hero.rank == 9) {
                    needsFullRedraw = true;
                }
            } else {
                needsFullRedraw = true;
            }

            if (needsFullRedraw || repaintAll) {
                int hintTextId = 230;
                if (hero.weapon != -1) hintTextId = 232;
                sprites[4].setPalette(0);
                if (hero.weapon == -1) {
                    images2[4].drawFrame(g, 71, 0, 44 + textWidth(getString(229)) + 10, 164, 0);
                    sprites[4].drawString(g, getString(229), 44, 168, 20);
                }
                String msg = getString(hintTextId);
                short[] rows = sprites[4].wrapText(msg, 150, 167 - 17 + 100);
                sprites[4].drawWrapped(g, getString(hintTextId), rows, 88, 167 + 16, 0, 4, 17);
                needsFullRedraw = false;
            }
        } else {
            hintTimer = 0;
        }
    }

    private static void drawStats() {
        if (renderer == null) {
            renderer = new Animator(images2[8], 0, 0);
        }
        setClip(0, 0, 176, 30);
        images2[8].drawFrame(graphics, 26, 0, 88, 111, 0);
        setClip(23 + 50 * hero.params[2] / hero.params[1], 6, 50, 10);
        images2[8].drawFrame(graphics, 25, 0, 88, 111, 0);
        setClip(0, 0, 176, 208);
    }

    private static boolean hasNoPendingRewards() {
        if (hero.params[9] == 0 && hero.params[10] == 0) return true;
        return false;
    }

    private void drawActionButtons() {
        setClip(0, 0, 176, 30);
        if (hasNotice) {
            images2[11].drawFrame(graphics, 1, 0, 88, 111, 0);
            hasNotice = false;
        }

        if (hero.mount != -1) {
            if (mapRenderer != null) {
                if (mapRenderer.isFinished()) {
                    mapRenderer = null;
                } else {
                    setColor(0);
                    images2[11].drawFrame(graphics, 1, 0, 88, 111, 0);
                    mapRenderer.setPosition(88, 111);
                    mapRenderer.update(BaseCanvas.frameMillis);
                    mapRenderer.draw();
                }
                buttonsDirty = true;
            }

            if (mapRenderer == null) {
                images2[8].drawFrame(graphics, Hero.portraitTable[5 + hero.mount * 7], 0, 88, 111, 0);

                if (hero.params[9] == 0 && hero.params[10] == 0 && isBlinkOn()) {
                    images2[8].drawFrame(graphics, 46, 0, 88, 111, 0);
                    hasNotice = true;
                }
                buttonsDirty = false;
            }
        }

        // With a mount and both counters at 0 the numbers blink with isBlinkOn. Otherwise they
        // are always drawn. A stats[10] of -1 draws frame 6 instead of a number.
        if (hero.mount == -1 || hero.params[9] != 0 || hero.params[10] != 0 || isBlinkOn()) {
            setColor(0);
            fillRect(graphics, 122, 11, 25, 9);
            drawNumber(graphics, hero.params[9], 123, 11);
            images2[8].drawFrame(graphics, 17, 0, 131, 11, 0);
            if (hero.params[10] == -1) {
                images2[8].drawFrame(graphics, 6, 0, 135, 11, 0);
            } else {
                drawNumber(graphics, hero.params[10], 135, 11);
            }
        }
        setClip(0, 0, 176, 208);
    }

    private void drawScoreLabel() {
        setClip(0, 0, 176, 30);
        images2[8].drawFrame(graphics, 4, 0, 12, 96, 0);
        setColor(0);
        fillRect(graphics, 99, 9, 0, 0);
        drawNumber(graphics, hero.params[11], 99, 9);
        setClip(0, 0, 176, 208);
    }

    private void drawHudBar(Graphics g) {
        setClip(0, 0, 176, 30);
        setColor(0x8f0000);
        fillRect(0, 0, 176, 30);
        images2[11].drawFrame(g, 1, 0, 88, 111, 0);
        images2[11].drawFrame(g, 2, 0, 88, 111, 0);
        images2[11].drawFrame(g, 0, 0, 88, 111, 0);
        images2[8].drawFrame(g, 45, 0, 88, 111, 0);
        drawStats();
        sprites[4].setPalette(0);
        drawScoreLabel();
        drawActionButtons();
        if (hero.activeItem != -1) {
            images2[8].drawFrame(g, 38, 0, 88, 111, 0);
        }
    }

    private static void initPopups() {
        popupIds = new int[10];
        popupActive = new int[10];
        popupY = new int[10];
        popupMaxY = new int[10];
        popupDelay = new int[10];
        popupLife = new int[10];
        for (int i = 0; i < 10; i += 1) {
            popupActive[i] = 1;
            popupIds[i] = -1;
            popupMaxY[i] = 100;
            popupDelay[i] = 5;
            popupLife[i] = 12;
            popupY[i] = 98;
        }
    }

    private static void updatePopups(Graphics g) {
        for (int i = 0; i < popupIds.length; i++) {
            if (popupIds[i] != -1) {
                images2[7].drawFrame(g, popupIds[i], 0, 125, popupY[i], 0);
                if (fadeProgress == 0 && dialog != null) {
                    dialog.needsRepaint = true;
                }
                sprites[4].setPalette(0);
                if (popupY[i] > 63 + images2[7].getFrameWidth(images2[7].frameIndex(popupIds[i], 0))) popupY[i] -= 6;
                else popupLife[i]--;
                if (popupLife[i] <= 0) {
                    popupIds[i] = -1;
                }
                continue;
            }
            popupY[i] = 98;
            popupLife[i] = 12;
            popupDelay[i] = 5;
            if (i == 9) popupActive[i] = 0;
            else popupActive[i] = 1;
        }
    }

    private static void updateMessage() {
        Bitmap s = images2[8];
        // messageStage 0 builds the overlay and falls into drawing, 1 draws until the animation ends, and
        // -1 or any other value does nothing.
        switch (messageStage) {
            case 0:
                messageAnimator = new Animator(s, 0, 0);
                messageAnimator.play(32, 2);
                sprites[5].prepareText(messageText);
                messageAnimator.setPosition(5, 40);
                messageStage = 1;
                // fall through to draw the first frame

            case 1:
                if (!messageAnimator.isFinished()) {
                    messageAnimator.update(BaseCanvas.frameMillis);
                    messageAnimator.draw();
                    sprites[5].drawString(graphics, messageText, 25, 40, 6);
                } else {
                    messageStage = -1;
                }
                break;
        }
    }

    private static void drawNumber(Graphics g, int n, int x, int y) {
        if (n < 0) n = 0;
        Bitmap s = images2[8];
        int result = 0;
        if (n >= 1000) {
            result = n / 1000;
            s.drawFrame(g, 7 + result, 0, x, y, 0);
            x += 4;
            n %= 1000;
        }
        if (n >= 100 || result > 0) {
            result = n / 100;
            s.drawFrame(g, 7 + result, 0, x, y, 0);
            x += 4;
            n %= 100;
        }
        result = n / 10;
        s.drawFrame(g, 7 + result, 0, x, y, 0);
        x += 4;
        result = n % 10;
        s.drawFrame(g, 7 + result, 0, x, y, 0);
    }

    public static void drawProgressBar(int x, int y, int maxHP, int hp) {
        setColor(0xff);
        fillRect(x - 25, y, 51 * hp / maxHP, 6);
        setColor(0xffffff);
        drawRect(x - 25, y, 51, 6);
    }

    public static void showLevelComplete() {
        stopSounds();
        requestState(19);
    }

    public static void showLevelFailed() {
        stopSounds();
        if (hero.pendingReset) hero.refresh();
        if (failChoice < 0 || failChoice >= 2) failChoice = 0;
        requestState(20);
    }

    private void stepLevelComplete(int id) throws Exception {
        int i;

        if (id == 0) {
            clearSoftkeys();
            releaseAll();
            levelStars = getRank(currentIndex);
            // currentIndex and unlockedCount are advanced only long enough for
            // writeSaveData(2) to store the next level. Both are restored right after.
            int num = currentIndex, temp = unlockedCount;
            for (i = 0; i < unlockOrder.length - 1; i += 1) {
                if (currentIndex == unlockOrder[i]) {
                    currentIndex = unlockOrder[i + 1];
                    break;
                }
            }
            if (currentIndex >= unlockedCount) {
                unlockedCount = currentIndex + 1;
                if (unlockedCount > levelCodes.length) unlockedCount = levelCodes.length;
            }
            // Passing the last code in play mode 1 sets stageCleared once. modeCompleted blocks a
            // repeat.
            if (currentIndex >= levelCodes.length && playMode == 1 && !modeCompleted) {
                modeCompleted = true;
                stageCleared = true;
            } else {
                stageCleared = false;
            }
            writeSaveData(2);
            resumeLevel = currentIndex;
            unlockedCount = temp;
            currentIndex = num;
            playSound(4);
        }

        // stateTicks * 4 > 255 means stateTicks has reached 64.
        if (id == 1 && stateTicks * 4 > 255) {
            requestState(21);
        }

        if (id == 2) {
            fillRect(graphics, 0, 0, 176, 208);
            int key = (currentIndex == levelCodes.length - 1 ? 313 : 308);
            String text = getString(key);
            text = sprites[5].fitText(text, 116);
            sprites[5].drawString(graphics, text, 88, 104, 3);
        }
    }

  private static void updateHintScreen(int phase) throws Exception {
    if (phase == 0) {
      setSoftkeys(-1, -1, false);
      hintCounter = 0;
      revealCount = 0;
      hintIndex = BaseCanvas.randomInt(0, 20);
      playSound(5);
      Actor.paused = false;
    }
    if (phase == 1) {
      setSoftkeys(7, 6, false);
      if (isPressed(81952)) {
        stopMenuMusic();
        playSound(15);
        if (!hasSavedLevel()) {
          newGame = true;
        }
        prepareLevel(false);
        requestState(17);
      } else if (isPressed(32768)) {
        playSound(14);
        loadMode = 2;
        deferredState = 6;
        requestState(4);
      }
    }
    if (phase == 2) {
      BaseCanvas.setClip(0, 0, 176, 208);
      BaseCanvas.graphics.setColor(0);
      BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 176, 208);
      currentText = getString(207 + hintIndex);
      revealCount++;
      if (revealCount < currentText.length()) {
        // reveal the hint one word at a time
        while (revealCount < currentText.length() && currentText.charAt(revealCount) != ' '
            && currentText.charAt(revealCount) != ',' && currentText.charAt(revealCount) != '.'
            && currentText.charAt(revealCount) != '-') {
          revealCount++;
        }
        currentText = currentText.substring(0, revealCount);
        textWidths = sprites[5].wrapText(currentText, 156, 0);
        sprites[5].drawWrapped(BaseCanvas.graphics, currentText, textWidths, 88, 65, 0, 100, 3);
      } else {
        revealCount = currentText.length();
        textWidths = sprites[5].wrapText(currentText, 156, 0);
        sprites[5].drawWrapped(BaseCanvas.graphics, currentText, textWidths, 88, 65, 0, 100, 3);
        currentText = getString(286);
        textWidths = sprites[5].wrapText(currentText, 156, 0);
        sprites[5].drawWrapped(BaseCanvas.graphics, currentText, textWidths, 88, 136, 0, 100, 3);
      }
      sprites[5].setPalette(0);
      BaseCanvas.graphics.setColor(0);
      BaseCanvas.fillRect(BaseCanvas.graphics, 0, 193, 176, 15);
    }
  }

  private static int getRank(int level) {
    if (levelStats[0] / 1000 <= rankLimits[1][0][level] && levelStats[1] >= rankLimits[1][1][level]
        && levelStats[2] <= rankLimits[1][2][level] && levelStats[3] >= rankLimits[1][3][level]) {
      if (levelStats[0] / 1000 <= rankLimits[0][0][level] && levelStats[1] >= rankLimits[0][1][level]
          && levelStats[2] <= rankLimits[0][2][level] && levelStats[3] >= rankLimits[0][3][level]) {
        return 0;
      }
      return 1;
    }
    return 2;
  }

  private static void updateResultScreen(int phase) {
    if (phase == 0) {
      int nextLevel = currentIndex;
      // unlockOrder maps the current level to the next one. A level that is not found, or is the
      // last entry, keeps its own number.
      for (int i = 0; i < unlockOrder.length - 1; i++) {
        if (nextLevel == unlockOrder[i]) {
          nextLevel = unlockOrder[i + 1];
          break;
        }
      }
      if (nextLevel >= levelCodes.length) {
        setSoftkeys(-1, 0, false);
      } else {
        setSoftkeys(2, 0, false);
      }
      clearInput();
      BaseCanvas.randomInt(0, 20);
      revealCount = 0;
      if (sprites[12] == null || sprites[13] == null) {
        BaseCanvas.openPack("/6");
        if (sprites[13] == null) {
          sprites[13] = loadSprite(7, 1, true, true);
        }
        BaseCanvas.closePack();
        packName = "";
      }
      resultReady = false;
      currentText = getString(46 + currentIndex);
      if (resultValues == null) {
        resultValues = new int[4];
      }
      for (int i = 0; i < resultValues.length; i++) {
        resultValues[i] = 0;
      }
      resultAnimator = new Animator(sprites[13], 0, -100);
      resultAnimator.play(levelStars, -1);
      needsFullRedraw = true;
    }
    if (phase == 1) {
      if (currentIndex >= levelCodes.length - 1) {
        skipPressed = false;
      } else {
        skipPressed = isPressed(32768);
      }
      if (resultReady && (isPressed(65536) || skipPressed)) {
        for (int i = 0; i < unlockOrder.length - 1; i++) {
          if (currentIndex == unlockOrder[i]) {
            currentIndex = unlockOrder[i + 1];
            break;
          }
        }
        levelUnlocked[currentIndex] = true;
        // unlockedCount never exceeds levelCodes.length.
        if (currentIndex >= unlockedCount) {
          unlockedCount = currentIndex + 1;
          if (unlockedCount > levelCodes.length) {
            unlockedCount = levelCodes.length;
          }
        }
        // Past the last level, currentIndex is pinned to the last index, and state 23 or a
        // transition to state 6 follows.
        if (currentIndex >= levelCodes.length) {
          currentIndex = levelCodes.length - 1;
          finishAllLevels();
          if (playMode == 1 && !modeCompleted) {
            modeCompleted = true;
          }
          if (Campaign.hasEnding()) {
            requestState(23);
          } else {
            loadMode = 2;
            deferredState = 6;
            requestState(4);
          }
        } else {
          if (isPressed(32768)) {
            playSound(14);
            loadMode = 2;
            deferredState = 6;
            requestState(4);
          }
          if (isPressed(65536)) {
            playSound(15);
            deferredState = 17;
            loadMode = 1;
            requestState(4);
          }
        }
      }
    }
    if (phase == 2) {
      String endingText = getString(311);
      String fittedText = sprites[5].fitText(endingText, 116);
      if (currentIndex >= levelCodes.length - 1 && playMode == 1 && stageCleared) {
        sprites[5].drawString(BaseCanvas.graphics, fittedText, 88, InputListener.BOTTOM_TEXT_Y, 3);
      }
      if (needsFullRedraw || BaseCanvas.repaintAll) {
        sprites[5].setPalette(0);
        BaseCanvas.fillGradient(0, 0, 176, 208, 2772087, 6454678, 32);
        sprites[5].setPalette(0);
        sprites[5].drawString(BaseCanvas.graphics, currentText, 14, 26, 36);
        resultReady = true;
        for (int row = 0; row < resultValues.length; row++) {
          int labelId = 300 + row;
          if (labelId == 302 && row == 2 && levelStats[row] <= 1) {
            labelId = 310;
          }
          sprites[5].drawString(BaseCanvas.graphics, getString(labelId), 14, 58 + row * 13, 0);
          if (row == 0) {
            sprites[5].drawString(BaseCanvas.graphics, formatTime(levelStats[row] / 1000), 146,
                58 + row * 13, 24);
          } else {
            sprites[5].drawString(BaseCanvas.graphics,
                new StringBuffer().append(levelStats[row]).append("").toString(), 146, 58 + row * 13, 24);
          }
        }
        if (resultReady) {
          resultReady = false;
          resultAnimator.setPosition(88, 136);
          resultReady = true;
          resultAnimator.update(BaseCanvas.frameMillis);
          resultAnimator.draw();
        }
        needsFullRedraw = false;
      }
    }
    if (phase == 3) {
      for (int i = 0; i < resultValues.length; i++) {
        resultValues[i] = levelStats[i] = 0;
      }
      resultAnimator = null;
      if (sprites[13] != null) {
        sprites[13] = null;
      }
    }
  }

  private static void createSaveData() {
    if (saveBuffer != null) {
      saveBuffer = null;
    }
    saveBuffer = new byte[4686];
    for (int i = 0; i < saveBuffer.length; i++) {
      saveBuffer[i] = -1;
    }
  }

  public static void saveLevelState() {
    if (saveBuffer != null && saveBuffer.length == 4686) {
      for (int i = 0; i < saveBuffer.length; i++) {
        saveBuffer[i] = -1;
      }
    } else {
      createSaveData();
    }
    // header: view position, actor count and the hero's state
    BaseCanvas.writeShort(saveBuffer, 0, (short) cameraX);
    BaseCanvas.writeShort(saveBuffer, 2, (short) cameraY);
    BaseCanvas.writeShort(saveBuffer, 4, (short) listCount);
    BaseCanvas.writeShort(saveBuffer, 6, (short) hero.defId);
    BaseCanvas.writeShort(saveBuffer, 8, (short) (hero.posX >> 8));
    BaseCanvas.writeShort(saveBuffer, 10, (short) (hero.posY >> 8));
    if (hero.animator != null) {
      BaseCanvas.writeShort(saveBuffer, 14, (short) hero.state);
      BaseCanvas.writeShort(saveBuffer, 12, (short) hero.animator.animationId);
    } else {
      BaseCanvas.writeShort(saveBuffer, 14, (short) 1);
      BaseCanvas.writeShort(saveBuffer, 12, (short) 0);
    }
    BaseCanvas.writeInt(saveBuffer, 16, hero.flags);
    BaseCanvas.writeShort(saveBuffer, 20, (short) hero.animFrame);
    BaseCanvas.writeShort(saveBuffer, 22, (short) hero.health);
    BaseCanvas.writeShort(saveBuffer, 24, (short) hero.params[9]);
    BaseCanvas.writeShort(saveBuffer, 26, (short) hero.params[10]);
    BaseCanvas.writeShort(saveBuffer, 28, (short) hero.params[11]);
    BaseCanvas.writeShort(saveBuffer, 30, (short) hero.params[16]);
    BaseCanvas.writeShort(saveBuffer, 32, (short) hero.params[17]);
    BaseCanvas.writeShort(saveBuffer, 34, (short) hero.params[18]);
    BaseCanvas.writeShort(saveBuffer, 36, (short) hero.points);
    // one 16-byte record per actor, starting at offset 46
    int firstEmpty = listCount;
    // Records are packed by actor index. Once an actor of type 0 is seen, every later record moves
    // back one 16-byte slot into the gap that actor leaves, and the shift is never more than one
    // slot. With listCount 5 and actor 2 of type 0, actors 3 and 4 land at 78 and 94 instead of
    // 94 and 110.
    for (int i = 0; i < listCount; i++) {
      int offset = 46 + i * 16;
      if (i > firstEmpty) {
        offset -= 16;
      }
      if (sortedSprites[i] != null && sortedSprites[i].type == 0) {
        firstEmpty = i;
      }
      if (sortedSprites[i] != null && sortedSprites[i].defId != -1 && (sortedSprites[i].flags & 0x8000) == 0 && sortedSprites[i].type != 0) {
        BaseCanvas.writeShort(saveBuffer, offset + 0, (short) sortedSprites[i].defId);
        if (sortedSprites[i].type == 1 && sortedSprites[i].state == 10) {
          sortedSprites[i].state = 0;
        }
        int savedX = sortedSprites[i].posX >> 8;
        int savedY = sortedSprites[i].posY >> 8;
        BaseCanvas.writeShort(saveBuffer, offset + 2, (short) savedX);
        BaseCanvas.writeShort(saveBuffer, offset + 4, (short) savedY);
        BaseCanvas.writeShort(saveBuffer, offset + 6, (short) sortedSprites[i].getAnimationId());
        BaseCanvas.writeShort(saveBuffer, offset + 8, (short) sortedSprites[i].state);
        BaseCanvas.writeInt(saveBuffer, offset + 10, sortedSprites[i].flags);
        BaseCanvas.writeShort(saveBuffer, offset + 14, (short) sortedSprites[i].animFrame);
      }
    }
  }

  private static boolean hasSavedLevel() {
    if (saveBuffer != null && saveBuffer.length == 4686) {
      short savedCount = BaseCanvas.readShort(saveBuffer, 4);
      if (savedCount <= 0) {
        return false;
      }
      return true;
    }
    return false;
  }

  private static void loadLevelState() {
    if (!hasSavedLevel()) {
      return;
    }
    if (actorData == null) {
      return;
    }
    cameraX = BaseCanvas.readShort(saveBuffer, 0);
    cameraY = BaseCanvas.readShort(saveBuffer, 2);
    short savedCount = BaseCanvas.readShort(saveBuffer, 4);
    int pos = 0;
    while (pos < actorData.length) {
      int paramCount = actorData[pos++] & 0xff;
      short[] params = new short[paramCount];
      for (int k = 0; k < paramCount; k++) {
        params[k] = (short) (actorData[pos] & 0xff | (actorData[pos + 1] & 0xff) << 8);
        pos += 2;
      }
      short defId = params[1];
      if (defId == BaseCanvas.readShort(saveBuffer, 6)) {
        Actor actor = Actor.create(params[0], params);
        hero = (Hero) actor;
        Hero.motion[0] = 0;
        Hero.motion[1] = 0;
        Hero.motion[2] = mapMetrics[2];
        Hero.motion[3] = mapMetrics[3];
        hero.params[9] = BaseCanvas.readShort(saveBuffer, 24);
        hero.params[10] = BaseCanvas.readShort(saveBuffer, 26);
        hero.params[11] = BaseCanvas.readShort(saveBuffer, 28);
        hero.health = BaseCanvas.readShort(saveBuffer, 22);
        hero.params[16] = BaseCanvas.readShort(saveBuffer, 30);
        hero.params[17] = BaseCanvas.readShort(saveBuffer, 32);
        hero.params[18] = BaseCanvas.readShort(saveBuffer, 34);
        hero.points = BaseCanvas.readShort(saveBuffer, 36);
        actor.posX = BaseCanvas.readShort(saveBuffer, 8) << 8;
        actor.posY = BaseCanvas.readShort(saveBuffer, 10) << 8;
        actor.state = BaseCanvas.readShort(saveBuffer, 14);
        actor.flags = BaseCanvas.readInt(saveBuffer, 16);
        short frame = BaseCanvas.readShort(saveBuffer, 20);
        short animation = BaseCanvas.readShort(saveBuffer, 12);
        if (actor.type >= 0 && actor.type < 100 && !Actor.isAnimationFixed(actor.type)) {
          actor.setAnimation(animation, frame);
        }
      }
      for (int slot = 0; slot < savedCount; slot++) {
        int offset = 46 + slot * 16;
        if (defId == BaseCanvas.readShort(saveBuffer, offset + 0)) {
          Actor actor = Actor.create(params[0], params);
          if (actor.type == 0) {
            break;
          }
          if (actor.type == 8) {
            if (actor.params[0] == 0) {
              checkpoint = (Actor2) actor;
              checkpoint.flags |= 4;
            } else if (actor.params[9] != -1) {
              actor.script = null;
              actor.script = new Dialog();
              int routeIndex = Dialog.findIndex(actor.params[9]);
              actor.script.start(routeIndex);
              actor.script.update();
              break;
            }
          }
          actor.posX = BaseCanvas.readShort(saveBuffer, offset + 2) << 8;
          actor.posY = BaseCanvas.readShort(saveBuffer, offset + 4) << 8;
          actor.state = BaseCanvas.readShort(saveBuffer, offset + 8);
          actor.flags = BaseCanvas.readInt(saveBuffer, offset + 10);
          if (actor.type == 8 && actor.params[0] == 0) {
            checkpoint = (Actor2) actor;
            if (checkpoint.state == 4) {
              checkpoint.state = 0;
            }
          }
          short frame = BaseCanvas.readShort(saveBuffer, offset + 14);
          short animation = BaseCanvas.readShort(saveBuffer, offset + 6);
          if (actor.type != 30 && actor.type >= 0 && actor.type < 100 && !Actor.isAnimationFixed(actor.type)) {
            actor.setAnimation(animation, frame);
          }
          break;
        }
      }
    }
    sortFrom(0);
    setCameraMode(0);
  }

  public static boolean isTrialVersion() {
    return false;
  }

  private static void drawListedActors(Graphics graphics) {
    for (int i = 0; i < frontCount; i++) {
      visibleSprites[i].draw(graphics);
    }
  }

  private static void drawBlackout(Graphics graphics) {
    if (fadeLevel > 0) {
      BaseCanvas.fillRect(graphics, 0, 0, 176, 208);
    }
  }

  private static void drawWaitScreen() {
    if (dialog == null) {
      drawSpinner(0);
    }
    if (needsRedraw || needsFullRedraw || BaseCanvas.repaintAll) {
      BaseCanvas.setClip(0, 0, 176, 208);
      drawWaitText();
      needsRedraw = false;
    }
  }

  // width of all characters but the last one
  private static int textWidth(String text) {
    int width = 0;
    for (int i = 0; i < text.length() - 1; i++) {
      width += sprites[4].charWidth(text.charAt(i));
    }
    return width;
  }

  private static void drawWaitText() {
    BaseCanvas.setColor(0);
    BaseCanvas.fillRect(BaseCanvas.graphics, 0, 166, 176, 42);
    if (!dialogBlocking && (dialog == null || dialog != null && !dialog.isVisible()) && getCameraMode() != 8) {
      BaseCanvas.setColor(0);
      BaseCanvas.fillRect(BaseCanvas.graphics, 0, 30, 176, 20);
      sprites[4].drawWrapped(BaseCanvas.graphics, getString(232), sprites[4].wrapText(getString(232), 200, 250),
          88, 34, 0, 4, 17);
      images2[4].drawFrame(BaseCanvas.graphics, 70, 0, 44 + textWidth(getString(229)) + 10 - 0, 164, 0);
      sprites[4].setPalette(0);
      sprites[4].drawString(BaseCanvas.graphics, getString(229), 44, 168, 20);
      sprites[4].drawWrapped(BaseCanvas.graphics, getString(231), sprites[4].wrapText(getString(231), 150, 200),
          86, 183, 0, 4, 17);
      return;
    }
    hintTimer = 0;
  }

  private static void drawSpinner(int animation) {
    if (images2[10] != null) {
      if (BaseCanvas.frameCount % 3 == 0) {
        spinnerFrame++;
      }
      int frames = images2[10].getFrameCount(animation);
      if (spinnerFrame >= frames) {
        spinnerFrame = 0;
      }
      images2[10].drawFrame(BaseCanvas.graphics, animation, spinnerFrame, 88, 104, 0);
    }
  }

  private static boolean isBasicLevel() {
    if (currentIndex != 0 && currentIndex != 1 && currentIndex != 4 && currentIndex != 5) {
      return false;
    }
    return true;
  }

  static boolean isFourthLevel() {
    if (currentIndex == 3) {
      return true;
    }
    return false;
  }

  private static boolean isThrottledSound(int soundId) {
    if (soundId > 5) {
      return true;
    }
    return false;
  }

  private static void loadSounds() {
    BaseCanvas.openPack("/3");
    packName = "/3";
    for (int i = 0; i < 34; i++) {
      try {
        soundStreams[i] = new ByteArrayInputStream(BaseCanvas.readData(i));
        soundFormats[i] = BaseCanvas.entryType;
        if (soundFormats[i] < 0 || soundFormats[i] > 2) {
          soundFormats[i] = -1;
        }
        soundPlayers[i] = Manager.createPlayer(soundStreams[i], soundMimeTypes[soundFormats[i]]);
      } catch (Exception e) {}
    }
    BaseCanvas.closePack();
  }

  private static void loadSound(int soundId) {
    if (soundId < 0) {
      return;
    }
    if (soundStreams[soundId] == null) {
      BaseCanvas.openPack("/3");
      packName = "/3";
      soundStreams[soundId] = new ByteArrayInputStream(BaseCanvas.readData(soundId));
      try {
        soundPlayers[soundId] = Manager.createPlayer(soundStreams[soundId], soundMimeTypes[soundFormats[soundId]]);
      } catch (Exception e) {}
      BaseCanvas.closePack();
    }
  }

  private static void startSound(int soundId, int mode) {
    System.out.println("DATA.SOUND_MAX = 34");
    if (soundId >= 0 && soundId < 34 && soundOn) {
      if (isSoundPlaying()) {
        if (lastSoundId == soundId) {
          if (!isThrottledSound(soundId)) {
            return;
          }
          if (System.currentTimeMillis() - lastSoundTime < soundRepeatDelay) {
            return;
          }
        } else if (soundPriority[soundId] > soundPriority[lastSoundId]) {
          return;
        }
      }
      stopSound();
      try {
        soundPlayers[soundId].start();
        currentSoundId = soundId;
        if (isThrottledSound(soundId)) {
          lastSoundTime = System.currentTimeMillis();
        }
        lastSoundId = soundId;
        return;
      } catch (Exception e) {
        return;
      }
    }
  }

  private static void stopSound() {
    if (currentSoundId < 0) {
      return;
    }
    if (soundPlayers[currentSoundId] == null) {
      return;
    }
    try {
      soundPlayers[currentSoundId].stop();
    } catch (Exception e) {}
    lastSoundId = -1;
  }

  private static void stopAllSounds() {
    stopSound();
  }

  // 400 is Player.STARTED
  private static boolean isSoundPlaying() {
    if (currentSoundId < 0) {
      return false;
    }
    if (soundPlayers[currentSoundId] != null && soundPlayers[currentSoundId].getState() == 400) {
      return true;
    }
    return false;
  }

  private static void queueSound(int soundId, int mode) {
    startSound(soundId, mode);
  }

  public static void playSound(int soundId) {
    queueSound(soundId, 1);
  }

  public static void stopSounds() {
    stopSound();
  }

  private static void stopMenuMusic() {
    stopSound();
  }

  private static void stopLevelSound() {
    stopSound();
  }

  private static void playImpactSound(int kind) {
    switch (kind) {
      case 0:
      case 1:
      case 3:
        if (kind == 0 && hero.params[16] == 2) {
          playSound(6);
          return;
        }
        playSound(30);
        break;
      default:
        break;
    }
  }

  public static void showMessage(int stringId) {
    if (stringId < 0) {
      clearMessage();
      return;
    }
    pendingTextTimer = 100;
    pendingText = getString(stringId);
  }

  private static void drawMessage(Graphics graphics) {
    if (pendingText == null) {
      return;
    }
    pendingTextTimer -= 3;
    if (pendingTextTimer <= 0) {
      clearMessage();
    }
    sprites[4].setPalette(0);
    sprites[4].drawString(graphics, pendingText, 7, 142, 20);
  }

  private static void clearMessage() {
    pendingText = null;
  }

  private static void drawFlash(int color) {
    if (!isFlashActive()) {
      return;
    }
    if (color == 0) {
      // translucent red (ARGB 0x44FF0000)
      color = 1157562368;
    }
    BaseCanvas.setAlphaColor(color);
    BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 176, 208);
  }

  private static void resetLevelStats() {
    for (int i = 0; i < levelStats.length; i++) {
      levelStats[i] = 0;
    }
  }

  private static String formatTime(int seconds) {
    if (levelStats == null) {
      return null;
    }
    int minutes = (seconds - seconds / 60 / 60 * 3600) / 60;
    int secs = seconds % 60;
    String secText = new StringBuffer().append("").append(secs).toString();
    if (secs < 10) {
      secText = new StringBuffer().append("0").append(secText).toString();
    }
    return new StringBuffer().append(minutes).append(":").append(secText).toString();
  }

  private static int indexOfTag(String name) {
    if (name == "") {
      return -1;
    }
    for (int i = 0; i < tagNames.length; i++) {
      if (tagNames[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }

  private static boolean hasTag(int id, String name) {
    if (name == "") {
      return false;
    }
    for (int i = 0; i < tagPairs.length; i++) {
      if (tagPairs[i][0] == id && tagPairs[i][1] == indexOfTag(name)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isListed(int id) {
    for (int i = 0; i < listedIds.length; i++) {
      if (id == listedIds[i]) {
        return true;
      }
    }
    return false;
  }

  private static void saveClip() {
    clipX = BaseCanvas.getClipX();
    clipY = BaseCanvas.getClipY();
    clipWidth = BaseCanvas.getClipWidth();
    clipHeight = BaseCanvas.getClipHeight();
  }

  private static void restoreClip() {
    BaseCanvas.setClip(BaseCanvas.graphics, clipX, clipY, clipWidth, clipHeight);
  }

	/**
	 * Keys still held when the state changes do not act in the next state.
	 */
	private static void beforeStateChange() {
		clearInput();
	}

	/**
	 * One counter drives every blink: 8 frames shown, 8 frames hidden.
	 */
	private static void updateBlink() {
		blinkTimer++;
	}

	private static boolean isBlinkOn() {
		return (blinkTimer & 8) == 0;
	}

	/**
	 * True on the frames where the blink turns on or off.
	 */
	private static boolean isBlinkEdge() {
		return (blinkTimer & 7) == 0;
	}

	private static void createOffscreenBuffer() {
		if (offscreenImage == null) {
			offscreenImage = Image.createImage(176, 208);
			offscreenGraphics = offscreenImage.getGraphics();
		}
	}

	/**
	 * Until endOffscreen, everything is drawn into the offscreen buffer, which drawOffscreen then
	 * copies to the screen within the current clip.
	 */
	private static void beginOffscreen() {
		savedGraphics = BaseCanvas.graphics;
		BaseCanvas.graphics = offscreenGraphics;
	}

	private static void endOffscreen() {
		BaseCanvas.graphics = savedGraphics;
	}

	private static void drawOffscreen() {
		BaseCanvas.graphics.drawImage(offscreenImage, 0, 0, 20);
	}

	private static void unloadBackground() {
		offscreenImage = null;
		offscreenGraphics = null;
	}

	/**
	 * The message box. The buffered pass draws the panel and its text, the final pass the yes and
	 * no answers of a question, with the chosen one (0 yes, 1 no) highlighted.
	 */
	private static void drawEntryPanel(int x, int y, int lines, int choice, boolean finalPass, String text) {
		int width = 176 - 2 * x;
		int height = lines * sprites[5].height + 16;
		if (messageType == 1) {
			height += sprites[5].height + 8;
		}
		if (!finalPass) {
			BaseCanvas.setColor(0);
			BaseCanvas.fillRect(x, y, width, height);
			BaseCanvas.setColor(0xFFFFFF);
			BaseCanvas.drawRect(x, y, width - 1, height - 1);
			sprites[5].setPalette(0);
			sprites[5].drawWrapped(graphics, text, sprites[5].wrapText(text, width - 8, 0), 88, y + 8, 0, lines, 17);
		} else if (messageType == 1) {
			for (int i = 0; i < 2; i++) {
				sprites[5].setPalette(choice == i ? 3 : 0);
				sprites[5].drawString(graphics, getText(34 + i).toUpperCase(), 58 + i * 60, y + height - sprites[5].height - 8, 17);
			}
		}
	}

	/**
	 * Remembers the box height for lines of text; the main menu places its box by it.
	 */
	private static void setBoxSize(int lines) {
		boxSize = 20 + lines;
	}

	/**
	 * Keeps the cursor on one of the count entries, with its row in view.
	 */
	private static void setScrollPosition(int count) {
		if (menuCursor >= count) {
			menuCursor = count - 1;
		}
		if (menuCursor < menuScroll) {
			menuScroll = menuCursor;
		}
	}

	private static void setOffsets(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	private static void setPanFrames(int frames) {
		panFrames = frames;
	}

	/**
	 * The frame pieces of itemFrames, right and left, above and below the list of the main menu.
	 */
	private static void drawMenuExtras() {
		for (int i = 0; i < itemFrames.length; i++) {
			int y = 65 + i * (menuRows + 1) * 25;
			sprites[9].drawFrame(graphics, itemFrames[i][0], 176, y, 0);
			sprites[9].drawFrame(graphics, itemFrames[i][1], 0, y, 0);
		}
	}

	private static int firstLevelOfWorld(int world) {
		return levelCells[world][0];
	}

	private static boolean isFlashActive() {
		return flashFrames > 0;
	}

	/**
	 * Returns 1 when the segment from x1,y1 to x2,y2 meets the box at bx,by of bw by bh, else 0.
	 * The segment's range 0..1 (in 16-bit fixed point) is clipped by each side of the box in turn.
	 */
	private static int lineIntersectsRect(int x1, int y1, int x2, int y2, int bx, int by, int bw, int bh) {
		long lo = 0;
		long hi = 65536;
		int[] p = {x1 - x2, x2 - x1, y1 - y2, y2 - y1};
		int[] q = {x1 - bx, bx + bw - x1, y1 - by, by + bh - y1};
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0) {
					return 0;
				}
			} else {
				long t = ((long) q[i] << 16) / p[i];
				if (p[i] < 0 && t > lo) {
					lo = t;
				} else if (p[i] > 0 && t < hi) {
					hi = t;
				}
				if (lo > hi) {
					return 0;
				}
			}
		}
		return 1;
	}

	/**
	 * Starts the loaded level again: from the level snapshot, or from its start when newGame is set.
	 */
	private static void prepareLevel(boolean clearAll) {
		clearSpritesAndPool();
		reset(clearAll);
		activeDialog = null;
		clearEffects();
		if (newGame) {
			spawnActors(actorData);
			sortFrom(0);
			setupCamera();
		} else {
			loadLevelState();
		}
		newGame = false;
		setupHud();
	}

	/**
	 * Past the last level the progress, with the completed flag, is saved.
	 */
	private static void finishAllLevels() {
		writeSaveData(2);
	}

	/**
	 * The camera snaps to the hero at its next update, with no lock, offset or target left over.
	 */
	private static void setupCamera() {
		setCameraMode(0);
		zeroRect(axisLocks);
		setOffsets(0, 0);
		cameraTarget = null;
	}

	/**
	 * A level starts with its statistics cleared, and opens from a black screen; the HUD is drawn in
	 * full once the fade has ended.
	 */
	private static void setupHud() {
		resetLevelStats();
		startFadeOut();
	}

	/**
	 * Drops the popups, the message overlay, the banner and the text panel of the level left.
	 */
	private static void clearEffects() {
		initPopups();
		messageStage = -1;
		panelWait = -1;
		clearMessage();
	}

	/**
	 * Back from a level, the given menu starts again at its first entry.
	 */
	private static void clearMenuSelection(int menu) {
		menuSelections[menu] = 0;
	}

	private static void clearPopup(int slot) {
		popupIds[slot] = -1;
	}

	/**
	 * A skipped script leaves no text panel or dialog box behind.
	 */
	private static void onDialogSkipped() {
		panelWait = -1;
		panelLastText = -1;
		panelText = -1;
		if (dialog != null) {
			dialog.hide();
			dialog = null;
		}
	}

	/**
	 * Paints a menu screen in full when a redraw is due: backdrop, title (0 for none) and entries,
	 * or the open message box.
	 */
	private static void drawMenuScreen(int title) {
		if (!needsFullRedraw && !BaseCanvas.repaintAll) {
			return;
		}
		drawBackdrop();
		if (messageOpen) {
			drawEntryPanel(24, 45, messageLines, messageChoice == 1 ? 0 : 1, false, currentText);
			drawEntryPanel(24, 45, messageLines, messageChoice == 1 ? 0 : 1, true, currentText);
		} else {
			if (title != 0) {
				sprites[5].setPalette(0);
				sprites[5].drawString(graphics, getText(title).toUpperCase(), 88, 10, 3);
			}
			drawMenu(171, 90, true);
			forceRedraw = false;
			drawMenu(171, 90, false);
		}
		needsFullRedraw = false;
	}

	/**
	 * The title and its sound question, answered once per start. The saved answer is offered first;
	 * the new one is saved and the main menu follows.
	 */
	private void stepSoundQuestion(int id) throws Exception {
		if (id == 0) {
			soundOn = readByte(saveData, 1) == 1;
			menuResult = 2;
			showTextMessage(29, soundOn ? 1 : 0, false);
			applyMenuResult(true);
		}
		if (id == 1 && messageAnswered) {
			messageAnswered = false;
			soundOn = messageChoice == 1;
			writeSaveData(1);
			requestState(6);
		}
		if (id == 2) {
			drawMenuScreen(0);
		}
	}

	/**
	 * Level select: the world map while mode is worldMapMode, then the chosen world's levels.
	 */
	private void stepLevelSelect(int id) throws Exception {
		if (id == 0) {
			setSoftkeys(2, 0, false);
			mode = worldMapMode;
			worldIndex = 0;
			currentIndex = firstLevelOfWorld(worldIndex);
			forceRedraw = true;
		}
		if (id == 1) {
			handleKeys();
		}
		if (id == 2) {
			if (mode == worldMapMode) {
				drawMap();
			} else {
				drawLevelList();
			}
		}
	}

	/**
	 * The sound setting, saved, then back to the options when optionMode is 1, else to the main
	 * menu.
	 */
	private void stepSoundSetting(int id) throws Exception {
		if (id == 0) {
			initTitledMenu(3, 29, yesNoItems, yesNoItems.length);
			menuCursor = soundOn ? 0 : 1;
			setSoftkeys(2, 0, false);
			needsFullRedraw = true;
		}
		if (id == 1) {
			if (isPressed(3332)) {
				playSound(16);
			}
			updateMenuCursor();
			if (isPressed(81952)) {
				soundOn = menuEntries[menuCursor] == 34;
				writeSaveData(1);
				playSound(15);
				menuResult = 4;
			} else if (isPressed(32768)) {
				playSound(14);
				menuResult = 4;
			}
			deferredState = optionMode == 1 ? 8 : 6;
			applyMenuResult(true);
		}
		if (id == 2) {
			drawMenuScreen(menuTitle);
		}
	}

	/**
	 * The game mode, kept as playMode. Reached from New game (gameModeBackState 6), where level 0 then
	 * loads, or from the options (gameModeBackState 8), where it goes back; Back returns to gameModeBackState.
	 */
	private void stepGameMode(int id) throws Exception {
		if (id == 0) {
			initTitledMenu(1, 53, gameModeItems, gameModeItems.length);
			menuCursor = playMode;
			setSoftkeys(2, 0, false);
			needsFullRedraw = true;
		}
		if (id == 3) {
			menuSelections[1] = menuCursor;
		}
		if (id == 1) {
			if (isPressed(3332)) {
				playSound(16);
			}
			updateMenuCursor();
			if (isPressed(81952)) {
				playSound(15);
				playMode = menuCursor;
				writeSaveData(1);
				menuResult = 4;
				deferredState = 8;
				if (gameModeBackState == 6) {
					currentIndex = 0;
					loadMode = 1;
					deferredState = 17;
					menuResult = 1;
				}
			} else if (isPressed(32768)) {
				playSound(14);
				menuResult = 4;
				deferredState = gameModeBackState;
			}
			applyMenuResult(true);
		}
		if (id == 2) {
			drawMenuScreen(menuTitle);
		}
	}

	/**
	 * The in-game menu over the paused level.
	 */
	private void stepPauseMenu(int id) throws Exception {
		if (id == 0) {
			initMenu(4, pauseMenuItems, 4);
			setSoftkeys(2, 0, false);
			needsFullRedraw = true;
		}
		if (id == 3) {
			menuSelections[4] = menuCursor;
		}
		if (id == 1) {
			if (messageAnswered) {
				messageAnswered = false;
				promptOpen = false;
				if (messageId == 39 && messageChoice == 1) {
					exit();
				}
			} else {
				if (isPressed(3332)) {
					playSound(16);
				}
				updateMenuCursor();
				if (isPressed(81952)) {
					int item = menuEntries[menuCursor];
					playSound(15);
					menuResult = 4;
					if (item == 103) {
						deferredState = 17;
					} else if (item == 104) {
						deferredState = 12;
					} else if (item == 76) {
						deferredState = 16;
					} else if (item == 67) {
						loadMode = 2;
						deferredState = 6;
						menuResult = 1;
					} else if (item == 29) {
						soundOn = !soundOn;
						writeSaveData(1);
						menuResult = 2;
						showMessage(new StringBuffer().append(getText(29)).append(": ").append(getText(soundOn ? 34 : 35)).toString());
					} else if (item == 80) {
						menuResult = 2;
						showTextMessage(39, 0, true);
						promptOpen = true;
					}
				} else if (isPressed(32768)) {
					// Back that cancelled the exit question stays in this menu.
					playSound(14);
					menuResult = 4;
					deferredState = promptOpen ? 14 : 17;
					promptOpen = false;
				}
			}
			applyMenuResult(true);
		}
		if (id == 2) {
			drawMenuScreen(0);
		}
	}

	private void stepHelp(int id) throws Exception {
		stepTextPage(id, 76, 6);
	}

	/**
	 * The help of the in-game menu.
	 */
	private void stepPauseHelp(int id) throws Exception {
		stepTextPage(id, 76, 14);
	}

	private void stepAbout(int id) throws Exception {
		stepTextPage(id, 78, 6);
	}

	/**
	 * A page of text: the title, then the text after it, scrolled a line at a time with up and down.
	 * Back returns to the state given.
	 */
	private static void stepTextPage(int id, int title, int back) {
		if (id == 0) {
			setSoftkeys(2, -1, false);
			menuScroll = 0;
			textWidths = sprites[5].wrapText(getText(title + 1), 160, 0);
			needsFullRedraw = true;
		}
		if (id == 1) {
			if (isPressed(1028) && menuScroll > 0) {
				menuScroll--;
				needsFullRedraw = true;
			}
			if (isPressed(2304) && menuScroll < textWidths.length - 1) {
				menuScroll++;
				needsFullRedraw = true;
			}
			if (isPressed(32768)) {
				playSound(14);
				requestState(back);
			}
		}
		if (id == 2 && (needsFullRedraw || BaseCanvas.repaintAll)) {
			drawBackdrop();
			sprites[5].setPalette(0);
			sprites[5].drawString(graphics, getText(title).toUpperCase(), 88, 10, 3);
			sprites[5].drawWrapped(graphics, getText(title + 1), textWidths, 88, 30, menuScroll, 12, 17);
			needsFullRedraw = false;
		}
	}

	/**
	 * Gameplay. The left softkey, and the phone taking the screen away (message 5), open the in-game
	 * menu. The level's time and counters are kept for the results.
	 */
	private void stepPlaying(int id) throws Exception {
		if (id == 0) {
			setSoftkeys(-3, -2, false);
			hudDirty = true;
		}
		if (id == 1) {
			processCheatInput();
			if (isPressed(65536) && activeDialog == null) {
				playSound(15);
				requestState(14);
			}
			updateGame();
			levelStats[0] += BaseCanvas.frameMillis;
			levelStats[1] = hero.params[9];
			levelStats[2] = hero.params[1] - hero.params[2];
			levelStats[3] = hero.params[11];
		}
		if (id == 2) {
			paintScreen();
		}
		if (id == 5) {
			requestState(14);
		}
	}

	/**
	 * Level failed: retry (failChoice 0) through the tip screen, or quit (failChoice 1) to the main menu.
	 */
	private void stepLevelFailed(int id) throws Exception {
		if (id == 0) {
			setSoftkeys(-1, 0, false);
			needsFullRedraw = true;
		}
		if (id == 1) {
			if (isPressed(3332 | 12368)) {
				playSound(16);
				failChoice = 1 - failChoice;
				needsFullRedraw = true;
			}
			if (isPressed(81952)) {
				playSound(15);
				if (failChoice == 0) {
					requestState(12);
				} else {
					loadMode = 2;
					deferredState = 6;
					requestState(4);
				}
			}
		}
		if (id == 2 && (needsFullRedraw || BaseCanvas.repaintAll)) {
			BaseCanvas.setColor(0);
			BaseCanvas.fillRect(0, 0, 176, 208);
			sprites[5].setPalette(0);
			sprites[5].drawString(graphics, getText(309).toUpperCase(), 88, 70, 3);
			for (int i = 0; i < 2; i++) {
				sprites[5].setPalette(failChoice == i ? 3 : 0);
				sprites[5].drawString(graphics, getText(i == 0 ? 104 : 67).toUpperCase(), 88, 110 + i * 25, 3);
			}
			needsFullRedraw = false;
		}
	}
}
