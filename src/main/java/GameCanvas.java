/*
 * Draws and drives the menu side of a race game on a MIDP canvas, as a state machine keyed on the
 * shared static GameMID.state. paint renders whichever screen that state selects. For the loading
 * states, paint also releases and reloads images and sets the next state itself, so many screen
 * changes take effect on a later repaint. keyPressed moves the menu, option, choice and page
 * cursors and passes confirm keys to handleSelect, which picks the next state and may hand the
 * display to the race canvas or the midlet's controller. Sound is tracked both by the Sound On/Off
 * label in menuItems[2] and by midlet.soundState, and each label change is mirrored into the race
 * canvas menu; parsePilots and parseTopScores fill the pilot and top-score tables from delimited
 * strings.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas so the platform delivers paint, keyPressed and hideNotify here; every screen
 * decision reads and writes GameMID.state, which the other canvases also see.
 */
public final class GameCanvas extends Canvas
{
    /**
     * Back reference used for screen size, fonts, the music player, volume controls, persistence
     * helpers and the other displayables.
     */
    private GameMID midlet;

    /**
     * Final balance of the most recent game, set when a score is saved and restored from the
     * stored top-score string.
     */
    int lastScore;
    /**
     * Page count from the latest drawPagedText call, used there to clamp pageIndex.
     */
    private int pageCount;
    /**
     * Volume step from 0 to 5; each step is 20 on the volume controls' level scale and 5 pixels of
     * the volume bar.
     */
    private int volume=5;

    private Image loadingImage, introImage, menuBgImage, soundImage, volumeOnImage, volumeOffImage,
            buttonImage, selectedButtonImage, arrowUpImage, arrowDownImage;
    /**
     * Current text page; the arrow keys change it without bounds and handleSelect resets it to 0,
     * and drawPagedText clamps it into 1..pageCount on the next draw.
     */
    private int pageIndex;
    /**
     * Width in pixels of the red loading bar; a byte holds it because it is reset on reaching 120,
     * below the byte limit of 127.
     */
    private byte loadProgress;
    /**
     * Set when star is pressed in state 11 before the controller is shown, and cleared when a
     * score is saved.
     */
    boolean isExiting;

    /**
     * Set by state 15; while true, state 20 skips the instructions and returns to the race canvas,
     * and Play Again clears it.
     */
    boolean gameInProgress;
    private String[] pilotNames=new String[]{"A","B","C","D","E","F"};
    /**
     * Parallel to pilotNames and filled by parsePilots; its length also bounds the rows of the Top
     * Score screen.
     */
    private int[ ] pilotStats={0,0,0,0,0,0};
  String[] topScoreNames=new String[]{"A","B","C","D","E","F"};
  /**
   * Six slots parallel to topScoreNames: slots 0 to 4 are listed on the Top Score screen and slot
   * 5 receives the latest balance when a score is saved.
   */
  int[] topScores={0,0,0,0,0,0};
    /**
     * Main menu labels; slot 0 is rewritten to Start Game, Continue or Play Again and its text
     * decides what selecting it does, and slot 2 is the sound toggle whose text is compared to
     * know the sound setting.
     */
    String[] menuItems={"Start Game", "Instructions", "Sound On", "Top Score","About","Exit"};
    private String[] optionItems={"Continue", "New Game", "Main Menu","Exit"};
    private String[ ] textLines;

    /**
     * Highlighted main menu row, wrapping between 0 and menuItems.length - 1; when selected, rows
     * other than 0 and 2 become state selectedIndex + 20.
     */
    private int selectedIndex;
    /**
     * Cursor over optionItems, moved with wraparound only in state 100.
     */
    private int optionIndex;
    /**
     * Set to 0 when the menu art is reloaded and to 2 whenever the race canvas is shown.
     */
    int menuMode;
    /**
     * Changed by left and right only in state 99999, wrapping within 0 to 25 in both directions.
     */
    private int cheatCounter;
    /**
     * Cycles 0, 1, 2 with up and down in state 7777.
     */
    private int choiceIndex;
    /**
     * Moved by up and down in state 255 and reset to 0 on every select.
     */
    private int scrollOffset;

