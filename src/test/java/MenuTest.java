/*
 * Checks the game canvas from start-up to exit: the loading bar and sound prompt painted by the
 * game's own timer, where the bitmap font places anchored text, the sound choice shown in both
 * canvases' menus, the volume bounds, paging on the text screens, and the trial record written on
 * exit. The game state is read from the static GameMID.state, and some screens show their new
 * state only after one more painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Loading, the sound prompt, the main menu and its text screens, exit. */
public class MenuTest
{
    @Test
    public void startFillsTheLoadingBarThenAsksForSound() throws Exception
    {
        // Phone.start paints nothing, so any loading progress after half a second comes from the
        // game's timer; state 0 is loading, and the sound prompt, 101, must follow within five
        // more seconds.
        GameMID game = Phone.start();
        // the game's own timer paints every frame here
        Thread.sleep(500);
        assertEquals(0, GameMID.state);
        assertTrue(Phone.getInt(game.gameCanvas, "loadProgress") > 0);
        for (int i = 0; i < 100 && GameMID.state == 0; i++)
            Thread.sleep(50);
        assertEquals(101, GameMID.state);
    }

    @Test
    public void textIsPlacedByItsAnchor() throws Exception
    {
        GameMID game = Phone.toMenu();
        Image screen = Image.createImage(game.screenWidth, game.screenHeight);
        game.gameCanvas.paint(screen.getGraphics());
        // "Start Game", selected, is drawn in the red font centred at x 88 from y 50: 10 cells of 8
        int[] row = new int[game.screenWidth];
        screen.getRGB(row, 0, game.screenWidth, 0, 51, game.screenWidth, 1);
        // drawText with HCENTER moves x left by 10*8/2 = 40, so the cells span x 48 to 48+10*8-1 =
        // 127; the pixels at both ends must be red and those just outside must not.
        assertEquals(0xFF0000, row[48] & 0xFFFFFF);
        assertEquals(0xFF0000, row[127] & 0xFFFFFF);
        assertTrue((row[47] & 0xFFFFFF) != 0xFF0000);
        assertTrue((row[128] & 0xFFFFFF) != 0xFF0000);
    }

    @Test
    public void yesKeepsSoundAndTheIntroLeadsToTheMenu() throws Exception
    {
        GameMID game = Phone.toSoundPrompt();
        // * on the prompt answers yes: soundState becomes 0 and the third menu entry reads Sound
        // On, and 5 then leaves the intro for the menu, state 2.
        Phone.press(Phone.STAR);
        assertEquals(1, GameMID.state);
        assertEquals(0, game.soundState);
        assertEquals("Sound On", game.gameCanvas.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.until(game, GameMID.class, "state", 2);
    }

    @Test
    public void noTurnsSoundOffInBothMenus() throws Exception
    {
        GameMID game = Phone.toSoundPrompt();
        // # answers no, and the menus of both canvases show Sound Off.
        Phone.press(Phone.POUND);
        assertEquals(1, GameMID.state);
        assertEquals(1, game.soundState);
        assertEquals("Sound Off", game.gameCanvas.menuItems[2]);
        assertEquals("Sound Off", game.raceCanvas.menuItems[2]);
    }

    @Test
    public void menuWrapsTogglesSoundAndSetsTheVolume() throws Exception
    {
        GameMID game = Phone.toMenu();
        GameCanvas menu = game.gameCanvas;
        // Two downs reach the sound entry, where left and right step the volume and stop at 0 and
        // 5, so six presses either way cannot pass the bounds.
        Phone.press(Phone.UP);
        assertEquals(5, Phone.getInt(menu, "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt(menu, "selectedIndex"));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT, 6);
        assertEquals(0, Phone.getInt(menu, "volume"));
        Phone.press(Phone.RIGHT, 6);
        assertEquals(5, Phone.getInt(menu, "volume"));
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.getInt(menu, "volume"));

        // 5 turns sound off and leaves the MIDI player prefetched but not started, and right then
        // leaves the volume at 4.
        Phone.press(Phone.FIRE);
        assertEquals("Sound Off", menu.menuItems[2]);
        assertEquals("Sound Off", game.raceCanvas.menuItems[2]);
        assertEquals(1, game.soundState);
        assertEquals(Player.PREFETCHED, game.midiPlayer.getState());
        Phone.press(Phone.RIGHT);
        assertEquals(4, Phone.getInt(menu, "volume"));

        Phone.press(Phone.FIRE);
        Phone.frames(game, 1);
        assertEquals("Sound On", menu.menuItems[2]);
        assertEquals("Sound On", game.raceCanvas.menuItems[2]);
        assertEquals(0, game.soundState);
        assertEquals(Player.STARTED, game.midiPlayer.getState());
    }

    @Test
    public void instructionsPageWithinTheirThreePagesAndGoBack() throws Exception
    {
        // Instructions open at state 21 on page 1; three downs stop at page 3 instead of wrapping,
        // and * goes back to the menu.
        GameMID game = Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.frames(game, 1);
        assertEquals(21, GameMID.state);
        assertEquals(1, Phone.getInt(game.gameCanvas, "pageIndex"));
        Phone.press(Phone.DOWN, 3);
        Phone.frames(game, 1);
        assertEquals(3, Phone.getInt(game.gameCanvas, "pageIndex"));
        Phone.press(Phone.UP);
        Phone.frames(game, 1);
        assertEquals(2, Phone.getInt(game.gameCanvas, "pageIndex"));
        Phone.press(Phone.STAR);
        assertEquals(2, GameMID.state);
    }

    @Test
    public void aboutHasTwoPagesAndGoesBack() throws Exception
    {
        // About, the fifth entry, is state 24, and two downs end on its second page.
        GameMID game = Phone.toMenu();
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.frames(game, 1);
        assertEquals(24, GameMID.state);
        assertEquals(2, Phone.getInt(game.gameCanvas, "pageIndex"));
        Phone.press(Phone.STAR);
        assertEquals(2, GameMID.state);
    }

    @Test
    public void exitSavesTheTrialCounterAndEndsTheMidlet() throws Exception
    {
        GameMID game = Phone.toMenu();
        assertNull(InputHandler.load());
        // Up from Start Game wraps to Exit, the sixth entry.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // the game's own timer paints state 25, which ends the MIDlet and with it its event thread
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++)
            Thread.sleep(50);
        // Once the MIDlet has ended, no GameMID is current any more, and the trial record holds 0
        // plays and unlock state 0.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMID);
        assertEquals("0@0", InputHandler.load());
    }
}
