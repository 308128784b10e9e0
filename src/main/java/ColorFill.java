/*
 * Paints a rectangle offset from the point it is given, in a colour taken as an {r, g, b} array,
 * either filled or outlined. getBounds hands back the stored array itself.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle at its own x, y, w, h, filled or outlined in one colour.
 */
public class ColorFill implements Paintable {
    private int[] bounds;
    private int[] color = BaseCanvas.BLACK;
    private boolean filled = true;

    public ColorFill(int x, int y, int w, int h) {
        bounds = new int[]{x, y, w, h};
    }

    public void setColor(int[] rgb) {
        color = rgb;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setBounds(int x, int y, int w, int h) {
        bounds = new int[]{x, y, w, h};
    }

    public int[] getBounds() {
        return bounds;
    }

    public boolean paint(Graphics g, int x, int y) {
        g.setColor(color[0], color[1], color[2]);
        if (filled) {
            g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
        } else {
            // drawRect covers one pixel more than its width and height, so subtracting 1 keeps the
            // outline within the same area a fill covers: w 10 gives drawRect width 9, spanning
            // columns x to x+9.
            g.drawRect(x + bounds[0], y + bounds[1], bounds[2] - 1, bounds[3] - 1);
        }
        return true;
    }
}
