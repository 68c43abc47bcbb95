/*
 * Runs the game from a temporary JAD with demo mode, swapped soft keys and the upsell on, and
 * walks the demo path in test-name order, each test starting where the last one stopped. A
 * listener on the emulator's messages catches the upsell address handed to the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

// The game started with a JAD: demo mode, the soft keys swapped and the upsell on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends Phone {
  static final Vector<String> messages = new Vector<String>();

  @BeforeClass
  public static void startGame() throws IOException {
    final File jad = File.createTempFile("demo", ".jad");
    jad.deleteOnExit();
    final FileWriter out = new FileWriter(jad);
    // ms-skPos 1 gives the left-handed layout that test5 checks, and ms-upSellUrl is the address
    // the upsell's item hands on.
    out.write("ms-demoMode: 1\nms-skPos: 1\nms-upSell: 1\nms-upSellUrl: http://localhost/buy\n");
    out.close();
    // Added before start so that the message from the platform request is caught.
    Message.addListener((level, title, text, error) -> messages.add(text));
    start("--propertiesjad", jad.getPath());
  }

  @Test
  public void test1_keyEndsTheSplash() {
    // With the soft keys swapped, -7 is the select key (64), so it does here what -6 does in
    // GameTest.
    press(-7);
    assertEquals(5, GameScreen.screenState);
    press(-7);
    assertEquals(2, GameScreen.screenState);
  }

  @Test
  public void test2_titleShowsTheSaleText() {
    final Screen screen = paint();
    assertEquals(Arrays.asList(Main.getString(37)), screen.texts);
    assertEquals(0xffffff, screen.places.get(0)[2]);
  }

  @Test
  public void test3_buyOpensTheUpsell() {
    press(-7);
    // Timer 3 holds keys off after a menu opens; waiting for it makes the next presses count.
    waitFor(() -> BaseScreen.timers[3] == 0);
    assertEquals(Arrays.asList("Play", "Play", "Buy", "Buy", "Exit", "Exit"), paint().texts);
    // -2 moves the pick down to Buy and -7 then selects it.
    press(-2);
    press(-7);
    assertTrue(paint().texts.containsAll(Arrays.asList(Main.upsellLines[0], "Get it now")));
  }

  @Test
  public void test4_upsellHandsTheUrlToThePhoneAndGoesBack() {
    press(-7);
    waitFor(() -> messages.toString().contains("http://localhost/buy"));
    // -6 is the back key (32) with the swap, taking the upsell back to the main menu.
    press(-6);
    assertEquals("Play", paint().texts.get(0));
  }

  @Test
  public void test5_softKeyTipsSwapSides() {
    assertTrue(GameScreen.leftHandedLayout);
    final Screen screen = paint();
    // the select tip on the right, where the right soft key now picks
    assertEquals(0xe0e0e0, screen.pixel(160, 210));
    assertEquals(0xa0a0a0, screen.pixel(10, 210));
  }
}
