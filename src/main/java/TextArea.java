import java.util.ArrayList;
import java.util.List;

/**
 * A widget that shows a text word-wrapped into lines (see TextFormatter).
 */
public class TextArea extends Widget
{
    public boolean scrollable;
    /**
     * One Text per wrapped line, in display order.
     */
    public final List<Text> lines = new ArrayList<>();

    public static TextArea asTextArea(Object slot)
    {
        return (TextArea) slot;
    }
}
