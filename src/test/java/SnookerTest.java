/*
 * Tests a snooker game two ways. Four tests play one table through the running menu in name order,
 * each going on where the last one left it. idleTable builds tables outside the frame loop, stages
 * shots by reflection, and judges them by calling evaluateShot or onFrame directly. balls holds 22
 * balls, with ball 0 as the cue ball, and ballSprites indexed by colour supplies the sprites that
 * first contact is compared against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnookerTest extends MidletTestBase {

    private static Ball ball(SnookerScreen game, int index) {
        return ((Ball[]) get(game, "balls"))[index];
    }

    private static Drawable sprite(SnookerScreen game, int colour) {
        return ((Drawable[]) get(game, "ballSprites"))[colour];
    }

    @Test
    public void a_theTableIsRackedAndTheCueBallPlacedInTheD() {
        SnookerScreen game = (SnookerScreen) startGame(2, 0);
        waitField(game, "gameState", 0, 5000);
        // The opening prompt has command -18, the same command used below to show the cue-ball
        // prompt again.
        assertEquals(-18, game.currentDialog.getCommand());
        assertEquals(34, ball(game, 1).coords[0]);
        assertEquals(31, ball(game, 1).coords[1]);
        assertEquals(26, ball(game, 11).coords[0]);
        assertEquals(15, ball(game, 11).coords[1]);
        assertEquals(34, ball(game, 21).coords[0]);
        assertEquals(10, ball(game, 21).coords[1]);
        assertEquals(46, ball(game, 16).coords[0]);
        // getKeyCode turns a Canvas game action into this device's key code, because hold and
        // press take key codes. Holding RIGHT stops the marker at x 46.
        hold(menu.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT), 30);
        Widget marker = (Widget) get(game, "cueBall");
        assertEquals(46, marker.coords[0]);
        hold(menu.getKeyCode(javax.microedition.lcdui.Canvas.DOWN), 30);
        // Holding DOWN pulls x back to 34 as y reaches 106, so the x the marker may take depends
        // on its y.
        assertEquals(34, marker.coords[0]);
        assertEquals(106, marker.coords[1]);
        // Fire puts the enabled cue ball on the marker's spot and moves to state 1.
        press(FIRE);
        waitField(game, "gameState", 1, 5000);
        assertTrue(ball(game, 0).enabled);
        assertEquals(34, ball(game, 0).coords[0]);
        assertEquals(106, ball(game, 0).coords[1]);
    }

    @Test
    public void b_sevenAndNineTurnTheAimAndTheShotIsJudged() {
        final SnookerScreen game = (SnookerScreen) menu.currentLayer;
        int angle = getInt(game, "aimAngle");
        press('9');
        // 9 raises aimAngle and 7 lowers it by the same amount, so one press of each returns to
        // the start.
        assertTrue(getInt(game, "aimAngle") > angle);
        press('7');
        assertEquals(angle, getInt(game, "aimAngle"));
        // Under a prompt the shot is still judged once, after the balls stop.
        game.showDialog(menu.getProperty("M_SNOOKER_POSITION_CUE_BALL"), (short) -18);
        // The first fire enters state 2 at once; the second, eight frames later, enters state 6,
        // which lasts while the balls run.
        press(FIRE);
        assertEquals(2, getInt(game, "gameState"));
        frames(8);
        press(FIRE);
        waitField(game, "gameState", 6, 2000);
        waitFor(new Condition() {
            public boolean holds() {
                return getInt(game, "gameState") != 6;
            }
        }, 30000);
        assertTrue(ball(game, 18).coords[1] < 94);
        // The shot ends in state 4 with foulReason 2 and exactly one shot counted.
        assertEquals(4, getInt(game, "gameState"));
        assertEquals(2, getInt(game, "foulReason"));
        assertEquals(1, getInt(game, "shotCount"));
    }

    @Test
    public void c_aFoulCostsALifeAndPlayGoesOn() {
        SnookerScreen game = (SnookerScreen) menu.currentLayer;
        // Follows the foul in the previous test: play returns to state 1 with 4 lives.
        waitField(game, "gameState", 1, 10000);
        assertEquals(4, game.lives);
    }

    /** A table of its own, outside the running loop, for the foul and scoring rules. */
    private static SnookerScreen idleTable() {
        // Never made the current layer, so only direct calls drive it.
        SnookerScreen game = new SnookerScreen(menu);
        game.buildContent();
        set(game, "gameState", Integer.valueOf(10));
        return game;
    }

    /**
     * firstContact -1 means nothing was hit. Potted balls fill pottedBalls from the front, and
     * pottedCount sets how many are judged; the current dialog is cleared first so evaluateShot
     * opens a new one.
     */
    private static void shot(SnookerScreen game, int target, int firstContact, int... potted) {
        set(game, "selectedColourIndex", Integer.valueOf(target));
        set(game, "firstContactSprite", firstContact < 0 ? null : sprite(game, firstContact));
        Ball[] pottedBalls = (Ball[]) get(game, "pottedBalls");
        for (int i = 0; i < potted.length; i++) {
            pottedBalls[i] = ball(game, potted[i]);
        }
        set(game, "pottedCount", Integer.valueOf(potted.length));
        game.currentDialog = null;
        call(game, "evaluateShot");
    }

    @Test
    public void d_foulsAreCalledInOrder() {
        SnookerScreen game = idleTable();
        // Each staged shot replaces foulReason, and the fourth one, which pots ball 16 with ball
        // 2, also ends in state 4 with dialog -11.
        shot(game, 0, 0, 0, 1);
        assertEquals(0, getInt(game, "foulReason"));
        shot(game, 0, -1);
        assertEquals(1, getInt(game, "foulReason"));
        shot(game, 0, 3);
        assertEquals(2, getInt(game, "foulReason"));
        shot(game, 0, 0, 2, 16);
        assertEquals(3, getInt(game, "foulReason"));
        assertEquals(4, getInt(game, "gameState"));
        assertEquals(-11, game.currentDialog.getCommand());
        set(game, "gameState", Integer.valueOf(3));
        set(game, "powerLevel", Integer.valueOf(1));
        // From state 3 with powerLevel 1, a single onFrame reports foul 4; none of these shots
        // changed the score from 0.
        game.onFrame(game);
        assertEquals(4, getInt(game, "foulReason"));
        assertEquals(0, game.getScore());
        game.releaseResources();
    }

    @Test
    public void e_potsScoreAndARedLeadsToANomination() {
        SnookerScreen game = idleTable();
        // Potting balls 2 and 3 on colour 0 scores 2 and enters state 7; dismissing the dialog
        // moves to nomination in state 9.
        shot(game, 0, 0, 2, 3);
        assertEquals(2, game.getScore());
        assertEquals(7, getInt(game, "gameState"));
        game.dismissDialog();
        assertEquals(9, getInt(game, "gameState"));
        game.keyDown(menu.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
        assertEquals(6, getInt(game, "selectedColourIndex"));
        game.keyDown(menu.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        game.keyDown(menu.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        assertEquals(2, getInt(game, "selectedColourIndex"));
        // Fire confirms nominated colour 2 and returns to state 1.
        game.keyDown(FIRE);
        assertEquals(1, getInt(game, "gameState"));
        // Potting ball 17 with colour 2 as target and first contact adds 3 and enters state 8.
        shot(game, 2, 2, 17);
        assertEquals(2 + 3, game.getScore());
        assertEquals(8, getInt(game, "gameState"));
        game.releaseResources();
    }

    @Test
    public void f_clearingTheTableGivesTheShotAndLivesBonuses() {
        SnookerScreen game = idleTable();
        // With balls 1 to 21 off, only the cue ball is left, so one onFrame in state 1 finds the
        // table clear and enters state 11.
        for (int i = 1; i < 22; i++) {
            ball(game, i).enabled = false;
        }
        set(game, "shotCount", Integer.valueOf(30));
        game.setLives(3);
        game.setScore(100);
        set(game, "gameState", Integer.valueOf(1));
        game.onFrame(game);
        assertEquals(11, getInt(game, "gameState"));
        // Each dismissDialog steps through the end: 100 becomes 120 after 30 shots, then 150 with
        // 3 lives. Next comes a dialog with command -17, and after that state 15.
        game.dismissDialog();
        assertEquals(120, game.getScore());
        game.dismissDialog();
        assertEquals(150, game.getScore());
        game.dismissDialog();
        assertEquals(-17, game.currentDialog.getCommand());
        game.dismissDialog();
        assertEquals(15, getInt(game, "gameState"));
        game.releaseResources();
    }

    @Test
    public void f_aHeadOnHitPassesTheSpeedOnLessATenth() {
        BaseCanvas.initCosTable();
        Ball moving = new Ball(new Drawable());
        Ball still = new Ball(new Drawable());
        still.store.setProperty(708031, BaseCanvas.toFixed(4));
        moving.store.setSpeed(BaseCanvas.toFixed(1), 0);
        // readState runs before and after collideWith, so velocity shows each store's speed at
        // that moment.
        moving.readState();
        still.readState();
        assertTrue(moving.collideWith(still));
        moving.readState();
        still.readState();
        assertEquals(0, moving.velocity[0]);
        // The moving ball stops and the still one takes nine tenths of one unit: 4096 × 9 / 10 =
        // 3686, within 1.
        assertEquals(BaseCanvas.toFixed(1) * 9 / 10, still.velocity[0], 1);
    }

    @Test
    public void g_continueRestoresEveryBallTheScoreAndTheLives() {
        SnookerScreen game = (SnookerScreen) menu.currentLayer;
        // Runs after the idle-table tests on the game left in play earlier, which is still the
        // current layer.
        waitField(game, "gameState", 1, 10000);
        int[][] where = new int[22][];
        for (int i = 0; i < 22; i++) {
            where[i] = new int[]{ball(game, i).coords[0], ball(game, i).coords[1]};
        }
        ball(game, 5).enabled = false;
        game.setScore(9);
        game.lives = 2;
        // Sets state 1 before parking, so the restored game is expected back in state 1.
        call(game, "changeState", 1);
        press('0');
        waitState(11);
        pick(4);
        waitState(3);
        // Continue on level 2 must bring back each of the 22 ball positions, ball 5 disabled,
        // score 9 and 2 lives.
        game = (SnookerScreen) startGame(2, 1);
        assertEquals(9, game.getScore());
        assertEquals(2, game.lives);
        assertFalse(ball(game, 5).enabled);
        for (int i = 0; i < 22; i++) {
            assertEquals(where[i][0], ball(game, i).coords[0]);
            assertEquals(where[i][1], ball(game, i).coords[1]);
        }
        assertEquals(1, getInt(game, "gameState"));
    }
}
