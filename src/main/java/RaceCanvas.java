/*
 * Runs a six-horse betting race on a MIDP canvas, with all game logic driven from paint as a state
 * machine on state. State 22 shows a loading frame and state 220 resets the per-horse arrays,
 * rolls each horse's odds pair into speedRange and speedWeight, and takes the balance from
 * gameCanvas.lastScore. State 222 is the betting table, edited through keyPressed, and state 2220
 * reloads the race images before state 0 steps through phase from countdown to running, sorting,
 * photo finish, ranking and result. The same odds pair also decides speed: pickPoses and
 * advanceRace roll a number below speedRange, and a result below speedWeight gives the fastest
 * pose. After the result, key 5 pays out and writes the win and second counts through SaveStore,
 * then reads them back with parseSave.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state only moves forward when paint runs, so each painted frame is one step. A change made
 * in keyPressed shows up on the next paint, and arrays indexed 0..5 hold per-horse data by lane
 * number.
 */
final class RaceCanvas extends Canvas {

    /**
     * The midlet supplies screen size, fonts, the Display, the other canvas and the save record
     * that this canvas reads and writes.
     */
    GameMID game;
    private int screenWidth;
    private int screenHeight;
    /**
     * Player money in dollars. Each stake step moves 10 from here into betAmounts and back, and
     * the result screen adds the winner's return.
     */
    int balance;
    /**
     * Raised only in the phase 0 branch of paint, wrapping after 10000. Entering phase 1 sets it
     * to 0, so during running the tick % 20 and tick % 15 tests in advanceRace hold on every
     * frame.
     */
    private int tick = 0;
    private int frameTimer = 0;
    int raceNumber = 0;
    /**
     * Screen state read by paint and keyPressed; paint handles the values 0, 22, 220, 222 and
     * 2220.
     */
    int state;
    /**
     * Index into startImages during the countdown. Once it reaches 3, paint picks the opening
     * poses and moves phase to 1.
     */
    private int countdownIndex;
    /**
     * Sub-state of state 0: -1 waiting, 0 countdown, 1 running, 2 photo finish, 3 ranking, 4
     * result.
     */
    private int phase;
    /**
     * Highlighted row of the in-race menu. Up and down wrap it across the five entries.
     */
    private int menuIndex;
    /**
     * While true, paint draws only the PAUSED strip and returns before any game step. The # key
     * sets it, and so does hideNotify.
     */
    boolean paused;
    boolean menuOpen;
    Image bgImage;
    Image startImage;
    Image scoreBgImage;
    private Image menuBgImage = null;
    private Image popupImage = null;
    Image arrowImage;
    /**
     * Indexed [horse][animation frame], six by six. loadImages fills it and unloadImages clears
     * it, so it is null while the betting table is shown.
     */
    Image[][] horseImages;
    Image panelImage;
    Image arrowUpImage;
    Image arrowDownImage;
    /**
     * Ten distance markers drawn along the track while running. Entry 9 also marks the finish line
     * in the photo finish.
     */
    private Image[] countImages;
    /**
     * Entry 0 is drawn at the lane gates until the countdown ends, and entry 1 afterwards.
     */
    private Image[] buttonImages;
    Image[] startImages;
    private int countdownLimit;
    /**
     * Distance in pixels used for the finish position and as the scale of the 160-pixel progress
     * map.
     */
    private int trackLength = 2500;
    private int blinkIndex = 0;
    /**
     * Gates the bet-screen keys. It is 1 after state 220, and a key 5 press sets it when it is 0.
     */
    private int readyFlag;
    /**
     * Entry 2 toggles between "Sound On" and "Sound Off". Its text is the value the toggle handler
     * tests, so the two spellings must stay as they are.
     */
    String[] menuItems = {"Continue", "New Game", "Sound On", "Main Menu", "Exit"};
    /**
     * Second-place and win counts per horse. They are written to the save string after each race
     * and shown in the info panel.
     */
    private int[] secondCounts = new int[6];
    private int[] winCounts = new int[6];
    private String[] horseNames = {"Cobalt", "Galaxy", "Alpha", "Knight", "Safari", "Mystee"};
    /**
     * The starting names are replaced in state 220 by "range/weight" strings such as "7/2" before
     * the table is first drawn.
     */
    private String[] oddsLabels = {"Cobalt", "Galaxy", "Alpha", "Knight", "Safari", "Mystee"};
    private String oddsText0;
    private String oddsText1;
    private String oddsText2;
    private String oddsText3;
    private String oddsText4;
    private String oddsText5;
    /**
     * Holds each lane's x from the frame the race stops. sortOrder then sorts it in place
     * alongside order, so entry i ends up holding the x of the horse in place i.
     */
    private int[] prevX = new int[6];
    /**
     * Current animation frame per horse, always 0..5 because every advance takes it modulo the six
     * frames. State 2220 starts each horse on a random frame.
     */
    private int[] frameIndex = new int[6];
    /**
     * Horse centre x per lane. It grows by pose while the leader is in the left half of the
     * screen.
     */
    private int[] horseX = new int[6];
    /**
     * Bottom y of each lane, since horses are drawn with a BOTTOM anchor.
     */
    private int[] horseY = {53, 78, 108, 138, 168, 193};
    /**
     * Vertical jitter per lane, kept within ±3 during the countdown and ±5 while running.
     */
    private int[] horseYOffset = new int[6];
    /**
     * Jitter direction per lane: 1 moves down, 2 moves up, 0 holds.
     */
    private int[] moveDir = new int[6];
    /**
     * Odds numerator per horse, and also the modulus of every speed roll. State 220 sets all six
     * to at least 2 before any race, which keeps the % in pickPoses and advanceRace from dividing
     * by zero.
     */
    private int[] speedRange = new int[6];
    /**
     * Odds denominator per horse and win threshold for a speed roll. A roll below it gives pose 4,
     * so 3/1 gives a 1 in 3 chance and 7/2 a 2 in 7 chance.
     */
    private int[] speedWeight = new int[6];
    /**
     * Stake per horse, always a multiple of 10 because the keys change it only in steps of 10.
     */
    private int[] betAmounts = new int[6];
    /**
     * Payout if that horse wins, computed when a bet is affirmed with key 5. Only
     * returns[order[0]] is paid out.
     */
    private int[] returns = new int[6];
    /**
     * Position of each horse on the progress map, computed in advanceRace as horseX * 160 /
     * trackLength + 1.
     */
    private int[] markerX = new int[6];
    /**
     * Pixels a horse moves per frame while the leader is in the left half. The rolls keep it in
     * 2..5.
     */
    private int[] pose = new int[6];
    private int[] roll = new int[6];
    private int[] rollDir = new int[6];
    /**
     * Pose before the latest reroll. Once the leader passes mid-screen, each horse moves left by
     * the gap between the old and new pose, held in poseDelta.
     */
    private int[] prevPose = new int[6];
    private int[] poseDelta = new int[6];
    /**
     * RGB triple per horse, used for the swatches in the bet table and the squares on the progress
     * map.
     */
    private int[][] lanePalette = {{154, 1, 3}, {211, 187, 35}, {39, 78, 195}, {102, 50, 158}, {204, 104, 29}, {55, 193, 46}};
    /**
     * order[place] is a horse index. It starts as identity in state 220 and is sorted with prevX
     * at the finish, so order[0] is the winner.
     */
    private int[] order = {0, 1, 2, 3, 4, 5};
    private int unusedCounter = 0;
    /**
     * Camera offset that falls by 8 per running frame. Background tiles, distance markers and the
     * finish line are all placed relative to it.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Picks between short odds with weight 4 and long odds with weight 5 for horse 4.
     */
    private int oddsSetPick;
    /**
     * Chooses which horse's odds horse 5 takes over in state 220.
     */
    private int copiedHorsePick;
    private int odds0Pick;
    private int odds1Pick;
    private int odds2Pick;
    private int odds3Pick;
    private int odds4Pick;
    /**
     * The banner slides up from bannerY = screenHeight while this is 1 and back down once it is 0;
     * bannerTimer counts the frames it holds in between.
     */
    private int scrollState;
    private int bannerY;
    private int bannerTimer;
    /**
     * Largest horseX this frame. Once it passes half the screen width, advanceRace stops pushing
     * horses right.
     */
    private int maxX;
    /**
     * Vertical offset of the scene inside the photo-finish frame.
     */
    private int bgOffsetY = 28;
    private int[] betFlags = new int[6];
    /**
     * Row highlighted in the bet table. It is also the horse whose stake the arrows change and
     * whose history the info panel shows.
     */
    private int selected;
    /**
     * Sum of all stakes as of the last affirm, not updated live. The # key starts the race only
     * when it is above 0.
     */
    private int totalStake;
    private int maxReturn;
    /**
     * Running sub-steps: 0 horses move, 1 positions are captured into prevX for one frame, 2
     * sortOrder runs until phase becomes 2.
     */
    private int subState;
    /**
     * Like unaffirmed and showInfo, a 0/1 popup flag on the bet screen. While any of them is set,
     * the up and down keys are ignored.
     */
    private int insufficientBet;
    private int unaffirmed;
    private int showInfo;
    /**
     * Set by resetRace so the hint banner shows on the bet screen. Cleared when the banner has
     * slid back off screen.
     */
    private int bannerActive;
    /**
     * Races finished. It is written after "lv" in the save string and restored by parseSave.
     */
    private int raceCount;
    private String bannerLine1 = "Select and press 0";
    private String bannerLine2 = "to see horse history";
    private String saveData;
    private String[] messageLines;
    private Random random;
    private boolean hit;
    /**
     * False means up and down move the selection; true means they move stake between balance and
     * the selected horse.
     */
    private boolean betMode;
    private boolean bannerDone;
    /**
     * Scratch fields for the swaps in sortOrder. swapCount tells whether a pass changed anything.
     */
    private int swapTemp;
    private int swapCount;
    private int swapIndex;
    /**
     * Records that the pause came from hideNotify, so showNotify lifts only that pause and not one
     * set with the # key.
     */
    private boolean wasHidden = false;
    /**
     * Height of the message box in 16-pixel lines. drawMessage scrolls when messageLines is longer
     * than this.
     */
    private int msgLineCount = 10;
    /**
     * Scroll position of overlong message text in pixels. Key 0 sets it to -48 so the text starts
     * three lines down.
     */
    private int scrollOffset = 0;
    private int msgY = 0;

