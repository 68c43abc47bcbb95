/*
 * The MIDlet's entry point, the shared resource loaders and the menu screens. startApp builds the
 * GameScreen once and only shows it again on later calls, while pauseApp and destroyApp just set
 * GameScreen flags. The loaders fill static tables: a pack of named entries kept until setLoaded
 * drops it, the string list, and the bitmap font with its glyph table. openScreen sets a menu's
 * item list, its picked item and screen state 6; updateScreen moves the pick or acts on keys
 * through pick, and paintScreen draws the list with a marker on each side of the picked item.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Main
  extends MIDlet {
  public static String[] strings;
  public static int bitmapFontHeight;
  // the height, then a character, its x in the font picture and its width for each glyph
  static byte[] fontTable;
  static Image fontImage;
  // the pack's entries by name, until setLoaded lets them go
  private static Hashtable pack;
  // the level that Play starts, from the slot
  static int level;
  static int options;
  static String[] upsellLines;
  // the shown screen, the string indices of its items and the picked one
  private static int screen;
  private static int[] items;
  private static int picked;

  protected final void startApp() {
    // A later startApp, after a pause, finds the GameScreen already built and shows it again
    // instead of making a new one.
    if (GameScreen.midlet == this) {
      GameScreen.display.setCurrent(GameScreen.instance);
    }
    else {
      new GameScreen(this);
    }
  }

  protected final void pauseApp() {
    GameScreen.pauseRequested = true;
  }

  public final void destroyApp(final boolean unconditional) {
    GameScreen.running = false;
  }

  // A pack is a count of entries, then for each its name, its length and its bytes.
  public static final void openPack(final String path) {
    Main.pack = new Hashtable();
    try {
      final DataInputStream in = new DataInputStream(Main.class.getResourceAsStream(path));
      // The entry count is one unsigned byte, so a pack holds at most 255 entries; a repeated name
      // replaces the earlier entry.
      for (int n = in.readUnsignedByte(); n > 0; --n) {
        final String name = in.readUTF();
        final byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Main.pack.put(name, data);
      }
      in.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(path + ": " + ex);
    }
  }

  public static final byte[] readResource(final String name) {
    // Returns null for an unknown name; after setLoaded(true) the table is gone and the call
    // throws NullPointerException, as RulesTest checks.
    return (byte[])Main.pack.get(name);
  }

  public static final void setLoaded(final boolean loaded) {
    if (loaded) {
      Main.pack = null;
    }
  }

  // UTF-8 text, one string a line
  public static final void loadStrings(final String path) {
    try {
      final InputStream in = Main.class.getResourceAsStream(path);
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The whole file is gathered first and decoded as UTF-8 in one go, so multi-byte characters
      // are never split.
      for (int b; (b = in.read()) != -1; ) {
        out.write(b);
      }
      in.close();
      final String text = new String(out.toByteArray(), "UTF-8");
      final Vector lines = new Vector();
      // Each '\n' ends a line and a last line without one is still kept, but a trailing '\n' adds
      // no empty line: "a\n\nz" gives "a", "" and "z". A '\r' before a '\n' stays in the line.
      for (int start = 0, end; start < text.length(); start = end + 1) {
        end = text.indexOf('\n', start);
        if (end == -1) {
          end = text.length();
        }
        lines.addElement(text.substring(start, end));
      }
      final String[] loaded = new String[lines.size()];
      lines.copyInto(loaded);
      Main.strings = loaded;
    }
    catch (IOException ex) {
      throw new RuntimeException(path + ": " + ex);
    }
  }

  public static final String getString(final int i) {
    return Main.strings[i];
  }

  public static final void onStringsLoaded() {
    // Wraps string 11 to 150 pixels, passing null as the font when the bitmap font is in use.
    Main.upsellLines = GameScreen.wrapText(getString(11), 150, BaseScreen.useBitmapFont ? null : BaseScreen.mainFont);
  }

  public static final void loadBitmapFont(final byte[] table, final byte[] image) {
    Main.fontTable = table;
    Main.fontImage = Sprite.createImage(image);
    // The first table byte is the glyph height; glyph triples start at index 1.
    Main.bitmapFontHeight = table[0];
  }

  // the table index of the character's glyph, or -1 when the font has none
  static final int findGlyph(final char c) {
    // Steps through the triples; the returned index is the character byte, so +1 is the x and +2
    // the width. The byte is compared as signed, so only characters 0 to 127 can match.
    for (int i = 1; i < Main.fontTable.length; i += 3) {
      if (Main.fontTable[i] == c) {
        return i;
      }
    }
    return -1;
  }

  public static final int bitmapTextWidth(final String s) {
    int width = 0;
    for (int i = 0; i < s.length(); ++i) {
      final int glyph = findGlyph(s.charAt(i));
      if (glyph != -1) {
        width += Main.fontTable[glyph + 2];
      }
    }
    return width;
  }

  public static final void initSlot(final int level) {
    Main.level = level;
  }

  public static final void initOptions(final int options) {
    Main.options = options;
  }

  public static final void changeScreen(final int screen, final boolean reset) {
    // With reset the new screen opens at its first item; otherwise the current pick carries over.
    openScreen(screen, reset ? 0 : Main.picked);
  }

  // Screen 0 is the main menu, 7 the upsell, 8 the in-game menu and 9 the first screen.
  public static final void openScreen(final int screen, final int item) {
    Main.screen = screen;
    Main.picked = item;
    if (screen == 0) {
      // Item 2 is offered only when demoMode is not 0, which shifts the later items down one
      // place.
      Main.items = GameScreen.instance.demoMode != 0 ? new int[] {1, 2, 3} : new int[] {1, 3};
    }
    else if (screen == 7) {
      // With the upsell off the screen has no items, and updateScreen's select then does nothing.
      Main.items = GameScreen.upsellEnabled ? new int[] {12} : new int[0];
    }
    else if (screen == 8) {
      Main.items = new int[] {4, 5};
    }
    else {
      // Any other screen number, 9 among them, gets items 3 and 6.
      Main.items = new int[] {3, 6};
    }
    GameScreen.screenState = 6;
  }

  public static final void updateScreen() {
    // While timer 3 runs, each frame counts it down and clears that frame's new presses, so keys
    // pressed just after a screen opens are lost rather than queued.
    if (BaseScreen.timers[3] > 0) {
      --BaseScreen.timers[3];
      GameScreen.clearJustPressed();
    }
    else if (GameScreen.consumeKeyPress(1)) {
      // Up and down stop at the ends of the list instead of wrapping.
      Main.picked = Math.max(Main.picked - 1, 0);
    }
    else if (GameScreen.consumeKeyPress(2)) {
      Main.picked = Math.min(Main.picked + 1, Main.items.length - 1);
    }
    else if (GameScreen.consumeKeyPress(64 | 16)) {
      if (Main.items.length > 0) {
        pick(Main.items[Main.picked]);
      }
    }
    else if (GameScreen.consumeKeyPress(32)) {
      // Key 32 goes back only on screens 7 and 8: the upsell returns to the main menu at its first
      // item, and the in-game menu sets state 10 as Resume does. Other screens ignore it.
      if (Main.screen == 7) {
        changeScreen(0, true);
      }
      else if (Main.screen == 8) {
        GameScreen.screenState = 10;
      }
    }
  }

  private static final void pick(final int label) {
    final GameScreen game = GameScreen.instance;
    switch (label) {
    case 1: game.startLevel(Main.level); break;
    case 2: game.openUpsell(); break;
    case 3: game.stopThread(); break;
    case 4: GameScreen.screenState = 10; break;
    case 5: game.closeGame(); break;
    case 6: game.loadSplash(); break;
    case 12:
      try {
        // Hands the JAD property ms-upSellUrl to the phone; if the phone cannot open it, the error
        // is logged and the menu stays as it is.
        GameScreen.midlet.platformRequest(GameScreen.readAppProperty("ms-upSellUrl"));
      }
      catch (ConnectionNotFoundException ex) {
        GameScreen.logMessage(ex.toString());
      }
      break;
    }
  }

  public static final void paintScreen(final Graphics graphics) {
    GameScreen.fillBackground(graphics, GameScreen.backgroundColor);
    // The panel is loaded with the splash, after screen 9.
    final Sprite panel = GameScreen.menuBackground;
    if (panel != null) {
      // Centres the panel on the 176 by 220 screen: - binds tighter than >>, so a 96-wide panel
      // lands at x (176 - 96) / 2 = 40.
      panel.draw(graphics, 176 - panel.width >> 1, 220 - panel.height >> 1);
    }
    graphics.setColor(16777215);
    int y = 60;
    if (Main.screen == 7) {
      // The upsell text comes from upsellLines, wrapped once in onStringsLoaded, with 1 pixel
      // between lines and 10 more before the items.
      for (int i = 0; i < Main.upsellLines.length; ++i) {
        y += GameScreen.drawTextStyled(graphics, BaseScreen.mainFont, Main.upsellLines[i], 3, 88, y, Graphics.HCENTER | Graphics.TOP) + 1;
      }
      y += 10;
    }
    for (int i = 0; i < Main.items.length; ++i) {
      final String label = getString(Main.items[i]);
      final int height = GameScreen.drawTextStyled(graphics, BaseScreen.mainFont, label, 3, 88, y, Graphics.HCENTER | Graphics.TOP);
      if (i == Main.picked) {
        // Half the label width, measured with the same font choice as the text, puts each marker 4
        // pixels out from its side of the label centred on x 88.
        final int half = GameScreen.measureText(BaseScreen.useBitmapFont ? null : BaseScreen.mainFont, label) >> 1;
        final Sprite[] marks = GameScreen.menuSprites;
        // Each marker is centred on the row: (height - marker height) / 2 below its top.
        marks[0].draw(graphics, 88 - half - marks[0].width - 4, y + (height - marks[0].height >> 1));
        marks[1].draw(graphics, 88 + half + 4, y + (height - marks[1].height >> 1));
      }
      y += height + 8;
    }
    // the select tip, and the back tip where 32 goes back
    GameScreen.instance.drawButtons(graphics, Main.screen == 7 || Main.screen == 8 ? 3 : 2);
  }
}
