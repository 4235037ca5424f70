/*
 * Runs a falling-item catching game in which items appear under a cloud, fall toward a row of
 * tiles along the bottom, and score when they land on a tile of their own kind, while misses and
 * time push the cloud down until it reaches the tiles. updateState and renderState are the entry
 * points: updateState loads resources on first use, reads keys, advances play through updateGame
 * and moves between numbered screens with setState, and renderState draws the screen that
 * gameState selects. setState keeps a back-stack of screens with their menu cursor positions. Game
 * time is wall time minus startOffset, frozen at pausedElapsed while paused, and every gameplay
 * timer is compared against it. Settings, saved games and the records table are written as a
 * single RecordStore record by saveGame and read back by loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game data lives in static fields, so every instance of the class shares one game; callers
 * reach it through updateState, renderState, handleCommand and saveGame, plus the static pause,
 * resume, randomInt and getStoreName.
 */
public final class BirdFluGame {
    // true until the resources have been loaded
    public static boolean loading = true;

    /**
     * The three level counts are replaced in loadResources: easy and medium become the number of
     * ';'-separated entries in their config lists, and hard becomes easy plus twice the
     * difference, so easy 20 and medium 25 give hard 30.
     */
    private static int easyLevelCount = 20;
    private static int mediumLevelCount = 20;
    private static int hardLevelCount = 20;
    /**
     * Replaced in loadResources by counting images "level1", "level2" and so on until one fails to
     * load; zero makes startLevel skip loading a background.
     */
    private static int backgroundCount = 2; // number of level backgrounds

    // tuning values read from "__VARS"
    private static int frameCount; // animation frames per item sprite
    /**
     * Number of item kinds; it sizes sprites, kindPoints and fallSpeeds, and kinds run from 0 to
     * kindCount-1. In slotTarget the value kindCount itself means "show the score label". Kinds
     * are also used as bit positions in the masks built by startLevel.
     */
    private static int kindCount;
    /**
     * Multiplied by the length of kindOrder to give spawnPeriod, so levels with a larger pool of
     * kinds spawn more slowly.
     */
    private static int spawnUnit;
    /**
     * With level 7, stageLength 3 and two backgrounds, startLevel computes 1 + (6 / 3) % 2 = 1, so
     * levels 1 to 3 and 7 to 9 share "level1".
     */
    private static int stageLength; // levels per background
    /**
     * Levels add targetStep clears each to the base target, counted across all modes in order, as
     * startLevel shows.
     */
    private static int targetStep;
    /**
     * Also divides clearedCount in updateGame to allow more falling items at once in endless and
     * hard play.
     */
    private static int targetBase;
    /**
     * kindPoints[i] becomes pointStep * (i + 1), so with 10 the kinds are worth 10, 20, 30 and so
     * on.
     */
    private static int pointStep;
    /**
     * In endless play this is both the number of clears that finishes the game and the divisor
     * that speeds the cloud up as clears accumulate.
     */
    private static int speedLimit;
    /**
     * Number of distinct kinds chosen for an endless game; startLevel draws them without repeats,
     * so it cannot exceed kindCount.
     */
    private static int pieceCount;
    /**
     * Length of the tile row in endless play; the row can be longer than the number of visible
     * columns and is treated as a ring.
     */
    private static int cellCount;
    /**
     * Base number of distinct target kinds in hard levels, grown with the level and capped at
     * kindCount.
     */
    private static int startTarget;
    /**
     * Base size of the hard-mode spawn pool; startLevel adds hardPieces * level / hardLevelCount
     * to it.
     */
    private static int hardPieces;
    /**
     * Length of the tile row in hard levels.
     */
    private static int hardCells;
    /**
     * In one-key mode a one-column scroll starts every beatInterval ms; it is also the reference
     * for timing the scroll animation and the win-screen steps.
     */
    private static int beatInterval;
    /**
     * Milliseconds over which a one-column scroll is animated before the row is rotated.
     */
    private static int moveWindow;
    /**
     * Milliseconds a new item rides under the cloud before it is released to fall.
     */
    private static int lifeTime;
    /**
     * How long the level-complete, all-done and game-over text blinks before the next screen
     * opens.
     */
    private static int stateDelay;
    /**
     * How long a combo message stays on screen.
     */
    private static int messageDelay;
    /**
     * maxSpeed and minSpeed are intervals in ms between cloud drops, so the larger value is the
     * slower pace; updateGame interpolates between them.
     */
    private static int maxSpeed;
    private static int minSpeed;
    /**
     * Text blinks in blinkPeriod steps: it is drawn when the whole number of periods left is even,
     * so 600 ms left with a 250 ms period gives 2 and the text shows.
     */
    private static int blinkPeriod;
    /**
     * Milliseconds over which a pressed item is pulled down the full distance from the cloud to
     * the floor.
     */
    private static int fadeTime;

    /**
     * Filled from the "__COLORS" list when the first screen is set up; colors[0] is the fill drawn
     * behind play when no full-screen background covers it.
     */
    private static int[] colors;

    /**
     * Recomputed in loadResources as the number of whole columns that fit across the cloud or
     * screen; every per-slot array has this length.
     */
    private static int visibleSlots = 5;
    /**
     * Left margin that centres the visible columns; with a 176-pixel screen and 40-pixel columns,
     * four columns fit and the margin is (176 - 160) / 2 = 8.
     */
    private static int offsetX = 0;
    /**
     * Set in loadResources to the wider of the tile plus half its height and the first item
     * sprite; paint and updateGame divide by it.
     */
    private static int columnWidth = 0;

    /**
     * Y coordinate of the top of the tile row; items land when their bottom reaches it, and the
     * game is lost when the cloud's bottom passes it.
     */
    private static int floorY;
    /**
     * One-sixteenth minus one-sixty-fourth of the screen height, so 320 pixels give 20 - 5 = 15.
     * Because heightProgress is kept in tenths of a pixel, a timed drop moves the cloud 1.5 pixels
     * and a miss, which adds dropStep * 10, moves it 15.
     */
    private static int dropStep;
    /**
     * Per-catch lift of a combo; updateGame doubles it in one-key mode.
     */
    private static int halfDrop;
    /**
     * Item sprite height minus tile height; subtracting it from the cloud bottom gives the y at
     * which a new item starts.
     */
    private static int landingOffset;
    /**
     * Fall speeds are in hundredths of a pixel per update because slotY is stored times 100; a
     * 320-pixel screen gives fast 80 - 5 = 75 and slow 75 - 20 + 5 = 60.
     */
    private static int fastDropSpeed;
    private static int slowDropSpeed;

    // timestamps and counters (game time)
    private static long nextSpawn;
    /**
     * spawnUnit times the pool length; updateGame waits a random time below it between spawns.
     */
    private static int spawnPeriod;
    /**
     * Time of the next scroll beat in game time during play, but in wall time on the win screen.
     */
    private static long nextBeatTime;
    /**
     * Per-column game time until which the item rides the cloud; after it the item falls and can
     * be pressed.
     */
    private static long[] expireTimes;
    /**
     * Game time at which a finished level, won game or lost game moves on to its next screen.
     */
    private static long stateEndTime;
    /**
     * Game time until which toastLines blinks; paint clears the toast once it passes.
     */
    private static long messageTime;
    /**
     * Game time of the next timed cloud drop.
     */
    private static long dropTime;
    /**
     * Current interval between cloud drops, recomputed every update from progress toward the
     * target.
     */
    private static int currentSpeed;

    /**
     * One press time shared by all columns, since checkPress marks every matching column in a
     * single press.
     */
    private static long pressStart;

    // pause state
    private static long startOffset = 0;
    private static long pausedElapsed = 0;
    private static boolean paused = false;

    // game state flow
    private static int gameState = -1;
    /**
     * Percentage shown by the loading bar, set by reportProgress.
     */
    private static int loadProgress = 0; // loading progress

    /**
     * Back-stack of screens; stateStackSelectors and stateStackPositions run parallel to it and
     * hold the menu selection and scroll position of each pushed screen.
     */
    private static Vector stateStack = new Vector();
    private static Vector stateStackSelectors = new Vector();
    private static Vector stateStackPositions = new Vector();

    /**
     * Only 1, 2 and 3 change level configuration; 0 is set whenever a level game ends.
     */
    private static int mode = 0; // 0 = endless, 1 = easy, 2 = medium, 3 = hard

    // saved endless game
    private static boolean hasSavedGame = false;
    private static int savedScore = 0;
    private static int savedCleared = 0;
    private static int savedHeight = 0;
    /**
     * One-element placeholders until loadGame or a save replaces them.
     */
    private static int[] savedSlots = {
        0
    };
    private static int[] savedKinds = {
        0
    };

    // saved level game
    private static boolean hasSavedHighScore = false;
    private static int highScore = 0;
    private static int highLevel = 1;
    private static int highMode = 0;

    // progression per mode
    private static int bestEasy = 1;
    private static int bestMedium = 1;
    private static int bestHard = 1;

    /**
     * Number of columns holding an item; it caps spawning and is decremented whenever an item
     * lands.
     */
    private static int activeCount; // items currently falling

    private static Random random = new Random();

    // background image for current level
    private static Image levelBackground;

    /**
     * How far the cloud has come down, in tenths of a pixel; the cloud is drawn at heightProgress
     * / 10 and the game is lost when that plus cloudHeight passes floorY.
     */
    private static int heightProgress;
    /**
     * Height of the cloud image, or 0 when no cloud image loaded.
     */
    private static int cloudHeight;
    /**
     * True selects one-key control, where the row scrolls by itself and any key presses, and false
     * selects three-key control, where keys 4 and 6 scroll and 2, 5 or 8 press.
     */
    private static boolean easyMode = true;
    /**
     * True for endless play, where level is -1 and targetCount is -1.
     */
    private static boolean endlessMode = false;

    // localized string cache
    private static String factsText;
    private static String manyText;
    private static String gameOverText;
    private static String exitText; // exit string
    private static String completeText;
    private static String menuText;
    private static String saveText;
    private static String loadText;
    private static String easyText;
    private static String mediumText;
    private static String hardText;
    private static String continueText;
    private static String modeText;
    private static String startText;
    private static String helpText;
    private static String aboutText;
    private static String recordsText;
    private static String levelText;
    private static String threeKeysText;
    private static String oneKeyText;
    private static String quitGameText;
    private static String enterNameText;
    private static String pauseText;
    private static String doubleText;
    private static String tripleText;
    private static String quatraText;
    private static String pentaText;
    private static String superText;
    private static String leftLabel;
    private static String savedLabel;
    private static String moreGamesText;

    // sprites
    private static Sprite[] sprites;
    private static Sprite[] movingSprites;
    private static Sprite[] kindSprites;
    private static Image cloudImage; // cloud overlay
    /**
     * One frame per kind, named "t0" upward, so setFrame with a tile's kind picks the matching
     * tile.
     */
    private static Sprite tileStrip; // slot tiles

    // overlay text lines
    private static String[] overlayLines;
    private static String[] toastLines;

