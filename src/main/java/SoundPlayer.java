/*
 * Holds one MMAPI Player per sound slot and tracks the single player last started. loadSounds
 * fills the slots, and play starts a slot only when nothing is running or a restart is forced.
 * stop, setEnabled(false) and reset halt or free players, and every slot stays empty until
 * loadSounds runs.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static Player[] players;
    private static Player current;
    private static boolean soundEnabled = false;

    public static void loadSounds(String[] paths) {
        String[] mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
        String[] extensions = new String[]{".mid", ".amr", ".wav", ".mmf"};
        releaseAll();
        players = new Player[paths.length];
        GameMidlet.gcAndSleep(GameMidlet.tickMs >> 1);
        for (int i = 0; i < paths.length; ++i) {
            players[i] = null;
            int j = 0;
            // Tries each extension with its MIME type in order and keeps the first that creates,
            // prefetches and realizes without error; if all four fail the slot stays null and play
            // skips it.
            while (players[i] == null && j < mimeTypes.length) {
                try {
                    players[i] = Manager.createPlayer(GameMidlet.openResource(paths[i] + extensions[j]), mimeTypes[j]);
                    players[i].prefetch();
                    players[i].realize();
                }
                catch (Exception ignored) {
                    if (players[i] != null) {
                        // A partly set-up player from the failed attempt is closed before the next
                        // format is tried.
                        players[i].close();
                    }
                    players[i] = null;
                }
                ++j;
            }
            GameMidlet.gcAndSleep(GameMidlet.tickMs >> 1);
        }
    }

    public static boolean isLoaded(int index) {
        return players != null && index >= 0 && index < players.length && players[index] != null;
    }

    public static void play(int index, boolean loop, boolean forceRestart) {
        if (!soundEnabled || players == null || index < 0 || index >= players.length || players[index] == null) {
            return;
        }
        // A sound that is still STARTED is not interrupted unless forceRestart is set; the new
        // slot only replaces current once the old one has finished or was stopped.
        if (current == null || forceRestart || current.getState() != Player.STARTED) {
            if (forceRestart) {
                stop();
            }
            current = players[index];
            try {
                // A loop count of -1 makes MMAPI repeat the sound indefinitely.
                players[index].setLoopCount(loop ? -1 : 1);
                players[index].start();
            }
            catch (Exception ignored) {
                stop();
            }
        }
    }

    public static void stop() {
        if (current != null) {
            if (current.getState() == Player.STARTED) {
                try {
                    current.stop();
                }
                catch (Exception ignored) {
                }
            }
            // current is cleared even when the player had already stopped, so the next play call
            // is not blocked by it.
            current = null;
        }
    }

    public static void reset() {
        releaseAll();
    }

    private static void releaseAll() {
        stop();
        current = null;
        if (players != null) {
            for (int i = 0; i < players.length; ++i) {
                if (players[i] == null) continue;
                players[i].close();
                players[i] = null;
            }
        }
        // After this isLoaded returns false for every index until loadSounds runs again.
        players = null;
        System.gc();
    }

    public static void setEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!soundEnabled) {
            stop();
        }
    }

    public static boolean isEnabled() {
        return soundEnabled;
    }
}
