/*
 * Plays level 1 by key presses along the kept solution, checking the rotation after each turn. It
 * then checks the result screen, the saved record, and that LEFT_SOFT starts the level over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Level 1 played by hand to its result screen, saved, then replayed. */
public class PlayLevelTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void turningSolvesLevelOneAndLeftSoftReplays() throws Exception {
        String turns = Phone.solution(0);
        MazeCanvas c = Phone.start();
        Phone.keyToLevelOne();
        Phone.waitForRest();

        for (int i = 0; i < turns.length(); i++) {
            int rotation = c.rotation;
            Phone.key(turns.charAt(i) == 'L' ? Phone.LEFT : Phone.RIGHT);
            // rotation counts quarter turns modulo 4: an L adds 3 and an R adds 1, so from 0 an L
            // gives 3 and an R gives 1.
            assertEquals((rotation + (turns.charAt(i) == 'L' ? 3 : 1)) % 4, c.rotation);
            Phone.waitForRest();
        }
        Phone.waitFor(27);
        assertEquals(turns.length(), c.levelMoves);
        assertEquals(5, c.levelRatings[0]);
        assertTrue(c.improved);
        String saved = Storage.open("CirculateVR").readUTF();
        // The record is one UTF string split at '#', and its field 10 must equal the number of
        // turns played.
        assertEquals("" + turns.length(), saved.split("#")[10]);

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(23);
        assertEquals(0, c.moves);
        assertEquals(0, c.solvedCount);
    }
}
