/*
 * Checks that seven menu starts raise the play count one at a time, and that an eighth start
 * attempt reaches state 7777 on the game canvas, leaves the race canvas at state 0, and saves
 * "7@0".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The trial: seven starts, across restarts, then the eighth goes to state 7777 with no race. */
public class TrialTest
{
    @Test
    public void theEighthStartEndsInTheTrialScreenWithNoRace() throws Exception
    {
        for (int start = 1; start <= 7; start++)
        {
            GameMID game = Phone.toMenu();
            Phone.startGame(game);
            // The count rises once per pass: 1 after the first, 7 after the seventh.
            assertEquals(start, game.inputHandler.playCount);
        }
        GameMID game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.frames(game, 1);
        Phone.press(Phone.FIRE);
        Phone.frames(game, 2);
        // The state stays at 7777 after two frames of advancing.
        assertEquals(7777, GameMID.state);
        assertSame(game.gameCanvas, game.display.getCurrent());
        assertEquals(0, game.raceCanvas.state);
        assertEquals("7@0", InputHandler.load());
    }
}
