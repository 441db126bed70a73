/*
 * Turns the saved-game text into a fresh BattleState and back again, and commit writes the game of
 * the Engine instance to the file given at construction. Player, territory and continent lines are
 * placed in their lists by their ID through put, so the lines may come in any order, and a
 * repeated ID replaces the earlier record. Scalar lines are matched by name to the public byte,
 * int and boolean fields of BattleState through reflection. The writer emits those fields in the
 * same form, so that read can read back what write produces.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Saved games: plain text, one field or record a line, a later line overriding an earlier one of
 * the same field or record:
 * <pre>
 * FIELD VALUE                                   (each byte, int and boolean field of BattleState)
 * player ID cpu|human COLOUR ARMIES_TO_PLACE TAKEN LOST [KIND:TERRITORY ...]
 * territory ID OWNER ARMIES NEIGHBOUR,... NAME
 * continent ID TERRITORY,... NAME
 * roll ATTACK_DIE,... DEFENCE_DIE,...           (-1 where no die)
 * traded TERRITORY,TERRITORY,TERRITORY          (the cards of the last trade)
 * </pre>
 * Lines starting with # are comments.
 */
public final class Persistence
{
    private final Path file;

    /**
     * Saves go to file.
     */
    public Persistence(Path file)
    {
        this.file = file;
    }

