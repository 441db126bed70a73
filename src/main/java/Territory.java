/**
 * One territory of the map: its owner, its armies and the territories next to it.
 */
public final class Territory
{
    public Text name;
    /**
     * Index of the owning player in BattleState's players.
     */
    public int owner;
    public int armies;
    /**
     * Ids as taken by the map's getTerritory.
     */
    public int[] neighbours;
}
