/**
 * Switches to the game's other screens, which are not part of this program: it records the id
 * it was last asked to show (0 before any).
 */
public final class ScreenManager
{
    public int shown;

    public void show(int id)
    {
        // Only records the id; no screen changes here.
        shown = id;
    }
}
