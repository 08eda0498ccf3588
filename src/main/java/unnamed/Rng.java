package unnamed;

import java.util.Random;

/**
 * The game's random numbers.
 */
public final class Rng {
    private static final Random random = new Random();

    /**
     * A random int from {@code min} to {@code max}, both included.
     */
    public static int nextInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
