/*
 * Runs a loading bar, a sound prompt, an intro, the main menu, paged text screens, a top-score
 * table and several loading hand-offs on one canvas. The static GameMID.state is written by paint,
 * keyPressed and handleSelect, so many moves take effect only on the next repaint. The constructor
 * loads the loading, sound and intro images, and loadGameImages loads the menu set that state 2
 * draws. loadSaveData and loadTopScores fill the name and score arrays from one delimited record
 * string.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the loading, sound-prompt, intro, menu and text screens. GameMID.state selects
 * what paint draws and how keys act.
 */
public final class GameScreen extends Canvas {
    /**
     * Owning MIDlet; it supplies the screen size, fonts, sound player, display and the other
     * canvases this screen hands control to.
     */
    private GameMID game;
    /**
     * Last balance recorded on leaving the game-over screen, or the value read between '[' and ']'
     * by loadTopScores.
     */
    int score;
	/**
	 * Page total computed by the latest drawPagedText call from its line count and lines per page.
	 */
	private int pageCount;
    /**
     * Volume step from 0 to 5; left and right keys change it on the menu, and each step sets the
     * player level to volume * 20, so 5 gives 100.
     */
    private int volume;
    private Image loadingImage;
    private Image introImage;
    private Image menuBackground;
    private Image soundImage;
    private Image volumeOnImage;
    private Image volumeOffImage;
    private Image buttonImage;
    private Image selectedButtonImage;
    private Image arrowUpImage;
    private Image arrowDownImage;
    /**
     * One-based text page; drawPagedText clamps it to 1..pageCount and writes the clamped value
     * back, and handleSelect resets it to 0.
     */
    private int page;
    /**
     * Width in pixels of the red loading bar; it grows by 5 on each state-0 paint up to the
     * 120-pixel frame, so the byte stays under its 127 limit.
     */
    private byte loadProgress;
    /**
     * Set when the left soft key is pressed in state 11, cleared when the score is saved in state
     * 13.
     */
    boolean declined;
    /**
     * When true, state 20 skips the instruction text and goes straight to the race canvas.
     */
    boolean hasContinued;
    private String[] saveNames;
    private int[] saveValues;
    /**
     * Top-score names and scores read by loadTopScores; slot 5 takes the latest balance, and the
     * table shows slots 0 to 4.
     */
    String[] topNames;
    int[] topScores;
    /**
     * Main menu labels; entry 0 is rewritten to "Start Game", "Continue" or "Play Again", and
     * entry 2 toggles between "Sound On" and "Sound Off".
     */
    String[] menuItems;
    private String[] gameMenuItems;
    private String[] textLines;
    private int selectedItem;
    private int gameMenuSelection;
    /**
     * Set to 0 or 2 each time control passes to another canvas.
     */
    int screenState;
	/**
	 * Scroll position in state 99999, wrapping over 0..25.
	 */
	private int scrollOffset;
    /**
     * Cursor in state 7777, wrapping over 0..2.
     */
    private int cursor;
    private int offset;

