/*
 * Drives the running game by key presses on the main-menu wheel, checking the selected label after
 * turning both ways. It then opens About with FIRE and leaves it with RIGHT_SOFT, checks a text on
 * the next screen, and finally presses '6' and '5' to reach state 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main-menu wheel turns both ways and opens About, Help and Exit. */
public class MenuTest {
    private MazeCanvas c;

    @Before
    public void start() throws Exception {
        c = Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void wheelTurnsAndOpensAboutHelpAndExit() throws Exception {
        Phone.key(Phone.LEFT);
        assertEquals(c.texts[15], c.menu.getSelectedLabel());
        // One LEFT and then four RIGHT steps leave the wheel three places right of where it
        // started, which is where texts[13] is expected.
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(c.texts[13], c.menu.getSelectedLabel());

        Phone.key(Phone.FIRE);
        Phone.waitFor(7);
        assertTrue(c.readAbout);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3);

        Phone.key(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(13);
        // texts[88] doubles as the failure message so that a mismatch prints the whole text, and
        // indexOf above 0 also rules out the phrase opening the text.
        assertTrue(c.texts[88], c.texts[88].indexOf("Serial LQLGL3001 Version 1.0.0") > 0);
        Phone.key(Phone.FIRE);
        Phone.waitFor(3);

        Phone.key('6', '5');
        Phone.waitFor(9);
    }
}
