/**
 * A rectangle of the HUD. Its position is relative to its parent; it is drawn only while it and
 * every parent are visible.
 */
public class Widget
{
    /**
     * Offsets from the parent widget, not screen coordinates. The screen position is the sum of
     * left and top up the parent chain.
     */
    public short left;
    public short top;
    public short width;
    public short height;
    public boolean visible = true;
    public Widget parent;

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setSize(short width, short height)
    {
        this.width = width;
        this.height = height;
    }

    public void setPosition(short left, short top)
    {
        this.left = left;
        this.top = top;
    }

    /**
     * A new Vec of width and height.
     */
    public short[] getSize()
    {
        // A fresh array on each call, so changing it does not touch the widget until it is passed
        // to applySize.
        final short[] size = Vec.create();
        Vec.setX(width, size);
        Vec.setY(height, size);
        return size;
    }

    /**
     * A new Vec of left and top.
     */
    public short[] getPosition()
    {
        final short[] position = Vec.create();
        Vec.setX(left, position);
        Vec.setY(top, position);
        return position;
    }

    public void applySize(short[] size)
    {
        // Only the two values are copied. The array is not kept, so later writes to it leave the
        // widget unchanged.
        setSize(Vec.getX(size), Vec.getY(size));
    }

    public void applyPosition(short[] position)
    {
        setPosition(Vec.getX(position), Vec.getY(position));
    }

    public static Widget asWidget(Object slot)
    {
        // Throws ClassCastException for anything that is not a Widget; null comes back as null.
        return (Widget) slot;
    }
}
