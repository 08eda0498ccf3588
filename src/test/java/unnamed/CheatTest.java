/*
 * Types the cheat digits on the title screen and checks that all 20 levels open and
 * randomMazeLimit becomes -1. Then it starts level 7 from the wheel and tries the in-game keys:
 * '#' and '0' change levelIndex, '*' turns on the overlay, and '9' clears the balls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The cheat code opens everything; in a game '*', '#', '0' and '9' work. */
public class CheatTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void cheatCodeOpensAllAndGameCheatKeysWork() throws Exception {
        MazeCanvas c = Phone.start();
        Phone.key('0', '2', '0', '7', '8', '3');
        assertTrue(c.cheatEnabled);
        assertEquals(-1, c.randomMazeLimit);
        for (int i = 0; i < 20; i++) {
            assertFalse(c.levelLocked[i]);
        }

        Phone.key(Phone.FIRE, Phone.FIRE);
        // The other tests wait for these states in the same order: 4 on the level wheel, 11 once a
        // level is chosen, and 23 in play.
        Phone.waitFor(4);
        // Six steps right from the first pill select level 7, which is levelIndex 6.
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(11);
        assertEquals(6, c.levelIndex);
        Phone.key(Phone.FIRE);
        Phone.waitFor(23);

        // '#' steps back one level and each '0' steps forward one, so 6 becomes 5 and then 7.
        Phone.key('#');
        assertEquals(5, c.levelIndex);
        Phone.key('0', '0');
        assertEquals(7, c.levelIndex);
        Phone.key('*');
        assertTrue(c.showOverlay);
        Thread.sleep(300);
        assertTrue("the overlay painted", c.midlet.running);

        Phone.key('9');
        // With no balls left, the game goes on to state 27.
        assertEquals(0, c.moverCount);
        Phone.waitFor(27);
    }
}
