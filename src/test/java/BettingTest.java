/*
 * Drives the betting screen through Phone and reads the race canvas's private fields by
 * reflection. It checks the play counter that Start Game raises, selection wrapping, the
 * insufficient-bet and unaffirmed boxes, stake editing in steps of 10, and the odds and returns
 * fixed on confirming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start Game counts a play and opens the betting screen; stakes, odds and returns. */
public class BettingTest
{
    @Test
    public void startGameCountsAPlayAndOpensTheBets() throws Exception
    {
        GameMID game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.frames(game, 1);
        // Start Game leads to state 20, where 5 opens the bets, counts the play and saves the
        // count at once as playCount@unlockState.
        assertEquals(20, GameMID.state);
        int plays = game.inputHandler.playCount;
        Phone.toBets(game);
        assertEquals(plays + 1, game.inputHandler.playCount);
        assertEquals((plays + 1) + "@0", InputHandler.load());
        assertSame(game.raceCanvas, game.display.getCurrent());
        assertEquals(500, game.raceCanvas.balance);
    }

    @Test
    public void betsAreSelectedStakedConfirmedAndTheBoxesOpenAndClose() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        Phone.press(Phone.UP);
        // Selection wraps: up from horse 0 gives 5, and down from 5 gives 0 again.
        assertEquals(5, Phone.getInt(race, "selected"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt(race, "selected"));

        // # with nothing staked raises the insufficient-bet box, and 5 closes it.
        Phone.press(Phone.POUND);
        assertEquals(1, Phone.getInt(race, "insufficientBet"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt(race, "insufficientBet"));

        // 5 opens editing on horse 0; three ups and one down leave 20 staked, so the balance falls
        // from 500 to 480.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.DOWN);
        assertEquals(480, race.balance);
        assertEquals(20, ((int[]) Phone.get(race, "betAmounts"))[0]);
        // # while the stake is still being edited raises the unaffirmed box instead.
        Phone.press(Phone.POUND);
        assertEquals(1, Phone.getInt(race, "unaffirmed"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt(race, "unaffirmed"));

        // Confirming fixes each return as stake*range/weight+stake in integer arithmetic, so odds
        // of 3/1 on 20 give 80; maxReturn holds the largest return.
        Phone.press(Phone.FIRE);
        int[] range = (int[]) Phone.get(race, "speedRange");
        int[] weight = (int[]) Phone.get(race, "speedWeight");
        int[] returns = (int[]) Phone.get(race, "returns");
        assertEquals(20, Phone.getInt(race, "totalStake"));
        assertEquals(range[0] * 20 / weight[0] + 20, returns[0]);
        assertEquals(returns[0], Phone.getInt(race, "maxReturn"));

        Phone.press(Phone.ZERO);
        assertEquals(1, Phone.getInt(race, "showInfo"));
        Phone.press(Phone.ZERO);
        assertEquals(0, Phone.getInt(race, "showInfo"));

        // a return such as 3/2 on 10 leaves a balance that is no multiple of 10: no stake above it
        race.balance = 15;
        // From a balance of 15 the first up moves 10, and the second is refused because 5 is short
        // of 10, which leaves 30 staked.
        Phone.stake(2);
        assertEquals(5, race.balance);
        assertEquals(30, ((int[]) Phone.get(race, "betAmounts"))[0]);
    }

    @Test
    public void oddsRollWithinEachHorsesSetsAndTheLargestReturnLeads() throws Exception
    {
        GameMID game = Phone.toMenu();
        RaceCanvas race = Phone.startGame(game);
        // Setting state 22 and painting until state 222 rolls fresh odds, sixty times over.
        for (int roll = 0; roll < 60; roll++)
        {
            // what a payout does before the next betting screen
            race.state = 22;
            Phone.until(game, race, "state", 222);
            int[] range = (int[]) Phone.get(race, "speedRange");
            int[] weight = (int[]) Phone.get(race, "speedWeight");
            String[] labels = (String[]) Phone.get(race, "oddsLabels");
            // Each horse keeps to its own set: 2–4 over 1; 3–5 or 7 over 2; 2–20 over 1; odd 3–19
            // over 2; 6–19 except 10, over 4 or 5. Horse 5 copies another horse's range.
            assertTrue(range[0] >= 2 && range[0] <= 4 && weight[0] == 1);
            assertTrue((range[1] >= 3 && range[1] <= 5 || range[1] == 7) && weight[1] == 2);
            assertTrue(range[2] >= 2 && range[2] <= 20 && weight[2] == 1);
            assertTrue(range[3] >= 3 && range[3] <= 19 && range[3] % 2 == 1 && weight[3] == 2);
            assertTrue(range[4] >= 6 && range[4] <= 19 && range[4] != 10 && (weight[4] == 4 || weight[4] == 5));
            boolean copied = false;
            for (int i = 0; i < 5; i++)
                copied |= range[5] == range[i];
            assertTrue(copied);
            for (int i = 0; i < 6; i++)
                assertEquals(range[i] + "/" + weight[i], labels[i]);
        }

        // 10 on horse 0 and 30 on horse 1 total 40, and maxReturn is the larger of those two
        // returns.
        Phone.stake(1);
        Phone.press(Phone.DOWN);
        Phone.stake(3);
        int[] range = (int[]) Phone.get(race, "speedRange");
        int[] weight = (int[]) Phone.get(race, "speedWeight");
        int[] returns = (int[]) Phone.get(race, "returns");
        assertEquals(range[1] * 30 / weight[1] + 30, returns[1]);
        assertEquals(40, Phone.getInt(race, "totalStake"));
        assertEquals(Math.max(returns[0], returns[1]), Phone.getInt(race, "maxReturn"));
    }
}
