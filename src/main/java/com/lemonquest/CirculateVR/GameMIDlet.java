package com.lemonquest.CirculateVR;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MazeCanvas;

/**
 * The MIDlet: creates the game canvas, shows it and runs its main loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    /** True while the game runs; MazeCanvas clears it when the player quits or the game fails. */
    public boolean running;

    private MazeCanvas canvas;

    /**
     * Starts the game once; the canvas calls this again from showNotify, which leaves the running game alone.
     */
    public void startApp() {
        if (!this.running) {
            this.running = true;
            this.canvas = new MazeCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Runs the main loop; once it ends because the player quit, the MIDlet ends.
     */
    public void run() {
        this.canvas.gameLoop();
        if (!this.running) {
            notifyDestroyed();
        }
    }
}
