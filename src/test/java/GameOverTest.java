/*
 * Runs in name order on one shared MIDlet. It parks a running darts game from the options and
 * resumes it, exits over a parked game, then plays a new game to its end. The second test picks up
 * the game the first one resumed, through menu.currentLayer, so the order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest extends MidletTestBase {

    /**
     * The HUD bar missing from the menu scene is how these tests see that a game was dropped.
     */
    private static boolean hudShown(GameScreen game) {
        return menu.scene.children.contains(game.hudBar);
    }

    @Test
    public void a_theRightSoftKeyParksTheGameFrozenAndContinueResumesIt() {
        DartsGame game = (DartsGame) startGame(0, 0);
        waitField(game, "gameState", 1, 10000);
        press(-7);
        waitState(11);
        assertTrue(get(menu, "pendingScreen") == game);
        Paintable[] options = menu.optionsGroup.getFrames();
        // While a game is parked, the options row drops item 0 and includes item 1 (Continue, by
        // startGame's own doc).
        assertEquals(-1, GameScreen.indexOf(options, menu.optionItems[0]));
        assertTrue(GameScreen.indexOf(options, menu.optionItems[1]) >= 0);
        // aimAngle holding still for 24 frames shows the parked game no longer updates; after
        // Continue it moves again.
        int angle = getInt(game, "aimAngle");
        frames(24);
        assertEquals(angle, getInt(game, "aimAngle"));
        pick(1);
        waitState(7);
        assertTrue(menu.currentLayer == game);
        assertEquals(1, getInt(game, "gameState"));
        frames(24);
        assertTrue(angle != getInt(game, "aimAngle"));
    }

    @Test
    public void b_exitOverAParkedGameRecordsItsScoreAndDropsIt() {
        DartsGame game = (DartsGame) menu.currentLayer;
        game.setScore(40);
        press('0');
        waitState(11);
        pick(5);
        waitState(11);
        assertNull(get(menu, "pendingScreen"));
        assertEquals(40, menu.savedValues[0]);
        assertFalse(hudShown(game));
        assertTrue(menu.frameCount > 0);
    }

    @Test
    public void c_losingTheLastLifeEndsTheGameWithANewHighScore() throws Exception {
        DartsGame game = (DartsGame) startGame(0, 0);
        waitField(game, "gameState", 1, 10000);
        set(game, "gameState", Integer.valueOf(13));
        game.setScore(90);
        game.lives = 1;
        // With one life, the first loseLife leaves 0 lives and message -3. The second sets -4,
        // locks level 0 and, once the menu reaches options, leaves 90 in savedValues[0].
        game.loseLife();
        assertEquals(0, game.lives);
        assertEquals(-3, game.messageId);
        game.loseLife();
        assertEquals(-4, game.messageId);
        assertFalse(menu.isLevelUnlocked(0));
        waitState(11);
        assertFalse(hudShown(game));
        assertEquals(90, menu.savedValues[0]);
        // Zeroing the slot before loadProgress shows that the 90 is read back from the record
        // store rather than left in memory.
        menu.savedValues[0] = 0;
        menu.loadProgress();
        assertEquals(90, menu.savedValues[0]);
    }
}
