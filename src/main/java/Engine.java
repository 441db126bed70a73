/*
 * Reads one saved or bundled game into the single Engine instance, then feeds each line of
 * standard input to run, which turns it into a call on one BattleMenuController. A command that
 * succeeds is followed by a menu refresh, but only when it changed state.screen, and then a
 * redraw. A rejected line prints the command list and draws nothing. getInstance returns null
 * until main has set the instance, and Persistence.commit reads the game through it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Holds the game in play and the devices, and starts the battle screen:
 * {@code java -jar program.jar [GAME]} loads the saved game GAME (without it the bundled new
 * game, saved to program-save.txt) and runs the typed commands of README against one
 * BattleMenuController, drawing the screen after each.
 */
public final class Engine
{
    private static final String COMMANDS =
        "commands: key N, hold N, cancel N, tick MS, turn, message STATE TIMING, say [SLOT], dialog N";
    private static Engine instance;
    private final BattleState battleState;
    private final Persistence persistence;
    private final Audio audio = new Audio();
    private final ScreenManager screenManager = new ScreenManager();

    private Engine(BattleState battleState, Persistence persistence)
    {
        this.battleState = battleState;
        this.persistence = persistence;
    }

    public static Engine getInstance()
    {
        return instance;
    }

    public BattleState getBattleState()
    {
        return battleState;
    }

    public Audio getAudio()
    {
        return audio;
    }

    public Persistence getPersistence()
    {
        return persistence;
    }

    public ScreenManager getScreenManager()
    {
        return screenManager;
    }

    public static void main(String[] args) throws IOException
    {
        // With an argument the same file is both loaded and later saved to; without one the game
        // comes from the bundled resource and saves go to program-save.txt.
        final Path file = Path.of(args.length > 0 ? args[0] : "program-save.txt");
        // The reader is closed once the whole game is parsed; later saves open the file afresh
        // through Persistence.
        try (BufferedReader game = args.length > 0
                 ? Files.newBufferedReader(file)
                 : new BufferedReader(new InputStreamReader(
                       Engine.class.getResourceAsStream("/newgame.txt"), StandardCharsets.UTF_8)))
        {
            instance = new Engine(Persistence.read(game), new Persistence(file));
        }
        final BattleState state = instance.battleState;
        final BattleMenuController controller = new BattleMenuController();
        controller.reset();
        controller.refreshMenu();
        // Holds the screen value the menu was last refreshed for, so that a refresh happens only
        // when a command moves to another screen.
        byte refreshed = state.screen;
        Renderer.draw(instance);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
        {
            // Runs of spaces count as one separator, so "tick   16" reads as the words tick and
            // 16.
            if (!run(controller, state, line.trim().split(" +")))
            {
                System.out.println(COMMANDS);
                continue;
            }
            if (state.screen != refreshed)
            {
                refreshed = state.screen;
                controller.refreshMenu();
            }
            Renderer.draw(instance);
        }
    }

    /**
     * Runs one command; false, having changed nothing, when it is unknown or malformed.
     */
    private static boolean run(BattleMenuController controller, BattleState state, String[] words)
    {
        // Every word after the first must be an integer; "tick x" fails here and the whole line is
        // rejected before anything changes.
        final int[] numbers = new int[words.length - 1];
        try
        {
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(words[i + 1]);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // The key pairs the command with its count of numbers, so a wrong count falls to default;
        // "key" alone becomes "key 0" and is rejected, and so does a blank line, which becomes "
        // 0".
        switch (words[0] + " " + numbers.length)
        {
            case "key 1":
                System.out.println("used " + controller.onKeyPressed(numbers[0]));
                return true;
            case "hold 1":
                System.out.println("fired " + controller.handleRepeatInput(numbers[0]));
                return true;
            case "cancel 1":
                System.out.println("cancel " + controller.isCancelKey(numbers[0]));
                return true;
            case "tick 1":
                // Each tick command counts flashTicks down by one, stopping at zero, before the
                // controller sees the elapsed milliseconds.
                if (state.board.map.flashTicks > 0)
                    state.board.map.flashTicks--;
                controller.tick(0, numbers[0]);
                return true;
            case "turn 0":
                controller.reset();
                return true;
            case "message 2":
                // Both values must fit a byte unchanged: 300 casts to 44, so "message 300 1" is
                // rejected instead of being silently wrapped.
                if (numbers[0] != (byte) numbers[0] || numbers[1] != (byte) numbers[1])
                    return false;
                // The board stays paused until Board.resume is called.
                state.board.paused = true;
                state.messageState = (byte) numbers[0];
                controller.setActionState((byte) numbers[1]);
                return true;
            case "say 0":
                controller.showMessage(null);
                return true;
            case "say 1":
                // An unused or out-of-range slot gives null, which passes on as no text; a slot
                // holding a paint or a widget is rejected, because Text.asText casts to Text.
                final Object slot = state.getHudLayout().get(numbers[0]);
                if (slot != null && !(slot instanceof Text))
                    return false;
                controller.showMessage(Text.asText(slot));
                return true;
            case "dialog 1":
                controller.showDialog(numbers[0]);
                return true;
            default:
                return false;
        }
    }
}