    /**
     * Screen size is copied once here, while much of the drawing still reads game.screenWidth and
     * game.screenHeight directly.
     */
    public RaceCanvas(GameMID game) {
        this.random = new Random();
        this.game = game;
        this.screenWidth = game.screenWidth;
        this.screenHeight = game.screenHeight;
    }

    /**
     * Releases the other canvas's images and then loads every race image. A failing createImage
     * stops the try block, so fields after it keep their previous values, null after unloadImages.
     */
    public final void loadImages() {
        this.game.gameCanvas.releaseImages();
        try {
            this.horseImages = new Image[6][6];
            this.startImages = new Image[3];
            this.buttonImages = new Image[2];
            this.countImages = new Image[10];
            this.buttonImages[0] = Image.createImage("/rd.png");
            this.buttonImages[1] = Image.createImage("/go.png");
            // Fills entries 0..9 from c1.png through c10.png.
            for (int i = 0; i < this.countImages.length; i++) {
                this.countImages[i] = Image.createImage(new StringBuffer().append("/c").append(i + 1).append(".png").toString());
            }
            // Row r, frame i loads h followed by r*10 + i + 1; the "h0" prefix in row 0 gives
            // h01..h06. For example, row 2, frame 3 loads /horses/h24.png.
            for (int i = 0; i < this.horseImages[0].length; i++) {
                this.horseImages[0][i] = Image.createImage(new StringBuffer().append("/horses/h0").append(i + 1).append(".png").toString());
                this.horseImages[1][i] = Image.createImage(new StringBuffer().append("/horses/h").append(i + 11).append(".png").toString());
                this.horseImages[2][i] = Image.createImage(new StringBuffer().append("/horses/h").append(i + 21).append(".png").toString());
                this.horseImages[3][i] = Image.createImage(new StringBuffer().append("/horses/h").append(i + 31).append(".png").toString());
                this.horseImages[4][i] = Image.createImage(new StringBuffer().append("/horses/h").append(i + 41).append(".png").toString());
                this.horseImages[5][i] = Image.createImage(new StringBuffer().append("/horses/h").append(i + 51).append(".png").toString());
            }
            // Loads start0.png to start2.png, the three countdown images.
            for (int i = 0; i < this.startImages.length; i++) {
                this.startImages[i] = Image.createImage(new StringBuffer().append("/start").append(i).append(".png").toString());
            }
            this.bgImage = Image.createImage("/bg.png");
            this.startImage = Image.createImage("/start.png");
            this.arrowImage = Image.createImage("/arl.png");
            Image.createImage("/bg.png");
            this.panelImage = Image.createImage("/panel2.png");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error in image loading").append(e).toString());
        }
    }

    /**
     * State 2220 calls this and then loadImages at once. State 220 leaves the race images null
     * during betting, where only lazily loaded images are drawn.
     */
    private void unloadImages() {
        try {
            this.bgImage = null;
            this.scoreBgImage = null;
            this.startImage = null;
            this.arrowImage = null;
            this.horseImages = null;
            this.panelImage = null;
            this.startImages = null;
            this.arrowUpImage = null;
            this.arrowDownImage = null;
            // References are dropped so the images can be collected. scoreBgImage, arrowUpImage and
            // arrowDownImage are reloaded lazily the next time they are drawn.
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error in image loading").append(e).toString());
        }
    }

    /**
     * Unpauses only if hideNotify set the pause, so a pause chosen with # stays in force when the
     * app returns.
     */
    public final void showNotify() {
        if (this.wasHidden) {
            this.game.raceCanvas.paused = false;
            this.wasHidden = false;
        }
    }

    /**
     * Works on game.raceCanvas rather than this, and only when it is not already paused.
     */
    public final void hideNotify() {
        if (this.game == null) {
            return;
        }
        if (this.game.raceCanvas != null && !this.game.raceCanvas.paused) {
            this.wasHidden = true;
            this.game.raceCanvas.paused = true;
        }
    }