    /**
     * Reads a saved game.
     */
    public static BattleState read(BufferedReader in) throws IOException
    {
        // Any field or record the text leaves out keeps the value a new BattleState starts with.
        final BattleState state = new BattleState();
        final WorldMap map = state.board.map;
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            final String[] words = line.trim().split(" +");
            switch (words[0])
            {
                case "player":
                    final Player player = new Player();
                    player.cpu = words[2].equals("cpu");
                    player.color = Integer.parseInt(words[3]);
                    player.reinforcements = Integer.parseInt(words[4]);
                    player.conquered = Integer.parseInt(words[5]);
                    player.lost = Integer.parseInt(words[6]);
                    for (int i = 7; i < words.length; i++)
                        player.cards.add(numbers(words[i].replace(':', ',')));
                    put(state.players, words[1], player);
                    break;
                case "territory":
                    final Territory territory = new Territory();
                    territory.owner = Integer.parseInt(words[2]);
                    territory.armies = Integer.parseInt(words[3]);
                    territory.neighbours = numbers(words[4]);
                    // The name is all that follows the fifth word, so it may hold spaces:
                    // "territory 4 1 3 2,5 North Africa" gives the name North Africa.
                    territory.name = new Text(line.trim().split(" +", 6)[5]);
                    put(map.territories, words[1], territory);
                    break;
                case "continent":
                    final Continent continent = new Continent(map);
                    continent.territories = numbers(words[2]);
                    // Same as for territories, with the name after the third word.
                    continent.name = new Text(line.trim().split(" +", 4)[3]);
                    put(map.continents, words[1], continent);
                    break;
                case "roll":
                    // Exactly three attack dice and two defence dice are copied, so each list
                    // needs at least that many numbers or the copy throws.
                    System.arraycopy(numbers(words[1]), 0, state.attackRoll, 0, 3);
                    System.arraycopy(numbers(words[2]), 0, state.defenseRoll, 0, 2);
                    break;
                case "traded":
                    System.arraycopy(numbers(words[1]), 0, state.tradedCards, 0, 3);
                    break;
                default:
                    // Any other first word is taken as the name of a BattleState field.
                    setField(state, words);
                    break;
            }
        }
        // This is set after the last line, because continents can arrive out of order or be
        // replaced, and only the final list size counts.
        map.continentCount = map.continents.size();
        return state;
    }

    /**
     * Writes the game in play to the saved-game file; with sync the data reaches the disk before
     * the call returns.
     */
    public void commit(boolean sync)
    {
        // Without sync an empty option array makes Files.writeString use its defaults, CREATE,
        // TRUNCATE_EXISTING and WRITE, so both branches replace the whole file.
        final OpenOption[] options = sync
            ? new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                                StandardOpenOption.WRITE, StandardOpenOption.SYNC}
            : new OpenOption[0];
        try
        {
            // The game is taken from Engine.getInstance, so this needs Engine.main to have set the
            // instance first.
            Files.writeString(file, write(Engine.getInstance().getBattleState()), options);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The saved-game text of state, in the form read reads.
     */
    static String write(BattleState state)
    {
        // The heading line starts with #, so read skips it.
        final StringBuilder out = new StringBuilder("# Program saved game\n");
        try
        {
            // getFields lists only public fields, and the primitive check leaves out board.
            // Booleans are printed as true or false, which Boolean.parseBoolean reads back.
            for (final Field field : BattleState.class.getFields())
            {
                if (field.getType().isPrimitive())
                    out.append(field.getName()).append(' ').append(field.get(state)).append('\n');
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < state.players.size(); i++)
        {
            final Player player = state.getPlayer(i);
            out.append("player ").append(i).append(player.cpu ? " cpu " : " human ").append(player.color)
               .append(' ').append(player.reinforcements).append(' ').append(player.conquered)
               .append(' ').append(player.lost);
            for (final int[] card : player.cards)
                out.append(' ').append(card[0]).append(':').append(card[1]);
            out.append('\n');
        }
        final WorldMap map = state.board.map;
        for (int i = 0; i < map.territories.size(); i++)
        {
            final Territory territory = map.getTerritory(i);
            out.append("territory ").append(i).append(' ').append(territory.owner).append(' ')
               .append(territory.armies).append(' ').append(list(territory.neighbours)).append(' ')
               .append(territory.name).append('\n');
        }
        for (int i = 0; i < map.continents.size(); i++)
        {
            final Continent continent = map.getContinent(i);
            out.append("continent ").append(i).append(' ').append(list(continent.territories))
               .append(' ').append(continent.name).append('\n');
        }
        // Both roll arrays are written in full, -1 entries included, matching the fixed lengths
        // read copies back.
        out.append("roll ").append(list(state.attackRoll)).append(' ').append(list(state.defenseRoll)).append('\n');
        out.append("traded ").append(list(state.tradedCards)).append('\n');
        return out.toString();
    }

    private static void setField(BattleState state, String[] words) throws IOException
    {
        try
        {
            // An unknown first word fails here as NoSuchFieldException and is reported as an
            // IOException naming the line.
            final Field field = BattleState.class.getField(words[0]);
            final Class<?> type = field.getType();
            // Any field that is neither boolean nor byte is set as an int. A byte value out of
            // range, such as 300, throws NumberFormatException, which is caught as
            // IllegalArgumentException.
            if (type == boolean.class)
                field.setBoolean(state, Boolean.parseBoolean(words[1]));
            else if (type == byte.class)
                field.setByte(state, Byte.parseByte(words[1]));
            else
                field.setInt(state, Integer.parseInt(words[1]));
        }
        catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e)
        {
            throw new IOException("not a saved-game line: " + String.join(" ", words), e);
        }
    }

    /**
     * Pads the list with nulls up to the index, so "player 2" coming first leaves indices 0 and 1
     * null until their lines come.
     */
    private static <T> void put(List<T> list, String index, T element)
    {
        final int at = Integer.parseInt(index);
        while (list.size() <= at)
            list.add(null);
        list.set(at, element);
    }

    private static int[] numbers(String list)
    {
        // "3,-1,7" gives {3, -1, 7}; an item that is not an integer throws NumberFormatException
        // out of read.
        final String[] items = list.split(",");
        final int[] numbers = new int[items.length];
        for (int i = 0; i < items.length; i++)
            numbers[i] = Integer.parseInt(items[i]);
        return numbers;
    }

    private static String list(int[] numbers)
    {
        final StringBuilder out = new StringBuilder();
        for (final int number : numbers)
            out.append(out.length() > 0 ? "," : "").append(number);
        return out.toString();
    }
}
