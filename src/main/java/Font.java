/**
 * The HUD font: every character is the same width.
 */
public final class Font
{
    private static final int CHAR_WIDTH = 6;

    public int stringWidth(Text text)
    {
        // Example: a 3-character text is 18 pixels wide.
        return CHAR_WIDTH * text.toString().length();
    }
}
