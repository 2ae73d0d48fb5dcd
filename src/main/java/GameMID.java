/*
 * Entry point that, in its constructor, builds the game and race canvases, controller, tick task,
 * input handler, bitmap fonts and two MIDI players. startApp then reads saved data into the
 * canvases, applies stored key bindings, starts a 100 ms timer driving the tick task and shows the
 * game canvas. A pause ends the program: pauseApp runs destroyApp, which cancels the timer, closes
 * both players and drops the canvas references, then calls notifyDestroyed. The canvases,
 * controller, tick task, input handler and display holder are each constructed with this MIDlet as
 * their argument.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * This is game app custom midlet class 
 *
 */
public class GameMID extends MIDlet
{
    /**
     * Member Object Declaration
     */
    Display display; 
    GameCanvas gameCanvas;
    RaceCanvas raceCanvas;
    ControllerCanvas controller;    
    DisplayHolder gameData;
    BitmapFont fontRed,fontBlack,fontBlue;
    GameTickTask tickTask;
    private Timer timer;        
    InputHandler inputHandler;
    /**
     * Static, so it is not tied to one instance; startApp sets it back to 0 on each start.
     */
    public static int state;   
    public int screenWidth;
    public int screenHeight;
    String separator;
    Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
    byte soundState;
    public Player midiPlayer;
    private Player midiPlayerBackup;
    private InputStream midiStream, midiStreamBackup;
    VolumeControl volumeControl;
    VolumeControl volumeControlBackup;
    String raceRecord;
    
    static
    {
        /** Colour pairs built here but not kept */
        int[][] colorPairs = {
            {0, 16777215},
            {16777215, 0},
            {10053171, 16711680}
        };
    }
    
    public GameMID()
    {
        /** Font lookups whose results are not kept */
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
      soundState = 0;
      separator = "::::::";
      // Screen size is fixed at 176 by 204 here rather than read from a canvas.
      screenWidth = 176;
      screenHeight = 204;
        /** Init the normal display */
      gameData = new DisplayHolder(this);
      display = Display.getDisplay(this);
      gameCanvas = new GameCanvas(this);
      raceCanvas = new RaceCanvas(this);
      raceCanvas.setFullScreenMode(true);
      gameCanvas.setFullScreenMode(true);
      controller = new ControllerCanvas(this);
      tickTask = new GameTickTask(this);
      inputHandler = new InputHandler(this);      
      // A failed font load is only printed, so any font not yet assigned stays null.
      try{
    	  fontRed = BitmapFont.load("/14_r_Fugu.fnt", 16);
    	  fontBlack = BitmapFont.load("/14_0_Fugu.fnt", 16);
    	  fontBlue = BitmapFont.load("/14_b_Fugu.fnt", 16);
      }catch (Exception e){
    	  System.out.println("Exception while loading font images...");}      
      try
      {
          midiStream = getClass().getResourceAsStream("/intro.mid");
          midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
          // Prefetching already takes a player through the realized state, so the realize call
          // after it returns without further change.
          midiPlayer.prefetch();
          midiPlayer.realize();
          // getControl returns null when the player offers no volume control, so this field can be
          // null.
          volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
      }
      catch (IOException ioe) {
          System.out.println(""+ioe);
       }
      catch (MediaException me) {
          me.printStackTrace();
      }
      
      
      try
      {
          // The second player needs its own stream of the same resource, because the first player
          // has already taken the first stream.
          midiStreamBackup = getClass().getResourceAsStream("/intro.mid");
          midiPlayerBackup = Manager.createPlayer(midiStreamBackup, "audio/midi");
          midiPlayerBackup.prefetch();
          midiPlayerBackup.realize();
          volumeControlBackup = (VolumeControl) midiPlayerBackup.getControl("VolumeControl");
      }
      catch (IOException ioe) {
          System.out.println(""+ioe);
       }
      catch (MediaException me) {
          me.printStackTrace();
      }      
    }
    
    /**
     * <p>Startup the game when application loads..</p>
     */
    protected void startApp()
    {
        try
        {
           state = 0;
           // SaveStore.read is called twice; its result is kept both on the display holder and in
           // this MIDlet's raceRecord.
           gameData.raceRecord = SaveStore.read();           
           gameData.scoresRecord = GameDataLoader.load();
           raceRecord = SaveStore.read();
           gameCanvas.parsePilots(gameData.raceRecord);
           gameCanvas.parseTopScores(gameData.scoresRecord);
           raceCanvas.parseSave(raceRecord);
           inputHandler.keys = InputHandler.load();
           inputHandler.setKeys(inputHandler.keys);
           
           // A new holder replaces the one whose records were read above, after the canvases have
           // already parsed those records.
           gameData = new DisplayHolder(this);
           timer = new Timer();
           // No start delay and a 100 ms period give about ten ticks per second; a TimerTask can
           // be scheduled only once, so a repeated start with the same task would throw and land
           // in the handler below.
           timer.schedule(tickTask, 0, 100);
           display.setCurrent(gameCanvas);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * <p>Ends the app when the system pauses it.</p>
     */
    protected void pauseApp()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /** 
     * <p>destroyApp stops the timer, closes both players and releases the canvases held by the MIDlet.</p>
         
     * @param unconditional for the destruction of the program.
     */
    protected void destroyApp(boolean unconditional)
    {
        // Each reference is checked because construction or startup may have failed before it was
        // set.
        if (this.timer != null)
            this.timer.cancel();
        if (this.midiPlayer != null)
            this.midiPlayer.close();
        if (this.midiPlayerBackup != null)
            this.midiPlayerBackup.close();
        if (this.gameCanvas != null)
            this.gameCanvas = null; 
        if (this.raceCanvas != null)
            this.raceCanvas = null; 
    }
}
