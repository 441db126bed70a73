import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game in play, shared through Engine: the screen and message the HUD shows, the players,
 * the board, the battle under way and the cards.
 */
public final class BattleState
{
    public byte screen;
    public byte messageState;
    /**
     * Index into players; getCurrentPlayer and every current-player check go through it.
     */
    public byte currentPlayer;
    /**
     * 2 is the two-player mode, with the players' names from resource -2146369510.
     */
    public byte gameMode;
    public byte conquestType;
    public boolean autoMode;
    public boolean rollPending;
    public boolean saveOnExit;
    public int targetPlayer;
    public int territoryId;
    public int focusTerritory;
    public int moveAmount;
    public int sourceTerritory;
    public int cardBonus;
    public int nextCardBonus;
    public int cardSet;
    public int bonusArmies;
    public int winner;
    public int turnCount;
    public int attackerArmies;
    public int defenderArmies;
    public final Board board = new Board();
    /**
     * Indexed by player id, the same number a territory stores as owner.
     */
    final List<Player> players = new ArrayList<>();
    /**
     * The last roll's dice, -1 where no die was thrown.
     */
    final int[] attackRoll = {-1, -1, -1};
    /**
     * Defence dice, two at most, kept the same way as attackRoll.
     */
    final int[] defenseRoll = {-1, -1};
    /**
     * Territories of the cards of the last trade.
     */
    final int[] tradedCards = new int[3];
    private final Layout hudLayout = new Layout("hud");
    private final Layout menuLayout = new Layout("menu");

    public void setScreen(byte screen)
    {
        this.screen = screen;
    }

    public void setAutoMode(boolean autoMode)
    {
        this.autoMode = autoMode;
    }

    public Layout getHudLayout()
    {
        return hudLayout;
    }

    public Layout getMenuLayout()
    {
        return menuLayout;
    }

    public Player getPlayer(int player)
    {
        return players.get(player);
    }

    public Player getCurrentPlayer()
    {
        return getPlayer(currentPlayer);
    }

    /**
     * The player's colour, 0 to 5.
     */
    public int getColor(int player)
    {
        return getPlayer(player).color;
    }

    /**
     * The player's place among the human players, or -1 for a CPU player.
     */
    public int getHumanIndex(int player)
    {
        if (getPlayer(player).cpu)
            return -1;
        // Counts the human players before this one: with players cpu, human, human, player 2 gets
        // 1.
        int index = 0;
        for (int i = 0; i < player; i++)
        {
            if (!getPlayer(i).cpu)
                index++;
        }
        return index;
    }

    public int getTerritoryCount(int player)
    {
        int count = 0;
        for (final Territory territory : board.map.territories)
        {
            if (territory.owner == player)
                count++;
        }
        return count;
    }

    /**
     * Armies the current player still has to place.
     */
    public int getReinforcements()
    {
        return getCurrentPlayer().reinforcements;
    }

    public int getArmies(int territory)
    {
        return board.map.getTerritory(territory).armies;
    }

    /**
     * True when the current player owns a territory with 2 or more armies next to a territory of
     * another player.
     */
    public boolean canAttack()
    {
        for (final Territory territory : board.map.territories)
        {
            // A territory needs 2 armies to attack, as one stays behind; getAttackDice uses the
            // same rule.
            if (territory.owner != currentPlayer || territory.armies < 2)
                continue;
            for (final int neighbour : territory.neighbours)
            {
                if (board.map.getTerritory(neighbour).owner != currentPlayer)
                    return true;
            }
        }
        return false;
    }

    /**
     * The armies on sourceTerritory less 1, 3 at most.
     */
    public int getAttackDice()
    {
        // Example: 5 armies give 3 dice, 2 give 1, and 1 gives 0.
        return Math.min(3, getArmies(sourceTerritory) - 1);
    }

    /**
     * The armies on territoryId, 2 at most.
     */
    public int getDefenseDice()
    {
        // Example: 1 army gives 1 die, 4 give 2.
        return Math.min(2, getArmies(territoryId));
    }