    static
    {
        char[ ] letters
            = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
                    'H', 'I', 'J', 'K', 'L', 'M',
                    'N', 'O', 'P', 'Q', 'R', 'S',
                    'T', 'U', 'V', 'W', 'X', 'Y',
                    'Z', '0', '1', '2', '3', '4',
                    '5', '6', '7', '8', '9'};
    }

    /**
     * Loads only the images shown before the menu: the loading splash, the sound prompt and the
     * intro. The other menu art comes from loadImages in states 15 to 18 and 11112, and a failed
     * load is printed and leaves that image null.
     */
    public GameCanvas(final GameMID gm)
    {
        super();
        new Random();
        int[] defaultStats={1,1,1,1,1,1};
        String[] defaultPilots={"A","B","C","D","E","F"};
        String[] defaultPlayers={"A","B","C","D","E","F"};
        this.midlet = gm;
        try
        {
            this.loadingImage = Image.createImage("/loading.png");
            soundImage= Image.createImage("/sound.png");
            this.introImage = Image.createImage("/intro.png");
        }
        catch (Exception e)
        {      e.printStackTrace();}
    }

    /**
     * Drops the splash, intro, sound prompt and menu art references and asks for garbage
     * collection, so the memory can be reclaimed before loadImages runs.
     */
    public final void releaseImages() {
        // NULLIFY THE IMAGE OBJECTS AND RUN GC
        loadingImage=null;
        introImage=null;
        soundImage=null;
        menuBgImage=null;
        volumeOnImage=null;
        volumeOffImage=null;
        arrowUpImage=null;
        arrowDownImage=null;
        System.gc();
    }

    /**
     * Clears the race canvas artwork and pauses that canvas, then loads the menu's arrow, volume,
     * button and background images. An error in either step is printed and the method carries on.
     */
    private void loadImages() {
        RaceCanvas race = midlet.raceCanvas;
        try {
            // NULLIFY THE IMAGE OBJECTS AND RUN GC
            race. bgImage =null;
            race.  scoreBgImage=null;
            race. startImage=null;
            race. horseImages =null;
            race. panelImage =null;
            race. arrowImage=null;
            race. arrowUpImage=null;
            race. arrowDownImage=null;
            System.gc();
        }
        catch (Exception e) {      System.out.println("Error in image loading"+ e);   }

        // Runs whether or not clearing threw, since the catch above swallows the error.
        race.paused=true;
        // load menu images
        try {
            arrowUpImage = Image.createImage("/aru.png");
            arrowDownImage = Image.createImage("/ard.png");
            volumeOnImage = Image.createImage("/vol1.png");
            volumeOffImage= Image.createImage("/vol0.png");
            buttonImage= Image.createImage("/menu_btn0.png");
            selectedButtonImage= Image.createImage("/menu_btn1.png");
            menuBgImage= Image.createImage("/menubg.png");
        }
        catch (Exception e) {      e.printStackTrace();    }
    }

    //if phone is minimized / game list is opened, stop the music
    public final void hideNotify() {
        // soundState 0 means sound on: Sound Off sets it to 1 and Sound On to 0. The player is stopped
        // only in that mode.
        if(midlet.soundState==0) {
            try {
                midlet.midiPlayer.stop();
            } catch (Exception e) { }
        }
    }

    /**
     * Clears the screen to black, then draws the screen for GameMID.state; several cases also
     * change the state, reload images or switch the displayed canvas, so painting is where those
     * transitions happen.
     */
    public final void paint(final Graphics g)
    {

        g.setFont(midlet.defaultFont);
        g.setColor(0,0,0);
        g.fillRect(0,0,midlet.screenWidth+10,midlet.screenHeight+10);
        switch(GameMID.state)
        {
            case 0:{
                g.setColor(255,255,255);
                g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
                g.drawImage(loadingImage,midlet.screenWidth/2 ,midlet.screenHeight/2,Graphics.VCENTER + Graphics.HCENTER);
                g.setColor(255,255,255);
                g.fillRect(midlet.screenWidth/2 -60,midlet.screenHeight -20,120,10);
                g.setColor(255,0,0);
                // Grows 5 pixels per paint, so the bar fills its 120-pixel frame after 24 paints,
                // and the splash then gives way to the sound prompt, state 101.
                loadProgress+=5;
                g.fillRect(midlet.screenWidth/2 -60,midlet.screenHeight -20,loadProgress,10);
                g.setColor(0,0,0);
                g.drawRect(midlet.screenWidth/2 -60,midlet.screenHeight -20,120,10);
                if(loadProgress>=120)
                {
                    loadProgress=0;
                    GameMID.state= 101;
                }
            }
            break;
            case 101:{
                g.setColor(255,255,255);
                g.fillRect(0,0,midlet.screenWidth,320);
                g.drawImage(soundImage,midlet.screenWidth/2, midlet.screenHeight/2,Graphics.VCENTER+Graphics.HCENTER);
                g.setColor(0,0,0);
                g.fillRect(0, midlet.screenHeight -14,midlet.screenWidth,16);
                // Star and 5 answer Yes through handleSelect, going to the intro, state 1, with
                // sound left on; pound answers No in keyPressed, turning sound off before the
                // intro.
                midlet.fontBlack.drawText(g,"Yes(*)",5, midlet.screenHeight -14,Graphics.TOP+Graphics.LEFT);
                midlet.fontBlack.drawText(g,"No(#)",midlet.screenWidth -5, midlet.screenHeight -14,Graphics.TOP+Graphics.RIGHT);
            }
            break;
            case 1:{
                // Music restarts only while soundState is 0, and start errors are ignored, as in
                // the similar blocks below.
                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.start();
                    } catch (Exception e) { }
                }
                // The intro waits for 5 or the joystick; handleSelect then moves to state 11112,
                // which loads the menu art.
                g.drawImage(introImage,0,0,Graphics.TOP+Graphics.LEFT);
                midlet.fontBlack.drawText(g, "press 5 or joystick ",midlet.screenWidth/2, midlet.screenHeight-14, Graphics.TOP+Graphics.HCENTER);
            }
            break;
            case 2:
            {
                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.start();
                    } catch (Exception e) { }
                }
                g.drawImage(menuBgImage,0,0,Graphics.TOP+Graphics.LEFT);
                // Rows are spaced by the button height plus 2 pixels from y = 50; with a 20-pixel
                // button, row 3 sits at 50 + 3 * 22 = 116, and each button is drawn 3 pixels above
                // its text.
                for(int i=0;i<menuItems.length;i++) {
                    if(i!=selectedIndex) {
                        g.drawImage(buttonImage,midlet.screenWidth/2,50+i*(buttonImage.getHeight()+2)-3,Graphics.TOP+Graphics.HCENTER);
                        midlet.fontBlack.drawText(g, menuItems[i], midlet.screenWidth/2, 50+i*(buttonImage.getHeight()+2), Graphics.TOP+Graphics.HCENTER);
                    }else  {
                        g.drawImage(selectedButtonImage,midlet.screenWidth/2,50+i*(buttonImage.getHeight()+2)-3,Graphics.TOP+Graphics.HCENTER);
                        midlet.fontRed.drawText(g, menuItems[i], midlet.screenWidth/2, 50+i*(buttonImage.getHeight()+2), Graphics.TOP+Graphics.HCENTER);
                    }
                }
                // draw volume bar
                if((selectedIndex ==2)&&menuItems[2].equals("Sound On")) {
                    g.drawImage(volumeOffImage,midlet.screenWidth/2 -20+60,50+ selectedIndex *(buttonImage.getHeight()+2),Graphics.TOP+Graphics.LEFT);
                    // The clip exposes volume * 5 pixels of the lit bar over the unlit one, so
                    // volume 3 shows 15 pixels and 0 shows none; the clip is then restored to the
                    // full screen so later drawing is not cut.
                    g.setClip(midlet.screenWidth/2 -20+60+9,50+ selectedIndex *(buttonImage.getHeight()+2)+1,volume*5,15);
                    g.drawImage(volumeOnImage,midlet.screenWidth/2 -20+60+9,50+ selectedIndex *(buttonImage.getHeight()+2)+1,Graphics.TOP+Graphics.LEFT);
                    g.setClip(0,0,midlet.screenWidth,midlet.screenHeight);
                }

            }break;

            case 10:
            {
                g.setColor(0,0,0);
                g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
                g.drawImage(menuBgImage,0,0,Graphics.TOP+Graphics.LEFT);
                // No key in this state reaches handleSelect, because keyPressed excludes state 10
                // from both its select paths.
                textLines = new String[]{"Submit your", "score to compete",
                        "with gamers all", "round the globe.",
                        "(This feature", "will depend on",
                        "carrier networks", "and handset",
                        "compatibility.)"};
                 // Nine lines at 9 per page make a single page, so drawPagedText draws no arrows.
                 drawPagedText(g,textLines,midlet.screenWidth/2,130,9,12);
                g.setColor(0,0,0);
                g.fillRect(0, midlet.screenHeight-18,midlet.screenWidth,20);
                midlet.fontBlack.drawText(g, "Yes(*)",2, midlet.screenHeight,Graphics.BOTTOM+Graphics.LEFT);
                midlet.fontBlack.drawText(g, "No(#)",midlet.screenWidth-2, midlet.screenHeight,Graphics.BOTTOM+Graphics.RIGHT);
            }
            break;

            // save score
            case 13:
            {
                g.setColor(0,0,0);
                g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
                g.drawImage(menuBgImage,0,0,Graphics.TOP+Graphics.LEFT);
                textLines = new String[]{"Save your score ",
                        "to complete."};
                   // Here only 5 or the joystick saves the score through handleSelect, because the
                   // star and softkey path excludes state 13.
                   drawPagedText(g,textLines,midlet.screenWidth/2,75,9,12);
                g.setColor(0,0,0);
                g.fillRect(0, midlet.screenHeight-14,midlet.screenWidth,20);
                midlet.fontBlack.drawText(g, "press 5 or joystick ",midlet.screenWidth/2, midlet.screenHeight,Graphics.BOTTOM + Graphics.HCENTER);
            }
            break;

            case 15:
                {
                    // Reloads the menu art, relabels row 0 Continue and marks a game as in
                    // progress, then shows the main menu; unlike states 16 to 18, it does not call
                    // releaseImages first.
                    this.drawLoading(g);
                   this.loadImages();
                    menuItems[0]="Continue";
                    gameInProgress=true;
                    optionIndex=0;
                    GameMID.state=2;
                    menuMode=0;
                    midlet.display.setCurrent(midlet.gameCanvas);
                }break;

            case 16:
            {
                // Reloads the art, relabels row 0 Play Again and goes to the save-score screen,
                // state 13.
                this.drawLoading(g);
                this.releaseImages();
               this.loadImages();
                menuItems[0]="Play Again";
                GameMID.state=13;
                menuMode=0;
                midlet.display.setCurrent(midlet.gameCanvas);
            }break;

             case 17:
            {
                // Reloads the art, relabels row 0 Start Game and goes to state 20, the pre-game
                // instructions.
                this.drawLoading(g);

                this.releaseImages();
               this.loadImages();
              try
                {
                    System.out.println("LLLLLLLLLLLLLLLLLl");
                }
           catch (Exception e) {      e.printStackTrace();    }
           this.drawLoading(g);
                    menuItems[0]="Start Game";
                menuMode=0;
                    GameMID.state=20;

                    midlet.display.setCurrent(midlet.gameCanvas);
            }break;

            case 18:
            {
                // Reloads the art, relabels row 0 Continue and goes to the save-score screen,
                // state 13.
                this.drawLoading(g);

                this.releaseImages();
               this.loadImages();

                menuItems[0]="Continue";
                menuMode=0;
                GameMID.state=13;

                midlet.display.setCurrent(midlet.gameCanvas);
            }break;

            case 7779:
            {
                // Starts a fresh race, entered from handleSelect in state 20: music stops, and the
                // race canvas is set to race 1 with a zero balance and its own state 22, unpaused
                // and shown.
                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.stop();
                    } catch (Exception e) { }
                }
                midlet.raceCanvas.raceNumber=1;
                midlet.raceCanvas.balance=0; // re-initialize the balance settings to new game
                midlet.raceCanvas.state=22;
                menuMode=2;
                midlet.raceCanvas.paused=false;
                midlet.display.setCurrent(midlet.raceCanvas);
            }break;

            case 20:
            {
                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.start();
                    } catch (Exception e) { }
                }
                // With a game in progress the instructions are skipped and control goes straight
                // back to the race canvas; otherwise they stay up until a select in state 20
                // starts a game.
                if(gameInProgress)
                {
                    menuMode=2;
                    midlet.display.setCurrent(midlet.raceCanvas);
                }
               else
                {
                    g.drawImage(menuBgImage,0,0,Graphics.TOP+Graphics.LEFT);
                    textLines = new String[]{"You start with ", "$500 cash and can ",
                            "place bets in $10 ", "increments. Select ",
                            "and press '0' to ", "study the pilots ",
                            "and their past ", "performance. The ",
                            "odds of winning ", "change with each ",
                            "race and as with ", "any competitive ",
                            "sport, winning is ", "always a mixture ",
                            "of skill and luck."};
                    drawPagedText(g, textLines, midlet.screenWidth / 2, 50, 9, 14);

                    g.setColor(0,0,0);
                    g.fillRect(0, midlet.screenHeight-14,midlet.screenWidth,16);
                    midlet.fontBlack.drawText(g, "press 5 or joystick ",midlet.screenWidth/2, midlet.screenHeight, Graphics.BOTTOM + Graphics.HCENTER);
                }
            }
            break;

            case 21:
            {
                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.start();
                    } catch (Exception e) { }
                }
                g.drawImage(menuBgImage,0,0,Graphics.TOP+Graphics.LEFT);
                midlet.fontBlack.drawText(g, "Instructions",midlet.screenWidth/2, 50, Graphics.TOP+Graphics.HCENTER);
                textLines = new String[]{"You start with ", "$500 cash and can ",
                        "place bets in $10 ", "increments. Select ",
                        "and press '0' to ", "study the pilots ",
                        "and their past ", "performance. The ",
                        "odds of winning ", "change with each ",
                        "race  and as with ", "any competitive ",
                        "sport, winning is ", "always a mixture ",
                        "of skill and luck."};
                 // Seven per page turns these 15 lines into 3 pages, and the last page holds only
                 // the final line.
                 drawPagedText(g,textLines,midlet.screenWidth/2,70,7,14);
                g.setColor(0,0,0);
                g.fillRect(0, midlet.screenHeight-14,midlet.screenWidth,16);
                midlet.fontBlack.drawText(g, "Back(*)",5, midlet.screenHeight, Graphics.BOTTOM+Graphics.LEFT);
            }
            break;
            case 23:{
                int yTextCoordinate = 91;

                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.start();
                    } catch (Exception e) { }
                }

                g.drawImage(menuBgImage,0,0,Graphics.TOP+Graphics.LEFT);
                midlet.fontBlack.drawText(g, "Top Score",midlet.screenWidth/2, 50, Graphics.TOP+Graphics.HCENTER);
                midlet.fontBlack.drawText(g, "Top5",30 ,75, Graphics.TOP+Graphics.LEFT);
                midlet.fontBlack.drawText(g, "Score",100, 75, Graphics.TOP+Graphics.LEFT);

                // The loop stops one short of pilotStats' six entries, so five rows are drawn at y
                // = 91, 107, 123, 139 and 155, and slot 5 of topScores, where the latest balance
                // goes, is not listed.
                for(int i=0;i<pilotStats.length-1;i++)
                {
                    midlet.fontBlack.drawText(g,""+(i+1),35,yTextCoordinate+1, Graphics.TOP+Graphics.LEFT);
                    midlet.fontBlack.drawText(g, ""+topScores[i], 100, yTextCoordinate+1, Graphics.TOP+Graphics.LEFT);

                    g.setColor(255,255,255);
                    g.drawLine(20,yTextCoordinate-1,midlet.screenWidth-20,yTextCoordinate-1);
                    yTextCoordinate+=16;

                }
                g.setColor(0,0,0);
                g.fillRect(0, midlet.screenHeight-14,midlet.screenWidth,16);
                midlet.fontBlack.drawText(g, "Back(*)",5, midlet.screenHeight, Graphics.BOTTOM+Graphics.LEFT);
            }break;

            case 24:
            {
                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.start();
                    } catch (Exception e) { }
                }
                g.drawImage(menuBgImage,0,0,Graphics.TOP+Graphics.LEFT);
                midlet.fontBlack.drawText(g, "About",midlet.screenWidth/2, 50, Graphics.TOP+Graphics.HCENTER);
                textLines = new String[]{"Did you know that ", "Puffer is a fatal ",
                        "delicacy? Now ", "experience the same ",
                        "heart pounding but ", "yet deliciously ",
                        "prepared menu of ", "games @www." ,
                        "puffergames.example. ","What are you waiting ", "for? Get Hooked!"};
                 // Eleven lines at 7 per page make 2 pages.
                 drawPagedText(g,textLines,midlet.screenWidth/2,75, 7, 14);
                g.setColor(0,0,0);
                g.fillRect(0, midlet.screenHeight-14,midlet.screenWidth,16);
                midlet.fontBlack.drawText(g, "Back(*)",5, midlet.screenHeight, Graphics.BOTTOM+Graphics.LEFT);
            }break;

            case 25:
            {
                if(midlet.soundState==0) {
                    try {
                        midlet.midiPlayer.stop();
                    } catch (Exception e) { }
                }
                // Exit stops the music, saves the input handler's state, then destroys the midlet
                // and tells the platform it has ended.
                midlet.inputHandler.save();

                midlet.destroyApp(false);
                midlet.notifyDestroyed();

            } break;

            case 11112:
            {
                // Reached from the intro: resets the loading bar, swaps the image sets and opens
                // the main menu.
                this.drawLoading(g);
                loadProgress=0;
                this.releaseImages();
                this.loadImages();
                GameMID.state=2;
            }break;
            default:break;
        }
        g.setColor(0,0,0);
    }

    public final void refresh()
    {
        // repaint only queues a paint, so a state change made elsewhere is drawn on the platform's
        // next paint pass.
        repaint();
    }

    public final void keyPressed(int keyCode)
    {
        System.out.println("key="+this.getGameAction(keyCode));
        // Matches raw key codes, treating a keypad key and its paired negative code as the same
        // action, and each branch acts only in the states it tests.
        switch(keyCode)
        {
            case Canvas.KEY_NUM5:
            case -5:
            {
                // Select is ignored in states 10, 7 and 11, and in state 9 it goes straight to the
                // save-score screen, state 13, without handleSelect.
                if(GameMID.state!=10 && GameMID.state!=7&&GameMID.state !=11&&GameMID.state !=9)
                    handleSelect();
                else if(GameMID.state==9) {
                    GameMID.state=13;

                    midlet.display.setCurrent(midlet.gameCanvas);

                }

            }
            break;
            case Canvas.KEY_NUM6:
            case -4:// right arrow
            {
                if(GameMID.state ==99999) {
                    if(cheatCounter>=25) cheatCounter=0;
                    else cheatCounter++;
                }
               else if(GameMID.state==2 &&selectedIndex ==2 &&(menuItems[2].equals("Sound On")) &&volume<5) {
                   volume++;
                   midlet.volumeControl.setLevel(volume*20);
                   midlet.volumeControlBackup.setLevel(volume*20);
               }

            }
            break;
            case Canvas.KEY_NUM4:
            case -3:// left arrow
            {
                if(GameMID.state ==99999) {
                    if(cheatCounter<=0) cheatCounter+=25;
                    else cheatCounter--;
                }

                else if(GameMID.state==2 &&selectedIndex ==2 &&(menuItems[2].equals("Sound On")) &&volume>0) {
                    volume--;
                    midlet.volumeControl.setLevel(volume*20);
                    midlet.volumeControlBackup.setLevel(volume*20);
                }

            }
            break;
            // Down moves the active cursor of the current state: the wrapping menu or option row,
            // the 0-to-2 choice cycle, or the text page, which may run past the last page because
            // drawPagedText clamps it on the next paint.
            case Canvas.KEY_NUM8:
            case -2: // Down arrow
            {

                if(GameMID.state ==2) {
                    // Wraps from the last row back to row 0, so with six items row 5 goes to 0.
                    selectedIndex = (selectedIndex >= menuItems.length -1) ? 0 : selectedIndex + 1;
                }
             else  if(GameMID.state ==100) {
                    optionIndex =(optionIndex >=optionItems.length -1) ? 0 :optionIndex + 1;

                }
                else if(GameMID.state ==255) {
                    if(scrollOffset<-5) scrollOffset++;

                }
                else if(GameMID.state==7777) {
                    if(choiceIndex<2)
                        choiceIndex++;
                    else choiceIndex=0;
                }

                // on scrollable screen
                else if(GameMID.state == 21|| GameMID.state == 20|| GameMID.state == 213||GameMID.state == 24||GameMID.state == 25)  {
                    // move text up
                   pageIndex++;
                }

            }break;
            case Canvas.KEY_NUM2:
            case -1://up arrow
            {
                if(GameMID.state ==2) {
                    // From row 0, up adds length - 1, so with six items it lands on row 5.
                    selectedIndex = (selectedIndex <= 0) ? selectedIndex + (menuItems.length -1) :  selectedIndex - 1;
                }
                 else if(GameMID.state ==100) {
                    optionIndex = (optionIndex <= 0) ? optionIndex + (optionItems.length -1) :   optionIndex - 1;
                }
                else if(GameMID.state ==255) {
                    if(scrollOffset>0) scrollOffset--;
                }
                else if(GameMID.state==7777) {
                    if(choiceIndex>0)
                        choiceIndex--;
                    else choiceIndex=2;
                }
                else if(GameMID.state ==21|| GameMID.state ==20||GameMID.state == 213||GameMID.state == 24 ||GameMID.state == 25) {
                    // scroll the text down
                    pageIndex--;
                }
            }break;
        default:
            // Star or the left softkey selects, and pound or the right softkey declines.
            if(keyCode==Canvas.KEY_STAR||keyCode==-21||keyCode==21||keyCode==-6){
                // if softkey selected
                if(GameMID.state ==11){
                    // Star in state 11 marks the exit and shows the midlet's controller, and
                    // handleSelect is not called then because the next test excludes state 11.
                    isExiting=true;
                    midlet.display.setCurrent(midlet.controller);
                }
                // Star and the softkeys also skip handleSelect in states 10, 7 and 13, so a score
                // is saved only with 5 or the joystick.
                if(GameMID.state!=10&& GameMID.state!=7&& GameMID.state!=13&&GameMID.state !=11)     handleSelect();
            }
            // turn off audio
            if(keyCode==-22 ||keyCode==Canvas.KEY_POUND||keyCode==22||keyCode==-7) {
                // Pound acts only on the sound prompt: both menus are relabelled Sound Off,
                // soundState becomes 1 and the intro is shown.
                if(GameMID.state==101 ) {
                        menuItems[2]= "Sound Off";
                        midlet.raceCanvas.menuItems[2]="Sound Off";

                    midlet.soundState=1;
                    GameMID.state=1;
                    break;
                }
            }
            break;
        }

    }

    /**
     * Acts on a confirm key according to GameMID.state, setting the next state and sometimes the
     * displayed canvas. It then resets scrollOffset and pageIndex, so the next paged screen opens
     * on page 1.
     */
    private void handleSelect()
    {
        // A select on these text screens returns to the main menu.
        if(GameMID.state ==25|| GameMID.state==21 || GameMID.state ==212||GameMID.state ==23 ||GameMID.state ==24|| GameMID.state ==255 )
        {
            // go to main menu screen
            GameMID.state =2;
        }
      else if(GameMID.state ==13) {
           isExiting=false;
           // save the top score data
           topScores[5]=midlet.raceCanvas.balance;
            // Slot 5 always receives the finished balance, and the player name is stored with it
            // only when that balance at least ties one of the five listed scores; for example, 300
            // against 500, 400, 250, 100 and 0 qualifies.
            if(midlet.raceCanvas.balance>= topScores[0] ||midlet.raceCanvas.balance >= topScores[1] ||midlet.raceCanvas.balance >= topScores[2] ||midlet.raceCanvas.balance >= topScores[3] ||midlet.raceCanvas.balance >= topScores[4])
               {
                   midlet.gameCanvas.topScores[5]=midlet.raceCanvas.balance;
                   midlet.gameCanvas.topScoreNames[5]=midlet.gameData.playerName;
               }

             lastScore=midlet.raceCanvas.balance;
            // lastScore and slot 5 are set before saveScores runs, and the main menu follows.
            midlet.gameData.saveScores();
           GameMID.state=2;
          midlet.display.setCurrent(midlet.gameCanvas);
       }// save score
        else if(GameMID.state ==101) {
            GameMID.state= 1;
        }
        else if(GameMID.state ==1) {
            GameMID.state=11112;
        }
        else if(GameMID.state ==2) {
               // Row 0 acts on its label, row 2 toggles sound, and rows 1, 3, 4 and 5 become
               // states 21, 23, 24 and 25 by adding 20.
               if(selectedIndex >0) {
                if(selectedIndex ==2) {
                    // switch between sound on and sound off
                    if(menuItems[2].equals("Sound On")) {
                        // Turning sound off stops the player only while soundState is 0, then
                        // records 1, and both menus' labels change together so they agree.
                        menuItems[2]= "Sound Off";
                        midlet.raceCanvas.menuItems[2]="Sound Off";
                        if(midlet.soundState==0) {
                            try {
                                midlet.midiPlayer.stop();
                            } catch (Exception e) { }
                        }

                        midlet.soundState=1;
                    }
                    else if(menuItems[2].equals("Sound Off")) {
                        menuItems[2]="Sound On";
                        midlet.raceCanvas.menuItems[2]="Sound On";
                        if(midlet.soundState==0) {
                            try {
                                midlet.midiPlayer.start();
                            } catch (Exception e) { }
                        }
                        midlet.soundState=0;
                    }
                }// check to see if sound option is selected
                else {
                       GameMID.state =selectedIndex+20;
                }

            }
            else {
                    // Only one label can match: Play Again clears gameInProgress so state 20 shows
                    // the instructions, Start Game goes to state 20 as is, and Continue returns to
                    // the race canvas with its menu closed and its images reloaded.
                    if(menuItems[0].equals("Play Again")){
                        gameInProgress=false;
                        GameMID.state =20;
                        midlet.display.setCurrent(midlet.gameCanvas);
                   }
                    if(menuItems[0].equals("Start Game")){
                        GameMID.state =20;
                        midlet.display.setCurrent(midlet.gameCanvas);
                    }
                    if(menuItems[0].equals("Continue")){
                        GameMID.state =999;
                        midlet.raceCanvas.menuOpen=false;
                        midlet.raceCanvas.loadImages();
                        menuMode=2;

                        midlet.display.setCurrent(midlet.raceCanvas);

                    }
                }

        }

        else if(GameMID.state ==20) {
            // When unlockState is 0, each start increments and saves playCount and is allowed
            // while the count is below 7; with a count of 6 the start goes ahead and 7 is saved,
            // so the next select enters state 7777. Any other unlockState starts directly.
            if(midlet.inputHandler.unlockState==0)   {
                if(midlet.inputHandler.playCount <7) {
                    midlet.inputHandler.playCount++;
                    midlet.inputHandler.save();
                    GameMID.state =7779;
                }
                else {
                    GameMID.state =7777;
                    midlet.display.setCurrent(midlet.gameCanvas);
                }
            }
            else   {
                GameMID.state =7779;
                midlet.display.setCurrent(midlet.gameCanvas);
            }
        }
        else if(GameMID.state==910) {
            // State 910 leads to the save-score screen, like select in state 9.
            GameMID.state=13;
            midlet.display.setCurrent(midlet.gameCanvas);
        }

        scrollOffset = 0;
        pageIndex=0;

    }



    /**
     * Black screen with white LOADING text near the bottom, drawn with the Graphics font set at
     * the top of paint.
     */
    private void drawLoading(Graphics g)
    {
        g.setColor(0,0,0);
        g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
         g.setColor(255,255,255);
        g.drawString("LOADING...",midlet.screenWidth/2, midlet.screenHeight-18,Graphics.TOP+Graphics.HCENTER);
    }

    // draws one page of lines with scroll arrows when there is more than one page
    private void drawPagedText(Graphics g,String[] lines,int cx, int y, int number, int spacing) {

   // Page count is the number of lines divided by lines per page, rounded up: 11 lines at 7 per
   // page give 2 pages.
   if(lines.length%number==0)
       pageCount=lines.length/number;
   else
       pageCount=(lines.length/number)+1;
   // clamp the page index
    if(pageIndex<1)
        pageIndex=1;
    // After this clamp, the key handlers and handleSelect may leave pageIndex out of range without
    // harm to the drawing below.
    if(pageIndex>pageCount)
        pageIndex=pageCount;
   // draw only pageSize number of lines per page
    for(int i=(pageIndex*number) -number;i<pageIndex*number;i++) {
         midlet.fontBlack.drawText(g, lines[i], cx, y+(i-pageIndex*number+number)*spacing, Graphics.TOP+Graphics.HCENTER);
    if(i==lines.length-1) {
        // Setting i to 100 ends the loop after the last line, so a short final page stops before
        // indexing past the array; this holds while pages end below index 100.
        i=100;
      }

    }
    // The down arrow hangs from the point where the up arrow stands, so both arrows meet there.
    // The first page shows only the down arrow, the last only the up arrow, and middle pages show
    // both.
    if(pageIndex==1&&pageCount!=1)  g.drawImage(arrowDownImage,midlet.screenWidth/2 ,midlet.screenHeight-20,Graphics.TOP+Graphics.HCENTER);
    else if(pageIndex==pageCount&&pageCount!=1)  g.drawImage(arrowUpImage,midlet.screenWidth/2 ,midlet.screenHeight-20,Graphics.BOTTOM+Graphics.HCENTER);
    else if(pageCount>1) {
        // Middle pages get both arrows.
        g.drawImage(arrowDownImage,midlet.screenWidth/2 ,midlet.screenHeight-20,Graphics.TOP+Graphics.HCENTER);
        g.drawImage(arrowUpImage,midlet.screenWidth/2 ,midlet.screenHeight-20,Graphics.BOTTOM+Graphics.HCENTER);
    }
    }
