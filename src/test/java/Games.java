import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Saved games for the tests: the bundled new game with lines added that override its fields and
 * records, and runs of the program on them.
 */
final class Games
{
    private Games()
    {
    }

    static String text(String overrides) throws Exception
    {
        // Read from the classpath root. Override lines are appended after the bundled game.
        try (InputStream in = Games.class.getResourceAsStream("/newgame.txt"))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8) + overrides;
        }
    }

    static BattleState load(String overrides) throws Exception
    {
        return Persistence.read(new BufferedReader(new StringReader(text(overrides))));
    }

    /**
     * Runs the program on the game saved in file, typing the commands, and returns what it drew.
     */
    static String run(Path file, String overrides, String commands) throws Exception
    {
        Files.writeString(file, text(overrides));
        // Restored in finally so that a failing run does not leave later tests reading or printing
        // through the redirected streams.
        final InputStream stdin = System.in;
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
        // Autoflush makes sure every printed line is in the buffer by the time it is read.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try
        {
            Engine.main(new String[] {file.toString()});
        }
        finally
        {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The last frame drawn: from its status line to the end.
     */
    static String frame(String output)
    {
        // With no "\nscreen " the index is -1 + 1 = 0, so output holding only the first frame is
        // returned whole.
        return output.substring(output.lastIndexOf("\nscreen ") + 1);
    }

    /**
     * The line of the last frame that draws the widget (such as "hud 171"), or null when it is
     * not shown.
     */
    static String widget(String output, String widget)
    {
        for (final String line : frame(output).split("\n"))
        {
            // The trailing space keeps "hud 17" from matching "hud 170".
            if (line.startsWith(widget + " "))
                return line;
        }
        return null;
    }
}