    /**
     * Each call both draws and advances one step of the current state. The pause strip and the
     * menu are drawn instead of the game and return early, so nothing advances while either is up.
     */
    public final void paint(Graphics g) {
        if (this.paused || this.menuOpen) {
            if (this.paused) {
                g.setColor(0, 0, 0);
                g.fillRect(0, this.screenHeight / 2 - 15, this.screenWidth, 30);
                this.game.fontBlack.drawText(g, "PAUSED", this.screenWidth / 2, this.screenHeight / 2 - 15 + 8, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0, 0, 0);
                g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
                this.game.fontBlack.drawText(g, "Continue(#)", this.screenWidth - 2, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (this.menuOpen) {
                g.setColor(120, 120, 120);
                // The menu box is five rows of 18 pixels (90 pixels) anchored at the bottom left,
                // and the highlighted row is drawn with the red font.
                g.fillRect(0, this.screenHeight - this.menuItems.length * 18, 100, this.menuItems.length * 18);
                g.setColor(255, 255, 255);
                g.drawRect(0, this.screenHeight - this.menuItems.length * 18, 100, this.menuItems.length * 18);
                for (int i = 0; i < this.menuItems.length; i++) {
                    if (i != this.menuIndex) {
                        this.game.fontBlack.drawText(g, this.menuItems[i], 5, this.screenHeight - this.menuItems.length * 18 + i * 18 + 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.game.fontRed.drawText(g, this.menuItems[i], 5, this.screenHeight - this.menuItems.length * 18 + i * 18 + 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            return;
        }
        // frameTimer wraps at 1000, and tickTask.count rises on every tenth painted frame.
        if (this.frameTimer < 1000) {
            this.frameTimer++;
        } else {
            this.frameTimer = 0;
        }
        if (this.frameTimer % 10 == 0) {
            this.game.tickTask.count++;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        // 0 is the race, 22/220 reset the betting table, 222 is the betting screen, 2220 loads the race
        switch (this.state) {
        case 0:
            g.setColor(102, 204, 255);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Tiles the background three times from (scrollX*2) % width. Java's remainder keeps
            // the sign of scrollX, so the first tile starts at or left of 0: width 240 and scrollX
            // -130 give -260 % 240 = -20, so tiles start at -20, 220 and 460.
            for (int i = 0; i < 3; i++) {
                g.drawImage(this.bgImage, (this.scrollX << 1) % this.bgImage.getWidth() + i * this.bgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }
            switch (this.phase) {
            // A -1 phase left by resetRace becomes the countdown on the next frame, just as key 5
            // would make it.
            case -1:
                this.phase = 0;
                break;
            case 0:
                // Each lane gets a gate image 5 pixels above and 5 below the horse: entry 0 while
                // the countdown runs, entry 1 afterwards.
                for (int i = 0; i < this.speedRange.length; i++) {
                    if (this.countdownIndex < this.startImages.length) {
                        g.drawImage(this.buttonImages[0], 0, this.horseY[i] - 5, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawImage(this.buttonImages[1], 0, this.horseY[i] - 5, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    g.drawImage(this.horseImages[i][0], this.horseX[i], this.horseY[i] + this.horseYOffset[i], Graphics.BOTTOM | Graphics.HCENTER);
                    if (this.countdownIndex < this.startImages.length) {
                        g.drawImage(this.buttonImages[0], 0, this.horseY[i] + 5, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawImage(this.buttonImages[1], 0, this.horseY[i] + 5, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                // nextInt() % 3 lies in -2..2, so Math.abs gives a direction of 0, 1 or 2 every
                // countdown frame.
                for (int i = 0; i < this.moveDir.length; i++) {
                    this.moveDir[i] = Math.abs(this.random.nextInt() % 3);
                }
                for (int i = 0; i < this.horseYOffset.length; i++) {
                    switch (this.moveDir[i]) {
                    case 1:
                        if (this.horseYOffset[i] < 3) {
                            this.horseYOffset[i]++;
                        }
                        break;
                    case 2:
                        if (this.horseYOffset[i] > -3) {
                            this.horseYOffset[i]--;
                        }
                    }
                }
                if (this.tick < 10000) {
                    this.tick++;
                } else {
                    this.tick = 0;
                }
                if (this.countdownIndex < this.startImages.length) {
                    g.drawImage(this.startImages[this.countdownIndex], this.screenWidth, this.screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                }
                // Checked before the increment below. The index reaches 3 at tick 45 (the
                // increments come at ticks 15, 30 and 45), and the next frame starts running with
                // no start image drawn.
                if (this.countdownIndex >= 3) {
                    pickPoses();
                    this.phase = 1;
                    this.tick = 0;
                }
                if (this.tick % 15 == 0 && this.countdownIndex < 3) {
                    this.countdownIndex++;
                }
                // A horse carrying a stake gets an arrow just right of its sprite.
                for (int i = 0; i < this.speedRange.length; i++) {
                    if (this.betAmounts[i] > 0) {
                        g.drawImage(this.arrowImage, this.horseX[i] + this.horseImages[0][0].getWidth() + 5, this.horseY[i] + this.horseYOffset[i], Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                this.scrollY--;
                break;
            case 1:
                switch (this.subState) {
                case 0:
                    advanceRace(g);
                    for (int i = 0; i < this.horseX.length; i++) {
                        // a horse reaching the finish area ends the running phase
                        Image horse = this.horseImages[0][0];
                        int x = this.horseX[i];
                        int y = this.horseY[i] + this.horseYOffset[i];
                        // finishX falls with scrollX by 8 per frame. From scrollX 0, it takes
                        // about 313 frames (2500 / 8) before finishX is back at screenWidth/4 plus
                        // the start image width. hit is recomputed per lane, but subState stays 1
                        // once any lane hits.
                        int finishX = this.trackLength + this.scrollX + this.screenWidth / 4 + this.startImage.getWidth();
                        this.hit = x + horse.getWidth() >= finishX && x <= finishX + this.game.screenWidth && this.game.screenHeight >= y && y + horse.getHeight() >= 0;
                        if (this.hit) {
                            this.subState = 1;
                        }
                    }
                    break;
                // Lasts a single frame: it snapshots every horseX into prevX, advances the
                // animation once and hands over to sorting.
                case 1:
                    for (int i = 0; i < this.order.length; i++) {
                        g.drawImage(this.horseImages[i][this.frameIndex[i]], this.horseX[i], this.horseY[i] + this.horseYOffset[i], Graphics.BOTTOM | Graphics.HCENTER);
                        this.prevX[i] = this.horseX[i];
                        if (i == this.order.length - 1) {
                            this.subState = 2;
                        }
                        this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseImages[i].length;
                    }
                    break;
                case 2:
                    // Horses are redrawn on frame 0 each frame while sortOrder makes one pass per
                    // frame.
                    for (int i = 0; i < this.order.length; i++) {
                        g.drawImage(this.horseImages[i][0], this.horseX[i], this.horseY[i] + this.horseYOffset[i], Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    sortOrder();
                }
                // Marker i sits at trackLength*(i+1)/5, one every 500 pixels, and moves at twice
                // scrollX's rate. With screenWidth 240 and scrollX 0, marker 0 is at 500 - 120 =
                // 380.
                for (int i = 0; i < this.countImages.length; i++) {
                    g.drawImage(this.countImages[i], this.trackLength * (i + 1) / 5 + (this.scrollX << 1) - this.screenWidth / 2, 176, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 2:
                // The photo finish draws the positions captured in prevX; key 5 moves on to the
                // ranking.
                drawPhotoFinish(g);
                g.setColor(0, 0, 0);
                g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
                this.game.fontBlack.drawText(g, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                this.tick = 0;
                break;
            case 3:
                // Both images load only when null. The phase 3 key handler swaps popupImage for
                // popup2.png, and the phase 4 handler clears it so the next ranking reloads
                // popup.png.
                if (this.menuBgImage == null) {
                    try {
                        this.menuBgImage = Image.createImage("/menubg.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (this.popupImage == null) {
                    try {
                        this.popupImage = Image.createImage("/popup.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                g.drawImage(this.menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.popupImage, this.game.screenWidth / 2, this.screenHeight - 15, Graphics.BOTTOM | Graphics.HCENTER);
                g.setFont(this.game.defaultFont);
                this.game.fontBlue.drawText(g, "RANKING", this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 3 - 15, Graphics.TOP | Graphics.HCENTER);
                // One 21-pixel row per place, naming order[i]. An arrow marks places held by
                // horses the player staked on.
                for (int i = 0; i < this.order.length; i++) {
                    this.game.fontBlack.drawText(g, new StringBuffer().append(" ").append(i + 1).append(":  ").append(this.horseNames[this.order[i]]).toString(), this.game.screenWidth / 2 - this.popupImage.getWidth() / 2, this.game.screenHeight - this.popupImage.getHeight() + 25 + i * 21 + 4 - 15, Graphics.TOP | Graphics.LEFT);
                    if (this.betAmounts[this.order[i]] > 0) {
                        g.drawImage(this.arrowImage, (this.screenWidth + this.popupImage.getWidth()) / 2 - 5, this.game.screenHeight - this.popupImage.getHeight() + 25 + i * 21 + 4 - 15, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, this.screenHeight - 15, this.screenWidth, 15);
                this.game.fontBlack.drawText(g, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 4:
                if (this.menuBgImage == null) {
                    try {
                        this.menuBgImage = Image.createImage("/menubg.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (this.popupImage == null) {
                    try {
                        this.popupImage = Image.createImage("/popup2.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                g.drawImage(this.menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.popupImage, this.screenWidth / 2, this.screenHeight - 15, Graphics.BOTTOM | Graphics.HCENTER);
                g.setFont(this.game.defaultFont);
                this.game.fontBlue.drawText(g, "RESULT", this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 2 - 15, Graphics.TOP | Graphics.HCENTER);
                // Horse numbers are shown from 1. The return is returns of the winner, which stays
                // 0 unless a stake on that horse was affirmed.
                this.game.fontBlack.drawText(g, new StringBuffer().append("Winner is No").append(this.order[0] + 1).toString(), this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 20 - 15, Graphics.TOP | Graphics.HCENTER);
                this.game.fontBlack.drawText(g, new StringBuffer().append("Name: ").append(this.horseNames[this.order[0]]).toString(), this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 20 + 17 - 15, Graphics.TOP | Graphics.HCENTER);
                this.game.fontBlack.drawText(g, new StringBuffer().append("Your stake: ").append(this.totalStake).toString(), this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 20 + 34 - 15, Graphics.TOP | Graphics.HCENTER);
                this.game.fontBlack.drawText(g, new StringBuffer().append("Your Return: ").append(this.returns[this.order[0]]).toString(), this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 20 + 51 - 15, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0, 0, 0);
                g.fillRect(0, this.screenHeight - 15, this.screenWidth, 15);
                this.game.fontBlack.drawText(g, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            // blinkIndex cycles 0..4, stepping on even tick values during countdown and running.
            if (this.phase <= 1 && this.tick % 2 == 0) {
                if (this.blinkIndex < 4) {
                    this.blinkIndex++;
                } else {
                    this.blinkIndex = 0;
                }
            }
            // The progress map is drawn for phases -1, 0 and 1 only, and the result screens skip
            // it.
            if (this.phase != 2 && this.phase != 3 && this.phase != 4) {
                g.drawImage(this.panelImage, 0, this.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0, 0, 0);
                int i = this.screenHeight - this.panelImage.getHeight() / 2 - 25;
                for (int k = 0; k < 7; k++) {
                    g.drawLine(this.screenWidth / 2 - 80, i + k * 30 / 6, this.screenWidth / 2 + 80, i + k * 30 / 6);
                }
                for (int k = 0; k < 11; k++) {
                    g.drawLine(this.screenWidth / 2 - 80 + k * 160 / 10, i, this.screenWidth / 2 - 80 + k * 160 / 10, i + 30);
                }
                for (int k = 0; k < this.lanePalette.length; k++) {
                    g.setColor(this.lanePalette[k][0], this.lanePalette[k][1], this.lanePalette[k][2]);
                    // Each horse is a 5x5 square. -scrollX*160/trackLength shifts the squares
                    // right as the camera scrolls: scrollX -1250 adds 80 pixels.
                    g.fillRect(this.screenWidth / 2 - 80 - this.scrollX * 160 / this.trackLength + this.markerX[k] - 5, i + k * 30 / 6, 5, 5);
                }
                if (!this.paused) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
                    this.game.fontBlack.drawText(g, "Menu(*)", 2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    this.game.fontBlack.drawText(g, "Pause(#)", this.screenWidth - 2, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                return;
            }
            return;
        case 22:
            // Only the loading text is drawn here. The reset runs in state 220 on the next paint,
            // so the message shows before that work starts.
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(255, 255, 255);
            g.drawString("LOADING...", this.game.screenWidth / 2, this.game.screenHeight - 18, Graphics.TOP | Graphics.HCENTER);
            this.state = 220;
            break;
        case 220:
            unloadImages();
            // Clears every per-horse value except animation frames and history counts, and puts
            // order back to identity.
            for (int i = 0; i < this.betAmounts.length; i++) {
                this.betAmounts[i] = 0;
                this.returns[i] = 0;
                this.speedRange[i] = 0;
                this.speedWeight[i] = 0;
                this.horseX[i] = 0;
                this.moveDir[i] = 0;
                this.horseYOffset[i] = 0;
                this.prevX[i] = 0;
                this.markerX[i] = 0;
                this.pose[i] = 0;
                this.roll[i] = 0;
                this.rollDir[i] = 0;
                this.prevPose[i] = 0;
                this.order[i] = i;
            }
            // Arms the banner to slide up from the bottom edge on the bet screen.
            this.scrollState = 1;
            this.bannerY = this.screenHeight;
            this.bannerTimer = 0;
            this.bannerDone = false;
            resetRace();
            // Each roll sets both range and weight for its horse. Horse 4's weight is set here
            // rather than inside rollShortOdds or rollLongOdds: 4 with the short list, 5 with the
            // long list.
            rollOdds0();
            rollOdds1();
            rollOdds2();
            rollOdds3();
            this.oddsSetPick = Math.abs(this.random.nextInt() % 2);
            switch (this.oddsSetPick) {
            case 0:
                this.speedWeight[4] = 4;
                rollShortOdds();
                break;
            case 1:
                this.speedWeight[4] = 5;
                rollLongOdds();
            }
            // Horse 5 always ends up with the same pair as another horse. Cases 0 to 3 reroll that
            // horse first; case 3 takes horse 1's weight, which rollOdds1 always sets to 2, the
            // same as horse 3's weight. Cases 4 and 5 reroll horse 4 with either list and override
            // the earlier pick.
            this.copiedHorsePick = Math.abs(this.random.nextInt() % 6);
            switch (this.copiedHorsePick) {
            case 0:
                rollOdds0();
                this.speedRange[5] = this.speedRange[0];
                this.speedWeight[5] = 1;
                break;
            case 1:
                rollOdds1();
                this.speedRange[5] = this.speedRange[1];
                this.speedWeight[5] = 2;
                break;
            case 2:
                rollOdds2();
                this.speedRange[5] = this.speedRange[2];
                this.speedWeight[5] = 1;
                break;
            case 3:
                rollOdds3();
                this.speedRange[5] = this.speedRange[3];
                this.speedWeight[5] = this.speedWeight[1];
                break;
            case 4:
                this.speedWeight[4] = 4;
                rollShortOdds();
                this.speedWeight[5] = 4;
                this.speedRange[5] = this.speedRange[4];
                break;
            case 5:
                this.speedWeight[4] = 5;
                rollLongOdds();
                this.speedWeight[5] = 5;
                this.speedRange[5] = this.speedRange[4];
            }
            // Each label is "range/weight", for example "7/2" when speedRange is 7 and speedWeight
            // is 2.
            this.oddsText0 = new StringBuffer().append(this.speedRange[0]).append("/").append(this.speedWeight[0]).toString();
            this.oddsText1 = new StringBuffer().append(this.speedRange[1]).append("/").append(this.speedWeight[1]).toString();
            this.oddsText2 = new StringBuffer().append(this.speedRange[2]).append("/").append(this.speedWeight[2]).toString();
            this.oddsText3 = new StringBuffer().append(this.speedRange[3]).append("/").append(this.speedWeight[3]).toString();
            this.oddsText4 = new StringBuffer().append(this.speedRange[4]).append("/").append(this.speedWeight[4]).toString();
            this.oddsText5 = new StringBuffer().append(this.speedRange[5]).append("/").append(this.speedWeight[5]).toString();
            this.oddsLabels[0] = this.oddsText0;
            this.oddsLabels[1] = this.oddsText1;
            this.oddsLabels[2] = this.oddsText2;
            this.oddsLabels[3] = this.oddsText3;
            this.oddsLabels[4] = this.oddsText4;
            this.oddsLabels[5] = this.oddsText5;
            // A saved balance above 10 carries over. Anything at or below 10, including the 0
            // written by New Game, restarts both values at 500.
            if (this.game.gameCanvas.lastScore > 10) {
                if (this.balance != this.game.gameCanvas.lastScore) {
                    this.balance = this.game.gameCanvas.lastScore;
                }
            } else {
                this.game.gameCanvas.lastScore = 500;
                this.balance = 500;
                this.readyFlag = 0;
            }
            this.readyFlag = 1;
            this.state = 222;
            break;
        case 222:
            // Reloaded lazily because unloadImages clears it on the way into state 220.
            if (this.scoreBgImage == null) {
                try {
                    this.scoreBgImage = Image.createImage("/sc_bg.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            g.drawImage(this.scoreBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawBetTable(g);
            g.setColor(0, 0, 0);
            g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
            this.game.fontBlack.drawText(g, "Save(*)", 2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            this.game.fontBlack.drawText(g, "Bet(#)", this.screenWidth - 2, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            // Each popup sets messageLines and msgLineCount before drawMessage reads them. The box
            // is two thirds of the screen wide, starting at one sixth, and lines*18 + 18 pixels
            // tall.
            if (this.insufficientBet > 0) {
                this.msgLineCount = 6;
                this.msgY = 45;
                // Five lines in a six-line box fit without scrolling, and drawMessage pushes them
                // down (6-5)*10 = 10 pixels.
                this.messageLines = new String[]{"Insufficient bet ", "amount. Your bet ", "must be greater", "than the minimum ", "bet amount of 10"};
                g.setColor(0, 0, 0);
                g.fillRect(this.screenWidth / 6 - 2, this.msgY - 2, (this.screenWidth << 1) / 3 + 4, this.msgLineCount * 18 + 18 + 4);
                g.setColor(92, 92, 92);
                g.fillRect(this.screenWidth / 6, this.msgY, (this.screenWidth << 1) / 3, this.msgLineCount * 18 + 18);
                this.game.fontBlack.drawText(g, "MINIMUM BET LIMIT", this.screenWidth / 2, this.msgY - 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(253, 253, 251);
                g.fillRect(this.screenWidth / 6, this.msgY + 18, (this.screenWidth << 1) / 3, this.msgLineCount * 18);
                drawMessage(g, this.msgY + 18);
            }
            if (this.unaffirmed > 0) {
                this.msgLineCount = 6;
                this.msgY = 45;
                this.messageLines = new String[]{"Please affirm", "your bet first."};
                g.setColor(0, 0, 0);
                g.fillRect(this.screenWidth / 6 - 2, this.msgY - 2, (this.screenWidth << 1) / 3 + 4, this.msgLineCount * 18 + 18 + 4);
                g.setColor(92, 92, 92);
                g.fillRect(this.screenWidth / 6, this.msgY, (this.screenWidth << 1) / 3, this.msgLineCount * 18 + 18);
                this.game.fontBlack.drawText(g, "AFFIRM YOUR BET", this.screenWidth / 2, this.msgY - 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(253, 253, 251);
                g.fillRect(this.screenWidth / 6, this.msgY + 18, (this.screenWidth << 1) / 3, this.msgLineCount * 18);
                drawMessage(g, this.msgY + 18);
            }
            // With msgLineCount 5, the six-line histories of horses 0 and 5 scroll in drawMessage,
            // and the five-line ones are drawn still.
            if (this.showInfo > 0) {
                this.msgLineCount = 5;
                this.msgY = 45;
                g.setColor(0, 0, 0);
                g.fillRect(10, 13, this.screenWidth - 20, 287);
                g.setColor(69, 44, 13);
                g.fillRect(12, 15, this.screenWidth - 24, 285);
                g.setColor(253, 253, 251);
                g.fillRect(12, 39, this.screenWidth - 24, 261);
                g.setColor(255, 255, 255);
                g.setColor(255, 255, 255);
                this.game.fontBlack.drawText(g, this.horseNames[this.selected], this.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
                g.setFont(this.game.defaultFont);
                g.setColor(0, 0, 0);
                this.game.fontBlack.drawText(g, new StringBuffer().append("Aircraft: ").append(this.horseNames[this.selected]).toString(), 15, this.msgY - 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 0, 0);
                switch (this.selected) {
                case 0:
                    this.messageLines = new String[]{"This 4yr old filly has ", "been a past winner ", "of the Kings Cup sired ", "by famous Karibo.", "Showing good form ", "recently."};
                    break;
                case 1:
                    this.messageLines = new String[]{"Getting past its prime,", "Galaxy performs well ", "over longer distances. ", "However, known for ", "surprises when in form"};
                    break;
                case 2:
                    this.messageLines = new String[]{"A young upcoming star", "from the stables of", "Ascot Breeders is ridden", "by the dependable", "Stuart Smith"};
                    break;
                case 3:
                    this.messageLines = new String[]{"A steady performer,", "well suited to wet track", "conditions being ridden", "by the highly experienced", "James Appleton"};
                    break;
                case 4:
                    this.messageLines = new String[]{"Winner of 3 major", "races already this year,", "Safari is always", "a hot favorite", "but prone to injury"};
                    break;
                case 5:
                    this.messageLines = new String[]{"This horse is teamed ", "with a new jockey and ", "it is hard to see sparks ", "flying here. Statistics ", "suggest that this horse ", "is going out of form."};
                    break;
                }
                drawMessage(g, 60);
                g.setColor(0, 0, 0);
                // The stats block sits msgLineCount*16 pixels lower, so with 5 lines the box top
                // is at 78 + 80 = 158.
                g.fillRect(this.game.screenWidth / 2 - 80, 78 + (this.msgLineCount << 4), 160, 47);
                g.setColor(92, 92, 92);
                g.fillRect(this.game.screenWidth / 2 - 78, 95 + (this.msgLineCount << 4), 156, 14);
                g.setColor(255, 255, 255);
                g.drawLine(this.game.screenWidth / 2 - 78, 94 + (this.msgLineCount << 4), this.game.screenWidth / 2 + 78, 94 + (this.msgLineCount << 4));
                g.drawLine(this.game.screenWidth / 2 - 78, 109 + (this.msgLineCount << 4), this.game.screenWidth / 2 + 78, 109 + (this.msgLineCount << 4));
                this.game.fontBlack.drawText(g, new StringBuffer().append("No of Wins : ").append(this.winCounts[this.selected]).toString(), this.game.screenWidth / 2 - 75, 78 + (this.msgLineCount << 4), Graphics.TOP | Graphics.LEFT);
                this.game.fontBlack.drawText(g, new StringBuffer().append("No of Seconds : ").append(this.secondCounts[this.selected]).toString(), this.game.screenWidth / 2 - 75, 93 + (this.msgLineCount << 4), Graphics.TOP | Graphics.LEFT);
                this.game.fontBlack.drawText(g, new StringBuffer().append("No of Races : ").append(this.raceCount).toString(), this.game.screenWidth / 2 - 75, 109 + (this.msgLineCount << 4), Graphics.TOP | Graphics.LEFT);
                this.game.fontRed.drawText(g, "Press 0 to close", this.game.screenWidth / 2, 130 + (this.msgLineCount << 4), Graphics.TOP | Graphics.HCENTER);
            }
            // bannerY falls 2 pixels per frame from screenHeight to screenHeight-60, holds while
            // bannerTimer counts to 16, then climbs back 2 per frame. The even 60-pixel span makes
            // the == screenHeight test land exactly.
            if (this.bannerActive > 0) {
                if (this.scrollState == 1) {
                    if (this.bannerY > this.screenHeight - 60) {
                        this.bannerY -= 2;
                    } else {
                        if (this.bannerTimer <= 15) {
                            this.bannerTimer++;
                        }
                        if (this.bannerTimer == 16) {
                            this.scrollState = 0;
                            this.bannerDone = true;
                        }
                    }
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, this.bannerY, this.game.screenWidth, 66);
                g.setColor(255, 255, 255);
                this.game.fontBlack.drawText(g, this.bannerLine1, this.game.screenWidth / 2, 1 + this.bannerY, Graphics.TOP | Graphics.HCENTER);
                this.game.fontBlack.drawText(g, this.bannerLine2, this.game.screenWidth / 2, 23 + this.bannerY, Graphics.TOP | Graphics.HCENTER);
                if (this.scrollState == 0 && this.bannerDone) {
                    this.bannerTimer = 0;
                    if (this.bannerY < this.screenHeight) {
                        this.bannerY += 2;
                        g.setColor(0, 0, 0);
                        g.fillRect(0, this.bannerY, this.game.screenWidth, 60);
                        g.setColor(255, 255, 255);
                        this.game.fontBlack.drawText(g, this.bannerLine1, this.game.screenWidth / 2, 1 + this.bannerY, Graphics.TOP | Graphics.HCENTER);
                        this.game.fontBlack.drawText(g, this.bannerLine2, this.game.screenWidth / 2, 23 + this.bannerY, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.bannerY == this.screenHeight) {
                        this.bannerDone = false;
                        this.bannerActive = 0;
                        this.scrollState = 1;
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        case 2220:
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(255, 255, 255);
            g.drawString("LOADING...", this.game.screenWidth / 2, this.game.screenHeight - 18, Graphics.TOP | Graphics.HCENTER);
            unloadImages();
            // Gives each horse a random starting frame 0..5. Math.abs of nextInt() % 1000 is
            // 0..999, which % 6 reduces to 0..5.
            frameIndex = new int[6];
            for (int i = 0; i < frameIndex.length; i++) {
                frameIndex[i] = Math.abs(random.nextInt() % 1000) % frameIndex.length;
                System.out.println(new StringBuffer().append("hstart[").append(i).append("]=").append(frameIndex[i]).toString());
            }
            // Images are reloaded before resetRace, and state 0 is set last, so the first race
            // frame finds them in place.
            loadImages();
            resetRace();
            state = 0;
            return;
        }
    }

    /**
     * Draws the balance tab and a six-row table starting at screenHeight/4. Row i's top is startY
     * + 20 + 20i, with columns at x 20, 105, 175 and 245 for name, odds, stake and return.
     */
    private void drawBetTable(Graphics graphics) {
        int startY = this.screenHeight / 4;

        graphics.setColor(100, 100, 100);
        graphics.fillRoundRect(0, startY - 22, this.screenWidth * 3 / 4, 25, 10, 10);
        game.fontRed.drawText(graphics, new StringBuffer().append("Balance: $").append(balance).toString(), 14, startY + 3 - 22, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(0);
        graphics.fillRect(0, startY - 2, this.screenWidth, 142);

        graphics.setColor(lanePalette[0][0], lanePalette[0][1], lanePalette[0][2]);
        graphics.fillRect(2, startY + 20, 18, 20);
        graphics.setColor(lanePalette[1][0], lanePalette[1][1], lanePalette[1][2]);
        graphics.fillRect(2, startY + 40, 18, 20);
        graphics.setColor(lanePalette[2][0], lanePalette[2][1], lanePalette[2][2]);
        graphics.fillRect(2, startY + 60, 18, 20);
        graphics.setColor(lanePalette[3][0], lanePalette[3][1], lanePalette[3][2]);
        graphics.fillRect(2, startY + 80, 18, 20);
        graphics.setColor(lanePalette[4][0], lanePalette[4][1], lanePalette[4][2]);
        graphics.fillRect(2, startY + 100, 18, 20);
        graphics.setColor(lanePalette[5][0], lanePalette[5][1], lanePalette[5][2]);
        graphics.fillRect(2, startY + 120, 18, 20);

        graphics.setColor(0xFF, 0x04, 0x02);
        graphics.fillRect(20, startY, this.screenWidth - 20 - 2, 20);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(20, startY + 20, this.screenWidth - 20 - 2, 120);

        game.fontBlack.drawText(graphics, "Name", 35, startY + 1, Graphics.TOP | Graphics.LEFT);
        game.fontBlack.drawText(graphics, "Odds", 110, startY + 1, Graphics.TOP | Graphics.LEFT);
        game.fontBlack.drawText(graphics, "Stake", 180, startY + 1, Graphics.TOP | Graphics.LEFT);
        game.fontBlack.drawText(graphics, "Return", 250, startY + 1, Graphics.TOP | Graphics.LEFT);

        // Selection mode only highlights the row. Bet mode also tints the stake cell and shows the
        // down arrow when the stake is above 0 and the up arrow when the balance is at least 10,
        // the same tests the keys use.
        if (!betMode) {
            for (int i = 0; i < horseNames.length; i++) {
                if (i == selected) {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(21, startY + 20 + i * 20 + 1, this.screenWidth - 20 - 3, 19);
                    graphics.setColor(0, 0, 0);
                    // The clip keeps a name inside its 85-pixel column so it cannot run into the
                    // Odds column, and it is reset to full screen right after.
                    graphics.setClip(20, startY + 20 + i * 20, 85, 20);
                    game.fontRed.drawText(graphics, horseNames[i], 25, startY + 1 + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    graphics.setColor(0, 0, 0);
                    game.fontRed.drawText(graphics, new StringBuffer().append(betAmounts[i]).toString(), 180, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(returns[i]).toString(), 250, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(oddsLabels[i]).toString(), 110, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.setClip(20, startY + 20 + i * 20, 85, 20);
                    game.fontRed.drawText(graphics, horseNames[i], 25, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    game.fontRed.drawText(graphics, new StringBuffer().append(betAmounts[i]).toString(), 180, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(returns[i]).toString(), 250, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(oddsLabels[i]).toString(), 110, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            for (int i = 0; i < horseNames.length; i++) {
                if (i == selected) {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(21, startY + 20 + i * 20 + 1, this.screenWidth - 20 - 3, 19);
                    graphics.setColor(223, 210, 194);
                    graphics.fillRect(175, startY + 20 + i * 20 + 1, 70, 19);
                    if (betAmounts[i] > 0) {
                        // Both arrows load on first use because unloadImages clears them.
                        if (arrowDownImage == null) {
                            try {
                                arrowDownImage = Image.createImage("/ard.png");
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                        graphics.drawImage(arrowDownImage, 222, startY + 20 + i * 20 + 12, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (balance >= 10) {
                        if (arrowUpImage == null) {
                            try {
                                arrowUpImage = Image.createImage("/aru.png");
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                        graphics.drawImage(arrowUpImage, 222, startY + 20 + i * 20 + 8, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.setColor(0, 0, 0);
                    graphics.setClip(20, startY + 20 + i * 20, 85, 20);
                    game.fontRed.drawText(graphics, horseNames[i], 25, startY + 1 + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    game.fontRed.drawText(graphics, new StringBuffer().append(betAmounts[i]).toString(), 180, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(returns[i]).toString(), 250, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(oddsLabels[i]).toString(), 110, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(20, startY + 20 + i * 20, 85, 20);
                    game.fontRed.drawText(graphics, horseNames[i], 25, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    game.fontRed.drawText(graphics, new StringBuffer().append(betAmounts[i]).toString(), 180, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(returns[i]).toString(), 250, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    game.fontRed.drawText(graphics, new StringBuffer().append(oddsLabels[i]).toString(), 110, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        graphics.setColor(0);
        graphics.drawLine(20, startY + 20, 20, startY + 140);
        graphics.drawLine(105, startY + 20, 105, startY + 140);
        graphics.drawLine(175, startY + 20, 175, startY + 140);
        graphics.drawLine(245, startY + 20, 245, startY + 140);
        // Row separators every 20 pixels, plus the numbers 1 to 6 in the swatch column.
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(0, startY + 20 * (i + 1), this.screenWidth, startY + 20 * (i + 1));
            game.fontBlack.drawText(graphics, new StringBuffer().append(i + 1).toString(), 4, startY + 20 + i * 20, Graphics.TOP | Graphics.LEFT);
        }

        game.fontBlue.drawText(graphics, "Total Stake:", 3, startY + 145, Graphics.TOP | Graphics.LEFT);
        game.fontBlue.drawText(graphics, "Max Return:", this.screenWidth / 2, startY + 145, Graphics.TOP | Graphics.LEFT);
        game.fontBlack.drawText(graphics, new StringBuffer().append("$").append(totalStake).toString(), 103, startY + 145, Graphics.TOP | Graphics.LEFT);
        game.fontBlack.drawText(graphics, new StringBuffer().append("$").append(maxReturn).toString(), this.screenWidth / 2 + 100, startY + 145, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keys are grouped into actions. Each action checks paused and menuOpen first and then state,
     * so one key means different things per screen. Most branches only change fields and leave the
     * drawing to the next paint.
     */
    public final void keyPressed(int keyCode) {
        // Each group pairs a number-pad key with upper- and lower-case letter codes and negative
        // key codes. This lets one action answer to several keyboards.
        switch (keyCode) {
        case -21:
        case -6:
        case 21:
        case Canvas.KEY_STAR:
        case 85:
        case 117:
            // In phases 0 and 1 this opens the menu at its first entry. On the bet screen it hands
            // the display to gameCanvas, unless the insufficient-bet popup is showing.
            if (!this.paused && !this.menuOpen) {
                switch (this.state) {
                case 0:
                    if (this.phase == 0 || this.phase == 1) {
                        this.menuIndex = 0;
                        this.menuOpen = !this.menuOpen;
                        repaint();
                    }
                    break;
                case 222:
                    if (this.readyFlag == 1 && this.insufficientBet == 0) {
                        GameMID.state = 18;
                        this.game.display.setCurrent(this.game.gameCanvas);
                        break;
                    }
                    break;
                }
            } else if (this.menuOpen) {
                switch (this.menuIndex) {
                case 0:
                    this.menuOpen = false;
                    repaint();
                    break;
                case 1:
                    GameMID.state = 17;
                    this.game.display.setCurrent(this.game.gameCanvas);
                    this.menuOpen = false;
                    break;
                case 2:
                    // The label text is the stored sound state. Switching the label to "Sound Off"
                    // sets soundState 1, back to "Sound On" sets 0, and gameCanvas's label is kept
                    // in step.
                    if (this.menuItems[2].equals("Sound On")) {
                        this.menuItems[2] = "Sound Off";
                        this.game.gameCanvas.menuItems[2] = "Sound Off";
                        this.game.soundState = 1;
                    } else if (this.menuItems[2].equals("Sound Off")) {
                        this.menuItems[2] = "Sound On";
                        this.game.gameCanvas.menuItems[2] = "Sound On";
                        this.game.soundState = 0;
                    }
                    break;
                case 3:
                    GameMID.state = 15;
                    this.game.display.setCurrent(this.game.gameCanvas);
                    break;
                case 4:
                    this.game.destroyApp(false);
                    this.game.notifyDestroyed();
                    break;
                }
            }
            break;
        case -22:
        case -7:
        case 22:
        case Canvas.KEY_POUND:
        case 74:
        case 106:
            // Toggles pause only in phases 0 and 1. In other phases it just repaints.
            switch (this.state) {
            case 0:
                if (this.phase == 0 || this.phase == 1) {
                    this.paused = !this.paused;
                }
                repaint();
                break;
            case 222:
                if (this.readyFlag == 1) {
                    // Starting a race stores the balance with the stakes already taken off as
                    // lastScore, saves it and goes to state 2220. Without an affirmed stake it
                    // toggles the insufficient popup instead.
                    if (!this.betMode && this.totalStake > 0) {
                        this.game.gameCanvas.lastScore = this.game.raceCanvas.balance;
                        this.game.gameData.saveScores();
                        this.state = 2220;
                    } else if (!this.betMode && this.totalStake == 0) {
                        if (this.insufficientBet == 1) {
                            this.insufficientBet = 0;
                        } else {
                            this.insufficientBet = 1;
                        }
                    }
                    // In bet mode # only toggles the reminder to affirm first, so the stake on
                    // screen is not yet in totalStake.
                    if (this.betMode) {
                        if (this.unaffirmed == 1) {
                            this.unaffirmed = 0;
                        } else {
                            this.unaffirmed = 1;
                        }
                    }
                    if (this.showInfo == 1) {
                        this.showInfo = 0;
                    }
                }
                break;
            }
            break;
        case -4:
        case Canvas.KEY_NUM6:
        case 72:
        case 104:
            if (!this.paused && !this.menuOpen) {
                switch (this.state) {
                }
            }
            break;
        case 98:
        case 66:
        case Canvas.KEY_NUM8:
        case -2:
            // Outside bet mode, down moves the selection and wraps from 5 to 0. In bet mode it
            // moves 10 from the selected stake back to the balance, never below a stake of 0.
            if (!this.paused && !this.menuOpen) {
                switch (this.state) {
                case 222:
                    // Any open popup blocks this key, and key 5 or # must close it first.
                    if (this.readyFlag == 1 && this.insufficientBet == 0 && this.unaffirmed == 0 && this.showInfo == 0) {
                        for (int i = 0; i < this.betFlags.length; i++) {
                            this.betFlags[i] = 0;
                        }
                        if (!this.betMode) {
                            this.selected = this.selected >= this.horseNames.length - 1 ? 0 : this.selected + 1;
                        } else if (this.betMode && this.betAmounts[this.selected] > 0) {
                            this.balance += 10;
                            this.betAmounts[this.selected] = this.betAmounts[this.selected] - 10;
                        }
                    }
                    break;
                }
            } else if (this.menuOpen) {
                this.menuIndex = this.menuIndex >= this.menuItems.length - 1 ? 0 : this.menuIndex + 1;
            }
            break;
        case 112:
        case 84:
        case Canvas.KEY_NUM2:
        case -1:
            // Outside bet mode, up wraps from 0 to 5 (0 + 5). In bet mode it moves 10 from balance
            // to stake while the balance is at least 10: from 25, two presses leave 5 and a third
            // does nothing.
            if (!this.paused && !this.menuOpen) {
                switch (this.state) {
                case 222:
                    if (this.readyFlag == 1 && this.insufficientBet == 0 && this.unaffirmed == 0 && this.showInfo == 0) {
                        for (int i = 0; i < this.betFlags.length; i++) {
                            this.betFlags[i] = 0;
                        }
                        if (!this.betMode) {
                            this.selected = this.selected <= 0 ? this.selected + (this.horseNames.length - 1) : this.selected - 1;
                        } else if (this.betMode && this.balance >= 10) {
                            this.balance -= 10;
                            this.betAmounts[this.selected] = this.betAmounts[this.selected] + 10;
                        }
                    }
                    break;
                }
            } else if (this.menuOpen) {
                this.menuIndex = this.menuIndex <= 0 ? this.menuIndex + (this.menuItems.length - 1) : this.menuIndex - 1;
            }
            break;
        case -3:
        case Canvas.KEY_NUM4:
        case 70:
        case 102:
            if (!this.paused && !this.menuOpen) {
                switch (this.state) {
                case 222:
                    break;
                }
            }
            break;
        case 71:
        case 103:
        case Canvas.KEY_NUM5:
        case -5:
            if (!this.paused && !this.menuOpen) {
                switch (this.state) {
                case 0:
                    switch (this.phase) {
                    case -1:
                        this.phase = 0;
                        break;
                    case 2:
                        this.phase = 3;
                        break;
                    // The win and second counts are recorded when leaving the ranking, before the
                    // result screen shows.
                    case 3:
                        this.raceCount++;
                        this.winCounts[this.order[0]] = this.winCounts[this.order[0]] + 1;
                        this.secondCounts[this.order[1]] = this.secondCounts[this.order[1]] + 1;
                        try {
                            this.popupImage = Image.createImage("/popup2.png");
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                        this.phase = 4;
                        break;
                    case 4:
                        // Only the winner's return is paid. Stakes were already taken from the
                        // balance as they were placed, so stakes on other horses are simply gone.
                        this.balance += this.returns[this.order[0]];
                        this.game.gameCanvas.lastScore = this.balance;
                        // One count per field with a distinct separator after each, so parseSave
                        // can find every field with indexOf. The "lv" tail carries raceCount, and
                        // "v" appears nowhere else in the string.
                        this.saveData = new StringBuffer().append(this.secondCounts[0]).append("@").append(this.winCounts[0]).append("/").append(this.secondCounts[1]).append("*").append(this.winCounts[1]).append("~").append(this.secondCounts[2]).append("^").append(this.winCounts[2]).append("(").append(this.secondCounts[3]).append(")").append(this.winCounts[3]).append("!").append(this.secondCounts[4]).append("#").append(this.winCounts[4]).append("%").append(this.secondCounts[5]).append("&").append(this.winCounts[5]).append("$").append("::::::lv").append(this.raceCount).toString();
                        // The in-memory counts are rebuilt from the record read back, not kept
                        // from the values just formatted.
                        SaveStore.write(this.saveData);
                        this.game.raceRecord = SaveStore.read();
                        parseSave(this.game.raceRecord);
                        System.out.println(this.game.raceRecord);
                        this.totalStake = 0;
                        this.maxReturn = 0;
                        // More than 10 dollars starts the next race at the loading screen;
                        // otherwise control goes back to gameCanvas. The 10 matches the lastScore
                        // test in state 220.
                        if (this.balance > 10) {
                            resetRace();
                            this.state = 22;
                        } else {
                            GameMID.state = 17;
                            this.game.display.setCurrent(this.game.gameCanvas);
                        }
                        this.popupImage = null;
                    }
                    break;
                case 1:
                    if (this.countdownIndex <= this.countdownLimit) {
                        this.raceNumber++;
                        this.countdownLimit -= 5;
                        this.state = 2210;
                        break;
                    } else {
                        GameMID.state = 16;
                        this.game.display.setCurrent(this.game.gameCanvas);
                        break;
                    }
                // The first press with readyFlag 0 only sets it. After that, key 5 enters bet
                // mode, and a second press affirms: it refreshes totalStake and the selected
                // horse's return, then leaves bet mode.
                case 222:
                    if (this.readyFlag == 1) {
                        for (int i = 0; i < this.betFlags.length; i++) {
                            this.betFlags[i] = 0;
                        }
                        if (this.insufficientBet == 0 && this.unaffirmed == 0 && this.showInfo == 0) {
                            if (!this.betMode) {
                                this.betMode = true;
                            } else {
                                // Only the selected stake can change during bet mode, so
                                // refreshing just that horse's return keeps every return matching
                                // its stake.
                                this.totalStake = this.betAmounts[0] + this.betAmounts[1] + this.betAmounts[2] + this.betAmounts[3] + this.betAmounts[4] + this.betAmounts[5];
                                if (this.betAmounts[this.selected] > 0) {
                                    // Integer arithmetic: range*stake/weight + stake. For example,
                                    // 10 on 3/2 returns 3*10/2 + 10 = 25, and 20 on 7/2 returns 70
                                    // + 20 = 90.
                                    this.returns[this.selected] = this.speedRange[this.selected] * this.betAmounts[this.selected] / this.speedWeight[this.selected] + this.betAmounts[this.selected];
                                } else {
                                    this.returns[this.selected] = 0;
                                }
                                this.maxReturn = this.returns[0];
                                for (int i = 0; i < this.returns.length; i++) {
                                    if (this.returns[i] > this.maxReturn) {
                                        this.maxReturn = this.returns[i];
                                    }
                                }
                                this.betMode = false;
                            }
                        } else {
                            // Key 5 closes the insufficient and affirm popups but leaves the info
                            // panel open; key 0 or # closes that.
                            this.insufficientBet = 0;
                            this.unaffirmed = 0;
                        }
                    } else {
                        this.readyFlag = 1;
                    }
                    break;
                }
            } else if (this.menuOpen) {
                switch (this.menuIndex) {
                case 0:
                    this.menuOpen = false;
                    repaint();
                    break;
                case 1:
                    // Besides switching screens, New Game zeroes lastScore, so the next state 220
                    // starts the balance at 500.
                    this.game.gameCanvas.gameInProgress = false;
                    GameMID.state = 17;
                    this.game.display.setCurrent(this.game.gameCanvas);
                    this.menuOpen = false;
                    this.game.gameCanvas.lastScore = 0;
                    this.totalStake = 0;
                    this.maxReturn = 0;
                    this.game.gameCanvas.menuMode = 0;
                    break;
                case 2:
                    if (this.menuItems[2].equals("Sound On")) {
                        this.menuItems[2] = "Sound Off";
                        this.game.gameCanvas.menuItems[2] = "Sound Off";
                        this.game.soundState = 1;
                    } else if (this.menuItems[2].equals("Sound Off")) {
                        this.menuItems[2] = "Sound On";
                        this.game.gameCanvas.menuItems[2] = "Sound On";
                        this.game.soundState = 0;
                    }
                    break;
                case 3:
                    GameMID.state = 15;
                    this.game.display.setCurrent(this.game.gameCanvas);
                    break;
                case 4:
                    this.game.destroyApp(false);
                    this.game.notifyDestroyed();
                    break;
                }
            }
            break;
        case 109:
        case 77:
        // Toggles the history panel for the selected horse. scrollOffset -48 makes overlong text
        // start three 16-pixel lines below the box top.
        case Canvas.KEY_NUM0:
            switch (this.state) {
            case 222:
                if (this.readyFlag == 1) {
                    for (int i = 0; i < this.betFlags.length; i++) {
                        this.betFlags[i] = 0;
                    }
                    this.scrollOffset = -48;
                    if (this.showInfo == 0) {
                        this.showInfo = 1;
                    } else {
                        this.showInfo = 0;
                    }
                }
                break;
            }
            break;
        }
    }

    /**
     * Redraws the frozen scene at the last scrollX, placed bgOffsetY lower, inside a white border
     * and black frame with a title. Horses are drawn by place from the sorted prevX.
     */
    private void drawPhotoFinish(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Draws trackLength/width + 3 background tiles, skipping any whose left edge falls outside
        // -screenWidth..screenWidth.
        for (int i = 0; i < this.trackLength / this.bgImage.getWidth() + 3; i++) {
            if (this.scrollX + i * this.bgImage.getWidth() > -this.screenWidth && this.scrollX + i * this.bgImage.getWidth() < this.screenWidth) {
                g.drawImage(this.bgImage, this.scrollX + i * this.bgImage.getWidth(), this.bgOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(255, 255, 255);
        g.drawLine(this.trackLength + this.scrollX + this.screenWidth / 4 - this.horseImages[0][0].getWidth() / 2, 0, this.trackLength + this.scrollX + this.screenWidth / 4 - this.horseImages[0][0].getWidth() / 2, this.screenHeight);
        g.drawImage(this.countImages[9], this.trackLength + this.scrollX + this.screenWidth / 4 - this.horseImages[0][0].getWidth() / 2, 176, Graphics.VCENTER | Graphics.HCENTER);
        for (int i = 0; i < this.order.length; i++) {
            // i is a place, so x comes from the sorted prevX while the lane y and sprite row come
            // from horse order[i].
            g.drawImage(this.horseImages[this.order[i]][this.frameIndex[i]], this.prevX[i], this.horseY[this.order[i]] + this.horseYOffset[this.order[i]] + this.bgOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.screenWidth, 25);
        g.fillRect(0, this.screenHeight - 5, this.screenWidth, 5);
        g.fillRect(0, 0, 7, this.screenHeight);
        g.fillRect(this.screenWidth - 7, 0, 7, this.screenHeight);
        g.fillRect(4, this.screenHeight - 23, this.screenWidth - 7, 26);
        g.setColor(255, 255, 255);
        g.fillRect(4, 4, this.screenWidth - 8, 15);
        g.setColor(0, 0, 0);
        g.fillRect(0, this.screenHeight - 2, this.screenWidth, 2);
        g.fillRect(0, 0, 2, this.screenHeight);
        g.fillRect(this.screenWidth - 2, 0, 2, this.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(7, 7, this.screenWidth - 14, 23);
        g.fillRect(7, 7, 2, this.screenHeight - 29);
        g.fillRect(this.screenWidth - 14 + 7 - 2, 7, 2, this.screenHeight - 29);
        g.fillRect(7, this.screenHeight - 23, this.screenWidth - 14, 2);
        this.game.fontBlack.drawText(g, "PHOTO FINISH", this.screenWidth / 2, 12, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Text that fits is drawn in 16-pixel lines, pushed down (msgLineCount - lines)*10 pixels.
     * Longer text scrolls 2 pixels per frame inside a clip of msgLineCount*16 pixels.
     */
    private void drawMessage(Graphics graphics, int offsetY) {
        if (this.messageLines.length <= this.msgLineCount) {
            for (int i = 0; i < this.messageLines.length; i++) {
                this.game.fontRed.drawText(graphics, this.messageLines[i], this.game.screenWidth / 2, offsetY + (this.msgLineCount - this.messageLines.length) * 10 + (i << 4), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // text longer than the box scrolls upwards in a loop
            graphics.setClip(0, offsetY, this.screenWidth, this.msgLineCount << 4);
            for (int i = 0; i < this.messageLines.length; i++) {
                this.game.fontRed.drawText(graphics, this.messageLines[i], this.game.screenWidth / 2, offsetY + (i << 4) - this.scrollOffset, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            this.scrollOffset += 2;
            if (this.scrollOffset > this.messageLines.length << 4) {
                // With msgLineCount 5 and six lines, the offset passes 96 and restarts at -(5*16)
                // - 16 = -96, so the text comes back up from below the box.
                this.scrollOffset = (-this.msgLineCount << 4) - 16;
            }
        }
    }

    /**
     * Sets the opening pose per horse. A roll below speedWeight gives 4; otherwise 3 or 2 is
     * chosen at even chances. With 3/1 each of 4, 3 and 2 has a 1 in 3 chance. Math.abs keeps the
     * roll at 0 or above.
     */
    private void pickPoses() {
        for (int i = 0; i < this.speedRange.length; i++) {
            this.roll[i] = Math.abs(this.random.nextInt() % this.speedRange[i]);
            if (this.roll[i] >= 0 && this.roll[i] <= this.speedWeight[i] - 1) {
                this.pose[i] = 4;
            } else {
                this.rollDir[i] = Math.abs(this.random.nextInt() % 2);
                switch (this.rollDir[i]) {
                case 0:
                    this.pose[i] = 3;
                    break;
                case 1:
                    this.pose[i] = 2;
                }
            }
        }
    }

    // one bubble-sort pass per frame; the photo finish starts once nothing was swapped
    private void sortOrder() {
        // Sorts prevX in descending order and moves order with it. Equal x values are never
        // swapped, so on a tie the lower lane keeps the better place. For example, [10, 30, 20]
        // becomes [30, 20, 10] with 2 swaps, and the next frame's pass finds none.
        if (0 < this.prevX.length) {
            this.swapCount = 0;
            for (int i = 0; i < this.prevX.length - 1; i++) {
                if (this.prevX[i] < this.prevX[i + 1]) {
                    this.swapTemp = this.prevX[i];
                    this.swapIndex = this.order[i];
                    this.prevX[i] = this.prevX[i + 1];
                    this.order[i] = this.order[i + 1];
                    this.prevX[i + 1] = this.swapTemp;
                    this.order[i + 1] = this.swapIndex;
                    this.swapCount++;
                }
            }
            if (this.swapCount == 0) {
                this.phase = 2;
            }
        }
    }

    /**
     * Three equally likely ranges, 2, 3 or 4 over 1, giving a fast-pose chance of 1/2, 1/3 or 1/4
     * per roll.
     */
    private void rollOdds0() {
        this.odds0Pick = Math.abs(this.random.nextInt() % 3);
        switch (this.odds0Pick) {
        case 0:
            this.speedRange[0] = 2;
            this.speedWeight[0] = 1;
            break;
        case 1:
            this.speedRange[0] = 3;
            this.speedWeight[0] = 1;
            break;
        case 2:
            this.speedRange[0] = 4;
            this.speedWeight[0] = 1;
        }
    }

    /**
     * Four equally likely ranges, 3, 4, 5 or 7, all over 2.
     */
    private void rollOdds1() {
        this.odds1Pick = Math.abs(this.random.nextInt() % 4);
        switch (this.odds1Pick) {
        case 0:
            this.speedRange[1] = 3;
            this.speedWeight[1] = 2;
            break;
        case 1:
            this.speedRange[1] = 4;
            this.speedWeight[1] = 2;
            break;
        case 2:
            this.speedRange[1] = 5;
            this.speedWeight[1] = 2;
            break;
        case 3:
            this.speedRange[1] = 7;
            this.speedWeight[1] = 2;
        }
    }

    private void rollOdds2() {
        // odds2Pick is 0..19. A non-zero pick gives ranges 2..20 over 1, and zero falls back to 3/1.
        this.odds2Pick = Math.abs(this.random.nextInt() % 20);
        if (this.odds2Pick != 0) {
            this.speedRange[2] = this.odds2Pick + 1;
            this.speedWeight[2] = 1;
        } else {
            this.speedRange[2] = 3;
            this.speedWeight[2] = 1;
        }
    }

    private void rollOdds3() {
        // odds3Pick is 0..18 and every branch yields an odd range over 2. Even picks above 1 add one
        // (3..19), odd picks stay as they are (3..17), and 0 and 1 map to 5 and 9.
        this.odds3Pick = Math.abs(this.random.nextInt() % 19);
        if (this.odds3Pick > 1) {
            if (this.odds3Pick % 2 == 0) {
                this.speedRange[3] = this.odds3Pick + 1;
                this.speedWeight[3] = 2;
            } else {
                this.speedRange[3] = this.odds3Pick;
                this.speedWeight[3] = 2;
            }
        } else if (this.odds3Pick == 0) {
            this.speedRange[3] = 5;
            this.speedWeight[3] = 2;
        } else if (this.odds3Pick == 1) {
            this.speedRange[3] = 9;
            this.speedWeight[3] = 2;
        }
    }

    /**
     * Eight equally likely ranges from 6 to 19. It leaves speedWeight[4] alone, so every caller
     * sets it to 4 first.
     */
    private void rollShortOdds() {
        this.odds4Pick = Math.abs(this.random.nextInt() % 8);
        switch (this.odds4Pick) {
        case 0:
            this.speedRange[4] = 6;
            break;
        case 1:
            this.speedRange[4] = 7;
            break;
        case 2:
            this.speedRange[4] = 9;
            break;
        case 3:
            this.speedRange[4] = 11;
            break;
        case 4:
            this.speedRange[4] = 13;
            break;
        case 5:
            this.speedRange[4] = 15;
            break;
        case 6:
            this.speedRange[4] = 17;
            break;
        case 7:
            this.speedRange[4] = 19;
        }
    }

    private void rollLongOdds() {
        // odds4Pick is 0..18. Picks 6..18 other than 10 and 15 are used directly, and the rest are
        // remapped. The range lands in 6..19 without 10 and 15, and 11..14 and 16..18 are twice as
        // likely as 6..9 or 19.
        this.odds4Pick = Math.abs(this.random.nextInt() % 19);
        if (this.odds4Pick > 5 && this.odds4Pick != 10 && this.odds4Pick != 15) {
            this.speedRange[4] = this.odds4Pick;
            return;
        }
        switch (this.odds4Pick) {
        case 0:
            this.speedRange[4] = 11;
            break;
        case 1:
            this.speedRange[4] = 12;
            break;
        case 2:
            this.speedRange[4] = 13;
            break;
        case 3:
            this.speedRange[4] = 14;
            break;
        case 4:
            this.speedRange[4] = 16;
            break;
        case 5:
            this.speedRange[4] = 17;
            break;
        case 10:
            this.speedRange[4] = 18;
            break;
        case 15:
            this.speedRange[4] = 19;
        }
    }

    /**
     * One running frame: scroll the camera, reroll poses, find the leader, jitter the lanes, then
     * move, draw and map every horse.
     */
    private void advanceRace(Graphics graphics) {
        this.scrollX -= 8;
        this.scrollY -= 3;
        if (this.tick % 20 == 0) {
            for (int i = 0; i < this.poseDelta.length; i++) {
                this.prevPose[i] = this.pose[i];
                this.roll[i] = Math.abs(this.random.nextInt() % this.speedRange[i]);
                // A strong roll gives 4, or 5 when the pose is already 4 or 5. Otherwise direction
                // 0 gives 3, or 4 from 3 or 4, and direction 1 gives 4, or 3 from 2, 3 or 4. Every
                // result stays within 2..5.
                if (this.roll[i] >= 0 && this.roll[i] <= this.speedWeight[i] - 1) {
                    if (this.pose[i] != 4 && this.pose[i] != 5) {
                        this.pose[i] = 4;
                    } else {
                        this.pose[i] = 5;
                    }
                } else {
                    this.rollDir[i] = Math.abs(this.random.nextInt() % 2);
                    switch (this.rollDir[i]) {
                    case 0:
                        if (this.pose[i] != 4 && this.pose[i] != 3) {
                            this.pose[i] = 3;
                        } else {
                            this.pose[i] = 4;
                        }
                        break;
                    case 1:
                        if (this.pose[i] != 4 && this.pose[i] != 3 && this.pose[i] != 2) {
                            this.pose[i] = 4;
                        } else {
                            this.pose[i] = 3;
                        }
                    }
                }
                // poseDelta is 0 when the pose did not change, so a horse that keeps its pose
                // stands still once the leader passes mid-screen.
                this.poseDelta[i] = Math.abs(this.prevPose[i] - this.pose[i]);
            }
        }
        this.maxX = this.horseX[0];
        for (int i = 0; i < this.horseX.length; i++) {
            if (this.horseX[i] > this.maxX) {
                this.maxX = this.horseX[i];
            }
        }
        if (this.tick % 15 == 0) {
            for (int i = 0; i < this.moveDir.length; i++) {
                this.moveDir[i] = Math.abs(this.random.nextInt() % 3);
            }
        }
        for (int i = 0; i < this.horseYOffset.length; i++) {
            switch (this.moveDir[i]) {
            case 1:
                if (this.horseYOffset[i] < 5) {
                    this.horseYOffset[i]++;
                }
                break;
            case 2:
                if (this.horseYOffset[i] > -5) {
                    this.horseYOffset[i]--;
                }
            }
        }
        // Until the leader passes half the screen width, every horse moves right by its pose.
        // After that each moves left by its pose change: a change from 4 to 5 moves it 1 pixel
        // left per frame.
        if (this.maxX <= this.screenWidth / 2) {
            for (int i = 0; i < this.speedRange.length; i++) {
                this.horseX[i] += this.pose[i];
                graphics.drawImage(this.horseImages[i][this.frameIndex[i]], this.horseX[i], this.horseY[i] + this.horseYOffset[i], Graphics.BOTTOM | Graphics.HCENTER);
                this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseImages[i].length;
            }
        } else {
            for (int i = 0; i < this.speedRange.length; i++) {
                this.poseDelta[i] = Math.abs(this.prevPose[i] - this.pose[i]);
                this.horseX[i] -= this.poseDelta[i];
                graphics.drawImage(this.horseImages[i][this.frameIndex[i]], this.horseX[i], this.horseY[i] + this.horseYOffset[i], Graphics.BOTTOM | Graphics.HCENTER);
                this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseImages[i].length;
            }
        }
        for (int i = 0; i < this.speedRange.length; i++) {
            if (this.betAmounts[i] > 0) {
                graphics.drawImage(this.arrowImage, this.horseX[i] + this.horseImages[0][0].getWidth() + 5, this.horseY[i] + this.horseYOffset[i], Graphics.VCENTER | Graphics.LEFT);
            }
            // A horseX of 120 maps to 120*160/2500 + 1 = 7 + 1 = 8 pixels along the progress map.
            this.markerX[i] = this.horseX[i] * 160 / this.trackLength + 1;
        }
    }

    /**
     * Resets the race flow fields and arms the bet-screen banner; the per-horse arrays are cleared
     * only in state 220. It is called from state 220, state 2220 and the result screen.
     */
    private void resetRace() {
        this.menuOpen = false;
        this.phase = -1;
        this.tick = 0;
        this.countdownIndex = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.unusedCounter = 0;
        this.maxX = 0;
        this.subState = 0;
        this.bannerActive = 1;
        this.blinkIndex = 0;
    }

    /**
     * Reads each count from between its own pair of separators, in the format written by the
     * result screen. For example, "1@2/..." gives secondCounts[0] = 1 and winCounts[0] = 2. A bad
     * field or a null string throws, which the catch swallows, so fields before it keep their new
     * values and the rest keep their old ones.
     */
    final void parseSave(String saveState) {
        try {
            this.secondCounts[0] = Integer.parseInt(saveState.substring(0, saveState.indexOf('@')));
            this.winCounts[0] = Integer.parseInt(saveState.substring(saveState.indexOf('@') + 1, saveState.indexOf('/')));
            this.secondCounts[1] = Integer.parseInt(saveState.substring(saveState.indexOf('/') + 1, saveState.indexOf('*')));
            this.winCounts[1] = Integer.parseInt(saveState.substring(saveState.indexOf('*') + 1, saveState.indexOf('~')));
            this.secondCounts[2] = Integer.parseInt(saveState.substring(saveState.indexOf('~') + 1, saveState.indexOf('^')));
            this.winCounts[2] = Integer.parseInt(saveState.substring(saveState.indexOf('^') + 1, saveState.indexOf('(')));
            this.secondCounts[3] = Integer.parseInt(saveState.substring(saveState.indexOf('(') + 1, saveState.indexOf(')')));
            this.winCounts[3] = Integer.parseInt(saveState.substring(saveState.indexOf(')') + 1, saveState.indexOf('!')));
            this.secondCounts[4] = Integer.parseInt(saveState.substring(saveState.indexOf('!') + 1, saveState.indexOf('#')));
            this.winCounts[4] = Integer.parseInt(saveState.substring(saveState.indexOf('#') + 1, saveState.indexOf('%')));
            this.secondCounts[5] = Integer.parseInt(saveState.substring(saveState.indexOf('%') + 1, saveState.indexOf('&')));
            this.winCounts[5] = Integer.parseInt(saveState.substring(saveState.indexOf('&') + 1, saveState.indexOf('$')));
            // raceCount is everything after the first 'v', which is the one in the "lv" tail.
            this.raceCount = Integer.parseInt(saveState.substring(saveState.indexOf('v') + 1, saveState.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
