import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class BaseScreen
  extends Canvas {
  public static boolean useBitmapFont = true;
  public static Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static Font secondaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int mainFontHeight = mainFont.getHeight();
  public static int secondaryFontHeight = secondaryFont.getHeight();
  // frames left on each timer; Main's screens take no key while timer 3 runs
  static final int[] timers = new int[4];

  public BaseScreen() {
    setFullScreenMode(true);
  }

  public static final void startTimer(final int timer, final int frames) {
    BaseScreen.timers[timer] = frames;
  }

  public final void resetSound(final int channel) {
    // The game plays no sound of its own, so what is left to stop is the phone's vibration.
    GameScreen.display.vibrate(0);
  }

  public final int mapKey(final int keyCode) {
    switch (keyCode) {
    case KEY_NUM2: return 1;
    case KEY_NUM8: return 2;
    case KEY_NUM4: return 4;
    case KEY_NUM6: return 8;
    case KEY_NUM5: return 16;
    // the soft keys swap sides with the tips that drawButtons draws for them
    case -7: return GameScreen.leftHandedLayout ? 64 : 32;
    case -6: return GameScreen.leftHandedLayout ? 32 : 64;
    case KEY_NUM1: return 256;
    case KEY_NUM3: return 512;
    case KEY_NUM7: return 1024;
    case KEY_NUM9: return 2048;
    case KEY_STAR: return 8192;
    case KEY_POUND: return 16384;
    case KEY_NUM0: return 32768;
    }
    switch (getGameAction(keyCode)) {
    case UP: return 1;
    case DOWN: return 2;
    case LEFT: return 4;
    case RIGHT: return 8;
    case FIRE: return 16;
    }
    return 0;
  }
}
