import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

/**
 * The game's clock: every tick repaints the canvas on screen, and both canvases do their work in
 * paint.
 */
final class GameTickTask extends TimerTask
{
    private GameMID midlet;
    /** Raised by RaceCanvas every tenth frame. */
    int count;

    GameTickTask(GameMID gm)
    {
        midlet = gm;
    }

    public void run()
    {
        Displayable current = midlet.display.getCurrent();
        if (current == midlet.gameCanvas)
            midlet.gameCanvas.refresh();
        else if (current == midlet.raceCanvas)
            midlet.raceCanvas.repaint();
    }
}
