package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator's headless phone, as the README starts it, and
 * drives its canvas: with keys while its own loop runs, or frame by frame on a clock of its own.
 */
final class Phone {
    /**
     * These are the key codes the canvas receives; KeyInput reads them as 0 to 6.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    static MazeCanvas canvas;

    /** Starts a new game and waits for the main-menu wheel; extra arguments go to MicroEmulator. */
    static MazeCanvas start(String... extra) throws Exception {
        // Extra arguments go first, then the fixed MicroEmulator options, with the MIDlet class
        // last.
        String[] args = new String[extra.length + 4];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--usesystemclassloader";
        args[extra.length + 1] = "--propertiesjad";
        args[extra.length + 2] = "CirculateVR.jad";
        args[extra.length + 3] = "com.lemonquest.CirculateVR.GameMIDlet";
        canvas = null;
        Headless.main(args);
        // This waits up to 2 s (200 × 10 ms) for the canvas to become the current screen.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(10);
            if (Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MazeCanvas) {
                canvas = (MazeCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        // State 3 is the main-menu wheel.
        waitFor(3);
        return canvas;
    }

    /** Ends the game's own loop, so that the next start or {@link #frame()} has the canvas alone. */
    static void stop() throws Exception {
        // running is private. Clearing it ends the loop, and the sleep gives the loop time to
        // finish.
        Field running = MazeCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(canvas, false);
        Thread.sleep(200);
    }

    /** Presses and releases keys (key codes, or characters for the number keys), each once the game has read the last. */
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            // This waits up to 2 s for the game to read the key, then 100 ms more for it to act,
            // so quick keys are not read as one burst.
            for (int i = 0; i < 200 && MazeCanvas.keyInput.hasInput; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
        }
    }

    /** Confirms Play, Levels, level 1 and its intro, and waits for the game. */
    static void keyToLevelOne() throws InterruptedException {
        key(FIRE, FIRE);
        waitFor(4);
        key(FIRE);
        waitFor(11);
        key(FIRE);
        waitFor(23);
    }

    /** From the main-menu wheel, opens About and goes back to the wheel. */
    static void keyThroughAbout() throws InterruptedException {
        key(RIGHT, RIGHT, RIGHT, FIRE);
        waitFor(7);
        key(RIGHT_SOFT);
        waitFor(3);
    }

    /** The kept shortest solution of a level (0-19): its left and right turns. */
    static String solution(int level) throws Exception {
        BufferedReader lines = new BufferedReader(new InputStreamReader(Phone.class.getResourceAsStream("/solutions.txt")));
        for (int i = 0; i < level; i++) {
            lines.readLine();
        }
        return lines.readLine();
    }

    /** Waits until the game is in the state, at most 20 s. */
    static void waitFor(int state) throws InterruptedException {
        // 2000 × 10 ms make the 20 s limit.
        for (int i = 0; i < 2000 && canvas.gameState != state; i++) {
            Thread.sleep(10);
        }
        if (canvas.gameState != state) {
            throw new AssertionError("state " + canvas.gameState + " instead of " + state);
        }
    }

    /** Waits until no ball has moved for half a second. */
    static void waitForRest() throws InterruptedException {
        String last = balls();
        // Ten unchanged samples 50 ms apart make half a second.
        for (int still = 0; still < 10; ) {
            Thread.sleep(50);
            String now = balls();
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
    }

    private static long clock;

    /** One turn of the game loop, on a clock of its own: 41 ms a frame, ahead of the real time. */
    static void frame() throws Exception {
        if (clock == 0) {
            // The clock starts 600000 ms ahead of the real time and gains exactly 41 ms a frame,
            // so frame timing does not depend on test speed.
            clock = System.currentTimeMillis() + 600000L;
        }
        clock += 41;
        canvas.frameElapsed = clock;
        // updateGame is private, so it is called through reflection.
        Method update = MazeCanvas.class.getDeclaredMethod("updateGame");
        update.setAccessible(true);
        update.invoke(canvas);
    }

    /** {@link #keyToLevelOne()} frame by frame: from the menu wheel into level 1, its balls at rest. */
    static void pressToLevelOne() throws Exception {
        press(FIRE, FIRE);
        framesUntil(4);
        press(FIRE);
        framesUntil(11);
        press(FIRE);
        framesUntil(23);
        settle();
    }

    /** Plays left and right turns, each until the balls rest. */
    static void playTurns(String turns) throws Exception {
        for (int i = 0; i < turns.length(); i++) {
            play(turns.charAt(i) == 'L' ? LEFT : RIGHT);
        }
    }

    /** Presses keys, a frame after each; see {@link #frame()}. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            frame();
        }
    }

    /** Takes every wall out of the maze. */
    static void clearWalls() {
        // The maze is 12 × 12 cells.
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                canvas.wallGrid[x][y] = 0;
            }
        }
    }

    /** Presses a key and runs frames until the balls rest or the state changes; see {@link #frame()}. */
    static void play(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
        settle();
    }

    /** Runs frames until nothing on the board changes for five frames, or the game leaves play. */
    static void settle() throws Exception {
        String last = balls();
        // Only states 23 and 25 count as play, and the run is capped at 2000 frames.
        for (int still = 0, i = 0; still < 5 && i < 2000 && (canvas.gameState == 23 || canvas.gameState == 25); i++) {
            frame();
            String now = balls();
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
    }

    /** Runs frames until the game is in the state, at most 400. */
    static void framesUntil(int state) throws Exception {
        for (int i = 0; i < 400 && canvas.gameState != state; i++) {
            frame();
        }
        if (canvas.gameState != state) {
            throw new AssertionError("state " + canvas.gameState + " instead of " + state);
        }
    }

    private static String balls() {
        // The snapshot holds the solved count, each ball's x, y and state, and each item's fields
        // 1 and 2. Equal strings mean nothing changed.
        StringBuffer b = new StringBuffer().append(canvas.solvedCount);
        for (int i = 0; i < canvas.moverCount; i++) {
            b.append(' ').append(canvas.movers[i][1]).append(',').append(canvas.movers[i][2]).append(',').append(canvas.moverState[i]);
        }
        for (int i = 0; i < canvas.itemCount; i++) {
            b.append(' ').append(canvas.items[i][1]).append(',').append(canvas.items[i][2]);
        }
        return b.toString();
    }
}