/**
 * Splits a record shaped name@stat/name*stat~name^stat(name)stat!name#stat%name&stat, optionally
 * followed by $ and a tail that goes to midlet.separator. For example, A@3/B*1~C^4(D)1!E#5%F&9
 * gives names A to F and stats 3, 1, 4, 1, 5 and 9. Each field is located by the first occurrence
 * of its delimiter, so a name containing one of these characters shifts the split. A malformed
 * string throws, the error is printed, and the slots filled before the failure keep their new
 * values.
 */
final void parsePilots(String s) {
 try
 {
 	pilotNames[0]=s.substring(0,s.indexOf('@'));
 	pilotStats[0]=Integer.parseInt(s.substring(s.indexOf('@')+1,s.indexOf('/')));
 pilotNames[1]=s.substring(s.indexOf('/')+1,s.indexOf('*'));
 	pilotStats[1]=Integer.parseInt(s.substring(s.indexOf('*')+1,s.indexOf('~')));
 	pilotNames[2]=s.substring(s.indexOf('~')+1,s.indexOf('^'));
 	pilotStats[2]=Integer.parseInt(s.substring(s.indexOf('^')+1,s.indexOf('(')));
 	pilotNames[3]=s.substring(s.indexOf('(')+1,s.indexOf(')'));
 	pilotStats[3]=Integer.parseInt(s.substring(s.indexOf(')')+1,s.indexOf('!')));
 	pilotNames[4]=s.substring(s.indexOf('!')+1,s.indexOf('#'));
 	pilotStats[4]=Integer.parseInt(s.substring(s.indexOf('#')+1,s.indexOf('%')));
 	pilotNames[5]=s.substring(s.indexOf('%')+1,s.indexOf('&'));
 	// With a '$' present, the last stat ends at the '$' and the rest of the string goes to
 	// midlet.separator; without one, the stat runs to the end of the string.
 	if(s.indexOf("$")!=-1) {
 	pilotStats[5]=Integer.parseInt(s.substring(s.indexOf('&')+1,s.indexOf('$')));
 	midlet.separator=s.substring(s.indexOf('$')+1,s.length());
 	}
 	else
 		pilotStats[5]=Integer.parseInt(s.substring(s.indexOf('&')+1,s.length()));
 }
 catch (Exception e) {      e.printStackTrace();   }
 }// parsePilots

