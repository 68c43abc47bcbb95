/*
 * Checks GameScreen's helpers and key handling, Main's pack, string and bitmap font readers, and
 * the soft key mapping, with the game started and left on the main menu. The number helpers work
 * in fixed point with 256 as 1.0, as the asserted values show. Tests that change shared flags set
 * them back in finally blocks, so other tests still see the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// GameScreen's public calls and the rules the game rests on, with the game waiting in the main menu.
public class RulesTest extends Phone {
  static Font font;

  @BeforeClass
  public static void startGame() {
    start();
    font = BaseScreen.mainFont;
    // on through the splash, which builds the sine table, to the main menu
    press(-6);
    press(-6);
    press(-6);
  }

  @Test
  public void publicCallsAsTheGameUsesThem() {
    assertEquals(BaseScreen.secondaryFontHeight, GameScreen.fontHeightFor(BaseScreen.secondaryFont, 0));
    // 2.0 times 1.5 is 3.0: 512 * 384 in fixed point gives 768.
    assertEquals(768, GameScreen.mulFixed(512, 384));
    // sin 90° and cos -360° are both 1.0, that is 256.
    assertEquals(256, GameScreen.sinFixed(90));
    assertEquals(256, GameScreen.cosFixed(-360));
    assertEquals(0, GameScreen.reflectAngle(0, 0, 5, 0));
    // -370° comes back into 0 to 359 as 350°.
    assertEquals(350, GameScreen.normalizeAngle(-370));
    assertEquals(-256, GameScreen.clampSigned(-300, 256));
    // Points 1.0 apart on each axis give 512, the sum of the two offsets.
    assertEquals(512, GameScreen.distanceFixed(256, 0, 0, 256));
    assertArrayEquals(new short[] {1, 2, 3}, GameScreen.concatShorts(new short[] {1}, new short[] {2, 3}));
    assertTrue(Math.abs(GameScreen.randomBelow(5)) < 5);
    assertEquals(50, GameScreen.scaleUp(50));
    // KEY_STAR maps to bit 8192, which stays held until the release.
    GameScreen.instance.keyPressed(Canvas.KEY_STAR);
    assertTrue(GameScreen.isKeyHeld(8192));
    GameScreen.instance.keyReleased(Canvas.KEY_STAR);
    assertFalse(GameScreen.isKeyHeld(8192));
  }

  @Test
  public void wrapTextBreaksAtWidthNewlinesLongWordsAndCjk() {
    // The width fits "aaa bbb" exactly, so the third word starts a new line.
    final int width = font.stringWidth("aaa bbb");
    assertEquals(Arrays.asList("aaa bbb", "ccc"), Arrays.asList(GameScreen.wrapText("aaa bbb ccc", width, font)));
    // Each newline ends a line, so two in a row give an empty line.
    assertEquals(Arrays.asList("ab", "", "cd"), Arrays.asList(GameScreen.wrapText("ab\n\ncd", 166, font)));
    // A word wider than the line is cut at the width, and joining the pieces gives back every
    // character.
    final String[] cut = GameScreen.wrapText("abcdefghijklmnop", font.stringWidth("abcde"), font);
    assertEquals("abcde", cut[0]);
    assertEquals("abcdefghijklmnop", String.join("", cut));
    // CJK text may break between any two characters; the width of two plus one pixel fits two per
    // line.
    final String[] cjk = GameScreen.wrapText("日本語日本語", font.stringWidth("日本") + 1, font);
    assertEquals(Arrays.asList("日本", "語日", "本語"), Arrays.asList(cjk));
  }

  @Test
  public void drawTextStyledAnchorsAndShadow() {
    final Screen screen = new Screen();
    screen.setColor(0x123456);
    final int width = font.stringWidth("Hi");
    final int base = font.getBaselinePosition();
    // Style 1 draws a shadow one pixel right and down in colour 0, then the text in the current
    // colour. Anchor 1 | 2 centres on the point using the baseline position as the height, which
    // is also what the call returns.
    assertEquals(base, GameScreen.drawTextStyled(screen, font, "Hi", 1, 50, 60, 1 | 2));
    assertArrayEquals(new int[] {51 - (width >> 1), 61 - (base >> 1), 0}, screen.places.get(0));
    assertArrayEquals(new int[] {50 - (width >> 1), 60 - (base >> 1), 0x123456}, screen.places.get(1));
    // Style 0 draws once; anchor 8 | 64 puts the right end at x and the baseline at y.
    GameScreen.drawTextStyled(screen, font, "Hi", 0, 50, 60, 8 | 64);
    assertArrayEquals(new int[] {50 - width, 60 - base, 0x123456}, screen.places.get(2));
    assertEquals(3, screen.texts.size());
  }

  @Test
  public void angleBetweenInEachQuadrantAndOnTheAxes() {
    // Angles run clockwise from straight up (negative y) in whole degrees: (10, -1) gives 84° and
    // (10, 1) gives 96°. Equal points give 0.
    assertEquals(0, GameScreen.angleBetween(0, 0, 0, 0));
    assertEquals(0, GameScreen.angleBetween(0, 0, 0, -5));
    assertEquals(90, GameScreen.angleBetween(0, 0, 5, 0));
    assertEquals(180, GameScreen.angleBetween(0, 0, 0, 5));
    assertEquals(270, GameScreen.angleBetween(0, 0, -5, 0));
    assertEquals(84, GameScreen.angleBetween(0, 0, 10, -1));
    assertEquals(90 + 6, GameScreen.angleBetween(0, 0, 10, 1));
    assertEquals(180 + 6, GameScreen.angleBetween(0, 0, -1, 10));
    assertEquals(270 + 84, GameScreen.angleBetween(0, 0, -1, -10));
  }

  @Test
  public void divFixedAndSqrtFixed() {
    // 3.0 / 2.0 = 1.5, which is 384.
    assertEquals(384, GameScreen.divFixed(768, 512));
    assertEquals(-512, GameScreen.divFixed(256, -128));
    // a divisor below 1.0 leaves the dividend as it is
    assertEquals(768, GameScreen.divFixed(768, 255));
    assertEquals(768, GameScreen.divFixed(768, 0));
    // The root of 4.0 (1024) is 2.0 (512), and the root of 100.0 (25600) is 10.0 (2560).
    assertEquals(512, GameScreen.sqrtFixed(1024));
    assertEquals(2560, GameScreen.sqrtFixed(25600));
    assertEquals(0, GameScreen.sqrtFixed(0));
  }

  @Test
  public void shortRangesKeepTheirBounds() {
    final short[] array = {0, 1, 2, 3, 4};
    // The range to remove includes both ends: (1, 2) drops the elements at 1 and 2.
    assertArrayEquals(new short[] {0, 3, 4}, GameScreen.removeShortRange(array, 1, 2));
    assertArrayEquals(new short[] {1, 2, 3, 4}, GameScreen.removeShortRange(array, 0, 0));
    assertArrayEquals(new short[] {0, 1, 2}, GameScreen.removeShortRange(array, 3, 4));
    // copyShortRange includes start and excludes end, so equal bounds give an empty array.
    assertArrayEquals(array, GameScreen.copyShortRange(array, 0, 5));
    assertArrayEquals(new short[] {2}, GameScreen.copyShortRange(array, 2, 3));
    assertEquals(0, GameScreen.copyShortRange(array, 4, 4).length);
  }

  @Test
  public void byteAndCharLookups() {
    // Entries are key then value pairs, and lookups match only at their own position: 10 is not
    // found as a key, and 2 is not found as a value.
    final byte[] pairs = {1, 10, 2, 20, 3, -1};
    assertEquals(20, GameScreen.lookupByteValue(pairs, 2));
    assertEquals(-1, GameScreen.lookupByteValue(pairs, 10));
    assertEquals(2, GameScreen.lookupByteKey(pairs, 20));
    assertEquals(-1, GameScreen.lookupByteKey(pairs, 2));
    assertEquals(30, GameScreen.lookupCharValue(new char[] {'a', 30, 'b', 40}, 'a'));
    assertEquals(-1, GameScreen.lookupCharValue(new char[] {'a', 30}, 30));
    // indexOfByte checks every position, keys and values alike, and finds 20 at index 3.
    assertEquals(3, GameScreen.indexOfByte(20, pairs));
    assertEquals(-1, GameScreen.indexOfByte(7, pairs));
    assertTrue(GameScreen.containsByte(-1, pairs));
    assertFalse(GameScreen.containsShort(5, new short[] {4, 6}));
  }

  @Test
  public void keyPressesAreConsumedOnceAndABrokenCheatStartsOver() {
    GameScreen.instance.keyPressed(Canvas.KEY_NUM1);
    GameScreen.instance.keyPressed(Canvas.KEY_NUM3);
    // 1024 is key 7, which was never pressed.
    assertFalse(GameScreen.consumeKeyPress(1024));
    // one press consumed drops the others too
    assertTrue(GameScreen.consumeKeyPress(256));
    assertFalse(GameScreen.consumeKeyPress(512));
    // Consuming one press drops the other pending presses but leaves their keys held.
    assertTrue(GameScreen.isKeyHeld(512));
    GameScreen.clearKeyBits(512 | 256);
    assertFalse(GameScreen.isKeyHeld(512 | 256));
    GameScreen.instance.keyPressed(Canvas.KEY_NUM7);
    // consumeAnyPress succeeds once for a pending press, then finds none left.
    assertTrue(GameScreen.consumeAnyPress());
    assertFalse(GameScreen.consumeAnyPress());
    GameScreen.clearKeys();
    for (final int key : new int[] {'#', '4', '6', '#', '4', '6', '4', '4', '6', '6', '#'}) {
      press(key);
    }
    // the second # broke the sequence without starting it again; the last one starts it anew
    assertFalse(GameScreen.cheatMenuOpen);
    assertEquals(1, GameScreen.cheatIndex);
  }

  @Test
  public void mapKeyAndTheSoftKeySwap() {
    final GameScreen game = GameScreen.instance;
    // Number keys, both soft keys and the emulator's arrow and fire codes -1 to -5 each map to one
    // key bit; the arrows and fire reach mapKey's second switch through getGameAction.
    final int[] codes = {'2', '8', '4', '6', '5', -7, -6, '1', '3', '7', '9', '*', '#', '0', -1, -2, -3, -4, -5};
    final int[] keys = {1, 2, 4, 8, 16, 32, 64, 256, 512, 1024, 2048, 8192, 16384, 32768, 1, 2, 4, 8, 16};
    for (int i = 0; i < codes.length; ++i) {
      assertEquals("key code " + codes[i], keys[i], game.mapKey(codes[i]));
    }
    // With the swap, -6 gives 32 and -7 gives 64; the finally restores the default for the other
    // tests.
    GameScreen.leftHandedLayout = true;
    try {
      assertEquals(32, game.mapKey(-6));
      assertEquals(64, game.mapKey(-7));
    }
    finally {
      GameScreen.leftHandedLayout = false;
    }
  }

  @Test
  public void mainReadsThePackAndTheStrings() {
    Main.openPack("/res_0.pak");
    final byte[] png = Main.readResource("br.png");
    // Byte 1 of any PNG file is 'P', showing that the entry holds the image's bytes.
    assertEquals('P', png[1]);
    assertEquals(96, new Sprite("br.png").width);
    // tips.png holds five tips side by side, and the last one is 24 by 10.
    final Sprite tip = new Sprite("tips.png").split(5)[4];
    assertEquals(24, tip.width);
    assertEquals(10, tip.height);
    // setLoaded(true) drops the pack's table, so readResource throws after it.
    Main.setLoaded(true);
    try {
      Main.readResource("br.png");
      fail();
    }
    catch (NullPointerException expected) {
    }
    final String[] strings = Main.strings;
    try {
      Main.loadStrings("/strings.dat");
      // The test strings file checks UTF-8 decoding, an empty line kept as "" and a last line.
      assertEquals(Arrays.asList("a", "Ää 日本", "", "z"), Arrays.asList(Main.strings));
    }
    finally {
      Main.strings = strings;
    }
  }

  @Test
  public void bitmapFontMeasuresAndDrawsUpperCase() {
    // A, B and 1 are 6 pixels wide and the space is 3.
    assertEquals(6 + 6 + 3 + 6, Main.bitmapTextWidth("AB 1"));
    // ~ has no glyph and adds no width.
    assertEquals(12, Main.bitmapTextWidth("A~B"));
    // A null font measures with the bitmap font, lower case read as upper.
    assertEquals(12, GameScreen.measureText(null, "ab"));
    final Screen screen = new Screen();
    GameScreen.fillBackground(screen, 0);
    // Anchor 1 | 64 puts the left edge at 88 - 12 / 2 = 82 and the top at 100 - 8 = 92.
    GameWorld.drawBitmapText(screen, "ab", 88, 100, 1 | 64);
    // "AB" is 12 pixels wide, centred on 88; its 8 rows end on the baseline at 100
    assertEquals(0xffffff, screen.pixel(82, 92));
    assertEquals(0xffffff, screen.pixel(93, 99));
    assertEquals(0, screen.pixel(81, 99));
    assertEquals(0, screen.pixel(94, 99));
    assertEquals(0, screen.pixel(88, 91));
    assertEquals(0, screen.pixel(88, 100));
    // With the bitmap font on, drawTextStyled returns the bitmap height 8, and fontHeightFor gives
    // 8 for index 3 but the main font's height for index 1.
    BaseScreen.useBitmapFont = true;
    try {
      assertEquals(8, GameScreen.drawTextStyled(screen, font, "x", 2, 0, 0, 20));
      assertEquals(8, GameScreen.fontHeightFor(font, 3));
      assertEquals(BaseScreen.mainFontHeight, GameScreen.fontHeightFor(font, 1));
    }
    finally {
      BaseScreen.useBitmapFont = false;
    }
  }
}
