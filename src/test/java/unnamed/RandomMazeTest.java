/*
 * Steps the game frame by frame after stopping its loop. A random maze is refused without stars,
 * then opens with two balls once the digit sequence is entered. With the walls cleared, one
 * quarter turn finishes it, and a second maze shows that equalling the best is no improvement.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Random mazes, while the star rating allows them. */
public class RandomMazeTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void randomMazeEndsWhenTheBallsMeetAndKeepsTheBest() throws Exception {
        MazeCanvas c = Phone.start();
        Phone.stop();
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals("no stars, no random maze", 26, c.gameState);

        Phone.press('0', '2', '0', '7', '8', '3', Phone.FIRE);
        Phone.framesUntil(25);
        assertEquals(2, c.moverCount);
        assertEquals(3, c.movers[0][0]);
        assertEquals(0, c.movers[0][3]);
        assertEquals(11, c.movers[1][3]);
        int open = 0;
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                // The low four bits of a cell count as closed sides. A connected 144-cell maze
                // needs at least 143 passages, each counted from both of its cells, hence 2 * 143.
                open += 4 - Integer.bitCount(c.wallGrid[x][y] & 15);
            }
        }
        assertTrue("a maze was carved: " + open, open >= 2 * 143);

        // Without walls both balls end in the bottom row; a quarter turn stacks them in one column.
        Phone.clearWalls();
        Phone.settle();
        Phone.play(Phone.LEFT);
        Phone.framesUntil(28);
        assertEquals(1, c.levelMoves);
        assertEquals(1, c.bestCount);
        assertTrue(c.improved);

        Phone.press(Phone.FIRE);
        Phone.framesUntil(25);
        assertEquals(2, c.mazesPlayed);
        assertEquals(0, c.moves);
        Phone.clearWalls();
        Phone.settle();
        Phone.play(Phone.RIGHT);
        Phone.framesUntil(28);
        assertFalse("1 move does not beat the best of 1", c.improved);
        assertEquals(1, c.bestCount);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.framesUntil(3);
    }
}
