import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One thing on screen: a Drawable anchored at a position in its parent's coordinates, with an id,
 * a command, frame timers, actors that move it, blinking and a listener that hears its events.
 */
public class Widget {
    public int[] position = new int[2];
    public int[] pos = position;
    public int[] coords = position;
    public ComponentListener listener;
    public Container parent;
    public int dirtyMark;
    private Drawable sprite;
    private short id;
    private int command;
    private short timer;
    private short animateTimer;
    private byte animateValue;
    private Actor xActor;
    private Actor yActor;
    private boolean visible = true;
    private byte mode;
    private int blinkFrame;
    private int drawFlags = MenuScreen.drawFlags;
    private int offsetX;
    private int offsetY;
    private byte stamp;

    public Widget() {
    }

    public Widget(Drawable sprite) {
        this.sprite = sprite;
    }

    public Widget(int x, int y, Drawable sprite) {
        this(sprite);
        position[0] = x;
        position[1] = y;
    }

    public void setId(short id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setCommand(short command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    /**
     * After this many frames the listener hears onCommand, then the widget leaves its parent if
     * the listener allows it.
     */
    public void setDelay(short frames) {
        timer = frames;
    }

    /**
     * After this many frames the listener hears onValueChanged with the value.
     */
    public void animate(short frames, byte value) {
        animateTimer = frames;
        animateValue = value;
    }

    public void attachMover(Actor actor) {
        xActor = actor;
    }

    public Actor getXActor() {
        return xActor;
    }

    public void attachActor(Actor actor) {
        yActor = actor;
    }

    /**
     * The per-frame hook.
     */
    public boolean update() {
        return true;
    }

    public void beginFrame(byte tick) {
        if (stamp == tick || (drawFlags & MenuScreen.drawFlags) == 0) {
            return;
        }
        stamp = tick;
        updateChildren(tick);
        step();
    }

    protected void updateChildren(byte tick) {
    }

    public void endFrame(byte tick) {
    }

    /**
     * One frame of timers, actors, blinking, the listener's onFrame and update. It stops as soon
     * as the widget has left the tree.
     */
    protected void step() {
        if (mode > 0) {
            blinkFrame++;
        }
        if (animateTimer > 0 && --animateTimer == 0 && listener != null) {
            listener.onValueChanged(this, animateValue);
        }
        if (timer > 0 && --timer == 0 && listener != null) {
            listener.onCommand(this);
            if (listener != null && listener.canDismiss(this)) {
                close();
            }
        }
        if (!inTree()) {
            return;
        }
        if (xActor != null) {
            xActor.update();
        }
        if (yActor != null && yActor != xActor) {
            yActor.update();
        }
        if (listener != null && inTree()) {
            listener.onFrame(this);
        }
        if (inTree()) {
            update();
        }
    }

    protected boolean inTree() {
        return parent != null;
    }

    public void hide() {
        visible = false;
    }

    public void show() {
        visible = true;
    }

    /**
     * 0 steady; n > 0 blinks, n frames drawn and n hidden.
     */
    public void setMode(byte mode) {
        this.mode = mode;
        blinkFrame = 0;
    }

    public void setDrawFlag(int flag, boolean on) {
        drawFlags = on ? drawFlags | flag : drawFlags & ~flag;
    }

    protected boolean isDrawn() {
        return visible && (drawFlags & MenuScreen.drawFlags) != 0 && (mode <= 0 || blinkFrame / mode % 2 == 0);
    }

    /**
     * Bounds relative to the anchor.
     */
    protected int[] getSize() {
        int[] size = sprite == null ? new int[4] : sprite.getSize();
        return new int[]{size[0] + offsetX, size[1] + offsetY, size[2], size[3]};
    }

    /**
     * {left, top, width, height} in the parent's coordinates.
     */
    public int[] getBounds() {
        int[] size = getSize();
        size[0] += position[0];
        size[1] += position[1];
        return size;
    }

    public int getWidth() {
        return getSize()[2];
    }

    public int getHeight() {
        return getSize()[3];
    }

    public int getLeft() {
        return getBounds()[0];
    }

    public int getTop() {
        return getBounds()[1];
    }

    public int getRight() {
        int[] b = getBounds();
        return b[0] + b[2];
    }

    public int getBottom() {
        int[] b = getBounds();
        return b[1] + b[3];
    }

    public void setLeft(int left) {
        position[0] += left - getLeft();
    }

    public void setTop(int top) {
        position[1] += top - getTop();
    }

    public void setRight(int right) {
        position[0] += right - getRight();
    }

    public void setBottom(int bottom) {
        position[1] += bottom - getBottom();
    }

    public int getX() {
        return position[0];
    }

    public int getY() {
        return position[1];
    }

    public void setX(int x) {
        position[0] = x;
    }

    public void setY(int y) {
        position[1] = y;
    }

    /**
     * Places the drawable's left edge this far from the anchor.
     */
    public void setOffsetX(int left) {
        offsetX = 0;
        offsetX = left - getSize()[0];
    }

    public void setOffsetY(int top) {
        offsetY = 0;
        offsetY = top - getSize()[1];
    }

    public Drawable getSprite() {
        return sprite;
    }

    public void setSprite(Drawable sprite) {
        this.sprite = sprite;
    }

    /**
     * Paints the widget with its anchor at x, y.
     */
    public boolean draw(int x, int y, Graphics g) {
        if (isDrawn() && sprite != null) {
            sprite.paint(g, x + offsetX, y + offsetY);
        }
        return true;
    }

    /**
     * An image of the widget's size with the widget painted in.
     */
    public Image render() {
        int[] b = getBounds();
        Image image = Image.createImage(b[2], b[3]);
        draw(position[0] - b[0], position[1] - b[1], image.getGraphics());
        return image;
    }

    /**
     * Stops the timers, the actors and the blinking.
     */
    public void clear() {
        timer = 0;
        animateTimer = 0;
        setMode((byte) 0);
        if (xActor != null) {
            xActor.state = 9;
        }
        if (yActor != null) {
            yActor.state = 9;
        }
    }

    public void reset() {
        clear();
        hide();
    }

    public void close() {
        if (parent != null) {
            parent.remove(this);
        }
    }
}
