import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements InputListener {
    static Player player;
    public static Actor currentActor;
    static String packName;
    public static World world;
    public static Overlay overlay;
    public static Actor focusActor;
    public static int gameState;
    public static int subState;
    public static boolean showIntro = true;
    public static int loadMode;
    public static int previousState;
    public static int loadStep;
    public static int loadStepCount;
    public static boolean loadDone;
    public static int leftSoftkey = -1;
    public static int rightSoftkey = -1;
    public static boolean softkeyBar = false;
    public static int[] menuSelections = new int[9];
    public static int[] menuItems;
    public static int[] menuEntries = new int[20];
    public static int menuTitle;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuCount;
    public static int menuRows;
    public static int menuResult;
    public static int markedRow = -1;
    public static boolean answerYes;
    public static boolean cancelled;
    public static int messageType;
    public static int messageId;
    public static String messageText;
    public static int messageChoice;
    public static boolean messageCancelable;
    public static int messageLines;
    public static byte[] saveData;
    static boolean iconsHidden;
    public static int frameCounter;
    public static int stepCounter;
    public static int scoreValue;
    public static int bonusValue;
    public static int timeValue;
    public static int levelValue;
    public static int livesValue;
    static int scratchX;
    static int scratchY;
    static int scratchW;
    static int scratchH;
    static int[] levelScores;
    public static int languageIndex;
    public static Image[] images;
    public static Sprite[] sprites;
    public static Sprite[] hudSprites;
    public static String wrappedMessage;
    public static short[] messageBreaks;
    public static boolean redraw;
    public static boolean hideCursor;
    public static int chapter;
    public static int volume;
    public static boolean tutorialDone;
    private static byte[] levelData;
    public static final String[] chapterPacks;
    public static int cameraX;
    public static Actor lastActor;
    static int fadeLevel;
    public static final int[][] hudSpriteData;
    public static int mapWidth;
    static int mapHeight;
    static int tileCount;
    static int layerCount;
    static int actorCount;
    private static int nextActorSlot;
    private static int busyTimer;
    public static int itemCount;
    public static Sequence activeSequence;
    public static int dialogTimer;
    static AnimPlayer actionIcon;
    static int tapRadius;
    public static int currentLevel;
    static byte[] stageData;
    public static boolean soundOn;
    static int eventCounter;
    public static int effectTimer;

    // Runs one step of loading (mode 0 and 1) or unloading (mode 2).
    private static void processLoadStep() {
        try {
            // Mode 1 frees the sprites and images[0] that mode 0 loaded, then builds a level from
            // the chapter's packs. Mode 2 frees the level and reloads those sprites and images[0].
            if (loadMode == 0) {
                switch (loadStep) {
                    case 0:
                        BaseCanvas.loadTextPack(new StringBuffer().append("/")
                                .append(BaseCanvas.getLanguageCode(languageIndex)).toString(), 0);
                        break;
                    case 1:
                        BaseCanvas.openPack("/2");
                        // packName follows the currently open pack and goes back to "" after each
                        // close, because loadSpriteCached hands it to isRawData.
                        packName = "/2";
                        break;
                    case 2:
                        sprites[4] = loadSprite(1, 7, false, false);
                        sprites[5] = sprites[4];
                        break;
                    case 3:
                        {
                            // This reads from pack "/2", which step 1 opened and step 4 closes, so
                            // the step must stay between them. sprites[5] is the same object that
                            // step 2 stored in sprites[4].
                            short[] paletteData = (short[]) BaseCanvas.readObject(0);
                            sprites[4].setPaletteData(paletteData);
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
                        // stageData is kept after its pack is closed and is applied afterwards.
                        stageData = (byte[]) BaseCanvas.readObject(7);
                        BaseCanvas.closePack();
                        packName = "";
                        applyStageData();
                        break;
                    case 13:
                        BaseCanvas.openPack("/3");
                        applyStageData();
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
                            // data was already released at load unless isRawData kept it. Only the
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
                        loadLanguagePack(new StringBuffer().append("/")
                                .append(BaseCanvas.getLanguageCode(languageIndex)).toString(), 1 + chapter);
                        break;
                    case 3:
                        // chapterPacks holds two names per chapter: the entry at chapter*2 is used
                        // for the map data and the next one for the tileset. For chapter 2 these
                        // are entries 4 and 5.
                        BaseCanvas.openPack(chapterPacks[chapter << 1]);
                        break;
                    case 4:
                        loadMapData();
                        break;
                    case 5:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 6:
                        BaseCanvas.openPack(chapterPacks[(chapter << 1) + 1]);
                        loadTileset();
                        break;
                    case 7:
                        loadTileImages();
                        break;
                    case 8:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 9:
                        initMap();
                        break;
                    case 10:
                        BaseCanvas.openPack("/8");
                        // Pack "/8" stays open for steps 11 to 22, which load the HUD sprites from
                        // it, and is closed in step 23. The hudSprites array must exist before
                        // those steps run.
                        packName = "/8";
                        if (hudSprites == null) {
                            hudSprites = new Sprite[12];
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
                        // Each hudSpriteData row gives a hudSprites index, a value passed on to
                        // loadExtra, and a data id read from pack "/9". Rows whose sprite is
                        // missing are skipped without reading their data.
                        for (int i = 0; i < hudSpriteData.length; i++) {
                            if (hudSprites[hudSpriteData[i][0]] != null) {
                                hudSprites[hudSpriteData[i][0]].loadExtra(hudSpriteData[i][1],
                                        BaseCanvas.readData(hudSpriteData[i][2]));
                            }
                        }
                        break;
                    case 26:
                        BaseCanvas.closePack();
                        packName = "";
                        break;
                    case 27:
                        // Without level data no actors are spawned, but the camera and HUD are
                        // still set up.
                        if (levelData != null) {
                            spawnActors(levelData);
                            activateActors(0);
                        }
                        setupCamera();
                        setupHud();
                        break;
                    case 28:
                    case 29:
                        break;
                    default:
                        // steps 11..22 load the twelve HUD sprites
                        if (loadStep >= 11 && loadStep < 23) {
                            loadHudSprite(loadStep - 11);
                        }
                        break;
                }
            } else if (loadMode == 2) {
                switch (loadStep) {
                    case 0:
                        releaseActors();
                        clearLevel(true);
                        clearEffects();
                        releaseWorldTables();
                        break;
                    case 1:
                        if (hudSprites != null) {
                            for (int i = 0; i < 12; i++) {
                                if (hudSprites[i] != null) {
                                    hudSprites[i].dispose();
                                    hudSprites[i] = null;
                                }
                            }
                        }
                        hudSprites = null;
                        break;
                    case 2:
                        unloadMap();
                        if (previousState == 6) {
                            exitMode(0);
                        }
                        BaseCanvas.freeMemory();
                        break;
                    case 3:
                        {
                            BaseCanvas.openPack("/6");
                            packName = "/6";
                            // Level loading clears sprites[12], so it is rebuilt here. If it is
                            // still present, it is kept.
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
        // still use up one call. Once loadStep reaches loadStepCount, loadDone stops any further
        // advance.
        if (!loadDone) {
            loadStep++;
            if (loadStep >= loadStepCount) {
                loadDone = true;
            }
        }
    }

    private static void loadWorldTables() {
        // These tables are read from pack "/4", which must be open. Object 6 is read but its value
        // is not kept.
        World.tileData = (int[][]) BaseCanvas.readObject(0);
        World.tileFlags = (int[]) BaseCanvas.readObject(1);
        World.tileAnims = (int[][]) BaseCanvas.readObject(2);
        Actor.typeTable = (int[][]) BaseCanvas.readObject(3);
        BaseCanvas.readObject(6);
        Player.stageInfo = (int[]) BaseCanvas.readObject(4);
    }

    /**
     * This clears the same five fields that loadWorldTables sets.
     */
    private static void releaseWorldTables() {
        World.tileData = null;
        World.tileFlags = null;
        World.tileAnims = null;
        Actor.typeTable = null;
        Player.stageInfo = null;
    }

    // Each record: count byte, then count little-endian shorts; the first short is the actor id.
    private static void spawnActors(byte[] data) {
        clearActors();
        // nextActorSlot restarts at 32 on every spawn pass.
        nextActorSlot = 32;
        short pos = 0;
        try {
            // Example record: bytes 02 05 00 0A 00 give count 2, values {5, 10} and id 5. A count
            // of 0 or a record cut short throws inside the loop, and the catch then ends spawning
            // with the remaining records unread.
            while (pos < data.length) {
                int count = data[pos++] & 0xff;
                short[] values = new short[count];
                for (int k = 0; k < count; k++) {
                    values[k] = (short) (data[pos] & 0xff | (data[pos + 1] & 0xff) << 8);
                    pos += 2;
                }
                short id = values[0];
                // The record's bytes are already consumed, so skipping a collected id still leaves
                // pos on the start of the next record.
                if (isCollected(id)) {
                    continue;
                }
                Actor actor = Actor.create(id, values);
                if (actor.type == 0) {
                    // For type 0 the cast needs Actor.create to have returned a Player; a
                    // ClassCastException would end spawning through the catch.
                    player = (Player) actor;
                }
                if (actor.type == 8 && actor.params[0] != 0 && actor.params[9] != -1) {
                    actor.script = null;
                    actor.script = new Sequence();
                    int index = Sequence.findIndex(actor.params[9]);
                    // Type 8 actors with params[0] set and params[9] not -1 get a fresh script,
                    // started at the index found for params[9] and updated once at spawn time.
                    actor.script.start(index);
                    actor.script.update();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Sprite loadSprite(int dataId, int palettes, boolean buildImages, boolean releaseData) {
        return loadSpriteCached(dataId, palettes, buildImages, releaseData, false);
    }

    private static Sprite loadSpriteCached(int dataId, int palettes, boolean buildImages, boolean releaseData,
            boolean cached) {
        Sprite sprite = new Sprite();
        sprite.load(BaseCanvas.readData(dataId), 0);
        // Data that isRawData reports for this id and pack keeps its raw data and gets no prebuilt
        // images. For this reason packName must name the open pack whenever loadSprite runs.
        if (isRawData(dataId, packName)) {
            buildImages = false;
            releaseData = false;
        }
        new StringBuffer().append("dataID=").append(dataId);
        new StringBuffer().append("s_pack_filename_1=").append(packName);
        if (cached) {
            sprite.setCached(true);
        }
        // one image set per bit of the palette mask
        for (int p = 0; palettes >> p != 0; p++) {
            if ((palettes >> p & 1) != 0 && buildImages) {
                sprite.buildImages(p, 0, -1, -1);
            }
        }
        // Data is released only after images were built from it, so a sprite that draws from its
        // raw data keeps it.
        if (buildImages && releaseData) {
            sprite.releaseData();
        }
        return sprite;
    }

    /**
     * The argument order is right first, then left.
     */
    private static void setSoftkeys(int right, int left, boolean bar) {
        leftSoftkey = left;
        rightSoftkey = right;
        softkeyBar = bar;
    }

    private static void drawSoftkeys() {
        if (gameState == 17) {
            BaseCanvas.setClip(0, 0, 176, 208);
        }
        Graphics g = BaseCanvas.graphics;
        if (BaseCanvas.isBuffered()) {
            g = BaseCanvas.graphics;
        }
        // Nothing is drawn unless a redraw is pending, a full repaint is requested, or the state
        // is 17, 20 or 21. A running sequence outside states 12 to 14 also forces drawing.
        if (!redraw && !BaseCanvas.repaintAll
                && (activeSequence == null || gameState == 12 || gameState == 13 || gameState == 14)
                && gameState != 21 && gameState != 20 && gameState != 17) {
            return;
        }
        if (softkeyBar) {
            g.setColor(0);
            // The bar covers the bottom 15 rows of the 176x208 screen, y 193 to 207.
            BaseCanvas.fillRect(g, 0, 193, 176, 15);
        }
        if (leftSoftkey != -1 && rightSoftkey != -3 && leftSoftkey != -2) {
            sprites[9].paintFrame(BaseCanvas.graphics, 10, 0, 12, 205, 0);
        }
        if (rightSoftkey != -1 && rightSoftkey != -3 && rightSoftkey != -2) {
            sprites[9].paintFrame(BaseCanvas.graphics, 12, 0, 164, 205, 0);
        }
        if (sprites != null && sprites[5] != null) {
            sprites[5].setPalette(0);
            if (leftSoftkey != -1 && leftSoftkey == -2 && hudSprites != null && hudSprites[8] != null) {
                hudSprites[8].paintFrame(g, 28, 0, 12, 205, 0);
            }
            if (rightSoftkey != -1) {
                if (activeSequence != null && activeSequence.active && gameState == 17) {
                    if (gameState == 17) {
                        hudSprites[8].paintFrame(g, 31, 0, 164, 205, 0);
                        return;
                    }
                } else {
                    if (rightSoftkey == -2) {
                        return;
                    }
                    // Right softkey -3 shows an action icon in place of a label. It plays
                    // animation 22 when the world offers a use, 20 for talk, and otherwise 40. It
                    // is hidden while a type 26 target is set, during dialog, busy time or an
                    // overlay, and while the player is in jump state 1, moving on a ladder, busy
                    // or in action 38.
                    if (rightSoftkey == -3) {
                        if (gameState != 17 || player.target != null && ((Actor) player.target).type == 26) {
                            return;
                        }
                        if (dialogTimer > 0 || busyTimer != 0 || overlay != null) {
                            return;
                        }
                        Sprite icons = hudSprites[8];
                        if (actionIcon == null) {
                            actionIcon = new AnimPlayer(icons, 0, 0);
                        }
                        actionIcon.tick(BaseCanvas.frameTime);
                        actionIcon.setPosition(0, 208);
                        if (world != null && world.isReady() && (world.canTalk || world.canUse)) {
                            if (world.canUse) {
                                if (actionIcon.isFinished() || actionIcon.animation != 22) {
                                    actionIcon.play(22, -1);
                                }
                            } else if (world.canTalk && (actionIcon.isFinished() || actionIcon.animation != 20)) {
                                actionIcon.play(20, -1);
                            }
                        } else {
                            if (player.jumpState == 1 || player.ladderDir == 1 || player.ladderDir == -1
                                    || player.busy || ((Actor) player).action == 38) {
                                return;
                            }
                            if (actionIcon.animation != 41 || actionIcon.isFinished()) {
                                actionIcon.play(40, -1);
                            }
                        }
                        hudSprites[11].paintFrame(BaseCanvas.graphics, 7, 0, 176, 208, 0);
                        actionIcon.paint();
                        // shrinking circle after the key was pressed
                        if (tapRadius > 0) {
                            BaseCanvas.setDrawColor(-1);
                            BaseCanvas.fillArc(160 - (tapRadius >> 1), 201 - (tapRadius >> 1), tapRadius, tapRadius,
                                    0, 360);
                            tapRadius -= 14;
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
        menuItems = items;
        menuCount = items.length;
        // menuEntries has 20 slots, so items must hold at most 20 entries.
        for (int i = 0; i < menuCount; i++) {
            menuEntries[i] = items[i];
        }
        resetMenuCursor(menuId, rows);
    }

    private static void initTitledMenu(int menuId, int title, int[] items, int rows) {
        menuItems = items;
        menuCount = items.length;
        menuTitle = title;
        for (int i = 0; i < menuCount; i++) {
            menuEntries[i] = items[i];
        }
        resetMenuCursor(menuId, rows);
    }

    private static void resetMenuCursor(int menuId, int rows) {
        menuScroll = 0;
        menuRows = rows;
        // menuId selects one of the nine remembered cursor positions. A negative id starts the
        // cursor at 0.
        menuCursor = menuId < 0 ? 0 : menuSelections[menuId];
        if (menuCursor > menuCount) {
            menuCursor = 0;
        }
        // This scrolls so the cursor sits on the last visible row. For example, cursor 6 with 4
        // rows gives scroll 3.
        if (menuCursor > menuRows - 1) {
            menuScroll = menuCursor - (menuRows - 1);
        }
    }

    // Marks an entry as disabled (high bit) and, if asked, removes it from the list.
    private static void disableMenuItem(int item, boolean remove) {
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
            if (menuCursor > menuCount) {
                menuCursor = 0;
            }
            if (menuCursor > menuRows - 1) {
                menuScroll = menuCursor - (menuRows - 1);
            }
        }
    }

    // Moves the cursor up or down, skipping disabled entries.
    private static void updateMenuCursor() {
        // Lists that fit (menuCount <= menuRows) wrap without scrolling, while longer lists scroll
        // with the cursor. The skip loops need at least one entry without the high bit, or the
        // scrolling branch never ends.
        if (isKeyPressed(1028)) {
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
                            // After wrapping to the last entry, the list scrolls to its end. For
                            // example, 10 entries in 4 rows give scroll 6.
                            menuScroll = 0 > menuCount - menuRows ? 0 : menuCount - menuRows;
                        }
                    } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                }
            }
            redraw = true;
        }
        if (isKeyPressed(2304)) {
            moveDown: {
                if (menuCount <= menuRows) {
                    int cursor = menuCursor;
                    do {
                        if (cursor >= menuCount) {
                            break moveDown;
                        }
                        cursor++;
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
                        if (menuCursor == menuCount) {
                            menuCursor = 0;
                            menuScroll = 0;
                        }
                    } while ((menuEntries[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                }
            }
            redraw = true;
        }
    }

    /**
     * Result 4 returns to previousState, and 1 switches to state 4. Results 2 and 3 record a yes
     * or no answer and hide the cursor. menuResult is always reset, so a result takes effect once,
     * and the return value is always true.
     */
    private static boolean applyMenuResult(boolean apply) {
        if (apply) {
            if (menuResult == 4) {
                changeState(previousState);
            } else if (menuResult == 1) {
                changeState(4);
            } else if (menuResult == 2) {
                answerYes = true;
                hideCursor = true;
                redraw = true;
            } else if (menuResult == 3) {
                answerYes = false;
                hideCursor = true;
                redraw = true;
            }
        }
        menuResult = 0;
        return true;
    }

    private static void drawMenu(int x, int y, boolean framesOnly) {
        drawMenuItems(x, y, framesOnly, false);
    }

    private static void drawMenuItems(int x, int y, boolean framesOnly, boolean withText) {
        int savedCursor = menuCursor;
        markedRow = -1;
        // With hideCursor set, the cursor is -1 for this draw only, so no row is drawn as
        // selected. It is restored at the end.
        if (hideCursor) {
            menuCursor = -1;
        }
        // scroll arrows
        if (menuCount > menuRows) {
            sprites[9].paintModule(BaseCanvas.graphics, 6, 117, y - sprites[9].getFrameHeight(6) * 3 / 2 + 0, 0);
            sprites[9].paintModule(BaseCanvas.graphics, 7, 117, y + menuRows * 25 + sprites[9].getFrameHeight(6) / 2 + 0,
                    0);
        }
        String text = "";
        // Only min(menuCount, menuRows) rows are drawn, so an empty menu draws nothing and the
        // modulo below never divides by zero. Rows are 25 pixels apart.
        for (int row = 0; row < (menuCount < menuRows ? menuCount : menuRows); row++) {
            int index;
            if ((index = (menuScroll + row) % menuCount) >= 0) {
                if (!framesOnly || withText) {
                    // The mask keeps the low 28 bits and drops the disabled flag from the text id.
                    // Without menuItems, each row is labelled with the title text and its 1-based
                    // number.
                    String label = menuItems != null ? getText(menuEntries[index] & 0xfffffff)
                            : new StringBuffer().append(getText(menuTitle)).append(" ").append(index + 1).toString();
                    text = label.toUpperCase();
                    sprites[5].prepareText(text);
                    // Entry 297 is drawn with palette 3, and its row is stored in markedRow for
                    // drawMenuMarker.
                    if (menuEntries[index] == 297) {
                        sprites[5].setPalette(3);
                        markedRow = row;
                    } else if ((menuEntries[index] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[5].setPalette(2);
                    } else if (!answerYes) {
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
        // markedRow comes from the last drawMenuItems call. The marker assumes rows start at y 90
        // with 25-pixel spacing, so row 2 is clipped to y 130 to 149.
        if (markedRow != -1 && images[0] != null) {
            saveClip();
            BaseCanvas.setClip(5, 90 + markedRow * 25 - 10, 35, 20);
            updateBlink();
            if (isBlinkVisible()) {
                BaseCanvas.drawImage(images[0], 5, 90 + markedRow * 25, 6);
            }
            restoreClip();
        }
    }

    private static void drawMenuItem(int index, String text, int x, int y, boolean selected, int anchor,
            boolean framesOnly, boolean withText) {
        if (selected) {
            sprites[9].paintModule(BaseCanvas.graphics, 1, 176, y, 0);
        } else if (framesOnly || withText) {
            sprites[9].paintModule(BaseCanvas.graphics, 0, 176, y, 0);
            if ((menuEntries[index] & 0x80000000) == Integer.MIN_VALUE && sprites[8] != null) {
                sprites[8].paintModule(BaseCanvas.graphics, 4, 176, y + 0, 0);
            }
        }
        if (!framesOnly || withText) {
            sprites[5].drawString(BaseCanvas.graphics, text, x, y + 0, anchor);
        }
    }

    private static void showMessage(String text) {
        messageType = 0;
        messageId = -1;
        messageText = text;
        wrappedMessage = sprites[5].wrapText(messageText, 118);
        sprites[5].prepareText(wrappedMessage);
        // messageLines is read right after prepareText on the wrapped text, so keep these calls in
        // this order. Text is wrapped to 118 pixels.
        messageLines = Sprite.lastLineCount();
        redraw = true;
    }

    private static void showTextMessage(int textId, int choice, boolean cancelable) {
        messageType = 1;
        messageCancelable = cancelable;
        messageId = textId;
        messageText = getText(textId);
        messageChoice = choice;
        wrappedMessage = sprites[5].wrapText(messageText, 118);
        sprites[5].prepareText(wrappedMessage);
        messageLines = Sprite.lastLineCount();
        sprites[5].setPalette(0);
        messageBreaks = sprites[5].getLineBreaks(wrappedMessage, 132, 0);
        redraw = true;
    }

    private static void updateMessage() {
        // messageChoice becomes 1 when a key in mask 4112 is pressed and 0 for the other keys of
        // this mask.
        if (messageType == 1 && isKeyPressed(12368)) {
            playSound(16);
            redraw = true;
            if (isKeyPressed(4112)) {
                messageChoice = 1;
            } else {
                messageChoice = 0;
            }
        }
        // Cancel sets result 3, which applyMenuResult turns into a "no" answer. The sound is
        // skipped in state 3.
        if (isKeyPressed(81952)) {
            if (gameState != 3) {
                playSound(15);
            }
            menuResult = 3;
            cancelled = true;
        }
        if (messageType == 1 && messageCancelable && isKeyPressed(32768)) {
            playSound(14);
            menuResult = 3;
        }
        // This runs on every update; with menuResult 0 it changes nothing.
        applyMenuResult(true);
    }

    // Draws the softkeys for a message, then restores the previous softkeys.
    private static void drawMessageSoftkeys() {
        // The softkeys are swapped for this draw only and then put back, so the caller's softkeys
        // are kept.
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
        // The array is reused only when it has at least 9 bytes and byte 0 holds version 1. It is
        // then zeroed, and the current values are written and saved.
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

    // Record layout: 0 version, 1 sound, 2 volume, 3 tutorial, 4 chapter, 6 level score, 8 icons hidden.
    private static void writeSaveData(int part) {
        // The shorts at 4 and 6 occupy bytes 4-5 and 6-7, and chapter and level score are cut to
        // 16 bits. Parts 0, 2 and 3 index levelScores with currentLevel - 1, so currentLevel must
        // be at least 1. Part 0 leaves byte 3 as it was.
        switch (part) {
            case 0:
                {
                    BaseCanvas.putByte(saveData, 0, (byte) 1);
                    BaseCanvas.putShort(saveData, 4, (short) chapter);
                    BaseCanvas.putShort(saveData, 6, (short) levelScores[currentLevel - 1]);
                    BaseCanvas.putByte(saveData, 1, (byte) (soundOn ? 1 : 0));
                    BaseCanvas.putByte(saveData, 2, (byte) volume);
                    BaseCanvas.putByte(saveData, 8, (byte) (iconsHidden ? 1 : 0));
                    break;
                }
            case 1:
                {
                    BaseCanvas.putByte(saveData, 1, (byte) (soundOn ? 1 : 0));
                    BaseCanvas.putByte(saveData, 2, (byte) volume);
                    BaseCanvas.putByte(saveData, 3, (byte) (tutorialDone ? 1 : 0));
                    break;
                }
            case 2:
            case 3:
                {
                    BaseCanvas.putShort(saveData, 4, (short) chapter);
                    BaseCanvas.putByte(saveData, 3, (byte) (tutorialDone ? 1 : 0));
                    BaseCanvas.putShort(saveData, 6, (short) levelScores[currentLevel - 1]);
                    break;
                }
            default:
                break;
        }
        // The whole 9-byte array is saved every time. A failed save is only printed, so callers
        // cannot tell it failed.
        try {
            BaseCanvas.saveRecord("MC2", saveData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
