import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the game as the phone does, inside the test JVM, and drives it: keys, waits and what paint
// draws. The emulator's key codes: soft keys -6 and -7, arrows -1 to -4, fire -5.
abstract class Phone {
  static void start(final String... jad) {
    final Vector<String> args = new Vector<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Main"));
    args.addAll(Arrays.asList(jad));
    Headless.main(args.toArray(new String[0]));
    waitFor(() -> Main.strings != null && GameScreen.screenState == 6 && !GameScreen.loading);
  }

  static void waitFor(final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  static void sleep(final long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  // A press and its release, then time for the game loop to take it (Main's screens ignore keys
  // for 5 frames after they open).
  static void press(final int keyCode) {
    GameScreen.instance.keyPressed(keyCode);
    GameScreen.instance.keyReleased(keyCode);
    sleep(250);
  }

  static Screen paint() {
    final Screen screen = new Screen();
    GameScreen.instance.paint(screen);
    return screen;
  }

  // The phone's Graphics on a 176×220 picture, keeping each string drawn.
  static final class Screen extends Graphics {
    final Image image = Image.createImage(176, 220);
    final Graphics real = image.getGraphics();
    final Vector<String> texts = new Vector<String>();
    final Vector<int[]> places = new Vector<int[]>();

    int pixel(final int x, final int y) {
      final int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
    }

    public void drawString(final String s, final int x, final int y, final int anchor) {
      texts.add(s);
      places.add(new int[] {x, y, real.getColor()});
      real.drawString(s, x, y, anchor);
    }
    public void setColor(final int color) { real.setColor(color); }
    public int getColor() { return real.getColor(); }
    public void setFont(final Font font) { real.setFont(font); }
    public void setClip(final int x, final int y, final int w, final int h) { real.setClip(x, y, w, h); }
    public void fillRect(final int x, final int y, final int w, final int h) { real.fillRect(x, y, w, h); }
    public void drawImage(final Image img, final int x, final int y, final int anchor) { real.drawImage(img, x, y, anchor); }
    public void drawRegion(final Image img, final int sx, final int sy, final int w, final int h, final int t, final int x, final int y, final int anchor) {
      real.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
    }
  }
}