    public int getAttackRoll(int die)
    {
        return attackRoll[die];
    }

    public int getDefenseRoll(int die)
    {
        return defenseRoll[die];
    }

    /**
     * The owner of territoryId.
     */
    public int getDefender()
    {
        return board.map.getTerritory(territoryId).owner;
    }

    public Text getAttackerName()
    {
        return board.map.getTerritoryName(sourceTerritory);
    }

    public Text getDefenderName()
    {
        return board.map.getTerritoryName(territoryId);
    }

    public int getConquered(int player)
    {
        return getPlayer(player).conquered;
    }

    public int getLost(int player)
    {
        return getPlayer(player).lost;
    }

    /**
     * The territory name on card slot (1-based) of the current player's hand; empty past the hand.
     */
    public Text getSlotName(short slot)
    {
        final List<int[]> cards = getCurrentPlayer().cards;
        // Slot must be 1 or more; slot 0 would read index -1 and throw.
        return slot <= cards.size() ? board.map.getTerritoryName(cards.get(slot - 1)[1]) : new Text();
    }

    /**
     * Whether the current player's hand holds a set: three cards of one kind, or one of each of
     * the three kinds. With apply the set is traded in: cardSet becomes its kind (4 for three
     * kinds), the player gets cardBonus armies more to place, recorded in bonusArmies, and
     * cardBonus takes nextCardBonus, which grows by 2. The traded cards' territories stay
     * readable through getCardTerritory.
     */
    public boolean validateSetup(boolean apply)
    {
        final List<int[]> cards = getCurrentPlayer().cards;
        int[] set = null;
        int kind = 0;
        // Kinds 1, 2 and 3 are tried as three of a kind in that order, then kind 4, one of each,
        // so a matching triple wins over a mixed set.
        while (set == null && kind < 4)
        {
            kind++;
            set = kind < 4 ? findSet(cards, kind, kind, kind) : findSet(cards, 1, 2, 3);
        }
        if (set == null)
            return false;
        if (apply)
        {
            // Territories are copied before removal, while set still holds the hand's indices.
            for (int i = 0; i < 3; i++)
                tradedCards[i] = cards.get(set[i])[1];
            // Removing from the highest index down keeps the lower indices valid; remove takes an
            // int here, so it removes by index, not by element.
            Arrays.sort(set);
            for (int i = 2; i >= 0; i--)
                cards.remove(set[i]);
            cardSet = kind;
            // The player gets the bonus as it stands. Example: with cardBonus 4 and nextCardBonus
            // 6, the trades give 4, then 6, then 8.
            getCurrentPlayer().reinforcements += cardBonus;
            bonusArmies = cardBonus;
            cardBonus = nextCardBonus;
            nextCardBonus += 2;
        }
        return true;
    }

    /**
     * Indices of distinct cards of the hand, one of each kind asked for in order; null when the
     * hand has no such cards.
     */
    private static int[] findSet(List<int[]> cards, int... kinds)
    {
        final int[] set = new int[kinds.length];
        // Marks cards already picked, so one card never fills two kinds of a triple.
        final boolean[] taken = new boolean[cards.size()];
        for (int k = 0; k < kinds.length; k++)
        {
            set[k] = -1;
            // The first unpicked card of the kind is taken.
            for (int i = 0; i < cards.size() && set[k] < 0; i++)
            {
                if (!taken[i] && cards.get(i)[0] == kinds[k])
                {
                    taken[i] = true;
                    set[k] = i;
                }
            }
            if (set[k] < 0)
                return null;
        }
        return set;
    }

    /**
     * The territory of card i of the last trade.
     */
    public int getCardTerritory(int i)
    {
        return tradedCards[i];
    }

    /**
     * True when the hand holds 5 or more cards, so the player must trade.
     */
    public boolean isLocked()
    {
        return getCurrentPlayer().cards.size() >= 5;
    }
}
