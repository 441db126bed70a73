/**
 * A solid colour, held in layout slots and painted on image widgets.
 */
public final class Paint
{
    public final int red;
    public final int green;
    public final int blue;

    private Paint(int red, int green, int blue)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Components are stored as given; nothing here limits them to 0 to 255.
     */
    public static Paint rgb(int red, int green, int blue)
    {
        return new Paint(red, green, blue);
    }

    public static Paint asPaint(Object slot)
    {
        return (Paint) slot;
    }

    @Override
    public String toString()
    {
        // Example: rgb(255,0,0).
        return "rgb(" + red + "," + green + "," + blue + ")";
    }
}
