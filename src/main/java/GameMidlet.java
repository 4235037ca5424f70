/*
 * Starts the game and serves as a static utility hub for it. The constructor creates the canvas
 * and starts a worker thread. That thread waits for startApp, loads the r.dat settings, steps
 * through splash images and loads bitmap fonts. It then builds the game engine and runs a
 * fixed-tick update/render loop until destroyApp clears running. Other code shares its static
 * helpers: bitmap-font drawing, measuring and word wrapping, key-code translation into boolean key
 * flags with a rolling key-sequence buffer, and config lookups that consume underscore-prefixed
 * entries.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
  extends MIDlet
  implements Runnable
{
  public static GameMidlet instance;
  public static BirdFluGame gameEngine;
  public static GameScreen canvas;
  private static Thread thread;
  /**
   * State for drawSplash, which advances it on each call; odd values 3, 5 and 7 mean an image was
   * just shown, even values mean it was missing, and 10 ends the splash loop in run.
   */
  private static int splashStep = 1;
  public static long lastFrameTime;
  public static long frameStartTime;
  /**
   * Frame period in milliseconds for the main loop and splash pacing; overridable through the
   * _TICK setting.
   */
  public static long tickMs = 60L;
  /**
   * If a frame overruns by more than this, the main loop pauses the game instead of sleeping.
   */
  public static long limitMs = 2000L;
  public static long splashMs = 2000L;
  /**
   * Minimum sleep per frame, and the threshold below which the remaining frame time is not slept.
   */
  public static long defaultSleepMs = 1L;
  public static boolean running = false;
  /**
   * Starts true, so the main loop only sleeps until something clears it.
   */
  public static boolean paused = true;
  public static boolean wapEnabled = false;
  public static boolean smsEnabled = false;
  private static boolean destroyed = false;
  private static int fontColor = 0;
  private static int outlineColor = 0;
  /**
   * Font tables below are indexed [font][part]; each font has three parts, each with its own glyph
   * strip image and metrics.
   */
  private static Image[][] fontImages;
  /**
   * Left x of each glyph inside its strip, built as a running sum of the glyph widths.
   */
  private static int[][][] charOffsets;
  private static byte[][][] charWidths;
  private static String[][] fontChars;
  private static int[][] charSpacing;
  private static boolean useSystemFont = false;
  /**
   * Width used for a space in each font: the widest glyph found in any of its parts.
   */
  private static byte[] spaceWidths;
  public static boolean cheatActive = false;
  /**
   * Entry 0 is a rolling buffer of recent key symbols, padded in run to the longest code. Entries
   * 1 to length-2 are sequences whose index goes to handleCommand. The last entry toggles
   * cheatActive.
   */
  private static String[] cheatCodes = { "", "629629", "53835", "22466", "66629", "456832473358" };
  /**
   * Remaps logical key indexes 0 to 11 before dispatch; replaced from the ALTK setting when that
   * list has exactly 12 values.
   */
  private static int[] keyMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
  private static int leftSoftKeyCode = -6;
  private static int leftSoftKeyCode2 = 0;
  /**
   * Extra key code also treated as the left soft key; highKeyCode plays the same role for the
   * right soft key.
   */
  public static int lowKeyCode = Integer.MIN_VALUE;
  private static int rightSoftKeyCode = -7;
  private static int rightSoftKeyCode2 = 0;
  public static int highKeyCode = Integer.MAX_VALUE;
  private static int middleSoftKeyCode = 0;
  public static boolean key4Pressed = false;
  public static boolean key6Pressed = false;
  public static boolean key2Pressed = false;
  public static boolean key5Pressed = false;
  public static boolean key8Pressed = false;
  public static boolean key0Pressed = false;
  public static boolean key3Pressed = false;
  public static boolean key1Pressed = false;
  public static boolean key9Pressed = false;
  public static boolean key7Pressed = false;
  public static boolean hashPressed = false;
  public static boolean starPressed = false;
  public static boolean leftSoftPressed = false;
  public static boolean rightSoftPressed = false;
  public static boolean anyKeyPressed = false;
  public static int lastKeyCode;
  /**
   * Holds every r.dat entry whose key does not start with "__"; lookups of "_"-prefixed keys
   * remove their entry afterwards.
   */
  private static Hashtable configTable = new Hashtable();
  
  /**
   * The thread starts at once, but run spins until startApp sets running.
   */
  public GameMidlet()
  {
    instance = this;
    canvas = new GameScreen();
    thread = new Thread(this);
    thread.start();
  }
  
  /**
   * The leading slash makes the name resolve from the root of the application's resources.
   */
  public static DataInputStream openResource(String name)
  {
    return new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
  }
  
  /**
   * Resets frameStartTime after sleeping, so the main loop's second timing measure counts only
   * from the latest sleep.
   */
  public static void gcAndSleep(long ms)
  {
    System.gc();
    Thread.yield();
    try
    {
      Thread.sleep(ms);
    }
    catch (Exception localException) {}
    frameStartTime = System.currentTimeMillis();
  }
  
  /**
   * Performs one splash step per call. A found image is centred on its background colour and
   * leaves an odd step, which run holds for splashMs. A missing image leaves the even step and
   * waits only a tick. Example: logo found gives 3, so the next call tries the razr image.
   */
  public static void drawSplash()
  {
    Image image = null;
    int color = 0;
    switch (splashStep)
    {
    case 1: 
      color = 16777215;
      GameScreen.graphics.setColor(color);
      // An oversize rectangle turns the whole screen white without needing its size.
      GameScreen.graphics.fillRect(0, 0, 32767, 32767);
      splashStep = 2;
      break;
    case 2: 
      image = Sprite.loadPackedImage("logo", "dop");
      color = 16777215;
      splashStep = image == null ? 4 : 3;
      break;
    case 3: 
    case 4: 
      image = Sprite.loadPackedImage("razr", "dop");
      color = 16777215;
      splashStep = image == null ? 6 : 5;
      break;
    case 5: 
    case 6: 
      image = Sprite.loadImage("prov");
      // Background colour for this image comes from _provColor, default 0.
      color = getInt("_provColor", 0);
      splashStep = image == null ? 8 : 7;
      break;
    case 7: 
    case 8: 
      splashStep = 10;
    }
    if (image != null)
    {
      GameScreen.graphics.setColor(color);
      GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.graphics.drawImage(image, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  /**
   * Ordering matters: the config must be read before any getX call, fonts must be loaded before
   * BirdFluGame is built, and the frame loop runs last.
   */
  public void run()
  {
    while (!running) {
      gcAndSleep(15L);
    }
    // A null key loads all non-"__" entries into configTable.
    readConfigFile(null);
    // Each "_"-prefixed lookup falls back to the unprefixed key and removes the "_" entry.
    wapEnabled = getBoolean("_WAP", wapEnabled);
    smsEnabled = getBoolean("_SMS", smsEnabled);
    tickMs = getInt("_TICK", (int)tickMs);
    limitMs = getInt("_LIMIT", (int)limitMs);
    splashMs = getInt("_SPLASH", (int)splashMs);
    defaultSleepMs = getInt("_DEFSLP", (int)defaultSleepMs);
    leftSoftKeyCode = getInt("_LSK", leftSoftKeyCode);
    leftSoftKeyCode2 = getInt("_LSK2", leftSoftKeyCode2);
    rightSoftKeyCode = getInt("_RSK", rightSoftKeyCode);
    rightSoftKeyCode2 = getInt("_RSK2", rightSoftKeyCode2);
    middleSoftKeyCode = getInt("_MSK", middleSoftKeyCode);
    String[] keyCodes;
    // When ALTK is absent, getString yields the placeholder "-=ALTK=-", which has no ';'. The
    // split then has one element, the length check fails and keyMap stays as it is.
    if (((keyCodes = split("ALTK", true, ';')) != null) && (keyCodes.length == keyMap.length)) {
      for (int i = 0; i < keyCodes.length; i++) {
        keyMap[i] = Integer.parseInt(keyCodes[i]);
      }
    }
    // pad the key input buffer to the length of the longest code
    int longest = 0;
    // Starts at 1 to skip the buffer itself; here the longest code has 12 characters, so the
    // buffer becomes 12 spaces.
    for (int j = 1; j < cheatCodes.length; j++) {
      if (cheatCodes[j].length() > longest) {
        longest = cheatCodes[j].length();
      }
    }
    for (int j = 0; j < longest; j++)
    {
      cheatCodes[0] += " ";
    }
    // Only the very first splash step is rendered before the layout is computed.
    if (splashStep == 1) {
      canvas.render();
    }
    canvas.updateLayout();
    // Steps 7 and 8 jump to 10, so the loop ends after the provider image step.
    while (splashStep < 9)
    {
      canvas.render();
      gcAndSleep(tickMs);
      gcAndSleep((splashStep % 2 == 1 ? splashMs : tickMs));
    }
    // _DFVAL selects the system font with an outline colour; otherwise bitmap fonts "Z" and "N"
    // become font indexes 0 and 1.
    if ((useSystemFont = getBoolean("_DFVAL", useSystemFont)))
    {
      fontColor = getInt("_DFT", fontColor);
      outlineColor = getInt("_DFF", outlineColor);
    }
    else
    {
      loadFonts(new String[] { "Z", "N" });
    }
    Config.letters = getString("_ABC");
    // The value is discarded; the call only removes the _SP entry from configTable.
    getString("_SP");
    gameEngine = new BirdFluGame();
    boolean skipRender = false;
    boolean resumePending = false;
    while (running) {
      try
      {
        // Both stamps start equal; any gcAndSleep during update or render moves frameStartTime
        // forward.
        frameStartTime = (lastFrameTime = System.currentTimeMillis());
        if (paused)
        {
          gcAndSleep(tickMs);
        }
        else
        {
          // Set when lag forced a pause; the game is resumed on the next frame that finds paused
          // false.
          if (resumePending)
          {
            resumePending = false;
            BirdFluGame.resume(false);
          }
          gameEngine.updateState();
          if (skipRender) {
            skipRender = false;
          } else {
            canvas.render();
          }
          long now = System.currentTimeMillis();
          // Example: tickMs 60 and a 20 ms frame give timeLeft 40, which is slept.
          long timeLeft = tickMs - (now - lastFrameTime);
          long timeLeftSinceSleep = tickMs - (now - frameStartTime);
          if (timeLeft >= defaultSleepMs)
          {
            Thread.sleep(timeLeft);
          }
          else
          {
            // Pauses only when the frame is late both from its start and from its last sleep.
            // Example: limitMs 2000 and a 2100 ms frame with tickMs 60 give -2040.
            if ((timeLeft < -limitMs) && (timeLeftSinceSleep < -limitMs) && (!paused))
            {
              resumePending = true;
              BirdFluGame.pause(false);
            }
            else
            {
              // Equal values mean no sleep happened inside the frame, so the late frame skips the
              // next render to catch up.
              if ((timeLeft < 0L) && (timeLeft == timeLeftSinceSleep)) {
                skipRender = true;
              }
              Thread.sleep(defaultSleepMs);
            }
          }
        }
      }
      catch (Exception localException) {}
    }
    if (!destroyed) {
      destroyApp(false);
    }
  }
  
  /**
   * Setting running releases the worker thread waiting in run.
   */
  public void startApp()
  {
    running = true;
    Display.getDisplay(this).setCurrent(canvas);
    canvas.showNotify();
  }
  
  public void pauseApp()
  {
    canvas.hideNotify();
  }
  
  /**
   * Clearing running ends the main loop; destroyed stops run from calling this a second time. The
   * game is saved before sound is reset.
   */
  public void destroyApp(boolean unconditional)
  {
    destroyed = true;
    running = false;
    if (gameEngine != null) {
      gameEngine.saveGame();
    }
    SoundPlayer.reset();
    thread = null;
    System.gc();
    notifyDestroyed();
  }
  
  /**
   * Each font name gets parts name+"0" to name+"2". Each part has a strip image from the "fonts"
   * pack and a .fnt file. The file holds a count byte and a spacing byte, then a UTF string and a
   * width byte per glyph. Example: widths 3 and 5 give offsets 0, 3, 8.
   */
  public static void loadFonts(String[] fontNames)
  {
    // System-font mode needs no tables.
    if (!useSystemFont)
    {
      fontChars = new String[fontNames.length][3];
      fontImages = new Image[fontNames.length][3];
      charOffsets = new int[fontNames.length][3][];
      charWidths = new byte[fontNames.length][3][];
      charSpacing = new int[fontNames.length][3];
      spaceWidths = new byte[fontNames.length];
      for (int i = 0; i < fontNames.length; i++) {
        for (int j = 0; j < 3; j++) {
          try
          {
            fontImages[i][j] = Sprite.loadPackedImage(fontNames[i] + j, "fonts");
            StringBuffer chars = new StringBuffer();
            DataInputStream in = openResource(fontNames[i] + j + ".fnt");
            try
            {
              byte charCount = in.readByte();
              charSpacing[i][j] = in.readByte();
              charOffsets[i][j] = new int[charCount + 1];
              charWidths[i][j] = new byte[charCount + 1];
              for (int k = 0; k < charCount; k++)
              {
                chars.append(in.readUTF());
                charWidths[i][j][k] = in.readByte();
                // Keeps the widest glyph across all parts as the space width.
                if (spaceWidths[i] < charWidths[i][j][k]) {
                  spaceWidths[i] = charWidths[i][j][k];
                }
                charOffsets[i][j][(k + 1)] = (charOffsets[i][j][k] + charWidths[i][j][k]);
              }
              in.close();
            }
            catch (Exception localException2) {}
            // If reading stops early, the glyphs read so far are still registered.
            fontChars[i][j] = chars.toString();
          }
          catch (Exception localException1) {}
        }
      }
    }
  }
  
  public static void drawText(int font, String text, int x, int y, int anchor)
  {
    drawTextTo(font, GameScreen.graphics, text, x, y, anchor);
  }
  
  /**
   * Every draw uses TOP|LEFT, so anchors are applied here by hand. BASELINE moves up by half the
   * font height, and HCENTER moves left by half the width; a text 40 wide at x 100 starts at 80.
   */
  public static void drawTextTo(int font, Graphics g, String text, int x, int y, int anchor)
  {
    if ((text == null) || (g == null)) {
      return;
    }
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      x -= (getTextWidth(font, text) >> 1);
    }
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      x -= getTextWidth(font, text);
    }
    if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
      y -= (getFontHeight(font) >> 1);
    }
    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      y -= getFontHeight(font);
    }
    // The text is drawn at the eight neighbouring offsets in the outline colour, then once on top
    // in the main colour.
    if (useSystemFont)
    {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(fontColor);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      if (fontImages == null) {
        return;
      }
      // The caller's clip is saved so it can be restored after each glyph.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int cursorX = x;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) != ' ')
        {
          // Parts are searched in order and the first containing the character wins; characters in
          // no part are skipped without advancing.
          for (int part = 0; part < fontChars[font].length; part++) {
            int charIndex;
            if ((charIndex = fontChars[font][part].indexOf(text.charAt(i))) != -1)
            {
              // Clips to the glyph cell and shifts the whole strip left by the glyph offset.
              // Example: offset 8, width 5, cursor 100 draws the strip at 92 and shows 100 to 105.
              g.clipRect(cursorX, y, charWidths[font][part][charIndex], fontImages[font][part].getHeight());
              g.drawImage(fontImages[font][part], cursorX - charOffsets[font][part][charIndex], y, Graphics.TOP | Graphics.LEFT);
              g.setClip(clipX, clipY, clipWidth, clipHeight);
              cursorX += charWidths[font][part][charIndex] + charSpacing[font][part];
              break;
            }
          }
        }
        else
        {
          // Spaces use the widest glyph plus part 0 spacing.
          cursorX += (spaceWidths[font] + charSpacing[font][0]);
        }
      }
    }
  }
  
  /**
   * Height of the part 0 strip stands for the whole font.
   */
  public static int getFontHeight(int font)
  {
    if (useSystemFont) {
      return Font.getDefaultFont().getHeight();
    }
    return fontImages[font][0].getHeight();
  }
  
  /**
   * Mirrors the cursor advance of drawTextTo, so measured widths match drawn ones, including
   * spacing after the last character.
   */
  public static int getTextWidth(int font, String text)
  {
    if (useSystemFont) {
      return Font.getDefaultFont().stringWidth(text);
    }
    int width = 0;
    for (int k = 0; k < text.length(); k++) {
      if (text.charAt(k) != ' ')
      {
        for (int part = 0; part < fontChars[font].length; part++) {
          int charIndex;
          if ((charIndex = fontChars[font][part].indexOf(text.charAt(k))) != -1)
          {
            width += charWidths[font][part][charIndex] + charSpacing[font][part];
            break;
          }
        }
      }
      else {
        width += (spaceWidths[font] + charSpacing[font][0]);
      }
    }
    return width;
  }
  
  /**
   * Joins the input lines with '\n' and wraps them into lines no wider than paramInt1 in font
   * paramInt2. A break is sought first at a space or newline, then after punctuation, and
   * otherwise the word is cut with a hyphen. Breaks are searched only in the second half of the
   * line unless paramBoolean. Widths up to that of "WWWW" yield an empty array.
   */
  public static String[] wrapText(String[] paramArrayOfString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if ((paramArrayOfString == null) || (paramArrayOfString.length == 0)) {
      return null;
    }
    StringBuffer localStringBuffer1 = new StringBuffer();
    for (int i = 0; i < paramArrayOfString.length; i++) {
      localStringBuffer1.append(paramArrayOfString[i] + '\n');
    }
    String str1 = localStringBuffer1.toString();
    String[] arrayOfString = new String[0];
    if ((paramInt1 <= getTextWidth(paramInt2, "WWWW")) || (str1 == null)) {
      return arrayOfString;
    }
    try
    {
      Vector localVector = new Vector();
      int j = 0;
      int k = 0;
      while (j < str1.length())
      {
        // m records that a line was emitted for the current start j.
        int m = 0;
        k = j + 1;
        // Grows the candidate until it is too wide or ends in a newline; a newline line is emitted
        // without the newline.
        while (k <= str1.length())
        {
          if (getTextWidth(paramInt2, str1.substring(j, k)) > paramInt1)
          {
            k--;
            break;
          }
          if (str1.charAt(k - 1) == '\n')
          {
            localVector.addElement(str1.substring(j, k - 1));
            m = 1;
            break;
          }
          k++;
        }
        // n is the end of the longest fitting candidate.
        int n = k;
        String str2;
        // Example: j 0 and n 20 without paramBoolean searches only down to 11; the space is left
        // out of the line and later skipped.
        while ((k > j + (paramBoolean ? 0 : (n - j >> 1))) && (m == 0))
        {
          switch (str1.charAt(k))
          {
          case '\n': 
          case ' ': 
            localVector.addElement(str1.substring(j, k));
            m = 1;
            k++;
          }
          k--;
        }
        // No space or newline was found, so the search restarts from the full fit.
        if (m == 0) {
          k = n;
        }
        // lines containing '@' may break anywhere, others only in their second half
        while ((m == 0) && ((str1.substring(j, n).lastIndexOf('@') > -1) ? (k > j) : (k > j + (paramBoolean ? 0 : (n - j >> 1)))))
        {
          // Breaks after the punctuation mark, which stays on the line. For '-' or '.', no break
          // is made when the candidate's last '@' comes after every space and other mark.
          switch (str1.charAt(k - 1))
          {
          case '-': 
          case '.': 
            {
              str2 = str1.substring(j, k);
              int i1 = str2.lastIndexOf('@');
              int i2 = str2.lastIndexOf(' ');
              int i3 = str2.lastIndexOf(',');
              int i4 = str2.lastIndexOf('!');
              int i5 = str2.lastIndexOf('?');
              int i6 = str2.lastIndexOf(':');
              int i7 = str2.lastIndexOf(';');
              int i8 = str2.lastIndexOf('&');
              if ((i1 > -1) && (i1 > i2) && (i1 > i3) && (i1 > i4) && (i1 > i5) && (i1 > i6) && (i1 > i7) && (i1 > i8)) {
                break;
              }
            }
          case '!': 
          case '&': 
          case ',': 
          case '?': 
          case ';': 
          case ':': 
          case '@': 
            localVector.addElement(str1.substring(j, k));
            m = 1;
            k++;
          }
          k--;
        }
        // Forced cut: normally one character before n. If the next character is a separator, a
        // third (paramBoolean) or sixth of the fit is cut, at least 1. Example: a fit of 30
        // without paramBoolean gives 25 characters plus "-".
        if ((m == 0) && (n > j))
        {
          int i1 = 1;
          int i3 = 0;
          switch (str1.charAt(n))
          {
          case '-': 
          case '.': 
          case '!': 
          case '&': 
          case ',': 
          case '?': 
          case ';': 
          case ':': 
          case ' ': 
          case '\n': 
            i1 = (i3 = (n - j) / (paramBoolean ? 3 : 6)) > 0 ? i3 : 1;
          }
          str2 = str1.substring(j, k = n - i1) + "-";
          localVector.addElement(str2);
        }
        // The next line starts where this one ended, minus leading spaces.
        j = k;
        while ((j < str1.length()) && (str1.charAt(j) == ' ')) {
          j++;
        }
      }
      arrayOfString = new String[localVector.size()];
      localVector.copyInto(arrayOfString);
    }
    catch (Exception localException) {}
    return arrayOfString;
  }
  
  /**
   * Clears every key flag, including the soft keys and anyKeyPressed.
   */
  public static void resetKeys()
  {
    rightSoftPressed = false;
    leftSoftPressed = false;
    starPressed = false;
    hashPressed = false;
    key7Pressed = false;
    key9Pressed = false;
    key1Pressed = false;
    key3Pressed = false;
    key0Pressed = false;
    key8Pressed = false;
    key5Pressed = false;
    key2Pressed = false;
    key6Pressed = false;
    key4Pressed = false;
    anyKeyPressed = false;
  }
  
  /**
   * Indexes 0-9 are digits, 10 and 11 are '*' and '#', and 12-16 are directions and fire. A press
   * appends the index's symbol and drops the first character, keeping the buffer length fixed.
   * Only indexes below 12 pass through keyMap, and two indexes can set one flag.
   */
  private static void setKeyState(int paramInt, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      if (paramInt < "0123456789*#^<>_E".length())
      {
        // rolling buffer of recent key presses, matched against the codes
        cheatCodes[0] += "0123456789*#^<>_E".substring(paramInt, paramInt + 1);
        cheatCodes[0] = cheatCodes[0].substring(1);
        // Command sequences are checked only while cheatActive; a match appends a space so the
        // same presses cannot match again on the next key.
        for (int j = 1; (cheatActive) && (j < cheatCodes.length - 1); j++) {
          if ((cheatCodes[0].endsWith(cheatCodes[j])) && (gameEngine != null))
          {
            cheatCodes[0] += " ";
            cheatCodes[0] = cheatCodes[0].substring(1);
            gameEngine.handleCommand(j);
          }
        }
        // The toggle sequence is checked regardless of cheatActive.
        if (cheatCodes[0].endsWith(cheatCodes[(cheatCodes.length - 1)])) {
          cheatActive = !cheatActive;
        }
      }
    }
    if (paramInt < keyMap.length) {
      paramInt = keyMap[paramInt];
    }
    switch (paramInt)
    {
    case 1: 
      key1Pressed = paramBoolean;
      break;
    case 3: 
      key3Pressed = paramBoolean;
      break;
    case 7: 
      key7Pressed = paramBoolean;
      break;
    case 9: 
      key9Pressed = paramBoolean;
      break;
    case 4: 
    case 13: 
      key4Pressed = paramBoolean;
      break;
    case 6: 
    case 14: 
      key6Pressed = paramBoolean;
      break;
    case 2: 
    case 12: 
      key2Pressed = paramBoolean;
      break;
    case 8: 
    case 15: 
      key8Pressed = paramBoolean;
      break;
    case 5: 
    case 16: 
      key5Pressed = paramBoolean;
      break;
    case 0: 
      key0Pressed = paramBoolean;
      break;
    case 10: 
      starPressed = paramBoolean;
      break;
    case 11: 
      hashPressed = paramBoolean;
    }
    // Soft keys are not part of anyKeyPressed.
    anyKeyPressed = (key0Pressed | key1Pressed | key2Pressed | key3Pressed | key4Pressed | key5Pressed | key6Pressed | key7Pressed | key8Pressed | key9Pressed | starPressed | hashPressed);
  }
  
  /**
   * paramBoolean is true on press and false on release. Soft key codes are checked first and in
   * order, so a code matching both a left and a middle code counts as left. The middle soft key
   * sets key5Pressed directly, bypassing the sequence buffer and anyKeyPressed.
   */
  public static void onKeyEvent(int paramInt, boolean paramBoolean)
  {
    lastKeyCode = paramInt;
    if ((paramInt == leftSoftKeyCode) || (paramInt == leftSoftKeyCode2) || (paramInt == lowKeyCode))
    {
      leftSoftPressed = paramBoolean;
      return;
    }
    if ((lastKeyCode == rightSoftKeyCode) || (paramInt == rightSoftKeyCode2) || (paramInt == highKeyCode))
    {
      rightSoftPressed = paramBoolean;
      return;
    }
    if (lastKeyCode == middleSoftKeyCode)
    {
      key5Pressed = paramBoolean;
      return;
    }
    // 48-57, 42 and 35 are the MIDP codes for keys 0-9, '*' and '#'. Other codes go through
    // getGameAction, where 1, 6, 5, 2 and 8 are UP, DOWN, RIGHT, LEFT and FIRE.
    switch (lastKeyCode)
    {
    case 48: 
      setKeyState(0, paramBoolean);
      break;
    case 49: 
      setKeyState(1, paramBoolean);
      break;
    case 50: 
      setKeyState(2, paramBoolean);
      break;
    case 51: 
      setKeyState(3, paramBoolean);
      break;
    case 52: 
      setKeyState(4, paramBoolean);
      break;
    case 53: 
      setKeyState(5, paramBoolean);
      break;
    case 54: 
      setKeyState(6, paramBoolean);
      break;
    case 55: 
      setKeyState(7, paramBoolean);
      break;
    case 56: 
      setKeyState(8, paramBoolean);
      break;
    case 57: 
      setKeyState(9, paramBoolean);
      break;
    case 42: 
      setKeyState(10, paramBoolean);
      break;
    case 35: 
      setKeyState(11, paramBoolean);
      break;
    default: 
      switch (canvas.getGameAction(lastKeyCode))
      {
      case 1: 
        setKeyState(12, paramBoolean);
        break;
      case 6: 
        setKeyState(15, paramBoolean);
        break;
      case 5: 
        setKeyState(14, paramBoolean);
        break;
      case 2: 
        setKeyState(13, paramBoolean);
        break;
      case 8: 
        setKeyState(16, paramBoolean);
      }
      break;
    }
  }
  
  /**
   * Reads r.dat as UTF strings of the form key, colon, one separator character, value; "_TICK: 50"
   * gives "_TICK" and "50". A null argument caches all non-"__" entries. A "__" key is looked up
   * in the file without caching. Reading ends when readUTF throws at end of file.
   */
  public static String readConfigFile(String paramString)
  {
    DataInputStream localDataInputStream = null;
    try
    {
      localDataInputStream = openResource("r.dat");
      if (localDataInputStream != null)
      {
        Object localObject;
        while ((localObject = localDataInputStream.readUTF()) != null)
        {
          int i = 0;
          if ((i = ((String)localObject).indexOf(':')) > -1)
          {
            String str = ((String)localObject).substring(0, i);
            if ((paramString != null) || (str.startsWith("__")))
            {
              if ((str.startsWith("__") && (paramString != null) && (str.compareTo(paramString) == 0))) {
                return ((String)localObject).substring(i + 2, ((String)localObject).length());
              }
            }
            else {
              configTable.put(str, ((String)localObject).substring(i + 2, ((String)localObject).length()));
            }
          }
        }
      }
    }
    catch (Exception localException1) {}finally
    {
      try
      {
        localDataInputStream.close();
      }
      catch (Exception localException2) {}
    }
    // Reached only when nothing was returned from inside the loop.
    gcAndSleep(1L);
    return null;
  }
  
  /**
   * "__" keys are reread from the file on every call. A "_" key falls back to the unprefixed key
   * and is then removed. A missing key yields a placeholder; getString("_SP") with neither entry
   * present returns "-=SP=-" from the fallback call.
   */
  public static String getString(String paramString)
  {
    String str = null;
    if (paramString != null)
    {
      if (paramString.startsWith("__")) {
        str = readConfigFile(paramString);
      } else if (configTable.containsKey(paramString)) {
        str = (String)configTable.get(paramString);
      } else if (paramString.startsWith("_")) {
        str = getString(paramString.substring(1));
      }
      if (paramString.startsWith("_"))
      {
        configTable.remove(paramString);
      }
    }
    return str != null ? str : "-=" + String.valueOf(paramString).toUpperCase() + "=-";
  }
  
  /**
   * Unparsable values keep the default. Example: "_TICK" absent and "TICK" equal to "40" give 40.
   */
  public static int getInt(String paramString, int paramInt)
  {
    if (paramString != null)
    {
      if (configTable.containsKey(paramString)) {
        try
        {
          paramInt = Integer.parseInt((String)configTable.get(paramString));
        }
        catch (Exception localException) {}
      } else if (paramString.startsWith("_")) {
        paramInt = getInt(paramString.substring(1), paramInt);
      }
      if (paramString.startsWith("_"))
      {
        configTable.remove(paramString);
      }
    }
    return paramInt;
  }
  
  /**
   * Any nonzero integer value is true; unparsable values keep the default.
   */
  public static boolean getBoolean(String paramString, boolean paramBoolean)
  {
    if (paramString != null)
    {
      if (configTable.containsKey(paramString)) {
        try
        {
          paramBoolean = Integer.parseInt((String)configTable.get(paramString)) != 0 ? true : false;
        }
        catch (Exception localException) {}
      } else if (paramString.startsWith("_")) {
        paramBoolean = getBoolean(paramString.substring(1), paramBoolean);
      }
      if (paramString.startsWith("_"))
      {
        configTable.remove(paramString);
      }
    }
    return paramBoolean;
  }
  
  /**
   * Entries that fail to parse take paramInt.
   */
  public static int[] parseInts(String[] paramArrayOfString, int paramInt)
  {
    if (paramArrayOfString == null) {
      return null;
    }
    int[] arrayOfInt = new int[paramArrayOfString.length];
    for (int i = 0; i < paramArrayOfString.length; i++) {
      try
      {
        arrayOfInt[i] = Integer.parseInt(paramArrayOfString[i]);
      }
      catch (Exception localException)
      {
        arrayOfInt[i] = paramInt;
      }
    }
    return arrayOfInt;
  }
  
  /**
   * With paramBoolean the first argument is a config key whose value is split. Pieces are peeled
   * off from the end, so "1;2;;3" gives "1", "2", "", "3", and a string without separators gives
   * one element.
   */
  public static String[] split(String paramString, boolean paramBoolean, char paramChar)
  {
    if (paramBoolean) {
      paramString = getString(paramString);
    }
    int i = 1;
    for (int j = 0; j < paramString.length(); j++) {
      if (paramString.charAt(j) == paramChar) {
        i++;
      }
    }
    String[] arrayOfString = new String[i];
    while (--i > 0)
    {
      arrayOfString[i] = paramString.substring(paramString.lastIndexOf(paramChar) + 1);
      paramString = paramString.substring(0, paramString.lastIndexOf(paramChar));
    }
    arrayOfString[0] = paramString;
    return arrayOfString;
  }
  
  /**
   * Reads bytes up to a carriage return and then discards one more byte, the line feed of a CRLF
   * pair. Each byte becomes one char, and an empty line returns null.
   */
  public static String readLine(DataInputStream paramDataInputStream)
    throws Exception
  {
    StringBuffer localStringBuffer = new StringBuffer();
    byte b;
    while ((b = paramDataInputStream.readByte()) != 13) {
      localStringBuffer.append((char)b);
    }
    paramDataInputStream.readByte();
    return localStringBuffer.length() > 0 ? localStringBuffer.toString() : null;
  }
}
