/**
 * A loaded resource: a layout of texts kept apart from the hud and menu layouts.
 */
public final class Resource
{
    public final Layout layout;

    Resource(int id)
    {
        // Id 7 reads /resource7.layout from the class path.
        layout = new Layout("resource" + id);
    }
}
