import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements InputListener {
    static Hero hero;
    public static Actor activeActor;
    static boolean actorInRange;
    static String statusText;
    static Actor heldSprite;
    public static Dialog2 dialog;
    public static Actor focusSprite;
    public static int currentState;
    public static boolean hasNextState;
    public static boolean firstFrame;
    public static int frameTimer;
    public static int frameCounter2;
    public static boolean running = true;
    public static int menuIndex;
    public static int nextState;
    public static int loadedCount;
    public static int cheatCount;
    public static int currentLevel = -1;
    public static boolean commandBarShown = false;
    public static int cursor;
    public static final int[] optionsItems = { 54, 55, 56 };
    public static final int[] introItems = { 34, 35 };
    public static final int[][] levelCells;
    public static int NumberChange;
    public static int mapWidth;
    static Image bgImage;
    static Graphics offscreenGraphics;
    static int renderLevel;
    static int[] unlockOrder;
    public static boolean[] levelUnlocked;
    public static Image[] images;
    public static Bitmap[] sprites;
    public static Animator renderer;
    public static Animator mapRenderer;
    public static Bitmap[] images2;
    public static boolean needsFullRedraw;
    public static int hintTimer;
    public static int currentIndex;
    public static int chapter;
    public static boolean allCheatsOn;
    public static int[] hudMetrics;
    private static byte[] paletteData;
    public static final int[] levelCodes;
    public static int cameraX;
    public static int cameraY;
    static int flagA;

    static int flagB;
    static int rightLimit;
    static int bottomLimit;
    static boolean hudHidden;
    static int pressedThisFrame;
    public static int[] pendingX;
    public static int[] pendingY;
    public static int bonusCount;
    static int animTimer;
    static int scrollX;
    static int mapSlot;
    static boolean localizedText;
    private static int bitPos;
    private static int fadeMode;
    public static int bgColor;
    public static boolean borderDirty;
    public static boolean slowMotion2;
    public static int slowFactor;
    public static byte[][][] animData;
    public static short[] animOffsets;
    public static Dialog activeDialog;
    static final int paramSizes[];
    public static int slideOffset;
    public static int slideSpeed;
    public static String[] texts;
    static int flashRadius;
    static Animator hudSprite;
    static Animator levelSprite;
    public static boolean menuDirty;
    public static boolean hasNotice;
    static int popupIds[];
    static int popupActive[];
    static int popupY[];
    static int popupMaxY[];
    static int popupDelay[];
    static int popupLife[];
    static Animator overlay;
    static String messageText;
    static int flagD;
    public static int hudX;
    public static int hudY;
    public static int cheatCountdown;
    public static int levelStars;
    public static int fadeColor;
    public static int fadeLevel;
    public static int pendingCount;
    public static int pendingTimer;
    private static boolean stageCleared;

    // Octagonal approximation of the length of (dx, dy).
    private static int approxDistance(int dx, int dy) {
        // Approximates sqrt(dx² + dy²) with shifts only: for dx = dy = 8 it gives 16 - 4 - 2 + 1 =
        // 11, against a true 11.3. A zero vector returns at once.
        if (dx == 0 && dy == 0) return 0;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int small = dx > dy ? dy : dx;
        // small is the shorter of the two legs. Dropping 3/8 of it, as 1/2 + 1/4 - 1/8, bends the
        // plain dx + dy sum toward the Euclidean length.
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
    }

    public static int tileDistance(int x1, int y1, int x2, int y2) {
        // Both deltas drop their low 8 bits before measuring. The arithmetic shift floors, so a
        // raw delta of -1 becomes -1 and still counts as distance 1, while +1 becomes 0.
        return approxDistance((x2 - x1) >> 8, (y2 - y1) >> 8);
    }

    public static int distanceBetween(Actor a1, Actor a2) {
        return tileDistance(a1.x, a1.y, a2.x, a2.y);
    }

    public static int tileTypeAtPixel(int x, int y) {
        // Bounds come from hudMetrics[2] and [3] in pixels, and each tile is 15 pixels square.
        // Anything outside reads as type 2, the same as tileTypeAt.
        if (x < 0 || x >= hudMetrics[2] || y < 0 || y >= hudMetrics[3]) return 2;
        int tx = x / 15;
        int ty = y / 15;
        // Cells store type - 1, so the stored byte is shifted back up here. setTileType writes the
        // matching offset.
        return paletteData[tx + ty * hudMetrics[0]] + 1;
    }

    public static int tileTypeAt(int x, int y) {
        if (x < 0 || x >= hudMetrics[0] || y < 0 || y >= hudMetrics[1]) return 2;
        return paletteData[x + y * hudMetrics[0]] + 1;
    }

    public static boolean setTileType(int x, int y, int type) {
        if (x < 0 || x >= hudMetrics[0] || y < 0 || y >= hudMetrics[1]) return false;
        // A type of 0 stores -1, which tileTypeAt and tileTypeAtPixel then read back as 0.
        paletteData[x + y * hudMetrics[0]] = (byte) (type - 1);
        return true;
    }

    public static void queueTileReset(int tx, int ty) {
        // At most 15 resets are held per flush, and later calls are dropped silently. pendingX and
        // pendingY need room for 15 entries.
        if (bonusCount < 15) {
            pendingX[bonusCount] = tx;
            pendingY[bonusCount] = ty;
            bonusCount++;
        }
    }

    private static void flushTileResets() {
        for (int i = 0; i < bonusCount; i++) {
            // Entries already set to -1 are skipped. Processed entries are marked -1 as well as
            // the count being zeroed.
            if (pendingX[i] == -1 || pendingY[i] == -1) continue;
            setTileType(pendingX[i], pendingY[i], 0);
            pendingX[i] = -1;
            pendingY[i] = -1;
        }
        bonusCount = 0;
    }

    private static void updateTextPanel() {
        // animTimer is the text being shown and scrollX the last one to show. mapSlot -1 means no
        // panel.
        if (animTimer == -1 || scrollX == -1 || mapSlot == -1 || activeDialog == null) return;
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 208);
        sprites[4].setFont(2);
        String msg = null;
        if (localizedText) msg = getString(animTimer);
        else msg = texts[animTimer];
        short[] rows = sprites[4].wrapText(msg, 156, 168);
        sprites[4].drawWrapped(screen, msg, rows, 88, 104, 0, 100, 3);
        // mapSlot 0 waits for a key press before each advance. A positive value counts down ticks
        // to 0 and then waits. Values below -1 advance one text per frame until scrollX is passed.
        if (mapSlot == 0) {
            if (isTimerTick()) sprites[4].drawText(screen, getText(38), 88, 188, 3);
            activeDialog.tick();
            if (isPressed(16416)) {
                if (animTimer < scrollX) {
                    animTimer++;
                } else {
                    // Resetting all three to -1 makes the guard above skip the panel from the next
                    // frame on.
                    mapSlot = -1;
                    scrollX = -1;
                    animTimer = -1;
                    activeDialog.close();
                    return;
                }
            }
        } else if (mapSlot-- > 0) activeDialog.tick();
        else if (mapSlot < 0) {
            if (animTimer < scrollX) {
                animTimer++;
            } else {
                mapSlot = -1;
                scrollX = -1;
                animTimer = -1;
                activeDialog.close();
            }
        }
    }

    private static void updateFade() {
        // bitPos runs from 0 to 16. Mode 1 counts down and switches itself off at 0. Mode 2 counts
        // up and then holds at 16 while staying in mode 2.
        switch (fadeMode) {
            case 1:
                if (--bitPos <= 0) {
                    bitPos = 0;
                    fadeMode = 0;
                }
                break;

            case 2:
                if (++bitPos >= 16) bitPos = 16;
                break;
        }
    }

    public static void startFadeIn() {
        fadeMode = 2;
        bitPos = 0;
    }

    public static void startFadeOut() {
        fadeMode = 1;
        bitPos = 16;
    }

    public static void setShakeOffset(int color) {
        bgColor = color;
    }

    private static void drawBorder() {
        if (borderDirty) {
            borderDirty = false;
            screen.setColor(0xff0000);
            // Draws a 3-pixel red frame on the 176x208 screen. It starts below the 30-pixel top
            // bar, or at 90 while a dialog is open, and only once per markBorderDirty.
            int top = 30;
            if (dialog != null) top = 90;
            int height = 208 - top;
            fillRect(screen, 0, top, 3, height);
            fillRect(screen, 0, top, 176, 3);
            fillRect(screen, 0, 208 - 3, 176, 3);
            fillRect(screen, 176 - 3, top, 3, height);
        }
    }

    public static void markBorderDirty() {
        borderDirty = true;
    }

    public static void setSpeedFactor(int i) {
        // A zero or negative factor means normal speed, so slowFactor never drops below 1.
        if (i <= 0) {
            slowFactor = 1;
            slowMotion2 = false;
        } else {
            slowFactor = i;
            slowMotion2 = true;
        }
    }

    public static void resetFlags() {
        slowMotion2 = false;
        slowFactor = 1;
    }

    // Splits the packed animation blob into per-frame byte arrays; each frame
    // gets the offset of its command list appended as two little-endian bytes.
    private static void loadAnimData(byte[] src) {
        // Byte 0 holds the animation count, read as a signed byte, so it must be 0..127. Each
        // animation has a little-endian 2-byte offset, a frame-count byte and 2 skipped bytes.
        int pos = 0;
        pos++;
        short count;
        animData = new byte[count = (short) src[0]][][];
        animOffsets = new short[count];
        for (int i = 0; i < count; i++) {
            animOffsets[i] = (short) ((src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8));
            pos += 2;
            byte frameCount = src[pos++];
            pos += 2;
            animData[i] = new byte[frameCount][];
            int[] fastOffsets = new int[frameCount];
            for (int j = 0; j < frameCount; j++) {
                int tmp = pos;
                // Each frame starts with a type byte and one more byte. Types 2 and 3 carry 2
                // extra bytes, so the command list begins at frame offset 6 for them and 4
                // otherwise.
                byte fc = src[pos++];
                pos++;
                switch (fc) {
                    case 2:
                        pos += 2;
                        break;

                    case 3:
                        pos += 2;
                        break;
                }
                // Little-endian 16-bit command count. Each command is 2 bytes, a parameter count,
                // then parameters that are each a code byte plus a size fixed by the code.
                short fastTimes = (short) ((src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8));
                pos += 2;
                int fastLen = pos;
                for (int k = 0; k < fastTimes; k++) {
                    pos += 2;
                    byte paramCount = src[pos++];
                    for (int t = 0; t < paramCount; t++) {
                        byte code;
                        // Codes from 100 up take their payload size from paramSizes. Codes below
                        // 100 that are not listed consume only the code byte.
                        if ((code = src[pos++]) >= 100) {
                            new StringBuffer().append("READING CUSTOM PARAM").append(code).append(" ").append(paramSizeOf(code));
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
                                    // (code - 34) % 3 + 1 gives 1, 2 and 3 for codes 34/35/36 and
                                    // again for 37/38/39. Each width is read twice, so code 35
                                    // skips 2 + 2 + 2 = 6 bytes.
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
                int len2 = (pos - tmp);
                // Each frame keeps its raw bytes plus 2 trailing bytes. Those hold, little-endian,
                // where its command list starts within the frame, e.g. 6 for a type-2 frame.
                animData[i][j] = new byte[len2 + 2];
                fastOffsets[j] = (fastLen - tmp);
                System.arraycopy(src, tmp, animData[i][j], 0, len2);
                animData[i][j][len2] = (byte) (fastOffsets[j] & 255);
                animData[i][j][len2 + 1] = (byte) (fastOffsets[j] >> 8 & 255);
            }
        }
    }

    private static void clearAnimData() {
        animData = null;
        animOffsets = null;
        activeDialog = null;
    }

    static int paramSizeOf(int code) {
        // Only valid for codes from 100 to 99 + paramSizes.length.
        return paramSizes[(code - 100)];
    }

    public static void startSlideIn() {
        slideOffset = 0;
        slideSpeed = 4;
    }

    public static void startSlideOut() {
        // Slide-out starts from offset 25 and moves by -4, mirroring slide-in from 0 by +4.
        slideOffset = 25;
        slideSpeed = -4;
    }

    private static void loadTexts(String textFile, int language) {
        openText(textFile);
        BaseCanvas.selectEntry(language);
        texts = null;
        int textCount = BaseCanvas.readInt();
        new StringBuffer().append("textCount=").append(textCount);
        texts = new String[textCount];
        int[] start = new int[textCount];
        // The table holds cumulative end offsets, so the last entry is the total byte count.
        // textCount must be at least 1.
        for (int i = 0; i < textCount; i++) {
            start[i] = BaseCanvas.readInt();
        }
        int size;
        byte[] buffer;
        BaseCanvas.readBytes(buffer = new byte[size = start[textCount - 1]], 0, size);
        BaseCanvas.closeStream();
        statusText = "";
        try {
            for (int i = 0; i < textCount; i++) {
                if (i == 0) { 
                    // The first text runs from 0 and every later text starts where the previous
                    // one ends. A decoding error stops the loop and leaves the remaining entries
                    // null.
                    texts[i] = new String(buffer, 0, start[i], "UTF-8"); continue;
                }
                texts[i] = new String(buffer, start[i - 1], start[i] - start[i - 1], "UTF-8");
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
        hudSprite.setOffset(1, -1);
        hudSprite.setTransform(BaseCanvas.anchor);
        hudSprite.setPosition(88, 104);
        hudSprite.update();
        if (levelSprite == null) {
            levelSprite = new Animator(images2[10], 0, 0);
        }
        byte dir = (byte) 8;
        // Ranks 1..9 select offset 9 and 10 or more select 10. Rank 0 and negative ranks keep 8.
        if (Hero.rank > 0 && Hero.rank < 10) dir = 9;
        else if (Hero.rank >= 10) dir = 10; 
        levelSprite.setOffset(dir, -1);
        levelSprite.setTransform(BaseCanvas.anchor);
        levelSprite.setPosition(88, 104);
        levelSprite.update();
        if (hudHidden || dialog != null && dialog.isDone() || getState2() == 8) return;
        // Each arrow shows only while the camera can still scroll that way. Rank 10 and up use the
        // alternate set, 9 frames further on.
        if (cameraX > flagA) {
            byte frameindex = (byte) 4;
            if (Hero.rank >= 10) frameindex = 13;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        if (cameraX < rightLimit + 0) {
            byte frameindex = (byte) 5;
            if (Hero.rank >= 10) frameindex = 14;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        if (cameraY > flagB) {
            byte frameindex = (byte) 2;
            if (Hero.rank >= 10) frameindex = 11;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        if (cameraY < bottomLimit) {
            byte frameindex = (byte) 3;
            if (Hero.rank >= 10) frameindex = 12;
            hudSprite.bitmap.drawFrame(g, frameindex, 0, 88, 104, 0);
        }

        // hintTimer wraps to 0 once it reaches 32.
        if (hintTimer < 32) {
            if (hero.weapon != -1) {
                if (Hero.rank < 9) {
                    if (Hero.rank == 0) {
                        setColor(0);
                        // Blanks the strip from y = 166 (30 + 88 + 48) to the bottom, 42 pixels
                        // high.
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

            if (needsFullRedraw || hasPendingFrame) {
                int expr = 230;
                if (hero.weapon != -1) expr = 232;
                sprites[4].setFont(0);
                if (hero.weapon == -1) {
                    images2[4].drawFrame(g, 71, 0, 44 + textWidth(getString(229)) + 10, 164, 0);
                    sprites[4].drawText(g, getString(229), 44, 168, 20);
                }
                String msg = getString(expr);
                short[] rows = sprites[4].wrapText(msg, 150, 167 - 17 + 100);
                sprites[4].drawWrapped(g, getString(expr), rows, 88, 167 + 16, 0, 4, 17);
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
        images2[8].drawFrame(screen, 26, 0, 88, 111, 0);
        // The second frame is clipped to start at 23 + 50 * stats[2] / stats[1]. With 30 of 60 it
        // starts at x = 48. stats[1] must not be 0.
        setClip(23 + 50 * hero.stats[2] / hero.stats[1], 6, 50, 10);
        images2[8].drawFrame(screen, 25, 0, 88, 111, 0);
        setClip(0, 0, 176, 208);
    }

    private static boolean hasNoPendingRewards() {
        if (hero.stats[9] == 0 && hero.stats[10] == 0) return true;
        return false;
    }

    private void drawActionButtons() {
        setClip(0, 0, 176, 30);
        if (hasNotice) {
            images2[11].drawFrame(screen, 1, 0, 88, 111, 0);
            hasNotice = false;
        }

        if (hero.mount != -1) {
            if (mapRenderer != null) {
                if (mapRenderer.isFinished()) {
                    mapRenderer = null;
                } else {
                    setColor(0);
                    images2[11].drawFrame(screen, 1, 0, 88, 111, 0);
                    mapRenderer.setPosition(88, 111);
                    mapRenderer.setTransform(BaseCanvas.anchor);
                    mapRenderer.update();
                }
                menuDirty = true;
            }

            if (mapRenderer == null) {
                // portraitTable holds 7 entries per mount, and this reads entry 5 of the current
                // mount's block.
                images2[8].drawFrame(screen, Hero.portraitTable[5 + hero.mount * 7], 0, 88, 111, 0);

                if (hero.stats[9] == 0 && hero.stats[10] == 0 && isTimerTick()) {
                    images2[8].drawFrame(screen, 46, 0, 88, 111, 0);
                    hasNotice = true;
                }
                menuDirty = false;
            }
        }

        // With a mount and both counters at 0 the numbers blink with isTimerTick. Otherwise they
        // are always drawn. A stats[10] of -1 draws frame 6 instead of a number.
        if (hero.mount == -1 || hero.stats[9] != 0 || hero.stats[10] != 0 || isTimerTick()) {
            setColor(0);
            fillRect(screen, 122, 11, 25, 9);
            drawNumber(screen, hero.stats[9], 123, 11);
            images2[8].drawFrame(screen, 17, 0, 131, 11, 0);
            if (hero.stats[10] == -1) {
                images2[8].drawFrame(screen, 6, 0, 135, 11, 0);
            } else {
                drawNumber(screen, hero.stats[10], 135, 11);
            }
        }
    }

    private void drawScoreLabel() {
        setClip(0, 0, 176, 30);
        images2[8].drawFrame(screen, 4, 0, 12, 96, 0);
        setColor(0);
        fillRect(screen, 99, 9, 0, 0);
        drawNumber(screen, hero.stats[11], 99, 9);
    }

    private void drawOverlay(Graphics g) {
        setClip(0, 0, 176, 30);
        setColor(0x8f0000);
        fillRect(0, 0, 176, 30);
        images2[11].drawFrame(g, 1, 0, 88, 111, 0);
        images2[11].drawFrame(g, 2, 0, 88, 111, 0);
        images2[11].drawFrame(g, 0, 0, 88, 111, 0);
        images2[8].drawFrame(g, 45, 0, 88, 111, 0);
        drawStats();
        sprites[4].setFont(0);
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
                if (bitPos == 0 && dialog != null) {
                    dialog.needsRepaint = true;
                }
                sprites[4].setFont(0);
                // A popup rises 6 pixels per frame until it reaches 63 plus its frame width. It
                // then lives 12 more frames.
                if (popupY[i] > 63 + images2[7].frameWidth(images2[7].frameIndex(popupIds[i], 0))) popupY[i] -= 6;
                else popupLife[i]--;
                if (popupLife[i] <= 0) {
                    popupIds[i] = -1;
                }
                continue;
            }
            // Free slots are rearmed for the next popup. Slot 9 alone is marked inactive.
            popupY[i] = 98;
            popupLife[i] = 12;
            popupDelay[i] = 5;
            if (i == 9) popupActive[i] = 0;
            else popupActive[i] = 1;
        }
    }

    private static void updateMessage() {
        Bitmap s = images2[8];
        // flagD 0 builds the overlay and falls into drawing, 1 draws until the animation ends, and
        // -1 or any other value does nothing.
        switch (flagD) {
            case 0:
                overlay = new Animator(s, 0, 0);
                overlay.setOffset(32, 2);
                sprites[5].setText(messageText);
                overlay.setPosition(5, 40);
                flagD = 1;
                // fall through to draw the first frame

            case 1:
                if (!overlay.isFinished()) {
                    overlay.setTransform(BaseCanvas.anchor);
                    overlay.update();
                    sprites[5].drawText(screen, messageText, 25, 40, 6);
                } else {
                    flagD = -1;
                }
                break;
        }
    }

    private static void drawNumber(Graphics g, int n, int x, int y) {
        // Shows 0 to 9999 using digit frames 7..16, 4 pixels apart, and always at least two
        // digits. For example, 5 draws as "05" and 1005 keeps its zero hundreds digit.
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
        // maxHP must not be 0. hp above maxHP draws past the 51-pixel outline.
        fillRect(x - 25, y, 51 * hp / maxHP, 6);
        setColor(0xffffff);
        drawRect(x - 25, y, 51, 6);
    }

    public static void showTitle() {
        clearState();
        requestState(19);
    }

    public static void showMapScreen() {
        clearState();
        if (hero.pendingReset) hero.refresh();
        // Only 0 and 1 are valid, and anything else resets to 0.
        if (hudX < 0 || hudX >= 2) hudX = 0;
        requestState(20);
    }

    private void handleStageAction(int mode) throws Exception {
        int i;

        if (mode == 0) {
            clearCommands();
            releaseAll();
            levelStars = indexOfLevel(currentIndex);
            // currentIndex and cheatCountdown are advanced only long enough for
            // writeSaveSection(2) to store the next level. Both are restored right after.
            int num = currentIndex, temp = cheatCountdown;
            for (i = 0; i < unlockOrder.length - 1; i += 1) {
                // If the level is not in unlockOrder, or is its last entry, the saved index stays
                // the current one.
                if (currentIndex == unlockOrder[i]) {
                    currentIndex = unlockOrder[i + 1];
                    break;
                }
            }
            if (currentIndex >= cheatCountdown) {
                cheatCountdown = currentIndex + 1;
                // The unlock count never exceeds the number of level codes.
                if (cheatCountdown > levelCodes.length) cheatCountdown = levelCodes.length;
            }
            // Passing the last code in chapter 1 sets stageCleared once. allCheatsOn blocks a
            // repeat.
            if (currentIndex >= levelCodes.length && chapter == 1 && !allCheatsOn) {
                allCheatsOn = true;
                stageCleared = true;
            } else {
                stageCleared = false;
            }
            writeSaveSection(2);
            renderLevel = currentIndex;
            cheatCountdown = temp;
            currentIndex = num;
            playSound(4);
        }

        // frameTimer * 4 > 255 means frameTimer has reached 64.
        if (mode == 1 && frameTimer * 4 > 255) {
            requestState(21);
        }

        if (mode == 2) {
            fillRect(screen, 0, 0, 176, 208);
            // The last level uses text 313 and every other level uses 308.
            int key = (currentIndex == levelCodes.length - 1 ? 313 : 308);
            String text = getString(key);
            text = sprites[5].fitText(text, 116);
            sprites[5].drawText(screen, text, 88, 104, 3);
        }
    }
}
