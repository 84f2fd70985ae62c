import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends BaseCanvas implements InputListener {
  static Hero hero;
  public static Actor selectedActor;
  static boolean busy;
  static String loadedPack;
  public static Checkpoint checkpoint;
  public static Popup popup;
  public static Actor focusActor;
  public static int auxCounter;
  public static boolean needsRedraw = true;
  public static int transitionType;
  public static int targetState;
  public static int hintIndex;
  public static int hintCounter;
  public static boolean overlayShown;
  public static int[] levelIds;
  public static int[] slotValues = new int[20];
  public static int totalCount;
  public static final int[] specialIds = {103, 104, 29, 76, 67, 80};
  public static final int[] levelTimes;
  public static final int[] levelLimits;
  public static boolean demoMode;
  public static int offsetX;
  public static boolean optionFlag;
  public static int spinnerFrame;
  static boolean newGame;
  public static int bonusTotal;
  public static int menuCursor;
  public static int menuTop;
  static int viewLeft;
  static int viewTop;
  static int viewRight;
  static int viewBottom;
  static int[] levelOrder;
  public static boolean[] levelUnlocked;
  public static Bitmap[] sprites;
  public static Animator mainAnimator;
  public static Bitmap[] images;
  public static String currentText;
  public static short[] textLines;
  public static boolean resultDirty;
  public static int hintState;
  public static int currentLevel;
  public static int playMode;
  public static boolean modeCompleted;
  public static int[] startBounds;
  private static byte[] levelData;
  private static byte[] actorData;
  public static final int[] levelTable;
  public static int viewX;
  public static int viewY;
  public static Actor targetActor;
  public static int actorCount;
  public static Actor[] actors;
  public static int drawCount;
  public static Actor[] drawList;
  static boolean hintHidden;
  static int waitTicks;
  static Animator effectAnimator;
  private static boolean showEndingText;
  public static int revealCount;
  public static int unlockedCount;
  public static boolean resultReady;
  public static int[] resultValues;
  static int[] levelStats;
  static int[][][] rankThresholds;
  public static Animator resultAnimator;
  public static int resultAnimId;
  public static boolean skipPressed;
  public static byte[] saveData;
  public static int blackoutTicks;
  static final String[] soundMimeTypes;
  static ByteArrayInputStream[] soundStreams;
  public static int[] soundFormats;
  static byte[] soundPriority;
  public static Player[] soundPlayers;
  public static int lastSoundId;
  public static long lastSoundTime;
  public static int currentSoundId;
  public static long soundRepeatDelay;
  public static boolean soundOn;
  static int messageTimer;
  static String messageText;
  static final String[] tagNames;
  static int[][] tagPairs;
  static final int[] listedIds;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;

  private static void updateHintScreen(int phase) throws Exception {
    if (phase == 0) {
      setSoftKeys(-1, -1, false);
      hintCounter = 0;
      revealCount = 0;
      hintIndex = BaseCanvas.randomInt(0, 20);
      playSound(5);
      Actor.paused = false;
    }
    if (phase == 1) {
      setSoftKeys(7, 6, false);
      if (isKeyPressed(81952)) {
        stopMenuMusic();
        playSound(15);
        if (!hasSavedLevel()) {
          newGame = true;
        }
        prepareLevel(false);
        setState(17);
      } else if (isKeyPressed(32768)) {
        playSound(14);
        transitionType = 2;
        targetState = 6;
        setState(4);
      }
    }
    if (phase == 2) {
      BaseCanvas.setScreenClip(0, 0, 176, 208);
      BaseCanvas.screenGraphics.setColor(0);
      BaseCanvas.fillRect(BaseCanvas.screenGraphics, 0, 0, 176, 208);
      // The text is reloaded from the string table every frame and cut back to revealCount.
      currentText = getString(207 + hintIndex);
      revealCount++;
      // Each frame shows one more word. revealCount steps past the previous break and runs on to
      // the next space, comma, period or hyphen. For "Go left, then" the frames show "Go", "Go
      // left", "Go left," and "Go left, then", and after that the full text with the prompt.
      if (revealCount < currentText.length()) {
        // reveal the hint one word at a time
        while (revealCount < currentText.length() && currentText.charAt(revealCount) != ' '
            && currentText.charAt(revealCount) != ',' && currentText.charAt(revealCount) != '.'
            && currentText.charAt(revealCount) != '-') {
          revealCount++;
        }
        currentText = currentText.substring(0, revealCount);
        textLines = sprites[5].wrapText(currentText, 156, 0);
        sprites[5].drawWrapped(BaseCanvas.screenGraphics, currentText, textLines, 88, 65, 0, 100, 3);
      } else {
        revealCount = currentText.length();
        textLines = sprites[5].wrapText(currentText, 156, 0);
        sprites[5].drawWrapped(BaseCanvas.screenGraphics, currentText, textLines, 88, 65, 0, 100, 3);
        currentText = getString(286);
        textLines = sprites[5].wrapText(currentText, 156, 0);
        sprites[5].drawWrapped(BaseCanvas.screenGraphics, currentText, textLines, 88, 136, 0, 100, 3);
      }
      sprites[5].setPalette(0);
      BaseCanvas.screenGraphics.setColor(0);
      BaseCanvas.fillRect(BaseCanvas.screenGraphics, 0, 193, 176, 15);
    }
  }

  private static int getRank(int level) {
    // Rank 0 needs every tier-0 limit and rank 1 every tier-1 limit; anything else is rank 2.
    // Stats 0 and 2 must not exceed their limit, while stats 1 and 3 must reach it. Stat 0 is
    // compared in whole seconds after dividing by 1000. Tier 0 is checked only inside tier 1, so a
    // result that meets tier 0 but misses tier 1 ranks 2.
    if (levelStats[0] / 1000 <= rankThresholds[1][0][level] && levelStats[1] >= rankThresholds[1][1][level]
        && levelStats[2] <= rankThresholds[1][2][level] && levelStats[3] >= rankThresholds[1][3][level]) {
      if (levelStats[0] / 1000 <= rankThresholds[0][0][level] && levelStats[1] >= rankThresholds[0][1][level]
          && levelStats[2] <= rankThresholds[0][2][level] && levelStats[3] >= rankThresholds[0][3][level]) {
        return 0;
      }
      return 1;
    }
    return 2;
  }

  private static void updateResultScreen(int phase) {
    if (phase == 0) {
      int nextLevel = currentLevel;
      // levelOrder maps the current level to the next one. A level that is not found, or is the
      // last entry, keeps its own number.
      for (int i = 0; i < levelOrder.length - 1; i++) {
        if (nextLevel == levelOrder[i]) {
          nextLevel = levelOrder[i + 1];
          break;
        }
      }
      if (nextLevel >= levelTable.length) {
        setSoftKeys(-1, 0, false);
      } else {
        setSoftKeys(2, 0, false);
      }
      resetKeys();
      BaseCanvas.randomInt(0, 20);
      revealCount = 0;
      if (sprites[12] == null || sprites[13] == null) {
        BaseCanvas.openPack("/6");
        if (sprites[13] == null) {
          sprites[13] = createSprite(7, 1, true, true);
        }
        BaseCanvas.closePack();
        loadedPack = "";
      }
      resultReady = false;
      currentText = getString(46 + currentLevel);
      if (resultValues == null) {
        resultValues = new int[4];
      }
      for (int i = 0; i < resultValues.length; i++) {
        resultValues[i] = 0;
      }
      resultAnimator = new Animator(sprites[13], 0, -100);
      resultAnimator.play(resultAnimId, -1);
      resultDirty = true;
    }
    if (phase == 1) {
      // On the last level skipping is disabled.
      if (currentLevel >= levelTable.length - 1) {
        skipPressed = false;
      } else {
        skipPressed = isKeyPressed(32768);
      }
      // resultReady turns true only after the first full draw in phase 2, so keys pressed before
      // that are ignored.
      if (resultReady && (isKeyPressed(65536) || skipPressed)) {
        for (int i = 0; i < levelOrder.length - 1; i++) {
          if (currentLevel == levelOrder[i]) {
            currentLevel = levelOrder[i + 1];
            break;
          }
        }
        levelUnlocked[currentLevel] = true;
        // unlockedCount never exceeds levelTable.length.
        if (currentLevel >= unlockedCount) {
          unlockedCount = currentLevel + 1;
          if (unlockedCount > levelTable.length) {
            unlockedCount = levelTable.length;
          }
        }
        // Past the last level, currentLevel is pinned to the last index, and state 23 or a
        // transition to state 6 follows.
        if (currentLevel >= levelTable.length) {
          currentLevel = levelTable.length - 1;
          finishAllLevels();
          if (playMode == 1 && !modeCompleted) {
            modeCompleted = true;
          }
          if (Campaign.hasEnding()) {
            setState(23);
          } else {
            transitionType = 2;
            targetState = 6;
            setState(4);
          }
        } else {
          if (isKeyPressed(32768)) {
            playSound(14);
            transitionType = 2;
            targetState = 6;
            setState(4);
          }
          if (isKeyPressed(65536)) {
            playSound(15);
            targetState = 17;
            transitionType = 1;
            setState(4);
          }
        }
      }
    }
    if (phase == 2) {
      String endingText = getString(311);
      String fittedText = sprites[5].fitText(endingText, 116);
      if (currentLevel >= levelTable.length - 1 && playMode == 1 && showEndingText) {
        sprites[5].drawString(BaseCanvas.screenGraphics, fittedText, 88, InputListener.BOTTOM_TEXT_Y, 3);
      }
      // The panel is redrawn only when it is marked dirty or on a full repaint.
      if (resultDirty || BaseCanvas.repaintAll) {
        sprites[5].setPalette(0);
        BaseCanvas.fillGradient(0, 0, 176, 208, 2772087, 6454678, 32);
        sprites[5].setPalette(0);
        sprites[5].drawString(BaseCanvas.screenGraphics, currentText, 14, 26, 36);
        resultReady = true;
        for (int row = 0; row < resultValues.length; row++) {
          int labelId = 300 + row;
          // Label 310 replaces 302 when the third stat is at most 1.
          if (labelId == 302 && row == 2 && levelStats[row] <= 1) {
            labelId = 310;
          }
          sprites[5].drawString(BaseCanvas.screenGraphics, getString(labelId), 14, 58 + row * 13, 0);
          if (row == 0) {
            sprites[5].drawString(BaseCanvas.screenGraphics, formatTime(levelStats[row] / 1000), 146,
                58 + row * 13, 24);
          } else {
            sprites[5].drawString(BaseCanvas.screenGraphics,
                new StringBuffer().append(levelStats[row]).append("").toString(), 146, 58 + row * 13, 24);
          }
        }
        if (resultReady) {
          resultReady = false;
          resultAnimator.setPosition(88, 136);
          resultReady = true;
          resultAnimator.update(BaseCanvas.frameDelta);
          resultAnimator.draw();
        }
        resultDirty = false;
      }
    }
    if (phase == 3) {
      // The stats are cleared too, so they start at zero for the next level.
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
    if (saveData != null) {
      saveData = null;
    }
    // The buffer holds 46 header bytes plus 290 records of 16 bytes each. Bytes 38 to 45 are never
    // written and stay -1.
    saveData = new byte[4686];
    // Every byte starts as -1, so the count at offset 4 reads -1 until a save is written.
    for (int i = 0; i < saveData.length; i++) {
      saveData[i] = -1;
    }
  }

  public static void saveLevelState() {
    if (saveData != null && saveData.length == 4686) {
      for (int i = 0; i < saveData.length; i++) {
        saveData[i] = -1;
      }
    } else {
      createSaveData();
    }
    new StringBuffer().append("Save Level Info:").append(actorCount);
    // header: view position, actor count and the hero's state
    BaseCanvas.writeShort(saveData, 0, (short) viewX);
    BaseCanvas.writeShort(saveData, 2, (short) viewY);
    BaseCanvas.writeShort(saveData, 4, (short) actorCount);
    BaseCanvas.writeShort(saveData, 6, (short) hero.defId);
    BaseCanvas.writeShort(saveData, 8, (short) (((Actor) hero).posX >> 8));
    BaseCanvas.writeShort(saveData, 10, (short) (hero.posY >> 8));
    // Without a sprite, the hero is saved with state 1 and animation 0.
    if (hero.sprite != null) {
      BaseCanvas.writeShort(saveData, 14, (short) ((Actor) hero).state);
      BaseCanvas.writeShort(saveData, 12, (short) hero.animator.animationId);
    } else {
      BaseCanvas.writeShort(saveData, 14, (short) 1);
      BaseCanvas.writeShort(saveData, 12, (short) 0);
    }
    BaseCanvas.writeInt(saveData, 16, hero.flags);
    BaseCanvas.writeShort(saveData, 20, (short) hero.animFrame);
    BaseCanvas.writeShort(saveData, 22, (short) hero.health);
    BaseCanvas.writeShort(saveData, 24, (short) hero.params[9]);
    BaseCanvas.writeShort(saveData, 26, (short) hero.params[10]);
    BaseCanvas.writeShort(saveData, 28, (short) hero.params[11]);
    BaseCanvas.writeShort(saveData, 30, (short) hero.params[16]);
    BaseCanvas.writeShort(saveData, 32, (short) hero.params[17]);
    BaseCanvas.writeShort(saveData, 34, (short) hero.params[18]);
    BaseCanvas.writeShort(saveData, 36, (short) hero.points);
    // one 16-byte record per actor, starting at offset 46
    int firstEmpty = actorCount;
    // Records are packed by actor index. Once an actor of type 0 is seen, every later record moves
    // back one 16-byte slot into the gap that actor leaves, and the shift is never more than one
    // slot. With actorCount 5 and actor 2 of type 0, actors 3 and 4 land at 78 and 94 instead of
    // 94 and 110.
    for (int i = 0; i < actorCount; i++) {
      int offset = 46 + i * 16;
      if (i > firstEmpty) {
        offset -= 16;
      }
      if (actors[i] != null && actors[i].type == 0) {
        firstEmpty = i;
      }
      // Actors with defId -1, with flag bit 0x8000 set, or of type 0 leave their slot at -1.
      if (actors[i] != null && actors[i].defId != -1 && (actors[i].flags & 0x8000) == 0 && actors[i].type != 0) {
        BaseCanvas.writeShort(saveData, offset + 0, (short) actors[i].defId);
        // This resets the live actor's state as well, not only the saved copy.
        if (actors[i].type == 1 && actors[i].state == 10) {
          actors[i].state = 0;
        }
        // Positions keep 8 fraction bits and only the integer part is stored. A posX of 0x1280 is
        // saved as 18 and restored as 0x1200.
        int savedX = actors[i].posX >> 8;
        int savedY = actors[i].posY >> 8;
        BaseCanvas.writeShort(saveData, offset + 2, (short) savedX);
        BaseCanvas.writeShort(saveData, offset + 4, (short) savedY);
        BaseCanvas.writeShort(saveData, offset + 6, (short) actors[i].getAnimationId());
        BaseCanvas.writeShort(saveData, offset + 8, (short) actors[i].state);
        BaseCanvas.writeInt(saveData, offset + 10, actors[i].flags);
        BaseCanvas.writeShort(saveData, offset + 14, (short) actors[i].animFrame);
      }
    }
  }

  private static boolean hasSavedLevel() {
    if (saveData != null && saveData.length == 4686) {
      // Two 0xFF bytes give -1 in either byte order, so a cleared buffer counts as having nothing
      // saved.
      short savedCount = BaseCanvas.readShort(saveData, 4);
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
    viewX = BaseCanvas.readShort(saveData, 0);
    viewY = BaseCanvas.readShort(saveData, 2);
    short savedCount = BaseCanvas.readShort(saveData, 4);
    int pos = 0;
    while (pos < actorData.length) {
      // Each definition is a length byte followed by that many 16-bit values, low byte first.
      // Value 0 is the type passed to Actor.create, and value 1 is the defId matched against the
      // save.
      int paramCount = actorData[pos++] & 0xff;
      short[] params = new short[paramCount];
      for (int k = 0; k < paramCount; k++) {
        params[k] = (short) (actorData[pos] & 0xff | (actorData[pos + 1] & 0xff) << 8);
        pos += 2;
      }
      short defId = params[1];
      // Only the definition whose defId equals the saved hero's becomes the hero. Its bounds are
      // reset and its stats come from the header.
      if (defId == BaseCanvas.readShort(saveData, 6)) {
        Actor actor = Actor.create(params[0], params);
        hero = (Hero) actor;
        Hero.bounds[0] = 0;
        Hero.bounds[1] = 0;
        Hero.bounds[2] = startBounds[2];
        Hero.bounds[3] = startBounds[3];
        hero.params[9] = BaseCanvas.readShort(saveData, 24);
        hero.params[10] = BaseCanvas.readShort(saveData, 26);
        hero.params[11] = BaseCanvas.readShort(saveData, 28);
        hero.health = BaseCanvas.readShort(saveData, 22);
        hero.params[16] = BaseCanvas.readShort(saveData, 30);
        hero.params[17] = BaseCanvas.readShort(saveData, 32);
        hero.params[18] = BaseCanvas.readShort(saveData, 34);
        hero.points = BaseCanvas.readShort(saveData, 36);
        actor.posX = BaseCanvas.readShort(saveData, 8) << 8;
        actor.posY = BaseCanvas.readShort(saveData, 10) << 8;
        actor.state = BaseCanvas.readShort(saveData, 14);
        actor.flags = BaseCanvas.readInt(saveData, 16);
        short frame = BaseCanvas.readShort(saveData, 20);
        short animation = BaseCanvas.readShort(saveData, 12);
        if (actor.type >= 0 && actor.type < 100 && !Actor.isAnimationFixed(actor.type)) {
          actor.setAnimation(animation, frame);
        }
      }
      // Scans the saved records for this defId and restores only the first match. Definitions with
      // no saved record are not created by this loop.
      for (int slot = 0; slot < savedCount; slot++) {
        int offset = 46 + slot * 16;
        if (defId == BaseCanvas.readShort(saveData, offset + 0)) {
          Actor actor = Actor.create(params[0], params);
          // Creation stops at a type 0 actor without applying its saved values.
          if (actor.type == 0) {
            break;
          }
          if (actor.type == 8) {
            if (actor.params[0] == 0) {
              checkpoint = (Checkpoint) actor;
              checkpoint.flags |= 4;
            } else if (actor.params[9] != -1) {
              actor.route = null;
              actor.route = new Route();
              int routeIndex = Route.indexOf(actor.params[9]);
              actor.route.select(routeIndex);
              actor.route.reset();
              break;
            }
          }
          actor.posX = BaseCanvas.readShort(saveData, offset + 2) << 8;
          actor.posY = BaseCanvas.readShort(saveData, offset + 4) << 8;
          actor.state = BaseCanvas.readShort(saveData, offset + 8);
          actor.flags = BaseCanvas.readInt(saveData, offset + 10);
          if (actor.type == 8 && actor.params[0] == 0) {
            checkpoint = (Checkpoint) actor;
            // A checkpoint saved in state 4 comes back in state 0.
            if (((Actor) checkpoint).state == 4) {
              ((Actor) checkpoint).state = 0;
            }
          }
          short frame = BaseCanvas.readShort(saveData, offset + 14);
          short animation = BaseCanvas.readShort(saveData, offset + 6);
          // Type 30 keeps the animation that Actor.create gave it.
          if (actor.type != 30 && actor.type >= 0 && actor.type < 100 && !Actor.isAnimationFixed(actor.type)) {
            actor.setAnimation(animation, frame);
          }
          break;
        }
      }
    }
    // Actors and camera are refreshed only after every definition has been processed.
    refreshActors(0);
    updateCamera(0);
  }

  public static boolean isTrialVersion() {
    return false;
  }

  private static void drawListedActors(Graphics graphics) {
    for (int i = 0; i < drawCount; i++) {
      drawList[i].draw(graphics);
    }
  }

  private static void drawBlackout(Graphics graphics) {
    if (blackoutTicks > 0) {
      BaseCanvas.fillRect(graphics, 0, 0, 176, 208);
    }
  }

  private static void drawWaitScreen() {
    // The spinner is drawn on every call unless a popup is up. The text below is drawn only when
    // something is marked dirty.
    if (popup == null) {
      drawSpinner(0);
    }
    if (needsRedraw || resultDirty || BaseCanvas.repaintAll) {
      BaseCanvas.setScreenClip(0, 0, 176, 208);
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
    BaseCanvas.fillRect(BaseCanvas.screenGraphics, 0, 166, 176, 42);
    if (!hintHidden && (popup == null || popup != null && !popup.isVisible()) && getGameMode() != 8) {
      BaseCanvas.setColor(0);
      BaseCanvas.fillRect(BaseCanvas.screenGraphics, 0, 30, 176, 20);
      sprites[4].drawWrapped(BaseCanvas.screenGraphics, getString(232), sprites[4].wrapText(getString(232), 200, 250),
          88, 34, 0, 4, 17);
      images[4].drawFrame(BaseCanvas.screenGraphics, 70, 0, 44 + textWidth(getString(229)) + 10 - 0, 164, 0);
      sprites[4].setPalette(0);
      sprites[4].drawString(BaseCanvas.screenGraphics, getString(229), 44, 168, 20);
      sprites[4].drawWrapped(BaseCanvas.screenGraphics, getString(231), sprites[4].wrapText(getString(231), 150, 200),
          86, 183, 0, 4, 17);
      return;
    }
    hintState = 0;
  }

  private static void drawSpinner(int animation) {
    if (images[10] != null) {
      // The spinner advances one frame every third screen frame and wraps to 0 after its last
      // frame.
      if (BaseCanvas.frameCount % 3 == 0) {
        spinnerFrame++;
      }
      int frames = images[10].getFrameCount(animation);
      if (spinnerFrame >= frames) {
        spinnerFrame = 0;
      }
      images[10].drawFrame(BaseCanvas.screenGraphics, animation, spinnerFrame, 88, 104, 0);
    }
  }

  private static boolean isBasicLevel() {
    if (currentLevel != 0 && currentLevel != 1 && currentLevel != 4 && currentLevel != 5) {
      return false;
    }
    return true;
  }

  static boolean isFourthLevel() {
    if (currentLevel == 3) {
      return true;
    }
    return false;
  }

  private static boolean isThrottledSound(int soundId) {
    // Ids above 5 are throttled by time in startSound. Ids 0 to 5 are never restarted while
    // playing.
    if (soundId > 5) {
      return true;
    }
    return false;
  }

  private static void loadSounds() {
    BaseCanvas.openPack("/3");
    loadedPack = "/3";
    for (int i = 0; i < 34; i++) {
      try {
        soundStreams[i] = new ByteArrayInputStream(BaseCanvas.readEntry(i));
        soundFormats[i] = BaseCanvas.entryType;
        // An entry type outside 0 to 2 becomes -1. The mime lookup then throws, and the catch
        // leaves that player null.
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
    // A stream and player are built once per id; later calls reuse the existing player.
    if (soundStreams[soundId] == null) {
      BaseCanvas.openPack("/3");
      loadedPack = "/3";
      soundStreams[soundId] = new ByteArrayInputStream(BaseCanvas.readEntry(soundId));
      try {
        soundPlayers[soundId] = Manager.createPlayer(soundStreams[soundId], soundMimeTypes[soundFormats[soundId]]);
      } catch (Exception e) {}
      BaseCanvas.closePack();
    }
  }

  private static void startSound(int soundId, int mode) {
    System.out.println("DATA.SOUND_MAX = 34");
    // Only ids 0 to 33 play, and nothing plays while sound is off.
    if (soundId >= 0 && soundId < 34 && soundOn) {
      if (isSoundPlaying()) {
        // While the same sound is playing, ids up to 5 are never restarted. Higher ids restart
        // only once soundRepeatDelay milliseconds have passed since their last start.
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
        new StringBuffer().append("Play sound Id: ").append(soundId);
        soundPlayers[soundId].start();
        currentSoundId = soundId;
        if (isThrottledSound(soundId)) {
          lastSoundTime = System.currentTimeMillis();
        }
        lastSoundId = soundId;
        return;
      } catch (Exception e) {
        new StringBuffer().append("exception when player start, index = ").append(soundId);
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
    // Clearing lastSoundId keeps the next start of the same id from being treated as a repeat.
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
        // Kinds 0, 1 and 3 play sound 30, except that kind 0 plays sound 6 when hero.params[16] is
        // 2. Other kinds are silent.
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
    // A negative id hides the current message.
    if (stringId < 0) {
      clearMessage();
      return;
    }
    messageTimer = 100;
    messageText = getString(stringId);
  }

  private static void drawMessage(Graphics graphics) {
    if (messageText == null) {
      return;
    }
    // A message lasts about 34 draws, since the timer starts at 100 and drops by 3 each frame.
    messageTimer -= 3;
    if (messageTimer <= 0) {
      clearMessage();
    }
    sprites[4].setPalette(0);
    sprites[4].drawString(graphics, messageText, 7, 142, 20);
  }

  private static void clearMessage() {
    messageText = null;
  }

  private static void drawOverlay(int color) {
    if (!isFadeActive()) {
      return;
    }
    if (color == 0) {
      // translucent red (ARGB 0x44FF0000)
      color = 1157562368;
    }
    BaseCanvas.setAlphaColor(color);
    BaseCanvas.fillRect(BaseCanvas.screenGraphics, 0, 0, 176, 208);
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
    // Whole hours are dropped. 3725 seconds leaves 125 seconds past the hour, shown as "2:05". The
    // method returns null when levelStats is unset.
    int minutes = (seconds - seconds / 60 / 60 * 60) / 60;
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
      // Each tagPairs row holds an id and a tag index. indexOfTag is recomputed for every row.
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

  /**
   * Only one rectangle is held, so nested saves overwrite it and restoreClip puts back the latest
   * one.
   */
  private static void saveClip() {
    clipX = BaseCanvas.getClipX();
    clipY = BaseCanvas.getClipY();
    clipWidth = BaseCanvas.getClipWidth();
    clipHeight = BaseCanvas.getClipHeight();
  }

  private static void restoreClip() {
    BaseCanvas.restoreClipRect(BaseCanvas.screenGraphics, clipX, clipY, clipWidth, clipHeight);
  }
}
