/*
 * Checks that the menu starts in state 2, reaches state 3 after at least 60 frames, then has three
 * buttons and its current layer attached to the scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletTestBase {

    @Test
    public void splashLeavesForTheMainMenuAfterSixtyFrames() {
        assertEquals(2, menu.state);
        waitState(3);
        assertTrue(menu.frameCount >= 60);
        assertEquals(3, menu.buttonGroup.getFrames().length);
        assertTrue(menu.currentLayer.parent == menu.scene);
    }
}
