/*
 * Loads the bundled new game through Games.load, with record lines appended that override it, and
 * checks BattleState's rules directly without running the engine: whether an attack is possible,
 * how many dice each side throws, how a hand of cards is traded, and that a written game reads
 * back as the same text. Each test builds its own state, so nothing carries over between them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game rules that the jobs rest on: attacks, dice, the card trade, and saved games.
 */
class BattleStateTest
{
    @Test
    void canAttackNeedsTwoArmiesNextToAnotherPlayer() throws Exception
    {
        // The new game as bundled allows an attack; the second case rewrites four territories so
        // that only Frostvale keeps two or more armies, which is not enough.
        assertTrue(Games.load("").canAttack());
        // Only Frostvale, which borders no other player, keeps two or more armies.
        assertFalse(Games.load("territory 4 0 1 1,3,5,7 Midland\nterritory 0 0 1 1,3 North Cape\n"
                               + "territory 2 0 1 1,5 Icefield\nterritory 1 0 5 0,2,4 Frostvale\n").canAttack());
    }

    @Test
    void diceCountsFollowTheArmies() throws Exception
    {
        // Territory 4 holds 8 armies here, giving three attack dice while the defence count comes
        // from territory 5 as loaded; lowering them to 3 and 1 drops the dice to 2 and 1.
        final BattleState state = Games.load("territory 4 0 8 1,3,5,7 Midland\n");
        assertEquals(3, state.getAttackDice());
        assertEquals(2, state.getDefenseDice());
        state.board.map.getTerritory(4).armies = 3;
        state.board.map.getTerritory(5).armies = 1;
        assertEquals(2, state.getAttackDice());
        assertEquals(1, state.getDefenseDice());
    }

    @Test
    void setOfOneKindIsTradedAndTheBonusMovesOn() throws Exception
    {
        // Cards are written kind:territory, so this hand holds three cards of kind 2 (territories
        // 1, 5 and 6) plus one each of kinds 1 and 3.
        final BattleState state = Games.load("player 0 human 0 5 0 0 2:1 1:3 2:5 2:6 3:7\n");
        // With false the call only reports that a set exists and the hand keeps all five cards;
        // only the call with true trades.
        assertTrue(state.validateSetup(false));
        assertEquals(5, state.getCurrentPlayer().cards.size());
        assertTrue(state.validateSetup(true));
        assertEquals(2, state.cardSet);
        // Trace: the player starts with 5 reinforcements and a card bonus of 4, as the no-set test
        // shows; the trade adds the 4 as bonus armies, giving 9, raises the bonus to 6 and lines
        // up 8 for the next trade.
        assertEquals(9, state.getReinforcements());
        assertEquals(4, state.bonusArmies);
        assertEquals(6, state.cardBonus);
        assertEquals(8, state.nextCardBonus);
        assertEquals(6, state.getCardTerritory(2));
        assertEquals("Greenmoor", state.getSlotName((short) 1).toString());
        assertEquals("", state.getSlotName((short) 3).toString());
    }

    @Test
    void setOfThreeKindsIsTradedAsSetFour() throws Exception
    {
        // Kinds 1, 2 and 3 together count as set 4; of the two kind-1 cards the one with territory
        // 3 is taken, and the traded cards read back in kind order as 3, 6, 7.
        final BattleState state = Games.load("player 0 human 0 5 0 0 3:7 1:3 1:5 2:6\n");
        assertTrue(state.validateSetup(true));
        assertEquals(4, state.cardSet);
        assertEquals(3, state.getCardTerritory(0));
        assertEquals(6, state.getCardTerritory(1));
        assertEquals(7, state.getCardTerritory(2));
        assertEquals("East March", state.getSlotName((short) 1).toString());
    }

    @Test
    void handWithoutASetTradesNothing() throws Exception
    {
        // Two pairs make no set, so nothing changes; the hand only locks once a fifth card is
        // added.
        final BattleState state = Games.load("player 0 human 0 5 0 0 1:3 1:5 2:6 2:7\n");
        assertFalse(state.validateSetup(true));
        assertEquals(4, state.getCurrentPlayer().cards.size());
        assertEquals(5, state.getReinforcements());
        assertEquals(4, state.cardBonus);
        assertFalse(state.isLocked());
        state.getCurrentPlayer().cards.add(new int[] {3, 8});
        assertTrue(state.isLocked());
    }

    @Test
    void savedGameReadsBackAsTheGameThatWasSaved(@TempDir Path dir) throws Exception
    {
        // The overrides set fields that the checks below read back: the screen, saveOnExit, the
        // dice and a hand whose trade is made before saving.
        final BattleState state = Games.load("screen 46\ngameMode 2\nsaveOnExit true\nroll 6,2,-1 5,-1\n"
                                             + "player 0 human 0 5 0 0 1:3 2:5 3:7\n");
        state.validateSetup(true);
        final String saved = Persistence.write(state);
        final Path file = dir.resolve("game.txt");
        Files.writeString(file, saved);
        final BattleState read = Persistence.read(Files.newBufferedReader(file));
        // Writing the read game must reproduce the saved text exactly, which fails if any field is
        // dropped or reordered on the way through the file.
        assertEquals(saved, Persistence.write(read));
        assertEquals(46, read.screen);
        assertTrue(read.saveOnExit);
        assertEquals(5, read.getDefenseRoll(0));
        assertEquals(7, read.getCardTerritory(2));
        assertEquals("East March", read.getDefenderName().toString());
        assertEquals(3, read.board.map.continentCount);
    }
}
