/**
 * Two-component short vectors (x, y) held in plain arrays, used for widget sizes and positions.
 */
public final class Vec
{
    private Vec()
    {
    }

    public static short[] create()
    {
        // Both components start at zero. Index 0 is x and index 1 is y in every accessor.
        return new short[2];
    }

    public static short getX(short[] vec)
    {
        return vec[0];
    }

    public static short getY(short[] vec)
    {
        return vec[1];
    }

    public static void setX(short x, short[] vec)
    {
        vec[0] = x;
    }

    public static void setY(short y, short[] vec)
    {
        vec[1] = y;
    }
}
