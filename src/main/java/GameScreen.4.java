/**
 * Game canvas: level-select menu, camera scrolling, actor spawning
 * and resource loading.
 */
public final class GameScreen extends BaseCanvas implements InputListener {
    static Hero player;
    static Actor exitMarker;
    public static Actor camTarget;
    static boolean paused;
    static Actor carriedItem;
    static Actor hoverItem;
    public static Actor2 camera;
    public static Dialog2 dialog;
    public static Actor lastDoor;
    public static Actor cutscene;
    public static int keyMask = 0;
    public static boolean isSimulator = true;
    public static int pauseMenuState;
    public static int pauseMenuCursor;
    public static boolean wantCommandBar = false;
    public static final int[] cheatBus;
    public static int cheatRunIndex;
    public static int cheatCode;
    public static int appFinishIndex;
    public static int kofJumpBlockframe;
    public static final int[][] levelCells;
    public static int blockFrame;
    public static int initIndex;
    public static int menuIndex;
    static int mode;
    static int menuMode;
    static int prevMode;

    /** Which levels have been unlocked. */
    public static boolean[] levelUnlocked;

    public static Bitmap[] sprites;
    public static Animator renderer;
    public static Animator mapRenderer;
    public static Bitmap[] images2;
    public static boolean needsFullRedraw;
    public static boolean forceRedraw;
    static int[] scratchBuffer;
    public static int hintTimer;
    public static int currentIndex;
    public static int[] hudMetrics;
    private static byte[] paletteData;
    private static byte[] bootData;
    public static Bitmap[] hudLayers;
    public static final int[] levelCodes;
    public static final String[] levelNames;
    private static int screenState;
    public static int cameraX;
    public static int cameraY;
    public static int offsetX;
    public static int offsetY;
    public static int[] clipBounds;
    public static int[] clipLimits;
    public static int[] axisLocks;
    public static int returnState;
    public static Actor cameraTarget;
    public static int actor2Index;
    static int flagA;
    static int flagB;
    static int rightLimit;
    static int bottomLimit;
    static int zoomOffsetX;
    static int zoomOffsetY;
    public static int shakeAmount;
    public static int actorCap;
    public static Actor[] actors;
    public static int effectCap;
    public static int projCount;
    public static Actor[] effects;
    public static int effect2Count;
    public static Actor[] effects2;
    static boolean zooming;
    public static Animator hud;
    public static int currTimer;
    static int prevMap;
    static int currMap;
    static int prevSnapMap;
    static int objCount;
    static int isKOFEnding;
    static int screenType;
    static int camDiffX;
    static int camDiffY;
    static String cheatMessage;
    static int messageTimer;
    static int snapMap;
    private static int specialState;
    public static int snapObj;
    public static boolean bussing;
    public static int slowFactor;
    public static Dialog activeDialog;
    public static int slideOffset;
    public static int slideSpeed;
    static Animator cursorAnim;
    static Animator hudSprite;
    static Animator levelSprite;
    static int snapObj2;
    public static int cheatCountdown;
    public static int fadeColor;
    public static int systemTimer2;

