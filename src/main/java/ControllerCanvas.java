import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen that GameCanvas hands the display to from state 11: a black screen.
 */
final class ControllerCanvas extends Canvas
{
    private GameMID midlet;

    ControllerCanvas(GameMID gm)
    {
        midlet = gm;
    }

    protected void paint(Graphics g)
    {
        g.setColor(0,0,0);
        g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
    }
}
