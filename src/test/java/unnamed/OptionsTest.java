/*
 * Toggles vibration and direction from the options menu and checks each label, then answers the
 * reset question twice. RIGHT_SOFT keeps readAbout, while LEFT_SOFT clears it and puts the best
 * count back to 1000. With the loop stopped, a wall-free random maze is then finished frame by
 * frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Vibration, direction and reset progress (asked first). */
public class OptionsTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void optionsToggleAndResetProgressAfterAsking() throws Exception {
        MazeCanvas c = Phone.start();
        // readAbout is set first so that the reset has a visible flag to clear.
        Phone.keyThroughAbout();
        assertTrue(c.readAbout);

        Phone.key(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(6);
        Phone.key(Phone.FIRE);
        assertFalse(c.vibrateEnabled);
        assertEquals(c.texts[11], c.menu.getLabel(1, 0));

        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertFalse(c.directionNormal);
        assertEquals(c.texts[80], c.menu.getLabel(1, 2));
        Phone.key(Phone.LEFT);
        // Once direction is reversed, the same LEFT press is expected to land on the texts[89]
        // label.
        assertEquals("left and right swapped", c.texts[89], c.menu.getSelectedLabel());

        Phone.key(Phone.FIRE);
        Phone.waitFor(14);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(6);
        assertTrue("no keeps the progress", c.readAbout);
        Phone.key(Phone.FIRE);
        Phone.waitFor(14);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(6);
        assertFalse(c.readAbout);
        assertTrue(c.achievementPending[17]);
        assertEquals(1000, c.bestCount);

        // After a reset, a finished random maze is the new best.
        Phone.stop();
        // stop ended the game's own loop, so from here each key gets one frame on Phone's own
        // clock.
        Phone.press('0', '2', '0', '7', '8', '3', Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.framesUntil(3);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        Phone.framesUntil(25);
        Phone.clearWalls();
        Phone.settle();
        Phone.play(Phone.LEFT);
        Phone.framesUntil(28);
        // The reset put bestCount at 1000, so any finished maze beats it and becomes the best.
        assertEquals(c.levelMoves, c.bestCount);
        assertTrue(c.improved);
    }
}
