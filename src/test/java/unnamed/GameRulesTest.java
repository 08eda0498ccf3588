/*
 * Checks single rules on one canvas that all the tests share. The canvas is started and its loop
 * stopped, so each case steps frames itself through Phone.settle and Phone.press. Before each case
 * the walls, balls and items are cleared and state 23 (play) is set. The helpers then write balls
 * and items straight into the canvas arrays, and after settling, the tests read positions, states
 * and counters back. The last case calls rateLevel and updateAchievements by reflection to check
 * star counts and unlocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that levels rest on: items and balls as checkItems, updateSwitches and checkCollisions
 * code them, on a board without walls where each case drops balls and runs the game's frames; and
 * the stars and unlocks that a level's moves earn.
 */
public class GameRulesTest {
    private static MazeCanvas c;

    @BeforeClass
    public static void startLevelOne() throws Exception {
        c = Phone.start();
        Phone.stop();
        // pressToLevelOne leaves level 1 loaded, which the retry check later compares against: 2
        // balls, none solved.
        Phone.pressToLevelOne();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    /** An empty board in play. */
    @Before
    public void emptyBoard() {
        c.gameState = 23;
        Phone.clearWalls();
        c.moverCount = 0;
        c.itemCount = 0;
        c.solvedCount = 0;
        // Clearing deadline, levelBest[0] and levelRatings[0] lets the failure case show that a
        // failed board leaves them untouched.
        c.deadline = 0L;
        c.levelBest[0] = 1000;
        c.levelRatings[0] = 0;
    }

    /**
     * Mover layout is kind, x, y, column, row, with x and y at the centre of a 10 px cell: column
     * 2, row 0 gives x 25, y 5. Kind 0 is red, 1 blue and 2 green, as the messages below name
     * them.
     */
    private static void ball(int kind, int col, int row) {
        int i = c.moverCount++;
        c.movers[i] = new int[] {kind, col * 10 + 5, row * 10 + 5, col, row};
        c.moverState[i] = 0;
    }

    /**
     * Item layout is type, 0, value, column, row, group; the tests read value (index 2) to see a
     * door, gate, switch or slow spot change.
     */
    private static void item(int type, int col, int row, int value, int group) {
        int i = c.itemCount++;
        c.items[i] = new int[] {type, 0, value, col, row, group};
    }

    @Test
    public void doorGivesWayOnlyUnderGreen() throws Exception {
        item(10, 2, 11, 0, 10);
        item(10, 5, 11, 0, 10);
        ball(0, 2, 0);
        ball(2, 5, 0);
        Phone.settle();
        // 105 is the centre of row 10, just above the item in row 11, while 115 means the ball
        // went into row 11.
        assertEquals("red rests on the door", 105, c.movers[0][2]);
        assertEquals(0, c.items[0][2]);
        assertEquals("green breaks it and falls on", 115, c.movers[1][2]);
        // A broken door's value goes from 0 to 30, and the one break counts once in hitsOfKindTen.
        assertEquals(30, c.items[1][2]);
        assertEquals(1, c.hitsOfKindTen);
    }

    @Test
    public void goalsTakeTheirOwnKindOnly() throws Exception {
        // Type 12 takes red and type 11 takes blue: the red at column 1 and the blue at column 3
        // reach their goals, giving moverState 2.
        item(12, 1, 11, 0, 10);
        item(11, 3, 11, 0, 10);
        item(12, 5, 11, 0, 10);
        ball(0, 1, 0);
        ball(1, 3, 0);
        ball(1, 5, 0);
        Phone.settle();
        assertEquals(2, c.moverState[0]);
        assertEquals(2, c.moverState[1]);
        assertEquals(2, c.solvedCount);
        assertEquals("blue is blocked by the red goal", 105, c.movers[2][2]);
        assertEquals(0, c.items[2][2]);
        // One ball is still on the board, so play goes on.
        assertEquals(23, c.gameState);
    }

    @Test
    public void trapTakesGreenAndFailsAnyOther() throws Exception {
        item(13, 2, 11, 0, 1);
        ball(2, 2, 0);
        // This red ball already lies on the floor in row 11, so it takes no part but keeps the
        // board unsolved.
        ball(0, 9, 11);
        Phone.settle();
        assertEquals(3, c.moverState[0]);
        assertEquals(1, c.solvedCount);
        assertEquals(23, c.gameState);

        emptyBoard();
        item(13, 2, 11, 0, 1);
        ball(1, 2, 0);
        Phone.settle();
        // State 30 is the failed level.
        assertEquals(30, c.gameState);
    }

    @Test
    public void switchFlipsTheGatesOfItsGroupAndSlowSpotSlows() throws Exception {
        // Switch (type 7) in column 0, gates (type 9) of groups 1 and 2 in columns 4 and 6, and a
        // slow spot (type 8, value 1) in the path of the blue ball in column 8.
        item(7, 0, 11, 0, 1);
        item(9, 4, 11, 0, 1);
        item(9, 6, 11, 0, 2);
        item(8, 8, 5, 1, 1);
        ball(0, 4, 0);
        ball(0, 6, 0);
        ball(1, 8, 0);
        Phone.settle();
        assertEquals(105, c.movers[0][2]);
        assertEquals("the slow spot is used up", 0, c.items[3][2]);
        // The blue ball passing the slow spot takes moverState 5 and uses up its value, 1 to 0.
        assertEquals(5, c.moverState[2]);

        // A ball landing on the switch sets it to 1 and opens only the group 1 gate, which goes
        // from 0 to 30.
        ball(1, 0, 0);
        Phone.settle();
        assertEquals(1, c.items[0][2]);
        assertEquals(30, c.items[1][2]);
        assertEquals("other group stays shut", 0, c.items[2][2]);
        assertEquals("the red ball falls through the open gate", 115, c.movers[0][2]);
        assertEquals(105, c.movers[1][2]);
    }

    @Test
    public void ballsOfTwoKindsMeetingFailAndRetryRestarts() throws Exception {
        // Two reds lie on the floor; the blue dropped in column 3 lands on the red there, so two
        // kinds meet.
        ball(0, 3, 11);
        ball(0, 5, 11);
        ball(1, 3, 0);
        Phone.settle();
        assertEquals(30, c.gameState);
        // pendingState 23 is what the left soft key goes back to.
        assertEquals(23, c.pendingState);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(23, c.gameState);
        assertEquals(0, c.moves);
        assertTrue("level 1 is loaded again", c.moverCount == 2 && c.solvedCount == 0);

        emptyBoard();
        ball(1, 3, 11);
        ball(0, 3, 0);
        Phone.settle();
        assertEquals("every ball is done, yet the level failed", 30, c.gameState);
        assertEquals(1000, c.levelBest[0]);
        assertEquals(0, c.levelRatings[0]);
        assertEquals(0L, c.deadline);
        // The right soft key leaves for state 3 with levelIndex 1. The presses after it go through
        // the wheel and the intro back into play.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.framesUntil(3);
        assertEquals(1, c.levelIndex);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.framesUntil(4);
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.framesUntil(11);
        Phone.press(Phone.FIRE);
        Phone.framesUntil(23);
    }

    @Test
    public void movesGiveStarsAndStarsOpenLevels() throws Exception {
        // rateLevel takes moves, an int and a flag; with 0 and false for level 0, 7 moves give 5
        // stars, 8 give 4, 999 still give 1 and 1000 give none.
        Method rate = MazeCanvas.class.getDeclaredMethod("rateLevel", long.class, int.class, boolean.class);
        rate.setAccessible(true);
        int[] moves = {7, 8, 10, 12, 13, 14, 999, 1000};
        int[] stars = {5, 4, 3, 2, 2, 1, 1, 0};
        for (int i = 0; i < moves.length; i++) {
            assertEquals(moves[i] + " moves", stars[i], rate.invoke(c, Long.valueOf(moves[i]), Integer.valueOf(0), Boolean.FALSE));
        }

        Method update = MazeCanvas.class.getDeclaredMethod("updateAchievements");
        update.setAccessible(true);
        // Four levels at 5 stars make 20 stars, which sets randomMazeLimit to 10, opens level 9
        // and keeps level 11 locked.
        for (int i = 0; i < 20; i++) {
            c.levelRatings[i] = i < 4 ? 5 : 0;
        }
        update.invoke(c);
        assertEquals(20, c.totalScore);
        assertEquals("tier 1 allows 10 random mazes", 10, c.randomMazeLimit);
        assertFalse(c.levelLocked[8]);
        assertTrue("level 11 needs 21 stars", c.levelLocked[10]);
        assertTrue(c.achievementPending[4]);
        // A fifth 5-star level raises the total to 25, which clears both pending flags.
        c.levelRatings[4] = 5;
        update.invoke(c);
        assertFalse("5 levels finished, 25 stars", c.achievementPending[0] || c.achievementPending[4]);
    }
}
