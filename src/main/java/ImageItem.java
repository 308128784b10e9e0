import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rectangle cut from an image, painted centred on its x, y. A null source takes the whole image.
 */
public class ImageItem implements Paintable {
    private Image image;
    private int[] source;
    private int[] bounds;

    public ImageItem(int x, int y, Image image, int[] source, Object unused) {
        this.image = image;
        if (source == null) {
            source = new int[]{0, 0, image.getWidth(), image.getHeight()};
        }
        this.source = source;
        this.bounds = new int[]{x - source[2] / 2, y - source[3] / 2, source[2], source[3]};
    }

    public ImageItem(Image image) {
        this(0, 0, image, null, null);
    }

    public boolean paint(Graphics g, int x, int y) {
        // A missing image leaves its place blank.
        if (image == null) {
            return false;
        }
        int left = x + bounds[0];
        int top = y + bounds[1];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(left, top, bounds[2], bounds[3]);
        g.drawImage(image, left - source[0], top - source[1], Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
        return true;
    }

    public int[] getBounds() {
        return bounds;
    }
}
