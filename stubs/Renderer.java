/**
 * Stand-in for the display, which these machines lack: draws the screen as text. A status line
 * first, then one line for each widget of the hud and menu layouts that is visible with every
 * parent: layout, slot, kind, position on the screen, size, and its text, paint, frame or lines.
 */
public final class Renderer
{
    private Renderer()
    {
    }

    public static void draw(Engine engine)
    {
        final BattleState state = engine.getBattleState();
        final WorldMap map = state.board.map;
        System.out.println("screen " + state.screen + " message " + state.messageState + " player "
                           + state.currentPlayer + " selectable " + map.selectable + " flash "
                           + map.flashTicks + " paused " + state.board.paused + " shown "
                           + engine.getScreenManager().shown);
        draw("hud", state.getHudLayout());
        draw("menu", state.getMenuLayout());
    }

    private static void draw(String name, Layout layout)
    {
        for (int slot = 0; slot < layout.size(); slot++)
        {
            if (!(layout.get(slot) instanceof Widget))
                continue;
            final Widget widget = (Widget) layout.get(slot);
            int left = 0;
            int top = 0;
            boolean shown = true;
            for (Widget w = widget; w != null; w = w.parent)
            {
                left += w.left;
                top += w.top;
                shown &= w.visible;
            }
            if (!shown)
                continue;
            final StringBuilder line = new StringBuilder(name + " " + slot + " "
                + widget.getClass().getSimpleName().toLowerCase() + " " + left + "," + top + " "
                + widget.width + "x" + widget.height);
            if (widget instanceof Label)
                line.append(" \"").append(((Label) widget).text).append('"');
            else if (widget instanceof TextArea)
            {
                for (final Text text : ((TextArea) widget).lines)
                    line.append(" | ").append(text);
            }
            else if (widget instanceof ImageWidget)
                line.append(' ').append(((ImageWidget) widget).paint);
            else if (widget instanceof AnimatedWidget)
                line.append(" frame ").append(((AnimatedWidget) widget).frame);
            System.out.println(line);
        }
    }
}
