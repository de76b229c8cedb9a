package ValviFen;

/**
 * Integer helpers. Fixed point: 4096 is 1.0; angles run 4096 per turn.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Sine of an angle (4096 per turn), from -4096 to 4096.
     */
    public static int sin(int angle) {
        return (int) Math.floor(Math.sin(angle * Math.PI / 2048.0) * 4096.0 + 0.5);
    }

    public static int cos(int angle) {
        return sin(angle + 1024);
    }

    /**
     * Fixed-point square root: the root of value / 4096, times 4096 (the integer root of value << 12).
     */
    public static int sqrt(long value) {
        return value <= 0 ? 0 : (int) Math.sqrt((double) (value << 12));
    }

    /**
     * Fixed-point square: value * value / 4096.
     */
    public static int square(int value) {
        return (int) ((long) value * value >> 12);
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Distance from zero.
     */
    public static int distance(int value) {
        return abs(value);
    }

    /**
     * Distance between two values.
     */
    public static int distance(int a, int b) {
        return abs(a - b);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * The value, raised to the lower bound where it falls below it.
     */
    public static int clamp(int lowest, int value) {
        return value < lowest ? lowest : value;
    }

    public static float atLeast(float lowest, float value) {
        return value < lowest ? lowest : value;
    }

    /**
     * Bobbing offset for a time in milliseconds: the sine of it as an angle.
     */
    public static int wobble(int time) {
        return sin(time);
    }

    /**
     * Price factor in percent for an upgrade level: 100, then 50 more per level.
     */
    public static int factor(int level) {
        return 100 + 50 * level;
    }
}
