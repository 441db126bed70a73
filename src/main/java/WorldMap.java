import java.util.ArrayList;
import java.util.List;

/**
 * The board's map: territories and continents by index, and how the map is shown.
 */
public final class WorldMap
{
    public int continentCount;
    final List<Territory> territories = new ArrayList<>();
    final List<Continent> continents = new ArrayList<>();
    /**
     * Whether the player may pick territories on the map.
     */
    public boolean selectable = true;
    /**
     * Ticks the focus territory still blinks for.
     */
    public int flashTicks;

    public Continent getContinent(int index)
    {
        // The index must be 0 to size - 1, or List.get throws IndexOutOfBoundsException.
        return continents.get(index);
    }

    public Territory getTerritory(int index)
    {
        return territories.get(index);
    }

    public Text getTerritoryName(int index)
    {
        // Returns the territory's own Text, not a copy.
        return getTerritory(index).name;
    }

    /**
     * Makes the focus territory blink for the given number of ticks.
     */
    public void flash(int ticks)
    {
        // Replaces any ticks still left rather than adding to them.
        flashTicks = ticks;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }
}
