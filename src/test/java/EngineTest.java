/*
 * Runs the whole program through Games.run: each test writes the new game plus override lines to a
 * file, types commands one per line on standard input, and inspects what Renderer and Audio print
 * to standard output. Assertions read the last frame through Games.frame, single widget lines of
 * it through Games.widget, or count whole output lines such as "used true", "cancel false", "fired
 * true" and "sound 16". Some tests read Engine.getInstance() after the run, so the engine's state
 * is still reachable once main returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the battle screen, run from the start on saved games made for them, and the
 * branches they rest on.
 */
class EngineTest
{
    /**
     * The slider screen with 8 armies on the source territory and 3 attack dice: range 3 to 7.
     */
    private static final String SLIDER_GAME = "screen 25\nterritory 4 0 8 1,3,5,7 Midland\n";

    /**
     * JUnit gives each test its own directory, so a game saved by the program in one test never
     * leaks into another.
     */
    @TempDir
    Path dir;

    private String run(String overrides, String commands) throws Exception
    {
        // Each call writes game.txt afresh from the new game and the overrides, replacing anything
        // an earlier run in the same test saved.
        return Games.run(dir.resolve("game.txt"), overrides, commands);
    }

    private static String shown(String output, String widget)
    {
        return Games.widget(output, widget);
    }

    private static int count(String output, String line)
    {
        // Only whole lines equal to line are counted, so "used true" does not match "used true "
        // or a longer line.
        return (int) output.lines().filter(line::equals).count();
    }

    private static Text hudText(int slot)
    {
        // Reads a label's text from the engine's HUD layout after the run, rather than from the
        // printed output.
        return Label.asLabel(Engine.getInstance().getBattleState().getHudLayout().get(slot)).text;
    }

    @Test
    void startDrawsTheGameThenEachCommand() throws Exception
    {
        // Five commands give three frames, the one drawn at start plus one each for key 5 and tick
        // 100, while bogus, key x and message 300 0 each print the command list instead.
        final String out = run("", "key 5\ntick 100\nbogus\nkey x\nmessage 300 0\n");
        assertEquals(3, out.lines().filter(line -> line.startsWith("screen ")).count());
        assertTrue(out.startsWith("screen 7 message 0 player 0"));
        assertTrue(out.contains("\nused true\n"));
        assertEquals(3, count(out, "commands: key N, hold N, cancel N, tick MS, turn, message STATE TIMING, say [SLOT], dialog N"));
        assertTrue(Games.frame(out).startsWith("screen 4 message 0"));
    }

    @Test
    void turnStartShowsTheCpuPlayersHudAndTurnMessage() throws Exception
    {
        // Making player 1 current shows turn message 3 and that player's HUD on the first tick,
        // with the player's name in hud 171 and menu 12 hidden.
        final String out = run("currentPlayer 1\n", "tick 100\n");
        assertTrue(Games.frame(out).startsWith("screen 7 message 3 player 1"));
        assertTrue(shown(out, "hud 177").endsWith("\"0\""));
        assertNull(shown(out, "menu 12"));
        assertTrue(shown(out, "hud 128").endsWith("\"5\""));
        assertTrue(shown(out, "hud 0").endsWith("rgb(0,0,200)"));
        assertTrue(shown(out, "hud 173").endsWith("\"0\""));
        assertTrue(shown(out, "menu 6").endsWith("0x0"));
        assertTrue(shown(out, "hud 171").endsWith("\"Computer Blue\""));
    }

    @Test
    void screenPanelCentresTheSliderAndItsDescription() throws Exception
    {
        // With 8 armies and 3 attack dice the slider starts at 3 (hud 139) and 8 - 3 = 5 armies
        // stay (hud 141); the description is wrapped into three lines of the 144-wide area in hud
        // 160.
        final String out = run(SLIDER_GAME, "");
        assertEquals("hud 168 label 0,42 176x12 \"Move\"", shown(out, "hud 168"));
        assertEquals("hud 160 textarea 16,56 144x48 | Choose how many armies | move into the new | territory.",
                     shown(out, "hud 160"));
        assertNull(shown(out, "hud 159"));
        assertEquals("hud 140 label 49,110 60x12 \"Staying:\"", shown(out, "hud 140"));
        assertEquals("hud 141 label 109,110 30x12 \"5\"", shown(out, "hud 141"));
        assertTrue(shown(out, "hud 139").endsWith("\"3\""));
    }

