package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;

/** Jobs 4 and 5: level 1 played by hand to its result screen, saved, then replayed. */
public class PlayLevelTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void turningSolvesLevelOneAndLeftSoftReplays() throws Exception {
        String turns = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/solutions.txt"))).readLine();
        MazeCanvas c = Phone.start();
        Phone.key(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(4);
        Phone.key(Phone.FIRE);
        Phone.waitFor(11);
        Phone.key(Phone.FIRE);
        Phone.waitFor(23);
        Phone.waitForRest();

        for (int i = 0; i < turns.length(); i++) {
            int rotation = c.rotation;
            Phone.key(turns.charAt(i) == 'L' ? Phone.LEFT : Phone.RIGHT);
            assertEquals((rotation + (turns.charAt(i) == 'L' ? 3 : 1)) % 4, c.rotation);
            Phone.waitForRest();
        }
        Phone.waitFor(27);
        assertEquals(turns.length(), c.levelMoves);
        assertEquals(5, c.levelRatings[0]);
        assertTrue(c.improved);
        String saved = Storage.open("CirculateVR").readUTF();
        assertEquals("" + turns.length(), saved.split("#")[10]);

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(23);
        assertEquals(0, c.moves);
        assertEquals(0, c.solvedCount);
    }
}
