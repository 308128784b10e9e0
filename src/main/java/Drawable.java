import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames a widget shows, one at a time. The size is the union of the frames' bounds.
 */
public class Drawable {
    private Paintable[] frames = new Paintable[0];
    private int count;
    private int index;
    private Paintable content;

    public Drawable() {
    }

    public Drawable(Image image) {
        this(new ImageItem(image));
    }

    /**
     * n frames of w by h, side by side from x, y.
     */
    public Drawable(Image image, int x, int y, int w, int h, int n) {
        for (int i = 0; i < n; i++) {
            addFrame(new ImageItem(0, 0, image, new int[]{x + i * w, y, w, h}, null));
        }
        finish();
    }

    public Drawable(Paintable content) {
        this.content = content;
        addFrame(content);
        finish();
    }

    /**
     * Frames come from addFrame or setFrames; none of the callers lets them advance by themselves.
     */
    public Drawable(boolean animated) {
    }

    public void addFrame(Paintable frame) {
        if (count == frames.length) {
            Paintable[] grown = new Paintable[count + 4];
            System.arraycopy(frames, 0, grown, 0, count);
            frames = grown;
        }
        frames[count++] = frame;
    }

    public void setFrames(Paintable[] frames) {
        this.frames = frames;
        count = frames.length;
        // Measuring the frames makes a missing one throw here.
        getSize();
    }

    /**
     * Fixes the frame array to the frames added.
     */
    public void finish() {
        if (frames.length != count) {
            Paintable[] fixed = new Paintable[count];
            System.arraycopy(frames, 0, fixed, 0, count);
            frames = fixed;
        }
    }

    public Paintable[] getFrames() {
        return frames;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public Paintable getCurrent() {
        Paintable[] list = frames;
        return list != null && index < list.length ? list[index] : null;
    }

    public Paintable getContent() {
        return content;
    }

    public int[] getSize() {
        int[] size = null;
        Paintable[] list = frames;
        for (int i = 0; list != null && i < list.length && i < count; i++) {
            int[] b = list[i].getBounds();
            size = size == null ? new int[]{b[0], b[1], b[2], b[3]} : BaseCanvas.unionRect(size, b);
        }
        return size == null ? new int[4] : size;
    }

    public void reset() {
        index = 0;
    }

    public void dispose() {
        frames = null;
        count = 0;
        content = null;
    }

    public boolean paint(Graphics g, int x, int y) {
        Paintable current = getCurrent();
        return current != null && current.paint(g, x, y);
    }
}
