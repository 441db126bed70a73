import java.util.ArrayList;
import java.util.List;

/**
 * A widget that holds others; its children are kept in layout order.
 */
public class Panel extends Widget
{
    final List<Widget> children = new ArrayList<>();

    public Widget getChild(int index)
    {
        // Index follows the order of the child lines in the layout file.
        return children.get(index);
    }

    public static Panel asPanel(Object slot)
    {
        return (Panel) slot;
    }
}
