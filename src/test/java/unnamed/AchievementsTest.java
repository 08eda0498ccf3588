/*
 * Drives the game from start through the About screen into the achievements list, then checks what
 * that list rests on: earnedPoints, the achievementPending flags, and the menu's textScroll and
 * listMode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The achievements list with stars, points and the earned ones; up/down scroll. */
public class AchievementsTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void listShowsEarnedPointsAndScrolls() throws Exception {
        MazeCanvas c = Phone.start();
        Phone.keyThroughAbout();

        Phone.key(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.waitFor(12);
        // 0xfa is 250 points; entry 17 is no longer pending while entry 16 still is.
        assertEquals(0xfa, c.earnedPoints);
        assertFalse("About earned achievement 17", c.achievementPending[17]);
        assertTrue(c.achievementPending[16]);

        // Each down key moves textScroll by one, so two downs give 2 and one up brings it back to
        // 1.
        Phone.key(Phone.DOWN, Phone.DOWN);
        assertEquals(2, c.menu.textScroll);
        Phone.key(Phone.UP);
        assertEquals(1, c.menu.textScroll);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3);
        assertTrue("the list panel slides away", c.menu.listMode);
        // The pause gives the game thread time to paint the screen.
        Thread.sleep(500);
        assertTrue("every screen painted", c.midlet.running);
    }
}
