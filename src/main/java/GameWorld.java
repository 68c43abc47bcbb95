/*
 * Holds one level's clock and shell count, moved on by update once a frame and shown by draw as a
 * column of labelled values. Key 64 opens Main's screen 8 and skips the clock for that frame;
 * otherwise the clock gains a game minute unless timeChanged marks a time set by hand.
 * drawBitmapText lays text out in Main's bitmap font, measuring it with Main.bitmapTextWidth so
 * the anchoring matches what is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld {
  // milliseconds of game time
  public long gameTime;
  // set when the time was moved on by hand
  public boolean timeChanged;
  private final int level;
  private int shells;

  public GameWorld(final int level) {
    this.level = level;
    GameScreen.endLoading();
  }

  public final void update() {
    if (GameScreen.consumeKeyPress(64)) {
      Main.changeScreen(8, true);
      return;
    }
    // A game minute passes each frame; a time moved on by hand stands as it is for that frame.
    if (timeChanged) {
      timeChanged = false;
    }
    else {
      gameTime += 60000L;
    }
  }

  public final void draw(final Graphics graphics) {
    GameScreen.fillBackground(graphics, 0x206020);
    graphics.setColor(16777215);
    final int[] labels = {7, 8, 9, 10};
    // Day counts from 1 and hour is the hour within the day: at gameTime 90000000 that is day 2,
    // since 90000000 / 3600000 = 25, and hour 25 % 24 = 1.
    final long[] values = {level + 1, gameTime / 86400000L + 1, gameTime / 3600000L % 24, shells};
    int y = 50;
    for (int i = 0; i < labels.length; ++i) {
      // Each row moves down by the height drawTextStyled returns plus a 6-pixel gap.
      y += GameScreen.drawTextStyled(graphics, BaseScreen.mainFont, Main.getString(labels[i]) + " " + values[i], 3, 88, y, Graphics.HCENTER | Graphics.TOP) + 6;
    }
    GameScreen.instance.drawButtons(graphics, 4);
  }

  public final void triggerEvent(final int event, final int value, final boolean flag, final int extra) {
    // Only event 57 is acted on; any other event is ignored.
    if (event == 57) {
      shells += value;
    }
  }

  // Anchors are read as in GameScreen.drawTextStyled.
  public static final void drawBitmapText(final Graphics graphics, String s, int x, int y, final int anchor) {
    // The glyph table is searched by exact character, so text is upper-cased first; "ab" is drawn
    // and measured as "AB".
    s = s.toUpperCase();
    final int height = Main.bitmapFontHeight;
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= Main.bitmapTextWidth(s) >> 1;
    }
    else if ((anchor & Graphics.RIGHT) != 0) {
      x -= Main.bitmapTextWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height >> 1;
    }
    else if ((anchor & Graphics.BASELINE) != 0) {
      y -= height;
    }
    for (int i = 0; i < s.length(); ++i) {
      final int glyph = Main.findGlyph(s.charAt(i));
      if (glyph != -1) {
        final int width = Main.fontTable[glyph + 2];
        // fontTable[glyph + 1] is the glyph's x in the font picture, read as unsigned by & 0xff so
        // x values above 127 work.
        graphics.drawRegion(Main.fontImage, Main.fontTable[glyph + 1] & 0xff, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        x += width;
      }
    }
  }
}
