package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animations read from a .lqa file: the animation count, then per animation its frame count,
 * frame time in ms (two bytes), frame spacing in px and its frames. A frame is a flat shape:
 * kind (0 none, 1 rectangle, 2 ellipse), x and y offsets (signed), width, height and an RGB colour.
 * A frame is drawn in a clip of its own box, whatever the clip was before.
 */
public final class Sprite {
    private int[] frameTimes;
    private int[] spacings;

    /** Frames per animation: {@code [kind, x, y, width, height, colour]}. */
    private int[][][] frames;

    public Sprite(byte[] data) {
        int count = data[0] & 0xff;
        this.frameTimes = new int[count];
        this.spacings = new int[count];
        this.frames = new int[count][][];

        int at = 1;
        for (int a = 0; a < count; a++) {
            this.frames[a] = new int[data[at] & 0xff][];
            this.frameTimes[a] = (data[at + 1] & 0xff) << 8 | data[at + 2] & 0xff;
            this.spacings[a] = data[at + 3] & 0xff;
            at += 4;
            for (int f = 0; f < this.frames[a].length; f++) {
                this.frames[a][f] = new int[] {
                    data[at], data[at + 1], data[at + 2], data[at + 3] & 0xff, data[at + 4] & 0xff,
                    (data[at + 5] & 0xff) << 16 | (data[at + 6] & 0xff) << 8 | data[at + 7] & 0xff
                };
                at += 8;
            }
        }
    }

    /**
     * Draws the frame that {@code time} ms (either sign) into the animation shows: looping, or
     * holding the last frame.
     */
    public void draw(Graphics g, int animation, long time, int x, int y, boolean loop) {
        int[][] animationFrames = this.frames[animation];
        long frame = Math.abs(time) / this.frameTimes[animation];
        int[] shape = animationFrames[(int) (loop ? frame % animationFrames.length : Math.min(frame, animationFrames.length - 1))];
        g.setClip(x + shape[1], y + shape[2], shape[3], shape[4]);
        g.setColor(shape[5]);
        if (shape[0] == 1) {
            g.fillRect(x + shape[1], y + shape[2], shape[3], shape[4]);
        } else if (shape[0] == 2) {
            g.fillArc(x + shape[1], y + shape[2], shape[3], shape[4], 0, 360);
        }
    }

    /** Distance in px between frames of the animation laid out side by side. */
    public int getFrameSpacing(int animation) {
        return this.spacings[animation];
    }
}
