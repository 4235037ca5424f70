/*
 * Plays the quick game through one emulated phone run, with the tests in name order each
 * continuing from the last: endless play, facts and saving from the pause menu, the save question,
 * loading, the win at the speed limit with a name entry, and a game over that stays out of the
 * records. Waits use 3 s limits, except where play needs longer.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickGameTest {
    static final Class G = BirdFluGame.class;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static boolean flag(String name) {
        return (Boolean) Phone.get(G, name);
    }

    /** Presses '0' while playing until the condition holds (at most 30 s). */
    static void catchUntil(java.util.function.BooleanSupplier done) {
        // Stops when the condition holds, when play (state 3) ends, or after 30 s. A condition
        // that never holds therefore just plays until the state changes.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && Phone.state() == 3 && System.currentTimeMillis() < end)
            Phone.press('0');
    }

    @Test
    public void a_quickGameFromMenuCatchesBirds() {
        Phone.choose(1);
        Phone.waitForState(6, 3000);
        assertEquals("briefing title", "QUICK GAME", Phone.get(Config.class, "title"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(3, 3000);
        // The quick game is endless: level and target are -1, and catching 3 birds keeps it in
        // play.
        assertTrue("endless", flag("endlessMode"));
        assertEquals("level", -1, Phone.game("level"));
        assertEquals("no target", -1, Phone.game("targetCount"));
        catchUntil(() -> Phone.game("clearedCount") >= 3);
        assertEquals("still playing", 3, Phone.state());
        assertTrue("saved counter rises", Phone.game("clearedCount") >= 3);
        assertTrue("score rises", Phone.game("score") >= 30);
    }

    // from play: pause menu, Facts, then Save (first save at once, then the overwrite question)
    @Test
    public void b_factsAndSave() {
        List<String> tips = Arrays.asList(GameMidlet.split("__TIPS", true, '|'));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(8, 3000);
        Phone.choose(4);
        Phone.waitForState(17, 3000);
        String first = Phone.text();
        // Each fact shown must be one of the tips. OK is pressed up to 20 times until a different
        // one appears, and the screen stays in state 17.
        assertTrue("a tip: " + first, tips.contains(first));
        String next = first;
        for (int i = 0; i < 20 && next.equals(first); i++) {
            Phone.press(Phone.FIRE);
            next = Phone.text();
        }
        assertEquals("OK stays on facts", 17, Phone.state());
        assertTrue("OK shows another tip: " + next, !next.equals(first) && tips.contains(next));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 3000);

        // The first save goes straight to state 21 and copies the score, cleared count and cloud
        // height. A second Save shows the existing save in state 20 instead.
        assertFalse("nothing saved yet", flag("hasSavedGame"));
        Phone.choose(1);
        Phone.waitForState(21, 3000);
        assertTrue("saved", flag("hasSavedGame"));
        assertEquals("saved score", Phone.game("score"), Phone.game("savedScore"));
        assertEquals("saved counter", Phone.game("clearedCount"), Phone.game("savedCleared"));
        assertEquals("saved cloud", Phone.game("heightProgress"), Phone.game("savedHeight"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 3000);

        Phone.choose(1);
        Phone.waitForState(20, 3000);
        assertTrue("shows the saved game: " + Phone.text(), Phone.text().contains("SCORE: " + Phone.game("savedScore")));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 3000);
    }

    // from the pause menu: play on, then Menu asks to save the higher score
    @Test
    public void c_menuWithHigherScoreAsksToSave() {
        Phone.choose(0);
        Phone.waitForState(3, 3000);
        int saved = Phone.game("savedScore");
        // Plays until the score passes the save, so Menu asks in state 22 and quotes that score;
        // OK saves it, and back leaves for the main menu.
        catchUntil(() -> Phone.game("score") > saved);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(8, 3000);
        Phone.choose(5);
        Phone.waitForState(22, 3000);
        int score = Phone.game("score");
        assertTrue("asks to save " + score + ": " + Phone.text(), Phone.text().contains(": " + score));
        Phone.press(Phone.FIRE);
        Phone.waitForState(21, 3000);
        assertEquals("saved the higher score", score, Phone.game("savedScore"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(7, 3000);
    }

    // from the main menu
    @Test
    public void d_loadResumesSavedGame() {
        // Load is item 0 of state 19; it restores the score, counter and cloud before the
        // briefing.
        Phone.choose(1);
        Phone.waitForState(19, 3000);
        Phone.choose(0);
        Phone.waitForState(6, 3000);
        assertEquals("score", Phone.game("savedScore"), Phone.game("score"));
        assertEquals("saved counter", Phone.game("savedCleared"), Phone.game("clearedCount"));
        assertEquals("cloud", Phone.game("savedHeight"), Phone.game("heightProgress"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(3, 3000);
        assertTrue("endless", flag("endlessMode"));
        assertTrue("resumed counter", Phone.game("clearedCount") >= 3);
    }

    // in the loaded game: one bird short of the speed limit
    @Test
    public void e_speedLimitWinsThenNameEntry() {
        // 29 cleared birds leave the game one catch short of the speed limit. Playing on reaches
        // the win in state 5, then OK twice passes the name entry (state 11) to the records (state
        // 10), where the name holds the score.
        Phone.set(G, "clearedCount", 29);
        catchUntil(() -> false);
        Phone.waitForState(5, 5000);
        int score = Phone.game("score");
        Phone.press(Phone.FIRE);
        Phone.waitForState(11, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(10, 3000);
        int rank = Arrays.asList(Config.recordNames).indexOf(Config.playerName);
        assertTrue("in the table", rank >= 0);
        assertEquals("score in the table", score, Config.recordScores[rank]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(7, 3000);
    }

    // from the main menu: an idle three-key quick game ends in a game over
    @Test
    public void f_gameOverThenRecords() {
        // With three-key control, New (item 1 of state 19) starts from 0. Left idle, the game
        // reaches game over, state 4, within 120 s.
        Phone.choose(2);
        assertFalse("three keys", flag("easyMode"));
        Phone.choose(1);
        Phone.waitForState(19, 3000);
        Phone.choose(1);
        Phone.waitForState(6, 3000);
        assertEquals("new game", 0, Phone.game("clearedCount"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(3, 3000);
        Phone.waitForState(4, 120000);
        Phone.frames(1);
        String[] over = (String[]) Phone.get(G, "overlayLines");
        assertTrue("YOU LOSE", String.join(" ", over).contains("YOU LOSE"));
        int[] table = Config.recordScores.clone();
        // A score equal to the last row is not a high score, so OK goes straight to the records
        // and the table stays the same.
        Phone.set(G, "score", table[9]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(10, 3000);
        assertArrayEquals("table unchanged", table, Config.recordScores);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(7, 3000);
    }
}
