/*
 * Draws and steers the menu-style screens: background, optional title bar, the screen's list, text
 * or name entry, soft key icons, and birds drifting down behind them. showScreen picks the screen.
 * Each frame, update reads and clears GameMidlet's key flags and raises okPressed or backPressed
 * for that frame only. render then draws, clamping the pos that update moved. All state is static
 * and shared with the caller and the tests; setup must run first to create the colours and bird
 * slots, and init or setTable must run before the records or the name entry.
 */
import javax.microedition.lcdui.Graphics;

public final class Config {
    // letters that the name entry cycles through
    public static String letters;

    // highlighted menu item, and first line or item shown (the cursor on the name entry)
    public static int selected = 0;
    public static int pos = 0;

    // set by update() for the frame in which OK or back was asked for
    public static boolean okPressed = false;
    public static boolean backPressed = false;

    // birds flying behind the screens: position, kind (-1 = free) and speed
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotKind;
    public static int[] slotSpeed;
    /**
     * System.currentTimeMillis time. Each spawn moves it ahead by spawnMinGap plus a random part
     * of the difference between the two gaps.
     */
    public static long nextSpawnTime = 0;
    public static int spawnMinGap = 400;
    public static int spawnMaxGap = 1600;

    // pixels kept free under the soft key icons
    public static int bottomPad = 2;

    // records table, best first, and the name last entered
    public static String[] recordNames;
    public static int[] recordScores;
    public static String playerName;

    // background, title, highlight bar, frames, loading bar, name entry cursor
    private static int[] colors;

    // the current screen
    private static int type;
    private static String title;
    private static String[] lines;
    private static Sprite leftIcon;
    private static Sprite rightIcon;
    private static Sprite[] birds;

    // score waiting for the name entry
    private static int newScore;

    /**
     * The first argument sets how many bird slots exist, and so how many birds can fly at once;
     * all of them start free. The empty type 7 screen means render draws only the background until
     * showScreen is called.
     */
    public static void setup(int kinds, int c0, int c1, int c2, int c3, int c4, int c5) {
        colors = new int[]{c0, c1, c2, c3, c4, c5};

        slotX = new int[kinds];
        slotY = new int[kinds];
        slotKind = new int[kinds];
        slotSpeed = new int[kinds];
        for (int i = 0; i < kinds; i++)
            slotKind[i] = -1;

        showScreen(null, 7, null, null, null, false, null);
    }

    /**
     * Only types 3, 4 and 9 have their text wrapped, to the width less an 8-pixel margin. A null
     * icon key also disables that soft key in update. With keep, selected and pos survive, so a
     * menu reopened this way keeps its highlight.
     */
    public static void showScreen(String[] text, int screenType, String screenTitle, String left, String right, boolean keep, Sprite[] flying) {
        type = screenType;
        title = screenTitle;
        // help, messages and the name entry's hint are wrapped to the screen
        lines = (type == 3 || type == 4 || type == 9) ? GameMidlet.wrapText(text, GameScreen.screenWidth - 8, 0, true) : text;
        leftIcon = (left == null ? null : Sprite.createSprite(left));
        rightIcon = (right == null ? null : Sprite.createSprite(right));
        birds = flying;

        if (!keep) {
            selected = 0;
            pos = 0;
        }
    }

