package unnamed;

/**
 * Fixed-point trigonometry for the menu wheel: values are scaled by 1024.
 */
public final class Trig {
    /** Cosine of an angle in degrees (any int), times 1024. */
    public static int cosScaled(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }

    /** Sine of an angle in degrees (any int), times 1024. */
    public static int sinScaled(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    /** A value scaled by 1024 as whole pixels. */
    public static int toPixels(long scaled) {
        return (int) (scaled / 1024);
    }
}