    // score/progression
    private static int score = 0;
    private static int sessionScore = 0;
    private static int level = 1;
    /**
     * clearedCount counts matched catches, comboCount the catches in the current combo, and
     * comboMultiplier the running combo value that is added to score when the combo ends.
     */
    private static int clearedCount = 0;
    private static int comboCount = 0;
    /**
     * scrollOffset is the pixel offset of the scroll in progress, up to one column; scrollSpeed is
     * its direction as -1, 0 or 1 during play, and pixels per update on the win screen.
     */
    private static int scrollOffset = 0;
    private static int scrollSpeed = 0;
    /**
     * Clears needed to finish the level; -1 in endless play disables the level win check.
     */
    private static int targetCount;
    private static int comboMultiplier = 0;

    // 0 = playing, 1 = level complete, 2 = game over, 3 = all done, 4 = lose screen, 5 = win screen
    private static int phase = 0;

    // per-slot data
    private static int[] slotOrder;
    private static int[] slotState;
    /**
     * slotY is the item's y position times 100, so sub-pixel fall speeds accumulate; slotOffset is
     * the extra pixel drop added while the item is pressed.
     */
    private static int[] slotY;
    private static int[] slotOffset;
    private static boolean[] slotPressed;
    private static int[] fallSpeeds;
    /**
     * kindOrder is the pool new items are drawn from, so a kind listed twice spawns twice as
     * often.
     */
    private static int[] kindOrder;
    private static int[] kindPoints;
    /**
     * slotTarget is the marker shown above a column after a landing: kindCount shows slotLabels
     * text, a smaller value shows that kind's sprite as a miss, and -1 shows nothing. slotCooldown
     * counts the marker's remaining updates and also lifts it.
     */
    private static int[] slotTarget;
    private static int[] slotCooldown;
    private static String[] slotLabels;

    /**
     * Resets every per-level field, picks the background and builds the tile row and spawn pool
     * for the current mode, then sets the first spawn, beat and drop times from the current game
     * time. setState calls it when the level briefing screen opens, before play starts.
     */
    private static void startLevel(int level) {
        // reload level background
        levelBackground = null;

        // The old background reference is cleared before the collection so it can be reclaimed
        // before the next image loads.
        GameMidlet.gcAndSleep(10);

        if (backgroundCount > 0) {
            // Positive levels cycle through the backgrounds in blocks of stageLength levels;
            // endless play, with level -1, picks one at random.
            int levelNum = level > 0
                    ? 1 + ((level - 1) / stageLength) % backgroundCount
                    : 1 + randomInt(backgroundCount);

            levelBackground = Sprite.loadImage("level" + levelNum);
        }

        comboMultiplier = 0;
        for (int i = 0; i < visibleSlots; i++) {
            slotState[i] = slotTarget[i] = -1;
            slotOffset[i] = slotY[i] = 0;
            slotPressed[i] = false;
            slotLabels[i] = null;
        }

        phase = 0;
        clearedCount = 0;
        comboCount = 0;
        scrollSpeed = 0;
        scrollOffset = 0;
        heightProgress = 0;
        activeCount = 0;

        // Chooses pieceCount distinct kinds by rejection: a kind already chosen is discarded and
        // i-- retries the same position, which only finishes when pieceCount is at most kindCount.
        if (endlessMode) {
            kindOrder = new int[pieceCount];
            for (int i = 0; i < pieceCount; i++) {
                int kind = randomInt(kindCount);
                boolean duplicate = false;

                for (int j = 0; j < i; j++)
                    if (kindOrder[j] == kind) {
                        duplicate = true;
                    }

                if (!duplicate) {
                    kindOrder[i] = kind;
                } else {
                    i--;
                }
            }

            // Every cell starts as -1 so the loop below can tell filled cells from empty ones.
            slotOrder = new int[cellCount];
            for (int i = 0; i < cellCount; i++)
                slotOrder [i] = -1;

            // requiredMask has one bit per chosen kind, so kinds 2 and 5 give 0b100100; the loop
            // writes random chosen kinds into random cells until every cell is filled and every
            // chosen kind appears somewhere in the row.
            int requiredMask = 0, cellsFilled = 0, filledMask = 0;
            for (int i = 0; i < pieceCount; i++)
                requiredMask |= (1 << kindOrder[i]);

            while (filledMask != requiredMask
                    || cellsFilled < cellCount) {
                slotOrder [randomInt(cellCount)] = kindOrder[randomInt(pieceCount)];
                // Both counts are rebuilt from the whole row on each pass because a write can
                // overwrite the only copy of a kind.
                filledMask = cellsFilled = 0;

                for (int i = 0; i < cellCount; i++)
                    if (slotOrder[i] != -1) {
                        cellsFilled++;
                        filledMask |= (1 << slotOrder[i]);
                    }
            }

            // Endless play has no target; it ends in updateGame when clearedCount reaches
            // speedLimit.
            targetCount = -1;
            toastLines = wrapText(quitGameText);
        } else if (mode == 1 || mode == 2) {
            // Takes entry level - 1 of the mode's ';'-separated config list and splits it on '|'
            // into a comma-separated tile row and a comma-separated spawn pool, so level must be
            // between 1 and the number of entries.
            String[] levelConfig = GameMidlet.split(GameMidlet.split(mode == 1 ? "__CFG_EASY" : "__CFG_MEDI", true, ';')[level - 1], false, '|');

            slotOrder = GameMidlet.parseInts(GameMidlet.split(levelConfig[0], false, ','), 0);
            kindOrder = GameMidlet.parseInts(GameMidlet.split(levelConfig[1], false, ','), 0);

            // Medium levels continue the count after the easy ones: base 10, step 2 and medium
            // level 3 with 20 easy levels give 10 + 2 * (2 + 20) = 54.
            targetCount = targetBase + targetStep * (level - 1 + (mode == 2 ? easyLevelCount : 0));
            toastLines = wrapText(levelText + " " + level);
        } else if (mode == 3) {
            slotOrder = new int[hardCells];
            for (int i = 0; i < hardCells; i++)
                slotOrder [i] = -1;

            // The pool grows with the level: hardPieces 4 at level 10 of 20 gives 4 + 40 / 20 = 6
            // entries.
            kindOrder = new int[hardPieces + ((hardPieces * level) / hardLevelCount)];
            for (int i = 0; i < kindOrder.length; i++)
                kindOrder [i] = -1;

            // The number of target kinds also grows with the level and is capped at kindCount,
            // since the rejection loop below needs that many distinct kinds.
            int targets = startTarget + ((startTarget * level) / hardLevelCount);
            if (targets > kindCount)
                targets = kindCount;

            int[] targetSet = new int[targets];

            for (int i = 0; i < targets; i++) {
                int kind = randomInt(kindCount);
                boolean duplicate = false;

                for (int j = 0; j < i; j++)
                    if (targetSet[j] == kind) {
                        duplicate = true;
                    }

                if (!duplicate) {
                    targetSet[i] = kind;
                } else {
                    i--;
                }
            }

            int requiredMask = 0, cellsFilled = 0, filledMask = 0;
            for (int i = 0; i < targets; i++)
                requiredMask |= (1 << targetSet[i]);

            // Fills the pool with target kinds until every entry is set and the kinds present
            // match the target set exactly.
            while (filledMask != requiredMask
                    || cellsFilled < kindOrder.length) {
                int kind = targetSet[randomInt(targets)];
                // (level - 1) / (hardLevelCount / 4) is a floor that rises every quarter of the
                // levels; a kind below it is raised by a random amount up to the floor, so with 20
                // levels at level 12 the floor is 11 / 5 = 2 and kind 0 becomes 0, 1 or 2.
                if (kind < (level - 1) / (hardLevelCount >> 2)) {
                    kind += randomInt(((level - 1) / (hardLevelCount >> 2)) - kind + 1);
                }

                kindOrder[randomInt(kindOrder.length)] = kind;
                filledMask = cellsFilled = 0;

                for (int i = 0; i < kindOrder.length; i++)
                    if (kindOrder[i] != -1) {
                        cellsFilled++;
                        filledMask |= (1 << kindOrder[i]);
                    }
            }

            // filledMask now equals the mask of all target kinds
            cellsFilled = requiredMask = 0;
            // requiredMask is reused here as the mask of kinds found in the tile row; the loop
            // runs until that equals the pool's mask and every one of the hardCells tiles is set,
            // so hardCells must be at least the number of target kinds.
            while (requiredMask != filledMask
                    || cellsFilled < hardCells) {
                slotOrder[randomInt(hardCells)] = targetSet[randomInt(targets)];
                cellsFilled = requiredMask = 0;

                for (int i = 0; i < hardCells; i++)
                    if (slotOrder[i] != -1) {
                        cellsFilled++;
                        requiredMask |= (1 << slotOrder[i]);
                    }
            }

            // Hard levels continue the target count after all easy and medium levels.
            targetCount = targetBase + targetStep * (level - 1 + easyLevelCount + mediumLevelCount);
            toastLines = wrapText(levelText + " " + level);
        }

        GameMidlet.gcAndSleep(10);

        // Game time: frozen at pausedElapsed while paused, otherwise wall time minus startOffset.
        long t = paused ? pausedElapsed : System.currentTimeMillis() - startOffset;
        // With spawnUnit 500 and a pool of 4 the spawn period is 2000 ms, so the first item
        // appears 4000 ms in; the level message blinks until then and the first cloud drop comes
        // maxSpeed after it.
        spawnPeriod = spawnUnit * kindOrder.length;
        nextSpawn = t + (spawnPeriod << 1);
        nextBeatTime = t + beatInterval;
        dropTime = nextSpawn + maxSpeed;
        messageTime = nextSpawn;

        // Remembered so a saved level game and the rewrite prompt use the score the level started
        // with.
        sessionScore = score;
    }

    /**
     * Wraps text to the screen width and keeps at most the first two lines; a null result from
     * GameMidlet.wrapText yields an empty array.
     */
    private static String[] wrapText(String text) {
        String[] lines = GameMidlet.wrapText(new String[]{text}, GameScreen.screenWidth, 1, true);
        int lineCount = (lines == null ? 0 : lines.length);
        if (lineCount > 2) {
            lineCount = 2;
        }

        String[] result = new String[lineCount];
        for (int i = 0; (i < lineCount) && (i < result.length); i++)
            result[i] = lines[i];

        return result;
    }

