import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless phone, in this JVM, and presses the phone's keys. */
public class Phone {
    /**
     * Negative codes are for the arrows, fire and soft keys. Digit keys are pressed by their
     * character, as in MIDP ('0' is 48).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet and waits for the main menu. */
    public static void start() {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        waitForState(7, 60000);
    }

    /** Reads a static field of the game's classes, private ones too. */
    public static Object get(Class c, String name) {
        try {
            // Only fields declared in c itself are found, and only static ones are read.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a static field, private ones too.
     */
    public static void set(Class c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int state() {
        return ((Integer) get(BirdFluGame.class, "gameState")).intValue();
    }

    public static int game(String name) {
        return ((Integer) get(BirdFluGame.class, name)).intValue();
    }

    /** Waits until the game loop has run the given number of frames. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            long seen = GameMidlet.lastFrameTime;
            // Gives up after 5 s without failing, so a stopped loop slows the tests rather than
            // hanging them.
            long end = System.currentTimeMillis() + 5000;
            while (GameMidlet.lastFrameTime == seen && System.currentTimeMillis() < end)
                Thread.yield();
        }
    }

    /** Presses a key for two frames of the game loop, then releases it. */
    public static void press(int key) {
        // The key is held two frames so at least one whole update sees it. The frame after the
        // release keeps it apart from the next press.
        GameMidlet.canvas.keyPressed(key);
        frames(2);
        GameMidlet.canvas.keyReleased(key);
        frames(1);
    }

    /** Moves the menu's highlight down to the item and selects it with fire. */
    public static void choose(int item) {
        // Only moves down and relies on menus wrapping. After 20 presses it fires on whatever is
        // highlighted.
        for (int i = 0; i < 20 && Config.selected != item; i++)
            press(DOWN);
        press(FIRE);
    }

    /** The lines the current screen shows (wrapped where the screen wraps them). */
    public static String[] lines() {
        return (String[]) get(Config.class, "lines");
    }

    /** The current screen's lines as one text. */
    public static String text() {
        return String.join(" ", lines());
    }

    /**
     * Each character is pressed as its own key code.
     */
    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    /** Waits, at most the given time, until the game reaches the state; fails otherwise. */
    public static void waitForState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // gameEngine is null until the game has started.
            if (GameMidlet.gameEngine != null && state() == state) {
                frames(1); // the frame that set the state has ended
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt returns without failing.
                return;
            }
        }
        throw new AssertionError("state " + state + " not reached in " + ms + " ms; state is " + state());
    }
}
