/*
 * Calls helpers and widgets directly rather than through keys; the running MIDlet comes only from
 * MidletTestBase. The fixed-point checks fit a scale where 4096 is one: fixedCos(0) gives 4096,
 * and 6144 (1.5) times 8192 (2) gives 12288 (3). The mover and counter checks trace positions and
 * bounds step by step through update calls and setters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules the jobs rest on: fixed-point math, text wrap, the resource files, and the movers and
 * counters of the widget framework. The MIDlet runs so that fonts and images work.
 */
public class RulesTest extends MidletTestBase {

    @Test
    public void fixedPointMath() {
        // With 4096 as one, 1.5 × 2 = 3 and 1 / 2 = 0.5.
        assertEquals(12288, BaseCanvas.fixedMul(6144, 8192));
        assertEquals(2048, BaseCanvas.fixedDiv(4096, 8192));
        // -6144 is -1.5, and the result is -1 rather than the -2 that flooring would give.
        assertEquals(-1, BaseCanvas.fromFixed(-6144));
        // 10192 (about 2.49) and 7782 (about 1.90) both round to the nearest whole, 2.
        assertEquals(2, BaseCanvas.fixedRound(BaseCanvas.toFixed(2) + 2000));
        assertEquals(2, BaseCanvas.fixedRound(7782));
        assertEquals(BaseCanvas.toFixed(4), BaseCanvas.fixedPow(BaseCanvas.toFixed(2), 2));
        // The square root of 4 (16384) is 2 (8192), within 4 units.
        assertTrue(Math.abs(BaseCanvas.fixedSqrt(16384) - 8192) < 4);
        BaseCanvas.initCosTable();
        assertEquals(4096, BaseCanvas.fixedCos(0));
        assertEquals(0, BaseCanvas.fixedSin(0));
        // 180 degrees gives 12867, which is π × 4096 (12867.96) truncated.
        assertEquals(12867, BaseCanvas.degreesToRadians(BaseCanvas.toFixed(180)));
        // The rectangles are x, y, width, height: (5, 5, 10, 10) ends at 15, so the union spans 0
        // to 15.
        assertArrayEquals(new int[]{0, 0, 15, 15}, BaseCanvas.unionRect(new int[]{0, 0, 10, 10}, new int[]{5, 5, 10, 10}));
        assertArrayEquals(new int[]{0, 0}, BaseCanvas.normalizeVector(new int[]{7, 7}, new int[]{7, 7}));
    }

    @Test
    public void textWrapsIntoCentredLinesWithinTheWidth() {
        TextLabel label = new TextLabel("one two three four five six seven eight nine ten");
        // The height of one unwrapped line; after wrapping, the height must be this times the line
        // count.
        int oneLine = label.getBounds()[3];
        label.wrapText(60);
        Vector lines = (Vector) get(label, "lines");
        assertTrue(lines.size() > 2);
        assertEquals(60, label.getBounds()[2]);
        assertEquals(oneLine * lines.size(), label.getBounds()[3]);
        // Bounds are centred on the label's origin, so a width of 60 puts x at -30.
        assertEquals(-30, label.getBounds()[0]);
        // Empty text sets the wrapped lines back to null.
        label.setText("");
        assertNull(get(label, "lines"));
        // buildDialog wraps its message as well, so the dialog's sprite content has lines.
        Widget dialog = GameScreen.buildDialog(new Container(0, 0, 60, 100), "one two three four five six", (short) 0, 0);
        assertNotNull(get(dialog.getSprite().getContent(), "lines"));
    }

    @Test
    public void everyArchiveEntryAndTextIsFound() throws Exception {
        String[] names = {"g_pi", "g_po", "thwump", "foul", "j_ju", "j_fa", "ting", "win"};
        for (int i = 0; i < names.length; i++) {
            // Each named entry must come back as a WAV file: "RIFF" at byte 0 and "WAVE" at byte 8
            // of the standard RIFF header.
            byte[] wav = BaseCanvas.readResource(MenuScreen.openResource("/audio.dat"), names[i]);
            assertEquals("RIFF", new String(wav, 0, 4));
            assertEquals("WAVE", new String(wav, 8, 4));
        }
        assertEquals("You lost a life", menu.getProperty("M_LOST_LIFE"));
        // A key with no text gives null, not a default string.
        assertNull(menu.getProperty("Snooker8"));
    }

    @Test
    public void aWrappingMoverReentersAtTheOtherBoundAndAStoppingOneHalts() {
        Widget target = new Widget(0, 0, null);
        final int[] events = new int[2];
        target.listener = new GameScreenListener(events);
        Mover mover = new Mover(target, 15);
        mover.setParam(1, -10);
        mover.setParam(0, 10);
        mover.setParam(4, 7);
        mover.setParam(3, 4);
        // The position traces 4, 8, then 12, which re-enters at -8 (12 - 20) across the -10..10
        // span. The listener hears the event set in param 4, which is 7.
        for (int i = 0; i < 3; i++) {
            mover.update();
        }
        assertEquals(-8, target.pos[0]);
        assertEquals(7, events[1]);
        mover.setParam(4, 9);
        mover.setParam(10220220, BaseCanvas.toFixed(-6));
        // After the change, two updates leave the target on the -10 bound with param 3 at 0. The
        // listener hears event 9 with type 15, the value given to the constructor.
        mover.update();
        mover.update();
        assertEquals(-10, target.pos[0]);
        assertEquals(0, mover.getParam(3));
        assertEquals(9, events[1]);
        assertEquals(15, events[0]);
        ScrollPhysics store = new ScrollPhysics(target);
        store.setProperty(708031, BaseCanvas.toFixed(5));
        store.setSpeed(BaseCanvas.toFixed(1), 0);
        // One update at a speed of toFixed(1) leaves the target at 6, after setProperty gave the
        // store 5.
        store.update();
        assertEquals(6, target.pos[0]);
    }

    @Test
    public void aCounterPadsAlignsAndMeasuresItsDigits() {
        Drawable digits = new Drawable(GameScreen.loadHudImage(), 0, 0, 6, 8, 10);
        Counter counter = new Counter(100, 0, 3, digits);
        counter.setValue(7);
        assertArrayEquals(new int[]{100, 0, 6, 8}, counter.getBounds());
        counter.setWrap(1);
        counter.setAlign(-1);
        counter.setSpacing(1);
        // With wrap, right alignment and spacing 1, the width is three 6-pixel digits plus two
        // 1-pixel gaps, 20, and x moves left to 100 - 20.
        assertArrayEquals(new int[]{100 - 20, 0, 20, 8}, counter.getBounds());
        counter.setValue(12345);
        counter.setVAlign(1);
        // 12345 still measures three digits wide, and vertical alignment 1 lifts y by half the
        // 8-pixel height.
        assertArrayEquals(new int[]{100 - 20, -4, 20, 8}, counter.getBounds());
    }

    /** Records the last actor event a widget's listener hears. */
    static class GameScreenListener implements ComponentListener {
        private final int[] events;

        GameScreenListener(int[] events) {
            this.events = events;
        }

        public void onCommand(Widget widget) {
        }

        public void onFrameChanged(Widget widget, Drawable drawable) {
        }

        public boolean onFrame(Widget widget) {
            return true;
        }

        public boolean canDismiss(Widget widget) {
            return true;
        }

        /**
         * Both slots are overwritten on each call, so the test sees only the latest event.
         */
        public boolean onActorEvent(Widget widget, int type, int event) {
            events[0] = type;
            events[1] = event;
            return true;
        }

        public void onValueChanged(Widget widget, int value) {
        }
    }
}
