/*
 * Enters level 1, makes one move, and then uses the pause menu (opened with RIGHT_SOFT) to resume,
 * restart, switch vibration and quit to the wheel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** The pause menu resumes, restarts, switches vibration and quits to the menu. */
public class PauseMenuTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void pauseMenuResumesRestartsTogglesVibrationAndQuits() throws Exception {
        MazeCanvas c = Phone.start();
        Phone.keyToLevelOne();

        Phone.key(Phone.RIGHT, Phone.RIGHT_SOFT);
        assertEquals(29, c.gameState);
        Phone.key(Phone.FIRE);
        assertEquals(23, c.gameState);
        assertEquals(1, c.moves);

        Phone.key(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(23, c.gameState);
        assertEquals("restarted", 0, c.moves);

        // The pause menu keeps its selection: after restarting from the second entry, one more
        // DOWN reaches the vibration switch at label (0,2).
        Phone.key(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertFalse(c.vibrateEnabled);
        assertEquals(c.texts[11], c.menu.getLabel(0, 2));

        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(3);
    }
}