/**
 * Reads the same delimited layout into topScoreNames and topScores, then sets lastScore from the
 * digits between the first '[' and the first ']'; a parse failure is printed and leaves earlier
 * slots updated.
 */
final void parseTopScores(String s){
 try
 {
 	topScoreNames[0]=s.substring(0,s.indexOf('@'));
 	topScores[0]=Integer.parseInt(s.substring(s.indexOf('@')+1,s.indexOf('/')));
 	topScoreNames[1]=s.substring(s.indexOf('/')+1,s.indexOf('*'));
 	topScores[1]=Integer.parseInt(s.substring(s.indexOf('*')+1,s.indexOf('~')));
 	topScoreNames[2]=s.substring(s.indexOf('~')+1,s.indexOf('^'));
 	topScores[2]= Integer.parseInt(s.substring(s.indexOf('^')+1,s.indexOf('(')));
 	topScoreNames[3]=s.substring(s.indexOf('(')+1,s.indexOf(')'));
 	topScores[3]=Integer.parseInt(s.substring(s.indexOf(')')+1,s.indexOf('!')));
 	topScoreNames[4]=s.substring(s.indexOf('!')+1,s.indexOf('#'));
 	topScores[4]=Integer.parseInt(s.substring(s.indexOf('#')+1,s.indexOf('%')));
 	topScoreNames[5]=s.substring(s.indexOf('%')+1,s.indexOf('&'));
 	  if(s.indexOf("$")!=-1) {
 	topScores[5]=Integer.parseInt(s.substring(s.indexOf('&')+1,s.indexOf('$')));
 	midlet.separator=s.substring(s.indexOf('$')+1,s.length());
  }
 	else
 		topScores[5]=Integer.parseInt(s.substring(s.indexOf('&')+1,s.length()));
     lastScore=Integer.parseInt(s.substring(s.indexOf('[')+1,s.indexOf(']')));
 	}
 catch (Exception e) {      e.printStackTrace();    }
}// parseTopScores

}
