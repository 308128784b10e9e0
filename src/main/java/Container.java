/*
 * Keeps child widgets in a Vector and passes each frame down to them. updateChildren steps the
 * children that still name this container as parent. endFrame turns the dirty mark into a pending
 * repaint rectangle on the canvas before ending the children's frames. draw fills an optional
 * background, then paints each child at the container's origin plus the child's position. Every
 * walk over the children uses a copied array, so widgets added or removed during a walk don't
 * disturb it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A widget holding other widgets. Its anchor is its top-left corner; its children are placed
 * relative to it and painted in the order they were added. Without a fixed size its bounds are
 * the union of its children's.
 */
public class Container extends Widget {
    /**
     * Lets a container with no parent count as in the tree, so Widget.step still runs its actors,
     * listener and update.
     */
    public boolean root;
    public int focusIndex;
    Vector children = new Vector();
    /**
     * Set only by the four-argument constructor; while null, the size is worked out from the
     * children.
     */
    private int[] size;
    private int[] background;

    public Container() {
    }

    public Container(int x, int y, int w, int h) {
        position[0] = x;
        position[1] = y;
        size = new int[]{0, 0, w, h};
    }

    public void add(Widget child) {
        add(child, children.size());
    }

    public void add(Widget child, int index) {
        // An index past the end is clamped, so it appends; a negative index makes Vector throw.
        children.insertElementAt(child, Math.min(index, children.size()));
        child.parent = this;
    }

    public void remove(Widget child) {
        children.removeElement(child);
        // The parent is cleared only when it points here, so a widget already moved to another
        // container keeps its new parent.
        if (child.parent == this) {
            child.parent = null;
        }
    }

    public void addSprite(Widget child) {
        add(child);
    }

    public void removeSprite(Widget child) {
        remove(child);
    }

    public void clearChildren() {
        // remove changes the Vector, so the loop walks a copy instead.
        Widget[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            remove(list[i]);
        }
    }

    public void reset() {
        super.reset();
        Widget[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            list[i].reset();
        }
    }

    public void resetHud() {
        reset();
    }

    public void updateHud() {
        // Sets the mark that endFrame checks, so this container's bounds join the canvas's pending
        // clip at the end of the frame.
        dirtyMark = 804003;
    }

    /**
     * Filled in before the children are painted; null for none.
     */
    public void setBackground(int[] rgb) {
        background = rgb;
    }

    public void setViewport(int[] rgb) {
        background = rgb;
    }

    public void keyDown(int keyCode) {
    }

    public void keyUp(int keyCode) {
    }

    private Widget[] snapshot() {
        // Holding the Vector's lock between size() and copyInto keeps another thread's change from
        // landing between the two.
        synchronized (children) {
            Widget[] list = new Widget[children.size()];
            children.copyInto(list);
            return list;
        }
    }

    protected int[] getSize() {
        if (size != null) {
            // A copy is returned because Widget.getBounds adds the position into the array it
            // gets, which would otherwise shift the stored size.
            return new int[]{size[0], size[1], size[2], size[3]};
        }
        int[] union = null;
        Widget[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            int[] b = list[i].getBounds();
            union = union == null ? b : BaseCanvas.unionRect(union, b);
        }
        // With no fixed size and no children, the size is {0, 0, 0, 0}.
        return union == null ? new int[4] : union;
    }

    protected boolean inTree() {
        return root || parent != null;
    }

    /**
     * The children are updated before the container itself.
     */
    protected void updateChildren(byte tick) {
        Widget[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            // The copy can still hold a child that an earlier child's step removed this frame; the
            // parent check skips it.
            if (list[i].parent == this) {
                list[i].beginFrame(tick);
            }
        }
    }

    /**
     * A container holding the dirty mark has its bounds repainted on the next paint.
     */
    public void endFrame(byte tick) {
        // Without a canvas instance the mark stays set and is handled on a later frame.
        if (dirtyMark == 804003 && BaseCanvas.instance != null) {
            dirtyMark = 0;
            int[] rect = getBounds();
            int[] pending = BaseCanvas.instance.pendingClip;
            BaseCanvas.instance.pendingClip = pending == null ? rect : BaseCanvas.unionRect(pending, rect);
        }
        Widget[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            list[i].endFrame(tick);
        }
    }

    public boolean draw(int x, int y, Graphics g) {
        if (!isDrawn()) {
            return true;
        }
        if (background != null) {
            // The background covers the container's size relative to its anchor at x, y.
            int[] s = getSize();
            g.setColor(background[0], background[1], background[2]);
            g.fillRect(x + s[0], y + s[1], s[2], s[3]);
        }
        Widget[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            list[i].draw(x + list[i].position[0], y + list[i].position[1], g);
        }
        return true;
    }

    public boolean paint(int x, int y, Graphics g) {
        return draw(x, y, g);
    }
}
