package unnamed;

/**
 * Key queue between the phone's event thread, which presses and releases keys, and the
 * game loop, which reads them.
 *
 * <p>{@link #readKey()} gives a key as the game compares it: 0 left soft key, 1 right soft key,
 * 2 fire, 3 left, 4 right, 5 up, 6 down; number keys, '*' and '#' as their characters.
 */
public final class KeyInput {
    /** Whether a key press waits to be read. */
    public volatile boolean hasInput;

    /** How often the key last read had already been pressed without a release in between (0 for a fresh press). */
    public int repeatCount;

    /** Last raw key code and the key it was read as, for the debug overlay. */
    private static int lastCode;
    private static int lastKey;

    private final int[] queue = new int[16];
    private final int[] repeats = new int[16];
    private int head;
    private int size;

    /** Key held down (no release yet) and how often it was pressed meanwhile. */
    private int heldCode;
    private int heldRepeats;

    /**
     * Queues a key press; a full queue drops it.
     */
    public synchronized void press(int keyCode) {
        // A second press with no release in between counts as a repeat of the held key. Any other
        // key starts the count again at 0.
        if (keyCode == this.heldCode) {
            this.heldRepeats++;
        } else {
            this.heldCode = keyCode;
            this.heldRepeats = 0;
        }

        // The held-key count is updated even when the queue is full, so a dropped press still
        // raises the repeat count of the next one.
        if (this.size < this.queue.length) {
            // The queue is a ring of 16 slots. For example, head 14 and size 3 put the new press
            // in slot 1.
            int tail = (this.head + this.size) % this.queue.length;
            this.queue[tail] = keyCode;
            this.repeats[tail] = this.heldRepeats;
            this.size++;
            this.hasInput = true;
        }
    }

    public synchronized void release(int keyCode) {
        // Releasing some other key leaves the held key as it is.
        if (keyCode == this.heldCode) {
            this.heldCode = 0;
        }
    }

    /**
     * Takes the oldest key press and sets {@link #repeatCount} for it.
     */
    public synchronized char readKey() {
        int keyCode = this.queue[this.head];
        this.repeatCount = this.repeats[this.head];
        this.head = (this.head + 1) % this.queue.length;
        this.size--;
        // hasInput is volatile, so a thread polling it sees it cleared as soon as the last press
        // is taken.
        this.hasInput = this.size > 0;

        char key;
        // The negative codes are the soft, fire and arrow keys. Every other code is cast to its
        // character.
        switch (keyCode) {
            case -6:
                key = 0x0;
                break;
            case -7:
                key = 0x1;
                break;
            case -5:
                key = 0x2;
                break;
            case -3:
                key = 0x3;
                break;
            case -4:
                key = 0x4;
                break;
            case -1:
                key = 0x5;
                break;
            case -2:
                key = 0x6;
                break;
            default:
                key = (char) keyCode;
                break;
        }

        lastCode = keyCode;
        lastKey = key;
        return key;
    }

    public synchronized void clearInput() {
        // head stays where it is: with size 0, the next press is written at head.
        this.size = 0;
        this.hasInput = false;
    }

    /**
     * The last key code read and the key it gave, as a line of the debug overlay.
     */
    public static String overlayInfo() {
        return "key " + lastCode + " > " + lastKey;
    }
}
