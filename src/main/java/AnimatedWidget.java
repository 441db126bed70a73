/**
 * A widget that shows one frame of an animation.
 */
public class AnimatedWidget extends Widget
{
    /**
     * Stored as given; nothing here checks it against the animation.
     */
    public int frame;

    public void setFrame(int frame)
    {
        this.frame = frame;
    }
}