    public GameScreen(GameMID game) {
		volume = 5;
		// Local tables and the Random are built here but not kept in fields.
		new Random();
		int[] defaultFlags = new int[]{1, 1, 1, 1, 1, 1};
		saveNames = new String[]{"A", "B", "C", "D", "E", "F"};
        saveValues = new int[6];
		topNames = new String[]{"A", "B", "C", "D", "E", "F"};
        topScores = new int[6];
        String[] defaultNames = new String[]{"A", "B", "C", "D", "E", "F"};
        String[] defaultLabels = new String[]{"A", "B", "C", "D", "E", "F"};
        menuItems = new String[]{"Start Game", "Instructions", "Sound On", "Top Score", "About", "Exit"};
        gameMenuItems = new String[]{"Continue", "New Game", "Main Menu", "Exit"};
        this.game = game;

        // Only the loading, sound and intro images are loaded here; if one fails, the trace is
        // printed and that field and any later ones stay null.
        try {
			loadingImage = Image.createImage("/loading.png");
            soundImage = Image.createImage("/sound.png");
            introImage = Image.createImage("/intro.png");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

	/**
	 * Drops the startup and menu images but keeps buttonImage and selectedButtonImage. Only the
	 * constructor loads the loading, intro and sound images, so states 0, 1 and 101 have nothing
	 * to draw after this runs.
	 */
	public final void releaseImages() {
        loadingImage = null;
        introImage = null;
        soundImage = null;
        menuBackground = null;
        volumeOnImage = null;
        volumeOffImage = null;
        arrowUpImage = null;
        arrowDownImage = null;
        System.gc();
    }

	/**
	 * Frees the race canvas images, pauses the race and loads the menu images. Menu paints read
	 * buttonImage's height, so this must run before state 2 is painted.
	 */
	private void loadGameImages() {
		RaceCanvas race = this.game.raceCanvas;

        try {
            race.bgImage = null;
            race.scoreBgImage = null;
            race.startImage = null;
            race.arrowImage = null;
            race.horseImages = null;
            race.panelImage = null;
            race.startImages = null;
            race.arrowUpImage = null;
            race.arrowDownImage = null;
            System.gc();
        } catch (Exception exc) {
            System.out.println("Error in image loading" + exc);
        }

        // The race stays paused until state 7779 clears the flag.
        race.paused = true;

        try {
            arrowUpImage = Image.createImage("/aru.png");
            arrowDownImage = Image.createImage("/ard.png");
            volumeOnImage = Image.createImage("/vol1.png");
            volumeOffImage = Image.createImage("/vol0.png");
            buttonImage = Image.createImage("/menu_btn0.png");
            selectedButtonImage = Image.createImage("/menu_btn1.png");
            menuBackground = Image.createImage("/menubg.png");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Stops the music when the canvas is hidden with sound on; states 1, 2, 20, 21, 23 and 24
     * restart it when they are next painted.
     */
    public final void hideNotify() {
		if (game.soundState == 0) {
            try {
                game.midiPlayer.stop();
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Clears a region 10 pixels larger than the screen, then draws the screen chosen by
     * GameMID.state. Several cases change the state or the current display as a side effect.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(this.game.defaultFont);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.game.screenWidth + 10, this.game.screenHeight + 10);
		switch (GameMID.state) {
			case 0:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
				graphics.drawImage(loadingImage, game.screenWidth / 2, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(game.screenWidth / 2 - 60, game.screenHeight - 20, 120, 10);
				graphics.setColor(255, 0, 0);
				// 24 paints of 5 pixels each fill the 120-pixel bar, after which the sound prompt
				// (101) follows.
				loadProgress += 5;
				graphics.fillRect(game.screenWidth / 2 - 60, game.screenHeight - 20, loadProgress, 10);
				graphics.setColor(0, 0, 0);
				graphics.drawRect(game.screenWidth / 2 - 60, game.screenHeight - 20, 120, 10);
				if (loadProgress >= 120) {
					loadProgress = 0;
					GameMID.state = 101;
				}
				break;
			case 1:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.start();
					} catch (Exception exc) {
					}
				}

				graphics.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				game.fontBlack.drawText(graphics, "press 5 or joystick ", game.screenWidth / 2, game.screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
				break;
			case 2:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.start();
					} catch (Exception exc) {
					}
				}

				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Button rows sit at 65 + i * (buttonHeight + 2); with 20-pixel buttons, item 3 is
				// at y 131 and its button is drawn 2 pixels higher.
				int itemIndex = 0;

				while (true) {
					if (itemIndex >= menuItems.length) {
						// volume bar next to the selected "Sound On" entry
						if (selectedItem == 2 && menuItems[2].equals("Sound On")) {
							// The empty volume bar sits 40 pixels right of centre. Clipping to 5 *
							// volume pixels, 9 pixels in, shows that much of the full bar: volume
							// 3 shows 15 pixels.
							graphics.drawImage(volumeOffImage, game.screenWidth / 2 - 20 + 60, 55 + selectedItem * (buttonImage.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
							graphics.setClip(game.screenWidth / 2 - 20 + 60 + 9, 55 + selectedItem * (buttonImage.getHeight() + 2) + 1, 5 * volume, 15);
							graphics.drawImage(volumeOnImage, game.screenWidth / 2 - 20 + 60 + 9, 55 + selectedItem * (buttonImage.getHeight() + 2) + 1, Graphics.TOP | Graphics.LEFT);
							// The clip must be restored, or every later drawing in this paint
							// would be cut to the volume bar.
							graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
						}
						break;
					}

					if (itemIndex != selectedItem) {
						graphics.drawImage(buttonImage, game.screenWidth / 2, 65 + itemIndex * (buttonImage.getHeight() + 2) - 2, Graphics.TOP | Graphics.HCENTER);
						game.fontBlack.drawText(graphics, menuItems[itemIndex], game.screenWidth / 2, 65 + itemIndex * (buttonImage.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
					} else {
						graphics.drawImage(selectedButtonImage, game.screenWidth / 2, 65 + itemIndex * (buttonImage.getHeight() + 2) - 2, Graphics.TOP | Graphics.HCENTER);
						game.fontRed.drawText(graphics, menuItems[itemIndex], game.screenWidth / 2, 65 + itemIndex * (buttonImage.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
					}

					++itemIndex;
				}
			// Case 2 falls through to here and ends at this break.
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 14:
			case 19:
			case 22:
			default:
				break;
			case 10:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				// This prompt is not paged by keys, so drawPagedText keeps it on page 1 unless
				// page was left higher by another screen.
				this.textLines = new String[]{"Submit your", "score to compete", "with gamers all", "round the globe.", "(This feature", "will depend on", "carrier networks", "and handset", "compatibility.)"};
				this.drawPagedText(graphics, this.textLines, this.game.screenWidth / 2, 130, 9, 12);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.game.screenHeight - 18, this.game.screenWidth, 20);
				this.game.fontBlack.drawText(graphics, "Yes(*)", 2, this.game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				this.game.fontBlack.drawText(graphics, "No(#)", this.game.screenWidth - 2, this.game.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 13:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				this.textLines = new String[]{"Save your score ", "to complete."};
				this.drawPagedText(graphics, this.textLines, this.game.screenWidth / 2, 75, 9, 12);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.game.screenHeight - 18, this.game.screenWidth, 20);
				this.game.fontBlack.drawText(graphics, "press 5 or joystick ", this.game.screenWidth / 2, this.game.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			// Each of states 15 to 18 shows "LOADING...", reloads the menu images, sets the label
			// of menu entry 0 and the next state, and hands the display to the game canvas.
			case 15:
				this.drawLoading(graphics);
				loadGameImages();
				this.menuItems[0] = "Continue";
				this.hasContinued = true;
				this.gameMenuSelection = 0;
				GameMID.state = 2;
				this.screenState = 0;
				this.game.display.setCurrent(this.game.gameCanvas);
				break;
			case 16:
				this.drawLoading(graphics);
				releaseImages();
				loadGameImages();
				this.menuItems[0] = "Play Again";
				GameMID.state = 13;
				this.screenState = 0;
				this.game.display.setCurrent(this.game.gameCanvas);
				break;
			case 17:
				this.drawLoading(graphics);
				releaseImages();
				loadGameImages();
				// The loading text is drawn twice here; neither call affects state.
				drawLoading(graphics);
				this.menuItems[0] = "Start Game";
				this.screenState = 0;
				GameMID.state = 20;
				this.game.display.setCurrent(this.game.gameCanvas);
				break;
			case 18:
				this.drawLoading(graphics);
				releaseImages();
				loadGameImages();
				this.menuItems[0] = "Continue";
				this.screenState = 0;
				GameMID.state = 13;
				this.game.display.setCurrent(this.game.gameCanvas);
				break;
			case 20:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.start();
					} catch (Exception exc) {
					}
				}

				// Taken on the first start: the instructions are shown, and pressing select goes
				// on through handleSelect's state-20 branch.
				if (!this.hasContinued) {
					graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					this.textLines = new String[]{"You start with $500", "cash and can place", "bets in $10 increments.", "Select and press '0'", "to study the pilots and", "their past performance.", "The odds of winning", "change with each race ", "and as with any ", "competitive sport,", "winning is always a ", "mixture of skill and luck."};
					this.drawPagedText(graphics, this.textLines, this.game.screenWidth / 2, 55, 9, 15);
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, this.game.screenHeight - 18, this.game.screenWidth, 20);
					this.game.fontBlack.drawText(graphics, "press 5 or joystick ", this.game.screenWidth / 2, this.game.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					// After a continue, the instructions are skipped and the race canvas is shown
					// right away.
					this.screenState = 2;
					this.game.display.setCurrent(this.game.raceCanvas);
				}
				break;
			case 21:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.start();
					} catch (Exception exc) {
					}
				}

				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				this.game.fontBlack.drawText(graphics, "Instructions", game.screenWidth / 2, 55, Graphics.TOP | Graphics.HCENTER);
				this.textLines = new String[]{"You start with $500", "cash and can place", "bets in $10 increments.", "Select and press '0'", "to study the pilots and", "their past performance.", "The odds of winning", "change with each race ", "and as with any ", "competitive sport, ", "winning is always a ", "mixture of skill and luck."};
				this.drawPagedText(graphics, this.textLines, game.screenWidth / 2, 75, 7, 15);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.game.screenHeight - 18, this.game.screenWidth, 20);
				this.game.fontBlack.drawText(graphics, "Back(*)", 5, game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 23:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.start();
					} catch (Exception exc) {
					}
				}

				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				int rowY = 93;
				this.game.fontBlack.drawText(graphics, "Top Score", game.screenWidth / 2, 55, Graphics.TOP | Graphics.HCENTER);
				this.game.fontBlack.drawText(graphics, "Top5", 60, 75, Graphics.TOP | Graphics.LEFT);
				this.game.fontBlack.drawText(graphics, "Score", 130, 75, Graphics.TOP | Graphics.LEFT);

				// Runs saveValues.length - 1 = 5 times and shows topScores[0] to [4]; slot 5 holds
				// the pending balance and is not listed.
				for (int rank = 0; rank < this.saveValues.length - 1; ++rank) {
					this.game.fontBlack.drawText(graphics, rank + 1 + "", 65, rowY + 1, Graphics.TOP | Graphics.LEFT);
					this.game.fontBlack.drawText(graphics, topScores[rank] + "", 130, rowY + 1, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(255, 255, 255);
					graphics.drawLine(50, rowY - 1, game.screenWidth - 20 - 30, rowY - 1);
					rowY += 18;
				}

				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.game.screenHeight - 18, this.game.screenWidth, 20);
				this.game.fontBlack.drawText(graphics, "Back(*)", 5, this.game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 24:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.start();
					} catch (Exception exc) {
					}
				}

				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				this.game.fontBlack.drawText(graphics, "About", game.screenWidth / 2, 55, Graphics.TOP | Graphics.HCENTER);
				this.textLines = new String[]{"Did you know that blowfish is ", "a fatal delicacy? Now ", "experience the same heart ", "pounding but yet deliciously ", "prepared menu of games ", "@www.mobilegames.example. What ", "are you waiting for? Get ", "Hooked!"};
				// Eight lines at 7 per page give 2 pages, the second holding only the last line.
				this.drawPagedText(graphics, this.textLines, game.screenWidth / 2, 75, 7, 15);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.game.screenHeight - 18, this.game.screenWidth, 20);
				this.game.fontBlack.drawText(graphics, "Back(*)", 5, game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				break;
			// Exit: stops the music, saves the input handler's data, then destroys the MIDlet.
			case 25:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.stop();
					} catch (Exception exc) {
					}
				}

				game.inputHandler.save();
				game.destroyApp(false);
				game.notifyDestroyed();
				break;
			case 101:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
				graphics.drawImage(soundImage, game.screenWidth / 2, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, game.screenHeight - 18, game.screenWidth, 18);
				game.fontBlack.drawText(graphics, "Yes(*)", 5, game.screenHeight - 18, Graphics.TOP | Graphics.LEFT);
				game.fontBlack.drawText(graphics, "No(#)", game.screenWidth - 5, game.screenHeight - 18, Graphics.TOP | Graphics.RIGHT);
				break;
			// Starts a new run: race 1 with zero balance, race state 22, unpaused and shown.
			case 7779:
				if (game.soundState == 0) {
					try {
						game.midiPlayer.stop();
					} catch (Exception exc) {
					}
				}

				game.raceCanvas.raceNumber = 1;
				game.raceCanvas.balance = 0;
				game.raceCanvas.state = 22;
				this.screenState = 2;
				game.raceCanvas.paused = false;
				game.display.setCurrent(game.raceCanvas);
				break;
			// Reached after the intro; reloads the menu images and opens the main menu (2).
			case 11112:
				drawLoading(graphics);
				loadProgress = 0;
				releaseImages();
				loadGameImages();
				GameMID.state = 2;
		}

		graphics.setColor(0, 0, 0);
    }

    public final void refresh() {
        this.repaint();
    }

    /**
     * Handles directions with the raw key code; GameMID.state decides what each key does.
     */
    public final void keyPressed(int keyCode) {
		System.out.println("key=" + this.getGameAction(keyCode));

		// Matches raw key codes: the ASCII digit and letter codes plus device-specific negative
		// codes. The game action is only logged.
		switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
			case 71:
			case 103:
				// Select does nothing in states 10, 7 and 11; state 9 goes to the game-over screen
				// (13) on the game canvas.
				if (GameMID.state != 10 && GameMID.state != 7 && GameMID.state != 11 && GameMID.state != 9) {
					this.handleSelect();
				} else if (GameMID.state == 9) {
					GameMID.state = 13;
					this.game.display.setCurrent(this.game.gameCanvas);
				}
				break;
			case -4:
			case Canvas.KEY_NUM6:
			case 72:
			case 104:
				if (GameMID.state == 99999) {
					// Right wraps from 25 back to 0.
					this.scrollOffset = this.scrollOffset >= 25 ? 0 : this.scrollOffset + 1;
				} else if (GameMID.state == 2 && this.selectedItem == 2 && menuItems[2].equals("Sound On") && this.volume < 5) {
					++this.volume;
					this.game.volumeControl.setLevel(this.volume * 20);
					this.game.volumeControlBackup.setLevel(this.volume * 20);
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
			case 70:
			case 102:
				if (GameMID.state == 99999) {
					if (this.scrollOffset <= 0) {
						// Left from 0 wraps to 25.
						this.scrollOffset += 25;
					} else {
						--this.scrollOffset;
					}
				} else if (GameMID.state == 2 && this.selectedItem == 2 && menuItems[2].equals("Sound On") && this.volume > 0) {
					--this.volume;
					this.game.volumeControl.setLevel(this.volume * 20);
					this.game.volumeControlBackup.setLevel(this.volume * 20);
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
			case 66:
			case 98:
				if (GameMID.state == 2) {
					// Down wraps from the last menu item to 0; with six items, 5 goes to 0.
					this.selectedItem = this.selectedItem >= menuItems.length - 1 ? 0 : this.selectedItem + 1;
				} else if (GameMID.state == 100) {
					this.gameMenuSelection = this.gameMenuSelection >= gameMenuItems.length - 1 ? 0 : this.gameMenuSelection + 1;
				} else if (GameMID.state == 255) {
					if (this.offset < -5) {
						++this.offset;
					}
				} else if (GameMID.state == 7777) {
					if (this.cursor >= 2) {
						this.cursor = 0;
					} else {
						++this.cursor;
					}
				} else if (GameMID.state == 21 || GameMID.state == 20 || GameMID.state == 213 || GameMID.state == 24 || GameMID.state == 25) {
					// The page may go past pageCount here; drawPagedText clamps it on the next
					// paint.
					++this.page;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
			case 84:
			case 112:
				if (GameMID.state == 2) {
					// Up from item 0 adds length - 1, so with six items it lands on 5.
					this.selectedItem = this.selectedItem <= 0 ? this.selectedItem + (menuItems.length - 1) : this.selectedItem - 1;
				} else if (GameMID.state == 100) {
					this.gameMenuSelection = this.gameMenuSelection <= 0 ? this.gameMenuSelection + (this.gameMenuItems.length - 1) : this.gameMenuSelection - 1;
				} else if (GameMID.state == 255) {
					if (this.offset > 0) {
						--this.offset;
					}
				} else if (GameMID.state == 7777) {
					if (this.cursor > 0) {
						--this.cursor;
					} else {
						this.cursor = 2;
					}
				} else if (GameMID.state == 21 || GameMID.state == 20 || GameMID.state == 213 || GameMID.state == 24 || GameMID.state == 25) {
					// Going below 1 is also clamped by drawPagedText.
					--this.page;
				}
				break;
			default:
				// left soft key / '*'
				if (keyCode == -21 || keyCode == Canvas.KEY_STAR || keyCode == 21 || keyCode == -6 || keyCode == 117 || keyCode == 85) {
					// In state 11 the soft key marks the prompt declined and shows the controller
					// screen.
					if (GameMID.state == 11) {
						this.declined = true;
						this.game.display.setCurrent(this.game.controller);
					}

					// Unlike the select key, the soft key does not save in state 13; in states 21,
					// 23, 24 and 25 it reaches handleSelect's return to the menu, which shows
					// these screens as Back(*).
					if (GameMID.state != 10 && GameMID.state != 7 && GameMID.state != 13 && GameMID.state != 11) {
						this.handleSelect();
					}
				}

				// right soft key / '#' on the sound prompt turns sound off
				if ((keyCode == -22 || keyCode == Canvas.KEY_POUND || keyCode == 22 || keyCode == -7 || keyCode == 106 || keyCode == 74) && GameMID.state== 101) {
					// Both menus are relabelled so the race canvas shows the same sound choice;
					// the game then moves on to the intro (1).
					menuItems[2] = "Sound Off";
					game.raceCanvas.menuItems[2] = "Sound Off";
					game.soundState = 1;
					GameMID.state = 1;
				}
		}
    }

    /**
     * Acts on select for the current state. States 25, 21, 212, 23, 24 and 255 just go back to the
     * menu, and every path ends by resetting offset and page.
     */
    private void handleSelect() {
		if (GameMID.state != 25 && GameMID.state != 21 && GameMID.state != 212 && GameMID.state != 23 && GameMID.state != 24 && GameMID.state != 255) {
            if (GameMID.state == 13) {
                this.declined = false;
                // The balance always goes into slot 5 here. The game canvas also gets it, with the
                // player's name, when it is at least one of the top five scores; for example, 600
                // against a table starting at 1000, 800, 700, 500 qualifies by beating 500.
                this.topScores[5] = this.game.raceCanvas.balance;
                if (game.raceCanvas.balance >= topScores[0] || game.raceCanvas.balance >= topScores[1] || game.raceCanvas.balance >= topScores[2] || game.raceCanvas.balance >= topScores[3] || game.raceCanvas.balance >= topScores[4]) {
					this.game.gameCanvas.topScores[5] = this.game.raceCanvas.balance;
					this.game.gameCanvas.topScoreNames[5] = this.game.gameData.playerName;
                }

                this.score = this.game.raceCanvas.balance;
				// Saves the scores, then returns to the main menu on the game canvas.
				this.game.gameData.saveScores();
                GameMID.state = 2;
				this.game.display.setCurrent(this.game.gameCanvas);
            } else if (GameMID.state == 101) {
                // Select on the sound prompt keeps sound on and goes to the intro.
                GameMID.state = 1;
            } else if (GameMID.state == 1) {
                GameMID.state = 11112;
            } else if (GameMID.state == 2) {
                if (this.selectedItem > 0) {
                    if (this.selectedItem == 2) {
                        if (menuItems[2].equals("Sound On")) {
							menuItems[2] = "Sound Off";
                            game.raceCanvas.menuItems[2] = "Sound Off";
							if (game.soundState == 0) {
								try {
									// soundState is still 0 here, so the music is stopped before
									// sound is marked off.
									game.midiPlayer.stop();
								} catch (Exception exc) {
                                }
							}

                            game.soundState = 1;
                        } else if (menuItems[2].equals("Sound Off")) {
                            menuItems[2] = "Sound On";
                            game.raceCanvas.menuItems[2] = "Sound On";
							// This branch runs when sound is off, so soundState is 1 and the
							// player is not started; only the label and state change.
							if (game.soundState == 0) {
								try {
                                    game.midiPlayer.start();
								} catch (Exception exc) {
								}
							}

                            game.soundState = 0;
                        }
                    } else {
                        // Items 1, 3, 4 and 5 map to states 21, 23, 24 and 25: instructions, top
                        // score, about and exit.
                        GameMID.state = this.selectedItem + 20;
                    }
                } else {
                    // Entry 0's label picks the action: "Play Again" clears hasContinued so the
                    // instructions show again, "Start Game" opens them, and "Continue" resumes the
                    // race on the race canvas.
                    if (menuItems[0].equals("Play Again")) {
                        this.hasContinued = false;
                        GameMID.state = 20;
                        this.game.display.setCurrent(this.game.gameCanvas);
                    }

                    if (menuItems[0].equals("Start Game")) {
                        GameMID.state = 20;
                        this.game.display.setCurrent(this.game.gameCanvas);
                    }

                    if (menuItems[0].equals("Continue")) {
                        GameMID.state = 999;
						game.raceCanvas.menuOpen = false;
						this.game.raceCanvas.loadImages();
                        this.screenState = 2;
                        this.game.display.setCurrent(this.game.raceCanvas);
                    }
                }
            } else if (GameMID.state == 20) {
				// While locked (unlockState 0), the first 7 plays each add one to playCount, save
				// it and start a run (7779); after that, state 7777 is shown on the game canvas.
				if(game.inputHandler.unlockState == 0){
                    if(this.game.inputHandler.playCount < 7){
						this.game.inputHandler.playCount += 1;
                        this.game.inputHandler.save();
						GameMID.state = 7779;
                    } else {
                        GameMID.state = 7777;
						this.game.display.setCurrent(this.game.gameCanvas);
                    }
                } else {
					GameMID.state = 7779;
					this.game.display.setCurrent(this.game.gameCanvas);
                }
            } else if (GameMID.state == 910) {
                GameMID.state = 13;
                this.game.display.setCurrent(this.game.gameCanvas);
            }
        } else {
            GameMID.state = 2;
        }

        // Resets scroll and paging so the next screen opens at its first page.
        this.offset = 0;
        this.page = 0;
    }

    /**
     * Blacks out the screen and writes "LOADING..." 18 pixels above the bottom.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
        graphics.setColor(255, 255, 255);
		graphics.drawString("LOADING...", game.screenWidth / 2, game.screenHeight - 18, Graphics.TOP | Graphics.HCENTER);
    }

    // Draws one page of the given lines and the up/down arrows for paging.
    private void drawPagedText(Graphics graphics, String[] lines, int x, int y, int linesPerPage, int lineSpacing) {
		// pageCount is the line count divided by linesPerPage, rounded up: 12 lines at 9 per page
		// gives 2 pages.
		if (lines.length % linesPerPage == 0) {
            this.pageCount = lines.length / linesPerPage;
        } else {
            this.pageCount = lines.length / linesPerPage + 1;
        }

        if (page < 1) {
            page = 1;
        }

		if (page > this.pageCount) {
            page = this.pageCount;
        }

        // Draws the slice for the current page, placing each line by its position in the page; on
        // a short last page it stops after the final line.
        for (int lineIndex = page * linesPerPage - linesPerPage; lineIndex < page * linesPerPage; ++lineIndex) {
            this.game.fontBlack.drawText(graphics, lines[lineIndex], x, y + (lineIndex - page * linesPerPage + linesPerPage) * lineSpacing, Graphics.TOP | Graphics.HCENTER);
            if (lineIndex == lines.length - 1) {
                // Setting the index to 100 ends the loop after the last line, so a short page
                // never reads past the array; this depends on page * linesPerPage not being above
                // 100.
                lineIndex = 100;
            }
        }

        // Only a down arrow on the first page and only an up arrow on the last. Both arrows share
        // the line screenHeight - 32: the down arrow hangs below it and the up arrow stands above
        // it.
        if (page == 1 && this.pageCount != 1) {
            graphics.drawImage(arrowDownImage, game.screenWidth / 2, game.screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
            return;
        }

		if (page == this.pageCount && this.pageCount != 1) {
            graphics.drawImage(arrowUpImage, game.screenWidth / 2, game.screenHeight - 32, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

		// Any middle page gets both arrows.
		if (this.pageCount > 1) {
            graphics.drawImage(arrowDownImage, game.screenWidth / 2, game.screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(arrowUpImage, game.screenWidth / 2, game.screenHeight - 32, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Parses "name@value/name*value~name^value(name)value!name#value%name&value[$player]".
    final void loadSaveData(String data) {
        // Each field is cut at the first instance of its delimiter, so names must not contain any
        // of the characters @ / * ~ ^ ( ) ! # % & $. A missing delimiter makes indexOf return -1
        // and throw; the trace is printed, fields already read keep their new values and the rest
        // keep their old ones.
        try {
            saveNames[0] = data.substring(0, data.indexOf('@'));
            saveValues[0] = Integer.parseInt(data.substring(data.indexOf('@') + 1, data.indexOf('/')));
            saveNames[1] = data.substring(data.indexOf('/') + 1, data.indexOf('*'));
            saveValues[1] = Integer.parseInt(data.substring(data.indexOf('*') + 1, data.indexOf('~')));
            saveNames[2] = data.substring(data.indexOf('~') + 1, data.indexOf('^'));
            saveValues[2] = Integer.parseInt(data.substring(data.indexOf('^') + 1, data.indexOf('(')));
            saveNames[3] = data.substring(data.indexOf('(') + 1, data.indexOf(')'));
            saveValues[3] = Integer.parseInt(data.substring(data.indexOf(')') + 1, data.indexOf('!')));
            saveNames[4] = data.substring(data.indexOf('!') + 1, data.indexOf('#'));
            saveValues[4] = Integer.parseInt(data.substring(data.indexOf('#') + 1, data.indexOf('%')));
            saveNames[5] = data.substring(data.indexOf('%') + 1, data.indexOf('&'));
			// With a '$', the sixth value ends there and the rest of the string goes to
			// game.separator; without one, the sixth value runs to the end of the string.
			if (data.indexOf("$") != -1) {
                saveValues[5] = Integer.parseInt(data.substring(data.indexOf('&') + 1, data.indexOf('$')));
                game.separator = data.substring(data.indexOf('$') + 1, data.length());
            } else {
                saveValues[5] = Integer.parseInt(data.substring(data.indexOf('&') + 1, data.length()));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    // Same record layout as loadSaveData, with the last score between '[' and ']'.
    final void loadTopScores(String data) {
        // Reads the same delimited layout into the top-score arrays; parsing stops at the first
        // failure, as in loadSaveData.
        try {
            topNames[0] = data.substring(0, data.indexOf('@'));
			topScores[0] = Integer.parseInt(data.substring(data.indexOf('@') + 1, data.indexOf('/')));
			topNames[1] = data.substring(data.indexOf('/') + 1, data.indexOf('*'));
			topScores[1] = Integer.parseInt(data.substring(data.indexOf('*') + 1, data.indexOf('~')));
			topNames[2] = data.substring(data.indexOf('~') + 1, data.indexOf('^'));
			topScores[2] = Integer.parseInt(data.substring(data.indexOf('^') + 1, data.indexOf('(')));
			topNames[3] = data.substring(data.indexOf('(') + 1, data.indexOf(')'));
			topScores[3] = Integer.parseInt(data.substring(data.indexOf(')') + 1, data.indexOf('!')));
			topNames[4] = data.substring(data.indexOf('!') + 1, data.indexOf('#'));
			topScores[4] = Integer.parseInt(data.substring(data.indexOf('#') + 1, data.indexOf('%')));
			topNames[5] = data.substring(data.indexOf('%') + 1, data.indexOf('&'));
			if(data.indexOf("$") != -1) {
				topScores[5] = Integer.parseInt(data.substring(data.indexOf('&') + 1, data.indexOf('$')));
                game.separator = data.substring(data.indexOf('$') + 1, data.length());
            }else{
				topScores[5] = Integer.parseInt(data.substring(data.indexOf('&') + 1, data.length()));
            }
			// If '[' or ']' is missing this throws after all six entries have been read, so only
			// score keeps its old value.
			score = Integer.parseInt(data.substring(data.indexOf('[')+1,data.indexOf(']')));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

	static {
		char[] alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    }
}