    @Test
    void confirmKeyMovesToTheNextScreen() throws Exception
    {
        // Key 99 is refused and leaves screen 19 alone, key 20 is accepted and moves it on to 15;
        // on screen 11 key 5 leads to screen 8.
        final String out = run("screen 19\n", "key 99\nkey 20\n");
        assertTrue(out.contains("\nused false\n"));
        assertTrue(out.contains("\nused true\n"));
        assertTrue(Games.frame(out).startsWith("screen 15 "));
        assertTrue(shown(out, "hud 159").endsWith("| The territory is yours."));
        assertTrue(Games.frame(run("screen 11\n", "key 5\n")).startsWith("screen 8 "));
    }

    @Test
    void sliderStepMovesTheArmiesAndHighlightsTheArrowForTwoTicks() throws Exception
    {
        // Key 4 raises the slider from 3 to 4, so staying drops from 5 to 4; the step plays sound
        // 16 yet is still reported unused.
        final String out = run(SLIDER_GAME, "key 4\ntick 10\n");
        assertTrue(out.contains("\nsound 16\nused false\n"));
        assertTrue(shown(out, "hud 139").endsWith("\"4\""));
        assertTrue(shown(out, "hud 141").endsWith("\"4\""));
        assertTrue(shown(out, "hud 143").endsWith("rgb(200,0,0)"));
        // The arrow in hud 143 keeps its highlight after one 10 ms tick and is back to its plain
        // colour after the second.
        final String later = run(SLIDER_GAME, "key 4\ntick 10\ntick 10\n");
        assertTrue(shown(later, "hud 143").endsWith("rgb(120,120,120)"));
    }

    @Test
    void cancelKeyIsOnlyTwentySevenOnTheCardScreen() throws Exception
    {
        // On the card screen cancel 27 is taken and cancel 17 is not; on screen 25 cancel 27 is
        // not taken either.
        final String cards = run("screen 13\n", "cancel 27\ncancel 17\n");
        assertTrue(cards.contains("\ncancel true\n"));
        assertTrue(cards.contains("\ncancel false\n"));
        assertFalse(run("screen 25\n", "cancel 27\n").contains("cancel true"));
    }

    @Test
    void idleWaitOnPlacementStartsTheOpenContinentsTicker() throws Exception
    {
        // An idle wait of 6000 ms on screen 4 starts message 4, and the next tick draws the ticker
        // at x 161 listing the open continent.
        final String out = run("screen 4\n", "tick 6000\ntick 100\n");
        assertTrue(Games.frame(out).startsWith("screen 4 message 4 "));
        assertEquals("hud 170 label 161,0 176x12 \"Open continents: 1 continent: The Middle\"",
                     shown(out, "hud 170"));
    }

    @Test
    void tickerMessageScrollsAcrossAndEndsResumingTheBoard() throws Exception
    {
        // The conquest message pauses the board while its ticker scrolls left across hud 170, from
        // x 161 at the start to 146 here.
        final String out = run("screen 21\n", "message 2 2\ntick 10\ntick 10\n");
        assertTrue(Games.frame(out).contains(" paused true "));
        assertTrue(shown(out, "hud 170").startsWith("hud 170 label 146,0 "));
        assertTrue(shown(out, "hud 170").endsWith("\"You took East March\""));
        // Twenty-two ticks of 10 ms let the ticker run out: message returns to 0, the board
        // resumes and hud 170 is hidden again.
        final String ended = run("screen 21\n", "message 2 2\n" + "tick 10\n".repeat(22));
        assertTrue(Games.frame(ended).startsWith("screen 21 message 0 player 0 selectable true flash 0 paused false"));
        assertNull(shown(ended, "hud 170"));
    }

    @Test
    void statusLineShowsTheTextAndHidesTheTicker() throws Exception
    {
        // Showing status text in hud 171 hides the ticker in hud 170, so the two never show at
        // once.
        final String out = run("", "say 105\n");
        assertEquals("hud 171 label 0,0 176x12 \"Your turn\"", shown(out, "hud 171"));
        assertNull(shown(out, "hud 170"));
    }

