/**
 * A group of territories of the map.
 */
public final class Continent
{
    public Text name;
    public int[] territories;
    private final WorldMap map;

    Continent(WorldMap map)
    {
        this.map = map;
    }

    public boolean contains(int territory)
    {
        for (final int member : territories)
        {
            if (member == territory)
                return true;
        }
        return false;
    }

    /**
     * True when the player owns every territory of the continent.
     */
    public boolean isOwnedBy(int player)
    {
        for (final int member : territories)
        {
            // Any territory held by another player ends the check at once.
            if (map.getTerritory(member).owner != player)
                return false;
        }
        return true;
    }

    /**
     * True when one player owns every territory of the continent.
     */
    public boolean isOwned()
    {
        // Needs at least one territory; the first one's owner is the only candidate checked.
        return isOwnedBy(map.getTerritory(territories[0]).owner);
    }
}
