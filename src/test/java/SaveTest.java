/*
 * Checks the score record that DisplayHolder.saveScores writes and GameCanvas reads, the Top Score
 * screen, and the race, score and trial records surviving a restart of the MIDlet with the record
 * stores kept. The last test gives broken strings to each parser and expects every field read
 * before the fault to keep its new value, while later fields keep their old ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving the score, the Top Score screen, and the records read at start. */
public class SaveTest
{
    @Test
    public void saveStoresTheBalanceAndContinueReturnsToTheBets() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        Phone.stake(2);
        // The balance is read after staking, because the save stores the balance as it stands at
        // that point.
        int balance = race.balance;
        save(game);
        assertEquals("Continue", game.gameCanvas.menuItems[0]);
        // The record ends with $[balance], and that balance must appear among the first five
        // top-score slots.
        assertTrue(GameDataLoader.load().endsWith("$[" + balance + "]"));
        boolean listed = false;
        for (int i = 0; i < 5; i++)
            listed |= game.gameCanvas.topScores[i] == balance;
        assertTrue(listed);

        // Continue returns to the same race canvas at state 222, with the 20 still on horse 0 and
        // the balance unchanged.
        Phone.press(Phone.FIRE);
        Phone.frames(game, 1);
        assertSame(race, game.display.getCurrent());
        assertEquals(222, race.state);
        assertFalse(race.paused);
        assertEquals(balance, race.balance);
        assertEquals(20, ((int[]) Phone.get(race, "betAmounts"))[0]);
    }

    @Test
    public void topScoreListsTheSavedScoresBestFirst() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        Phone.stake(1);
        int first = race.balance;
        save(game);
        Phone.press(Phone.FIRE);
        Phone.frames(game, 1);
        Phone.press(Phone.DOWN);
        // A further 40 on horse 1 makes the second saved balance 40 lower than the first, so the
        // first must rank above it.
        Phone.stake(4);
        int second = race.balance;
        save(game);
        // Three downs from Continue reach Top Score, state 23.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.frames(game, 1);
        assertEquals(23, GameMID.state);
        int[] scores = game.gameCanvas.topScores;
        int firstAt = -1, secondAt = -1;
        for (int i = 0; i < 5; i++)
        {
            assertTrue(scores[i] >= scores[i + 1]);
            firstAt = scores[i] == first && firstAt < 0 ? i : firstAt;
            secondAt = scores[i] == second && secondAt < 0 ? i : secondAt;
        }
        assertTrue(firstAt >= 0 && firstAt < secondAt);
    }

    @Test
    public void saveScoresRanksTheSlotsHighestFirstWithTheirNames() throws Exception
    {
        GameMID game = Phone.toMenu();
        GameCanvas menu = game.gameCanvas;
        // The six slots are unsorted; saveScores bubble-sorts them in descending order, moves each
        // name with its score and joins every pair with its two separators, so B@90 comes first
        // and C&10 last.
        System.arraycopy(new int[] {30, 90, 10, 70, 50, 60}, 0, menu.topScores, 0, 6);
        System.arraycopy(new String[] {"A", "B", "C", "D", "E", "F"}, 0, menu.topScoreNames, 0, 6);
        menu.lastScore = 77;
        game.gameData.saveScores();
        assertEquals("B@90/D*70~F^60(E)50!A#30%C&10$[77]", GameDataLoader.load());
        assertArrayEquals(new int[] {90, 70, 60, 50, 30, 10}, menu.topScores);
        assertArrayEquals(new String[] {"B", "D", "F", "E", "A", "C"}, menu.topScoreNames);
    }

    @Test
    public void racesScoresBalanceAndTrialLastAcrossARestart() throws Exception
    {
        // After one paid race and a save, toMenu starts a new MIDlet on the same stores, which
        // must read back equal counts, balance and play count, and its next game bets from the
        // saved balance.
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        Phone.stake(1);
        Phone.race(game);
        Phone.press(Phone.FIRE, 3);
        Phone.until(game, race, "state", 222);
        save(game);
        int[] wins = (int[]) Phone.get(race, "winCounts");
        int[] seconds = (int[]) Phone.get(race, "secondCounts");
        int races = Phone.getInt(race, "raceCount");
        int balance = race.balance;
        int plays = game.inputHandler.playCount;

        GameMID again = Phone.toMenu();
        assertArrayEquals(wins, (int[]) Phone.get(again.raceCanvas, "winCounts"));
        assertArrayEquals(seconds, (int[]) Phone.get(again.raceCanvas, "secondCounts"));
        assertEquals(races, Phone.getInt(again.raceCanvas, "raceCount"));
        assertEquals(balance, again.gameCanvas.lastScore);
        assertEquals(plays, again.inputHandler.playCount);
        assertEquals(balance, Phone.startGame(again).balance);
    }

    @Test
    public void brokenRecordsKeepWhatWasReadBeforeTheFault() throws Exception
    {
        GameMID game = Phone.toMenu();
        GameCanvas menu = game.gameCanvas;
        int[] scores = (int[]) menu.topScores.clone();
        int last = menu.lastScore;
        // The name M is taken before the score x fails to parse, so score 1 and lastScore keep
        // their old values; null changes nothing at all.
        menu.parseTopScores("N@41/M*x~");
        assertEquals("N", menu.topScoreNames[0]);
        assertEquals(41, menu.topScores[0]);
        assertEquals("M", menu.topScoreNames[1]);
        assertEquals(scores[1], menu.topScores[1]);
        assertEquals(last, menu.lastScore);
        menu.parseTopScores(null);
        assertEquals(41, menu.topScores[0]);

        // Pilot records fail the same way: Q's name is set before its bad stat stops the parse.
        menu.parsePilots("P@5/Q*z");
        assertEquals("P", ((String[]) Phone.get(menu, "pilotNames"))[0]);
        assertEquals(5, ((int[]) Phone.get(menu, "pilotStats"))[0]);
        assertEquals("Q", ((String[]) Phone.get(menu, "pilotNames"))[1]);

        RaceCanvas race = game.raceCanvas;
        // The race record alternates seconds and wins for each horse, then gives the race count
        // after lv; a record broken at its third number replaces only horse 0's counts.
        race.parseSave("1@2/3*4~5^6(7)8!9#10%11&12$::::::lv7");
        assertArrayEquals(new int[] {1, 3, 5, 7, 9, 11}, (int[]) Phone.get(race, "secondCounts"));
        assertArrayEquals(new int[] {2, 4, 6, 8, 10, 12}, (int[]) Phone.get(race, "winCounts"));
        assertEquals(7, Phone.getInt(race, "raceCount"));
        race.parseSave("20@30/x");
        assertArrayEquals(new int[] {20, 3, 5, 7, 9, 11}, (int[]) Phone.get(race, "secondCounts"));
        assertArrayEquals(new int[] {30, 4, 6, 8, 10, 12}, (int[]) Phone.get(race, "winCounts"));
        assertEquals(7, Phone.getInt(race, "raceCount"));

        InputHandler trial = new InputHandler(game);
        trial.setKeys("3@0");
        assertEquals(3, trial.playCount);
        // With no @ the substring throws inside setKeys's try, so the counts read from "3@0" stay.
        trial.setKeys("4");
        assertEquals(3, trial.playCount);
        assertEquals(0, trial.unlockState);
    }

    /** Save(*) on the betting screen, then 5 on the save screen: back at the main menu. */
    private static void save(GameMID game) throws Exception
    {
        // * on the betting screen leads to the save screen, state 13, and 5 there saves and lands
        // on the main menu.
        Phone.press(Phone.STAR);
        Phone.until(game, GameMID.class, "state", 13);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameMID.state);
    }
}
