/**
 * A button widget (the run button of the HUD).
 */
public class Toggle extends Widget
{
    public static Toggle asToggle(Object slot)
    {
        // Throws ClassCastException when slot holds anything but a Toggle; null comes back as
        // null.
        return (Toggle) slot;
    }
}
