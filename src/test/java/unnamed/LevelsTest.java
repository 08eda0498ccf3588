/*
 * Plays all 20 levels in turn on frames the test steps itself. For each level it takes the kept
 * turns from Phone.solution, enters the level from the wheel, and plays the turns. It then steps
 * frames until the level is solved (state 27), pressing fire on any achievement screen (state 32).
 * Afterwards it checks the move count, the 5-star rating and levelBest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * All 20 levels: each kept solution, played from the level wheel, solves its
 * level within the 5-star limit; the stars open the next level, and after level 20 the final screen shows.
 */
public class LevelsTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void everyLevelIsSolvedByItsKeptSolutionWithFiveStars() throws Exception {
        MazeCanvas c = Phone.start();
        // Stopping the loop right away leaves every frame to the Phone.press, frame and
        // framesUntil calls below.
        Phone.stop();
        boolean achievementShown = false;

        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.framesUntil(4);
        for (int level = 0; level < 20; level++) {
            String turns = Phone.solution(level);
            Phone.frame();
            // menu.selected counts from 1, and after each solved level the wheel already stands on
            // the next one.
            assertEquals(level + 1, c.menu.selected);
            assertFalse(c.levelLocked[level]);
            Phone.press(Phone.FIRE);
            Phone.framesUntil(11);
            Phone.press(Phone.FIRE);
            Phone.framesUntil(23);
            Phone.settle();
            Phone.playTurns(turns);
            // The 400-frame limit lets an unsolved level fail the assertion below instead of
            // looping forever.
            for (int i = 0; i < 400 && c.gameState != 27; i++) {
                if (c.gameState == 32) {
                    achievementShown = true;
                    Phone.press(Phone.FIRE);
                } else {
                    Phone.frame();
                }
            }
            assertEquals("level " + (level + 1) + " solved", 27, c.gameState);
            assertEquals(turns.length(), c.levelMoves);
            assertTrue(turns.length() <= MazeCanvas.ratingThresholds[level][0]);
            assertEquals(5, c.rating);
            assertEquals(turns.length(), c.levelBest[level]);
            Phone.press(Phone.FIRE);
            // After level 20 the game goes to state 31 instead of back to the wheel.
            Phone.framesUntil(level == 19 ? 31 : 4);
        }
        assertTrue(achievementShown);
        // 20 levels at 5 stars each give a total score of 100.
        assertEquals(100, c.totalScore);
    }
}
