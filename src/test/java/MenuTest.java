/*
 * Walks the main menu in one emulated phone run, with the tests in name order sharing its state.
 * Before them, the headless emulator starts with an in-memory record store and every message it
 * shows is collected. A loop then records each gameState and splash step seen until the menu,
 * state 7, appears or 60 s pass.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, control mode, help/about/credits, more games, sound, settings, exit: one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final Set<Integer> states = new LinkedHashSet<>();
    static final Set<Integer> splashSteps = new LinkedHashSet<>();
    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.add(text);
            }
        });
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        long end = System.currentTimeMillis() + 60000;
        // Until the engine exists and has left state 0, the loop samples splashStep instead of the
        // state.
        while (System.currentTimeMillis() < end && !states.contains(7)) {
            if (GameMidlet.gameEngine != null && Phone.state() > 0)
                states.add(Phone.state());
            else
                splashSteps.add((Integer) Phone.get(GameMidlet.class, "splashStep"));
            Thread.sleep(5);
        }
        Phone.frames(1);
    }

    static Object sound() {
        return Phone.get(SoundPlayer.class, "current");
    }

    static String leftIcon() {
        Sprite s = (Sprite) Phone.get(Config.class, "leftIcon");
        return s == null ? null : s.key;
    }

    @Test
    public void a_startShowsLogoLoadingThenMenuWithSettings() {
        assertTrue("logo drawn (splash step 3) " + splashSteps, splashSteps.contains(3));
        // The set keeps the order in which states were first seen, so its string checks the
        // sequence.
        assertEquals("loading 1, 2, then menu", "[1, 2, 7]", states.toString());
        assertEquals(60, GameMidlet.tickMs);
        assertEquals(1500, GameMidlet.splashMs);
        assertTrue("WAP on", GameMidlet.wapEnabled);
        assertEquals("http://localhost/games", GameMidlet.getString("URL"));
        assertEquals("menu items", 8, Phone.lines().length);
    }

    @Test
    public void b_menuMovesAndSoftLeftTogglesSoundAndMusic() {
        Phone.press(Phone.DOWN);
        assertEquals("down", 1, Config.selected);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up from 0 wraps", 7, Config.selected);
        assertEquals("s0", leftIcon());
        assertNull("no music when off", sound());
        // The left soft key toggles sound. Its icon key flips between s0 and s1, the first player
        // starts when sound goes on and stops when it goes off, and the menu stays open.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("sound on", SoundPlayer.isEnabled());
        assertEquals("s1", leftIcon());
        assertSame("intro plays", ((Object[]) Phone.get(SoundPlayer.class, "players"))[0], sound());
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("sound off", SoundPlayer.isEnabled());
        assertEquals("s0", leftIcon());
        assertNull("music stopped", sound());
        assertEquals("menu stays", 7, Phone.state());
    }

    @Test
    public void c_controlModeItemSwitchesMode() {
        String oneKey = Phone.lines()[2];
        Phone.choose(2);
        assertFalse("three keys", (Boolean) Phone.get(BirdFluGame.class, "easyMode"));
        assertNotEquals("item renamed", oneKey, Phone.lines()[2]);
        // On the menu the right soft key acts like OK on the highlighted item, switching the mode
        // back.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("one key again", (Boolean) Phone.get(BirdFluGame.class, "easyMode"));
        assertEquals(oneKey, Phone.lines()[2]);
    }

    @Test
    public void d_helpScrollsAndGoesBack() {
        Phone.choose(3);
        assertEquals("help", 9, Phone.state());
        Phone.press(Phone.DOWN);
        // Down on help scrolls one line. Going back keeps the menu highlight on item 3, because
        // the menu is shown again with keep.
        assertEquals("scrolled", 1, Config.pos);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("back to menu", 7, Phone.state());
        assertEquals("highlight kept", 3, Config.selected);
    }

    @Test
    public void e_aboutShowsVersionAndMail() {
        Phone.choose(5); // stays on About for f_
        assertEquals("about", 12, Phone.state());
        String[] l = Phone.lines();
        assertEquals("VERSION : 1.0.0", l[1]);
        assertTrue("mail " + l[2], l[2].contains("@"));
    }

    @Test
    public void f_cheatToggleThenCreditsFromMenu() {
        // typed on About, where digits do nothing else
        Phone.type("456832473358");
        // The same digits turn cheats on and then off; 66629 on the menu opens the credits, state
        // 15, only while cheats are on.
        assertTrue("cheat on", GameMidlet.cheatActive);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, Phone.state());
        Phone.type("66629");
        Phone.waitForState(15, 2000);
        assertTrue("credits", Phone.text().contains("PORTING"));
        Phone.type("456832473358");
        assertFalse("cheat off", GameMidlet.cheatActive);
        Phone.press(Phone.LEFT_SOFT);
        Phone.type("66629");
        assertEquals("no credits without cheat", 7, Phone.state());
    }

    @Test
    public void g_moreGamesAsksThePhoneAndStays() {
        Phone.choose(6);
        assertEquals("more games", 13, Phone.state());
        Phone.press(Phone.FIRE);
        // OK leaves the game running and back on the menu, and the emulator's message log must
        // contain the configured address.
        assertEquals("back on menu", 7, Phone.state());
        assertTrue("running", GameMidlet.running);
        assertTrue("url asked " + messages, messages.toString().contains("http://localhost/games"));
    }

    @Test
    public void h_exitAsksThenSaves() throws Exception {
        Phone.choose(7);
        assertEquals("asks", 14, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        // Backing out of the exit question writes no record. Confirming ends the loop, and the
        // test waits for GameMidlet's thread field to clear before counting the one record
        // written.
        assertEquals("back", 7, Phone.state());
        assertEquals(0, RecordStore.openRecordStore("birdflu", false).getNumRecords());
        Phone.choose(7);
        // Phone.press would wait for frames of a loop that ends
        GameMidlet.canvas.keyPressed(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.get(GameMidlet.class, "thread") != null && System.currentTimeMillis() < end) // destroyApp has ended
            Thread.yield();
        assertFalse("loop ended", GameMidlet.running);
        assertEquals("saved", 1, RecordStore.openRecordStore("birdflu", false).getNumRecords());
    }
}