    public static void render() {
        Graphics g = GameScreen.graphics;
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        int lineHeight = GameMidlet.getFontHeight(0) + 2;
        int count = (type == 2 ? recordNames.length : (lines == null ? 0 : lines.length));

        if (type != 0) {
            g.setColor(colors[0]);
            g.fillRect(0, 0, width, height);
        }

        if (birds != null) {
            for (int i = 0; i < slotKind.length; i++)
                if (slotKind[i] != -1)
                    birds[slotKind[i]].draw(slotX[i], slotY[i]);
        }

        int top = 0;
        if (title != null) {
            top = GameMidlet.getFontHeight(1) + 4;
            g.setColor(colors[1]);
            g.fillRect(0, 0, width, top);
            GameMidlet.drawText(1, title, width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }

        int iconHeight = 0;
        if (leftIcon != null) {
            iconHeight = leftIcon.height;
        }
        if ((rightIcon != null) && (rightIcon.height > iconHeight)) {
            iconHeight = rightIcon.height;
        }
        // Rows fit between the title bar and the taller icon, less 4 pixels. Example: height 208,
        // bottomPad 2, a 16-pixel icon, top 18 and lineHeight 14 give bottom 190 and rows (190 -
        // 18 - 4) / 14 = 12.
        int bottom = height - bottomPad - iconHeight;
        int rows = (bottom - top - 4) / lineHeight;

        // keep the highlight in view, and the text scrolled within its lines
        if (type == 1 || type == 5) {
            // Example: with 5 rows and pos 0, moving selected to 5 gives pos 5 - 5 + 1 = 1.
            if (selected < pos) {
                pos = selected;
            }
            if (selected >= pos + rows) {
                pos = selected - rows + 1;
            }
        } else if (type == 2 || type == 3 || type == 9) {
            // The lower bound is checked last, so when count is below rows, pos ends at 0.
            if (pos > count - rows) {
                pos = count - rows;
            }
            if (pos < 0) {
                pos = 0;
            }
        }

        int y;
        switch (type) {
            case 1: // main menu
            case 5: // other menus
            case 2: // records
            case 3: // help
            case 9: // message
                int shown = (rows < count - pos ? rows : count - pos);
                // Help and messages start just under the title; menus and records are centred in
                // the space between the title and the icons.
                y = (type == 3 || type == 9 ? top + 2 : top + ((bottom - top - shown * lineHeight) >> 1));

                if ((type == 1 || type == 5) && (shown > 0)) {
                    g.setColor(colors[3]);
                    g.drawRect(4, y - 3, width - 9, shown * lineHeight + 4);
                    g.setColor(colors[2]);
                    // The bar is filled before the text so the text stays on top; its row is
                    // selected counted from pos.
                    g.fillRect(8, y - 1 + (selected - pos) * lineHeight, width - 16, lineHeight);
                }

                for (int i = pos; i < pos + shown; i++, y += lineHeight) {
                    if (type == 2) {
                        GameMidlet.drawText(0, (i + 1) + ". " + recordNames[i], 4, y, Graphics.TOP | Graphics.LEFT);
                        GameMidlet.drawText(0, "" + recordScores[i], width - 4, y, Graphics.TOP | Graphics.RIGHT);
                    } else if (type == 3) {
                        GameMidlet.drawText(0, lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        GameMidlet.drawText(0, lines[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;

            case 4: // name entry
                y = top + 2;
                for (int i = 0; i < count; i++, y += lineHeight)
                    GameMidlet.drawText(0, lines[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);

                // The name is centred between the end of the hint and the icons. The cursor box is
                // as wide as the character at pos and is offset by the width of the characters
                // before it, so pos must stay below the name's length.
                y = (y + bottom - GameMidlet.getFontHeight(1)) >> 1;
                int x = (width - GameMidlet.getTextWidth(1, playerName)) >> 1;
                g.setColor(colors[5]);
                g.fillRect(x + GameMidlet.getTextWidth(1, playerName.substring(0, pos)), y - 1,
                        GameMidlet.getTextWidth(1, playerName.substring(pos, pos + 1)), GameMidlet.getFontHeight(1) + 2);
                GameMidlet.drawText(1, playerName, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 7: // centred lines
                y = (height - count * lineHeight) >> 1;
                for (int i = 0; i < count; i++, y += lineHeight)
                    GameMidlet.drawText(0, lines[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                break;
        }

        if (leftIcon != null) {
            leftIcon.draw(0, height - bottomPad - leftIcon.height);
        }
        if (rightIcon != null) {
            rightIcon.draw(width - rightIcon.width, height - bottomPad - rightIcon.height);
        }
    }

    /**
     * progress is a percentage of the whole tiles that fit in the width less 16. Example: width
     * 176 and 8-pixel tiles give 20 tiles starting at x = 8, and progress 45 draws 20 * 45 / 100 =
     * 9 of them.
     */
    public static void renderLoadingBar(int progress, Sprite tiles) {
        if (tiles == null) {
            return;
        }

        Graphics g = GameScreen.graphics;
        int count = (GameScreen.screenWidth - 16) / tiles.width;
        int x = (GameScreen.screenWidth - count * tiles.width) >> 1;
        int y = (GameScreen.screenHeight * 3) >> 2;

        g.setColor(colors[4]);
        g.fillRect(x, y, count * tiles.width, tiles.height);
        g.setColor(colors[3]);
        g.drawRect(x - 2, y - 2, count * tiles.width + 3, tiles.height + 3);

        // one tile for each part done, cycling through the tile strip's frames
        tiles.setFrame(0);
        // Starting from frame 0 makes every redraw show the same frames.
        for (int i = 0; i < (count * progress) / 100; i++) {
            tiles.draw(x + i * tiles.width, y);
            tiles.advance();
        }
    }

    public static void update() {
        okPressed = false;
        backPressed = false;
        int count = (lines == null ? 0 : lines.length);

        // The right soft key counts only while its icon shows, but key 5 confirms on any screen.
        // Each flag read is cleared so one press acts once, and because of the else, OK wins over
        // back when both arrive in the same frame.
        if ((GameMidlet.rightSoftPressed && (rightIcon != null)) || GameMidlet.key5Pressed) {
            GameMidlet.rightSoftPressed = false;
            GameMidlet.key5Pressed = false;
            okPressed = true;

            if (type == 4) {
                // the entered name takes its rank, the last row drops out
                int rank = recordScores.length - 1;
                // An equal score stops the climb, so a tie goes below the existing row. Example:
                // default scores 200, 180, ..., 20 and newScore 150 stop at rank 3, moving rows 3
                // to 8 down one. newScore is the value set by isHighScore.
                while ((rank > 0) && (newScore > recordScores[rank - 1]))
                    rank--;

                for (int i = recordScores.length - 1; i > rank; i--) {
                    recordNames[i] = recordNames[i - 1];
                    recordScores[i] = recordScores[i - 1];
                }
                recordNames[rank] = playerName;
                recordScores[rank] = newScore;
            }
        } else if (GameMidlet.leftSoftPressed && (leftIcon != null)) {
            GameMidlet.leftSoftPressed = false;
            backPressed = true;
        }

        if ((GameMidlet.key2Pressed || GameMidlet.key8Pressed) && (type != 0) && (type != 7)) {
            int step = (GameMidlet.key2Pressed ? -1 : 1);
            GameMidlet.key2Pressed = false;
            GameMidlet.key8Pressed = false;

            switch (type) {
                case 1:
                case 5:
                    if (count > 0) {
                        // Adding count keeps the index non-negative: 8 items, selected 0 and step
                        // -1 give (0 - 1 + 8) % 8 = 7.
                        selected = (selected + step + count) % count;
                    }
                    break;

                case 4:
                    // The letter moves against the step, so key 2 gives the next character of
                    // letters and key 8 the previous one, wrapping at both ends. A character not
                    // in letters has index -1, which key 2 turns into the first letter.
                    int letter = (letters.indexOf(playerName.charAt(pos)) - step + letters.length()) % letters.length();
                    playerName = playerName.substring(0, pos) + letters.charAt(letter) + playerName.substring(pos + 1);
                    break;

                default: // scrolled in render()
                    // pos may leave its range here; render clamps it before drawing.
                    pos += step;
                    break;
            }
        }

        if ((GameMidlet.key4Pressed || GameMidlet.key6Pressed) && (type == 4)) {
            pos += (GameMidlet.key4Pressed ? -1 : 1);
            GameMidlet.key4Pressed = false;
            GameMidlet.key6Pressed = false;
            if (pos < 0) {
                pos = 0;
            }
            if (pos >= playerName.length()) {
                pos = playerName.length() - 1;
            }
        }

        if (birds != null) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < slotKind.length; i++)
                if (slotKind[i] != -1) {
                    slotY[i] += slotSpeed[i];
                    if (slotY[i] > GameScreen.screenHeight) {
                        slotKind[i] = -1;
                    }
                }

            // At most one bird starts per frame, in the first free slot, placed fully inside the
            // width and just above the top edge. With no slot free the spawn time is not moved, so
            // the check repeats every frame.
            if (now > nextSpawnTime) {
                for (int i = 0; i < slotKind.length; i++)
                    if (slotKind[i] == -1) {
                        nextSpawnTime = now + spawnMinGap + BirdFluGame.randomInt(spawnMaxGap - spawnMinGap);
                        slotKind[i] = BirdFluGame.randomInt(birds.length);
                        slotSpeed[i] = 1 + BirdFluGame.randomInt(3);
                        slotX[i] = BirdFluGame.randomInt(GameScreen.screenWidth - birds[slotKind[i]].width);
                        slotY[i] = -birds[slotKind[i]].height;
                        break;
                    }
            }
        }
    }

    /**
     * Only null values are filled, so a table from setTable or an edited name is kept. The 10
     * default rows score (10 - i) * 20, from 200 down to 20.
     */
    public static void init() {
        if (recordNames == null) {
            recordNames = new String[10];
            recordScores = new int[10];
            for (int i = 0; i < recordNames.length; i++) {
                recordNames[i] = "BIRDIE";
                recordScores[i] = (recordNames.length - i) * 20;
            }
        }
        if (playerName == null) {
            playerName = "PLAYER";
        }
    }

    public static void setTable(String[] names, int[] values) {
        recordNames = names;
        recordScores = values;
    }

    /**
     * Also stores the score for the name entry's insertion. The score must be above 0 and strictly
     * above the last row; a tie with the last row is not a high score.
     */
    public static boolean isHighScore(int score) {
        newScore = score;
        return (score > 0) && (score > recordScores[recordScores.length - 1]);
    }
}
