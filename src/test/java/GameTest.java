/*
 * Plays one run of the game without a JAD in test-name order, each test depending on where the
 * last one left off: screen 9, the splash, the title, the main menu, a level and its menu, a
 * pause, the cheat menu, the loading overlay and then exit. The colours and pixels checked come
 * from the packed assets and the fixed 176 by 220 layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The game in the order a player meets it, in one run of the game without a JAD.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Phone {
  @BeforeClass
  public static void startGame() {
    start();
  }

  @Test
  public void test1_startLoadsTheAssetsAndShowsScreen9() {
    assertEquals("0", Main.getString(0));
    // BaseScreen starts with the bitmap font on, but by now the game has turned it off.
    assertFalse(BaseScreen.useBitmapFont);
    assertEquals(5, GameScreen.tipSprites.length);
    assertEquals(24, GameScreen.tipSprites[4].width);
    assertEquals(8, Main.bitmapFontHeight);
    assertEquals(Arrays.asList(Main.getString(27)), Arrays.asList(GameScreen.wrappedLines));
    final Screen screen = paint();
    // Each label appears twice, as drawTextStyled draws a shadow copy before the text.
    assertEquals(Arrays.asList("Exit", "Exit", "Start", "Start"), screen.texts);
    // the marker stands beside Start, the item that openScreen(9, 1) picks
    assertEquals(0xffd000, screen.pixel(88 + (BaseScreen.mainFont.stringWidth("Start") >> 1) + 6, screen.places.get(3)[1] + 6));
  }

  @Test
  public void test2_splashShowsTheBrandForTwoSecondsThenTheTitle() {
    // Without the swap, -6 is the select key (64) and picks Start.
    press(-6);
    assertEquals(5, GameScreen.screenState);
    final long shown = System.currentTimeMillis();
    final Screen screen = paint();
    assertEquals(0xc02020, screen.pixel(88, 110));
    assertEquals(0xc02020, screen.pixel(40, 86));
    assertEquals(0, screen.pixel(39, 110));
    waitFor(() -> GameScreen.screenState == 2);
    // The check allows 1500 ms rather than the full two seconds, leaving room for timer and sleep
    // slack.
    assertTrue(System.currentTimeMillis() - shown > 1500);
  }

  @Test
  public void test3_titleLeadsToTheMainMenu() {
    final Screen screen = paint();
    assertEquals(0x63bdff, screen.pixel(100, 150));
    assertEquals(0xff8000, screen.pixel(1, 1));
    assertEquals(0x804000, screen.pixel(20, 20));
    assertTrue(screen.texts.isEmpty());
    // Selecting on the title opens the main menu, state 6.
    press(-6);
    assertEquals(6, GameScreen.screenState);
    waitFor(() -> BaseScreen.timers[3] == 0);
    // No Buy item, since demoMode is 0 without a JAD.
    assertEquals(Arrays.asList("Play", "Play", "Exit", "Exit"), paint().texts);
  }

  @Test
  public void test4_playRunsTheWorldAndItsMenu() {
    // Fire on Play starts the level saved in the slot and moves to state 10.
    press(-5);
    assertEquals(10, GameScreen.screenState);
    assertFalse(GameScreen.loading);
    final long time = GameScreen.instance.currentGame.gameTime;
    sleep(200);
    // update adds a game minute each frame, so 200 ms is enough for the clock to grow.
    assertTrue(GameScreen.instance.currentGame.gameTime > time);
    // Level shows level + 1 and Day counts from 1, so a new game reads Level 1 and Day 1.
    assertTrue(paint().texts.containsAll(Arrays.asList("Level 1", "Day 1", "Shells 0")));
    // Key 64 makes GameWorld.update open the in-game menu, screen 8.
    press(-6);
    assertEquals(Arrays.asList("Resume", "Resume", "Quit", "Quit"), paint().texts);
    press(-5);
    assertEquals(10, GameScreen.screenState);
    press(-6);
    press(-2);
    // Down to Quit and select: currentGame is cleared and the main menu returns.
    press(-5);
    assertNull(GameScreen.instance.currentGame);
    assertEquals(6, GameScreen.screenState);
    assertEquals("Play", paint().texts.get(0));
  }

  @Test
  public void test5_pauseShowsItsTextUntilAKey() {
    press(-5);
    // pauseApp only raises a flag; the game loop moves to state 4 by itself, hence the wait.
    GameScreen.midlet.pauseApp();
    waitFor(() -> GameScreen.screenState == 4);
    assertTrue(paint().texts.contains(GameScreen.wrappedLines[0]));
    // Any key, here 7, ends the pause and returns to play.
    press('7');
    assertEquals(10, GameScreen.screenState);
  }

  @Test
  public void test6_cheatMenuTogglesFlagsAndMovesTheWorld() {
    // # 4 6 4 4 6 6 # is the cheat sequence that opens the cheat menu.
    for (final int key : new int[] {'#', '4', '6', '4', '4', '6', '6', '#'}) {
      press(key);
    }
    assertTrue(GameScreen.cheatMenuOpen);
    final GameWorld world = GameScreen.instance.currentGame;
    press('0');
    assertTrue(paint().texts.contains("0 quest complete true"));
    final long time = world.gameTime;
    // Key 2 moves the clock on by at least a day; update clears timeChanged on the next frame.
    press('2');
    assertTrue(world.gameTime - time >= 86400000L);
    assertFalse(world.timeChanged);
    press('3');
    // Two presses of 3 take the shells from 0 to 600.
    press('3');
    press('#');
    assertFalse(GameScreen.cheatMenuOpen);
    assertTrue(paint().texts.contains("Shells 600"));
  }

  @Test
  public void test7_loadingOverlayShowsItsString() {
    final GameScreen game = GameScreen.instance;
    // The overlay's string follows the flags: 24 while loading, 26 with a retry pending, and 25
    // with an error pending, which wins over the retry.
    GameScreen.loading = true;
    assertEquals(firstLine(24), paint().texts.get(0));
    game.retryPending = true;
    assertEquals(firstLine(26), paint().texts.get(0));
    game.errorPending = true;
    assertEquals(firstLine(25), paint().texts.get(0));
    game.errorPending = false;
    // A resumeAt of now lets the overlay end, and ending it clears retryPending too.
    game.resumeAt = System.currentTimeMillis();
    waitFor(() -> !GameScreen.loading);
    assertFalse(game.retryPending);
    // before the strings load, as at the start
    final String[] strings = Main.strings;
    // With no strings the overlay draws "..." on a black screen.
    Main.strings = null;
    GameScreen.loading = true;
    final Screen screen = paint();
    GameScreen.loading = false;
    Main.strings = strings;
    assertEquals(Arrays.asList("..."), screen.texts);
    assertEquals(0, screen.pixel(5, 5));
  }

  private static String firstLine(final int string) {
    // The overlay wraps its text to 166 pixels in the main font, so only the first line is
    // compared.
    return GameScreen.wrapText(Main.getString(string), 166, BaseScreen.mainFont)[0];
  }

  @Test
  public void test8_exitEndsTheMidlet() {
    // Opens the in-game menu, picks Quit, then moves to Exit in the main menu and picks it.
    press(-6);
    press(-2);
    press(-5);
    press(-2);
    press(-5);
    assertFalse(GameScreen.running);
    // running false is only the stop signal; the wait checks that the emulator has let the MIDlet
    // go.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameScreen.midlet);
  }
}
