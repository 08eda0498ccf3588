/*
 * Opens the exit question from the main menu twice. The first time the right soft key answers no
 * and the MIDlet keeps running; the second time the left soft key answers yes, which ends it and
 * leaves a record that Storage.open can read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks; no goes back, yes saves and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        MazeCanvas c = Phone.start();
        // Opening Help first marks it as read, and the save keeps that as the eighth '#'-separated
        // field.
        Phone.key(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.waitFor(13);
        Phone.key(Phone.FIRE);
        Phone.waitFor(3);

        Phone.key(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(9);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3);
        assertTrue(c.midlet.running);

        Phone.key(Phone.FIRE);
        Phone.waitFor(9);
        Phone.key(Phone.LEFT_SOFT);
        Thread.sleep(300);
        assertFalse(c.midlet.running);
        String saved = Storage.open("CirculateVR").readUTF();
        assertEquals("Help was read", "true", saved.split("#")[7]);
    }
}
