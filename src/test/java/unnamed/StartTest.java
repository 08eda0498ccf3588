/*
 * Records each new gameState from a second thread while the game starts. The test then checks the
 * start begins at 20, passes 33 once and ends at the wheel, and checks the first label, the text
 * count and the saved record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Splash while the texts and the saved record load, the logo, then the main-menu wheel. */
public class StartTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void startShowsSplashThenLogoThenTheMenuWheel() throws Exception {
        final StringBuffer seen = new StringBuffer();
        // The watcher polls Phone.canvas, which stays null until start finds the canvas, and stops
        // once it sees state 3.
        Thread watch = new Thread() {
            public void run() {
                int last = -1;
                while (last != 3) {
                    MazeCanvas c = Phone.canvas;
                    if (c != null && c.gameState != last) {
                        last = c.gameState;
                        seen.append(last).append(' ');
                    }
                    Thread.yield();
                }
            }
        };
        // As a daemon, a watcher that never sees state 3 cannot keep the JVM running, and join
        // waits at most two seconds for it.
        watch.setDaemon(true);
        watch.start();
        MazeCanvas c = Phone.start();
        watch.join(2000);

        String states = seen.toString();
        assertTrue(states, states.startsWith("20 ") && states.indexOf(" 33 ") > 0 && states.endsWith(" 3 "));
        assertEquals(states.indexOf(" 33 "), states.lastIndexOf(" 33 "));
        assertEquals("Play", c.menu.getSelectedLabel());
        assertEquals(94, c.texts.length);
        assertNotNull("the first start saves a record", Storage.open("CirculateVR"));
    }
}
