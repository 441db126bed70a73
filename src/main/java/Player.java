import java.util.ArrayList;
import java.util.List;

/**
 * One player of the game in play.
 */
public final class Player
{
    public boolean cpu;
    public int color;
    /**
     * Armies the player still has to place.
     */
    public int reinforcements;
    /**
     * Tallies saved and read back with the player by Persistence.
     */
    public int conquered;
    public int lost;
    /**
     * The hand of cards, each {kind 1-3, territory}.
     */
    public final List<int[]> cards = new ArrayList<>();
}