    /**
     * Draws the background and then the screen for the current phase: phases 0 to 3 show the live
     * board, phase 5 the win animation, and the lose screen's phase 4 only the background. Config
     * output and the blinking overlay text are drawn last, on top.
     */
    private static void paint(Graphics g) {
        long t = paused ? pausedElapsed : System.currentTimeMillis() - startOffset;
        // The fill colour is needed whenever the background is missing or smaller than the screen,
        // because the image is only centred, not stretched.
        if ((levelBackground == null)
                || (levelBackground.getHeight() < GameScreen.screenHeight)
                || (levelBackground.getWidth() < GameScreen.screenWidth)) {
            g.setColor(colors[0]);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        if (levelBackground != null)
            g.drawImage(levelBackground, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

        switch (phase) {
            case 0: // playing screen
            case 1: // level complete
            case 2: // game over
            case 3: // all levels done
                int i;

                // Each item is centred in its column at slotY / 100, plus the press offset while
                // it is being pulled down.
                for (i = 0; i < visibleSlots; i++) {
                    if ((slotState[i] >= 0)
                            && (slotState[i] < kindCount))
                        sprites[slotState[i]].draw(offsetX + (i * columnWidth) + (((columnWidth - sprites[slotState[i]].width) >> 1)),
                                (slotY[i] / 100) + (slotPressed[i] ? slotOffset[i] : 0));

                    // Markers start at the floor line and rise one pixel per update as
                    // slotCooldown counts down from dropStep, disappearing when it reaches zero.
                    if ((slotTarget[i] >= 0)
                            && (slotTarget[i] <= kindCount)) {
                        if (slotTarget[i] == kindCount) {
                            GameMidlet.drawText(1, slotLabels[i], offsetX + (i * columnWidth) + (columnWidth >> 1), floorY - dropStep + slotCooldown[i], Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            kindSprites[slotTarget[i]].draw(offsetX + (i * columnWidth) + (((columnWidth - kindSprites[slotTarget[i]].width) >> 1)),
                                    floorY - kindSprites[slotTarget[i]].height - dropStep + slotCooldown[i]);
                        }
                    }
                }

                // Animations advance once per paint, so the frame rate of items follows the
                // drawing rate.
                for (i = 0; i < kindCount; i++)
                    sprites[i].advance();

                if (cloudImage != null)
                    g.drawImage(cloudImage, GameScreen.screenWidth >> 1, heightProgress / 10, Graphics.HCENTER | Graphics.TOP);

                // leftSteps and rightSteps are ceiling divisions giving how many extra tiles are
                // needed to cover the side margins while the row is shifted; with offsetX 10,
                // scrollOffset 20 and 40-pixel columns, 30 / 40 rounds up to one extra tile on the
                // left.
                int slotOffsetX = offsetX + scrollOffset;
                int leftSteps = (slotOffsetX % columnWidth == 0 ? slotOffsetX / columnWidth : (slotOffsetX / columnWidth) + 1);

                slotOffsetX = offsetX - scrollOffset;
                int rightSteps = (slotOffsetX % columnWidth == 0 ? slotOffsetX / columnWidth : (slotOffsetX / columnWidth) + 1);

                // Tile indices wrap around slotOrder, and negative remainders are moved up by its
                // length, so i = -1 with six tiles draws tile 5.
                for (i = -leftSteps; i < (visibleSlots + rightSteps); i++) {
                    int mod = i % slotOrder.length;
                    if (mod < 0) {
                        mod += slotOrder.length;
                    }

                    tileStrip.setFrame(slotOrder[mod]);
                    tileStrip.draw(offsetX + scrollOffset + (i * columnWidth), floorY);
                }

                // Level play shows clears still needed, never below zero, while endless play shows
                // clears made.
                if (!endlessMode) {
                    int remaining = targetCount - clearedCount;
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    GameMidlet.drawText(0, leftLabel + ": " + remaining, GameScreen.screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
                } else
                    GameMidlet.drawText(0, savedLabel + ": " + clearedCount, GameScreen.screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);

                GameMidlet.drawText(0, "" + score, 1, 1, Graphics.TOP | Graphics.LEFT);
                // The toast only blinks during play and before messageTime; once either stops
                // holding it is dropped so it does not come back later.
                if ((toastLines != null)
                        && (messageTime >= t)
                        && (phase == 0)) {
                    if ((((messageTime - t) / blinkPeriod) % 2) == 0) {
                        for (i = 0; i < toastLines.length; i++) {
                            GameMidlet.drawText(1, toastLines[i], GameScreen.screenWidth >> 1,
                                    (heightProgress / 10) + (cloudHeight >> 1) - (GameMidlet.getFontHeight(1) >> 1) * (toastLines.length - (i << 1) - 1), Graphics.BASELINE | Graphics.HCENTER);
                        }
                    }
                } else {
                    toastLines = null;
                    messageTime = 0;
                }
                break;

            // On the win screen Config's flying items are drawn first, then every tile with its
            // kind's animated sprite standing on it, scrolled by scrollOffset.
            case 5: // winning screen
                for (i = 0; i < Config.slotKind.length; i++)
                    if (Config.slotKind[i] != -1)
                        sprites[Config.slotKind[i]].draw(Config.slotX[i], Config.slotY[i]);

                for (i = 0; i < kindCount; i++)
                    sprites[i].advance();

                if (cloudImage != null)
                    g.drawImage(cloudImage, GameScreen.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);

                slotOffsetX = offsetX + scrollOffset;
                leftSteps = (slotOffsetX % columnWidth == 0 ? slotOffsetX / columnWidth : (slotOffsetX / columnWidth) + 1);

                slotOffsetX = offsetX - scrollOffset;
                rightSteps = (slotOffsetX % columnWidth == 0 ? slotOffsetX / columnWidth : (slotOffsetX / columnWidth) + 1);

                for (i = -leftSteps; i < (visibleSlots + rightSteps); i++) {
                    int mod = i % slotOrder.length;
                    if (mod < 0) {
                        mod += slotOrder.length;
                    }

                    tileStrip.setFrame(slotOrder[mod]);
                    tileStrip.draw(offsetX + scrollOffset + (i * columnWidth) + (((columnWidth - tileStrip.width) >> 1)), floorY);
                    movingSprites[slotOrder[mod]].draw(offsetX + scrollOffset + (i * columnWidth) + (((columnWidth - movingSprites[slotOrder[mod]].width) >> 1)), floorY - movingSprites[slotOrder[mod]].height);
                }
                break;
        }

        // Config.render runs after the board so its output is drawn over it.
        Config.render();
        // While paused t equals pausedElapsed, so the difference is zero and the pause text stays
        // steady; after a level ends it blinks until stateEndTime.
        if (((phase != 0) || paused)
                && ((((((paused ? pausedElapsed : stateEndTime) - t) / blinkPeriod) % 2) == 0))) {
            for (int i = 0; i < overlayLines.length; i++) {
                GameMidlet.drawText(1, overlayLines[i], GameScreen.screenWidth >> 1,
                        (GameScreen.screenHeight >> 1) - (GameMidlet.getFontHeight(1) >> 1) * (overlayLines.length - (i << 1) - 1), Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    /**
     * Advances one update of play: sets the cloud pace, moves the cloud, moves and lands items,
     * scores catches and combos, spawns items, animates and rotates the tile row, then checks for
     * a finished level, a won endless game or a lost game and opens the next screen once its delay
     * has passed. Nothing happens while paused.
     */
    private void updateGame() {
        if (paused)
            return;

        int soundResource = -1;
        int soundIndex = -1;
        int dropSpeed = 0;
        int slotIndex = 0;
        int matched = 0;
        long t = paused ? pausedElapsed : System.currentTimeMillis() - startOffset;
        if (phase == 0) {
            switch (level) {
                case -1:
                    // Endless pace runs from maxSpeed down to minSpeed as clears approach
                    // speedLimit: max 1000, min 200, limit 100 and 50 clears give 200 + 800 * 50 /
                    // 100 = 600 ms.
                    currentSpeed = minSpeed + (((maxSpeed - minSpeed) * (speedLimit - clearedCount)) / speedLimit);
                    break;
                default:
                    // Level pace goes from startSpeed at the first clear to endSpeed at the
                    // target, both set by how far the level is through its mode; medium ends two
                    // levels' worth further along and hard four, shortened near the last levels.
                    int base, levels, extra;

                    switch (mode) {
                        case 2:
                            base = minSpeed + (minSpeed >> 2);
                            levels = mediumLevelCount;
                            extra = (levels - level - mode >= 0 ? mode : levels - level);
                            break;
                        case 3:
                            base = minSpeed;
                            levels = hardLevelCount;
                            extra = (levels - level - (mode << 1) >= 0 ? (mode << 1) : levels - level);
                            break;
                        default:
                            base = minSpeed + (minSpeed >> 1);
                            levels = easyLevelCount;
                            extra = 0;
                            break;
                    }

                    // Easy with min 200, max 1000 and 20 levels gives base 300, and at level 1 a
                    // start of 300 + 700 * 20 / 20 = 1000 ms and an end of 300 + 700 * 19 / 20 =
                    // 965 ms.
                    int startSpeed = (base + ((maxSpeed - base) * (levels - level + 1)) / levels);
                    int endSpeed = (base + ((maxSpeed - base) * (levels - level - extra)) / levels);
                    currentSpeed = endSpeed + ((startSpeed - endSpeed) * (targetCount - clearedCount)) / targetCount;
                    break;
            }

            // In one-key mode the row starts a one-column scroll every beatInterval; three-key
            // mode sets scrollSpeed and nextBeatTime from keys instead.
            if (easyMode && (nextBeatTime <= t)) {
                nextBeatTime = t + beatInterval;
                scrollSpeed = 1; // auto-scroll by one column
            }

            // The cloud moves down dropStep tenths of a pixel at each currentSpeed interval.
            if (dropTime < t) {
                heightProgress += dropStep;
                dropTime = t + currentSpeed;
            }

            for (slotIndex = 0; slotIndex < visibleSlots; slotIndex++) {
                // result marker
                if ((slotCooldown[slotIndex] > 0)
                        && (slotTarget[slotIndex] >= 0)) {
                    slotCooldown[slotIndex]--;
                    if (slotCooldown[slotIndex] <= 0) {
                        slotTarget[slotIndex] = -1;
                    }
                }

                // slot with an item
                if (slotState[slotIndex] != -1) {
                    // not released yet: follows the cloud
                    if (expireTimes[slotIndex] >= t)
                        slotY[slotIndex] = ((heightProgress / 10) + cloudHeight - landingOffset) * 100;

                    // falling
                    else {
                        // A column's old marker is removed as soon as its next item starts
                        // falling.
                        slotTarget[slotIndex] = -1;

                        // A pressed item stops its own fall and is pulled down by an offset that
                        // grows linearly to the full cloud-to-floor distance over fadeTime: 200
                        // pixels, fadeTime 400 and 100 ms since the press give 50 pixels.
                        if (slotPressed[slotIndex]) {
                            long timePressed = t - pressStart;
                            slotOffset[slotIndex] = (timePressed > fadeTime ? floorY - cloudHeight : (int) (((floorY - cloudHeight) * timePressed) / fadeTime));
                        } else {
                            // Unpressed items fall by their kind's speed in hundredths of a pixel
                            // per update.
                            slotY[slotIndex] += fallSpeeds[slotState[slotIndex]];
                        }

                        // reached the slot line
                        if ((slotY[slotIndex] / 100) + (slotPressed[slotIndex] ? slotOffset[slotIndex] : 0) + landingOffset >= floorY) {
                            // wrong slot
                            if (slotState[slotIndex] != slotKindAt(slotIndex)) {
                                // A miss moves the cloud down a whole dropStep in pixels and
                                // leaves the missed kind as the column's marker.
                                heightProgress += dropStep * 10;
                                soundIndex = 1;
                                slotTarget[slotIndex] = slotState[slotIndex];
                            }
                            // matching slot
                            else {
                                matched++;
                                int pressedCount = 0;
                                // pressedCount still includes this column, since slotPressed is
                                // cleared only after scoring.
                                for (int i = 0; i < visibleSlots; i++)
                                    if (slotPressed[i]) {
                                        pressedCount++;
                                    }
                                // combo mode
                                if (slotPressed[slotIndex] && ((pressedCount + comboCount) > 1)) {
                                    if (comboMultiplier == 0) {
                                        comboMultiplier = kindPoints[slotState[slotIndex]];
                                        slotLabels[slotIndex] = "+";
                                    } else {
                                        comboMultiplier *= kindPoints[slotState[slotIndex]];
                                        slotLabels[slotIndex] = "*";
                                    }

                                    slotLabels[slotIndex] += "" + kindPoints[slotState[slotIndex]];
                                    comboCount++;
                                }
                                // single catch
                                else {
                                    // A single catch scores its kind's points at once and shows
                                    // them as the marker.
                                    score += kindPoints[slotState[slotIndex]];
                                    slotLabels[slotIndex] = "+" + kindPoints[slotState[slotIndex]];
                                    soundIndex = 6;
                                }
                                slotTarget[slotIndex] = kindCount;
                            }

                            // The marker lasts dropStep updates, and the column is freed for a new
                            // spawn.
                            slotCooldown[slotIndex] = dropStep;
                            slotPressed[slotIndex] = false;

                            // reset slot
                            slotState[slotIndex] = -1;
                            activeCount--;
                        }
                    }
                }
            }

            // dropSpeed is reused here to count pressed columns, and a combo is settled only once
            // none are left.
            dropSpeed = 0;
            for (slotIndex = 0; slotIndex < visibleSlots; slotIndex++)
                if (slotPressed[slotIndex]) {
                    dropSpeed++;
                }

            // Two to five catches select combo sounds 2 to 5 and their messages, and more catches
            // reuse sound 5 with the larger-combo message. The cloud is lifted by halfDrop pixels
            // per catch, doubled in one-key mode, and never above the top: halfDrop 7 in one-key
            // mode with three catches gives 14 * 3 * 10 = 420 tenths, or 42 pixels.
            if (dropSpeed == 0) {
                if (comboCount > 1) {
                    String comboText = null;
                    switch (comboCount) {
                        case 2:
                            soundResource = 2;
                            comboText = doubleText;
                            break;
                        case 3:
                            soundResource = 3;
                            comboText = tripleText;
                            break;
                        case 4:
                            soundResource = 4;
                            comboText = quatraText;
                            break;
                        case 5:
                            soundResource = 5;
                            comboText = pentaText;
                            break;
                        default:
                            soundResource = 5;
                            comboText = superText;
                            break;
                    }

                    if (comboText != null)
                        toastLines = wrapText(comboText + (comboMultiplier > 0 ? " +" + comboMultiplier : ""));

                    heightProgress = max(heightProgress - (easyMode ? halfDrop << 1 : halfDrop) * comboCount * 10, 0);
                    messageTime = t + messageDelay;
                }

                // A combo that ended after one catch still adds that catch's points here, without
                // a message or lift.
                score += comboMultiplier;
                comboMultiplier = 0;
                comboCount = 0;
            } else {
                // While a press is still falling, miss and catch sounds from this update are
                // dropped.
                soundIndex = -1;
            }

            clearedCount += matched;

            // A combo sound takes precedence over a miss or catch sound from the same update.
            if (soundResource > -1)
                SoundPlayer.play(soundResource, false, true);
            else
                SoundPlayer.play(soundIndex, false, false);

            // One random column is tried per update; a spawn needs its time to have come, the
            // column to be empty and the number of falling items to be under the cap.
            slotIndex = randomInt(visibleSlots);

            // The cap grows by one per targetBase clears in endless and hard play and never
            // exceeds the number of columns: a pool of 4, 25 clears and targetBase 10 give 6, held
            // to 5 with five columns.
            if ((nextSpawn <= t)
                    && (slotState[slotIndex] == -1)
                    && (activeCount < min(visibleSlots, kindOrder.length + (endlessMode ? (clearedCount / targetBase) : (mode == 3 ? (clearedCount / targetBase) : 0))))) {
                // The next spawn comes a random time, from zero up to just under spawnPeriod, from
                // now.
                nextSpawn = t + randomInt(spawnPeriod);
                slotState[slotIndex] = kindOrder[randomInt(kindOrder.length)];
                slotY[slotIndex] = ((heightProgress / 10) + cloudHeight - landingOffset) * 100;
                slotOffset[slotIndex] = 0;
                expireTimes[slotIndex] = t + lifeTime;
                activeCount++;
            }

            // scroll world
            long timeline = t - (nextBeatTime - beatInterval);
            scrollOffset = scrollSpeed * (timeline > moveWindow ? columnWidth : (int) ((columnWidth * timeline) / moveWindow));
            dropSpeed = 0;
            // Once a whole column has been scrolled, the offset is cleared and the row array is
            // rotated so the same tiles show at offset zero.
            if (scrollOffset >= columnWidth) {
                dropSpeed = 1;
            } else if (scrollOffset <= -columnWidth) {
                dropSpeed = -1;
            }

            if (dropSpeed != 0) {
                scrollOffset = 0;
                scrollSpeed = 0;
                int temp = 0;
                // The rotation walks the ring in the scroll direction carrying each tile one place
                // on, with step 0 taking its value from the tile behind it: a positive shift turns
                // A, B, C into C, A, B and a negative one into B, C, A.
                for (int i = 0; abs(i) < slotOrder.length; i += dropSpeed) {
                    int mod = i % slotOrder.length;
                    if (mod < 0) {
                        mod += slotOrder.length;
                    }
                    int mod2 = (i - dropSpeed) % slotOrder.length;
                    if (mod2 < 0) {
                        mod2 += slotOrder.length;
                    }
                    int old = temp;
                    temp = slotOrder[mod];
                    slotOrder[mod] = (i == 0 ? slotOrder[mod2] : old);
                }
            }
        }

        // win
        if ((clearedCount >= targetCount)
                && (targetCount != -1)
                && (phase == 0)) {
            score += comboMultiplier;
            SoundPlayer.play(7, false, true);

            switch (mode) {
                case 1:
                    phase = (level >= easyLevelCount ? 3 : 1);
                    if ((level >= bestEasy)
                            && (phase == 1)) {
                        bestEasy = level + 1;
                    }
                    break;

                case 2:
                    phase = (level >= mediumLevelCount ? 3 : 1);
                    if ((level >= bestMedium)
                            && (phase == 1)) {
                        bestMedium = level + 1;
                    }
                    break;

                case 3:
                    phase = (level >= hardLevelCount ? 3 : 1);
                    if ((level >= bestHard)
                            && (phase == 1)) {
                        bestHard = level + 1;
                    }
                    break;
            }
            stateEndTime = t + stateDelay;
            overlayLines = GameMidlet.wrapText(new String[]{completeText}, GameScreen.screenWidth, 1, true);
        } else if (endlessMode
                && (phase == 0)
                && (clearedCount >= speedLimit)) {
            score += comboMultiplier;
            SoundPlayer.play(7, false, true);
            phase = 3;
            stateEndTime = t + stateDelay;
            overlayLines = GameMidlet.wrapText(new String[]{completeText}, GameScreen.screenWidth, 1, true);
        }

        // The game is lost once the cloud's bottom passes the tile row; the phase check means a
        // win set earlier in the same update takes precedence.
        if (((heightProgress / 10) + cloudHeight > floorY)
                && (phase == 0)) {
            SoundPlayer.play(8, false, true);
            stateEndTime = t + stateDelay;
            phase = 2;
            overlayLines = GameMidlet.wrapText(new String[]{gameOverText}, GameScreen.screenWidth, 1, true);
            score += comboMultiplier;
        }

        // After stateDelay, a finished level opens the briefing for the next level, the last level
        // opens the win screen and a loss opens the lose screen, each clearing the back-stack.
        if ((phase == 1)
                && (stateEndTime <= t)) {
            level++;
            levelBackground = null;
            setState(6, 2);
        }

        if ((phase == 3)
                && (stateEndTime <= t)) {
            mode = 0;
            setState(5, 2);
        }

        if ((phase == 2)
                && (stateEndTime <= t)) {
            mode = 0;
            setState(4, 2);
        }
    }

    /**
     * Returns the tile kind under a column, allowing for a scroll in progress: under half a column
     * of offset it is the column's own tile, otherwise the neighbour the row is moving in from.
     * With 40-pixel columns, an offset of 25 and six tiles, column 0 reads tile 5.
     */
    private int slotKindAt(int slot) {
        int mod = slot % slotOrder.length;
        if (mod < 0) {
            mod += slotOrder.length;
        }

        return (abs(scrollOffset) < (columnWidth >> 1) ? slotOrder[mod] : (scrollOffset > 0 ? (mod > 0 ? slotOrder[mod - 1] : slotOrder[slotOrder.length - 1]) : (mod < slotOrder.length - 1 ? slotOrder[mod + 1] : slotOrder[0])));
    }

    /**
     * Starts a press only when no press is active, and then marks every column whose released item
     * matches the tile below it, so several matching items fall together and can form a combo.
     */
    private void checkPress() {
        for (int i = 0; i < visibleSlots; i++)
            if (slotPressed[i]) {
                return;
            }

        long t = paused ? pausedElapsed : System.currentTimeMillis() - startOffset;
        for (int i = 0; i < visibleSlots; i++)
            if ((slotState[i] == slotKindAt(i))
                    && (expireTimes[i] <= t)) {
                pressStart = t;
                slotPressed[i] = true;
            }
    }

    private static int abs(int x) {
        return x < 0 ? -x : x;
    }

    private static int min(int x, int y) {
        return x < y ? x : y;
    }

    private static int max(int x, int y) {
        return x > y ? x : y;
    }

    /**
     * Masking off the sign bit keeps the value non-negative before the remainder; a cap of zero or
     * less is returned unchanged.
     */
    public static int randomInt(int cap) {
        return cap > 0 ? (random.nextInt() & 0x7fffffff) % cap : cap;
    }

    /**
     * Applies numbered commands: 1 lifts the cloud to the top, 2 sets a level game's clears to its
     * target, 3 unlocks every level in every mode, and 4 opens the credits screen from the main
     * menu.
     */
    public final void handleCommand(int command) {
        switch (command) {
            case 1:
                heightProgress = 0;
                break;

            case 2:
                if (!endlessMode)
                    clearedCount = targetCount;
                break;

            case 3:
                bestEasy = easyLevelCount;
                bestMedium = mediumLevelCount;
                bestHard = hardLevelCount;
                break;

            case 4:
                if ((gameState == 7)) // title screen
                {
                    setState(15, 0);
                }
                break;
        }
    }

    /**
     * Writes the sound setting, both saved games, the unlocked levels, the player name and the
     * records table to a single record, overwriting record 1 when the store already has one.
     * loadGame reads the fields in exactly this order, so both must change together. Any exception
     * is caught and ignored.
     */
    public final void saveGame() {
        try {
            Config.init();

            int values[] = Config.recordScores;
            String names[] = Config.recordNames;
            RecordStore rs = RecordStore.openRecordStore(getStoreName(), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(SoundPlayer.isEnabled());
            dos.writeBoolean(hasSavedGame);
            dos.writeInt(savedScore);
            dos.writeInt(savedCleared);
            dos.writeInt(savedHeight);

            dos.writeInt(savedSlots.length);
            for (int i = 0; i < savedSlots.length; i++)
                dos.writeInt(savedSlots[i]);

            dos.writeInt(savedKinds.length);
            for (int i = 0; i < savedKinds.length; i++)
                dos.writeInt(savedKinds[i]);

            dos.writeBoolean(hasSavedHighScore);
            dos.writeInt(highScore);
            dos.writeInt(highLevel);
            dos.writeInt(highMode);

            dos.writeInt(bestEasy);
            dos.writeInt(bestMedium);
            dos.writeInt(bestHard);

            dos.writeUTF(Config.playerName);

            // The record count is written as one byte with write, matching the single-byte read in
            // loadGame.
            dos.write(names.length);

            for (int i = 0; i < names.length; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(values[i]);
            }

            byte b[] = baos.toByteArray();
            if (rs.getNumRecords() != 0)
                rs.setRecord(1, b, 0, b.length);
            else
                rs.addRecord(b, 0, b.length);

            rs.closeRecordStore();
            dos.close();
            System.gc();
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads the record written by saveGame field by field in the same order, then passes the names
     * and scores to Config.setTable. When the store is empty the arrays are still Config's own
     * ones, so the table keeps its current contents.
     */
    private void loadGame() {
        Config.init();

        int values[] = Config.recordScores;
        String names[] = Config.recordNames;

        try {
            RecordStore rs = RecordStore.openRecordStore(getStoreName(), true);
            if (rs.getNumRecords() != 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                SoundPlayer.setEnabled(dis.readBoolean());

                hasSavedGame = dis.readBoolean();
                savedScore = dis.readInt();
                savedCleared = dis.readInt();
                savedHeight = dis.readInt();

                savedSlots = new int[dis.readInt()];
                for (int i = 0; i < savedSlots.length; i++)
                    savedSlots[i] = dis.readInt();

                savedKinds = new int[dis.readInt()];
                for (int i = 0; i < savedKinds.length; i++)
                    savedKinds[i] = dis.readInt();

                hasSavedHighScore = dis.readBoolean();
                highScore = dis.readInt();
                highLevel = dis.readInt();
                highMode = dis.readInt();

                bestEasy = dis.readInt();
                bestMedium = dis.readInt();
                bestHard = dis.readInt();

                Config.playerName = dis.readUTF();

                int records = dis.read();
                values = new int[records];
                names = new String[values.length];

                for (int i = 0; i < records; i++) {
                    names[i] = dis.readUTF();
                    values[i] = dis.readInt();
                }

                dis.close();
            }
            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception e) {
        }
        Config.setTable(names, values);
    }

    /**
     * Resumes game time unless play is showing and the call is not forced, moving startOffset so
     * that game time carries on from pausedElapsed: paused at 5000 ms and resumed at wall time
     * 20000 gives startOffset 15000. It then restarts the looping music for the current screen and
     * resets keys.
     */
    public static void resume(boolean force) {
        if (paused
                && ((gameState != 3) || force)) {
            startOffset = System.currentTimeMillis() - pausedElapsed;
            paused = false;
            overlayLines = null;
        }

        switch (gameState) {
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 17:
                SoundPlayer.play(9, true, false);
                break;

            case 7:
            case 8:
                SoundPlayer.play(0, true, false);
                break;
        }

        GameMidlet.resetKeys();
    }

    /**
     * Freezes game time during play, or on any screen when forced, and shows the pause text;
     * pausedElapsed is taken only on the first pause so repeated calls do not move it. Sound stops
     * and keys reset in every case.
     */
    public static void pause(boolean force) {
        GameMidlet.resetKeys();

        if ((gameState == 3) || force) {
            if (!paused)
                pausedElapsed = System.currentTimeMillis() - startOffset;

            overlayLines = GameMidlet.wrapText(new String[]{pauseText}, GameScreen.screenWidth, 1, true);
            paused = true;
        }

        SoundPlayer.stop();
    }

    /**
     * Loading screens and menus are drawn by Config, with the loading bar also getting the tile
     * strip; play, lose and win screens go through paint.
     */
    public final void renderState() {
        switch (gameState) {
            case 1:
                Config.render();
                break;

            case 2:
                Config.render();
                Config.renderLoadingBar(loadProgress, tileStrip);
                break;

            case 3:
            case 4:
            case 5:
                paint(GameScreen.graphics);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                Config.render();
                break;
        }
    }

    /**
     * Handles one update for the current screen: play reads keys and runs updateGame, and every
     * other screen lets Config process input and then acts on okPressed, backPressed and
     * Config.selected. Resources load on the first call, before anything else.
     */
    public final void updateState() {
        if (loading)
            loadResources();

        switch (gameState) {
            case 1:
            case 2:
                return;

            case 3:
                // In three-key mode 4 and 6 start a scroll only when none is running, and 2, 5 or
                // 8 press.
                if (!easyMode) {
                    if ((GameMidlet.key4Pressed
                            || GameMidlet.key6Pressed)
                            && (scrollSpeed == 0)) {
                        scrollSpeed = (GameMidlet.key4Pressed ? -1 : 1);
                        // Setting the beat one interval ahead makes updateGame's scroll timeline
                        // start at zero from this moment.
                        nextBeatTime = paused ? pausedElapsed : System.currentTimeMillis() - startOffset + beatInterval;
                    }

                    if (GameMidlet.key8Pressed
                            || GameMidlet.key5Pressed
                            || GameMidlet.key2Pressed)
                        checkPress();
                } else {
                    if (GameMidlet.anyKeyPressed)
                        checkPress();
                }

                // Runs after input so a press or scroll begun this update takes effect at once.
                updateGame();

                // Right soft key opens the pause menu, or resumes when already paused; left soft
                // key toggles sound and re-enters play with action 3 so the music is not stopped.
                if (GameMidlet.rightSoftPressed) {
                    if (!paused) {
                        setState(8, 0);
                    } else {
                        resume(true);
                    }
                } else if (GameMidlet.leftSoftPressed) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setState(3, 3);
                }
                break;

            case 4:
                // Gives -1, 0 or 1 in turn, changing every two splash periods, to drift Config's
                // items sideways; items sitting just above the top edge also jump by a random
                // amount.
                long t = System.currentTimeMillis() / (GameMidlet.splashMs << 1);
                t = (t % 3) - 1;

                for (int i = 0; i < Config.slotX.length; i++) {
                    if ((Config.slotKind[i] >= 0) && (Config.slotKind[i] < kindCount) && (Config.slotY[i] == -sprites[Config.slotKind[i]].height))
                        Config.slotX[i] += (t * randomInt(GameScreen.screenWidth));
                    Config.slotX[i] -= ((t * Config.bottomPad) >> 2);
                }

                // Clears Config's next spawn time on one tick in four.
                if (((System.currentTimeMillis() / GameMidlet.tickMs) % 4) == 0)
                    Config.nextSpawnTime = 0;

                overlayLines = GameMidlet.wrapText(new String[]{GameMidlet.getString("YOU_LOSE")}, GameScreen.screenWidth, 1, true);

                Config.update();
                // Leaving the lose screen shrinks Config's item arrays back to one entry per kind,
                // all empty, before the records screen.
                if (Config.okPressed) {
                    Config.slotY = new int[kindCount];
                    Config.slotX = new int[kindCount];
                    Config.slotKind = new int[kindCount];
                    Config.slotSpeed = new int[kindCount];

                    for (int i = 0; i < kindCount; i++)
                        Config.slotKind [i] = -1;

                    setState(11, 2);
                } else if (Config.backPressed) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setState(4, 3);
                }
                break;

            case 5:
                overlayLines = GameMidlet.wrapText(new String[]{GameMidlet.getString("YOU_WIN")}, GameScreen.screenWidth, 1, true);

                // The win animation is timed with wall time, since game time is not kept on this
                // screen.
                long currentTick = System.currentTimeMillis();
                if (nextBeatTime <= currentTick) {
                    nextBeatTime = currentTick + beatInterval;
                    // Each beat sets a scroll of an eighth of a tile width per update and steps
                    // the standing sprites' animation.
                    scrollSpeed = tileStrip.width >> 3;

                    for (int i = 0; i < kindCount; i++)
                        movingSprites[i].advance();
                }

                scrollOffset += scrollSpeed;
                int shiftDirection = 0;
                if (scrollOffset > columnWidth) {
                    shiftDirection = 1;
                } else if (scrollOffset <= -columnWidth) {
                    shiftDirection = -1;
                }

                // The same ring rotation as in updateGame, applied when the row has moved past a
                // whole column.
                if (shiftDirection != 0) {
                    scrollOffset = 0;
                    scrollSpeed = 0;

                    int old, temp = 0;
                    for (int i = 0; abs(i) < slotOrder.length; i += shiftDirection) {
                        int cur = i % slotOrder.length;
                        if (cur < 0) {
                            cur += slotOrder.length;
                        }
                        int mod = (i - shiftDirection) % slotOrder.length;

                        if (mod < 0) {
                            mod += slotOrder.length;
                        }

                        old = temp;
                        temp = slotOrder[cur];
                        slotOrder[cur] = (i == 0 ? slotOrder[mod] : old);
                    }
                }

                // Flying items rise by their speed each update and are removed once they reach the
                // cloud line.
                for (int i = 0; i < Config.slotKind.length; i++)
                    if (Config.slotKind[i] != -1) {
                        if (Config.slotY[i] > cloudHeight - landingOffset) {
                            Config.slotY[i] -= Config.slotSpeed[i];
                        } else {
                            Config.slotKind[i] = -1;
                        }
                    }

                // A new item is placed in the first free entry, starting at the bottom edge; lower
                // kinds can rise faster, since with 5 kinds, kind 1 rises 1 to 8 pixels per
                // update.
                if (currentTick > Config.nextSpawnTime) {
                    // spawn a new flying item
                    for (int i = 0; i < Config.slotKind.length; i++)
                        if (Config.slotKind[i] == -1) {
                            Config.nextSpawnTime = currentTick + Config.spawnMinGap + randomInt(Config.spawnMaxGap - Config.spawnMinGap);
                            Config.slotKind[i] = randomInt(kindCount);
                            Config.slotSpeed[i] = 1 + randomInt((kindCount - Config.slotKind[i]) << 1);
                            Config.slotX[i] = randomInt(GameScreen.screenWidth - sprites[Config.slotKind[i]].width);
                            Config.slotY[i] = GameScreen.screenHeight - sprites[Config.slotKind[i]].height;
                            break;
                        }
                }

                Config.update();
                if (Config.okPressed) {
                    // The win-screen sprite copies and background are released before the records
                    // screen.
                    movingSprites = null;
                    levelBackground = null;
                    setState(11, 2);
                } else if (Config.backPressed) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setState(5, 3);
                }
                break;

            // OK starts play with a cleared history, and back returns to the screen that opened
            // the briefing.
            case 6:
                Config.update();
                if (Config.okPressed) {
                    setState(3, 2);
                } else if (Config.backPressed) {
                    setState(7, 1);
                }
                break;

            case 7:
                Config.update();
                if (Config.okPressed) {
                    switch (Config.selected) {
                        case 0:
                            setState(18, 0);
                            break;

                        case 1:
                            // Endless play offers the saved game first when one exists, otherwise
                            // starts a new one at level -1.
                            if (hasSavedGame) {
                                setState(19, 0);
                            } else {
                                mode = 0;
                                score = 0;
                                endlessMode = true;
                                level = -1;
                                setState(6, 0);
                            }

                            break;

                        case 2:
                            // Re-entering the menu with action 3 rebuilds its items, so the
                            // control label changes, without restarting the music.
                            easyMode = !easyMode;
                            setState(7, 3);
                            break;

                        case 3:
                            setState(9, 0); // story
                            break;

                        case 4:
                            setState(10, 0); // top 10
                            break;

                        case 5:
                            setState(12, 0); // about
                            break;

                        // Item 6 is the more-games entry only when that entry is in the menu;
                        // otherwise it is exit.
                        case 6:
                            setState(
                                    (GameMidlet.wapEnabled ? 13 : 14), 0);
                            break;

                        case 7:
                            setState(14, 0);
                            break;
                    }
                } else if (Config.backPressed) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setState(7, 3);
                }
                break;

            case 8:
                Config.update();
                if (Config.okPressed) {
                    switch (Config.selected) {
                        case 0:
                            // Action 1 returns to play through the back-stack, and resume restarts
                            // game time.
                            setState(3, 1);
                            resume(true);
                            break;

                        case 1:
                            setState(20, 0);
                            break;

                        case 2:
                            setState(9, 0); // story
                            break;

                        case 3:
                            setState(10, 0); // top 10
                            break;

                        case 4:
                            setState(17, 0); // facts
                            break;

                        case 5:
                            // Leaving to the main menu first resumes game time, then offers the
                            // rewrite prompt when the current score beats the stored one.
                            resume(true);
                            int current = (endlessMode ? score : sessionScore);
                            int best = (endlessMode ? savedScore : highScore);

                            if (current > best) {
                                setState(22, 0);
                            } else {
                                setState(7, 2);
                            }
                            break;
                    }
                } else if (Config.backPressed) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setState(8, 3);
                }
                break;

            case 9:
            case 10:
                Config.update();
                if (Config.backPressed) {
                    setState(7, 1);
                }
                break;

            case 11:
                Config.update();
                if (Config.okPressed) {
                    // With action 1 the state given is replaced by the top of the back-stack when
                    // there is one; the records entry screen pushed the main menu and then the
                    // records, so this opens the records.
                    setState(10, 1);
                } else if (Config.backPressed) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setState(11, 3);
                }
                break;

            case 12:
            case 15:
                Config.update();
                if (Config.backPressed) {
                    setState(7, 1);
                }
                break;

            case 13:
                Config.update();
                if (Config.backPressed || Config.okPressed) {
                    if (Config.okPressed) {
                        // running is cleared when openUrl returns true.
                        GameMidlet.running = !GameScreen.openUrl(GameMidlet.getString("URL"));
                    }
                    setState(7, 1);
                }
                break;

            case 14:
                Config.update();
                if (Config.backPressed) {
                    setState(7, 1);
                } else if (Config.okPressed) {
                    GameMidlet.running = false;
                }
                break;

            case 16:
                Config.update();
                if (Config.okPressed) {
                    score = 0;
                    endlessMode = false;

                    switch (mode) {
                        case 1:
                            // Level items are listed highest first, so with bestEasy 5 the list
                            // reads 5, 4, 3, 2, 1 and selection 2 starts level 3.
                            level = bestEasy - Config.selected;
                            break;

                        case 2:
                            level = bestMedium - Config.selected;
                            break;

                        case 3:
                            level = bestHard - Config.selected;
                            break;
                    }

                    setState(6, 0);
                } else if (Config.backPressed) {
                    setState(7, 1);
                }
                break;

            case 17:
                Config.update();
                if (Config.okPressed) {
                    setState(17, 3);
                } else if (Config.backPressed) {
                    setState(8, 1);
                }
                break;

            case 18:
                Config.update();
                if (Config.okPressed) {
                    int selected = Config.selected;
                    // Without a saved level game the load entry is absent, so the selection is
                    // shifted by one to keep the case numbers.
                    if (!hasSavedHighScore) {
                        selected++;
                    }

                    switch (selected) {
                        case 0:
                            score = highScore;
                            endlessMode = false;
                            level = highLevel;
                            mode = highMode;
                            setState(6, 0);
                            break;

                        case 1:
                            score = 0;
                            endlessMode = false;
                            mode = 1;

                            if (bestEasy > 1) {
                                setState(16, 0);
                            } else {
                                level = 1;
                                setState(6, 0);
                            }

                            break;

                        case 2:
                            score = 0;
                            endlessMode = false;
                            mode = 2;

                            if (bestMedium > 1) {
                                setState(16, 0);
                            } else {
                                level = 1;
                                setState(6, 0);
                            }

                            break;

                        case 3:
                            score = 0;
                            endlessMode = false;
                            mode = 3;

                            if (bestHard > 1) {
                                setState(16, 0);
                            } else {
                                level = 1;
                                setState(6, 0);
                            }
                            break;
                    }
                } else if (Config.backPressed) {
                    setState(7, 1);
                }
                break;

            case 19:
                Config.update();
                if (Config.okPressed) {
                    switch (Config.selected) {
                        case 0:
                            mode = 0;
                            endlessMode = true;
                            level = -1;
                            setState(6, 0);

                            // The saved arrays and counters are copied in after setState, because
                            // opening the briefing runs startLevel, which would otherwise replace
                            // them with a new layout.
                            if (hasSavedGame) {
                                score = savedScore;
                                kindOrder = savedKinds;
                                slotOrder = savedSlots;
                                heightProgress = savedHeight;
                                clearedCount = savedCleared;
                            }
                            break;

                        case 1:
                            mode = 0;
                            score = 0;
                            endlessMode = true;
                            level = -1;
                            setState(6, 0);
                            break;
                    }
                } else if (Config.backPressed) {
                    setState(7, 1);
                }
                break;

            case 20:
            case 21:
                Config.update();
                if (Config.backPressed) {
                    setState(8, 1);
                } else if (Config.okPressed) {
                    setState(21, 3);
                }
                break;

            case 22:
                Config.update();
                if (Config.okPressed) {
                    // Clearing the history to the main menu and then pushing it makes back from
                    // the save confirmation return there.
                    setState(7, 2);
                    setState(21, 0);
                } else if (Config.backPressed) {
                    setState(7, 2);
                }
                break;
        }
    }

    public static String getStoreName() {
        return "birdflu";
    }

    /**
     * Renders right away and sleeps two ticks so the new bar value is shown between blocking
     * loads.
     */
    private static void reportProgress(int progress) {
        loadProgress = progress;
        GameMidlet.canvas.render();
        GameMidlet.gcAndSleep(GameMidlet.tickMs << 1);
    }

    /**
     * Reads the tuning values, shows the splash for at least splashMs while the tile strip loads,
     * then fills the loading bar while it loads texts, backgrounds, sounds, level counts, sprites
     * and the cloud. It then derives the column layout, allocates the per-slot buffers, reads the
     * saved data and opens the main menu.
     */
    private void loadResources() {
        // The positions in this list fix each tuning value, so entries cannot be reordered without
        // changing these assignments.
        String vars[] = GameMidlet.split("__VARS", true, '|');
        int params[] = GameMidlet.parseInts(vars, 0);
        frameCount = params[0];
        kindCount = params[1];
        spawnUnit = params[2];
        stageLength = params[3];
        targetStep = params[4];
        targetBase = params[5];
        pointStep = params[6];
        speedLimit = params[7];
        pieceCount = params[8];
        cellCount = params[9];
        startTarget = params[10];
        hardPieces = params[11];
        hardCells = params[12];
        beatInterval = params[13];
        moveWindow = params[14];
        lifeTime = params[15];
        stateDelay = params[16];
        messageDelay = params[17];
        maxSpeed = params[18];
        minSpeed = params[19];
        blinkPeriod = params[20];
        fadeTime = params[21];

        GameMidlet.gcAndSleep(GameMidlet.tickMs);

        // Loading splash screen
        setState(1, 2);
        reportProgress(0);
        long t = System.currentTimeMillis();

        Sprite.load("");
        String[] names = new String[kindCount];
        for (int i = 0; i < kindCount; i++)
            names[i] = "t" + i;

        tileStrip = Sprite.createAnimation(names);
        // Sleeps only for whatever part of the splash time loading did not use.
        t = GameMidlet.splashMs - (System.currentTimeMillis() - t);
        if (t > 0)
            GameMidlet.gcAndSleep(t);

        // Loading main menu
        setState(2, 2);
        reportProgress(10);

        // menu texts
        factsText = GameMidlet.getString("_FACTS");
        manyText = GameMidlet.getString("_MANY");
        exitText = GameMidlet.getString("_EXT");
        completeText = GameMidlet.getString("_COMP");
        menuText = GameMidlet.getString("_MENU");
        levelText = GameMidlet.getString("_LVL"); // Level
        gameOverText = GameMidlet.getString("_GOVER");
        saveText = GameMidlet.getString("_SAVE");
        loadText = GameMidlet.getString("_LOAD");
        easyText = GameMidlet.getString("_EM");
        mediumText = GameMidlet.getString("_MM");
        hardText = GameMidlet.getString("_HM");
        continueText = GameMidlet.getString("_CONT");
        modeText = GameMidlet.getString("_MODE");
        startText = GameMidlet.getString("_STRT");
        helpText = GameMidlet.getString("_HLP");
        aboutText = GameMidlet.getString("_ABOUT");
        recordsText = GameMidlet.getString("_RECORDS");
        threeKeysText = GameMidlet.getString("_THREEKEYS");
        oneKeyText = GameMidlet.getString("_ONEKEY");
        quitGameText = GameMidlet.getString("_QGAME");
        moreGamesText = GameMidlet.getString("_MOREGAMES");
        enterNameText = GameMidlet.getString("_ENTERNAME");
        pauseText = GameMidlet.getString("_PAUSE");
        doubleText = GameMidlet.getString("_DOUBLE");
        tripleText = GameMidlet.getString("_TRIPLE");
        quatraText = GameMidlet.getString("_QUATRA");
        pentaText = GameMidlet.getString("_PENTA");
        superText = GameMidlet.getString("_SUPER");
        savedLabel = GameMidlet.getString("_SAVEB");
        leftLabel = GameMidlet.getString("_LEFT"); // slots left

        reportProgress(20);

        // count the level backgrounds
        int index = 0;
        boolean found;
        // Each background is loaded only to test that it exists; the count decides how many
        // startLevel cycles through.
        do {
            found = Sprite.loadImage("level" + (index + 1)) != null;
            if (found) {
                index++;
            }
            GameMidlet.gcAndSleep(GameMidlet.tickMs);
        } while (found);

        backgroundCount = index;

        reportProgress(30);
        // The position of each name is the sound index used elsewhere: 0 is the menu music, 1 the
        // miss, 2 to 5 the combos, 6 a catch, 7 level complete, 8 game over and 9 the music for
        // other screens.
        names = new String[10];

        names [0] = "intro";
        names [1] = "dead";
        names [2] = "duble";
        names [3] = "triple";
        names [4] = "quatra";
        names [5] = "penta";
        names [6] = "save";
        names [7] = "level_complete";
        names [8] = "game_over";
        names [9] = "hof";

        SoundPlayer.loadSounds(names);
        reportProgress(40);

        easyLevelCount = GameMidlet.split("__CFG_EASY", true, ';').length;
        mediumLevelCount = GameMidlet.split("__CFG_MEDI", true, ';').length;
        // Hard mode gets twice as many levels beyond the easy count as medium does.
        hardLevelCount = easyLevelCount + ((mediumLevelCount - easyLevelCount) << 1);
        reportProgress(50);

        sprites = new Sprite[kindCount];
        kindSprites = new Sprite[kindCount];
        names = new String[frameCount];

        // Animation frames are named "b", then the kind, then the frame, so kind 2 frame 3 is
        // "b23"; the still sprite is "b" followed by the kind.
        for (index = 0; index < kindCount; index++) {
            for (int i = 0; i < frameCount; i++)
                names[i] = "b" + index + "" + i;

            sprites[index] = Sprite.createAnimation(names);
            kindSprites[index] = Sprite.createSprite("b" + index);
        }

        // clouds
        reportProgress(60);

        loading = false;
        cloudImage = Sprite.loadPackedImage("clouds", "dop");

        // index is reused for the cloud's width, defaulting to the screen width when no cloud
        // image loaded.
        index = GameScreen.screenWidth;
        if (cloudImage != null) {
            cloudHeight = cloudImage.getHeight();
            index = cloudImage.getWidth();
        }

        if (!loading) {
            // Loading other game data
            reportProgress(70);
            // A 30 by 20 tile and a 36-pixel item give columns of max(40, 36) = 40, and a
            // 240-pixel screen or cloud then fits 6 columns with no margin.
            columnWidth = max(tileStrip.width + (tileStrip.height >> 1), kindSprites[0].width);
            visibleSlots = (cloudImage != null ? min(index, GameScreen.screenWidth) / columnWidth : GameScreen.screenWidth / columnWidth);
            offsetX = (GameScreen.screenWidth - (columnWidth * visibleSlots)) >> 1;

            String softKeyIcons[] = {
                "s0", "s1", "-", "x"};

            int iconHeight = 0;

            // The tallest soft key icon decides how much room is left below the tile row.
            for (int i = 0; i < softKeyIcons.length; i++) {
                Sprite icon = Sprite.createSprite(softKeyIcons[i]);
                if (icon != null) {
                    if (icon.height > iconHeight) {
                        iconHeight = icon.height;
                    }
                }
            }

            // A 320-pixel screen with a 30 by 20 tile, 40-pixel columns, a 16-pixel icon and
            // bottomPad 4 puts the row top at 320 - 20 - 5 - 20 = 275.
            floorY = GameScreen.screenHeight - tileStrip.height - ((columnWidth - tileStrip.width) >> 1) - (iconHeight + Config.bottomPad);
            dropStep = (GameScreen.screenHeight >> 4) - (GameScreen.screenHeight >> 6);
            halfDrop = dropStep >> 1;
            landingOffset = sprites[0].height - tileStrip.height;
            fastDropSpeed = (GameScreen.screenHeight >> 2) - (GameScreen.screenHeight >> 6);
            slowDropSpeed = fastDropSpeed - (GameScreen.screenHeight >> 4) + (GameScreen.screenHeight >> 6);

            if (!loading) {
                // Loading game state buffers
                reportProgress(80);
                slotTarget = new int[visibleSlots];
                slotCooldown = new int[visibleSlots];
                slotState = new int[visibleSlots];
                slotY = new int[visibleSlots];
                slotOffset = new int[visibleSlots];
                expireTimes = new long[visibleSlots];
                slotPressed = new boolean[visibleSlots];
                fallSpeeds = new int[kindCount];
                slotLabels = new String[visibleSlots];
                kindPoints = new int[kindCount];

                for (int i = 0; i < kindCount; i++)
                    kindPoints [i] = pointStep * (i + 1);

                // Fall speeds are set once here, with the control mode current at load time:
                // one-key mode has kind 0 fast and the rest rising from slow by a quarter each,
                // and three-key mode the reverse with steps of half the fast speed, giving 60,
                // 112, 149 for a 320-pixel screen.
                fallSpeeds[0] = easyMode ? fastDropSpeed : slowDropSpeed;
                for (int i = 1; i < kindCount; i++) {
                    if (easyMode) {
                        fallSpeeds[i] = slowDropSpeed + i * (slowDropSpeed >> 2);
                    } else {
                        fallSpeeds[i] = fastDropSpeed + i * (fastDropSpeed >> 1);
                    }
                }

                if (!loading) {
                    reportProgress(90);
                    loadGame();

                    if (!loading) {
                        reportProgress(100);
                        setState(7, 2);
                    }
                }
            }
        }
    }

    /**
     * Switches to a screen and sets up its content. Action 0 pushes the current screen and cursor,
     * 1 goes back to the top of the stack, 2 clears the history, and 3 rebuilds the screen without
     * stopping or restarting music. With action 1 only the screen is popped at first, and the
     * saved cursor is popped at the end so it applies to the menu just built.
     */
    private void setState(int state, int action) {
        boolean ignoreMusic = false;

        switch (action) {
            case 0: // push the current state
                stateStack.addElement(new Integer(gameState));
                stateStackSelectors.addElement(new Integer(Config.selected));
                stateStackPositions.addElement(new Integer(Config.pos));
                break;

            case 1: // go back to the previous state
                if (!stateStack.isEmpty()) {
                    state = ((Integer) stateStack.elementAt(stateStack.size() - 1)).intValue();
                    stateStack.removeElementAt(stateStack.size() - 1);
                }
                break;

            case 2: // clear the history
                stateStack.removeAllElements();
                stateStackSelectors.removeAllElements();
                stateStackPositions.removeAllElements();
                break;

            case 3: // redraw only, keep the music
                ignoreMusic = true;
                break;
        }

        if (!ignoreMusic) {
            SoundPlayer.stop();
        }

        gameState = state;

        String icon = null, rightIcon = "-", menuName = null;
        String[] menuItems = null;

        switch (gameState) {
            case 1:
                // The "__COLORS" list, split on '|', is parsed with 0xADDDF0 as parseInts' second
                // argument, and its first six values go to Config.setup.
                colors = GameMidlet.parseInts(GameMidlet.split("__COLORS", true, '|'), 0xADDDF0);
                Config.setup(kindCount, colors[0], colors[1], colors[2], colors[3], colors[4], colors[5]);
                break;

            case 3:
                // The sound toggle icon is shown during play only when at least one of the effect
                // sounds loaded.
                boolean hasSounds = !(!SoundPlayer.isLoaded(7)
                        && !SoundPlayer.isLoaded(8)
                        && !SoundPlayer.isLoaded(2)
                        && !SoundPlayer.isLoaded(3)
                        && !SoundPlayer.isLoaded(4)
                        && !SoundPlayer.isLoaded(5)
                        && !SoundPlayer.isLoaded(1)
                        && !SoundPlayer.isLoaded(6));

                if (hasSounds) {
                    icon = "s" + (SoundPlayer.isEnabled() ? 1 : 0);
                }
                Config.showScreen(menuItems, 0, menuName, icon, rightIcon, ignoreMusic, null);
                break;

            case 4: // lose
                boolean musicLoaded = SoundPlayer.isLoaded(9);

                phase = 4;
                levelBackground = null;

                if (musicLoaded) {
                    icon = "s" + (SoundPlayer.isEnabled() ? 1 : 0);
                }
                Config.showScreen(menuItems, 0, menuName, icon, rightIcon, ignoreMusic, sprites);
                SoundPlayer.play(9, true, !ignoreMusic);

                // A fresh lose screen allocates four item entries per kind for the falling items,
                // all empty; a redraw with action 3 keeps the ones in flight.
                if (!ignoreMusic) {
                    Config.slotY = new int[kindCount << 2];
                    Config.slotX = new int[kindCount << 2];
                    Config.slotKind = new int[kindCount << 2];
                    Config.slotSpeed = new int[kindCount << 2];

                    for (int i = 0; i < kindCount << 2; i++) {
                        Config.slotKind [i] = -1;
                    }
                }
                break;

            case 5: // win
                musicLoaded = SoundPlayer.isLoaded(9);

                // A fresh win screen copies each kind's animation and builds a row holding one
                // tile of each kind in order.
                if (!ignoreMusic) {
                    phase = 5;
                    movingSprites = new Sprite[kindCount];

                    for (int i = 0; i < kindCount; i++)
                        movingSprites [i] = new Sprite(sprites[i]);

                    nextBeatTime = System.currentTimeMillis() + beatInterval;
                    slotOrder = new int[kindCount];

                    for (int i = 0; i < kindCount; i++)
                        slotOrder[i] = i;
                }

                if (musicLoaded) {
                    icon = "s" + (SoundPlayer.isEnabled() ? 1 : 0);
                }
                Config.showScreen(menuItems, 0, menuName, icon, rightIcon, ignoreMusic, null);
                SoundPlayer.play(9, true, !ignoreMusic);
                break;

            case 6: // level briefing
                startLevel(level);

                String[] levelFacts = GameMidlet.split("__TIPS", true, '|');
                String[] messages = new String[1];

                // Level 1 and endless play, where level is -1, show the instructions with the
                // target count, or the many-text in endless play; later levels show a random tip.
                if (level <= 1) {
                    messages[0] = GameMidlet.getString("__BRIF1")
                            + (endlessMode ? " " + manyText : " " + targetCount) + " "
                            + GameMidlet.getString("__BRIF2") + " "
                            + (easyMode ? GameMidlet.getString("__BRIF3") : GameMidlet.getString("__BRIF4"));
                } else
                    messages[0] = levelFacts[randomInt(levelFacts.length)];

                // The close icon is offered only when there is a screen to go back to.
                Config.showScreen(messages, 9, (endlessMode ? quitGameText : levelText + " " + level), (stateStack.size() > 0 ? "x" : null), rightIcon, ignoreMusic, null);
                SoundPlayer.play(9, true, !ignoreMusic);
                break;

            case 7: // main menu
                musicLoaded = SoundPlayer.isLoaded(0);

                int menuCounter = 0;

                // The more-games entry is included only when it is enabled, which shifts exit from
                // index 6 to 7.
                menuItems = new String[(GameMidlet.wapEnabled ? 8 : 7)];
                menuItems[menuCounter++] = startText;
                menuItems[menuCounter++] = quitGameText;
                menuItems[menuCounter++] = (easyMode ? oneKeyText : threeKeysText);
                menuItems[menuCounter++] = helpText;
                menuItems[menuCounter++] = recordsText;
                menuItems[menuCounter++] = aboutText;

                if (GameMidlet.wapEnabled) {
                    menuItems[menuCounter++] = moreGamesText;
                }

                menuItems[menuCounter++] = exitText;
                if (musicLoaded) {
                    icon = "s" + (SoundPlayer.isEnabled() ? 1 : 0);
                }
                Config.showScreen(menuItems, 1, menuText, icon, rightIcon, ignoreMusic, sprites);
                SoundPlayer.play(0, true, !ignoreMusic); // intro
                break;

            case 8: // pause menu
                musicLoaded = SoundPlayer.isLoaded(0);
                // Opening the pause menu freezes game time even though play is no longer the
                // current screen.
                pause(true);

                menuItems = new String[6];
                menuItems[0] = continueText;
                menuItems[1] = saveText;
                menuItems[2] = helpText;
                menuItems[3] = recordsText;
                menuItems[4] = factsText;
                menuItems[5] = menuText;
                if (musicLoaded) {
                    icon = "s" + (SoundPlayer.isEnabled() ? 1 : 0);
                }

                Config.showScreen(menuItems, 5, pauseText, icon, rightIcon, ignoreMusic, sprites);
                SoundPlayer.play(0, true, !ignoreMusic); // intro

                break;

            case 9: // story
                Config.showScreen(new String[]{GameMidlet.getString("__STORY")}, 3, helpText, "x", rightIcon, ignoreMusic, null);
                SoundPlayer.play(9, true, !ignoreMusic);
                break;

            case 10: // top ten
                Config.showScreen(null, 2, recordsText, "x", "i", ignoreMusic, null);
                SoundPlayer.play(9, true, !ignoreMusic);
                break;

            case 11: // record
                musicLoaded = SoundPlayer.isLoaded(9);

                // When the score makes the table, the name entry screen opens with the main menu
                // and records pushed, so back leads to the records and then the menu. Otherwise
                // the records open directly with only the main menu behind them.
                if (Config.isHighScore(score) && !ignoreMusic) {
                    if (musicLoaded) {
                        icon = "s" + (SoundPlayer.isEnabled() ? 1 : 0);
                    }
                    Config.showScreen(new String[]{GameMidlet.getString("__USEARROWS")}, 4, enterNameText, icon, rightIcon, ignoreMusic, sprites);
                    SoundPlayer.play(9, true, !ignoreMusic);

                    // back leads to the records, then to the main menu
                    stateStack.addElement(new Integer(7));
                    stateStackSelectors.addElement(new Integer(0));
                    stateStackPositions.addElement(new Integer(0));

                    stateStack.addElement(new Integer(10));
                    stateStackSelectors.addElement(new Integer(-1));
                    stateStackPositions.addElement(new Integer(0));
                } else if (!ignoreMusic) {
                    setState(10, 2);

                    stateStack.addElement(new Integer(7));
                    stateStackSelectors.addElement(new Integer(0));
                    stateStackPositions.addElement(new Integer(0));
                } else {
                    if (musicLoaded) {
                        icon = "s" + (SoundPlayer.isEnabled() ? 1 : 0);
                    }
                    Config.showScreen(new String[]{GameMidlet.getString("__USEARROWS")}, 4, enterNameText, icon, rightIcon, ignoreMusic, sprites);
                    SoundPlayer.play(9, true, !ignoreMusic);
                }
                break;

            case 12: // about
                // Falls back to a fixed version string when the application property is missing.
                String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
                if (version == null) {
                    version = "1.0.0";
                }
                Config.showScreen(new String[]{"NORTHWIND", GameMidlet.getString("VERSION") + " : " + version, GameMidlet.getString("EMAIL")}, 7, null, "x", null, ignoreMusic, null);
                break;

            case 13: // more games
                Config.showScreen(new String[]{GameMidlet.getString("__OPEN")}, 9, moreGamesText, "x", rightIcon, ignoreMusic, null);
                break;

            case 14: // exit
                Config.showScreen(new String[]{GameMidlet.getString("__ISEXIT")}, 9, exitText, "x", rightIcon, ignoreMusic, sprites);
                break;

            case 15: // credits
                Config.showScreen(new String[]{"PORTING:", "ALEX SMITH", "ALEX@NORTHWIND.EXAMPLE"}, 7, null, "x", null, ignoreMusic, null);
                break;

            case 16: // level selection
                int levelCount = 1;
                switch (mode) {
                    case 1:
                        levelCount = bestEasy;
                        break;

                    case 2:
                        levelCount = bestMedium;
                        break;

                    case 3:
                        levelCount = bestHard;
                        break;
                }

                // Lists unlocked levels from highest to lowest, matching how the level selection
                // handler maps the selection back to a level.
                String[] levelItems = new String[levelCount];
                for (int i = 0; i < levelCount; i++)
                    levelItems[i] = levelText + " " + Integer.toString(levelCount - i);

                Config.showScreen(levelItems, 5, continueText, "x", rightIcon, ignoreMusic, sprites);
                break;

            case 17: // facts
                levelFacts = GameMidlet.split("__TIPS", true, '|');
                Config.showScreen(new String[]{levelFacts[randomInt(levelFacts.length)]}, 9, factsText, "x", rightIcon, ignoreMusic, sprites);
                SoundPlayer.play(9, true, !ignoreMusic);
                break;

            case 18: // game mode
                menuCounter = 0;
                if (hasSavedHighScore) {
                    menuItems = new String[4];
                    menuItems[menuCounter++] = loadText;
                } else {
                    menuItems = new String[3];
                }
                menuItems[menuCounter++] = easyText;
                menuItems[menuCounter++] = mediumText;
                menuItems[menuCounter++] = hardText;
                Config.showScreen(menuItems, 5, modeText, "x", rightIcon, ignoreMusic, sprites);
                break;

            case 19: // saved game
                menuItems = new String[2];
                menuItems[0] = loadText;
                menuItems[1] = startText;
                Config.showScreen(menuItems, 5, quitGameText, "x", rightIcon, ignoreMusic, sprites);
                break;

            case 20: // game save
                menuItems = new String[5];
                menuItems[0] = GameMidlet.getString("__HVSAVE") + ":";
                menuItems[4] = GameMidlet.getString("__ISREWRITE");

                // With an existing save of the same type, its details are shown with an overwrite
                // question. Otherwise the save is made at once and the entry that this push added
                // is removed, so back from the confirmation skips this screen.
                if (endlessMode && hasSavedGame) {
                    menuItems[1] = quitGameText;
                    menuItems[2] = GameMidlet.getString("SCORE") + ": " + savedScore;
                    menuItems[3] = savedLabel + ": " + savedCleared;
                    Config.showScreen(menuItems, 9, saveText, "x", rightIcon, ignoreMusic, sprites);
                } else if (!endlessMode && hasSavedHighScore) {
                    menuItems[1] = modeText + ": ";
                    switch (highMode) {
                        case 1:
                            menuItems[1] += easyText;
                            break;
                        case 2:
                            menuItems[1] += mediumText;
                            break;
                        case 3:
                            menuItems[1] += hardText;
                            break;
                    }
                    menuItems[2] = levelText + ": " + highLevel;
                    menuItems[3] = GameMidlet.getString("SCORE") + ": " + highScore;
                    Config.showScreen(menuItems, 9, saveText, "x", rightIcon, ignoreMusic, sprites);
                } else {
                    setState(21, 0);
                    if (!stateStack.isEmpty()) {
                        stateStack.removeElementAt(stateStack.size() - 1);
                    }
                    if (!stateStackSelectors.isEmpty()) {
                        stateStackSelectors.removeElementAt(stateStackSelectors.size() - 1);
                    }
                    if (!stateStackPositions.isEmpty()) {
                        stateStackPositions.removeElementAt(stateStackPositions.size() - 1);
                    }
                }
                break;

            case 21: // completed save
                // Updates the in-memory save fields that saveGame writes: endless play keeps the
                // full board, level play only score at level start, level and mode.
                if (endlessMode) {
                    hasSavedGame = true;
                    savedScore = score;
                    savedKinds = kindOrder;
                    savedSlots = slotOrder;
                    savedHeight = heightProgress;
                    savedCleared = clearedCount;
                } else {
                    hasSavedHighScore = true;
                    highScore = sessionScore;
                    highLevel = level;
                    highMode = mode;
                }

                Config.showScreen(new String[]{GameMidlet.getString("__ISSAVE")}, 9, saveText, "x", null, ignoreMusic, sprites);
                break;

            case 22: // rewrite save
                // The prompt lists the current score, the stored one when a save of this type
                // exists, and the question; the mode names are shown only when the two level-game
                // modes differ.
                if (endlessMode ? hasSavedGame : hasSavedHighScore) {
                    menuItems = new String[3];
                } else {
                    menuItems = new String[2];
                }

                menuCounter = 0;
                String savedModeText = "";
                switch (highMode) {
                    case 1:
                        savedModeText = " (" + easyText + ")";
                        break;
                    case 2:
                        savedModeText = " (" + mediumText + ")";
                        break;
                    case 3:
                        savedModeText = " (" + hardText + ")";
                        break;
                }

                String currentModeText = "";
                switch (mode) {
                    case 1:
                        currentModeText = " (" + easyText + ")";
                        break;
                    case 2:
                        currentModeText = " (" + mediumText + ")";
                        break;
                    case 3:
                        currentModeText = " (" + hardText + ")";
                        break;
                }
                menuItems[menuCounter++] = GameMidlet.getString("__CURSC") + ": " + (endlessMode ? score : sessionScore) + ((endlessMode
                                || (mode == highMode)) ? "" : currentModeText);

                if (endlessMode ? hasSavedGame : hasSavedHighScore) {
                    menuItems[menuCounter++] = GameMidlet.getString("__SAVSC") + ": " + (endlessMode ? savedScore : highScore) + ((endlessMode
                                    || (mode == highMode)) ? "" : savedModeText);
                }
                menuItems[menuCounter] = GameMidlet.getString("__ISRESAVE");
                Config.showScreen(menuItems, 9, saveText, "x", rightIcon, ignoreMusic, sprites);
                break;
        }

        // Keys are reset after every switch so a key still flagged from the previous screen is not
        // handled by the new one.
        GameMidlet.gcAndSleep(10);
        GameMidlet.resetKeys();

        // Going back restores the menu selection and scroll position saved with the screen,
        // popping them from their stacks.
        if (action == 1) { // restore the menu position
            if (!stateStackSelectors.isEmpty()) {
                Config.selected = ((Integer) stateStackSelectors.elementAt(stateStackSelectors.size() - 1)).intValue();
                stateStackSelectors.removeElementAt(stateStackSelectors.size() - 1);
            }
            if (!stateStackPositions.isEmpty()) {
                Config.pos = ((Integer) stateStackPositions.elementAt(stateStackPositions.size() - 1)).intValue();
                stateStackPositions.removeElementAt(stateStackPositions.size() - 1);
            }
        }
    }
}
