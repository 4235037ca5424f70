/*
 * Calls the game's rule code directly: settings lookups, text wrapping, key flags, cheats, image
 * packs, sound, menu and name entry, falling birds, level setup and the saved record. The phone is
 * started once and every test then works on static state shared by GameMidlet, Config, SoundPlayer
 * and BirdFluGame. Tests set private fields through Phone.set or reflection before calling the
 * code under test. Key flags are cleared before each test, and tests that change the screen width
 * or the key map put them back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, called directly while the phone keeps the game's canvas hidden (the game loop idles). */
public class RulesTest {
    /**
     * Runs once for the class: after the phone starts, the canvas is hidden and two frames pass
     * before any test touches the shared game state.
     */
    @BeforeClass
    public static void startHidden() {
        Phone.start();
        GameMidlet.canvas.hideNotify();
        Phone.frames(2);
    }

    /**
     * Tests raise key flags by assigning them, so a flag left true would carry into the next test;
     * the soft-key flags are cleared here as well as through resetKeys.
     */
    @Before
    public void releaseKeys() {
        GameMidlet.resetKeys();
        GameMidlet.leftSoftPressed = GameMidlet.rightSoftPressed = false;
    }

    @Test
    public void settingsLookUps() {
        assertEquals("LEVEL COMPLETE", GameMidlet.getString("_COMP"));
        assertEquals("EXIT THE GAME?", GameMidlet.getString("__ISEXIT"));
        // A missing key yields this marked text rather than null.
        assertEquals("-=NOPE=-", GameMidlet.getString("_NOPE"));
        // getInt falls back to the given default both for a missing key and for a key whose value
        // is not a number, such as "_COMP", which holds "LEVEL COMPLETE".
        assertEquals(60, GameMidlet.getInt("_TICK", 0));
        assertEquals(7, GameMidlet.getInt("_NOPE", 7));
        assertEquals(7, GameMidlet.getInt("_COMP", 7));
        assertTrue(GameMidlet.getBoolean("_WAP", false));
        assertFalse(GameMidlet.getBoolean("_SMS", true));
        // Empty fields between adjacent separators are kept, and so are spaces inside a field.
        assertArrayEquals(new String[]{"a", "", "b c"}, GameMidlet.split("a||b c", false, '|'));
        // The literal "__VARS" holds no '|' and would give one part, so getting 22 shows that the
        // true flag makes the first argument a setting name.
        assertEquals(22, GameMidlet.split("__VARS", true, '|').length);
        // An unparsable entry takes the default 9, while "-4" keeps its sign.
        assertArrayEquals(new int[]{3, 9, -4}, GameMidlet.parseInts(new String[]{"3", "x", "-4"}, 9));
    }

