/*
 * Sets up a full-screen canvas whose Graphics is shared through static fields. It centres an
 * optional smaller drawing area inside the real display, and on each render draws either the
 * engine state or the splash, then flushes. updateLayout must run before render for the offset and
 * clip to apply. Key events and visibility changes are forwarded to GameMidlet, which holds the
 * running, paused and engine state this class reads and sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;

    private boolean scaled;
    private int offsetX;
    private int offsetY;

    public GameScreen() {
        super(false);
        scaled = false;
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    public final void updateLayout() {
        scaled = GameMidlet.getBoolean("_CLIP", scaled);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Example: a 240x320 display with _EW 176 and _EH 208 gives offsets (240-176)>>1 = 32 and
        // (320-208)>>1 = 56, and screenWidth/screenHeight then hold 176x208 for all later drawing.
        int effectiveWidth = GameMidlet.getInt("_EW", screenWidth);
        int effectiveHeight = GameMidlet.getInt("_EH", screenHeight);
        if (effectiveWidth != screenWidth || effectiveHeight != screenHeight) {
            scaled = true;
            offsetX = (screenWidth - effectiveWidth) >> 1;
            offsetY = (screenHeight - effectiveHeight) >> 1;
            screenWidth = effectiveWidth;
            screenHeight = effectiveHeight;
        }
    }

    public final void render() {
        try {
            Graphics g = graphics;
            Sprite.graphics = g;

            if (scaled) {
                if (offsetX != 0 || offsetY != 0) {
                    // Translating by the difference from the current translation makes the net
                    // origin equal the offset however often render runs, instead of adding to it
                    // each frame.
                    g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (GameMidlet.gameEngine != null) {
                GameMidlet.gameEngine.renderState();
            } else {
                GameMidlet.drawSplash();
            }

            // Blinking red frame around the screen
            if (GameMidlet.cheatActive) {
                // Toggles every splashMs/2 milliseconds; with splashMs 1000 the frame is drawn for
                // 500 ms, then left out for 500 ms.
                if (System.currentTimeMillis() / (GameMidlet.splashMs >> 1) % 2L == 0L) {
                    graphics.setColor(16711680);
                    graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                }
            }
        } catch (Exception ignored) {
        }
        // Runs even when drawing threw, since the catch above swallows the exception.
        flushGraphics();
    }

    public static boolean openUrl(String url) {
        try {
            return GameMidlet.instance.platformRequest(url);
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void keyPressed(int key) {
        GameMidlet.onKeyEvent(key, true);
    }

    public final void keyReleased(int key) {
        GameMidlet.onKeyEvent(key, false);
    }

    public final void showNotify() {
        GameMidlet.running = true;
        GameMidlet.paused = false;
        if (GameMidlet.gameEngine != null) {
            BirdFluGame.resume(false);
        }
    }

    public final void hideNotify() {
        GameMidlet.paused = true;
        if (GameMidlet.gameEngine != null) {
            BirdFluGame.pause(true);
        }
    }
}
