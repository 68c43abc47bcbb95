/*
 * Drives a MIDP game canvas. The constructor starts a thread whose run() calls updateFrame and
 * then repaints about every 40 ms, while paint draws whatever screen the static screenState
 * selects. The states are asset loading (0), splash (5), title (2), screens handled by Main (6), a
 * running GameWorld (10) and a pause screen (4) that returns to previousState. Key events arrive
 * on the UI thread and are merged into the static pressedKeys and justPressedKeys bitmasks under
 * the class lock, and the game thread consumes them. The class also holds text measuring and
 * wrapping, fixed-point math with 8 fractional bits, table-based sine and angle lookups, and small
 * array helpers.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
  extends BaseScreen
  implements Runnable, CommandListener {
  private boolean pendingPause;
  public static Display display;
  public static Main midlet;
  public static GameScreen instance;
  public static int backgroundColor = 0xa0a0a0;
  /**
   * Counts the frames whose updateFrame reached its end without throwing.
   */
  public static int frameCount;
  private long splashStartTime;
  public static Sprite[] tipSprites;
  public static Sprite[] menuSprites;
  public static Sprite titleSprite;
  public static Sprite menuBackground;
  public Sprite titleBackground;
  public Sprite extraSprite;
  private Sprite brandSprite;
  public GameWorld currentGame;
  /**
   * Stays -1 until run() sets it to 0. The switch statements in updateFrame and paint both
   * dispatch on it.
   */
  public static int screenState = -1;
  /**
   * The state that pauseGame saved when it switched to state 4. Leaving the pause screen restores
   * it.
   */
  public static int previousState;
  public static boolean pauseRequested;
  public static boolean running;
  public static boolean frozen;
  public static boolean loading;
  /**
   * A value of -1 means no timer is restarted when the pause screen is left.
   */
  public static int savedTimer = -1;
  /**
   * Holds 360 entries, one per degree, built by buildSinTable during loadSplash. sinFixed and
   * cosFixed index it, so they need loadSplash to have run first.
   */
  private static short[] sinTable;
  /**
   * angleBetween reads this as a 10 by 10 grid at index row*10+column. Each index is one axis's
   * share of |dx|+|dy| in tenths, and each is at most 9 when both deltas are non-zero.
   */
  private static final byte[] atanTable = {45, 27, 18, 14, 11,  9,  8,  7,  6,  6,
                                           63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
                                           72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
                                           76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
                                           79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
                                           81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
                                           82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
                                           83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
                                           84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
                                           84, 79, 73, 68, 63, 59, 55, 51, 48, 45};
  public int cameraPitch = 90;
  public int cameraYaw = 65;
  public int cameraX = 112640;
  public int cameraY = -47104;
  public static final String[] cheatLabels = {
      "CHEAT (# exits)", "9 choose ch ", "1 fast wlk ",
      "0 quest complete ", "3 shell", "2 day", "4 hour"};
  public static boolean showMenu = false;
  public static boolean pendingExit = false;
  private static boolean skipPause;
  public static boolean sysReady = true;
  public static boolean inputReady = true;
  public static String[] wrappedLines;
  public static String langPath;
  public static boolean leftHandedLayout;
  public int demoMode;
  public String lastMessage;
  /**
   * Computed at class initialisation from the current font flag. loadAssets computes it again once
   * the bitmap font may have loaded.
   */
  public static int lineSpacing = BaseScreen.useBitmapFont ? Main.bitmapFontHeight : BaseScreen.mainFontHeight;
  public static boolean upsellEnabled;
  public static boolean promoEnabled;
  /**
   * Both masks hold mapKey results. pressedKeys keeps keys until they are released, and
   * justPressedKeys keeps presses until a consume or clear call removes them.
   */
  public static int pressedKeys;
  public static int justPressedKeys;
  /**
   * Only index 1 is read, by scaleUp and scaleDown.
   */
  public static final char[] scaleFactors = {67, 100, 134};
  public static boolean cheatMenuOpen;
  public static boolean cheatChooseCharacter;
  public static boolean cheatQuestDone;
  /**
   * The position reached in cheatCode. Any key that does not match sends it back to 0.
   */
  public static int cheatIndex;
  // key sequence that opens the cheat menu
  public static final int[] cheatCode = {16384, 4, 8, 4, 4, 8, 8, 16384};
  /**
   * Set to -1 once updateFrame has checked the key against the cheat sequence. keyPressed
   * overwrites it with each new mapped key.
   */
  public static int lastKey;
  public static boolean cheatFastWalk;
  public static Random random = new Random();
  public boolean errorPending;
  public boolean retryPending;
  /**
   * A value of -1 means no timed resume. Otherwise updateFrame ends loading once the clock reaches
   * this time.
   */
  public long resumeAt = -1L;

  /**
   * Publishes the midlet, instance and display statics before the game thread starts, so run() and
   * repaintNow can use them. run() then sets state 0, which makes the first frame call loadAssets.
   */
  public GameScreen(final Main main) {
    GameScreen.midlet = main;
    GameScreen.instance = this;
    GameScreen.display = Display.getDisplay(main);
    GameScreen.display.setCurrent(this);
    new Thread(this).start();
  }
  
  /**
   * Runs on the game thread while loading shows. It loads the menu and tip sprite sheets, the
   * optional bitmap font and the application properties. It then initialises slot and options and
   * finishes with loadLanguage, which ends loading and opens the first screen.
   */
  private final void loadAssets() {
    beginLoading();
    Main.openPack("/res_0.pak");
    menuSprites = new Sprite("ma.png").split(2);
    tipSprites = new Sprite("tips.png").split(5);
    if (BaseScreen.useBitmapFont) {
      Main.loadBitmapFont(Main.readResource("font.bft"), Main.readResource("font.png"));
    }
    // Computed again here because the bitmap font height only exists after loadBitmapFont.
    lineSpacing = (BaseScreen.useBitmapFont ? Main.bitmapFontHeight : BaseScreen.mainFontHeight);
    final String skPos = GameScreen.midlet.getAppProperty("ms-skPos");
    if (skPos != null) {
      leftHandedLayout = skPos.trim().equals("1");
    }
    final String upSell = readAppProperty("ms-upSell");
    final String upSellUrl = readAppProperty("ms-upSellUrl");
    // Upsell is only switched on when both properties are present. If either is missing,
    // upsellEnabled keeps its previous value.
    if (upSell != null && upSellUrl != null) {
      upsellEnabled = upSell.equals("1");
    }
    final String demo = readAppProperty("ms-demoMode");
    // A non-numeric value throws NumberFormatException into updateFrame's catch. The remaining
    // steps are skipped, state 0 stays, and the next frame calls loadAssets again.
    if (demo != null) {
      demoMode = Integer.valueOf(demo);
    }
    Main.initSlot(0);
    Main.initOptions(0);
    Main.setLoaded(true);
    loadLanguage();
  }
  
  /**
   * Shows the loading screen, resets sound, builds the GameWorld for the level, then puts the
   * canvas in state 10 so updateFrame and paint hand over to currentGame.
   */
  public final void startLevel(final int level) {
    beginLoading();
    resetSound(1);
    // Requests a collection before the new world allocates its data.
    System.gc();
    currentGame = new GameWorld(level);
    Main.changeScreen(8, true);
    GameScreen.screenState = 10;
  }
  
  /**
   * The sine table is built here, so sinFixed, cosFixed and any caller of them need loadSplash to
   * have run.
   */
  public final void loadSplash() {
    beginLoading();
    buildSinTable();
    Main.openPack("/res_0.pak");
    brandSprite = new Sprite("br.png");
    menuBackground = new Sprite("mb.png");
    titleBackground = new Sprite("sp.png");
    titleSprite = new Sprite("title.png");
    resetSound(0);
    // The start point of the 2000 ms timeout in updateSplash.
    splashStartTime = System.currentTimeMillis();
    // Drops any presses made during loading so they cannot skip the splash at once.
    clearKeys();
    Main.setLoaded(true);
    endLoading();
    GameScreen.screenState = 5;
  }
  
  private final void releaseBrand() {
    brandSprite = null;
  }
  
  /**
   * Leaves the splash when the key with mask 64 is consumed or when more than 2000 ms have passed,
   * whichever comes first. It then frees the brand sprite and enters the title.
   */
  private final void updateSplash() {
    boolean done = false;
    if (consumeKeyPress(64)) {
      done = true;
    }
    else if (System.currentTimeMillis() - splashStartTime > 2000L) {
      done = true;
    }
    if (done) {
      releaseBrand();
      enterTitle();
    }
  }
  
  private final void drawSplash(final Graphics graphics) {
    fillBackground(graphics, 0);
    if (brandSprite != null) {
      // Shift has lower precedence than minus, so this is (176 - width) / 2. For example, a
      // 100-pixel-wide sprite is drawn at x 38.
      brandSprite.draw(graphics, 176 - brandSprite.width >> 1, 220 - brandSprite.height >> 1);
    }
    drawButtons(graphics, 8);
  }
  
  /**
   * Every screen in this class assumes a 176 by 220 canvas.
   */
  public static final void fillBackground(final Graphics graphics, final int color) {
    graphics.setColor(color);
    graphics.fillRect(0, 0, 176, 220);
  }
  
  private final void openFirstScreen() {
    Main.openScreen(9, 1);
  }
  
  /**
   * Clears unconsumed presses so the key that closed the splash does not also skip the title.
   */
  private final void enterTitle() {
    BaseScreen.startTimer(3, 5);
    clearJustPressed();
    GameScreen.screenState = 2;
  }
  
  private final void updateTitle() {
    // A consumed key with mask 64, or showMenu being set, leaves the title. The background sprite
    // is freed before Main takes over.
    if (consumeKeyPress(64) || showMenu) {
      releaseTitleBackground();
      Main.changeScreen(0, true);
    }
  }
  
  private final void drawTitle(final Graphics graphics) {
    fillBackground(graphics, 6536703);
    // releaseTitleBackground drops this sprite on leaving the title, so it is loaded again lazily
    // on the next visit.
    if (titleBackground == null) {
      titleBackground = new Sprite("sp.png");
    }
    titleBackground.draw(graphics, 0, 0);
    // The same offset is used for x and y. For example, a 120-pixel-wide title sits at (28, 28).
    final int offset = 176 - titleSprite.width >> 1;
    titleSprite.draw(graphics, offset, offset);
    if (demoMode != 0) {
      drawSale(graphics);
    }
    graphics.setClip(0, 0, 176, 220);
    drawButtons(graphics, 8);
  }
  
  private final void releaseTitleBackground() {
    titleBackground = null;
  }
  
  private final void loadLanguage() {
    GameScreen.langPath = "/lang.dat";
    loadLanguageFile(GameScreen.langPath);
    endLoading();
    openFirstScreen();
  }
  
  private final void loadLanguageFile(final String langPath) {
    Main.loadStrings(langPath);
    // String 0 must be "1" for the bitmap font to stay on. Otherwise the system font is used from
    // now on.
    if (BaseScreen.useBitmapFont && !Main.getString(0).equals("1")) {
      BaseScreen.useBitmapFont = false;
    }
    repaintNow();
    // wrappedLines is the text of the pause screen in state 4. A null font makes measureText use
    // the bitmap font's widths.
    wrappedLines = wrapText(Main.getString(27), 166, BaseScreen.useBitmapFont ? null : BaseScreen.mainFont);
    Main.onStringsLoaded();
  }
  
  /**
   * Bit 1 draws tipSprites[1] on one side. Bits 2, 8 and 4 draw on the other side, checked in that
   * order, and only the first one set is drawn. leftHandedLayout swaps the two sides.
   */
  public final void drawButtons(final Graphics graphics, final int flags) {
    final int rightX = 176 - GameScreen.tipSprites[0].width - 2;
    final int bottomY = 220 - GameScreen.tipSprites[0].height - 3;
    if ((flags & 0x1) != 0x0) {
      GameScreen.tipSprites[1].draw(graphics, GameScreen.leftHandedLayout ? 1 : rightX, bottomY);
    }
    if ((flags & 0x2) != 0x0) {
      GameScreen.tipSprites[0].draw(graphics, GameScreen.leftHandedLayout ? rightX : 1, bottomY);
      return;
    }
    if ((flags & 0x8) != 0x0) {
      GameScreen.tipSprites[4].draw(graphics, GameScreen.leftHandedLayout ? rightX : 1, bottomY);
      return;
    }
    if ((flags & 0x4) != 0x0) {
      GameScreen.tipSprites[2].draw(graphics, GameScreen.leftHandedLayout ? rightX : 1, bottomY);
    }
  }
  
  public final void openUpsell() {
    if (demoMode != 0) {
      Main.changeScreen(7, true);
    }
  }
  
  /**
   * Returns the property trimmed, or null when it is not defined.
   */
  public static final String readAppProperty(final String s) {
    final String appProperty = GameScreen.midlet.getAppProperty(s);
    if (appProperty != null) {
      return appProperty.trim();
    }
    return null;
  }
  
  public static final void drawSale(final Graphics graphics) {
    graphics.setColor(16777215);
    // Style 2 uses the bitmap font when it is on. The text is centred on x 88 with its baseline at
    // 218.
    drawTextStyled(graphics, BaseScreen.mainFont, Main.getString(37),
                   2, 88, 218, Graphics.HCENTER | Graphics.BASELINE);
  }
  
  /**
   * Drops the world, restarts timer 3 with 5, and hands control to Main's screen 0.
   */
  public final void closeGame() {
    currentGame = null;
    BaseScreen.startTimer(3, 5);
    Main.changeScreen(0, true);
  }
  
  public final void commandAction(final Command command, final Displayable displayable) {
  }
  
  /**
   * Style 0 draws with the given system font, with no shadow and never with the bitmap font.
   */
  public static final int drawTextAt(final Graphics graphics, final Font font, final String s, final int x, final int y,
                                     final int anchor) {
    return drawTextStyled(graphics, font, s, 0, x, y, anchor);
  }
  
  /**
   * Wrapping always uses width 166 and mainFont, or the bitmap font, whatever font is passed. Each
   * line advances y by mainFont's height plus 2.
   */
  public static final void drawWrappedText(final Graphics graphics, final Font font, final String s,
                                           final int style, final int x, int y, final int anchor) {
    final String[] lines = wrapText(s, 166, BaseScreen.useBitmapFont ? null : BaseScreen.mainFont);
    final int length = lines.length;
    for (int i = 0; i < length; ++i) {
      drawTextStyled(graphics, font, lines[i], style, x, y, anchor);
      y += BaseScreen.mainFont.getHeight() + 2;
    }
  }
  
  // style 1 and 3 draw a shadow; with the bitmap font, styles 2 and 3 use it instead
  public static final int drawTextStyled(Graphics graphics, final Font font, final String s, final int style, final int x, final int y, final int anchor) {
    if (BaseScreen.useBitmapFont && (style == 2 || style == 3)) {
      GameWorld.drawBitmapText(graphics, s, x, y, anchor);
      return Main.bitmapFontHeight;
    }
    graphics.setFont(font);
    final int baselinePosition = font.getBaselinePosition();
    int dx = 0;
    int dy = 0;
    // The anchor bits are those of Graphics. Offsets are applied by hand and drawing uses TOP |
    // LEFT, so vertical centring uses half the baseline position.
    if ((anchor & Graphics.HCENTER) != 0) {
      // For example, a 40-pixel-wide string with HCENTER gets dx = -20 and is drawn from x - 20.
      dx = -(font.stringWidth(s) >> 1);
    }
    else if ((anchor & Graphics.RIGHT) != 0) {
      dx = -font.stringWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      dy = -(baselinePosition >> 1);
    }
    else if ((anchor & Graphics.BASELINE) != 0) {
      dy = -baselinePosition;
    }
    if (style == 1 || style == 3) {
      final int color = graphics.getColor();
      graphics.setColor(0);
      graphics.drawString(s, x + 1 + dx, y + 1 + dy, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(color);
    }
    graphics.drawString(s, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    // paint's pause screen uses the returned baseline position as the line advance.
    return font.getBaselinePosition();
  }
  
  /**
   * Splits s into lines no wider than maxWidth. The outer loop builds one line from lineStart. The
   * inner loop extends pos one break point at a time, and stops early at a newline or when the
   * trimmed text gets too wide. s must be non-empty, because findWrapPoint reads s.charAt(pos)
   * before any length check.
   */
  public static final String[] wrapText(final String s, final int maxWidth, final Font font) {
    final Vector vector = new Vector();
    int lineStart = 0;
    final int length = s.length();
    String line = null;
    int pos;
    do {
      pos = lineStart;
      final int newline = s.indexOf('\n', pos);
      do {
        final int prevPos = pos;
        final String prevLine = line;
        pos = findWrapPoint(s, pos);
        // Never reach past the next newline, so explicit line breaks are kept.
        if (newline > -1 && newline < pos) {
          pos = newline;
        }
        line = s.substring(lineStart, pos).trim();
        // When the text is too wide after adding a word, the previous break point is used. For
        // example, if "ab" fits but "ab cd" does not, pos goes from 3 back to 3, the line is "ab",
        // and the next line starts with "cd".
        if (measureText(font, line) > maxWidth) {
          if (prevPos == lineStart) {
            // a single word is too wide: cut it to the longest prefix that fits
            for (int j = line.length() - 1; j > 0; --j) {
              final String prefix = line.substring(0, j);
              if (measureText(font, prefix) <= maxWidth) {
                pos = prevPos + j;
                line = prefix;
                break;
              }
            }
            break;
          }
          pos = prevPos;
          line = prevLine;
          break;
        }
        // The newline character is skipped, so it does not start the next line.
        if (pos == newline) {
          ++pos;
          break;
        }
      } while (pos < length);
      vector.addElement(line);
      lineStart = pos;
    }
    while (pos < length);
    final String[] array = new String[vector.size()];
    vector.copyInto(array);
    return array;
  }
  
  /**
   * A null font means the bitmap font, measured on the upper-cased string.
   */
  public static final int measureText(final Font font, final String s) {
    if (font == null) {
      return Main.bitmapTextWidth(s.toUpperCase());
    }
    return font.stringWidth(s);
  }
  
  /**
   * Returns the index just past the next break point after pos. A wide character at pos breaks
   * right after itself. Otherwise the break point is one past the next space, or the end of the
   * string. Any wide character met earlier cuts it short, so the break falls before that
   * character.
   */
  private static final int findWrapPoint(final String s, int pos) {
    if (isWideChar(s.charAt(pos))) {
      return pos + 1;
    }
    int space = 0;
    // pos only advances while the space found is at index 0.
    for (; (space = s.indexOf(' ', pos)) == 0; ++pos) {}
    int end;
    if (space == -1) {
      end = s.length();
    }
    else {
      end = space + 1;
    }
    // Starts at pos+1 so the first character is always kept, even if a later wide character ends
    // the run.
    for (int i = pos + 1; i < end; ++i) {
      if (isWideChar(s.charAt(i))) {
        return i;
      }
    }
    return end;
  }
  
  // characters that may be wrapped individually (CJK ranges and fullwidth forms)
  private static final boolean isWideChar(final int ch) {
    // The three ranges in decimal are 11904–44031, 63744–64255 and 65280–65503.
    if (ch >= 11904 && ch < 44032) {
      return true;
    }
    if (ch >= 63744 && ch < 64256) {
      return true;
    }
    if (ch >= 65280 && ch < 65504) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns 0 for bound 0. Otherwise the remainder keeps the sign of nextInt, so the result lies
   * strictly between -bound and bound.
   */
  public static final int randomBelow(final int bound) {
    if (bound == 0) {
      return 0;
    }
    return GameScreen.random.nextInt() % bound;
  }
  
  public static final int randomMagnitude(final int bound) {
    // The result is from 0 to bound-1. A bound of 0 throws ArithmeticException.
    return Math.abs(GameScreen.random.nextInt() % bound);
  }
  
  public static final boolean isKeyHeld(final int mask) {
    if ((GameScreen.pressedKeys & mask) != 0x0) {
      return true;
    }
    return false;
  }
  
  /**
   * A match clears every just-pressed bit, not only those in mask. After one successful consume,
   * later calls in the same frame return false.
   */
  public static synchronized final boolean consumeKeyPress(final int mask) {
    if ((GameScreen.justPressedKeys & mask) != 0x0) {
      GameScreen.justPressedKeys = 0;
      return true;
    }
    return false;
  }
  
  /**
   * Reports and clears any press not yet consumed.
   */
  public static synchronized final boolean consumeAnyPress() {
    if (GameScreen.justPressedKeys != 0) {
      GameScreen.justPressedKeys = 0;
      return true;
    }
    return false;
  }
  
  public static synchronized final void clearKeys() {
    GameScreen.justPressedKeys = 0;
    GameScreen.pressedKeys = 0;
  }
  
  public static synchronized final void clearJustPressed() {
    GameScreen.justPressedKeys = 0;
  }
  
  public final void keyPressed(final int keyCode) {
    try {
      final int key = mapKey(keyCode);
      // pressedKeys holds keys until keyReleased, and justPressedKeys holds presses until consumed
      // or cleared. lastKey feeds the cheat sequence. If mapKey throws, the key is ignored. The
      // lock is the class's, which the game thread's consume and clear calls hold too.
      synchronized (GameScreen.class) {
        GameScreen.pressedKeys |= key;
        GameScreen.justPressedKeys |= key;
        GameScreen.lastKey = key;
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Removes only the given bits from both masks and leaves other keys alone.
   */
  public static synchronized final void clearKeyBits(final int mask) {
    GameScreen.pressedKeys &= ~mask;
    GameScreen.justPressedKeys &= ~mask;
  }
  
  public final void keyReleased(final int keyCode) {
    // Only the held mask is cleared. A key pressed and released between two frames still shows in
    // justPressedKeys until it is consumed.
    try {
      synchronized (GameScreen.class) {
        GameScreen.pressedKeys &= ~mapKey(keyCode);
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Runs one game step on the game thread. Any exception ends the step silently, and frameCount is
   * then not incremented.
   */
  private final void updateFrame() {
    try {
      // beginLoading sets skipPause, which blocks this pause check for exactly one frame. It is
      // reset straight after.
      if (pendingPause && !GameScreen.skipPause) {
        pauseGame();
      }
      GameScreen.skipPause = false;
      // During a timed wait, input is dropped every frame. Once resumeAt passes, the retry flag
      // and the deadline are cleared and loading ends.
      if (GameScreen.loading && resumeAt != -1L) {
        if (System.currentTimeMillis() >= resumeAt) {
          retryPending = false;
          resumeAt = -1L;
          endLoading();
        }
        clearKeys();
      }
      // Cheat handling only runs in states 6 and 10.
      if (GameScreen.screenState == 6 || GameScreen.screenState == 10) {
        if (GameScreen.cheatMenuOpen) {
          if (currentGame != null) {
            boolean timeChanged = false;
            // Because consumeKeyPress clears all pending presses, at most one of the cheat keys
            // below acts per frame.
            if (consumeKeyPress(1)) {
              // 86,400,000 ms is 24 hours and 3,600,000 ms is one hour. The game time moves
              // forward and timeChanged is set for GameWorld.
              currentGame.gameTime += 86400000;
              timeChanged = true;
            }
            else if (consumeKeyPress(4)) {
              currentGame.gameTime += 3600000;
              timeChanged = true;
            }
            if (timeChanged) {
              currentGame.timeChanged = true;
            }
            if (consumeKeyPress(512)) {
              currentGame.triggerEvent(57, 300, false, 0);
            }
          }
          if (consumeKeyPress(32768)) {
            GameScreen.cheatQuestDone = !GameScreen.cheatQuestDone;
          }
          if (consumeKeyPress(2048)) {
            GameScreen.cheatChooseCharacter = !GameScreen.cheatChooseCharacter;
          }
          if (consumeKeyPress(256)) {
            GameScreen.cheatFastWalk = !GameScreen.cheatFastWalk;
          }
          if (consumeKeyPress(16384)) {
            GameScreen.cheatMenuOpen = false;
          }
        }
        else if (GameScreen.lastKey != -1) {
          // Each new key must match the next entry. Completing all 8 opens the menu and clears the
          // keys. A mismatching key resets the index and is not tested against the first entry.
          if (GameScreen.lastKey == GameScreen.cheatCode[GameScreen.cheatIndex]) {
            if (++GameScreen.cheatIndex >= GameScreen.cheatCode.length) {
              GameScreen.cheatMenuOpen = true;
              GameScreen.cheatIndex = 0;
              clearKeys();
            }
          }
          else {
            GameScreen.cheatIndex = 0;
          }
          GameScreen.lastKey = -1;
        }
      }
      switch (GameScreen.screenState) {
      case 0: {
        loadAssets();
        break;
      }
      case 5: {
        updateSplash();
        break;
      }
      case 2: {
        updateTitle();
        break;
      }
      case 10: {
        currentGame.update();
        break;
      }
      case 4: {
        // Any press leaves the pause screen for the saved state. Timer 3 is restarted only when
        // savedTimer is not -1.
        if (consumeAnyPress()) {
          GameScreen.screenState = GameScreen.previousState;
          if (GameScreen.savedTimer != -1) {
            BaseScreen.startTimer(3, GameScreen.savedTimer);
          }
        }
        break;
      }
      case 6: {
        Main.updateScreen();
        break;
      }
      }
      ++GameScreen.frameCount;
    }
    catch (Exception ex) {}
  }
  
  /**
   * While loading, shows "..." until the strings exist, then one of strings 25, 26 or 24 depending
   * on the error and retry flags. Otherwise it draws the current state, or the cheat menu when
   * that is open. Exceptions during drawing are ignored.
   */
  public final void paint(final Graphics graphics) {
    if (GameScreen.loading) {
      fillBackground(graphics, 0);
      graphics.setColor(16777215);
      if (Main.strings == null) {
        drawTextAt(graphics, BaseScreen.mainFont, "...",
                   88, 110, Graphics.HCENTER | Graphics.VCENTER);
      }
      else if (this.errorPending) {
        drawWrappedText(graphics, BaseScreen.mainFont, Main.getString(25),
                        2, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      }
      else if (this.retryPending) {
        drawWrappedText(graphics, BaseScreen.mainFont, Main.getString(26),
                        2, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
        drawWrappedText(graphics, BaseScreen.mainFont, Main.getString(24),
                        2, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      }
      return;
    }
    if (!GameScreen.cheatMenuOpen) {
      try {
        switch (GameScreen.screenState) {
        case 5: {
          drawSplash(graphics);
          break;
        }
        case 2: {
          drawTitle(graphics);
          break;
        }
        case 10: {
          currentGame.draw(graphics);
          break;
        }
        case 4: {
          fillBackground(graphics, 0);
          graphics.setColor(16777215);
          // Centres the block vertically. For example, with 3 lines and a font height of 14, the
          // first line starts at (220 - 45) >> 1 = 87.
          int y = 220 - GameScreen.wrappedLines.length * ((BaseScreen.useBitmapFont ? Main.bitmapFontHeight : BaseScreen.mainFontHeight) + 1) >> 1;
          for (int i = 0; i < GameScreen.wrappedLines.length; ++i) {
            // Each line advances by the baseline position that drawTextStyled returns, plus 1.
            y += drawTextStyled(graphics, BaseScreen.mainFont, GameScreen.wrappedLines[i], 3, 88, y, Graphics.HCENTER | Graphics.TOP) + 1;
          }
          break;
        }
        case 6: {
          Main.paintScreen(graphics);
          break;
        }
        }
        return;
      }
      catch (Exception ex) {
        return;
      }
    }
    fillBackground(graphics, 0);
    graphics.setColor(16777215);
    int y = 1;
    final boolean[] flags = {GameScreen.cheatChooseCharacter, GameScreen.cheatFastWalk, GameScreen.cheatQuestDone};
    for (int i = 0; i < GameScreen.cheatLabels.length; ++i) {
      // Labels 1 to 3 show a flag value. Labels after index 3 are drawn only while a game
      // exists, matching the cheats that need one.
      drawTextStyled(graphics, BaseScreen.secondaryFont, GameScreen.cheatLabels[i] + ((i > 0 && i < 4) ? ("" + flags[i - 1]) : ""), 0, 1, y, Graphics.TOP | Graphics.LEFT);
      // Rows are spaced by mainFont's height plus 3, even though the text uses secondaryFont.
      y += BaseScreen.mainFontHeight + 3;
      if (i >= 3) {
        if (currentGame == null) {
          break;
        }
      }
    }
  }
  
  /**
   * Repaints at once so the loading screen shows before the blocking work that follows. skipPause
   * stops the next frame from pausing.
   */
  public static final void beginLoading() {
    GameScreen.loading = true;
    GameScreen.skipPause = true;
    repaintNow();
  }
  
  public static final void endLoading() {
    GameScreen.loading = false;
  }
  
  /**
   * serviceRepaints blocks until the pending paint has finished.
   */
  private static final void repaintNow() {
    GameScreen.instance.repaint();
    GameScreen.instance.serviceRepaints();
  }
  
  public static final void logMessage(final String s) {
    System.out.println(s);
  }
  
  /**
   * Sets running and state 0, then loops until stopThread clears running. A frozen canvas skips
   * updating and painting but keeps sleeping. Exceptions end only the current iteration.
   */
  public final void run() {
    GameScreen.running = true;
    GameScreen.screenState = 0;
    while (GameScreen.running) {
      final long currentTimeMillis = System.currentTimeMillis();
      try {
        if (GameScreen.pauseRequested) {
          pauseGame();
        }
        if (!GameScreen.frozen) {
          updateFrame();
          repaintNow();
        }
        final long elapsed = System.currentTimeMillis() - currentTimeMillis;
        // This aims at about 40 ms per frame. For example, 12 ms of work leads to a 28 ms sleep,
        // and a slow frame of 35 ms or more still sleeps 5 ms.
        if (elapsed < 35L) {
          Thread.sleep(40L - elapsed);
        }
        else {
          Thread.sleep(5L);
        }
      }
      catch (Exception ex) {}
    }
    // After the loop ends, sound is reset and the MIDlet destroys itself.
    resetSound(1);
    GameScreen.midlet.destroyApp(true);
    GameScreen.midlet.notifyDestroyed();
  }
  
  /**
   * Does nothing beyond clearing presses when already paused. It switches to state 4 only after
   * the strings exist, because the pause screen draws wrappedLines, which are built from them.
   */
  private final void pauseGame() {
    GameScreen.pauseRequested = false;
    clearJustPressed();
    if (GameScreen.screenState != 4) {
      resetSound(1);
      if (Main.strings != null) {
        clearKeys();
        GameScreen.previousState = GameScreen.screenState;
        GameScreen.screenState = 4;
      }
    }
  }
  
  /**
   * The loop in run() stops after its current iteration, and then the app shuts down.
   */
  public final void stopThread() {
    GameScreen.running = false;
  }
  
  // fixed-point arithmetic with 8 fractional bits
  public static final int mulFixed(final long a, final long b) {
    return (int)(a * b >> 8);
  }
  
  public static final int divFixed(final long a, final long b) {
    final long result;
    // This holds only for b from 0 to 255. In that case a is returned unchanged instead of
    // dividing. For example, divFixed(768, 512) = 196608 / 512 = 384, which is 3.0 / 2.0 = 1.5.
    if (b >> 8 == 0L) {
      result = a;
    }
    else {
      result = (a << 8) / b;
    }
    return (int)result;
  }
  
  /**
   * Clamps value to the range -max to max. For example, (-500, 300) gives -300.
   */
  public static final int clampSigned(final int value, final int max) {
    if (value < 0) {
      return Math.max(value, -max);
    }
    if (value > 0) {
      return Math.min(value, max);
    }
    return value;
  }
  
  /**
   * Runs eight Newton steps from the start (value + 1.0) / 2, all in 8-bit fixed point. For
   * example, value 1024 (4.0) starts at 640, goes to 524 after one step, and approaches 512 (2.0).
   */
  public static final long sqrtFixed(final long value) {
    long guess = value + 256L >> 1;
    for (int i = 0; i < 8; ++i) {
      guess = guess + divFixed(value, guess) >> 1;
    }
    return guess;
  }
  
  /**
   * Returns the squared distance in fixed point. No square root is taken.
   */
  public static final int distanceFixed(final long x1, final long y1, final long x2, final long y2) {
    return mulFixed(x2 - x1, x2 - x1) + mulFixed(y2 - y1, y2 - y1);
  }
  
  /**
   * Mirrors the angle: 0 becomes 90, 90 becomes 0 and 270 becomes 180.
   */
  public static final int reflectAngle(final int x1, final int y1, final int x2, final int y2) {
    return (450 - angleBetween(x1, y1, x2, y2)) % 360;
  }
  
  /**
   * Fills the table with an incremental rotation recurrence that starts from cos = 1024*57 and sin
   * = 0. Each step subtracts the scaled sine from cos and adds the scaled cos to sin, so entry 0
   * is 0.
   */
  private final void buildSinTable() {
    GameScreen.sinTable = new short[360];
    int cos = 1024 * 57;
    int sin = 0;
    for (int deg = 0; deg < 360; ++deg) {
      final int value = sin / 57;
      GameScreen.sinTable[deg] = (short)value;
      cos -= value;
      sin += cos / 57;
    }
  }
  
  /**
   * Adds 360 once to a negative angle before taking the modulo, then returns the table entry
   * shifted right by 2. For example, -90 reads entry 270.
   */
  public static final int sinFixed(int angle) {
    if (angle < 0) {
      angle += 360;
    }
    angle %= 360;
    return GameScreen.sinTable[angle] >> 2;
  }
  
  public static final int cosFixed(int angle) {
    if (angle < 0) {
      angle += 360;
    }
    // Cosine reads the sine table 90 entries further on. For example, cosFixed(0) returns
    // sinTable[90] >> 2.
    angle = (angle + 90) % 360;
    return GameScreen.sinTable[angle] >> 2;
  }
  
  /**
   * Uses the deltas from point 2 to point 1 and returns degrees. Straight vertical and horizontal
   * cases return 0, 180, 270 or 90 directly. Other cases add an atanTable entry to a quadrant base
   * of 0, 90, 180 or 270.
   */
  public static final int angleBetween(final int x1, final int y1, final int x2, final int y2) {
    boolean positiveX = true;
    boolean positiveY = true;
    final int dx = x1 - x2;
    final int dy = y1 - y2;
    if (dy < 0) {
      positiveY = false;
    }
    if (dx < 0) {
      positiveX = false;
    }
    if (dx == 0) {
      if (dy >= 0) {
        return 0;
      }
      return 180;
    }
    if (dy == 0) {
      if (dx >= 0) {
        return 270;
      }
      return 90;
    }
    final int absX = Math.abs(dx);
    final int absY = Math.abs(dy);
    final int sum = absX + absY;
    // Integer tenths of the Manhattan length. For example, dx = -3 and dy = 1 give sum 4, ratioX 7
    // and ratioY 2, which is the first quadrant case and reads atanTable[72].
    final int ratioX = absX * 10 / sum;
    final int ratioY = absY * 10 / sum;
    if (!positiveX && positiveY) {
      return GameScreen.atanTable[ratioX * 10 + ratioY];
    }
    if (!positiveX && !positiveY) {
      return 90 + GameScreen.atanTable[ratioY * 10 + ratioX];
    }
    if (positiveX && !positiveY) {
      return 180 + GameScreen.atanTable[ratioX * 10 + ratioY];
    }
    if (positiveX && positiveY) {
      return 270 + GameScreen.atanTable[ratioY * 10 + ratioX];
    }
    return -1;
  }
  
  /**
   * Maps any angle into 0 to 359. For example, -30 becomes 330 and 725 becomes 5.
   */
  public static final int normalizeAngle(int angle) {
    if (angle < 0) {
      while (angle < 0) {
        angle += 360;
      }
    }
    else if (angle > 359) {
      angle %= 360;
    }
    return angle;
  }
  
  /**
   * Returns a new array holding the first array followed by the second.
   */
  public static final short[] concatShorts(final short[] array, final short[] array2) {
    final short[] result = new short[array.length + array2.length];
    System.arraycopy(array, 0, result, 0, array.length);
    for (int i = 0; i < array2.length; ++i) {
      result[array.length + i] = array2[i];
    }
    return result;
  }
  
  /**
   * Removes the inclusive range from to to. For example, with length 6, from 1 and to 2, the head
   * holds 1 element, the tail holds the 3 elements from index 3, and the result has length 4.
   */
  public static final short[] removeShortRange(final short[] array, final int from, final int to) {
    final short[] head = new short[from];
    System.arraycopy(array, 0, head, 0, head.length);
    final short[] tail = new short[Math.max(0, array.length - to - 1)];
    System.arraycopy(array, to + 1, tail, 0, tail.length);
    final short[] result = new short[array.length - (to - from) - 1];
    System.arraycopy(head, 0, result, 0, head.length);
    System.arraycopy(tail, 0, result, head.length, tail.length);
    return result;
  }
  
  /**
   * The range is half-open: from is included and to is excluded.
   */
  public static final short[] copyShortRange(final short[] array, final int from, final int to) {
    final short[] result = new short[to - from];
    System.arraycopy(array, from, result, 0, result.length);
    return result;
  }
  
  public static final boolean containsShort(final int value, final short[] array) {
    for (int j = 0; j < array.length; ++j) {
      if (value == array[j]) {
        return true;
      }
    }
    return false;
  }
  
  public static final boolean containsByte(final int value, final byte[] array) {
    for (int j = 0; j < array.length; ++j) {
      if (value == array[j]) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the first matching index, or -1.
   */
  public static final int indexOfByte(final int value, final byte[] array) {
    for (int j = 0; j < array.length; ++j) {
      if (value == array[j]) {
        return j;
      }
    }
    return -1;
  }
  
  /**
   * The array holds key and value pairs in turn. The value after the first matching key is
   * returned, or -1 when no key matches.
   */
  public static final int lookupByteValue(final byte[] array, final int key) {
    for (int i = 0; i < array.length; i += 2) {
      if (key == array[i]) {
        return array[i + 1];
      }
    }
    return -1;
  }
  
  public static final int lookupCharValue(final char[] array, final int key) {
    for (int i = 0; i < array.length; i += 2) {
      if (key == array[i]) {
        return array[i + 1];
      }
    }
    return -1;
  }
  
  /**
   * The reverse lookup: matches on the value slot and returns the key before it, or -1.
   */
  public static final int lookupByteKey(final byte[] array, final int value) {
    for (int i = 0; i < array.length; i += 2) {
      if (value == array[i + 1]) {
        return array[i];
      }
    }
    return -1;
  }
  
  /**
   * Uses the cached heights for the two known fonts. Any other font returns 0.
   */
  public static final int fontHeightFor(final Font font, final int style) {
    if (BaseScreen.useBitmapFont && (style == 2 || style == 3)) {
      return Main.bitmapFontHeight;
    }
    if (font == BaseScreen.mainFont) {
      return BaseScreen.mainFontHeight;
    }
    if (font == BaseScreen.secondaryFont) {
      return BaseScreen.secondaryFontHeight;
    }
    return 0;
  }
  
  public static final int scaleUp(final int value) {
    // scaleFactors[1] is 100, so this early return applies and the value comes back unchanged.
    if (GameScreen.scaleFactors[1] == 100) {
      return value;
    }
    return GameScreen.scaleFactors[1] * value / 100;
  }
  
  public static final int scaleDown(final int value) {
    // Uses the same factor as scaleUp, dividing instead of multiplying, so it also returns the
    // value unchanged here.
    if (GameScreen.scaleFactors[1] == 100) {
      return value;
    }
    return 100 * value / GameScreen.scaleFactors[1];
  }
}
