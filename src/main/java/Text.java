/**
 * A piece of display text that callers build up by appending. Layout slots hold texts, labels
 * show them, and the fixed-width Font measures them.
 */
public final class Text
{
    private final StringBuilder chars = new StringBuilder();

    public Text()
    {
    }

    /**
     * The decimal digits of value.
     */
    public Text(int value)
    {
        // Example: -12 gives "-12".
        chars.append(value);
    }

    /**
     * A copy of source; null gives an empty text.
     */
    public Text(Text source)
    {
        if (source != null)
            chars.append(source.chars);
    }

    /**
     * The given characters, as read from a layout or saved-game file.
     */
    public Text(String value)
    {
        chars.append(value);
    }

    public void append(Text other)
    {
        // other must not be null; its characters are copied, not shared.
        chars.append(other.chars);
    }

    public void appendNumber(int value)
    {
        // Appends the decimal digits, as the int constructor does.
        chars.append(value);
    }

    /**
     * A fresh copy of the text held in a layout slot, so that appending to it leaves the layout as
     * it was; null for an empty slot.
     */
    public static Text asText(Object slot)
    {
        return slot == null ? null : new Text((Text) slot);
    }

    public static Text[] newArray(int length)
    {
        // Entries start null.
        return new Text[length];
    }

    @Override
    public String toString()
    {
        return chars.toString();
    }
}