    @Test
    public void wrapKeepsEveryWordWithinTheWidth() {
        String story = GameMidlet.getString("__STORY");
        String[] lines = GameMidlet.wrapText(new String[]{story, "END"}, 100, 0, true);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GameMidlet.getTextWidth(0, lines[i]) <= 100);
            joined.append(lines[i]);
        }
        // "END" ends up alone on the last line, so each array entry starts a new line.
        assertEquals("END", lines[lines.length - 1]);
        // Spaces and hyphens are stripped from the output, which allows wrapText to add them at
        // breaks, but no other character may be lost or added.
        assertEquals((story + "END").replaceAll(" ", ""), joined.toString().replaceAll("[ -]", ""));
        // At 10 pixels the result is empty rather than overflowing, so callers must cope with a
        // zero-length array.
        assertEquals(0, GameMidlet.wrapText(new String[]{story}, 10, 0, true).length);
    }

    @Test
    public void keysMapToTheGameFlags() {
        // By the assertions, -6 and -7 set the two soft-key flags, -1 shares key2Pressed with '2',
        // and -5 is the press that sets key5Pressed.
        int[][] keys = {{-6}, {-7}, {'2'}, {-1}, {-5}, {'8'}, {'*'}, {'#'}};
        for (int i = 0; i < keys.length; i++)
            GameMidlet.onKeyEvent(keys[i][0], true);
        assertTrue(GameMidlet.leftSoftPressed && GameMidlet.rightSoftPressed && GameMidlet.key2Pressed && GameMidlet.key5Pressed
                && GameMidlet.key8Pressed && GameMidlet.starPressed && GameMidlet.hashPressed && GameMidlet.anyKeyPressed);
        // Releasing -1 clears key2Pressed although '2' was also pressed, so the flag follows the
        // last event for either key and does not count held keys.
        GameMidlet.onKeyEvent(-1, false);
        assertFalse(GameMidlet.key2Pressed);

        // Entry 1 of keyMap is set to 3 so '1' raises key3Pressed; the entry is restored before
        // the assertion so a failure cannot leave the map changed for later tests.
        int[] keyMap = (int[]) Phone.get(GameMidlet.class, "keyMap");
        keyMap[1] = 3;
        GameMidlet.onKeyEvent('1', true);
        keyMap[1] = 1;
        assertTrue("ALTK remaps 1 to 3", GameMidlet.key3Pressed && !GameMidlet.key1Pressed);
    }

    @Test
    public void cheatsAnswerOnlyInCheatMode() {
        // A nonzero height lets the cheat's reset to 0 be seen.
        Phone.set(BirdFluGame.class, "heightProgress", new Integer(500));
        // Typed outside cheat mode, this sequence leaves the height untouched.
        typeKeys("629629");
        assertEquals(500, Phone.game("heightProgress"));
        // The same sequence toggles cheatActive: the first time on, the second time off.
        typeKeys("456832473358");
        assertTrue(GameMidlet.cheatActive);
        typeKeys("629629");
        assertEquals(0, Phone.game("heightProgress"));
        typeKeys("456832473358");
        assertFalse(GameMidlet.cheatActive);
    }

    /**
     * Each digit is pressed and released, so the sequence arrives as separate key presses.
     */
    private static void typeKeys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            GameMidlet.onKeyEvent(digits.charAt(i), true);
            GameMidlet.onKeyEvent(digits.charAt(i), false);
        }
    }

    /**
     * Each of the five kinds has a 24-pixel-wide tile and a 20-pixel-high animation built from
     * three frame names.
     */
    @Test
    public void packsDecodeWithAKindsTileAndBirdsInOneColour() {
        for (int k = 0; k < 5; k++) {
            Sprite tile = Sprite.createSprite("t" + k);
            Sprite bird = Sprite.createAnimation(new String[]{"b" + k + "0", "b" + k + "1", "b" + k + "9"});
            assertEquals(24, tile.width);
            assertEquals(20, bird.height);
            // Frame "b"+k+"1" and the bare name "b"+k share the tile's top-left colour, so the
            // pack also registers the bird under the kind's own name.
            assertEquals(pixel("t" + k), pixel("b" + k + "1"));
            assertEquals(pixel("t" + k), pixel("b" + k));
            // Adjacent kinds must differ, and (k + 1) % 5 also compares kind 4 with kind 0.
            assertFalse(pixel("t" + k) == pixel("t" + ((k + 1) % 5)));
        }
        assertFalse(pixel("s0") == pixel("s1"));
        // The sprite's key is the name's first character: "xyz1" gives "x".
        assertEquals("x", Sprite.createSprite("xyz1").key);
        assertEquals(40, Sprite.loadPackedImage("clouds", "dop").getHeight());
        // An unknown pack gives null rather than an exception.
        assertNull(Sprite.loadPackedImage("nope", "dop"));
    }

    /**
     * Returns the top-left pixel, as a packed ARGB int, of an image in Sprite's static table; a
     * name that is not in the table ends in a NullPointerException.
     */
    private static int pixel(String name) {
        int[] rgb = new int[1];
        Image image = (Image) ((java.util.Hashtable) Phone.get(Sprite.class, "images")).get(name);
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void soundPlaysOnlyWhenLoadedAndEnabled() {
        assertTrue(SoundPlayer.isLoaded(0) && SoundPlayer.isLoaded(9));
        // Indices 0 and 9 are loaded, while 10 and -1 fall outside on either side.
        assertFalse(SoundPlayer.isLoaded(10) || SoundPlayer.isLoaded(-1));
        SoundPlayer.setEnabled(false);
        SoundPlayer.play(0, true, true);
        // Playing while sound is disabled creates no current player.
        assertNull(Phone.get(SoundPlayer.class, "current"));
        SoundPlayer.setEnabled(true);
        SoundPlayer.play(0, true, true);
        assertNotNull(Phone.get(SoundPlayer.class, "current"));
        SoundPlayer.setEnabled(false);
        // Disabling sound also drops a player that is already playing.
        assertNull(Phone.get(SoundPlayer.class, "current"));
    }

    @Test
    public void menuWrapsAndOkOnlyWithFireOrARightIcon() {
        Config.showScreen(new String[]{"A", "B", "C"}, 5, "T", "x", null, false, null);
        GameMidlet.key2Pressed = true;
        // Moving up from the first item wraps to the last (2), and moving down from there wraps
        // back to 0.
        Config.update();
        assertEquals(2, Config.selected);
        GameMidlet.key8Pressed = true;
        Config.update();
        assertEquals(0, Config.selected);
        GameMidlet.rightSoftPressed = true;
        Config.update();
        // With these arguments the right soft key does not confirm, while the left soft key sets
        // backPressed.
        assertFalse(Config.okPressed);
        GameMidlet.leftSoftPressed = true;
        Config.update();
        assertTrue(Config.backPressed);
        GameMidlet.key5Pressed = true;
        Config.update();
        // update consumes key5Pressed, so a second update with no new press leaves okPressed
        // false.
        assertTrue(Config.okPressed && !GameMidlet.key5Pressed);
        Config.update();
        assertFalse("a held key acts once", Config.okPressed);
    }

    @Test
    public void nameEntryEditsTheNameAndTakesItsRank() {
        Config.setTable(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"}, new int[]{100, 90, 80, 70, 60, 50, 40, 30, 20, 10});
        // A score equal to the lowest entry, 10, does not enter the table, while 55 does.
        assertFalse(Config.isHighScore(10));
        assertTrue(Config.isHighScore(55));
        Config.playerName = "AB";
        Config.showScreen(new String[]{"HOW"}, 4, "NAME", null, "-", false, null);
        GameMidlet.key8Pressed = true;
        Config.update();
        GameMidlet.key6Pressed = true;
        Config.update();
        GameMidlet.key6Pressed = true;
        Config.update();
        GameMidlet.key2Pressed = true;
        Config.update();
        // From "AB", the presses 8, 6, 6 and 2 leave " C" with the cursor at 1.
        assertEquals(" C", Config.playerName);
        assertEquals(1, Config.pos);
        GameMidlet.rightSoftPressed = true;
        Config.update();
        // Confirming inserts 55 at index 5, between 60 and 50, and shifts the lower entries down:
        // score 10 and name "J" drop off, so "I" becomes last.
        assertArrayEquals(new int[]{100, 90, 80, 70, 60, 55, 50, 40, 30, 20}, Config.recordScores);
        assertEquals(" C", Config.recordNames[5]);
        assertEquals("I", Config.recordNames[9]);
    }

    @Test
    public void birdsOfTheLastKindFallOnAScreenNarrowerThanTheKinds() throws Exception {
        // The private level methods are reached through reflection.
        Method load = BirdFluGame.class.getDeclaredMethod("loadResources");
        Method startLevel = BirdFluGame.class.getDeclaredMethod("startLevel", int.class);
        Method updateGame = BirdFluGame.class.getDeclaredMethod("updateGame");
        load.setAccessible(true);
        startLevel.setAccessible(true);
        updateGame.setAccessible(true);
        int width = GameScreen.screenWidth;
        GameScreen.screenWidth = 128; // a 128 pixel wide phone: four columns for five kinds
        try {
            load.invoke(GameMidlet.gameEngine);
            // At 128 pixels, loadResources gives four visible slots.
            assertEquals(4, Phone.game("visibleSlots"));
            Phone.set(BirdFluGame.class, "mode", new Integer(0));
            Phone.set(BirdFluGame.class, "endlessMode", Boolean.TRUE);
            // Mode 0 runs as endless mode and starts at level -1.
            startLevel.invoke(null, new Integer(-1));
            Phone.set(BirdFluGame.class, "paused", Boolean.FALSE);
            ((int[]) Phone.get(BirdFluGame.class, "slotState"))[0] = 4;
            ((long[]) Phone.get(BirdFluGame.class, "expireTimes"))[0] = -1;
            // Slot 0 now holds state 4 and expiry -1; its height is taken before one update so the
            // test can see that the bird falls.
            int height = ((int[]) Phone.get(BirdFluGame.class, "slotY"))[0];
            updateGame.invoke(GameMidlet.gameEngine);
            assertTrue("falls", ((int[]) Phone.get(BirdFluGame.class, "slotY"))[0] > height);
        } finally {
            GameScreen.screenWidth = width;
            load.invoke(GameMidlet.gameEngine);
            GameMidlet.canvas.hideNotify();
        }
    }

    @Test
    public void everyLevelOfEveryModeIsMadeWithATileForEachBird() throws Exception {
        Method startLevel = BirdFluGame.class.getDeclaredMethod("startLevel", int.class);
        startLevel.setAccessible(true);
        // Pairs of mode and level; only mode 0 is endless, and it uses level -1.
        int[][] modeLevels = {{0, -1}, {1, 1}, {1, 4}, {2, 1}, {2, 6}, {3, 1}, {3, 8}};
        for (int i = 0; i < modeLevels.length; i++) {
            Phone.set(BirdFluGame.class, "mode", new Integer(modeLevels[i][0]));
            Phone.set(BirdFluGame.class, "endlessMode", Boolean.valueOf(modeLevels[i][0] == 0));
            startLevel.invoke(null, new Integer(modeLevels[i][1]));
            int[] kinds = (int[]) Phone.get(BirdFluGame.class, "kindOrder");
            // The slot order is turned into text, and each kind must be non-negative and found in
            // it after the leading '['.
            String tiles = Arrays.toString((int[]) Phone.get(BirdFluGame.class, "slotOrder"));
            for (int k = 0; k < kinds.length; k++)
                assertTrue(Arrays.toString(modeLevels[i]) + " " + tiles, kinds[k] >= 0 && tiles.indexOf("" + kinds[k]) > 0);
        }
    }

    @Test
    public void theRecordKeepsEverythingThatIsSaved() throws Exception {
        // Each saved value differs from its default below, so a field that loadGame does not
        // restore fails its check.
        Object[][] saved = {{"hasSavedGame", Boolean.TRUE}, {"savedScore", new Integer(70)}, {"savedCleared", new Integer(4)},
                {"savedHeight", new Integer(123)}, {"savedSlots", new int[]{2, 1, 0}}, {"savedKinds", new int[]{1, 2}},
                {"hasSavedHighScore", Boolean.TRUE}, {"highScore", new Integer(90)}, {"highLevel", new Integer(3)},
                {"highMode", new Integer(2)}, {"bestEasy", new Integer(4)}, {"bestMedium", new Integer(2)}, {"bestHard", new Integer(3)}};
        for (int i = 0; i < saved.length; i++)
            Phone.set(BirdFluGame.class, (String) saved[i][0], saved[i][1]);
        Config.setTable(null, null);
        Config.playerName = null;
        SoundPlayer.setEnabled(true);
        GameMidlet.gameEngine.saveGame();
        // Changing a score between two saves shows that the second save writes the current table.
        Config.recordScores[0] = 999;
        GameMidlet.gameEngine.saveGame();

        RecordStore store = RecordStore.openRecordStore("birdflu", false);
        // Saving twice leaves one record, so a save replaces the record instead of adding one.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // Every field is reset before loading, so each value checked afterwards must come from the
        // record.
        Object[] defaults = {Boolean.FALSE, new Integer(0), new Integer(0), new Integer(0), new int[]{0}, new int[]{0},
                Boolean.FALSE, new Integer(0), new Integer(1), new Integer(0), new Integer(1), new Integer(1), new Integer(1)};
        for (int i = 0; i < saved.length; i++)
            Phone.set(BirdFluGame.class, (String) saved[i][0], defaults[i]);
        Config.setTable(null, null);
        Config.playerName = null;
        SoundPlayer.setEnabled(false);
        Method loadGame = BirdFluGame.class.getDeclaredMethod("loadGame");
        loadGame.setAccessible(true);
        loadGame.invoke(GameMidlet.gameEngine);

        for (int i = 0; i < saved.length; i++) {
            Object value = Phone.get(BirdFluGame.class, (String) saved[i][0]);
            // int arrays are compared by content, and other values with equals.
            assertTrue((String) saved[i][0], value instanceof int[] ? Arrays.equals((int[]) value, (int[]) saved[i][1]) : value.equals(saved[i][1]));
        }
        // The name was null before both the save and the load, and comes back as "PLAYER"; the
        // table comes back with ten names, and sound is enabled again although it was disabled
        // before the load.
        assertEquals("PLAYER", Config.playerName);
        assertEquals(10, Config.recordNames.length);
        assertEquals(999, Config.recordScores[0]);
        assertTrue(SoundPlayer.isEnabled());
    }
}
