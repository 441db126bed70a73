/**
 * A widget filled with one paint.
 */
public class ImageWidget extends Widget
{
    public Paint paint;

    public void setPaint(Paint paint)
    {
        this.paint = paint;
    }

    public static ImageWidget asImageWidget(Object slot)
    {
        // Another kind in the slot throws ClassCastException; null passes through.
        return (ImageWidget) slot;
    }
}
