import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements InputListener {
    static Hero hero;
    public static Actor activeActor;
    static boolean isPaused;
    static String statusText;
    public static Actor2 camera;
    public static Dialog2 dialog;
    public static Actor focusSprite;
    public static int previousState2;
    public static int currentState;
    public static boolean hasNextState;
    public static int frameCounter2;
    public static int pressedKeys = 0;
    public static boolean running = true;
    public static int menuIndex;
    public static int nextState;
    public static int scrollOffset;
    public static int cheatCount;
    public static boolean finished;
    public static int[] pageStarts = new int[9];
    public static int[] itemIds2 = new int[20];
    public static int cursor;
    public static int menuOffset;
    public static int defaultScroll;
    public static int lastLevel;
    public static int pendingAction;
    public static int optionMode;
    public static int levelIndex;
    public static int hoverIndex = -1;
    public static final int[] mainMenuItems = {299, 102, 69, 45, 297, 75, 76, 78, 80};
    public static final int[] introItems = { 54, 55, 56 };
    public static final int[] helpItems;
    public static boolean confirmed;
    public static boolean cancelled;
    public static int mode2;
    public static int keyValue;
    public static int keyState;
    public static int cursorY;
    public static byte[] saveData;
    public static boolean redrawPending;
    static boolean hintShown;
    static int frameCounter;
    static boolean quitRequested;
    static int retryTimer;
    public static final int[] cheatCodeA;
    public static final int[] cheatCodeB;
    public static int cheatIndexA;
    public static int cheatIndexB;
    public static int[] cellCounts;
    public static boolean introDone;
    static boolean hasSave;
    public static boolean hasMessage;
    public static int frames;
    public static boolean unlockedAll;
    public static boolean cursorActive;
    public static boolean inLevel;
    public static int fadeStep;
    public static int fadeMax;
    public static int frameCount;
    public static int cooldown;
    public static int lastSelection;
    public static int bonusPoints;
    static int gridLeft;
    static int gridTop;
    static int resumeLevel;
    static int[] levelOrder;
    public static boolean[] levelUnlocked;
    public static int selectionIndex;
    public static boolean loadingScreen;
    public static Image[] images;
    public static Bitmap[] sprites;
    public static Bitmap[] images2;
    public static String currentText;
    public static short[] textWidths;
    public static boolean dirty;
    public static boolean forceRedraw;
    public static int maxLevel;
    public static int currentLevel;
    public static int chapter;
    public static boolean lastLevelDone;
    public static final int[] levelSizes;
    private static int screenState;
    public static int cameraX;
    public static int cameraY;
    public static int offsetX;
    public static int previousState;
    public static int cursorFrame;
    static int flagA;
    static int flagB;
    static int inputMask;
    static int flagC;
    public static boolean godMode;
    public static boolean hudHidden;
    static int messageTimer;
    public static int bonusCount;
    static int animTimer;
    private static int bitPos;
    private static int fadeMode;
    public static int bgColor;
    public static Dialog activeDialog;
    public static int slideOffset;
    public static int slideSpeed;
    public static boolean hudDirty;
    public static boolean wantsSave;
    public static boolean menuDirty;
    public static boolean wantsNext;
    static int flagD;
    public static int hudX;
    public static int hudY;
    public static int levelProgress;
    public static int levelStars;
    public static int fadeColor;
    public static int fadeLevel;
    public static int pendingCount;
    public static int pendingTimer;
    public static boolean isMuted;
    static boolean wantsRestart;
    public static int lastScore;

    private static void loadProgress() {
        saveData = null;
        try {
            saveData = readRecord("MC2");
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Fall back to defaults unless the record is complete and starts with 1
        if (saveData == null || saveData.length < 9 || saveData[0] != 1) {
            initDefaults();
            return;
        }
        // Record layout as read here: byte 0 must be 1, byte 2 is the chapter, byte 3 the
        // last-level flag, the shorts at 4 and 6 are the current level and the furthest levelOrder
        // index, byte 8 the save flag, so at least 9 bytes are needed.
        currentLevel = readShort(saveData, 4);
        // A stored level beyond the table is pulled back to the last entry, e.g. 12 with 10 sizes
        // becomes 9.
        if (currentLevel >= levelSizes.length) {
            currentLevel = levelSizes.length - 1;
        }
        resumeLevel = currentLevel;
        // Every entry of levelOrder up to and including the stored index is unlocked; a stored
        // index of 2 unlocks levelOrder[0], [1] and [2].
        for (int i = 0; i < levelOrder.length; i++) {
            if (i <= readShort(saveData, 6)) {
                levelUnlocked[levelOrder[i]] = true;
            }
        }
        // levelProgress is one past the level reached, matching the value 1 that resetProgress
        // uses for no progress.
        levelProgress = levelOrder[readShort(saveData, 6)] + 1;
        chapter = readByte(saveData, 2);
        lastLevelDone = readByte(saveData, 3) == 1;
        hasSave = readByte(saveData, 8) == 1;
    }
    private static void resetProgress() {
        currentLevel = 0;
        lastSelection = 0;
        levelProgress = 1;
        unlockedAll = false;
        chapter = 0;
        // Starts at 1, so entry 0 keeps whatever value it has.
        for (int i = 1; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
    }
    private void paintScreen() {
        // Keep the screen black for a few frames after switching from state 12 to 17
        if (previousState2 == 12 && currentState == 17 && hintShown) {
            // Three black frames are drawn before normal painting resumes.
            frameCounter++;
            if (frameCounter <= 3) {
                setColor(0);
                fillRect(0, 0, 176, 208);
                drawArea(graphics, 0, 0, 176, 208);
                return;
            }
        }
        hintShown = false;
        frameCounter = 0;
        int top, bottom;
        if (fadeMode != 0) {
            setColor(0);
            fillRect(0, 0, 176, 208);
            drawArea(graphics, 0, 0, 176, 208);
            // The black band shrinks toward the middle as bitPos rises: bitPos 8 gives top 52 and
            // height 104, bitPos 16 gives top 104 and height 0.
            top = (208 / 2) * bitPos / 16;
            bottom =  208 - top * 2;
            // Only the start is clamped; the height was computed before, so it is not reduced to
            // match.
            if (top < 30) {
                top = 30;
            }
            fillRect(0, top, 176, bottom);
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
                // bottom is the y where the bottom bar starts; the top bar is always 30 pixels.
                bottom = 208 - slideOffset;
                setColor(0);
                fillRect(0, 0, 176, 208);
                fillArea(0, 0, 176, 30);
                fillArea(0, bottom, 176, slideOffset);
                // A dialog waiting to be shown needs 60 more pixels free under the top bar.
                if (bitPos == 0 && dialog != null && !dialog.shown) {
                    top += 60;
                }
                fillRect(0, top, 176, bottom - top);
            }
        }
        if ((hero.kind == 38 || hero.kind == 18) && fadeMode == 0) {
            // The 42-pixel strips above and below are redrawn only when something marked them
            // dirty; the 124-pixel middle between them (42 + 124 + 42 = 208) is refilled every
            // frame.
            if (dirty || needsRefresh || redrawPending) {
                setColor(0);
                drawArea(graphics, 0, 0, 176, 42);
                drawArea(graphics, 0, 166, 176, 42);
                dirty = false;
                redrawPending = false;
            }
            fillRegion(graphics, 0, 42, 176, 124);
        }
        drawHudLayer();
        drawFrame();
        if (hudHidden) {
            drawTiles();
        }
        if (!godMode && currentState == 17) {
            if (hero != null && hero.animator != null && hero.animator.sprite == images2[6]) {
                hero.animator.step();
            }
            drawPanel(graphics);
            if (bgColor > 0) {
                bgColor--;
            }
            if (hero.kind == 38) {
                if (dialog == null) {
                    drawHud(graphics);
                }
            } else if (slideOffset <= 0 && fadeMode == 0) {
                // A full overlay redraw covers stats, buttons and score, so their separate flags
                // are cleared with it.
                if (hudDirty || needsRefresh) {
                    drawOverlay(graphics);
                    hudDirty = false;
                    wantsSave = false;
                    menuDirty = false;
                    wantsNext = false;
                }
                if (wantsSave) {
                    drawStats();
                    wantsSave = false;
                }
                if (menuDirty || isHeldTimer()) {
                    drawActionButtons();
                }
                if (wantsNext) {
                    drawScoreLabel();
                    wantsNext = false;
                }
            } else {
                // While the bar is sliding or a fade runs, the overlay is marked dirty so it is
                // redrawn in full once the screen is settled.
                hudDirty = true;
            }
            if (bitPos == 0 && dialog != null && dialog.shown) {
                drawHover();
                fillRect(0, 0, 176, 208);
                dialog.draw();
                drawBorder2();
                // The dialog is drawn once per request; shown must be set again to draw it again.
                dialog.shown = false;
            } else {
                updatePopups(graphics);
            }
            updateTextPanel();
        }
        if (hero != null && hero.nextStep && hero.state == -1) {
            resetHeroState();
        }
        drawCells(graphics);
        drawBanner(graphics);
        drawBorder();
        if (activeDialog != null) {
            activeDialog.draw(graphics);
        }
        if (wantsRestart) {
            resetEntry(0);
            wantsRestart = false;
        }
        if (hasNextState) {
            setColor(0);
            drawArea(graphics, 0, 0, 176, 208);
        }
        updateMessage();
        if ((previousState2 == 4 || previousState2 == 12 || previousState2 == 20) && 17 == currentState) {
            // After entering state 17 from 4, 12 or 20 with quitRequested set, the screen stays
            // black for 15 frames; the early return leaves the flag and timer in place until then.
            if (quitRequested) {
                retryTimer++;
                if (retryTimer <= 15) {
                    setColor(0);
                    fillRect(0, 0, 176, 208);
                    drawArea(graphics, 0, 0, 176, 208);
                    return;
                }
            }
            quitRequested = false;
            retryTimer = 0;
        } else {
            quitRequested = false;
            retryTimer = 0;
        }
    }

    private static void updateGame() {
        if (dialog != null) {
            dialog.update();
            // A press of 32768 closes the dialog only once the active dialog is visible and done;
            // a dialog that is no longer active is dropped without sound.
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
        if (godMode) {
            // Free camera: the keys move the view and the hero by one tile
            if (isHeld(1028)) {
                cameraY -= 15;
                if (hero != null) {
                    // Hero coordinates are fixed point with 8 fractional bits, so one 15-pixel
                    // tile of camera movement is 15 << 8 = 3840 hero units.
                    hero.y -= 3840;
                }
            } else if (isHeld(2304)) {
                cameraY += 15;
                if (hero != null) {
                    hero.y += 3840;
                }
            } else if (isHeld(4112)) {
                cameraX -= 15;
                if (hero != null) {
                    hero.x -= 3840;
                }
            } else if (isHeld(8256)) {
                cameraX += 15;
                if (hero != null) {
                    hero.x += 3840;
                }
            }
            if (hero != null) {
                // Keeps the hero inside the visible 176 by 208 window in the same 8-bit fixed
                // point; the shift binds looser than the addition, so the upper bound is (cameraX
                // + 176) << 8.
                hero.x = clamp(hero.x, cameraX << 8, cameraX + 176 << 8);
                hero.y = clamp(hero.y, cameraY << 8, (cameraY + 208) << 8);
            }
            if (hero.attached != null) {
                hero.attached.x = hero.x;
                hero.attached.y = hero.y;
            }
            // The backdrop pass must run with screenState 0; the previous value is put back right
            // after so the rest of the frame sees it unchanged.
            int savedState = screenState;
            screenState = 0;
            updateCamera();
            drawBackdropLayer();
            screenState = savedState;
        } else {
            updateCamera();
            updateCursor();
            updateFade();
        }
    }

    private static boolean checkCheatCode() {
        // Each sequence advances one step per call on its expected entry; when isPressed reports
        // false for it, progress restarts at 0. If both complete in the same call, only A takes
        // effect.
        if (isPressed(cheatCodeA[cheatIndexA])) {
            cheatIndexA++;
            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                pendingAction = 2;
                setModeText(getString(98));
                // True tells the caller a sequence just completed; the index is back at 0 for the
                // next attempt.
                return true;
            }
        } else {
            cheatIndexA = 0;
        }
        if (isPressed(cheatCodeB[cheatIndexB])) {
            cheatIndexB++;
            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                pendingAction = 2;
                setModeText(getString(99));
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
        // End tiles are inclusive so the partly visible tile at the right and bottom edge is
        // drawn; with cameraX 20 tiles 1 to 13 are covered and drawing starts at screen x -5.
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
            // cellCounts is indexed by the tile value, so it needs an entry for every value
            // tileTypeAt can return.
            setColor(cellCounts[tileValue]);
            fillBar(screenX, drawY, 15, 15);
            graphics.drawString(new StringBuffer().append("").append(tileValue).toString(), screenX + 7, drawY + 7, 0);
        }
    }

    private static void onLoadPhase(int loadPhase) throws Exception {
        if (1 == loadPhase) {
            // Phase 1 only hands on to state 2; the other phases set up resources or the loading
            // flag.
            stepPause(2);
        }
        if (loadPhase == 0) {
            setEncoding("UTF-8");
            images = new Image[1];
            sprites = new Bitmap[14];
            isMuted = false;
            loadingScreen = false;
            selectionIndex = 0;
            initCanvas();
            initPopups();
        }
        if (loadPhase == 5) {
            loadingScreen = true;
        }
        if (loadPhase == 4) {
            loadingScreen = false;
        }
    }

    private static void onMenuPhase(int param) throws Exception {
        if (param == 0) {
            // Sprite 0 is loaded once and freed again in phase 3, so re-entering the screen
            // reloads it.
            if (sprites[0] == null) {
                openResource("/5");
                sprites[0] = createSprite(0, 1, true, true);
                closeResource();
                statusText = "";
            }
            dirty = true;
            currentLevel = 0;
            chapter = 0;
            scrollOffset = 0;
            cheatCount = 0;
        }
        if (param == 3) {
            scrollOffset = 0;
            sprites[0] = null;
            currentLevel = 0;
            loadProgress();
        }
        // Leave the title screen on its own after a while
        if (param == 1 && frameCounter2 > 4000) {
            nextState = 3;
            menuIndex = 0;
            stepPause(4);
        }
        if (param == 2 && (dirty || needsRefresh)) {
            setColor(0);
            fillArea(0, 0, getScreenWidth(), getScreenHeight());
            dirty = false;
            // Frames 0 and 2 are drawn centred at 88,104, the middle of the 176 by 208 screen.
            sprites[0].draw(graphics, 0, 0, 88, 104, 0);
            sprites[0].draw(graphics, 2, 0, 88, 104, 0);
            ensureSprite12();
        }
    }

    private static void ensureSprite12() {
        if (sprites[12] == null) {
            openResource("/6");
            sprites[12] = createSprite(6, 1, true, true);
            closeResource();
            statusText = "";
        }
    }

    private static void drawFrameBorder() {
        // Without a refresh request only the strip from y 173, 30 pixels high, is repainted.
        if (!needsRefresh && !dirty) {
            fillRect(0, 173, 176, 30);
        } else {
            fillRect(0, 0, 176, 208);
        }
        fillGradient(0, 0, 176, 208, 2772087, 6454678, 32);
    }

    private static void drawStatusText(int string) {
        // The string id is offset by the level, e.g. 234 at level 2 reads string 236; a missing
        // string is drawn as empty text.
        currentText = getString(string + currentLevel);
        if (currentText == null) {
            currentText = "";
        }
        textWidths = sprites[4].measureText(currentText, 154, 0);
        sprites[4].drawText(graphics, currentText, textWidths, 88, 91, 0, 100, 3);
    }

    private static void onPaintPhase(int paintPhase) throws Exception {
        if (paintPhase == 0) {
            setCommands(-1, -1, false);
            initLevelTimer();
            clearLevelState();
            if (sprites[4] != null) {
                sprites[4].setFrame(0);
            }
            dirty = true;
            introDone = true;
        }
        if (paintPhase == 3) {
            menuIndex = 3;
        }
        if (paintPhase == 1) {
            // Once loading is finished and the target is 17, a press of 16416 starts it and
            // nextState -1 stops the bar from being drawn.
            if (nextState == 17 && finished && isPressed(16416)) {
                playSound(15);
                stepPause(nextState);
                nextState = -1;
            }
            advanceStep();
            consumePendingState();
        }
        if (paintPhase == 2) {
            if (!introDone) {
                fillRect(0, 184 - sprites[5].height, 176, 24 + sprites[5].height);
            }
            if (menuIndex == 0) {
                setColor(0);
                fillArea(0, 0, 176, 208);
            } else if (dirty || needsRefresh || (finished)) {
                drawFrameBorder();
                if (inLevel) {
                    inLevel = false;
                } else if ((dirty || needsRefresh) && !hasMessage) {
                    drawStatusText(234);
                }
                dirty = false;
            }
            // Width of the loading bar, at most 132 pixels
            int barWidth;
            // The bar fills in proportion to scrollOffset over cheatCount, e.g. 5 of 10 gives 66
            // pixels.
            if ((barWidth = (scrollOffset * 132) / cheatCount) > 132) {
                barWidth = 132;
            }
            if (sprites[5] != null) {
                if (nextState == 17) {
                    if (introDone) {
                        introDone = false;
                    }
                    if (finished) {
                        if (isTimerTick()) {
                            sprites[4].drawLabel(graphics, BaseCanvas.getLabel(38), 88, 188, 3);
                        }
                        // A finished load shows only the blinking prompt and skips the bar.
                        return;
                    }
                    sprites[5].drawLabel(graphics, getString(36), 88, 184, 3);
                } else if (getString(36) != null && !finished) {
                    sprites[5].drawLabel(graphics, getString(36), 88, 184, 3);
                }
            }
            if (nextState == -1) {
                return;
            }
            setColor(0xFFFFFF);
            // 132-pixel frame with the fill inset by one pixel, so the fill is one pixel narrower
            // than barWidth.
            fillBar(22, 190, 132, 6);
            setColor(0x900000);
            fillArea(23, 191, barWidth - 1, 5);
            fillRect(0, 0, 176, 208);
        }
    }

    private static int getInputAction() {
        // The first matching mask wins, so an input matching several masks maps to the earliest
        // action; no match returns 0.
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

    private static void onOptionPhase(int paintPhase2) throws Exception {
        if (paintPhase2 == 0) {
            setCommands(-1, -1, false);
            progress.setText(getString(36), 0);
            hasSave = true;
            setCursor(0);
            clearLevelState();
        }
        // Leaves only when progress accepts the key mapped from the current input; with a message
        // pending it goes through state 4 with 6 queued.
        if (paintPhase2 == 1 && progress.hasKey(getInputAction())) {
            levelIndex = 22;
            if (hasMessage) {
                menuIndex = 2;
                nextState = 6;
                stepPause(4);
            } else {
                stepPause(6);
            }
        }
        if (paintPhase2 == 2) {
            progress.draw(graphics);
        }
    }

    private static void onResumePhase(int paintPhase2) throws Exception {
        if (paintPhase2 == 0) {
            dirty = true;
            setCommands(-1, 0, false);
        }
        // Setting hasMessage here is what routes the later option screen through state 4.
        if (paintPhase2 == 1 && isPressed(81952)) {
            hasMessage = true;
            stepPause(22);
        }
        if (paintPhase2 == 2) {
            drawBackdrop();
            setColor(-1);
            String string = getString(306);
            sprites[5].setFrame(0);
            short[] widths = sprites[4].measureText(string, 170, 200);
            sprites[5].drawText(graphics, string, widths, 88, 104, 0, 4, 3);
            if (isTimerTick()) {
                sprites[4].drawLabel(graphics, getLabel(38), 88, 195, 3);
            }
        }
    }

    private void onGamePhase(int paintPhase2) throws Exception {
        if (paintPhase2 == 0) {
            createOffscreenBuffer();
            forceRedraw = true;
            setPanOffset(0);
            setItems(0, mainMenuItems, 4);
            // Continue replaces New game once any progress exists
            unlockedAll = unlockedAll || levelProgress > 1;
            if (!unlockedAll) {
                removeItem(102, true);
            }
            if (unlockedAll) {
                removeItem(299, true);
            }
            // The load entry is offered only when progress reports a save.
            if (!progress.hasSave()) {
                removeItem(297, true);
            }
            setCommands(-1, 0, false);
            dirty = true;
            setScrollPosition(defaultScroll);
            // frames depends on cooldown, e.g. cooldown 20 gives 62.
            frames = 72 - (cooldown >> 1);
            if (levelIndex == 12 || levelIndex == 22) {
                setOffsets(0, 0);
            }
            if (images[0] == null) {
                openResource("/7");
                readResource(0);
                byte[] data = readResource(0);
                images[0] = Image.createImage(data, 0, data.length);
                closeResource();
            }
            hasMessage = false;
        }
        if (paintPhase2 == 3) {
            pageStarts[0] = cursor;
        }
        if (paintPhase2 == 4) {
            keyState = 0;
        }
        if (paintPhase2 == 1) {
            if (cancelled) {
                // Answer to a confirmation prompt
                cancelled = false;
                // keyValue names the prompt that was answered and keyState 1 means it was
                // accepted; any other answer just returns to the menu.
                if (keyValue == 39 && keyState == 1) {
                    clearLevelState();
                    exit();
                    return;
                } else if (keyValue == 42 && keyState == 1) {
                    pendingAction = 4;
                    nextState = 11;
                    levelIndex = 6;
                    // Starting over from the prompt wipes progress before going to state 11.
                    resetProgress();
                    setCursor(3);
                    pageStarts[1] = 0;
                }
            } else {
                checkCheatCode();
                if (isPressed(3332)) {
                    playSound(16);
                }

                handleScroll();
                if (isPressed(81952)) {
                    int itemId = itemIds2[cursor];
                    playSound(15);
                    if (itemId == 69) {
                        // With progress present the player must confirm before starting over;
                        // without it the new game starts at once from level 0.
                        if (unlockedAll) {
                            pendingAction = 2;
                            setModeNumber(42, 0, true);
                        } else {
                            pendingAction = 4;
                            nextState = 11;
                            levelIndex = 6;
                            currentLevel = 0;
                            pageStarts[1] = 0;
                        }
                    } else if (itemId == 102) {
                        nextState = 17;
                        menuIndex = 1;
                        stepPause(4);
                        // resumeLevel is clamped here as well, so a value set after loading cannot
                        // index past levelSizes.
                        if (resumeLevel >= levelSizes.length) {
                            resumeLevel = levelSizes.length - 1;
                        }
                        currentLevel = resumeLevel;
                    } else if (itemId == 75) {
                        pendingAction = 4;
                        nextState = 8;
                        levelIndex = 6;
                        pageStarts[2] = 0;
                    } else if (itemId == 76) {
                        pendingAction = 4;
                        nextState = 15;
                    } else if (itemId == 78) {
                        pendingAction = 4;
                        nextState = 18;
                    } else if (itemId == 80) {
                        pendingAction = 2;
                        setModeNumber(39, 0, true);
                    } else if (itemId == 45) {
                        pendingAction = 4;
                        nextState = 7;
                    } else if (itemId == 299) {
                        nextState = 17;
                        menuIndex = 1;
                        stepPause(4);
                    } else if (itemId == 297) {
                        stepPause(22);
                    }
                }
            }
            consumePending(true);
        }
        if (paintPhase2 == 2) {
            if (dirty || needsRefresh) {
                // The static part is built once into the offscreen buffer; later frames redraw
                // only the overlay and the items on top of it.
                if (forceRedraw) {
                    beginOffscreen();
                    drawBackdrop();
                    if (sprites[10] != null && !confirmed) {
                        sprites[10].drawCentered(graphics, 0, 88, sprites[10].getFrameWidth(0) / 2 + 0, 0);
                    }
                    if (confirmed) {
                        frames = 72 - (cooldown >> 1);
                        if (cooldown != 20 + cursorY) {
                            setSlotPosition(cursorY);
                        }
                        // Drawn twice, with the last flag false for the buffered pass and true for
                        // the per-frame pass.
                        drawEntryPanel(24, frames, cursorY, keyState == 1 ? 0 : 1, false, currentText);
                    } else {
                        drawItems(171, 90, true);
                    }
                    drawMenuExtras();
                    clearTiles();
                    forceRedraw = false;
                }
                drawOverlay2();
                if (confirmed) {
                    drawEntryPanel(24, frames, cursorY, keyState == 1 ? 0 : 1, true, currentText);
                } else {
                    drawItems(171, 90, false);
                }
                dirty = false;
            }
            if (!confirmed) {
                drawHover2();
            }
        }
        if (paintPhase2 == 4) {
            setOffsets(0, 0);
        }
    }

    private void onStagePhase(int paintPhase) throws Exception {
        if (paintPhase == 0) {
            setItems(2, helpItems, helpItems.length);
            setCommands(2, 0, false);
            dirty = true;
            setScrollPosition(defaultScroll);
            forceRedraw = true;
        }
        if (paintPhase == 3) {
            pageStarts[2] = cursor;
            cursorActive = false;
        }
        if (paintPhase == 4) {
            keyState = 0;
        }
        if (paintPhase == 1) {
            if (cancelled) {
                // Answer to a confirmation prompt
                cancelled = false;
                // Only an accepted answer to prompt 96 clears progress and the last-level flag;
                // cursorActive is reset either way.
                if (keyValue == 96 && keyState == 1) {
                    resetProgress();
                    lastLevelDone = false;
                    setCursor(3);
                    setModeText(getString(97));
                    confirmed = true;
                }
                cursorActive = false;
            } else {
                handleScroll();
                if (isPressed(3332)) {
                    playSound(16);
                }
                if (isPressed(81952)) {
                    playSound(15);
                    // Item ids are compared with their top four bits masked off, so flags kept
                    // there do not change which entry matches.
                    if ((itemIds2[cursor] & 268435455) == 93) {
                        pendingAction = 2;
                        setModeNumber(96, 0, true);
                        levelIndex = 8;
                        // cursorActive makes Back return to state 8 instead of 6 until the prompt
                        // is answered.
                        cursorActive = true;
                    } else if ((itemIds2[cursor] & 268435455) == 29) {
                        pendingAction = 4;
                        nextState = 10;
                        optionMode = 1;
                    } else if ((itemIds2[cursor] & 268435455) == 53) {
                        pendingAction = 4;
                        nextState = 11;
                        levelIndex = 8;
                    }
                } else if (isPressed(32768)) {
                    playSound(14);
                    pendingAction = 4;
                    if (cursorActive) {
                        nextState = 8;
                    } else {
                        nextState = 6;
                    }
                }
            }
            consumePending(true);
        }
        if (paintPhase == 2) {
            // Nothing is painted unless a redraw was requested.
            if (!dirty && !needsRefresh) {
                return;
            }
            if (forceRedraw) {
                beginOffscreen();
                if (confirmed && keyValue == -1) {
                    sprites[2].setFrame(1);
                    sprites[2].draw(graphics, 0, 0, 88, 104, 0);
                }
                drawBackdrop();
                if (confirmed) {
                    if (keyValue == -1) {
                        textWidths = sprites[5].measureText(currentText, 188, 0);
                        sprites[5].setFrame(0);
                        sprites[5].drawText(graphics, currentText, textWidths, 88, 110, 0, 999, 17);
                    } else {
                        if (cooldown != 20 + cursorY) {
                            setSlotPosition(cursorY);
                        }
                        drawEntryPanel(24, 45, cursorY, keyState == 1 ? 0 : 1, false, currentText);
                    }
                } else {
                    sprites[5].drawLabel(graphics, getLabel(75), 88, 10, 3);
                    drawItems(171, 90, true);
                }
                clearTiles();
                forceRedraw = false;
            }
            drawOverlay2();
            if (confirmed) {
                drawEntryPanel(24, 45, cursorY, keyState == 1 ? 0 : 1, true, currentText);
            } else {
                drawItems(171, 90, false);
            }
            dirty = false;
        }
        if (paintPhase == 4) {
            setOffsets(0, 0);
        }
    }


}
