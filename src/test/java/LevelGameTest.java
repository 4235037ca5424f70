/*
 * Plays the level mode through one emulated phone run. The tests run in name order, and each
 * starts where the previous one left the game: the briefing, a level done with cheats, pause, save
 * and load, three-key play, misses, cheat keys, the win, the name entry, and finally the bytes
 * written to the record store. Helpers read BirdFluGame's and Config's static fields by name and
 * wait for gameState values within 5 s.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Easy level game, from the first briefing to the record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelGameTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static int g(String name) {
        return Phone.game(name);
    }

    static Object b(String name) {
        return Phone.get(BirdFluGame.class, name);
    }

    static String title() {
        return (String) Phone.get(Config.class, "title");
    }

    static void to(int state) {
        Phone.waitForState(state, 5000);
    }

    static void ok(int state) {
        Phone.press(Phone.FIRE);
        to(state);
    }

    /** Slot of a bird released from the cloud (over its own tile if asked), or -1. */
    static int waitingBird(boolean matching) {
        // A slot counts as released when it holds a bird whose expire time has passed on the game
        // clock, which is the wall clock less startOffset. With matching, the slot's kind must
        // also equal the row entry at its index modulo the row length.
        int[] kinds = (int[]) b("slotState"), row = (int[]) b("slotOrder");
        long[] expires = (long[]) b("expireTimes");
        long t = System.currentTimeMillis() - (Long) b("startOffset");
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i] != -1 && expires[i] <= t && (!matching || kinds[i] == row[i % row.length]))
                return i;
        return -1;
    }

    @Test
    public void a_startOpensModeMenuThenBriefing() {
        // Before any save, state 18 has 3 lines with no Load entry; its first item opens the level
        // 1 briefing in state 6.
        Phone.choose(0);
        to(18);
        assertEquals("no Load before a save", 3, Phone.lines().length);
        Phone.choose(0);
        to(6);
        assertEquals("LEVEL 1", title());
        assertTrue("target named: " + Phone.text(), Phone.text().contains("CATCH 5 "));
    }

    @Test
    public void b_oneKeyPlayCompletesLevel() {
        ok(3);
        assertEquals(0, g("score"));
        Phone.type("456832473358");
        assertTrue("cheat mode on", GameMidlet.cheatActive);
        int left = 5;
        long end = System.currentTimeMillis() + 40000;
        // '0' is pressed until phase leaves 0 or 40 s pass. The number left to catch, floored at
        // 0, must never rise and must end at 0, and finishing level 1 raises bestEasy to 2.
        while (g("phase") == 0 && System.currentTimeMillis() < end) {
            Phone.press('0');
            int now = Math.max(0, g("targetCount") - g("clearedCount"));
            assertTrue("left falls", now <= left);
            left = now;
        }
        assertEquals("completed at 0 left", 0, left);
        assertTrue("5 catches scored", g("score") >= 50 && g("score") % 10 == 0);
        to(6);
        assertEquals("LEVEL 2", title());
        assertEquals(2, g("bestEasy"));
    }

    @Test
    public void c_pauseMenuAndHiddenCanvas() { // from the LEVEL 2 briefing
        ok(3);
        Phone.press(Phone.RIGHT_SOFT);
        to(8);
        Phone.choose(0);
        to(3);
        assertFalse((Boolean) b("paused"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("left soft in play turns the sound on", SoundPlayer.isEnabled() && Phone.state() == 3);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(SoundPlayer.isEnabled());
        // Hiding and showing the canvas must leave the game paused: heightProgress stays put for
        // 20 frames, and the overlay reads PAUSE until the right soft key resumes play.
        GameMidlet.canvas.hideNotify();
        GameMidlet.canvas.showNotify();
        int height = g("heightProgress");
        Phone.frames(20);
        assertTrue("still paused", (Boolean) b("paused"));
        assertEquals("cloud stopped", height, g("heightProgress"));
        assertEquals("PAUSE", String.join(" ", (String[]) b("overlayLines")));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("resumed", (Boolean) b("paused"));
        assertEquals(3, Phone.state());
    }

    @Test
    public void d_pauseMenuSavesLevelGame() {
        Phone.press(Phone.RIGHT_SOFT);
        to(8);
        // Save goes straight to state 21 the first time. Choosing it again shows the existing save
        // in state 20, where OK overwrites it. Item 5 then returns directly to the main menu,
        // because the score is not above the saved one.
        Phone.choose(1);
        to(21);
        assertTrue((Boolean) b("hasSavedHighScore"));
        assertEquals(2, g("highLevel"));
        assertEquals(1, g("highMode"));
        assertEquals(g("sessionScore"), g("highScore"));
        Phone.press(Phone.LEFT_SOFT);
        to(8);
        Phone.choose(1);
        to(20);
        assertTrue("shows the save: " + Phone.text(), Phone.text().contains("MODE: EASY LEVEL: 2 SCORE: " + g("highScore")));
        ok(21);
        Phone.press(Phone.LEFT_SOFT);
        to(8);
        Phone.choose(5);
        to(7); // score not above the saved one: no question
    }

    @Test
    public void e_loadAndLevelSelection() { // from the main menu, level 2 saved
        // Item 2 toggles three-key control. With a save, the mode menu lists LOAD first, item 1
        // lists the levels highest first, and Load restores the saved score.
        Phone.choose(2);
        assertFalse("three keys", (Boolean) b("easyMode"));
        Phone.choose(0);
        to(18);
        assertEquals("LOAD", Phone.lines()[0]);
        Phone.choose(1);
        to(16);
        assertArrayEquals(new String[]{"LEVEL 2", "LEVEL 1"}, Phone.lines());
        Phone.press(Phone.LEFT_SOFT);
        to(18);
        Phone.choose(0);
        to(6);
        assertEquals("LEVEL 2", title());
        assertEquals(g("highScore"), g("score"));
    }

    @Test
    public void f_threeKeyPlay() { // from the LEVEL 2 briefing, three keys
        ok(3);
        int[] row = ((int[]) b("slotOrder")).clone();
        Phone.frames(35);
        // Left alone, the row stays still for 35 frames. Key 6 shifts it right by one, so each new
        // entry equals the old one to its left, wrapping around.
        assertArrayEquals("no auto-scroll", row, (int[]) b("slotOrder"));
        Phone.press('6');
        Phone.frames(10);
        int[] now = (int[]) b("slotOrder");
        for (int i = 0; i < row.length; i++)
            assertEquals("scrolled one column", row[(i + row.length - 1) % row.length], now[i]);

        int score = 0, slot = -1;
        boolean dropped = false;
        long end = System.currentTimeMillis() + 30000;
        // For up to 30 s, a released bird over a matching entry gets key 5 held for two frames,
        // and counts as dropped once its slotPressed flag is on. A released bird elsewhere makes
        // the test scroll with key 6; otherwise it waits.
        while (!dropped && System.currentTimeMillis() < end) {
            if ((slot = waitingBird(true)) >= 0) {
                score = g("score");
                GameMidlet.canvas.keyPressed('5');
                Phone.frames(2);
                dropped = ((boolean[]) b("slotPressed"))[slot];
                GameMidlet.canvas.keyReleased('5');
                Phone.frames(1);
            } else if (waitingBird(false) >= 0) {
                Phone.press('6');
                Phone.frames(6);
            } else
                Phone.frames(2);
        }
        assertTrue("5 dropped the bird", dropped);
        for (int i = 0; i < 50 && ((boolean[]) b("slotPressed"))[slot]; i++)
            Phone.frames(1);
        assertTrue("caught", g("score") > score);
    }

    @Test
    public void g_missLowersCloud() {
        int h = g("heightProgress"), jump = 0;
        long end = System.currentTimeMillis() + 30000;
        // Follows heightProgress frame by frame until a single frame raises it by at least ten
        // dropSteps.
        while (jump < 10 * g("dropStep") && System.currentTimeMillis() < end) {
            Phone.frames(1);
            jump = g("heightProgress") - h;
            h += jump;
        }
        assertTrue("a miss lowers the cloud ten steps", jump >= 10 * g("dropStep"));
    }

    @Test
    public void h_cheats() {
        Phone.press(Phone.RIGHT_SOFT);
        to(8);
        assertTrue(g("heightProgress") > 0);
        // After each digit string the test checks its effect: in the pause menu the cloud returns
        // to 0, in play the three bests become 4, 6 and 8, and the last string opens the LEVEL 3
        // briefing.
        Phone.type("629629");
        assertEquals("cloud lifted", 0, g("heightProgress"));
        Phone.choose(0);
        to(3);
        Phone.type("22466");
        assertEquals(4, g("bestEasy"));
        assertEquals(6, g("bestMedium"));
        assertEquals(8, g("bestHard"));
        Phone.type("53835");
        to(6);
        assertEquals("LEVEL 3", title());
    }

    @Test
    public void i_menuAsksToSaveHigherScore() { // from the LEVEL 3 briefing
        ok(3);
        int saved = g("highScore");
        assertTrue(g("sessionScore") > saved);
        Phone.press(Phone.RIGHT_SOFT);
        to(8);
        // With sessionScore above the save, Menu asks in state 22 and quotes both scores; OK
        // saves, recording level 3.
        Phone.choose(5);
        to(22);
        assertTrue(Phone.text(), Phone.text().contains("CURRENT SCORE: " + g("sessionScore") + " SAVED SCORE: " + saved));
        ok(21);
        assertEquals(3, g("highLevel"));
        assertEquals(g("sessionScore"), g("highScore"));
        Phone.press(Phone.LEFT_SOFT);
        to(7);
    }

    @Test
    public void j_lastLevelDoneShowsWin() {
        Phone.choose(0);
        to(18);
        Phone.choose(0);
        to(6);
        assertEquals("LEVEL 3", title());
        ok(3);
        // Finishing levels 3 and 4 reaches state 5 with YOU WIN. The score beats the last row, so
        // OK opens the name entry in state 11.
        Phone.type("53835");
        to(6);
        assertEquals("LEVEL 4", title());
        ok(3);
        Phone.type("53835");
        to(5);
        Phone.frames(2);
        assertEquals("YOU WIN", String.join(" ", (String[]) b("overlayLines")));
        assertTrue("score makes the table", g("score") > Config.recordScores[9]);
        ok(11);
    }

    @Test
    public void k_nameEntryPutsNameInRecords() {
        assertEquals("PLAYER", Config.playerName);
        // Up turns P into Q, right moves the cursor to 1, and down turns L into K.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals("QKAYER", Config.playerName);
        assertEquals(1, Config.pos);
        int score = g("score");
        int[] old = Config.recordScores.clone();
        // The expected rank is the first row scoring below the new score, since ties go below. OK
        // shows the records in state 10.
        int rank = 0;
        while (old[rank] >= score)
            rank++;
        ok(10);
        assertEquals("QKAYER", Config.recordNames[rank]);
        assertEquals(score, Config.recordScores[rank]);
        assertEquals("row below moved down", old[rank], Config.recordScores[rank + 1]);
        assertEquals("last dropped", old[8], Config.recordScores[9]);
    }

    @Test
    public void l_recordStoreKeepsLevelGame() throws Exception { // from the records
        int best = g("highScore");
        String[] names = Config.recordNames.clone();
        int[] values = Config.recordScores.clone();
        GameMidlet.instance.destroyApp(false);

        RecordStore rs = RecordStore.openRecordStore("birdflu", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The test skips 14 bytes and two int arrays, each prefixed by its length. It then reads
        // the saved flag, the high score, level 3, mode 1, the three bests, the name, the table
        // size as one byte, and each row's name and score.
        in.skipBytes(14);
        in.skipBytes(4 * in.readInt());
        in.skipBytes(4 * in.readInt());
        assertTrue("saved level game", in.readBoolean());
        assertEquals(best, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(4, in.readInt());
        assertEquals(6, in.readInt());
        assertEquals(8, in.readInt());
        assertEquals("QKAYER", in.readUTF());
        assertEquals(10, in.read());
        for (int i = 0; i < 10; i++) {
            assertEquals(names[i], in.readUTF());
            assertEquals(values[i], in.readInt());
        }
    }
}