    @Test
    void dialogShowsItsPanelAndNumber() throws Exception
    {
        // Without the dialog command menu 5 stays hidden; dialog 7 shows its panel and the number
        // 7 in hud 173.
        assertNull(shown(run("screen 23\n", "tick 10\n"), "menu 5"));
        final String out = run("screen 23\n", "tick 10\ndialog 7\n");
        assertEquals("menu 5 panel 0,160 176x24", shown(out, "menu 5"));
        assertTrue(shown(out, "hud 172").endsWith("\"Dialog\""));
        assertTrue(shown(out, "hud 173").endsWith("\"7\""));
    }

    @Test
    void sliderStaysWithinItsBoundsAndHighlightsOnlyWhenItMoved() throws Exception
    {
        // Only two of the four step keys move the slider, each with sound 16, and it ends back at
        // its lower bound 3 with 5 staying; a key pushing past a bound neither moves it nor
        // sounds.
        final String out = run(SLIDER_GAME, "key 3\nkey 1\nkey 13\nkey 15\n");
        assertEquals(2, count(out, "sound 16"));
        assertTrue(shown(out, "hud 139").endsWith("\"3\""));
        assertTrue(shown(out, "hud 141").endsWith("\"5\""));
        // On screen 37 one of the two keys moves the slider to its upper bound 7, leaving 8 - 7 =
        // 1 army behind.
        final String fortify = run("screen 37\nterritory 4 0 8 1,3,5,7 Midland\n", "key 11\nkey 9\n");
        assertEquals(1, count(fortify, "sound 16"));
        assertTrue(shown(fortify, "hud 139").endsWith("\"7\""));
        assertTrue(shown(fortify, "hud 141").endsWith("\"1\""));
    }

    @Test
    void heldStepKeysRepeatFromTheSecondRepeat() throws Exception
    {
        // Only the second hold of key 4 in a row fires, stepping the slider to 4; the other holds
        // follow a different key or the release by cancel 4 and report fired false.
        final String out = run(SLIDER_GAME,
                               "hold 4\nhold 4\nhold 1\nhold 4\ncancel 4\nhold 13\n");
        assertEquals(1, count(out, "fired true"));
        assertEquals(4, count(out, "fired false"));
        assertTrue(shown(out, "hud 139").endsWith("\"4\""));
    }

    @Test
    void cardScreenTradesASetSkipsOrMakesThePlayerTrade() throws Exception
    {
        // A hand with one card of each kind trades on key 5, moving to screen 46 with 5 + 4 = 9
        // reinforcements, the same sum BattleStateTest traces.
        final String traded = run("screen 13\nplayer 0 human 0 5 0 0 1:3 2:5 1:6 3:7\n", "key 5\n");
        assertTrue(Games.frame(traded).startsWith("screen 46 "));
        assertEquals(9, Engine.getInstance().getBattleState().getReinforcements());
        assertTrue(shown(traded, "hud 159").endsWith("| Cards traded: Red gets new | armies."));
        // With the new game's own hand both key 5 and key 17 are accepted and the run ends on
        // screen 9.
        final String skipped = run("screen 13\n", "key 5\nkey 17\n");
        assertEquals(2, count(skipped, "used true"));
        assertTrue(Games.frame(skipped).startsWith("screen 9 "));
        // Five cards lock the hand, so key 17 and key 27 are both refused and the screen stays 13,
        // while 27 is still taken as a cancel.
        final String locked = run("screen 13\nplayer 0 human 0 5 0 0 1:3 2:5 1:6 3:7 2:0\n", "key 17\ncancel 27\nkey 27\n");
        assertEquals(2, count(locked, "used false"));
        assertTrue(locked.contains("\ncancel true\n"));
        assertTrue(Games.frame(locked).startsWith("screen 13 message 0 player 0 selectable true flash 0 paused false shown -10"));
    }

