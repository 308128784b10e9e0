import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest extends MidletTestBase {

    @Test
    public void exitInTheOptionsRowEndsTheMidlet() {
        waitState(3);
        openOptions();
        pick(5);
        sleep(2000);
        int frames = menu.frameCount;
        sleep(1000);
        assertEquals(frames, menu.frameCount);
    }
}