    private void handleKeys() {
        // world select menu
        if (mode == menuMode) {
            // previous world
            if (isPressed(6416)) {
                playSound(16);

                if (menuIndex > 0) {
                    --menuIndex;
                } else {
                    menuIndex = levelCells.length - 1;
                }

                // skip worlds that are not reachable yet
                while (cheatCountdown <= levelCells[menuIndex][0]) {
                    --menuIndex;
                }

                currentIndex = cursorForLevel(menuIndex);
            }

            // next world
            if (isPressed(9284)) {
                playSound(16);
                // Advances only while the level after this world's last one is below
                // cheatCountdown. Otherwise it wraps to world 0.
                if ((levelCells[menuIndex][levelCells[menuIndex].length - 1] + 1) < cheatCountdown) {
                    ++menuIndex;
                } else {
                    menuIndex = 0;
                }

                currentIndex = cursorForLevel(menuIndex);
            }

            // confirm world
            if (isPressed(81952)) {
                playSound(15);
                mode = prevMode;
                initIndex = 2;
                blockFrame = 20;
                forceRedraw = true;
                // keep the cursor inside the chosen world
                if (currentIndex < levelCells[menuIndex][0]
                        || currentIndex > levelCells[menuIndex][levelCells[menuIndex].length - 1]) {
                    currentIndex = cursorForLevel(menuIndex);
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
        else if (mode == prevMode && initIndex == 3) {
            // previous level
            if (isPressed(1028)) {
                playSound(16);
                --currentIndex;

                if (currentIndex < cursorForLevel(menuIndex)) {
                    currentIndex = levelCells[menuIndex][0];
                }
            }

            // next unlocked level
            search: {
                if (isPressed(2304)) {
                    playSound(16);

                    if (currentIndex < levelCells[menuIndex][levelCells[menuIndex].length - 1]) {
                        int i = currentIndex;

                        do {
                            if (i >= levelCells[menuIndex][levelCells[menuIndex].length - 1]) {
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
                pauseMenuCursor = 17;
                pauseMenuState = 1;
                requestState(4);
            }

            // back to world select
            if (isPressed(32768)) {
                forceRedraw = true;
                playSound(14);
                mode = menuMode;

                // Picks the highest world whose first level is at or below the cursor. World 0 is
                // never tested, so if nothing matches, menuIndex keeps its old value.
                for (int i = levelCells.length - 1; i > 0; --i) {
                    if (currentIndex >= levelCells[i][0]) {
                        menuIndex = i;
                        break;
                    }
                }
            }
        }
    }

    private static void drawMap() {
        if (forceRedraw) {
            clearTiles();
            drawBackdrop();
            sprites[3].drawFrame(graphics, 0, 88, 104, 0);

            // MapLayout.points holds an x,y pair per world. Frame 0 marks a world whose first
            // level is unlocked, and frame 5 marks one that is locked.
            for (int i = 0; i < levelCells.length << 1; i += 2) {
                if (levelUnlocked[levelCells[i / 2][0]]) {
                    sprites[8].drawFrame(graphics, 0, MapLayout.points[i], MapLayout.points[i + 1], 0);
                } else {
                    sprites[8].drawFrame(graphics, 5, MapLayout.points[i], MapLayout.points[i + 1], 0);
                }
            }

            sprites[5].drawString(graphics, getString(45).toUpperCase(), 166, 10, 10);
            finishRedraw();
            forceRedraw = false;
        }

        drawOverlay2();

        for (int i = 0; i < levelCells.length << 1; i += 2) {
            if (i >> 1 == menuIndex) {
                sprites[8].drawFrame(graphics, 1, MapLayout.points[i], MapLayout.points[i + 1], 0);
                break;
            }
        }

        // World names are string ids from 304 onwards, one per world.
        sprites[5].drawString(graphics, getString(304 + menuIndex).toUpperCase(), 88, 198, 3);
    }

    private static void updateState() {
        // State 2 lasts exactly one call before the level list (state 3) accepts input.
        switch (initIndex) {
            case 2:
                initIndex = 3;
                return;

            case 3:
            case 4:
                if (forceRedraw) {
                    clearTiles();
                    clearScreen(0);
                    fillRect(5, 24, 166, 160);
                    drawLevelMenu(true);
                    finishRedraw();
                    forceRedraw = false;
                }

                drawOverlay2();
                drawLevelMenu(false);
                break;

            default:
                break;
        }
    }

    private static void drawLevelMenu(boolean onPartial) {
        // Splits the 160-pixel list area evenly, and yOff is the centre of row 0. For 4 levels, h
        // is 40 and rows are centred at 44, 84, 124 and 164. Every world needs at least one level,
        // or this divides by zero.
        int h = 160 / levelCells[menuIndex].length; // row height
        int yOff = 24 + (h / 2);
        int fontWidth = sprites[12].getFrameWidth(0);

        if (onPartial) { // full
            sprites[5].setColor(0);
            for (int i = 0; i < levelCells[menuIndex].length; ++i) {
                // Level names are string ids 46 plus the level number.
                String levelName = getString(46 + levelCells[menuIndex][i]);
                // levelNames holds two entries per level, and the even one is the code string. For
                // a world starting at level 3, row 1 reads index 8.
                int stageMapIndexNum = (i + levelCells[menuIndex][0]) << 1;

                sprites[12].drawFrame(graphics, parseLevelCode(levelNames[stageMapIndexNum]), 7,
                        yOff + (h * i), 0);

                sprites[5].drawString(graphics, levelName, 9 + fontWidth, yOff + (h * i), 6);

                if (!levelUnlocked[levelCells[menuIndex][i]]) {
                    sprites[8].drawFrame(graphics, 6, 7 + (fontWidth / 2), yOff + (h * i), 0);
                }
            }
        } else { // only selected item
            sprites[5].setColor(0);
            for (int i = 0; i < levelCells[menuIndex].length; ++i) {
                if (currentIndex == levelCells[menuIndex][i]) {
                    sprites[9].drawFrame(graphics, 11, 5, yOff + (h * i), 0);

                    String levelName = getString(46 + levelCells[menuIndex][i]);
                    int stageMapIndexNum = (i + levelCells[menuIndex][0]) << 1;

                    sprites[12].drawFrame(graphics, parseLevelCode(levelNames[stageMapIndexNum]), 7,
                            yOff + (h * i), 0);
                    sprites[5].drawString(graphics, levelName, 9 + fontWidth, yOff + (h * i), 6);
                    break;
                }
            }
        }
    }

    /**
     * Maps a level code string to an icon frame from 0 to 2. Unknown codes fall back to frame 0.
     */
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

    GameScreen(Object displayID, Object resolution) {
        super(displayID, resolution);
        init();
    }

    /**
     * Under 200 KB free, the 128000-int buffer is always dropped and allocated again before a
     * collection is requested.
     */
    private static void trimMemory() {
        if (Runtime.getRuntime().freeMemory() < 200 * 1024) {
            if (scratchBuffer != null) {
                scratchBuffer = null;
            }

            if (scratchBuffer == null) {
                scratchBuffer = new int[128000];
            }

            System.gc();
        }
    }

    final void paint() throws Exception {
        trimMemory();
        render();

        // The message stays for messageTimer frames and is drawn over a cleared screen each frame.
        if (cheatMessage != null) {
            if (messageTimer <= 0) {
                cheatMessage = null;
            } else {
                --messageTimer;

                clearScreen(-16777216);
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
        pauseAll();
    }

    public final void showNotify() {
        super.showNotify();
        // Forces the next paint to redraw everything after the canvas becomes visible again.
        needsFullRedraw = true;
        dispatchMessage(4);
    }

    private static void loadImages() {
        if (hudMetrics != null) {
            hudMetrics = null;
        }

        if (bootData != null) {
            bootData = null;
        }

        // hudMetrics layout: [0],[1] tile counts, [2],[3] map size in pixels, [4] total tiles,
        // [7]/[8] x scroll range, [9]/[10] y scroll range.
        hudMetrics = new int[11];

        Animator.setBounds(176, 178, 15, 15);
        setState(0);
        bootData = loadResource(0);
        loadTexts(loadResource(1));
    }

    private static void loadSprites() {
        int stageMapIndex = 0;

        // Level code 1 selects stage map 1 and the isSpecialKind configuration path.
        if (levelCodes[currentIndex] == 1) {
            stageMapIndex = 1;
        }

        if (isSpecialKind(levelCodes[currentIndex])) {
            Animator.configure(0, loadResource(3), loadResource(4), null, hudLayers[0], true, 16, stageMapIndex, 0);
            Animator.setPosition(0, 0, 0);
        } else {
            Animator.configureFlags(0, loadResource(3), loadResource(4), null, hudLayers[0], 0, 16, stageMapIndex, 0);
            Animator.setPosition(0, 0, 0);
        }

        hudMetrics[2] = Animator.getWidth(0);
        hudMetrics[3] = Animator.getHeight(0);
        hudMetrics[5] = Animator.getWidth(0);
        hudMetrics[6] = Animator.getHeight(0);

        // tile counts (15-pixel tiles)
        hudMetrics[0] = hudMetrics[2] / 15;
        hudMetrics[1] = hudMetrics[3] / 15;
        hudMetrics[4] = hudMetrics[0] * hudMetrics[1];

        // scroll limits
        hudMetrics[7] = 0;
        hudMetrics[9] = 0;
        hudMetrics[8] = hudMetrics[2] - 176;
        hudMetrics[10] = hudMetrics[3] - 208;

        paletteData = loadResource(2);
    }

    private static void initActors() {
        if (hudLayers != null) {
            hudLayers = null;
        }

        hudLayers = new Bitmap[1];
        hudLayers[0] = new Bitmap();
        hudLayers[0] = loadBitmap(0, 1, false, false);
    }

    private static void releaseAll() {
        clearTimers();
        reset(true);

        if (images2 != null) {

            // Assumes images2 has at least 12 entries.
            for (int i = 0; i < 12; ++i) {
                if (images2[i] != null) {
                    images2[i].release();
                    images2[i] = null;
                }
            }
        }

        images2 = null;
        releaseImages();
        flushCaches();
        Actor.playing = false;
    }

    private static void releaseImages() {
        Animator.unload(0);
        paletteData = null;
        hudMetrics = null;

        if (hudLayers != null) {
            for (int i = 0; i < hudLayers.length; ++i) {
                if (hudLayers[i] != null) {
                    hudLayers[i] = null;
                }
            }
        }

        hudLayers = null;
        flushCaches();
    }

    private static void reset(boolean clearAll) {
        // A dying player is destroyed before every reference to it is dropped below.
        if (player != null && player.dying) {
            player.destroy();
        }

        Hero.stunned = false;
        Hero.streak = 0;
        mapRenderer = null;
        snapMap = -1;
        player = null;
        camera = null;
        exitMarker = null;
        carriedItem = null;
        hoverItem = null;
        snapObj2 = -1;
        cutscene = null;
        lastDoor = null;
        hud = null;
        projCount = 0;
        cursorAnim = null;
        renderer = null;
        hudSprite = null;
        levelSprite = null;
        slideOffset = 0;
        slideSpeed = 0;
        fadeColor = 16777215;
        systemTimer2 = 0;
        if (dialog != null) {
            dialog.release();
            Dialog2.clearAll();
            dialog = null;
        }

        keyMask = 0;
        shakeAmount = 0;
        Actor2.cameraLocked = false;
        Actor.spawnSerial = 0;
        slideOffset = 0;

        if (effects != null) {
            for (int i = 0; i < 20; ++i) {
                if (effects[i] != null) {
                    effects[i] = null;
                }
            }
        }

        effect2Count = 0;

        if (effects2 != null) {
            for (int i = 0; i < 20; ++i) {
                if (effects2[i] != null) {
                    effects2[i] = null;
                }
            }
        }

        actorCap = 0;

        if (actors != null) {
            for (int i = 0; i < 20; ++i) {
                if (actors[i] != null) {
                    actors[i] = null;
                }
            }
        }

        cameraX = 0;
        cameraY = 0;
        Actor.moveCount = 0;
        if (clearAll) {
            clearPending();
        }

        resetFlags();
        flushCaches();
    }

    private static boolean isSpecialKind(int state) {
        switch (state) {
            case 1:
                return true;
        }

        return false;
    }

    private static void drawHud() {
        int y = 30;
        int height = 178;

        // Normal play clips to 178 rows below the 30-pixel top bar. A dying player gets 116 rows
        // from y 50. If no branch matches, the previous clip stays.
        if (slideOffset <= 0 && specialState == 0 && dialog == null && player != null && !player.isBusy()) {
            setClip(0, 30, 176, 178);
        } else if (player != null && player.dying && dialog == null) {
            setClip(0, 50, 176, 116);
        } else if (specialState == 0 && dialog != null && !dialog.closed) {
            // With a dialog open and the player free, the top 60 rows are excluded, leaving 118
            // rows. A slide reduces this further, so slideOffset 20 leaves 98. A busy player gets
            // 64 rows from y 102.
            if (!player.isBusy()) {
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

    public static void setState(int state) {
        // States 11 and above are ignored. Leaving state 3 clears the zoom offsets.
        if (state >= 11) {
            return;
        }

        if (screenState == 3) {
            zoomOffsetX = 0;
            zoomOffsetY = 0;
        }

        screenState = state;
    }

    /**
     * Remembers the current state to return to afterwards. A null actor is ignored, and a
     * non-positive speed defaults to 7 pixels per frame.
     */
    public static void follow(Actor actor, int cps) {
        if (actor != null) {
            returnState = screenState;
            cameraTarget = actor;
            screenState = 8;

            if (cps > 0) {
                actor2Index = cps;
            } else {
                actor2Index = 7;
            }
        }
    }

    /**
     * A target with status 0 forces a return to state 1. Any return to state 1 grants 32 frames of
     * forced horizontal panning.
     */
    private static void finishFollow() {
        if (cameraTarget.status == 0) {
            returnState = 1;
        }

        if (returnState == 1) {
            shakeAmount = 32;
        }

        setState(returnState);

        if (cameraTarget != null) {
            cameraTarget = null;
        }
    }

    public static int getState2() {
        return screenState;
    }

    public static void updateCamera() {
        switch (screenState) {
            case 0: { // centre on the player at once
                // Positions carry 8 fractional bits. Subtracting half the 176x208 view centres the
                // player: posX 25600 is pixel 100, giving cameraX 12.
                int newX = (((Actor) player).posX >> 8) - 88;
                int newY = (player.posY >> 8) - 104;

                cameraX = newX;
                cameraY = newY;
                setState(1);
                resetLocks(axisLocks);
                break;
            }

            case 1:
                updateCameraPanning();
                break;

            case 3:
            case 4:
            case 6: {
                int getIn_poX = 187;
                int getIn_poY = 88;

                if (screenState == 6) {
                    getIn_poX = 104;
                    getIn_poY = 88;
                } else if (screenState == 4) {
                    getIn_poX = 104;
                }

                if (zoomOffsetX != 0) {
                    getIn_poX = zoomOffsetX;
                }

                if (zoomOffsetY != 0) {
                    getIn_poY = zoomOffsetY;
                }

                // The horizontal offset comes from getIn_poY and the vertical one from getIn_poX.
                // State 3 uses 88 and 187, and states 4 and 6 use 88 and 104. A nonzero
                // zoomOffsetX replaces the vertical offset.
                int targetX = (((Actor) player).posX >> 8) - getIn_poY;
                int targetY = (player.posY >> 8) - getIn_poX;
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
                    int ins = newX - cameraX;
                    int yOff = newY - cameraY;

                    cameraX += clampStep(ins, actor2Index);
                    cameraY += clampStep(yOff, actor2Index);

                    // Following ends once both axes are within actor2Index pixels of the target.
                    if (abs(newX - cameraX) < actor2Index && abs(newY - cameraY) < actor2Index) {
                        finishFollow();
                    }
                }
                break;

            case 9: // follow horizontally only
                if (cameraTarget != null) {
                    // Keeps the target 40 pixels from the left edge, and the vertical camera
                    // position is left alone.
                    int newX = (cameraTarget.posX >> 8) - 40;
                    newX -= cameraX;

                    cameraX += clampStep(newX, actor2Index);
                }
                break;

            case 10: {
                // In state 10 the player is held 156 pixels below the top edge. The camera moves
                // 10 pixels per frame in the facing direction, unless the turn rate is under 6
                // pixels, which is then used instead.
                int newY = (player.posY >> 8) - 156;
                int deltaY = newY - cameraY;
                int step = 2560;

                if (player.isFacingLeft()) {
                    step = -2560;
                }

                if (1536 > abs(player.turnRate)) {
                    step = player.turnRate;
                }

                if (bussing) {
                    step /= slowFactor;
                }

                cameraX += step >> 8;
                cameraY += clampStep(deltaY, 6);
                break;
            }

            default:
                break;
        }

        // Limits start from the map's full scroll range. A nonzero axis lock replaces a limit
        // after being clamped into that range, so 0 always means "no lock".
        flagA = hudMetrics[7];
        flagB = hudMetrics[9];
        rightLimit = hudMetrics[8];
        bottomLimit = hudMetrics[10];

        // Camera states 2, 6 and 8 ignore axis locks and use only the map range.
        if (screenState != 2 && screenState != 6 && screenState != 8) {
            if (axisLocks[0] != 0) {
                flagA = clamp(axisLocks[0], hudMetrics[7], hudMetrics[8]);
            }

            if (axisLocks[1] != 0) {
                flagB = clamp(axisLocks[1], hudMetrics[9], hudMetrics[10]);
            }

            if (axisLocks[2] != 0) {
                rightLimit = clamp(axisLocks[2], hudMetrics[7], hudMetrics[8]);
            }

            if (axisLocks[3] != 0) {
                bottomLimit = clamp(axisLocks[3], hudMetrics[9], hudMetrics[10]);
            }
        }

        // The offsets are added after clamping, so they can move the view past the scroll limits.
        cameraX = clamp(cameraX, flagA, rightLimit) + offsetX;
        cameraY = clamp(cameraY, flagB, bottomLimit) + offsetY;

        if (lastDoor != null) {
            Animator.setPosition(0, lastDoor.data[11], lastDoor.data[12]);
        } else {
            Animator.setPosition(0, cameraX * 1 / 10, cameraY);
        }

        Animator.setPosition(0, cameraX, cameraY);
        // Clip rectangles are in 8-bit fixed point like actor positions. clipBounds is the visible
        // 176x208 view. clipLimits extends it 123 pixels left and right, 145 above and 62 below.
        // With cameraX 100, clipLimits[0] is -5888 and clipLimits[2] is 102144.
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
        // By default the player sits 44 pixels from the left edge and 147 from the top. With flag
        // bit 0 set, the player sits 132 from the left, which is 44 from the right.
        int newX = (((Actor) player).posX >> 8) - 44;
        int newY = (player.posY >> 8) - 147;
        if ((player.flags & 1) != 0) {
            newX = (((Actor) player).posX >> 8) - 132;
        }

        int scrollSpeed = 7;

        if (((Actor) player).kind == 6 || ((Actor) player).kind == 13) {
            switch (player.subState) {
                case 2:
                    // While the key is held in these sub-states, the view looks further ahead at a
                    // slower speed of 5.
                    if (isHeld(4112)) {
                        newX = (((Actor) player).posX >> 8) - 154;
                        scrollSpeed = 5;
                    }
                    break;

                case 4:
                    if (isHeld(8256)) {
                        newX = (((Actor) player).posX >> 8) - 22;
                        scrollSpeed = 5;
                    }
                    break;

                default:
                    break;
            }
        }

        int deltaX = newX - cameraX;
        int deltaY = newY - cameraY;

        // Horizontal scrolling happens only under these conditions. Otherwise only the vertical
        // axis follows the player.
        if (isHeld(13018) || player.partner != null || ((Actor) player).kind == 6 || ((Actor) player).kind == 13
                || (((Actor) player).kind == 11 && activeDialog == null)
                || (((Actor) player).kind == 18 && player.phase == 1) || ((Actor) player).kind == 24
                || ((Actor) player).kind == 25
                || ((Actor) player).kind == 59
                || ((Actor) player).kind == 29
                || shakeAmount > 0) {
            // A scrolling dialog freezes horizontal movement, because a limit of 0 makes clampStep
            // return 0.
            if (dialog != null && dialog.isScrolling()) {
                scrollSpeed = 0;
            }

            if (!zooming || activeDialog == null || player.isThrowable()) {
                cameraX += clampStep(deltaX, scrollSpeed);
            }
        }

        // shakeAmount counts down once per panning frame, floored at 0. While it is positive, the
        // horizontal scrolling above is enabled.
        shakeAmount--;

        if (shakeAmount < 0) {
            shakeAmount = 0;
        }

        cameraY += clampStep(deltaY, 6);
    }

    /**
     * Halves the remaining distance and caps the step at the speed limit. With limit 7, a delta of
     * 30 moves 7, a delta of 5 moves 2 and a delta of 1 moves 0, so the camera settles within one
     * pixel. While bussing, the limit is divided by slowFactor, so slowFactor must be nonzero
     * then.
     */
    private static int clampStep(int delta, int speedLimit) {
        int speed = speedLimit;

        if (bussing) {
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

    /**
     * Angle jitter is ±2 while the keys are held, and ±6 for kind 2 otherwise.
     */
    public static Actor spawnEnemy(int kind, int angle, int mode, int spawnSide, int delay, int extraArg, int dataOut, int facingDir) {
        setCursor(kind);

        int liveAngle = angle;
        if (isHeld(16416)) {
            liveAngle += random(-2, 2);
        } else if (kind == 2) {
            liveAngle += random(-6, 6);
        }

        int xAdd = cos(liveAngle);
        int yAdd = sin(liveAngle);

        // Direction is scaled by 32 here and shifted down by 8 when packed. facingDir shifts the x
        // component only.
        xAdd *= 32;
        yAdd *= 32;
        xAdd += facingDir;

        // All speed ranges stay below 32767, so the short cast in createSprite keeps them intact.
        int speed = random(10240, 12800);
        int ail = random(0, 100);

        if (kind == 0 || kind == 2) {
            if (player.partner != null && player.partner.speedX == 5120) {
                if (ail < 70) {
                    speed = random(5120, 10240);
                } else {
                    speed = random(10240, 12800);
                }
            }
        } else if (kind == 1 || kind == 5 || kind == 8 || kind == 14) {
            if (player.speedX == 5120) {
                if (ail < 90) {
                    speed = random(7680, 10240);
                } else {
                    speed = random(10240, 12800);
                }
            }
        }

        return createSprite(kind, mode, spawnSide, speed, xAdd, yAdd, delay, extraArg, dataOut, angle);
    }

    /**
     * Positions arrive in 8-bit fixed point and are stored as whole pixels. The delay is stored
     * plus one. Actor.create may return null, and then no data is set.
     */
    private static Actor createSprite(int kind, int mode, int left, int speed, int offsetDX, int offsetDY, int borderLimit, int spriteIndex, int ash, int row) {
        short[] data = new short[9];
        data[0] = (short) kind;
        data[1] = -1;
        data[2] = (short) (mode >> 8);
        data[3] = (short) (left >> 8);
        data[4] = (short) (offsetDX >> 8);
        data[5] = (short) (offsetDY >> 8);
        data[6] = (short) speed;
        data[7] = (short) (borderLimit + 1);
        data[8] = (short) row;

        Actor inst = Actor.create(2, data);

        if (inst != null) {
            int row2d = spriteIndex;
            int hRow = ash;
            inst.data[8] = row2d;
            inst.data[9] = hRow;
            inst.data[10] = row2d;
            inst.data[11] = hRow;
            inst.data[12] = inst.posY - hRow;
            inst.data[18] = 2;
            inst.refresh();
        }

        return inst;
    }

    public static Actor createSimpleSprite(int motion, int x, int y, int details) {
        return createTypedSprite(motion, x, y, details, 0);
    }

    private static Actor createTypedSprite(int motion, int x, int y, int details, int fromStage) {
        // openLevel passes y 3 with details 0, so opening a level plays sound 25 as well as sound
        // 21.
        if (y == 3 && details != 7) {
            playSound(25);
        }

        short[] data = new short[7];
        data[0] = 7;
        data[1] = -1;
        data[2] = (short) (motion >> 8);
        data[3] = (short) (x >> 8);
        data[4] = (short) y;
        data[5] = (short) details;
        data[6] = (short) fromStage;
        return Actor.create(7, data);
    }

    public static void openLevelFlagged(int offsetX, int offsetY, int sx, boolean invincible, boolean k, boolean vanishOnHit, int bossHealth) {
        openLevel(offsetX, offsetY);
    }

    public static void openLevel(int offsetX, int offsetY) {
        playSound(21);
        createSimpleSprite(offsetX, offsetY, 3, 0);
    }

    public static void reopenLevel(int offsetX, int offsetY) {
        openLevel(offsetX, offsetY);
    }

    /**
     * Only 20 actor slots exist, matching the 20-slot clearing loops in reset. Further actors are
     * dropped without notice.
     */
    private static void addActor(Actor inst) {
        if (actorCap > 19) {
            return;
        }

        insertSprite(actors, inst, actorCap, actorCap);
        ++actorCap;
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
                if (hasKeyBits()) {
                    return true;
                }
                break;

        }

        return false;
    }

}