    @Test
    void tradeScreenSavesAndReachesScreenOneTwoTicksLater() throws Exception
    {
        final Path file = dir.resolve("game.txt");
        // With saveOnExit, key 5 saves the game but stays on screen 46 for this tick; the saved
        // text carries a header line and must survive a read and write unchanged.
        final String out = run("screen 46\nsaveOnExit true\n", "key 5\ntick 10\n");
        assertTrue(Games.frame(out).startsWith("screen 46 "));
        final String saved = Files.readString(file);
        assertTrue(saved.startsWith("# Program saved game\nscreen 46\n"));
        assertEquals(saved, Persistence.write(Persistence.read(Files.newBufferedReader(file))));
        // One more tick reaches screen 1, two ticks after the key; without saveOnExit key 5
        // reaches screen 1 at once and the file still ends with the override line run wrote.
        assertTrue(Games.frame(run("screen 46\nsaveOnExit true\n", "key 5\ntick 10\ntick 10\n")).startsWith("screen 1 "));
        assertTrue(Games.frame(run("screen 46\n", "key 5\n")).startsWith("screen 1 "));
        assertTrue(Files.readString(file).endsWith("screen 46\n"));
    }

    @Test
    void idleAndAttackHintsFireOncePerWait() throws Exception
    {
        // After the idle message starts, 29 ticks of 10 ms and one of 100 leave message 0, and
        // that wait does not start it again.
        final String idle = run("screen 4\n", "tick 6000\ntick 100\n" + "tick 10\n".repeat(29) + "tick 100\n");
        assertTrue(Games.frame(idle).startsWith("screen 4 message 0 "));
        // A first wait of 5990 ms instead of 6000 leaves message 0 even after the next 100 ms
        // tick.
        assertTrue(Games.frame(run("screen 4\n", "tick 5990\ntick 100\n")).startsWith("screen 4 message 0 "));
        // Screen 12 shows its own hint in the ticker after 5000 ms; screen 21 puts its hint in the
        // status line after 7000 ms instead.
        final String attack = run("screen 12\n", "tick 5000\ntick 100\n");
        assertEquals("hud 170 label 161,0 176x12 \"Pick a territory of yours to attack from.\"", shown(attack, "hud 170"));
        final String again = run("screen 12\n", "tick 5000\ntick 100\n" + "tick 10\n".repeat(30) + "tick 100\n");
        assertTrue(Games.frame(again).startsWith("screen 12 message 0 "));
        final String hint = run("screen 21\n", "tick 7000\ntick 100\n");
        assertEquals("hud 171 label 0,0 176x12 \"Press fire to attack again.\"", shown(hint, "hud 171"));
    }

    @Test
    void conquestTickerNamesTheTerritoryOrTheContinent() throws Exception
    {
        // The wording changes with territoryId, targetPlayer, conquestType and gameMode, each
        // override tried alone against the default "You took East March".
        assertTrue(shown(run("screen 21\nterritoryId 4\n", "message 2 2\ntick 10\n"), "hud 170").endsWith("\"You took Midland\""));
        assertTrue(shown(run("screen 21\nterritoryId 2\n", "message 2 2\ntick 10\n"), "hud 170").endsWith("\"You hold all of The North!\""));
        assertTrue(shown(run("screen 21\nterritoryId 7\ntargetPlayer 1\n", "message 2 2\ntick 10\n"), "hud 170").endsWith("\"Blue holds all of The South!\""));
        assertTrue(shown(run("screen 21\nterritoryId 7\ntargetPlayer 1\nconquestType 2\n", "message 2 2\ntick 10\n"), "hud 170").endsWith("\"Blue won The South!\""));
        assertTrue(shown(run("screen 21\ngameMode 2\n", "message 2 2\ntick 10\n"), "hud 170").endsWith("\"Player 1 takes East March\""));
    }

    @Test
    void turnMessageChainsIntoTheBlinkOrEndsOnYourTurn() throws Exception
    {
        // On a computer turn the turn message leads on into message 1, with the action shown in
        // hud 171.
        final String cpu = run("currentPlayer 1\nscreen 12\n", "tick 100\ntick 2000\ntick 10\ntick 10\n");
        assertTrue(Games.frame(cpu).startsWith("screen 12 message 1 "));
        assertTrue(shown(cpu, "hud 171").endsWith("\"Attack\""));
        final String human = run("gameMode 2\n", "message 3 0\ntick 100\n");
        assertTrue(shown(human, "hud 171").endsWith("\"Now playing: Red\""));
        // On the human turn of the default game the message ends after the 2000 ms tick and the
        // next one, back to message 0 with "Your turn".
        final String ended = run("", "message 3 0\ntick 100\ntick 2000\ntick 10\n");
        assertTrue(Games.frame(ended).startsWith("screen 7 message 0 "));
        assertTrue(shown(ended, "hud 171").endsWith("\"Your turn\""));
    }

