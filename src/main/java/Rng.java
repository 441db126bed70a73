import java.util.Random;

/**
 * The game's random numbers.
 */
public final class Rng
{
    private static final Random RANDOM = new Random();

    private Rng()
    {
    }

    /**
     * A uniform value from min to max, both ends included.
     */
    public static short range(short min, short max)
    {
        // max must not be below min, or nextInt throws; range(1, 6) gives 1 to 6.
        return (short) (min + RANDOM.nextInt(max - min + 1));
    }
}
