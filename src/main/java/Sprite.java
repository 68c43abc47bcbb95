/*
 * Wraps an Image together with its size, built from a pack entry by name or from raw bytes, and
 * cut by split into frames of equal width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  public int width;
  public int height;
  private final Image image;

  public Sprite(final String name) {
    this(createImage(Main.readResource(name)));
  }

  private Sprite(final Image image) {
    this.image = image;
    this.width = image.getWidth();
    this.height = image.getHeight();
  }

  static final Image createImage(final byte[] data) {
    return Image.createImage(data, 0, data.length);
  }

  // n frames of equal width, side by side in the picture
  public final Sprite[] split(final int n) {
    final Sprite[] frames = new Sprite[n];
    // Frames are width / n wide, so spare columns on the right are dropped: a 122-pixel strip
    // split 5 ways gives five 24-pixel frames.
    final int frameWidth = width / n;
    for (int i = 0; i < n; ++i) {
      frames[i] = new Sprite(Image.createImage(image, i * frameWidth, 0, frameWidth, height, 0));
    }
    return frames;
  }

  public final void draw(final Graphics graphics, final int x, final int y) {
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
