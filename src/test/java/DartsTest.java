/*
 * Tests the darts game through MidletTestBase. Some tests run a game inside the live menu loop,
 * press keys and wait on its fields. Others build an idle game, set its private fields by name and
 * call its private methods to check scoring, turns, busts, the computer's aim and saving. The
 * tests run in name order because g works on the game that a left running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes a run before g, which reads a's game from menu.currentLayer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DartsTest extends MidletTestBase {

    /** A game of its own, outside the running loop, for the scoring rules. */
    private static DartsGame idleGame() {
        DartsGame game = new DartsGame(menu);
        // The menu never starts this game, so its content is built directly before fields are set.
        game.buildContent();
        set(game, "gameState", Integer.valueOf(13));
        return game;
    }

    private static int score(DartsGame game, int angle, int distance) {
        set(game, "aimAngle", Integer.valueOf(angle));
        set(game, "aimDistance", Integer.valueOf(distance));
        return ((Integer) call(game, "scoreForAim")).intValue();
    }

    private static void throwDart(DartsGame game, int angle, int distance) {
        set(game, "aimAngle", Integer.valueOf(angle));
        set(game, "aimDistance", Integer.valueOf(distance));
        // Type 17 with event 9 is what an actor driving both axes fires on arrival, so the aimed
        // throw is scored without a flight.
        game.onActorEvent(new Widget(), 17, 9);
    }

    /**
     * Sets up the start of a player turn with the opening double already scored, so remaining is
     * what the next dart must finish.
     */
    private static void playerNeeds(DartsGame game, int remaining) {
        set(game, "playerScore", Integer.valueOf(remaining));
        set(game, "playerDoubled", Boolean.TRUE);
        set(game, "playerTurn", Boolean.TRUE);
        set(game, "turnScore", Integer.valueOf(0));
        set(game, "throwCount", Integer.valueOf(0));
    }

    @Test
    public void a_aimFireFireThrowsTheDartToTheMark() {
        DartsGame game = (DartsGame) startGame(0, 0);
        // The first FIRE is pressed only once state 1 is reached, and the second only after state
        // 2.
        waitField(game, "gameState", 1, 10000);
        press(FIRE);
        waitField(game, "gameState", 2, 5000);
        press(FIRE);
        waitField(game, "throwCount", 1, 10000);
        Widget dart = ((Widget[]) get(game, "thrownDarts"))[0];
        Actor flight = dart.getXActor();
        // The dart must rest where its flight actor was aiming, read back through the actor's two
        // fixed-point keys, and state 9 shows that the actor has stopped.
        assertEquals(BaseCanvas.fromFixed(flight.getProperty(10220212)), dart.pos[0]);
        assertEquals(BaseCanvas.fromFixed(flight.getProperty(10220213)), dart.pos[1]);
        assertEquals(9, flight.state);
        assertTrue(dart.parent == game);
    }

    @Test
    public void b_scoreBands() {
        DartsGame game = idleGame();
        // At angle 0 the segment is worth 6 at distance 33, 18 at 25 and 12 at 41. Distance 2
        // scores 50 and 4 scores 25, while 44 scores nothing. Angle 355 stays in the 6 segment; 10
        // and 350 fall in its neighbours.
        assertEquals(50, score(game, 0, 2));
        assertEquals(25, score(game, 0, 4));
        assertEquals(18, score(game, 0, 25));
        assertEquals(12, score(game, 0, 41));
        assertEquals(6, score(game, 0, 33));
        assertEquals(0, score(game, 0, 44));
        assertEquals(10, score(game, 10, 33));
        assertEquals(6, score(game, 355, 33));
        assertEquals(13, score(game, 350, 33));
        game.releaseResources();
    }

    @Test
    public void c_openingDoubleThenThreeDartsMakeATurn() {
        DartsGame game = idleGame();
        set(game, "throwCount", Integer.valueOf(0));
        // Before the opening double, the single 6 adds nothing to the turn. The double 12 opens
        // the turn and play stays in state 1. The 18 brings the turn to 30, taking 501 to 471, and
        // the turn ends in state 7.
        throwDart(game, 0, 33);
        assertEquals(0, getInt(game, "turnScore"));
        assertFalse(((Boolean) get(game, "playerDoubled")).booleanValue());
        throwDart(game, 0, 41);
        assertTrue(((Boolean) get(game, "playerDoubled")).booleanValue());
        assertEquals(12, getInt(game, "turnScore"));
        assertEquals(1, getInt(game, "gameState"));
        throwDart(game, 0, 25);
        assertEquals(501 - 30, getInt(game, "playerScore"));
        assertEquals(7, getInt(game, "gameState"));
        game.releaseResources();
    }

    @Test
    public void d_bustLeavingOneAndZeroWithoutADouble() {
        DartsGame game = idleGame();
        playerNeeds(game, 12);
        throwDart(game, 0, 25);
        // Scoring 18 with 12 left overshoots, so dialog -11 appears and the score goes back to 12.
        assertEquals(-11, game.currentDialog.getCommand());
        assertEquals(12, getInt(game, "playerScore"));
        playerNeeds(game, 13);
        // Clearing the dialog makes the next check see a newly shown one: a double 12 with 13 left
        // would leave 1.
        game.currentDialog = null;
        throwDart(game, 0, 41);
        assertEquals(-11, game.currentDialog.getCommand());
        playerNeeds(game, 6);
        throwDart(game, 0, 33);
        // A single 6 with 6 left would reach zero without a double; the turn ends in state 7 with
        // 6 still left.
        assertEquals(7, getInt(game, "gameState"));
        assertEquals(6, getInt(game, "playerScore"));
        game.releaseResources();
    }

    @Test
    public void e_finishingOnADoubleWinsAndSaves() throws Exception {
        DartsGame game = idleGame();
        playerNeeds(game, 12);
        set(game, "cpuScore", Integer.valueOf(300));
        // Finishing 12 with a double 6 wins: state 10, and the game score becomes the computer's
        // remaining 300. Dismissing the dialog gives state 9, FIRE saves, and the saved record
        // begins with 300 and two totals of 501.
        throwDart(game, 0, 41);
        assertEquals(10, getInt(game, "gameState"));
        assertEquals(300, game.getScore());
        game.dismissDialog();
        assertEquals(9, getInt(game, "gameState"));
        game.keyDown(FIRE);
        DataInputStream saved = game.loadData();
        byte[] record = new byte[saved.available()];
        saved.readFully(record);
        assertEquals("300,501,501,0,0,", new String(record).substring(0, 16));
        assertEquals(-17, game.currentDialog.getCommand());
        game.releaseResources();
    }

    @Test
    public void f_cpuAimsForTheBullThenForItsDouble() {
        DartsGame game = idleGame();
        set(game, "playerTurn", Boolean.FALSE);
        set(game, "fudgeFactor", Integer.valueOf(0));
        set(game, "throwCount", Integer.valueOf(1));
        // With fudgeFactor 0 the computer hits exactly where it aims. Before its double it aims
        // for 50; once doubled with 32 left, it aims for 32 inside the double range.
        call(game, "computeAim");
        assertEquals(50, ((Integer) call(game, "scoreForAim")).intValue());
        set(game, "cpuDoubled", Boolean.TRUE);
        set(game, "cpuScore", Integer.valueOf(32));
        call(game, "computeAim");
        assertEquals(32, ((Integer) call(game, "scoreForAim")).intValue());
        assertTrue(((Boolean) call(game, "isDoubleRange")).booleanValue());
        game.releaseResources();
    }

    @Test
    public void g_theCpuWinningTheMatchEndsTheGame() {
        DartsGame game = (DartsGame) menu.currentLayer;
        set(game, "gameState", Integer.valueOf(13));
        set(game, "cpuScore", Integer.valueOf(50));
        set(game, "cpuDoubled", Boolean.TRUE);
        set(game, "playerTurn", Boolean.FALSE);
        set(game, "fudgeFactor", Integer.valueOf(0));
        set(game, "turnScore", Integer.valueOf(0));
        call(game, "clearThrows");
        // The computer needs 50, has doubled and throws next; state 5 starts its turn. Its win
        // gives state 12. FIRE returns to menu state 11, and the save is gone: the level is locked
        // and savedValues[0] is 0.
        call(game, "setGameState", 5);
        waitField(game, "gameState", 12, 20000);
        press(FIRE);
        waitState(11);
        assertFalse(menu.isLevelUnlocked(0));
        assertEquals(0, menu.savedValues[0]);
    }

    @Test
    public void h_continueRestoresScoresAndAimSpeeds() throws Exception {
        DartsGame game = (DartsGame) startGame(0, 0);
        waitField(game, "gameState", 1, 10000);
        set(game, "gameState", Integer.valueOf(13));
        set(game, "cpuScore", Integer.valueOf(200));
        set(game, "playerScore", Integer.valueOf(150));
        set(game, "playerDoubled", Boolean.TRUE);
        set(game, "aimSpeed", Integer.valueOf(BaseCanvas.toFixed(5000)));
        // After the save, '0' leaves for the menu and pick(4) returns to state 3. Continuing with
        // startGame(0, 1) must restore both totals, the score 77, the opening double and the aim
        // speed; swingPeriod must come back as toFixed(2000).
        game.setScore(77);
        game.saveGame();
        press('0');
        waitState(11);
        pick(4);
        waitState(3);
        assertEquals(77, menu.savedValues[0]);
        assertTrue(menu.isLevelUnlocked(0));
        game = (DartsGame) startGame(0, 1);
        assertEquals(200, getInt(game, "cpuScore"));
        assertEquals(150, getInt(game, "playerScore"));
        assertEquals(77, game.getScore());
        assertTrue(((Boolean) get(game, "playerDoubled")).booleanValue());
        assertEquals(BaseCanvas.toFixed(5000), getInt(game, "aimSpeed"));
        assertEquals(BaseCanvas.toFixed(2000), getInt(game, "swingPeriod"));
    }
}
