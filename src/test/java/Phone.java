import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMID in MicroEmulator as the phone does, presses its keys and paints frames of the
 * current canvas on the phone's event thread, between the frames that the game's timer asks for.
 * Each test class runs in a JVM of its own, so each starts on a phone with empty record stores.
 */
final class Phone
{
    static final int FIRE = 53, STAR = 42, POUND = 35, ZERO = 48, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the game, or starts it anew after an exit, with the record stores kept. */
    static GameMID start() throws Exception
    {
        Object before = MIDletBridge.getCurrentMIDlet();
        if (before == null)
            Headless.main(new String[] {"--appclassloader", "system", "GameMID"});
        else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 200; i++)
        {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GameMID && midlet != before && ((GameMID) midlet).display.getCurrent() != null)
                return (GameMID) midlet;
            Thread.sleep(50);
        }
        throw new AssertionError("GameMID did not start");
    }

    /** Starts the game and paints it to the sound prompt. */
    static GameMID toSoundPrompt() throws Exception
    {
        GameMID game = start();
        until(game, GameMID.class, "state", 101);
        return game;
    }

    /** Starts the game and goes through the sound prompt and the intro to the main menu. */
    static GameMID toMenu() throws Exception
    {
        GameMID game = toSoundPrompt();
        press(STAR);
        press(FIRE);
        frames(game, 2);
        return game;
    }

    /** From the main menu's first entry: Start Game, then 5 on the instructions page, to the betting screen. */
    static RaceCanvas startGame(GameMID game) throws Exception
    {
        press(FIRE);
        frames(game, 1);
        return toBets(game);
    }

    /**
     * 5 on the instructions page, then the game's own timer paints state 7779, which hands the
     * display to the race canvas; it is painted on to the betting screen. (Painting 7779 here as
     * well could ask MicroEmulator twice for the race canvas, and it hides a screen that is set
     * again.)
     */
    static RaceCanvas toBets(GameMID game) throws Exception
    {
        press(FIRE);
        for (int i = 0; i < 100 && game.display.getCurrent() != game.raceCanvas; i++)
            Thread.sleep(20);
        settle(game.display);
        until(game, game.raceCanvas, "state", 222);
        return game.raceCanvas;
    }

    /** On the betting screen: opens stake editing, moves up 10 a time onto the selected horse, confirms. */
    static void stake(int tens) throws Exception
    {
        press(FIRE);
        press(UP, tens);
        press(FIRE);
    }

    /** Starts the race with # and paints it to the photo finish. */
    static void race(GameMID game) throws Exception
    {
        press(POUND);
        until(game, game.raceCanvas, "state", 0);
        until(game, game.raceCanvas, "phase", 2);
    }

    static void press(int key) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        settle(display.getDisplay());
    }

    /**
     * Waits as a player does before the next key: for the events queued, then for a screen change
     * that they asked for, then for the hideNotify of the screen that it replaced.
     */
    static void settle(Display display) throws Exception
    {
        for (int i = 0; i < 3; i++)
            sync(display, null);
    }

    static void press(int key, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /** Paints n frames of the canvas that is current, each after the events queued before it. */
    static void frames(final GameMID game, int n) throws Exception
    {
        final Graphics g = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
        for (int i = 0; i < n; i++)
        {
            sync(game.display, new Runnable()
            {
                public void run()
                {
                    Displayable current = game.display.getCurrent();
                    if (current instanceof GameCanvas)
                        ((GameCanvas) current).paint(g);
                    else if (current instanceof RaceCanvas)
                        ((RaceCanvas) current).paint(g);
                }
            });
        }
    }

    /** Paints frames until the int field of the owner (a class for a static field) holds the value. */
    static void until(GameMID game, Object owner, String name, int value) throws Exception
    {
        for (int i = 0; i < 1000 && getInt(owner, name) != value; i++)
            frames(game, 1);
        if (getInt(owner, name) != value)
            throw new AssertionError(name + " is " + getInt(owner, name) + ", not " + value);
    }

    /** Runs the work on the phone's event thread after the events already queued, and waits. */
    private static void sync(Display display, final Runnable work) throws Exception
    {
        final Object done = new Object();
        final Object[] result = {null};
        synchronized (done)
        {
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    Object outcome = Boolean.TRUE;
                    try
                    {
                        if (work != null)
                            work.run();
                    }
                    catch (RuntimeException e)
                    {
                        outcome = e;
                    }
                    synchronized (done)
                    {
                        result[0] = outcome;
                        done.notifyAll();
                    }
                }
            });
            done.wait(30000);
        }
        if (result[0] instanceof RuntimeException)
            throw (RuntimeException) result[0];
        if (result[0] == null)
            throw new AssertionError("the phone's event thread did not answer");
    }

    /** Reads a field that the game keeps private; the owner is a class for a static field. */
    static Object get(Object owner, String name) throws Exception
    {
        boolean isClass = owner instanceof Class;
        Field field = (isClass ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(isClass ? null : owner);
    }

    static int getInt(Object owner, String name) throws Exception
    {
        return ((Number) get(owner, name)).intValue();
    }
}
