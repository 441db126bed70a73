/**
 * A widget that shows one line of text.
 */
public class Label extends Widget
{
    public Font font = new Font();
    public Text text = new Text();

    public void setText(Text text)
    {
        this.text = text;
    }

    /**
     * The font's width of the current text, in pixels.
     */
    public short getTextWidth()
    {
        // The cast wraps past 5461 characters (32766 pixels) and the width turns negative.
        return (short) font.stringWidth(text);
    }

    public static Label asLabel(Object slot)
    {
        return (Label) slot;
    }

    public static Label[] newArray(int length)
    {
        return new Label[length];
    }
}
