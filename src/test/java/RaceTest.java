/*
 * Plays races with the game's timer and Phone painting frames, and follows the race canvas's phase
 * field: it is 2 at the photo finish, 3 and 4 after the next two presses of 5, and a third 5 pays
 * out. Also checks the reset when the balance runs out, pause, the race menu's entries, and the
 * pause that comes when another screen covers the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The race and its payout, pause and the race menu, hiding the race. */
public class RaceTest
{
    @Test
    public void theRaceRunsToThePhotoFinishAndPaysTheWinner() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        int races = Phone.getInt(race, "raceCount");
        // The six stakes of 10 placed below come off the balance before the race.
        int balance = race.balance - 60;
        // 10 on every horse, so that one stake wins
        for (int horse = 0; horse < 6; horse++)
        {
            Phone.stake(1);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.POUND);
        // the game's own timer paints the race's first frames
        for (int i = 0; i < 100 && Phone.getInt(race, "tick") < 5; i++)
            Thread.sleep(50);
        assertEquals(0, race.state);
        Phone.until(game, race, "phase", 2);
        // At the photo finish lastScore already holds the balance after the stakes and before any
        // payout.
        assertEquals(balance, game.gameCanvas.lastScore);
        // order lists the horses by finishing place, and their counts are read before the presses
        // that raise them.
        int[] order = (int[]) Phone.get(race, "order");
        int[] wins = (int[]) Phone.get(race, "winCounts");
        int[] seconds = (int[]) Phone.get(race, "secondCounts");
        int winnerWins = wins[order[0]];
        int secondSeconds = seconds[order[1]];
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.getInt(race, "phase"));
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.getInt(race, "phase"));
        assertEquals(races + 1, Phone.getInt(race, "raceCount"));
        assertEquals(winnerWins + 1, wins[order[0]]);
        assertEquals(secondSeconds + 1, seconds[order[1]]);

        // The winner's return is read before the third 5 adds it to the balance; that press also
        // sets lastScore and writes the race record, which ends in $::::::lv and the race count.
        int won = ((int[]) Phone.get(race, "returns"))[order[0]];
        Phone.press(Phone.FIRE);
        assertEquals(balance + won, race.balance);
        assertEquals(race.balance, game.gameCanvas.lastScore);
        assertEquals(SaveStore.read(), game.raceRecord);
        assertTrue(game.raceRecord.endsWith("$::::::lv" + (races + 1)));
        Phone.until(game, race, "state", 222);
    }

    @Test
    public void aBalanceOfTenOrLessGoesBackToStartGame() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        for (int i = 0; i < 30 && GameMID.state != 20; i++)
        {
            // Each round stakes the balance in whole tens on horse 0, races and pays out; within
            // thirty rounds the game must be back at state 20 with nothing left.
            Phone.stake(race.balance / 10);
            Phone.race(game);
            Phone.press(Phone.FIRE, 3);
            while (GameMID.state != 20 && race.state != 222)
                Phone.frames(game, 1);
        }
        assertEquals(20, GameMID.state);
        assertEquals(0, race.balance);
    }

    @Test
    public void theRaceMenuPausesAndGoesToTheMainMenuAndBack() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = running(game);
        // # pauses the running race, so painted frames leave tick as it was, and a second #
        // resumes it.
        Phone.press(Phone.POUND);
        assertTrue(race.paused);
        int tick = Phone.getInt(race, "tick");
        Phone.frames(game, 3);
        assertEquals(tick, Phone.getInt(race, "tick"));
        Phone.press(Phone.POUND);
        assertFalse(race.paused);

        // * opens the race menu and 5 on its first entry closes it; its third entry turns sound
        // off in both menus.
        Phone.press(Phone.STAR);
        assertTrue(race.menuOpen);
        Phone.press(Phone.FIRE);
        assertFalse(race.menuOpen);
        Phone.press(Phone.STAR);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("Sound Off", race.menuItems[2]);
        assertEquals("Sound Off", game.gameCanvas.menuItems[2]);
        assertEquals(1, game.soundState);

        // The fourth entry leads to the main menu, where the first entry now reads Continue and
        // brings back the same race, still running and unpaused.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until(game, GameMID.class, "state", 2);
        assertEquals("Continue", game.gameCanvas.menuItems[0]);
        Phone.press(Phone.FIRE);
        Phone.frames(game, 1);
        assertSame(race, game.display.getCurrent());
        assertFalse(race.paused);
        assertFalse(race.menuOpen);
        assertEquals(0, race.state);
    }

    @Test
    public void newGameFromTheRaceMenuStartsAgainWith500() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        Phone.stake(10);
        Phone.press(Phone.POUND);
        Phone.until(game, race, "phase", 0);
        assertEquals(race.balance, game.gameCanvas.lastScore);
        // The race menu's second entry goes to state 20, and the next betting screen starts again
        // with 500.
        Phone.press(Phone.STAR);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until(game, GameMID.class, "state", 20);
        assertEquals(500, Phone.toBets(game).balance);
    }

    @Test
    public void hidingTheRacePausesItAndShowingItResumesUnlessThePlayerPaused() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = running(game);
        // Another screen made current hides the race and pauses it, and showing the race again
        // resumes it unless the player had already paused it with #.
        Displayable call = new Form("Call");
        show(game, call);
        assertTrue(race.paused);
        show(game, race);
        assertFalse(race.paused);

        Phone.press(Phone.POUND);
        show(game, call);
        show(game, race);
        assertTrue(race.paused);
    }

    /** Starts a game, stakes 10 and starts the race, to its running phase. */
    private static RaceCanvas running(GameMID game) throws Exception
    {
        RaceCanvas race = Phone.startGame(game);
        Phone.stake(1);
        Phone.press(Phone.POUND);
        Phone.until(game, race, "phase", 1);
        return race;
    }

    private static void show(GameMID game, Displayable screen) throws Exception
    {
        // settle waits for the screen change and for the hideNotify of the replaced screen, so the
        // pause flag is final when it is read.
        game.display.setCurrent(screen);
        Phone.settle(game.display);
    }
}
