import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class, in-process and headless, with the record store in
 * memory, and drives it through the canvas's own key callbacks.
 */
public abstract class MidletTestBase {
    protected static GameMenu menu;

    public interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return BaseCanvas.instance != null && BaseCanvas.instance.frameCount > 0;
            }
        }, 10000);
        menu = (GameMenu) BaseCanvas.instance;
    }

    protected static void waitFor(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    protected static void frames(int n) {
        final int target = menu.frameCount + n;
        waitFor(new Condition() {
            public boolean holds() {
                return menu.frameCount >= target;
            }
        }, 20000 + n * 200L);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases a key, a frame apart, as the host does.
     */
    protected static void press(int keyCode) {
        menu.keyPressed(keyCode);
        frames(2);
        menu.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Waits until the menu reaches the given state.
     */
    protected static void waitState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return menu.state == state;
            }
        }, 20000);
    }
}
