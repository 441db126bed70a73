import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The texts, paints and widgets of one layout, by slot, read from the layout file
 * /NAME.layout on the class path. One used slot a line:
 * <pre>
 * SLOT text "TEXT"
 * SLOT paint RED GREEN BLUE
 * SLOT KIND PARENT LEFT TOP WIDTH HEIGHT SHOWN [label: "TEXT" | imagewidget: RED GREEN BLUE]
 * </pre>
 * KIND is widget, panel, label, textarea, imagewidget, animatedwidget or toggle; PARENT is the
 * slot of an earlier panel, or - for the screen; SHOWN is 1 or 0. Lines starting with # are
 * comments.
 */
public final class Layout
{
    /**
     * The root parent of the layout's top-level widgets.
     */
    private final Panel screen = new Panel();
    private final List<Object> slots = new ArrayList<>();

    public Layout(String name)
    {
        // The screen panel is 176 by 208 pixels and parents every widget whose PARENT is -.
        screen.setSize((short) 176, (short) 208);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Layout.class.getResourceAsStream("/" + name + ".layout"), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                if (!line.isBlank() && !line.startsWith("#"))
                    read(line);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void read(String line)
    {
        final int quote = line.indexOf('"');
        // The text runs from the first quote to the last, so it may hold spaces and quotes.
        final String text = quote < 0 ? null : line.substring(quote + 1, line.lastIndexOf('"'));
        // Only the part before the first quote is split into words, keeping the text whole.
        final String[] words = (quote < 0 ? line : line.substring(0, quote)).trim().split(" +");
        final int slot = Integer.parseInt(words[0]);
        // Slots may be skipped; the gaps hold null, which get reports as unused.
        while (slots.size() <= slot)
            slots.add(null);
        final String kind = words[1];
        if (kind.equals("text"))
        {
            slots.set(slot, new Text(text));
            return;
        }
        if (kind.equals("paint"))
        {
            slots.set(slot, paint(words, 2));
            return;
        }
        final Widget widget = create(kind);
        // PARENT must be the slot of a panel on an earlier line; any other kind fails the cast.
        final Panel parent = words[2].equals("-") ? screen : Panel.asPanel(slots.get(Integer.parseInt(words[2])));
        parent.children.add(widget);
        widget.parent = parent;
        widget.setPosition(Short.parseShort(words[3]), Short.parseShort(words[4]));
        widget.setSize(Short.parseShort(words[5]), Short.parseShort(words[6]));
        // Only 1 shows the widget; any other value hides it.
        widget.setVisible(words[7].equals("1"));
        if (widget instanceof Label)
            ((Label) widget).setText(new Text(text));
        else if (widget instanceof ImageWidget)
            ((ImageWidget) widget).setPaint(paint(words, 8));
        slots.set(slot, widget);
    }

    private static Widget create(String kind)
    {
        switch (kind)
        {
            case "widget":
                return new Widget();
            case "panel":
                return new Panel();
            case "label":
                return new Label();
            case "textarea":
                return new TextArea();
            case "imagewidget":
                return new ImageWidget();
            case "animatedwidget":
                return new AnimatedWidget();
            case "toggle":
                return new Toggle();
            default:
                // An unknown KIND stops loading the layout.
                throw new IllegalArgumentException("unknown widget kind: " + kind);
        }
    }

    private static Paint paint(String[] words, int from)
    {
        return Paint.rgb(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                         Integer.parseInt(words[from + 2]));
    }

    /**
     * The text, paint or widget in the slot; null for an unused slot.
     */
    public Object get(int slot)
    {
        // Any slot outside the list, negative included, gives null rather than throwing.
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : null;
    }

    /**
     * One more than the highest used slot.
     */
    public int size()
    {
        return slots.size();
    }
}
