/*
 * Leaves the splash (state 2) for the buttons with one key within 60 frames, then picks option
 * item 5 and checks that frames stop advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends MidletTestBase {

    @Test
    public void anyKeyLeavesTheSplashAndExitEndsTheMidlet() {
        assertEquals(2, menu.state);
        press('1');
        waitState(3);
        assertTrue(menu.frameCount < 60);
        openOptions();
        pick(5);
        sleep(2000);
        int frames = menu.frameCount;
        sleep(1000);
        assertEquals(frames, menu.frameCount);
    }
}
