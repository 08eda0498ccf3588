package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The level wheel scrolls, a locked level stays shut, an open one shows its intro and starts. */
public class LevelWheelTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void lockedLevelStaysShutAndOpenLevelStarts() throws Exception {
        MazeCanvas c = Phone.start();
        // These keys from the main menu swap the direction and return to the wheel, state 3.
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(3);
        assertFalse("direction swapped", c.directionNormal);
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(4);
        Thread.sleep(200);
        assertEquals(1, c.menu.selected);

        // Four steps reach level 5, which is locked, so fire leaves the game in state 4.
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, c.menu.selected);
        assertTrue("level 5 needs 4 stars", c.levelLocked[4]);
        Phone.key(Phone.FIRE);
        assertEquals(4, c.gameState);

        // Three steps back reach level 2, levelIndex 1 (zero-based), which is open.
        Phone.key(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.waitFor(11);
        assertEquals(1, c.levelIndex);
        Phone.key(Phone.FIRE);
        Phone.waitFor(23);
        assertTrue(c.moverCount > 0);
        Thread.sleep(300);
        assertTrue("every screen painted", c.midlet.running);

        // Back on the wheel, it stands on the last level played, whatever the direction.
        Phone.key(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(3);
        Phone.key(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(4);
        Thread.sleep(200);
        assertEquals(2, c.menu.selected);

        // Past the wheel's sixth pill, an open level's pill is still ringed.
        Phone.key('0', '2', '0', '7', '8', '3', Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Thread.sleep(500);
        assertEquals(7, c.menu.selected);
        Image screen = Image.createImage(128, 160);
        c.menu.render(screen.getGraphics());
        int[] ring = new int[1];
        // The cheat opened level 7. Its ring pixel at 64, 137 must be 0xf8ffea, with alpha masked
        // off.
        screen.getRGB(ring, 0, 1, 64, 137, 1, 1);
        assertEquals(0xf8ffea, ring[0] & 0xffffff);
    }
}
