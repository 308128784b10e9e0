import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class, in-process and headless, with the record store in
 * memory, and drives it through the canvas's own key callbacks.
 */
public abstract class MidletTestBase {
    static final int LEFT = '4', RIGHT = '6', FIRE = '5', UP = '2', DOWN = '8';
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

    /** Reads a field of the object's class or a superclass, private ones too. */
    protected static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    protected static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static java.lang.reflect.Field field(Class type, String name) throws Exception {
        for (; type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method declared by the object's class, private ones too, with int or boolean arguments. */
    protected static Object call(Object target, String name, Object... args) {
        try {
            Class[] types = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
            }
            java.lang.reflect.Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until an int field of the target holds the value. */
    protected static void waitField(final Object target, final String name, final int value, long timeoutMillis) {
        waitFor(new Condition() {
            public boolean holds() {
                return getInt(target, name) == value;
            }
        }, timeoutMillis);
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

    /** Holds a key down for some frames. */
    protected static void hold(int keyCode, int frameCount) {
        menu.keyPressed(keyCode);
        frames(frameCount);
        menu.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Waits until the menu reaches the given state, then one frame more: setState passes through
     * interim states (3, 10, 11) on the loop thread and finishes the layer only at its end.
     */
    protected static void waitState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return menu.state == state;
            }
        }, 20000);
        frames(1);
    }

    /** Scrolls the buttons (state 3) or the options (state 11) and waits for them to settle. */
    protected static void scroll(int key, final int settled) {
        press(key);
        waitFor(new Condition() {
            public boolean holds() {
                return menu.state == settled;
            }
        }, 10000);
    }

    protected static void openOptions() {
        press(FIRE);
        waitState(11);
    }

    /** Slides the options row to the frame showing option item, then picks it. */
    protected static void pick(int item) {
        Paintable wanted = menu.optionItems[item];
        while (menu.optionsGroup.getCurrent() != wanted) {
            scroll(LEFT, 11);
        }
        press(FIRE);
    }

    /** From the buttons, selects the game and picks the option item (0 New game, 1 Continue). */
    protected static GameScreen startGame(int level, int item) {
        waitFor(new Condition() {
            public boolean holds() {
                return menu.state == 3 || menu.state == 10 || menu.state == 11;
            }
        }, 20000);
        frames(1);
        if (menu.state == 11) {
            pick(4);
            waitState(10);
        }
        while (menu.selectedIndex != level) {
            scroll(LEFT, 10);
        }
        openOptions();
        pick(item);
        waitState(7);
        return (GameScreen) menu.currentLayer;
    }
}
