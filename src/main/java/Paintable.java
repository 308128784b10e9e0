import javax.microedition.lcdui.Graphics;

/**
 * Something a Drawable can show: it paints itself around the point it is given and reports its
 * bounds {left, top, width, height} relative to that point.
 */
public interface Paintable {
    boolean paint(Graphics g, int x, int y);

    int[] getBounds();
}
