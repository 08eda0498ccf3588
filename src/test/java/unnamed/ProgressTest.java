/*
 * Deletes MicroEmulator's stored data under the user's home and starts with file storage, where
 * level 1's best is 1000. It then solves the level frame by frame and starts again to check that
 * best, rating, score and flags came back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The record store "CirculateVR" keeps the statistics and the level bests between runs. */
public class ProgressTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        // Children go first, because File.delete does not remove a directory that still has
        // entries.
        f.delete();
    }

    @Test
    public void progressIsKeptBetweenRuns() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        String turns = Phone.solution(0);

        MazeCanvas c = Phone.start("--rms", "file");
        assertEquals(1000, c.levelBest[0]);
        Phone.stop();
        // This detour on the wheel before entering the level leaves readHelp set, which the second
        // start must still report.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE);
        Phone.framesUntil(3);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        Phone.pressToLevelOne();
        Phone.playTurns(turns);
        Phone.framesUntil(32);

        c = Phone.start("--rms", "file");
        assertEquals(turns.length(), c.levelBest[0]);
        assertEquals(5, c.levelRatings[0]);
        assertEquals(5, c.totalScore);
        assertTrue("Help was read", c.readHelp);
        assertFalse(c.achievementPending[18]);
    }
}