    @Test
    void statusLineIsIgnoredDuringMessagesAndOnCpuTurns() throws Exception
    {
        // Status text is dropped during message 4 and on player 1's turn, but shown during message
        // 9.
        run("", "message 4 2\nsay 105\n");
        assertEquals("", hudText(171).toString());
        run("currentPlayer 1\n", "say 105\n");
        assertEquals("", hudText(171).toString());
        run("", "message 9 0\nsay 105\n");
        assertEquals("Your turn", hudText(171).toString());
    }

    @Test
    void diceScreensShowTheThrownDiceAndRollForTenTicks() throws Exception
    {
        // Dice entries of -1 leave their labels hidden; the battle screen blocks map picks and
        // flashes the focus territory for 20 ticks.
        final String battle = run("screen 23\nfocusTerritory 5\nroll 6,3,-1 5,-1\n", "tick 10\n");
        assertTrue(Games.frame(battle).startsWith("screen 23 message 0 player 0 selectable false flash 20 "));
        assertTrue(shown(battle, "hud 161").endsWith("\"A 6\""));
        assertTrue(shown(battle, "hud 162").endsWith("\"A 3\""));
        assertNull(shown(battle, "hud 163"));
        assertTrue(shown(battle, "hud 164").endsWith("\"D 5\""));
        assertNull(shown(battle, "hud 165"));
        assertEquals("menu 13 label 4,172 80x12 \"Midland\"", shown(battle, "menu 13"));
        // While a roll is pending neither the flash nor the dice are shown.
        final String pending = run("screen 23\nfocusTerritory 5\nrollPending true\nroll 6,3,-1 5,-1\n", "tick 10\n");
        assertTrue(Games.frame(pending).contains(" flash 0 "));
        assertNull(shown(pending, "hud 161"));
        // Screen 24 shows random dice for nine ticks of 10 ms and moves to screen 42 on the tenth.
        final String rolling = run("screen 24\n", "tick 10\n".repeat(9));
        assertTrue(Games.frame(rolling).startsWith("screen 24 "));
        assertTrue(shown(rolling, "hud 163").matches(".*\"A [1-6]\""));
        assertTrue(shown(rolling, "hud 165").matches(".*\"D [1-6]\""));
        assertTrue(Games.frame(run("screen 24\n", "tick 10\n".repeat(10))).startsWith("screen 42 "));
    }

    @Test
    void gameOverShowsTheWinOrTheStatsWithItsTrack() throws Exception
    {
        // Playing the track is the first line printed: track 4 for the win, track 3 when player 1
        // wins, whose stats show the record's 3 and 2 and the turn count 7.
        final String won = run("screen 40\n", "");
        assertTrue(won.startsWith("track 4\n"));
        assertTrue(shown(won, "hud 178").endsWith("\"You conquered the world!\""));
        final String lost = run("screen 40\nwinner 1\nturnCount 7\nplayer 0 human 0 5 3 2\n", "");
        assertTrue(lost.startsWith("track 3\n"));
        assertTrue(shown(lost, "hud 185").endsWith("\"3\""));
        assertTrue(shown(lost, "hud 186").endsWith("\"2\""));
        assertTrue(shown(lost, "hud 187").endsWith("\"7\""));
        assertTrue(shown(run("screen 2\ngameMode 2\n", ""), "hud 168").endsWith("\"Two players\""));
    }

    @Test
    void cpuTurnIgnoresConfirmOnTheDiceScreens() throws Exception
    {
        // On player 1's turn confirm is refused on screen 34 and the screen stays put.
        final String out = run("screen 34\ncurrentPlayer 1\n", "key 5\n");
        assertTrue(out.contains("\nused false\n"));
        assertTrue(Games.frame(out).startsWith("screen 34 "));
    }
}
