/*
 * A full-screen game canvas that runs the main loop and tracks key state, and that owns the scene
 * container along with a set of 12-bit fixed-point math helpers. start launches a thread that runs
 * run. Each pass drains the key events queued by keyPressed and keyReleased, steps the scene and
 * the subclass update, and every stepsPerFrame passes repaints, then blocks in wait or sleeps.
 * stop, setFrameRate, hideNotify and showNotify change flags that the loop reads on its next pass.
 * Many fields are static, so the most recently built canvas is reached through instance, and the
 * movers below use the same fixed-point helpers.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends FullCanvas implements Runnable {

    /**
     * Static guard that makes paint return at once while a paint is already in progress, across
     * every canvas.
     */
    public static boolean painting = false;
    public static int platformId;
    public String statusText = "";
    /**
     * Temporary clip rectangle {x, y, w, h} for one paint only; paint draws the scene with it once
     * and then resets it to null.
     */
    public int[] pendingClip;
    public static SoundPlayer soundPlayer;
    private long lastFrameMillis = 0;
    /**
     * Used by run when a frame rate is set and useWait is nonzero: the loop sleeps out whatever is
     * left of this many milliseconds since lastFrameMillis.
     */
    private int frameBudgetMillis;
    private int useWait;
    public static boolean muted = false;
    /**
     * Last pointer coordinates from the pointer callbacks; Integer.MIN_VALUE in both slots means
     * no event has arrived yet.
     */
    private int[] pressPos = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] releasePos = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] dragPos = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    public static int orientation = 0;
    public static boolean enabled = true;
    public boolean clipped = false;
    /**
     * Clip rectangle {x, y, w, h}, set to the whole screen by the constructor and swapped for
     * pendingClip during a single paint.
     */
    public static int[] clipRect;
    public static int defaultScreenWidth = -1;
    public static int defaultScreenHeight = -1;
    public static int handle = 612022;
    public static int softKeyLeft = 0;
    public static int softKeyRight = 0;
    public static int eventCount = 0;
    /**
     * Number of loop passes, each running update once, between repaints; run reloads
     * framesUntilTick from it after every repaint.
     */
    public int stepsPerFrame = 1;
    /**
     * Countdown of loop passes left before the next repaint.
     */
    public static int framesUntilTick = 1;
    private static MIDlet midlet;
    private boolean ready = false;
    public static final int[] BLACK = new int[]{0, 0, 0};
    public static final int[] WHITE = new int[]{255, 255, 255};
    public static final int[] RED = new int[]{255, 0, 0};
    public static final int[] GREEN = new int[]{0, 255, 0};
    public static final int[] BLUE = new int[]{0, 0, 255};
    public static final int[] CYAN = new int[]{0, 255, 255};
    public static final int[] MAGENTA = new int[]{255, 0, 255};
    public static final int[] YELLOW = new int[]{255, 255, 0};
    public static int[] defaultColor = WHITE;
    private Thread loopThread;
    public int frameCount = 0;
    private int targetFps = 0;
    public static BaseCanvas instance;
    private boolean running = false;
    public boolean hidden = false;
    public static String resourcePrefix = "/";
    public Container scene;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static Graphics currentGraphics;
    private static Random random = null;
    private Object activeTask;
    private Timer timer;
    /**
     * Frame counter passed to scene.beginFrame and endFrame; as a byte it wraps from 127 to -128.
     */
    public byte tick = 1;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public BaseCanvas(MIDlet midlet, int w, int h) {
        // The fields set here are static, so building a second canvas replaces instance,
        // soundPlayer and the screen size for every user.
        instance = this;
        // createSoundPlayer and getPlatformId are subclass overrides called while this constructor
        // runs, before the subclass's own field initializers, so they must not rely on subclass
        // fields.
        soundPlayer = createSoundPlayer();
        platformId = getPlatformId();
        soundPlayer.init();
        soundPlayer.attach(this, true);

        if (platformId == 25 || platformId == 6) {
            orientation = 2;
        }
        // The device size is captured only by the first canvas built, so later canvases reuse that
        // first value.
        if (defaultScreenWidth == -1) {
            defaultScreenWidth = getWidth();
        }
        if (defaultScreenHeight == -1) {
            defaultScreenHeight = getHeight();
        }
        // Passing -1 for either dimension uses the device size for both, e.g. (-1, 320) still
        // gives the device width and height.
        if (w == -1 || h == -1) {
            screenWidth = defaultScreenWidth;
            screenHeight = defaultScreenHeight;
        } else {
            screenWidth = w;
            screenHeight = h;
        }
        // A null midlet keeps whatever an earlier canvas stored.
        if (midlet != null) {
            BaseCanvas.midlet = midlet;
        }
        // The clip and the root scene both start as the whole logical screen.
        clipRect = new int[]{0, 0, screenWidth, screenHeight};
        scene = new Container(0, 0, screenWidth, screenHeight);
        scene.root = true;
        framesUntilTick = 1;
    }

    public final void setViewport(int[] viewport) {
        scene.setViewport(viewport);
    }

    public final void start() {
        // running is set before the thread starts so its first loop test passes; onStart runs on
        // the caller's thread before any loop pass.
        running = true;
        onStart();
        loopThread = new Thread(this);
        loopThread.start();
    }


    public void addSprite(Widget child) {
        scene.add(child);
    }

    public void removeSprite(Widget child) {
        scene.remove(child);
    }

    /**
     * Runs on the loop thread until stop clears running, then calls onStop on that same thread.
     */
    public final void run() {
        while (running) {
            processKeys();

            framesUntilTick--;
            // On platform 24 only, a gap of more than 3000 ms since the previous visible pass
            // calls onTimeout; the stamp is refreshed on every visible pass.
            if (!hidden && platformId == 24) {
                if (System.currentTimeMillis() - lastFrameMillis > 3000) {
                    onTimeout();
                }
                lastFrameMillis = System.currentTimeMillis();
            }
            // update runs only while the canvas is visible, bracketed by the scene's begin and end
            // of frame with the same tick value.
            if (!hidden && isShown()) {
                frameCount++;
                scene.beginFrame(tick);
                update();
                scene.endFrame(tick);
            }
            // With stepsPerFrame 3, for example, update runs on three passes and the third one
            // repaints.
            if (framesUntilTick == 0) {
                repaintNow();
                if (targetFps != 0) {
                    // With useWait zero the thread blocks on this canvas's monitor until a
                    // notifyAll, such as the ones in stop and setFrameRate(0); otherwise it sleeps
                    // the rest of the frame budget.
                    if (useWait == 0) {
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException ex) {
                                // empty catch block
                            }
                        }
                    } else {
                        try {
                            // Example: a 50 ms budget with 12 ms spent since lastFrameMillis
                            // sleeps 38 ms; an overrun gives a negative value and no sleep.
                            long remaining = frameBudgetMillis - (System.currentTimeMillis() - lastFrameMillis);
                            if (remaining > 0) {
                                Thread.sleep(remaining);
                            }
                        } catch (InterruptedException ex) {
                            // empty catch block
                        }
                        lastFrameMillis = System.currentTimeMillis();
                    }
                }
                framesUntilTick = stepsPerFrame;
            }
            tick = (byte) (tick + 1);
        }
        onStop();
    }

    /**
     * Synchronized so that notifyAll is allowed; it wakes a loop blocked in wait, which then
     * finishes its pass, sees running false and exits.
     */
    public final synchronized boolean stop() {
        if (timer != null) {
            timer.cancel();
        }
        targetFps = 0;
        running = false;
        notifyAll();
        return true;
    }

    public abstract void onTimeout();

    public abstract void onStart();

    public abstract void update();

    public abstract void onStop();

    /**
     * Skipped when the loop is stopped or a paint is already underway; everything drawn comes from
     * scene.paint.
     */
    public void paint(Graphics g) {
        if (!running || painting) {
            return;
        }
        painting = true;
        currentGraphics = g;
        // The full clip is set on the first paint of this canvas, and on every paint on platform
        // 31.
        if (!clipped || platformId == 31) {
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            clipped = true;
        }
        // A pending clip is used for exactly one scene paint, after which the normal clip is put
        // back and the request is cleared.
        if (pendingClip != null) {

            int[] normalClip = clipRect;
            clipRect = pendingClip;
            currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            scene.paint(0, 0, currentGraphics);
            clipRect = normalClip;
            currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            pendingClip = null;
        } else {
            scene.paint(0, 0, currentGraphics);
        }
        painting = false;
    }

    /**
     * The timer period is 1000 / ticksPerSecond ms, e.g. 20 gives 50 ms; values above 1000 give
     * period 0 and negative values a negative one, which java.util.Timer rejects with
     * IllegalArgumentException.
     */
    public final void setFrameRate(int ticksPerSecond) {
        targetFps = ticksPerSecond;
        if (timer != null) {
            timer.cancel();
        }
        // Zero turns pacing off: targetFps 0 keeps run from waiting, the timer is dropped, and any
        // loop already blocked in wait is woken.
        if (ticksPerSecond == 0) {
            timer = null;
            activeTask = null;
            synchronized (this) {
                notifyAll();
            }
            return;
        }
        FrameTask task = new FrameTask(this);
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 1000 / ticksPerSecond, 1000 / ticksPerSecond);
        activeTask = task;
    }

    /**
     * Returns 0 to |modulus| - 1 by taking the magnitude of the remainder, e.g. nextInt -17 with
     * modulus 5 gives -2, then 2. The generator is seeded from the clock on first use, and modulus
     * 0 returns 0 without dividing.
     */
    public static int randomBelow(int modulus) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        if (modulus == 0) {
            return 0;
        }
        int r = random.nextInt() % modulus;
        if (r < 0) {
            r *= -1;
        }
        return r;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public final void repaintNow() {
        // A pending clip requests a full-screen repaint, since paint sets that clip itself;
        // otherwise only clipRect is invalidated. serviceRepaints then blocks until the paint has
        // run, so the loop does not run ahead of drawing.
        if (pendingClip != null) {
            repaint();
        } else {
            repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
        serviceRepaints();
    }

    public static final int[] makeVec3(int x, int y, int z) {
        int[] v = new int[3];
        v[0] = x;
        v[1] = y;
        v[2] = z;
        return v;
    }

    /**
     * Tries the resource path resourcePrefix + name first and falls back to the named entry in the
     * /img.dat archive; returns null when neither yields an image, with the archive error printed.
     */
    public static Image loadImage(String name) throws Exception {
        Image result = null;
        try {
            result = Image.createImage(resourcePrefix + name);
        } catch (Exception ex) {
        }
        if (result == null) {
            try {
                InputStream in = instance.getClass().getResourceAsStream("/img.dat");
                byte[] data = readResource(in, name);
                result = Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    // Archive entries: name length, name bytes, then offset and length of the data.
    public static byte[] readResource(InputStream in, String resourceName) throws IOException {
        // A missing name reads on to the end of the stream and ends in an EOFException. The stream
        // is closed either way.
        DataInputStream dataIn = new DataInputStream(in);
        try {
            while (true) {
                short nameLen = dataIn.readShort();
                byte[] nameBytes = new byte[nameLen];
                readFully(in, nameBytes, nameBytes.length);
                // The name bytes are decoded with the platform default charset and compared
                // exactly.
                if (resourceName.equals(new String(nameBytes))) {
                    int offset = dataIn.readInt();
                    int length = dataIn.readInt();
                    // offset counts bytes after this entry's header, so they are skipped by
                    // reading them into a throwaway buffer.
                    readFully(in, new byte[offset], offset);
                    byte[] data = new byte[length];
                    readFully(in, data, data.length);
                    return data;
                }
                // A non-matching entry skips its 4-byte offset and 4-byte length. Mixing reads on
                // dataIn and the raw stream works because DataInputStream keeps no buffer of its
                // own.
                in.skip(8);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; returns the count actually read, which
     * falls short of toRead when the stream ends (read returns -1) or throws.
     */
    public static int readFully(InputStream in, byte[] buf, int toRead) {
        int totalRead = 0;
        try {
            while (totalRead < toRead) {
                int numRead = in.read(buf, totalRead, toRead - totalRead);
                if (numRead >= 0) {
                    totalRead += numRead;
                    continue;
                }
                return totalRead;
            }
            return totalRead;
        } catch (Exception ex) {
            return totalRead;
        }
    }

    /**
     * Rounds each side up to a multiple of alignment, e.g. w 50 with alignment 16 gives 48, then
     * 64; alignment 0 keeps the size as given.
     */
    public static Image createImage(int w, int h, int alignment) {
        Image result;
        if (alignment == 0) {
            result = Image.createImage(w, h);
        } else {
            int nw = w / alignment * alignment;
            if (nw < w) {
                nw += alignment;
            }
            int nh = h / alignment * alignment;
            if (nh < h) {
                nh += alignment;
            }
            result = Image.createImage(nw, nh);
        }
        return result;
    }

    public void showNotify() {
        long t = System.currentTimeMillis();
        // onTimeout fires only if the canvas is not marked hidden and more than 5000 ms passed
        // since the last such call, so a show that follows a hide does not repeat the hide's call;
        // clearing keys keeps no key marked down across the hidden period.
        if (!hidden && t - lastShowMillis > 5000) {
            lastShowMillis = t;
            onTimeout();
        }
        clearKeyState();
        hidden = false;
    }

    public void hideNotify() {
        // Only the first hide calls onTimeout; further hides while already hidden do nothing more.
        if (!hidden) {
            onTimeout();
        }
        hidden = true;
    }

    public void clearKeyState() {
        int i = keyDown.length - 1;
        while (i >= 0) {
            keyDown[i] = false;
            --i;
        }
    }

    /**
     * Indexed by raw key code or by game action, 0 to 59; a press marks both the code and its
     * action.
     */
    private boolean[] keyDown = new boolean[60];
    private int queueCount = 0;
    /**
     * keyQueue is filled by the key callbacks on the event thread and drained by processKeys on
     * the loop thread, both under this canvas's lock.
     */
    private int[] keyQueue = new int[10];
    private int[] nextKeyQueue = new int[10];
    private int[] prevKeyQueue = new int[10];

    // Queued entries are negative for presses, positive for releases, zero ends the queue.
    public void processKeys() {
        synchronized (this) {
            // Swapped under the lock so a key event arriving during the copy is neither lost nor
            // handled twice; dispatch then runs outside the lock, so handlers do not block the key
            // callbacks.
            System.arraycopy(keyQueue, 0, prevKeyQueue, 0, 10);
            System.arraycopy(nextKeyQueue, 0, keyQueue, 0, 10);
            queueCount = 0;
        }
        // At most nine entries are queued per pass, and a zero marks the end.
        for (int i = 0; i < 10; ++i) {
            if (prevKeyQueue[i] == 0) {
                return;
            }
            if (prevKeyQueue[i] < 0) {
                pressKey(-prevKeyQueue[i]);
                continue;
            }
            releaseKey(prevKeyQueue[i]);
        }
    }

    private final void pressKey(int gameKeyCode) {
        // Codes outside 0 to 59 are ignored. onKeyDown sees the raw entry before the state
        // changes, then the mapped action is marked too, e.g. entry 53 marks keyDown[53] and,
        // through getGameAction, keyDown[8] (FIRE).
        if (gameKeyCode >= keyDown.length || gameKeyCode < 0) {
            return;
        }
        onKeyDown(gameKeyCode);
        keyDown[gameKeyCode] = true;
        gameKeyCode = getGameAction(gameKeyCode);
        if (gameKeyCode > 0) {
            keyDown[gameKeyCode] = true;
        }
    }

    private final void releaseKey(int gameKeyCode) {
        // Mirror of pressKey: clears both the entry and its mapped action after onKeyUp.
        if (gameKeyCode >= keyDown.length || gameKeyCode < 0) {
            return;
        }
        onKeyUp(gameKeyCode);
        keyDown[gameKeyCode] = false;
        gameKeyCode = getGameAction(gameKeyCode);
        if (gameKeyCode > 0) {
            keyDown[gameKeyCode] = false;
        }
    }

    public abstract int getPlatformId();

    /**
     * Maps soft keys to 15 and 17, values that are already actions to themselves, number keys 2,
     * 4, 5, 6 and 8 to directions, then tries the platform mapping, and finally returns the code
     * itself. Passing actions through lets queue entries that already hold an action map to the
     * same value again.
     */
    public int getGameAction(int keyCode) {
        // On platform 26, codes 16, 18 and 19 map to no action.
        if (platformId == 26) {
            switch (keyCode) {
                case 16:
                case 18:
                case 19: {
                    return 0;
                }
            }
        }
        if (keyCode == softKeyLeft) {
            return 15;
        }
        if (keyCode == softKeyRight) {
            return 17;
        }
        switch (keyCode) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
            case FIRE:
            case 15:
            case 17: {
                return keyCode;
            }
            case KEY_NUM2: {
                return UP;
            }
            case KEY_NUM4: {
                return LEFT;
            }
            case KEY_NUM5: {
                return FIRE;
            }
            case KEY_NUM6: {
                return RIGHT;
            }
            case KEY_NUM8: {
                return DOWN;
            }
        }
        int result = super.getGameAction(keyCode);
        if (result != 0) {
            return result;
        }
        return keyCode;
    }

    public synchronized void keyPressed(int keyCode) {
        // Ignores a key already held and stops queueing at nine entries. A press is stored
        // negated: as its action when that is a soft key or when the code is below 35 with a
        // positive action, otherwise as the raw code. E.g. KEY_NUM5 (53) is not below 35 and is
        // queued as -53.
        if (queueCount >= 9 || isKeyDown(keyCode)) {
            return;
        }
        try {
            int action = getGameAction(keyCode);
            if (action == 15 || action == 17 || keyCode < 35 && action > 0) {
                keyQueue[queueCount] = -action;
                ++queueCount;
                return;
            }
        } catch (IllegalArgumentException ex) {
            // empty catch block
        }
        // Negative codes that did not map above are dropped, since after negation they would read
        // as releases in processKeys.
        if (keyCode >= 0) {
            keyQueue[queueCount] = -keyCode;
            ++queueCount;
        }
    }

    public synchronized void keyReleased(int keyCode) {
        // Same mapping as keyPressed, stored positive to mark a release; there is no held-key
        // check, so a release is queued even for a key not marked down.
        if (queueCount >= 9) {
            return;
        }
        try {
            int action = getGameAction(keyCode);
            if (action == 15 || action == 17 || keyCode < 35 && action > 0) {
                keyQueue[queueCount] = action;
                ++queueCount;
                return;
            }
        } catch (IllegalArgumentException ex) {
            // empty catch block
        }
        if (keyCode >= 0) {
            keyQueue[queueCount] = keyCode;
            ++queueCount;
        }
    }

    public void onKeyDown(int keyCode) {
    }

    public void onKeyUp(int keyCode) {
    }

    public boolean isKeyDown(int keyCode) {
        // Codes outside the 60-slot table, including negative ones, read as not down.
        return keyCode < keyDown.length && keyCode >= 0 ? keyDown[keyCode] : false;
    }

    /**
     * Rectangles are {x, y, w, h}; e.g. {0, 0, 10, 10} and {5, 5, 10, 10} give {0, 0, 15, 15}.
     */
    public static final int[] unionRect(int[] r1, int[] r2) {
        int left = Math.min(r1[0], r2[0]);
        int right = Math.max(r1[0] + r1[2], r2[0] + r2[2]);
        int top = Math.min(r1[1], r2[1]);
        int bottom = Math.max(r1[1] + r1[3], r2[1] + r2[3]);
        return new int[]{left, top, right - left, bottom - top};
    }

    public static final int[] makeRect(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    /**
     * Unit vector in fixed point from v0 to v1. E.g. from {0, 0} to {12288, 16384} (3.0, 4.0) the
     * length is about 20480 (5.0) and the result is {2458, 3277}, about {0.6, 0.8}; equal points
     * give {0, 0} rather than dividing by zero.
     */
    public static final int[] normalizeVector(int[] v0, int[] v1) {
        int[] c = subtractVectors(v1, v0);
        int magnitude = vectorLength(c);
        if (magnitude == 0) {
            return new int[]{0, 0};
        }
        return new int[]{fixedDiv(c[0], magnitude), fixedDiv(c[1], magnitude)};
    }

    public static final int vectorLength(int[] v) {
        // Only the first two components are used: each is squared in fixed point, the squares are
        // summed, and the root is taken.
        return fixedAbs(fixedSqrt(fixedMul(v[0], v[0]) + fixedMul(v[1], v[1])));
    }

    /**
     * Multiplies matching components in fixed point; the result is as long as v0, so v1 needs at
     * least as many entries.
     */
    public static final int[] mulVectorsFixed(int[] v0, int[] v1) {
        int[] result = new int[v0.length];
        int i = 0;
        while (i < v0.length) {
            result[i] = fixedMul(v0[i], v1[i]);
            ++i;
        }
        return result;
    }

    public static final int[] subtractVectors(int[] v0, int[] v1) {
        int[] result = new int[v0.length];
        int i = 0;
        while (i < v0.length) {
            result[i] = v0[i] - v1[i];
            ++i;
        }
        return result;
    }

    public void pointerPressed(int x, int y) {
        pressPos[0] = x;
        pressPos[1] = y;
    }

    public void pointerReleased(int x, int y) {
        releasePos[0] = x;
        releasePos[1] = y;
    }

    public void pointerDragged(int x, int y) {
        dragPos[0] = x;
        dragPos[1] = y;
    }

    /**
     * Static initializers run in text order, so fixedBits must stay above every constant derived
     * from it, and fixedMul and fixedDiv must not run before fixedRoundBias is set.
     */
    public static int fixedBits = 12;
    /**
     * fixedScale is 2^12 = 4096, i.e. 1.0. The rounding bias is 2047, and fixedMilli is 4.
     */
    public static int fixedScale = BaseCanvas.intPow(2, fixedBits);
    public static int fixedRoundBias = fixedScale / 2 - 1;
    public static int fixedMilli = (1 << fixedBits) / 1000;
    public static int timeoutMillis = 10000;
    public static final int fixedUnit = BaseCanvas.toFixed(1);
    public static final int fixedHalf = fixedUnit / 2;
    /**
     * Integer.MAX_VALUE minus the rounding bias, with the matching minimum below; ScrollPhysics
     * takes them as its default bounds.
     */
    public static final int fixedMax = Integer.MAX_VALUE - fixedRoundBias;
    public static final int fixedMin = Integer.MIN_VALUE + fixedRoundBias;
    // 12867 is pi in 12-bit fixed point
    public static int fixedTwoPi = fixedMul( 12867, 2 << fixedBits);
    /**
     * fixedHalfPi is 12867 / 2.0 = 6433, a quarter turn. fixedTwoPi is 25734, a full turn.
     */
    public static int fixedHalfPi = fixedDiv(12867, 2 << fixedBits);
    /**
     * 25734 - 6433 = 19301, three quarter turns; fixedCos uses it as the top of its working range.
     */
    public static int fixedThreeHalvesPi = fixedTwoPi - fixedHalfPi;
    public static long lastShowMillis;
    /**
     * One degree in fixed point, the aim step of a turn.
     */
    public static int angleStep = toFixed(1);
    public static int initValue = 0;

    public abstract SoundPlayer createSoundPlayer();

    /**
     * Whole number to fixed point, e.g. 3 becomes 12288; magnitudes from 524288 up overflow.
     */
    public static final int toFixed(int n) {
        return n << fixedBits;
    }

    public static final int fromFixed(int n) {
        // Shifts the magnitude, so it truncates toward zero: -6144 (-1.5) gives -1, where a plain
        // arithmetic shift would give -2.
        boolean negative = false;
        if (n < 0) {
            negative = true;
            n = -n;
        }
        n >>= fixedBits;
        return negative ? -n : n;
    }

    public static final int fixedRound(int x) {
        // Rounds to the nearest whole number with exact halves going toward zero, the same for
        // both signs: 6144 (1.5) gives 1, 6145 gives 2, -6145 gives -2.
        boolean negative = false;
        int intPart = 0;
        int fractionalPart = 0;
        if (x < 0) {
            negative = true;
            x = -x;
        }
        fractionalPart = x & (fixedUnit - 1);
        if (fractionalPart > fixedHalf) {
            intPart = (x >> fixedBits) + 1;
        } else {
            intPart = x >> fixedBits;
        }
        return negative ? -intPart : intPart;
    }

    public static final int fixedAdd(int a, int b) {
        return a + b;
    }

    public static final int fixedSub(int a, int b) {
        return a - b;
    }

    public static final int fixedMul(int a, int b) {
        // The product is taken in long so it cannot overflow before the shift; adding 2047 before
        // dropping 12 bits rounds to nearest with an exact half rounding down. E.g. 8192 times
        // 6144 (2.0 times 1.5) gives 12288 (3.0).
        return (int) ((long) a * b + fixedRoundBias >> fixedBits);
    }

    public static final int fixedDiv(int a, int b) {
        // a is shifted by 24 bits so the quotient keeps 12 extra fractional bits for rounding
        // before the final shift. E.g. fixedDiv(4096, 8192) gives 2048 (0.5); a zero b throws
        // ArithmeticException.
        return (int) (((long) a << fixedBits * 2) / b + fixedRoundBias >> fixedBits);
    }

    // Newton iteration with a fixed number of steps
    public static final int fixedSqrt(int n) {
        if (n == 0) {
            return 0;
        }
        // The first guess is about n / 2, and each step averages the guess with n divided by it.
        // For n 102400 (25.0) the guess runs 12.75, about 7.36, 5.38, 5.01, then settles near 5.0.
        int result = n + fixedRoundBias >> 1;
        int idx = 0;
        while (idx < 8) {
            result = result + fixedDiv(n, result) >> 1;
            ++idx;
        }
        return result;
    }

    /**
     * Cosine of each whole degree from 0 to 90 in 12-bit fixed point, 91 entries, filled once by
     * initCosTable; initCosTable must run before fixedCos or fixedSin, which read it directly.
     */
    private static int[] cosTable;

    public static void initCosTable() {
        if (cosTable != null) {
            return;
        }
        cosTable = new int[]{4096, 4095, 4093, 4090, 4086, 4080, 4073,
                4065, 4056, 4045, 4034, 4021, 4006, 3991, 3974, 3956, 3937,
                3917, 3895, 3873, 3849, 3824, 3797, 3770, 3742, 3712, 3681,
                3649, 3616, 3582, 3547, 3511, 3473, 3435, 3395, 3355, 3314,
                3271, 3228, 3183, 3137, 3091, 3044, 2995, 2946, 2896, 2845,
                2793, 2741, 2687, 2632, 2578, 2521, 2465, 2407, 2349, 2290,
                2231, 2170, 2109, 2048, 1986, 1923, 1859, 1795, 1731, 1666,
                1600, 1534, 1468, 1401, 1333, 1266, 1197, 1129, 1060, 991,
                921, 851, 781, 711, 641, 570, 499, 428, 357, 285, 214, 142,
                71, 0};
    }

    /**
     * Takes fixed-point radians with 12867 as pi. It brings the angle into -pi/2 to 3pi/2, uses
     * cos(x) = -cos(x - pi) and the evenness of cosine to reduce it to 0 to pi/2, then reads the
     * nearest whole degree from the table. E.g. 12867 (pi) becomes 0 with the sign flipped, giving
     * -4096 (-1.0).
     */
    public static final int fixedCos(int angle) {
        int term;
        boolean negative = false;
        while (angle < fixedHalfPi) {
            angle += fixedTwoPi;
        }
        while (angle > fixedThreeHalvesPi) {
            angle -= fixedTwoPi;
        }
        if (angle > fixedHalfPi) {
            angle -= 12867;
            negative = true;
        }
        if (angle < 0) {
            angle = -angle;
        }
        // convert to degrees, still in fixed point, then round to a whole degree
        angle = fixedMul(180 << fixedBits, fixedDiv(angle, 12867));
        // Rounds to the nearest degree by doubling the fractional part and checking whether it
        // reaches 1.0; the clamp keeps a quarter turn that rounds upward inside the 91-entry
        // table.
        term = angle >> fixedBits;
        if (fixedMul(angle - (term << fixedBits), 2 << fixedBits) >= 1 << fixedBits) {
            ++term;
        }
        if (term > 90) {
            term = 90;
        }
        return negative ? -cosLookup(term) : cosLookup(term);
    }

    // The table holds 12-bit fixed-point values; rescale to fixedBits.
    private static int cosLookup(int angle) {
        // With fixedBits at 12 the shift is 0 and entries come back unchanged.
        int shift = 12 - fixedBits;
        if (shift < 0) {
            return cosTable[angle] << -shift;
        }
        return cosTable[angle] >> shift;
    }

    public static final int fixedSin(int angle) {
        // Uses sin(x) = cos(x - pi/2), so it reads the same table.
        return fixedCos(angle - fixedHalfPi);
    }

    public static final int fixedAbs(int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    public static final int degreesToRadians(int n) {
        // The input is in fixed-point degrees: 180.0 (737280) times pi gives 2316060, and dividing
        // by 180.0 gives 12867.
        return fixedDiv(fixedMul(n, 12867), 180 << fixedBits);
    }

    /**
     * base is fixed point and n a plain repeat count; n of 0 or below gives 1.0. E.g.
     * fixedPow(8192, 3), 2.0 cubed, gives 32768 (8.0), with rounding at each step.
     */
    public static final int fixedPow(int base, int n) {
        if (n == 0) {
            return fixedUnit;
        }
        int result = fixedUnit;
        while (n > 0) {
            result = fixedMul(result, base);
            --n;
        }
        return result;
    }

    /**
     * Plain integer power by repeated multiplication, e.g. intPow(2, 12) gives 4096, the value
     * used for fixedScale.
     */
    public static final int intPow(int a, int b) {
        int result = a;
        if (b == 0) {
            return 1;
        }
        while (b - 1 > 0) {
            result *= a;
            --b;
        }
        return result;
    }

    public abstract void onViewChanged(int width, int height);
}
