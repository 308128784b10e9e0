/*
 * Drives the menu's button row and options row through key presses. It checks that the three
 * buttons wrap with the tile following, that the options lack Continue when no game is parked,
 * that the help text scrolls, and that the selected game starts. atButtons waits for state 3 or 10
 * before each test, and name order lets each test leave the menu where the next one expects it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletTestBase {
    @Before
    public void atButtons() {
        waitFor(new Condition() {
            public boolean holds() {
                return menu.state == 3 || menu.state == 10;
            }
        }, 20000);
        // One more frame lets the layer finish switching, as waitState does.
        frames(1);
    }

    @Test
    public void a_buttonsWrapBothWaysAndTheTileFollows() {
        assertEquals(0, menu.selectedIndex);
        // LEFT raises the selection by one and RIGHT lowers it, so RIGHT from 0 wraps to 2 and
        // LEFT from 2 wraps back to 0.
        scroll(LEFT, 10);
        assertEquals(1, menu.selectedIndex);
        assertEquals(menu.centerX, menu.buttonsNode.pos[0]);
        scroll(RIGHT, 10);
        scroll(RIGHT, 10);
        assertEquals(2, menu.selectedIndex);
        assertEquals(2, menu.buttonGroup.getIndex());
        assertEquals(2, menu.tileGroup.getIndex());
        assertEquals(menu.buttonsNode.pos[0] + menu.offsetX, menu.tileNode.pos[0]);
        scroll(LEFT, 10);
        assertEquals(0, menu.selectedIndex);
        // The best score's digit sits beside the 24-pixel cursor, not over it.
        int[] row = new int[62];
        // Reads one 62-pixel row at y 4 of tile 0 and counts the pixels whose RGB is nonzero, with
        // alpha masked off. If the digit overlapped the cursor, the count would fall below 24 + 4.
        menu.tileImages[0].getRGB(row, 0, 62, 0, 4, 62, 1);
        int lit = 0;
        for (int i = 0; i < row.length; i++) {
            lit += (row[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertEquals(24 + 4, lit);
    }

    @Test
    public void b_fireOpensOptionsWithoutContinueAndBackReturns() {
        openOptions();
        Paintable[] frames = menu.optionsGroup.getFrames();
        // With no parked game the row has five frames and no Continue.
        assertEquals(5, frames.length);
        assertEquals(-1, GameScreen.indexOf(frames, menu.optionItems[1]));
        scroll(LEFT, 11);
        assertEquals(1, menu.optionIndex);
        scroll(RIGHT, 11);
        scroll(RIGHT, 11);
        // Options wrap the same way: RIGHT goes from 1 to 0, then wraps to 4.
        assertEquals(4, menu.optionIndex);
        pick(4);
        waitState(10);
        // This round trip checks that the buttons still respond after Back and leaves the
        // selection at 0 for the next test.
        scroll(LEFT, 10);
        assertEquals(1, menu.selectedIndex);
        scroll(RIGHT, 10);
    }

    @Test
    public void c_helpShowsEveryLineScrollsAndReturns() {
        openOptions();
        pick(2);
        waitState(4);
        frames(2);
        // Child id 8 holds the help lines; if no child has that id, text stays null and the next
        // assert throws.
        Container text = null;
        for (int i = 0; i < menu.currentLayer.children.size(); i++) {
            Widget child = (Widget) menu.currentLayer.children.elementAt(i);
            if (child.getId() == 8) {
                text = (Container) child;
            }
        }
        assertEquals(8, text.children.size());
        // The text has to be taller than the screen for scrolling to have any effect.
        assertTrue(text.getBottom() > BaseCanvas.screenHeight);
        assertEquals(0, text.pos[1]);
        menu.keyPressed(DOWN);
        frames(10);
        menu.keyReleased(DOWN);
        frames(2);
        assertTrue(text.pos[1] < 0);
        menu.keyPressed(UP);
        frames(40);
        menu.keyReleased(UP);
        frames(2);
        // After holding UP, the text rests at 8 rather than at its starting 0.
        assertEquals(8, text.pos[1]);
        press(FIRE);
        waitState(11);
        pick(4);
        waitState(10);
    }

    @Test
    public void d_newGameStartsTheSelectedGame() {
        // Selection 1 opens the slot machine, the same level SlotsTest reaches with startGame(1,
        // 0).
        scroll(LEFT, 10);
        openOptions();
        pick(0);
        waitState(7);
        assertTrue(menu.currentLayer instanceof SlotMachineScreen);
    }
}
