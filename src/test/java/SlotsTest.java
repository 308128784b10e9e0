/*
 * Checks the slot machine two ways. Machines from idleMachine stay outside the frame loop and are
 * driven by reflection and direct keyDown, onFrame and private-method calls to test wins, holds,
 * nudges and streaks. The last five tests play one machine through the running menu in name order,
 * each starting from the credits, score and reels the previous one left. A reel position is its
 * symbol index times 16, and spinTo rewrites the stop targets just after the spin key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotsTest extends MidletTestBase {
    static final int SPIN = '*', COLLECT = '#';

    /** A machine of its own, outside the running loop, for the win rules. */
    private static SlotMachineScreen idleMachine() {
        // Never made the current layer, so only the test's own calls change it, and each test ends
        // with releaseResources.
        SlotMachineScreen machine = new SlotMachineScreen(menu);
        machine.buildContent();
        return machine;
    }

    /**
     * Stores each symbol index as index × 16, the same step the spin tests expect when reels stop.
     */
    private static void reels(SlotMachineScreen machine, int a, int b, int c) {
        set(machine, "reelPositions", new int[]{a * 16, b * 16, c * 16});
    }

    /**
     * Flags only the listed cells of a nine-cell grid, leaving the rest false, and returns
     * countWinLines' result for that grid.
     */
    private static int lines(SlotMachineScreen machine, int... lit) {
        boolean[] flags = new boolean[9];
        for (int i = 0; i < lit.length; i++) {
            flags[lit[i]] = true;
        }
        set(machine, "lightFlags", flags);
        return ((Integer) call(machine, "countWinLines")).intValue();
    }

    /** Spins and, while the reels turn, sets where they stop. */
    private static void spinTo(SlotMachineScreen machine, int a, int b, int c) {
        press(SPIN);
        // The array is changed in place after press has waited four frames, so the turning reels
        // stop on these values without any set call.
        int[] targets = (int[]) get(machine, "reelTargets");
        targets[0] = a;
        targets[1] = b;
        targets[2] = c;
        waitFor(new Condition() {
            public boolean holds() {
                // State 1 lasts while the reels turn, so any other state means they have stopped.
                return getInt(machine, "state") != 1;
            }
        }, 15000);
    }

    @Test
    public void a_twoOrThreeOfAKindPayAndTheLightGridGivesFeatures() {
        SlotMachineScreen machine = idleMachine();
        reels(machine, 7, 7, 3);
        // Two of a kind on the first two reels pays 80 and three of a kind pays 120; 1, 2, 1 pays
        // 0 even though two reels show 1.
        assertEquals(80, ((Integer) call(machine, "winAmount")).intValue());
        reels(machine, 7, 7, 7);
        assertEquals(120, ((Integer) call(machine, "winAmount")).intValue());
        reels(machine, 1, 2, 1);
        assertEquals(0, ((Integer) call(machine, "winAmount")).intValue());
        assertEquals(0, lines(machine, 0, 5, 8));
        assertEquals(1, lines(machine, 0, 6));
        assertEquals(1, lines(machine, 7, 5));
        assertEquals(2, lines(machine, 3, 4, 5));
        assertEquals(3, lines(machine, 0, 1, 3));
        machine.releaseResources();
    }

    @Test
    public void b_holdKeysKeepReelsAndNeverAllThree() {
        SlotMachineScreen machine = idleMachine();
        set(machine, "holding", Boolean.TRUE);
        machine.keyDown('1');
        assertArrayEquals(new boolean[]{false, true, true}, (boolean[]) get(machine, "holdFlags"));
        machine.keyDown('2');
        machine.keyDown('3');
        assertArrayEquals(new boolean[]{true, true, true}, (boolean[]) get(machine, "holdFlags"));
        // In state 1, hold keys no longer change the flags.
        call(machine, "setState", 1);
        machine.keyDown('1');
        assertArrayEquals(new boolean[]{true, true, true}, (boolean[]) get(machine, "holdFlags"));
        machine.releaseResources();
    }

    @Test
    public void c_nudgesMoveOneReelASymbolEachWay() {
        SlotMachineScreen machine = idleMachine();
        reels(machine, 2, 5, 8);
        set(machine, "nudging", Boolean.TRUE);
        set(machine, "nudgeCount", Integer.valueOf(2));
        // From state 2 with two nudges available, key 4 starts a nudge of reel 0 and enters state
        // 3.
        call(machine, "setState", 2);
        machine.keyDown('4');
        assertEquals(3, getInt(machine, "state"));
        set(machine, "spinStartTime", Long.valueOf(System.currentTimeMillis() - 125));
        // Backdating spinStartTime by 125 ms lets one onFrame complete the nudge. Reel 0 moves
        // from symbol 2 to 3, one nudge is used, and the state returns to 2.
        machine.onFrame(machine);
        assertEquals(3 * 16, ((int[]) get(machine, "reelPositions"))[0]);
        assertEquals(1, getInt(machine, "nudgeCount"));
        assertEquals(2, getInt(machine, "state"));
        // Key 9 nudges reel 2 the other way, from symbol 8 to 7.
        machine.keyDown('9');
        set(machine, "spinStartTime", Long.valueOf(System.currentTimeMillis() - 125));
        machine.onFrame(machine);
        assertEquals(7 * 16, ((int[]) get(machine, "reelPositions"))[2]);
        machine.releaseResources();
    }

    @Test
    public void d_aWinningStreakAddsItsFirstWinAgain() {
        SlotMachineScreen machine = idleMachine();
        reels(machine, 1, 2, 3);
        set(machine, "pendingWin", Integer.valueOf(80));
        // The first call stores the pending 80 as streakBase, and the second adds it, giving 160.
        // With the reels changed, the third call ends at 320 with winStreak at 4.
        call(machine, "setAutoMode", Boolean.TRUE);
        assertEquals(80, getInt(machine, "streakBase"));
        call(machine, "setAutoMode", Boolean.TRUE);
        assertEquals(160, getInt(machine, "pendingWin"));
        reels(machine, 1, 2, 2);
        call(machine, "setAutoMode", Boolean.TRUE);
        assertEquals(320, getInt(machine, "pendingWin"));
        assertEquals(4, getInt(machine, "winStreak"));
        machine.releaseResources();
    }

    @Test
    public void e_spinCostsTwentyAndTheReelsStopOnTheirTargets() {
        SlotMachineScreen machine = (SlotMachineScreen) startGame(1, 0);
        // A new game has 100 credits, and each spin takes 20.
        assertEquals(100, getInt(machine, "credits"));
        spinTo(machine, 0, 5, 8);
        assertEquals(80, getInt(machine, "credits"));
        assertArrayEquals(new int[]{0, 5 * 16, 8 * 16}, (int[]) get(machine, "reelPositions"));
        assertEquals(0, getInt(machine, "state"));
    }

    @Test
    public void f_aWinIsCollectedWithHash() {
        // Continues on the machine left by the previous test, which has 80 credits.
        SlotMachineScreen machine = (SlotMachineScreen) menu.currentLayer;
        spinTo(machine, 7, 7, 7);
        assertEquals(120, getInt(machine, "pendingWin"));
        press(COLLECT);
        // The spin cost 20 (80 to 60), collecting adds the 120 win, and the score then matches the
        // 180 credits.
        assertEquals(60 + 120, getInt(machine, "credits"));
        assertEquals(180, machine.getScore());
        assertEquals(0, getInt(machine, "pendingWin"));
    }

    @Test
    public void g_theLeftSoftKeyShowsAndHidesThePayouts() {
        SlotMachineScreen machine = (SlotMachineScreen) menu.currentLayer;
        // menuCells[0] counts as shown while its parent is the machine.
        Widget table = ((Widget[]) get(machine, "menuCells"))[0];
        press(-6);
        assertTrue(table.parent == machine);
        // While the table is shown, the spin key leaves the state at 0.
        press(SPIN);
        assertEquals(0, getInt(machine, "state"));
        press(-6);
        assertNull(table.parent);
    }

    @Test
    public void h_continueRestoresScoreCreditsAndReels() {
        SlotMachineScreen machine = (SlotMachineScreen) menu.currentLayer;
        spinTo(machine, 0, 5, 8);
        int credits = getInt(machine, "credits");
        // Cloned so the comparison uses the values from before parking, not an array the machine
        // may change later.
        int[] reels = (int[]) ((int[]) get(machine, "reelPositions")).clone();
        // Key 0 parks the game, item 4 returns to the buttons, and Continue on level 1 yields the
        // machine checked below.
        press('0');
        waitState(11);
        pick(4);
        waitState(3);
        machine = (SlotMachineScreen) startGame(1, 1);
        assertEquals(credits, getInt(machine, "credits"));
        assertEquals(180, machine.getScore());
        assertArrayEquals(reels, (int[]) get(machine, "reelPositions"));
    }

    @Test
    public void i_fallingBelowTwentyCreditsEndsTheGame() {
        SlotMachineScreen machine = (SlotMachineScreen) menu.currentLayer;
        set(machine, "credits", Integer.valueOf(20));
        // A spin from exactly 20 credits puts the machine in state 5. The menu then reaches
        // options, level 1 is locked, and 180 is saved in savedValues[1].
        spinTo(machine, 0, 5, 8);
        assertEquals(5, getInt(machine, "state"));
        waitState(11);
        assertFalse(menu.isLevelUnlocked(1));
        assertEquals(180, menu.savedValues[1]);
    }
}
