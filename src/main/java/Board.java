/**
 * The game board. A message holds it paused until the message ends.
 */
public final class Board
{
    public final WorldMap map = new WorldMap();
    /**
     * Set while a message shows; resume clears it.
     */
    public boolean paused;

    /**
     * Ends the pause a message holds the board in.
     */
    public void resume()
    {
        paused = false;
    }
}
