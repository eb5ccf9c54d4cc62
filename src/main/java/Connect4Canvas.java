/*
 * Runs every screen of a drop-four board game on one full-screen canvas: it paints, reads keys,
 * takes alias and chat input through a form, and parses server messages. The integer screenId
 * picks the screen, and whenever code changes it initScreen must follow to load that screen's
 * images, menu, soft-key mode and timers. paint draws by screenId and itself advances the splash
 * and game-over sequences by counting stateTicks. On the board a fire key starts a falling piece
 * that tick animates until finishDrop and placeMove record it and decide whether the game ended.
 * run parses incomingMessage according to networkState and makes the same game calls for the
 * opponent's moves, while sound, difficulty and the online alias are static fields persisted in
 * one record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds all per-screen state in fields, many of them static and read by other classes. The board
 * geometry statics (offsets, spacing, piece and highlight sizes) are read by drawGameBoard and
 * tick and must hold real values before screen 11 first paints.
 */
public final class Connect4Canvas extends FullCanvas implements Runnable, CommandListener {

    // Internationalization
    public LanguageText localizer;

    /**
     * Height in pixels of the soft-key bar along the bottom edge; layoutScreen sets it from the
     * canvas width to 10, 14, 20 or 32.
     */
    public static int barHeight;
    /**
     * Number of frames in the column highlight animation; tick wraps animFrame back to 0 when it
     * reaches this count, so it must match the frames in the highlight strip image.
     */
    public static int animFrames;
    /**
     * When true, layoutScreen puts playerName at the head of the help text; the constructor forces
     * it false whenever recordData is null.
     */
    public static boolean hasNickname = false;
    /**
     * Only tested for null in the constructor, where null resets hasNickname and canExitApp.
     */
    public static String recordData;
    /**
     * Display name shown in the help text and in soft-key mode 6; the constructor fills it with
     * text 45 when it is still null, and the main menu accepts either text 45 or this value as the
     * name entry.
     */
    public static String playerName;
    /**
     * Gates leaving the application from the exit screen 18, both the right-key notifyDestroyed
     * call and the soft-key mode chosen there.
     */
    public static boolean canExitApp = false;

    // Sounds
    public static MusicPlayer soundPlayer;
    /**
     * Maps a resource path to its decoded Image so each path is created once per class lifetime;
     * nothing ever removes an entry, so a cached image stays reachable even after the canvas nulls
     * its own field.
     */
    public static Hashtable imageCache = new Hashtable();

    /**
     * Returns the cached image for a resource path or creates and caches it; an IOException from
     * Image.createImage propagates to the caller and leaves nothing cached for that path.
     */
    public static final Image loadImage(String file) throws IOException {
        Image im = (Image) Connect4Canvas.imageCache.get(file);
        if (im == null) {
            im = Image.createImage(file);
            Connect4Canvas.imageCache.put(file, im);
        }
        return im;
    }
    /**
     * Set when the exit screen 18 is initialized; the next tick then calls notifyDestroyed on the
     * MIDlet.
     */
    private boolean exitRequested;
    //MIDlet and main canvas 
    private Connect4MIDlet midlet;
    public static int canvasWidth;
    private int canvasHeight;
    /**
     * Column under the drop highlight, kept in 0..6 by wrap-around in keyPressed and reset to 3
     * (the middle) when a new game starts; run also overwrites it with the opponent's column.
     */
    private int selectedColumn;
    /**
     * Row the falling piece is heading for, or -1 when no piece is falling; tick animates only
     * while it is 0 or more and the highlight is drawn only while it is exactly -1.
     */
    private int dropRow;
    /**
     * Pixel distance the falling piece has travelled down from the top of the board; tick grows it
     * and resets it to 0 on landing.
     */
    private int dropOffset;
    private Game currentGame; //currently active game
    /**
     * Online phase read by run and keyPressed: 0 offline, 1 connecting until both start messages
     * arrive, 2 playing online, 3 waiting for the score list, 4 waiting for the player's own
     * score, 5 after the local player won an online game.
     */
    int networkState;
    /**
     * Raw server text that run parses; run reads it but never clears it, so the writer must
     * replace it before each run.
     */
    public String incomingMessage;
    /**
     * True from the moment an online game is created until the next key, opponent move, chat
     * message or screen change; while true paint shows the opponent boxes in place of dialogText.
     */
    private boolean waitingForOpponent;
    private BitmapFont labelFont;
    /**
     * Text of the centred message box, or null for none. Texts 33, 34 and 63 survive initScreen,
     * and several notices are dismissed by the next key press.
     */
    private String dialogText;
    /**
     * Selects what paint draws and how keys are handled; any change must be followed by
     * initScreen.
     */
    public int screenId;
    /**
     * Menu of the current menu screen, or null on the board; left over from an earlier screen on
     * the help and credits screens, where keyPressed handles keys before reaching it.
     */
    private MenuList menu;
    private int menuX;
    private int menuY;
    private BitmapFont textFont;
    private BitmapFont menuFont;
    private BitmapFont boldFont;
    private BitmapFont subtitleFont;
    /**
     * Help text scroll in lines, bounded by keyPressed to 0..helpTextHeight + 2 and reset to 0
     * when the help screen opens.
     */
    private int helpScrollPos;
    /**
     * Credits scroll in lines, bounded to 0..creditsTextHeight + 2 and reset when the credits
     * screen opens.
     */
    private int creditsScrollPos;
    public String subtitle = "";
    private Image logoImage;
    private Image boardImage;
    private Image backgroundImage;
    /**
     * Current frame of the column highlight, 0 up to animFrames - 1.
     */
    private int animFrame;
    /**
     * Set when fire is pressed on a full column; drawGameBoard then shows text 46 in a box until
     * the next key clears it.
     */
    private boolean invalidMove;
    private Image fourImage;
    private Image explosionImage;
    /**
     * Frame of the explosion strip, cycling 0..8, which is nine frames to match the strip width
     * divided by 9 in initScreen.
     */
    private int explosionFrame;
    public String gameOverText;
    private Image bigPieceImage;
    /**
     * Frame of the four-in-a-row banner, counted up to 4 and then held there.
     */
    private int fourFrame;
    /**
     * Timer driving the animation; a cancelled java.util.Timer cannot be scheduled again, so every
     * restart builds a new Timer and GameTask.
     */
    private Timer gameTimer;
    private GameTask gameTask;
    /**
     * Paint counter for the timed screens; each timed screen advances once this passes its limit,
     * and initScreen resets it to 0 for every screen except 91.
     */
    private int stateTicks;
    /**
     * Counts incoming lines ending in "started"; the online game is created when the second one
     * arrives, and the online menu resets it to 0.
     */
    private int startedCount;
    private String opponentName;
    /**
     * Set by an "in:" message and cleared by a "pls:" message; when true the local player is
     * passed to Game.create as the first player, otherwise the opponent is.
     */
    private boolean opponentIsHost;
    private boolean gameOver;
    /**
     * Winner of the finished game, or null for a draw; chooses the result text, big piece image
     * and end sound.
     */
    private Player2 lastPlayer;
    /**
     * Recomputed for each server line from its error prefixes and ORed with forceRestart on each
     * key; while true any key takes the same path as the right soft key.
     */
    private boolean gameAborted;
    /**
     * Set when an online session breaks off or the player cancels connecting, so that every later
     * key keeps gameAborted true until a menu screen init clears both.
     */
    private boolean forceRestart;
    /**
     * True for games against the computer; sends the end of a game back to the solo menu 6 instead
     * of the mode menu 102, and decides where quitting a game leads.
     */
    private boolean soloGame = false;
    /**
     * Top-ten score pairs held between the list message (state 3) and the player's own score
     * message (state 4); null otherwise.
     */
    private String[][] pendingScores;
    //Aliasing form
    public static Form aliasForm;
    public static Command okCommand;
    public static Command cancelCommand;
    public static TextField aliasField;
    /**
     * Set when this canvas puts up its own Form or Alert, so the next hideNotify only clears it
     * instead of pausing the game.
     */
    public boolean dialogShowing = false;

    /**
     * Pauses a local or running game when something else covers the canvas: unless the hide came
     * from this canvas's own dialog or an online game is still connecting, the board is swapped
     * for the in-game menu 91 and the timer is stopped. Sound is stopped on every hide.
     */
    public final void hideNotify() {
        if (this.dialogShowing) {
            this.dialogShowing = false;
        } else {
            if ((this.networkState != 1) && (this.screenId == 11)) {
                // Recording 91 makes a later return to screen 11 skip the full game reset in
                // initScreen, and since screenId is 91 the common reset at the top of initScreen
                // is skipped too, keeping the board images.
                this.lastScreenId = 91;
                this.screenId = lastScreenId;
                this.dialogText = null;
                this.invalidMove = false;
                // Stops tick while the menu is up; resuming through the in-game menu schedules a
                // new Timer.
                this.gameTimer.cancel();
                this.initScreen();
                this.repaint();
            }
        }
        Connect4Canvas.soundPlayer.stopAll();
    }

    /**
     * The first show is the normal start and only clears firstShow; every later show sets
     * resumePending so the next key press restarts the music that hideNotify stopped.
     */
    public final void showNotify() {
        if (!this.firstShow) {
            this.resumePending = true;
        } else {
            this.firstShow = false;
        }
    }
    public boolean resumePending = false;
    public boolean firstShow = true;

    /**
     * Prepares only what needs no screen size: app name and version, stored settings, language
     * texts, form commands and the sound player. layoutScreen must run afterwards, once the canvas
     * has its final size, before anything is painted.
     */
    public Connect4Canvas(Connect4MIDlet midlet) {
        this.dropRow = -1;
        this.returnScreen = -1;
        this.midlet = midlet;
        this.screenId = 0;

        try {
            // getAppProperty returns null for a missing attribute, so appVersion can be null here;
            // the "null" text is used only when the call throws.
            this.appName = midlet.getAppProperty("MIDlet-Name");
            this.appVersion = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            this.appVersion = "null";
        }
        if (Connect4Canvas.recordData == null) {
            canExitApp = false;
            Connect4Canvas.hasNickname = false;
        }

        // Settings load before the sound player is created, so the stored sound flag is what gets
        // copied into it below.
        Connect4Canvas.loadSettings();
        this.localizer = new LanguageText();
        // locale is fixed just above, so only the branch matching its prefix runs; the chain maps
        // language prefixes to language indexes 0 to 5 and loads nothing for any other prefix.
        this.locale = "it-IT";
        if (this.locale.startsWith("en")) {
            this.localizer.loadLanguage(0);
        } else if (this.locale.startsWith("fr")) {
            this.localizer.loadLanguage(1);
        } else if (this.locale.startsWith("it")) {
            this.localizer.loadLanguage(2);
        } else if (this.locale.startsWith("de")) {
            this.localizer.loadLanguage(3);
        } else if (this.locale.startsWith("es")) {
            this.localizer.loadLanguage(4);
        } else if (this.locale.startsWith("cs")) {
            this.localizer.loadLanguage(5);
        }
        // Comes after the language is loaded because the default name is language text 45.
        if (Connect4Canvas.playerName == null) {
            Connect4Canvas.playerName = LanguageText.getString(45);
        }
        // Priorities 0 and 1 order the two commands.
        Connect4Canvas.okCommand = new Command(LanguageText.getString(35), Command.OK, 0);
        Connect4Canvas.cancelCommand = new Command(LanguageText.getString(36), Command.ITEM, 1);

        // Later sound toggles in handleMenuAction set both the static flag and the player's field,
        // so both stay in step from here on.
        Connect4Canvas.soundPlayer = new MusicPlayer();
        Connect4Canvas.soundPlayer.soundEnabled = Connect4Canvas.soundEnabled;
    }

    // Initializes dimensions, fonts and text measures
    public final void layoutScreen() {
        // Everything here depends on getWidth and getHeight, so it runs once the canvas knows its
        // size; any exception is printed and the rest of the layout is skipped. Example: a 176 px
        // wide canvas falls in the third size class, giving 6 highlight frames, a 20 px bar and an
        // 8 px top margin.
        try {
            //initialize sizes
            canvasWidth = this.lastWidth = this.getWidth();
            canvasHeight = this.getHeight();

            if (canvasWidth < 110) {
                Connect4Canvas.animFrames = 4;
                Connect4Canvas.barHeight = 10;
                this.topMargin = 2;
            } else if (canvasWidth < 176) {
                Connect4Canvas.animFrames = 4;
                Connect4Canvas.barHeight = 14;
                this.topMargin = 4;
            } else if (canvasWidth < 321) {
                Connect4Canvas.animFrames = 6;
                Connect4Canvas.barHeight = 20;
                this.topMargin = 8;
            } else {
                Connect4Canvas.animFrames = 6;
                Connect4Canvas.barHeight = 32;
                this.topMargin = 12;
            }
            // Screen centre used to place logos and message boxes; the shift halves the size, so a
            // 176 px width gives 88.
            this.centerY = canvasHeight >> 1;
            this.centerX = canvasWidth >> 1;

            System.out.println("Width:" + this.getWidth() + " Height:" + this.getHeight());

            // subtitle is drawn only on canvases taller than 130 px, and the subtitle height below
            // counts only when subtitle is longer than one character, so after this it adds
            // nothing to the text area.
            if (canvasHeight > 130) {
                this.subtitle = "";
            }
            this.networkState = 0;
            // initialize fonts
            System.out.println("1");
            // Font index 0 serves both labels and body text, 1 menus, 2 bold text and 3 subtitles.
            this.labelFont = new BitmapFont(0);
            System.out.println("2");
            this.textFont = new BitmapFont(0);
            System.out.println("3");
            this.menuFont = new BitmapFont(1);
            System.out.println("4");
            this.boldFont = new BitmapFont(2);
            System.out.println("5");
            this.subtitleFont = new BitmapFont(3);

            //measure some string widths and heights
            this.textWidth = this.menuFont.measureWidth(this.textFont.toBytes(LanguageText.getString(46)));
            this.fontHeight = this.menuFont.getLineHeight();
            int subtitleHeight = 0;
            if (this.subtitle.length() > 1) {
                subtitleHeight = this.subtitleFont.getLineHeight();
            }
            this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
            this.logoHeight = this.logoImage.getHeight();
            // Top of the scrolling text area is just below the logo (and subtitle), and its height
            // runs to the soft-key bar.
            int aTop = this.logoHeight + subtitleHeight + 2;
            int aHeight = canvasHeight - aTop - Connect4Canvas.barHeight;

            // Two lines are held back from the visible count. Example: height 208, logo 40, bar
            // 20, no subtitle gives aTop 42 and aHeight 146; with a 12 px line that is 12 lines,
            // so maxLines is 10.
            this.maxLines = aHeight / this.textFont.getLineHeight() - 2;

            System.out.println(Connect4Canvas.playerName);
            // Make the help text more personalized
            if (Connect4Canvas.hasNickname) {
                if ("it-IT".startsWith("fr")) {
                    this.helpText = "\n\n" + Connect4Canvas.playerName + " :" + "\n" + LanguageText.getString(64) + LanguageText.getString(65);
                } else {
                    this.helpText = "\n\n" + Connect4Canvas.playerName + ":" + "\n" + LanguageText.getString(64) + LanguageText.getString(65);
                }
            } else {
                this.helpText = LanguageText.getString(65);
            }

            // The measured height of the full help text less maxLines becomes the scroll limit
            // that keyPressed and paint use, allowing up to helpTextHeight + 2 down steps.
            byte[] bytesText = this.textFont.toBytes(LanguageText.getString(42) + this.helpText);
            helpTextHeight = (this.textFont.measureHeight(bytesText, canvasWidth) - this.maxLines);

            // Credits are measured the same way, giving the scroll limit for screen 103.
            bytesText = this.textFont.toBytes(this.appName + LanguageText.getString(54) + "\n" + LanguageText.getString(58) + " " + this.appVersion);
            creditsTextHeight = (this.textFont.measureHeight(bytesText, canvasWidth) - this.maxLines);

            // The centre box has to hold the longest scroll hint, both labels joined by a slash,
            // plus 4 px; the es locale uses arrow characters instead of texts 39 and 40.
            if (this.locale.startsWith("es")) {
                this.centerButtonWidth = this.textFont.stringWidth("^/v") + 4;
            } else {
                this.centerButtonWidth = this.textFont.stringWidth(LanguageText.getString(39) + "/" + LanguageText.getString(40)) + 4;
            }
            // Each side soft-key box gets half the width less half the centre box and 2 px.
            // Example: width 176 and a 40 px centre box give 88 - 20 - 2 = 66 px.
            this.softKeyWidth = (canvasWidth >> 1) - (this.centerButtonWidth >> 1) - 2;

            // screenId is still 0 from the constructor, so this opens the first splash screen and
            // starts its 500 ms timer.
            this.initScreen(); // init first screen
        } catch (Exception e) {
            System.out.println("Caught in doLoading " + e.toString());
        }
    }

    // Handles keys for most screens
    public final void keyPressed(int aKeyCode) {
        // Keys are filtered in order: transition screens, the opponent boxes, dismissable notices,
        // music resume, key mapping, then back navigation or the current screen's own handling;
        // every path that gets through ends with a repaint.
        System.out.println("aKeyCode=" + aKeyCode);
        // Screens 14 to 16 run the four-in-a-row, explosion and result sequence on their own, so
        // every key is ignored there.
        if ((this.screenId >= 14) && (this.screenId < 17)) {
            return;
        }        

        int action = 0;
        if (this.dialogText != null) {
            System.out.println("dlgInfoText: " + this.dialogText);
        }

        // While the opponent boxes are shown, the first key only dismisses them and does nothing
        // else.
        if (this.waitingForOpponent) {
            this.waitingForOpponent = false;
            this.repaint();
            System.out.println("dlgOppPlayer is true");
            return;
        }

        // These notices (invalid move, missing or cancelled alias, alias set, and the two
        // connection errors) are cleared by any key, and that key is consumed.
        if (this.dialogText != null && (this.dialogText.startsWith(LanguageText.getString(46)) || this.dialogText.startsWith(LanguageText.getString(32)) || this.dialogText.startsWith(LanguageText.getString(63)) || this.dialogText.startsWith(LanguageText.getString(18)) || this.dialogText.startsWith(LanguageText.getString(34)) || this.dialogText.startsWith(LanguageText.getString(33)))) {
            this.dialogText = null;
            this.invalidMove = false;
            this.repaint();
            return;
        }

        // restart the music after the canvas was hidden
        if (this.resumePending) {
            // The board (11) and its menu (91) resume music 0; every other screen resumes music 2.
            if (this.screenId != 11 && this.screenId != 91) {
                Connect4Canvas.soundPlayer.stopAll();
                Connect4Canvas.soundPlayer.play(2);
            } else {
                Connect4Canvas.soundPlayer.stopAll();
                Connect4Canvas.soundPlayer.play(0);
            }
            this.resumePending = false;
        }
        // soft keys have no game action
        if (aKeyCode == -6 || aKeyCode == 6 || aKeyCode == -7
                || aKeyCode == 7) {
            action = 0;
        } else {
            action = this.getGameAction(aKeyCode);
        }
        // Number keys override the device mapping: 1 up, 3 down, 2 left, star right and pound
        // fire, so these work even where getGameAction maps them differently.
        if (aKeyCode == Canvas.KEY_NUM1) {
            action = Canvas.UP;
        } else if (aKeyCode == Canvas.KEY_NUM3) {
            action = Canvas.DOWN;
        } else if (aKeyCode == Canvas.KEY_NUM2) {
            action = Canvas.LEFT;
        } else if (aKeyCode == Canvas.KEY_STAR) { //STAR = * (asterisk)
            action = Canvas.RIGHT;
        } else if (aKeyCode == Canvas.KEY_POUND) // POUND = # 
        {
            aKeyCode = Canvas.FIRE;
            action = Canvas.FIRE;
        }
        // On the main menu the left soft key selects the highlighted item, so it is turned into
        // fire and its key code cleared so the soft-key tests below ignore it.
        if ((aKeyCode == -6 || aKeyCode == 6) && (this.screenId == 5)) {
            aKeyCode = 0;
            action = Canvas.FIRE;
        }
        try {
            // Once forceRestart is set, every key takes the back path below until initScreen
            // clears both flags on a menu or game screen.
            this.gameAborted |= this.forceRestart;
            if (this.screenId == 16){
                this.repaint();
                return;
            }
            // Back navigation for the right soft key or an aborted session; most branches only
            // choose the next screen and share the initScreen call at the end.
            if (aKeyCode == -7 || aKeyCode == 7 || this.gameAborted) {
                if (this.screenId == 5) { // main menu	
                    this.screenId = 19;
                } else if ((this.screenId == 11) && (!this.gameOver) && (!this.gameAborted)) {
                    System.out.println("In screenId == SCR_ID_GAME");
                    if (this.networkState == 1) {
                        System.out.println("networkState == NETWORK_STATE_STARTING_GAME");
                        this.waitingForOpponent = false;
                        this.forceRestart = true;
                        this.screenId = 8;
                        initScreen();                		
                        this.repaint();
                        return;
                    } else {
                        System.out.println("else networkState == NETWORK_STATE_STARTING_GAME");

                        if (this.screenId != 14 && this.screenId != 15 && this.screenId != 16){
                            System.out.println("else networkState == NETWORK_STATE_STARTING_GAME dlgInfoText == null");
                            this.screenId = 91;
                            this.lastScreenId = 91;
                            this.dialogText = null;
                            this.invalidMove = false;
                            this.gameTimer.cancel();
                            this.initScreen();
                            this.repaint();
                        }
                        return;
                    }
                } else if (this.screenId == 103
                        || this.screenId == 12
                        || this.screenId == 19
                        || this.screenId == 101
                        || this.screenId == 102) {
                    // Options, credits, exit confirmation, name info and mode menu all lead back
                    // to the main menu.
                    this.screenId = 5;

                } else if (this.screenId == 10) { // help screen
                    // Help goes back to whichever screen opened it, the main menu (5) or the
                    // in-game menu (91).
                    this.screenId = this.returnScreen; // return
                } else if (this.screenId == 6
                        || this.screenId == 8) { // single/network play select
                    this.screenId = 102;
                } else if (this.screenId == 9) {
                    // Backing out of the quit confirmation returns to the paused in-game menu;
                    // initScreen for 91 then sets its own soft keys.
                    this.lastScreenId = 91;
                    this.screenId = this.lastScreenId;
                    this.setSoftKeys(5);
                } else if (this.screenId == 18) {
                    if (canExitApp) {
                        this.midlet.notifyDestroyed();
                    }
                } else if (this.screenId == 91) {
                    // The in-game menu has no back target; the game is resumed only through its
                    // menu entry, and returning here skips initScreen.
                    return; // don't go anywhere from here
                } else if (this.screenId == 13) {
                    this.screenId = 8;
                } else if (this.screenId == 17) {
                    System.out.println("RSK: REMATCH");
                    this.currentGame = null;
                    System.out.println("" + rematchPossible);
                    // After a finished game, back leads to the solo menu for computer games, the
                    // main menu for local two-player games, and the online menu otherwise.
                    this.screenId = (this.soloGame ? 6 : (rematchPossible ? 5 : 8));
                }
                this.initScreen();
            } else if (aKeyCode == Canvas.KEY_NUM0 && this.networkState == 2) {
                showInputForm(LanguageText.getString(38));
            } else if (this.screenId == 10) {
                // Up and down scroll the help one line per key within 0..helpTextHeight + 2.
                if (action == Canvas.DOWN) {
                    if (this.helpScrollPos < helpTextHeight + 2) {
                        this.helpScrollPos++;
                    }
                } else if (action == Canvas.UP) {
                    if (this.helpScrollPos > 0) {
                        this.helpScrollPos--;
                    }
                }
            } else if (this.screenId == 103) {
                if (action == Canvas.DOWN) {
                    if (this.creditsScrollPos < creditsTextHeight + 2) {
                        this.creditsScrollPos++;
                    }
                } else if (action == Canvas.UP) {
                    if (this.creditsScrollPos > 0) {
                        this.creditsScrollPos--;
                    }
                }
            } else if (this.screenId == 17) {
                // The left soft key on the rematch screen goes back to the board; initScreen runs
                // a full game reset there because lastScreenId is 11, and only then is the game
                // restarted.
                if (aKeyCode == -6 || aKeyCode == 6) {
                    System.out.println("LSK: REMATCH");
                    this.screenId = 11;
                    this.initScreen();
                    this.currentGame.restart();
                    this.repaint();
                }
            } else if (this.screenId == 19) {
                // The left soft key on the exit confirmation opens the exit screen 18, which ends
                // the application on the next tick.
                if (aKeyCode == -6 || aKeyCode == 6) {
                    System.out.println("Trying to exit");
                    if (this.dialogText != LanguageText.getString(24)) {
                        this.screenId = 18;
                        this.initScreen();
                    }
                }
            } else if (this.screenId == 9) {
                // Confirming quit drops the game and its animation state; lastScreenId -1 makes
                // the next game screen do a full reset. The next screen follows the same rule as
                // leaving the rematch screen.
                if (aKeyCode == -6 || aKeyCode == 6) {
                    Connect4Canvas.soundPlayer.stopAll();
                    this.dropRow = -1;
                    this.dropOffset = 0;
                    this.moveMade = false;
                    this.currentGame = null;
                    this.screenId = (this.soloGame ? 6 : (rematchPossible ? 5 : 8));
                    this.lastScreenId = -1;
                    this.initScreen();
                }
            } else if (this.screenId == 101) {
            } else if (this.screenId == 18) {
                // Game screen keys and menu keys
            } else if (this.menu != null) {
                // On menu screens the left soft key and fire become either fire (navigate) or -10
                // (toggle the highlighted setting). -10 is used on the options screen, on item 2
                // of the solo menu and on item 1 of the in-game menu, the same cases where
                // drawStatusBar labels the left key with text 29.
                this.dialogText = null;
                if (aKeyCode == -6 || aKeyCode == 6 || action == Canvas.FIRE) {
                    if ((this.screenId != 8)
                            && (this.screenId == 12 || (this.screenId == 6 && this.menu.selected == 2) || (this.screenId == 91 && this.menu.selected == 1))) {
                        action = -10;
                    } else {
                        action = Canvas.FIRE;
                    }
                }
                // MenuList gets the action; initScreen registers this canvas as the menu's
                // listener.
                this.menu.handleKey(action);
            } else if (this.screenId == 11) {
                System.out.println("" + this.currentGame == null);
                if (this.currentGame == null) {
                    return;
                }
                this.invalidMove = false;
                this.dialogText = null;
                System.out.println("dlgInfoText = null;");
                this.waitingForOpponent = false;
                // While a remote or computer player is to move, keys only show the waiting text
                // 24.
                if ((this.currentGame.getCurrentPlayer().kind == Player2.KIND_REMOTE) || (this.currentGame.getCurrentPlayer().kind == Player2.KIND_COMPUTER)) {
                    this.dialogText = LanguageText.getString(24);
                    this.repaint();
                    return; // wait for other player's move
                }
                // Fire on a full column flags an invalid move; otherwise moveMade locks the column
                // and the piece starts falling, and tick takes over from here.
                if (action == Canvas.FIRE) {
                    this.dropRow = this.currentGame.findDropRow(this.selectedColumn);
                    if (this.dropRow < 0) {
                        this.invalidMove = true;
                    } else {
                        this.moveMade = true;
                        this.currentGame.startDrop(this.selectedColumn);
                    }
                } else if ((action == Canvas.RIGHT || action == Canvas.LEFT) && !this.moveMade) {
                    // The column wraps around: right from 6 gives 0, left from 0 gives 6.
                    int inc = (action == Canvas.RIGHT) ? 1 : -1;
                    this.selectedColumn += inc;
                    if (this.selectedColumn >= 7) {
                        this.selectedColumn = 0;
                    }
                    if (this.selectedColumn < 0) {
                        this.selectedColumn = 6;
                    }
                }
            }
        } catch (Exception e) {
        }
        this.repaint();
    }
    /**
     * True from the fire key until finishDrop runs, so the column cannot change while the piece is
     * falling.
     */
    public boolean moveMade = false;

    /**
     * Runs when tick sees the falling piece land. The row is looked up again from the board
     * because tick has already reset dropRow to -1, and the turn passes to the other player
     * whether or not the game ended.
     */
    public final void finishDrop() {
        this.moveMade = false;
        int row = this.currentGame.findDropRow(this.selectedColumn);
        this.placeMove(this.selectedColumn, row);
        Player2 nextPlayer = this.currentGame.switchTurn();
        // gameOver is true here only when placeMove ended the game. Otherwise, when the turn
        // passes to a remote or computer player, the waiting text is shown, and a computer player
        // is started on its move.
        if (!this.gameOver) {
            this.dialogText = null;
            if (nextPlayer.kind == Player2.KIND_REMOTE) {
                if (!this.gameOver) {
                    this.dialogText = LanguageText.getString(24);
                }
            } else if (!this.gameOver && nextPlayer.kind == Player2.KIND_COMPUTER) {
                this.dialogText = LanguageText.getString(24);
                nextPlayer.startMove();
            }
        } else if (nextPlayer.kind == Player2.KIND_REMOTE && !this.gameOver) {
            this.dialogText = LanguageText.getString(24);
        }
    }

    /**
     * Menu items are matched by their current text against language strings, so each menu array
     * must hold those same strings. Fire navigates or starts games, and -10 toggles difficulty or
     * sound; any exception is swallowed, leaving the screen as it was.
     */
    public final void handleMenuAction(MenuList menu, int action) {
        try {
            MenuItem item = menu.getItem(menu.selected);
            // item.current picks the displayed alternative of items that have more than one text.
            String text = item.getText(item.current);
            if (action == Canvas.FIRE) {
                if (this.screenId == 5) {
                    // Main menu: texts 11, 3, 4, 53, the name entry and 5 open the mode menu,
                    // options, help (returning here), credits, name info and exit confirmation.
                    if (text.equals(LanguageText.getString(11))) {
                        this.screenId = 102;
                    } else if (text.equals(LanguageText.getString(3))) {
                        this.screenId = 12;
                    } else if (text.equals(LanguageText.getString(4))) {
                        this.returnScreen = 5;
                        this.screenId = 10;
                    } else if (text.equals(LanguageText.getString(53))) {
                        this.screenId = 103;
                    } else if (text.equals(LanguageText.getString(45)) || text.equals(Connect4Canvas.playerName)) {
                        this.screenId = 101;
                    } else if (text.equals(LanguageText.getString(5))) {
                        this.screenId = 19;
                    }
                    this.initScreen();
                } else if (this.screenId == 6) {
                    if (text.equals(LanguageText.getString(6))) {
                        Connect4Canvas.soundPlayer.stopAll();
                        this.soloGame = true;
                        // Human moves first against the computer at the stored difficulty; -1 is
                        // passed as the human's level.
                        this.currentGame = Game.create(this, LanguageText.getString(16), Player2.KIND_HUMAN, -1, LanguageText.getString(17), Player2.KIND_COMPUTER, Connect4Canvas.difficulty);
                        this.screenId = 11;
                        this.initScreen();
                    } else if (text.equals(LanguageText.getString(7))) {
                        Connect4Canvas.soundPlayer.stopAll();
                        this.screenId = 11;
                        this.soloGame = true;
                        // The computer moves first, so its move is started straight away; text 24
                        // is set after initScreen because initScreen clears most dialog texts.
                        this.currentGame = Game.create(this, LanguageText.getString(16), Player2.KIND_COMPUTER, Connect4Canvas.difficulty, LanguageText.getString(17), Player2.KIND_HUMAN, -1);
                        this.initScreen();
                        Player2 current = this.currentGame.getCurrentPlayer();
                        current.startMove();
                        this.dialogText = LanguageText.getString(24);
                    } 
                } else if (this.screenId == 8) {
                    if (text.equals(LanguageText.getString(11))) {
                        // An alias is needed to go online; the "empty" and "null" prefixes are
                        // markers for no usable alias and lead to notice 32 instead.
                        if (Connect4Canvas.playerAlias != null && !Connect4Canvas.playerAlias.startsWith("empty")
                                && !Connect4Canvas.playerAlias.startsWith("null")) {
                            this.screenId = 11;
                            this.initScreen();
                            // Set after initScreen for the same reason; state 1 makes run treat
                            // the next messages as the connection handshake.
                            this.dialogText = LanguageText.getString(23);
                            this.networkState = 1;
                        } else {
                            this.dialogText = LanguageText.getString(32);
                        }
                    } else if (text.equals(LanguageText.getString(12))) {
                        // Text 18 gets the alias appended in paint once the form closes.
                        this.dialogText = LanguageText.getString(18);
                        System.out.println("Trying to setup dialog");
                        this.showInputForm(LanguageText.getString(12));
                    } else if (text.equals(LanguageText.getString(13))) {
                        // State 3 makes run parse the next message as a score list; text 22 stays
                        // until that list arrives.
                        this.networkState = 3;
                        this.screenId = 13;
                        this.initScreen();
                        this.dialogText = LanguageText.getString(22);
                    }
                } else if (this.screenId == 102) {
                    // Mode menu: text 0 opens the solo menu, text 1 starts a local game between
                    // two humans, text 2 opens the online menu. rematchPossible is true only for
                    // the local modes.
                    if (text.equals(LanguageText.getString(0))) {
                        this.screenId = 6;
                        this.soloGame = true;
                        rematchPossible = true;
                    } else if (text.equals(LanguageText.getString(1))) {
                        Connect4Canvas.soundPlayer.stopAll();
                        this.soloGame = false;
                        rematchPossible = true;
                        this.currentGame = Game.create(this, LanguageText.getString(16), Player2.KIND_HUMAN, -1, LanguageText.getString(17), Player2.KIND_HUMAN, -1);
                        this.screenId = 11;
                    } else if (text.equals(LanguageText.getString(2))) {
                        this.soloGame = false;
                        rematchPossible = false;
                        this.screenId = 8;
                    }
                    this.initScreen();
                } else if (this.screenId == 91) {
                    // Resuming leaves lastScreenId at 91, so initScreen for 11 only builds a new
                    // timer and keeps the board as it was.
                    if (text.equals(LanguageText.getString(62))) {
                        System.out.println("Here");
                        this.menu = null;
                        this.screenId = 11;
                        this.setSoftKeys(33);
                    } else if (text.equals(LanguageText.getString(4))) {
                        // Help opened from the in-game menu returns to it.
                        this.returnScreen = 91;
                        this.screenId = 10;
                    } else if (text.equals(LanguageText.getString(55))) {
                        this.screenId = 9;
                    }
                    this.initScreen();
                }
            } else if (action == -10) {
                // Texts 8, 9 and 10 set difficulty 0, 1 and 2. The new values are written out by
                // saveSettings the next time the main menu or a game screen is initialized.
                if (this.screenId == 6) {
                    if (text.equals(LanguageText.getString(8))) {
                        Connect4Canvas.difficulty = 0;
                    } else if (text.equals(LanguageText.getString(9))) {
                        Connect4Canvas.difficulty = 1;
                    } else if (text.equals(LanguageText.getString(10))) {
                        Connect4Canvas.difficulty = 2;
                    }
                } else if (this.screenId == 12 || this.screenId == 91) {
                    if (text.equals(LanguageText.getString(14))) {
                        Connect4Canvas.soundEnabled = false;
                        Connect4Canvas.soundPlayer.soundEnabled = false;
                        Connect4Canvas.soundPlayer.stopAll();
                    } else if (text.equals(LanguageText.getString(15))) {
                        Connect4Canvas.soundEnabled = true;
                        Connect4Canvas.soundPlayer.soundEnabled = true;
                        // Turning sound on restarts the music of the current context: music 2 on
                        // the options screen, music 0 in the in-game menu.
                        if (this.screenId == 12) {
                            Connect4Canvas.soundPlayer.play(2);
                        } else {
                            Connect4Canvas.soundPlayer.play(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Starts dropping a piece into the given column
    public final void dropPiece(int column) {
        // Starts the opponent's piece falling in the given column, for run. Unlike the local fire
        // key it leaves moveMade unset, and exceptions, such as no current game, are swallowed.
        try {
            this.dialogText = null;
            this.selectedColumn = column;
            this.dropRow = this.currentGame.findDropRow(this.selectedColumn);
            this.currentGame.startDrop(this.selectedColumn);
        } catch (Exception e) {
        }
    }

    // Ticker animation
    public final void tick() {
        // The exit screen sets this flag, and the tick after it ends the application.
        if (this.exitRequested) {
            this.midlet.notifyDestroyed();
        }
        this.animFrame++;
        if (this.animFrame >= Connect4Canvas.animFrames) {
            this.animFrame = 0;
        }
        // The piece falls half a row per tick and lands after falling (6 - dropRow) rows, the same
        // offset drawGameBoard uses for placed pieces. Example: rowSpacing 20 and dropRow 2 give a
        // 10 px step and an 80 px fall, so it lands on the 8th tick.
        if (this.dropRow >= 0) {
            this.dropOffset += Connect4Canvas.rowSpacing >> 1;
            if (this.dropOffset >= (6 - this.dropRow) * Connect4Canvas.rowSpacing) {
                this.dropRow = -1;
                this.dropOffset = 0;
                this.finishDrop();
            }
        }
        this.repaint();
    }

    // Stream data
    private Vector splitLines(String str) {
        // Splits on newlines, dropping the newline characters. "a\nb\n" gives "a" and "b", and
        // null gives an empty vector. A string whose first newline is at index 0, or that has
        // none, comes back whole as one element.
        Vector lines = new Vector();
        if (str != null) {
            if (str.indexOf("\n") > 0) {
                int start = 0;
                int end;
                // end is the index just past the next newline; indexOf returns -1 when none is
                // left, making end 0 and ending the loop.
                while ((end = str.indexOf("\n", start) + 1) > 0) {
                    lines.addElement(str.substring(start, end - 1));
                    start = end;
                }
                // the line after the last newline
                if (start < str.length()) {
                    lines.addElement(str.substring(start));
                }
            } else {
                lines.addElement(str);
            }
        }
        return lines;
    }

    public final void run() {
        // Handles the server text in incomingMessage. In states 3 and 4 the whole text is one
        // message, because newlines there separate score fields; otherwise each line is handled on
        // its own. Exceptions are caught per line, so a bad line does not stop the ones after it.
        if (this.incomingMessage != null) {
            String message = null;
            int startStr = 0;
            Vector values = null;

            if (networkState != 3 && networkState != 4) {
                values = this.splitLines(this.incomingMessage);
            } else {
                values = new Vector();
                values.addElement(this.incomingMessage);
            }

            Enumeration vals = values.elements();
            while (vals.hasMoreElements()) {
                message = (String) vals.nextElement();
                try {

                    // Error prefixes mark the session as failed; because this is recomputed for
                    // every line, a later ordinary line clears the flag again.
                    this.gameAborted = (message.startsWith("Document not found") || message.startsWith("timeout") || message.startsWith("out:") || message.startsWith("err"));
                    // count the server startup messages
                    if (message.endsWith("started")) {
                        this.startedCount++;
                    }
                    switch (this.networkState) {
                        case 3:
                            // get highscore

                            if (this.gameAborted) {
                                // A failed score request goes back to the online menu; text 37 is
                                // set after initScreen so it is not cleared, and continue moves on
                                // to the next line.
                                this.screenId = 8;
                                this.initScreen();
                                this.dialogText = LanguageText.getString(37);
                                this.repaint();
                                continue;
                            }

                            this.pendingScores = null;
                            String[][] scores = new String[10][2];
                            boolean hasMyScore = false;
                            int strCount = 0;
                            int scorePtr = 1;
                            startStr = 0;
                            // Fields arrive as "score;name;score;name;...": the first field of
                            // each pair goes to slot 1 and the second to slot 0, so
                            // "12;bob;9;ann;" gives {"bob","12"} and {"ann","9"}. A field is
                            // stored only when a ';' or newline follows it, so the last field
                            // needs a trailing separator. At most 10 pairs are read, and only the
                            // complete pairs are kept.
                            for (int loop = 0; (loop < message.length()) && (strCount < scores.length); loop++) {
                                if ((loop == message.length()) || (message.charAt(loop) == ';') || (message.charAt(loop) == '\n')) {
                                    String str = message.substring(startStr, loop).trim();
                                    // scorePtr counts 1 then 0, so each pair fills slot 1 first
                                    // and slot 0 second.
                                    scores[strCount][scorePtr--] = str;
                                    // Notes whether the stored alias appears as any field of the
                                    // list, comparing case-sensitively.
                                    hasMyScore |= (hasMyScore || ((Connect4Canvas.playerAlias != null) && Connect4Canvas.playerAlias.equals(str)));
                                    System.out.println("str='" + str + "' alias='" + Connect4Canvas.playerAlias + "'");

                                    if (scorePtr < 0) {
                                        strCount++;
                                        scorePtr = 1;
                                    }
                                    startStr = loop + 1;
                                }
                            }
                            // Trims the array to the complete pairs; a dangling first half of a
                            // pair is left out because strCount has not moved past it.
                            String[][] found = new String[strCount][];
                            System.arraycopy(scores, 0, found, 0, strCount);
                            scores = found;
                            // the player is not in the top 10: wait for his own score
                            if (!hasMyScore && Connect4Canvas.playerAlias != null) {
                                this.pendingScores = scores;
                                this.networkState = 4;
                                continue;
                            }

                            // Names come from slot 0 and scores from slot 1; Integer.parseInt
                            // throws on a non-numeric score, and the catch then skips the rest of
                            // this line.
                            this.highScoreNames = new String[scores.length];
                            this.highScoreValues = new int[scores.length];

                            for (int loop = 0; loop < scores.length; loop++) {
                                this.highScoreNames[loop] = scores[loop][0];
                                this.highScoreValues[loop] = Integer.parseInt(scores[loop][1]);
                            }
                            // Clears the loading text 22 so screen 13 shows the list.
                            this.dialogText = null;
                            break;
                        case 4:
                            // The player's own score becomes a row after the parked list. Every
                            // value slot must hold a number for the parse below.
                            scores = new String[this.pendingScores.length + 1][2];
                            if (Connect4Canvas.playerAlias != null) {
                                for (int loop = 0; loop < this.pendingScores.length; loop++) {
                                    scores[loop][0] = this.pendingScores[loop][0];
                                    scores[loop][1] = this.pendingScores[loop][1];
                                }
                                scores[this.pendingScores.length][0] = Connect4Canvas.playerAlias;
                                scores[this.pendingScores.length][1] = message;
                            }

                            this.highScoreNames = new String[scores.length];
                            this.highScoreValues = new int[scores.length];

                            for (int loop = 0; loop < scores.length; loop++) {
                                this.highScoreNames[loop] = scores[loop][0];
                                this.highScoreValues[loop] = Integer.parseInt(scores[loop][1]);
                            }
                            this.pendingScores = null;
                            this.dialogText = null;
                            break;
                        case 5:
                            // upload highscore
                            if (this.gameAborted) {
                                this.screenId = 8;
                                this.initScreen();
                                this.dialogText = LanguageText.getString(37);
                                this.repaint();
                            }
                            break;

                        case 1:
                            // Handshake lines: "OK:" gives the alias the server accepted, "in:"
                            // names an opponent who hosts, "pls:" names an opponent before the
                            // first comma, and the second "started" line creates the game.
                            // Example: "pls:ann,bob" sets opponentName to "ann".
                            String other = null;
                            if (this.gameAborted) {
                                // Connection failed: show text 33 (kept by initScreen) and force
                                // the next keys onto the back path.
                                this.dialogText = LanguageText.getString(33);
                                this.waitingForOpponent = false;
                                this.forceRestart = true;
                                this.screenId = 8;
                                this.initScreen();
                                this.repaint();
                            } else if (message.startsWith("OK:")) {
                                Connect4Canvas.playerAlias = message.substring(3);
                            } else if (message.startsWith("in:")) {
                                this.opponentIsHost = true;
                                this.opponentName = message.substring(3);
                            } else if (message.startsWith("pls:")) {
                                int listPos = message.indexOf(',');
                                if (listPos > 0) {
                                    this.opponentIsHost = false;
                                    this.opponentName = message.substring(4, listPos);
                                }
                            } else if ((message.endsWith("started")) && (this.startedCount >= 2)) {
                                // both start messages arrived: create the game now
                                this.startedCount = 0;
                                if (this.currentGame == null) {
                                    if (this.opponentIsHost) {
                                        // Game.create takes the first player before the second, so
                                        // with a hosting opponent the local player is placed
                                        // first, otherwise the opponent is.
                                        this.currentGame = Game.create(this, Connect4Canvas.playerAlias, Player2.KIND_HUMAN, -1, this.opponentName, Player2.KIND_REMOTE, -1);
                                    } else {
                                        this.currentGame = Game.create(this, this.opponentName, Player2.KIND_REMOTE, -1, Connect4Canvas.playerAlias, Player2.KIND_HUMAN, -1);
                                    }
                                }
                                // State 2 routes the next lines to the game-message case, and the
                                // opponent boxes are shown until the next key or move.
                                this.networkState = 2;
                                this.dialogText = null;
                                this.waitingForOpponent = true;
                            }
                            break;

                        case 2:
                            if (this.gameAborted) {
                                // The game broke off: text 34 is shown and kept by initScreen, and
                                // the next keys leave through the back path.
                                this.dialogText = LanguageText.getString(34);
                                this.waitingForOpponent = false;
                                this.forceRestart = true;
                                this.screenId = 8;
                                this.initScreen();
                                this.repaint();
                            } else if (message.startsWith("mov")) {
                                this.waitingForOpponent = false;
                                this.dialogText = null;
                                // A move line holds the mover's alias between its first and last
                                // colon and the column after the last colon. Example: "mov:ann:4"
                                // gives alias "ann" and column 4; aliases are compared ignoring
                                // case.
                                int firstColon = message.indexOf(':');
                                int lastColon = message.lastIndexOf(':');
                                other = message.substring(firstColon + 1, lastColon);
                                if (other.toLowerCase().equals(Connect4Canvas.playerAlias.toLowerCase())) {
                                    // own move echoed back by the server
                                } else {
                                    this.selectedColumn = Integer.parseInt(message.substring(lastColon + 1));
                                    this.dropPiece(this.selectedColumn);
                                }

                            } else if (message.startsWith("msg")) {
                                this.waitingForOpponent = false;
                                this.dialogText = null;
                                // Chat lines use the same layout: the alias between the first and
                                // last colon, then the text after the last colon.
                                int firstColon = message.indexOf(':');
                                int lastColon = message.lastIndexOf(':');
                                String alias = message.substring(firstColon + 1, lastColon);
                                if (alias.toLowerCase().equals(Connect4Canvas.playerAlias.toLowerCase())) {
                                    // own message echoed back by the server
                                } else {
                                    String chatText = message.substring(lastColon + 1);
                                    // Set so that the hideNotify caused by the Alert does not
                                    // pause the game; the Alert closes after 2.5 s and the display
                                    // goes back to this canvas.
                                    dialogShowing = true;
                                    Alert alert = new Alert(null,
                                            chatText,
                                            null, AlertType.INFO);
                                    alert.setTimeout(2500);
                                    Display.getDisplay(this.midlet).setCurrent(alert, this);
                                    dialogShowing = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
            // Only the board and the score screen are repainted, the screens whose content these
            // messages change.
            if ((this.screenId == 11) || (this.screenId == 13)) {
                this.repaint();
            }
        }
    }

    public final void drawTokenRow(Graphics g) {
        // Draws five decorative tokens left to right from tokenImages, starting 10 px off the left
        // edge and advancing by each token's width. Even-numbered tokens hang from the bottom bar
        // and odd-numbered ones sit just below the logo. tokenImages must already be loaded, which
        // initScreen does on screen 4.
        int iX = -10;
        int maxW = 0;

        // Reset on every call so the top/bottom pattern is the same on every paint.
        this.tokenToggle = false;
        for (int loop = 0; loop < 5; loop++) {
            if (this.tokenToggle) {
                g.drawImage(this.tokenImages[loop % this.tokenImages.length], iX, this.logoHeight - 10, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.tokenImages[loop % this.tokenImages.length], iX, this.canvasHeight - Connect4Canvas.barHeight + 8, Graphics.BOTTOM | Graphics.LEFT);
            }
            this.tokenToggle = !this.tokenToggle;
            iX += this.tokenImages[loop % this.tokenImages.length].getWidth();
        }
    }

    // Handles the main drawing
    public final void paint(Graphics g) {
        // Draws the screen chosen by screenId, then any opponent or dialog box, then the soft-key
        // bar and the scroll hints. Transition screens return early without the bar. An exception
        // in the screen content is swallowed, and the bar and hints are still drawn.
        try {
            if (this.screenId == 11) {            
                this.drawGameBoard(g);            
            } else if (screenId >= 14 && screenId <= 17) {
                this.drawTransition(g);
                return;
            } else if (this.screenId == 9) {
                // Quit confirmation: text 25 in a box over the game background, which initScreen
                // keeps for screen 9.
                if (this.backgroundImage != null) {
                    g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // If we are waiting for the opponent, don't draw the info message
                if (!this.waitingForOpponent) {
                    // The box is inset 4 px and spans lastWidth - 8, leaving a 4 px margin on each
                    // side.
                    drawMessageBox(LanguageText.getString(25), 0xEFEFEF, this.labelFont, null, 0x6584F8, 4, this.centerY - 6, this.lastWidth - 8, this.textFont.getLineHeight() + 5, g);
                }
            } else if (this.screenId == 101) {
                // Name info screen: texts 43 and 44 wrapped below the middle on the blue
                // background.
                g.setColor(0x4362D6);
                g.fillRect(0, 0, canvasWidth, canvasHeight + Connect4Canvas.barHeight);
                this.drawTokenRow(g);

                this.textFont.drawWrapped(g, LanguageText.getString(43) + " " + LanguageText.getString(44), (canvasWidth >> 1), (canvasHeight >> 1), canvasWidth - 12, Graphics.TOP | Graphics.HCENTER);
            } else if (this.screenId == 19) {
                // Exit confirmation: the logo and text 56 in a box.
                g.setColor(0x4362D6);
                g.fillRect(0, 0, this.canvasWidth, this.canvasHeight + Connect4Canvas.barHeight);
                g.drawImage(this.logoImage, this.centerX, topMargin, Graphics.TOP | Graphics.HCENTER);
                drawMessageBox(LanguageText.getString(56),
                        0xEFEFEF, this.labelFont, null, 0x6584F8, 4, this.centerY - 6,
                        this.lastWidth - 8, this.textFont.getLineHeight() + 5, g);
            } else if (this.screenId == 18) {
                // Exit screen: the logo centred on white, text 59 at the top and text 60 at the
                // bottom, clipped to the canvas.
                g.setColor(0xffffff);
                g.fillRect(0, 0, canvasWidth, canvasHeight + Connect4Canvas.barHeight);
                g.drawImage(this.logoImage, this.centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                this.textFont.drawWrapped(g, LanguageText.getString(59), (canvasWidth >> 1), 2, canvasWidth, Graphics.TOP | Graphics.HCENTER);
                this.textFont.drawWrapped(g, LanguageText.getString(60), (canvasWidth >> 1), (canvasHeight - 2), canvasWidth - 16, Graphics.BOTTOM | Graphics.HCENTER);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            
            } else if (this.screenId == 13) { // high score list
            
                g.setColor(0x4362D6);
                g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                this.drawTokenRow(g);
                g.drawImage(this.logoImage, this.centerX, topMargin, Graphics.TOP | Graphics.HCENTER);
                int yy;
                // On screens taller than 130 px the list starts below the subtitle, 10 px lower
                // for non-English locales to match drawMenu; otherwise it starts just below the
                // logo.
                if (this.canvasHeight > 130) {
                    if (!this.locale.startsWith("en")) {
                        this.subtitleFont.drawText(g, this.subtitle, this.centerX, this.logoHeight + 10, Graphics.TOP | Graphics.HCENTER);
                        yy = this.logoHeight + 12 + this.subtitleFont.getLineHeight();
                    } else {
                        this.subtitleFont.drawText(g, this.subtitle, this.centerX, this.logoHeight, Graphics.TOP | Graphics.HCENTER);
                        yy = this.logoHeight + 2 + this.subtitleFont.getLineHeight();
                    }
                } else {
                    yy = this.logoHeight + 2;
                }
                // A first name starting with "null" marks an unusable list, and the error text is
                // shown instead. Before the first list arrives the loading text stays.
                if (this.highScoreNames != null && !this.highScoreNames[0].startsWith("null")) {
                    System.out.println("drawing highscores");
                    // Rows are numbered from 1, with the name left-aligned and the score
                    // right-aligned, and at most maxLines rows are drawn.
                    for (int loop = 0; (loop < this.highScoreNames.length) && (loop < Connect4Canvas.maxLines); loop++) {
                        this.textFont.drawText(g, loop + 1 + ". " + this.highScoreNames[loop], 4, yy + (loop * (this.textFont.getLineHeight() + 1)), Graphics.LEFT | Graphics.TOP);
                        this.textFont.drawText(g, highScoreValues[loop] + "", this.canvasWidth - 4, yy + (loop * (this.textFont.getLineHeight() + 1)), Graphics.RIGHT | Graphics.TOP);
                    }
                } else if (this.highScoreNames != null) {
                    this.dialogText = LanguageText.getString(37);
                }
            } else if ((this.screenId > 4) && (this.screenId != 13)) {
                this.drawMenu(g);            
            } else if (this.screenId == 0) {
                g.setColor(0xffffff); //WHITE_BG
                g.fillRect(0, 0, canvasWidth, canvasHeight + Connect4Canvas.barHeight);
                g.drawImage(this.logoImage, this.centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

                // Each splash screen advances on its sixth paint: the test sees 0 to 4 first and
                // passes at 5. The paints come from the repaints the timer causes, so the timing
                // follows the timer period.
                if ((this.stateTicks++) > 4) {
                    this.screenId++;
                    this.initScreen();
                    return;
                }
            } else if (this.screenId == 1) //Licensor 1
            {
                g.setColor(0, 0, 0); //BLACK_BG
                g.fillRect(0, 0, canvasWidth, canvasHeight + Connect4Canvas.barHeight);
                g.drawImage(this.logoImage, this.centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

                if ((this.stateTicks++) > 4) {
                    this.screenId++;
                    this.initScreen();
                    return;
                }
            } else if (this.screenId == 2) {
                g.setColor(0xffffff); //WHITE_BG
                g.fillRect(0, 0, canvasWidth, canvasHeight + Connect4Canvas.barHeight);

                String text = LanguageText.getString(41);

                this.textFont.drawWrapped(g, text, (canvasWidth >> 1), (canvasHeight >> 1), (canvasWidth - 18), Graphics.VCENTER | Graphics.HCENTER);

                if ((this.stateTicks++) > 4) {
                    this.screenId++;
                    this.initScreen();
                    return;
                }
            } else if (this.screenId == 3) {
                g.setColor(0, 0, 0); //BLACK_BG
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.drawImage(this.logoImage, this.centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

                if ((this.stateTicks++) > 4) {
                    this.screenId++;
                    this.initScreen();
                    return;
                }
            } else if (this.screenId == 4) {
                g.setColor(0x4362D6);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                this.drawTokenRow(g);

                // The board outline appears on the title screen only when there is height for it.
                if ((this.boardShape != null) && (this.canvasHeight > 130)) {
                    g.drawImage(this.boardShape, this.centerX, this.canvasHeight - this.topMargin, Graphics.BOTTOM | Graphics.HCENTER);
                }
                g.drawImage(this.logoImage, this.centerX, this.topMargin, Graphics.TOP | Graphics.HCENTER);
                if ((this.stateTicks++) > 4) {
                    // The title screen leads straight to the main menu, whose init cancels the
                    // splash timer.
                    this.screenId = 5;
                    this.initScreen();
                    this.repaint();
                    return;
                }
            }
            // The opponent boxes take precedence over dialogText: the opponent's name above the
            // centre, and below it text 19 when the opponent hosts or text 20 otherwise.
            if (this.waitingForOpponent) {
                drawMessageBox(LanguageText.getString(21) + " " + this.opponentName, 0xEFEFEF, this.labelFont, null, 0x6584F8, 4, this.centerY - 15, this.lastWidth - 8,
                        this.textFont.getLineHeight() + 5, g);
                if (this.opponentIsHost) {
                    drawMessageBox(LanguageText.getString(19), 0xEFEFEF, this.labelFont, null, 0x6584F8, 4, this.centerY + 10, this.lastWidth - 8,
                            this.textFont.getLineHeight() + 5, g);
                } else {
                    drawMessageBox(LanguageText.getString(20), 0xEFEFEF, this.labelFont, null, 0x6584F8, 4, this.centerY + 10, this.lastWidth - 8,
                            this.textFont.getLineHeight() + 5, g);
                }
            } else if (this.dialogText != null) {
                // Text 18 gets the alias appended once. Afterwards it no longer equals text 18, so
                // the append is not repeated on the next paint. An alias starting with "empty" or
                // "null", or no alias at all, swaps in the matching notice instead.
                if (this.dialogText.equals(LanguageText.getString(18))) {
                    if (String.valueOf(Connect4Canvas.playerAlias).startsWith("empty")) {
                        this.dialogText = LanguageText.getString(32);
                    } else if (String.valueOf(Connect4Canvas.playerAlias).startsWith("null")) {
                        this.dialogText = LanguageText.getString(63);
                    } else {
                        this.dialogText = this.dialogText + " " + Connect4Canvas.playerAlias;
                    }
                }

                drawMessageBox(this.dialogText, 0xEFEFEF, this.labelFont, null, 0x6584F8, 4, this.centerY, this.lastWidth - 8,
                        this.textFont.getLineHeight() + 5, g);
            }
        } catch (Exception e) {
        }
        // The soft-key bar is drawn after the screen content so it stays on top; the clip is reset
        // because the content may have narrowed it.
        drawStatusBar(g);         
        g.setClip(0, 0, canvasWidth, canvasHeight);
        // The help scroll hint appears only when the help text is longer than the visible area:
        // down at the top, up at the bottom limit, and both in between.
        if ((this.screenId == 10) && (helpTextHeight > this.maxLines - 4)) {
            g.setColor(0x6584F8); //MENU_BG
            g.fillRect((canvasWidth >> 1) - (this.centerButtonWidth >> 1), canvasHeight - Connect4Canvas.barHeight, this.centerButtonWidth, Connect4Canvas.barHeight);
            if (this.helpScrollPos == 0) {
                if (this.locale.startsWith("es")) {
                    this.textFont.drawText(g, "v", (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    this.textFont.drawText(g, LanguageText.getString(39), (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (this.helpScrollPos == (helpTextHeight + 2)) {
                if (this.locale.startsWith("es")) {
                    this.textFont.drawText(g, "^", (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    this.textFont.drawText(g, LanguageText.getString(40), (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (this.locale.startsWith("es")) {
                this.textFont.drawText(g, "v/^", (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                this.textFont.drawText(g, LanguageText.getString(39) + "/" + LanguageText.getString(40), (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            
        }
        // The credits hint follows the same rule but is always shown.
        if (this.screenId == 103) {
            g.setColor(0x6584F8/*MENU_BG*/);
            g.fillRect((canvasWidth >> 1) - (this.centerButtonWidth >> 1), canvasHeight - Connect4Canvas.barHeight, this.centerButtonWidth, Connect4Canvas.barHeight);
            if (this.creditsScrollPos == 0) {
                if (this.locale.startsWith("es")) {
                    this.textFont.drawText(g, "v", (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    this.textFont.drawText(g, LanguageText.getString(39), (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (this.creditsScrollPos == (creditsTextHeight + 2)) {
                if (this.locale.startsWith("es")) {
                    this.textFont.drawText(g, "^", (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    this.textFont.drawText(g, LanguageText.getString(40), (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (this.locale.startsWith("es")) {
                this.textFont.drawText(g, "v/^", (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                this.textFont.drawText(g, LanguageText.getString(39) + "/" + LanguageText.getString(40), (canvasWidth >> 1), canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    private void drawMenu(Graphics g) {
        // Shared look of menu screens: blue background, token row, logo and, on screens taller
        // than 130 px, the subtitle, pushed 10 px lower for non-English locales. Below it draws
        // either the scrolled help or credits text or the current menu.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x4362D6);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        this.drawTokenRow(g);

        g.drawImage(this.logoImage, this.centerX, topMargin, Graphics.TOP | Graphics.HCENTER);
        if (canvasHeight > 130) {
            if (!this.locale.startsWith("en")) {
                this.subtitleFont.drawText(g, this.subtitle, this.centerX, this.logoHeight + 10, Graphics.TOP | Graphics.HCENTER);
            } else {
                this.subtitleFont.drawText(g, this.subtitle, this.centerX, this.logoHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.screenId == 10) {
            // text screen

            int subtitleHeight = 0;
            if (this.subtitle.length() > 1) {
                subtitleHeight = this.subtitleFont.getLineHeight();
            }
            // The scroll position counts lines, so each key step moves the text by one line
            // height.
            int scrollY = this.helpScrollPos * this.textFont.getLineHeight();

            int yy;
            // The text area starts below the subtitle with the same 10 px shift used for the
            // subtitle itself.
            if (canvasHeight > 130 && !this.locale.startsWith("en")) {
                yy = this.logoHeight + subtitleHeight + 12;
            } else {
                yy = this.logoHeight + subtitleHeight + 2;
            }
            // The area ends 2 px above the soft-key bar; the fill behind it is 1 px larger on each
            // side.
            int areaHeight = canvasHeight - yy - Connect4Canvas.barHeight - 2;

            g.setColor(0x6584F8); //MENU_BG
            g.fillRect(0, yy - 1, canvasWidth, areaHeight + 2);

            this.textFont.drawScrolled(g, LanguageText.getString(42) + this.helpText, 2, yy, canvasWidth, areaHeight, scrollY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, canvasWidth, canvasHeight);
        } else {
            if (this.screenId == 103) {
                // text screen

                int subtitleHeight = 0;
                if (this.subtitle.length() > 1) {
                    subtitleHeight = this.subtitleFont.getLineHeight();
                }
                int scrollY = this.creditsScrollPos * this.textFont.getLineHeight();

                int yy;
                if (canvasHeight > 130 && !this.locale.startsWith("en")) {
                    yy = this.logoHeight + subtitleHeight + 12;
                } else {
                    yy = this.logoHeight + subtitleHeight + 2;
                }
                int areaHeight = canvasHeight - yy - Connect4Canvas.barHeight - 2;

                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(0, yy - 1, canvasWidth, areaHeight + 2);

                this.textFont.drawScrolled(g, this.appName
                        + LanguageText.getString(54) + LanguageText.getString(58) + " "
                        + this.appVersion, 2, yy, canvasWidth - 4, areaHeight, scrollY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            } else if (this.menu != null) {
                // Spanish menus on screens 101 to 119 px tall move up 2 px.
                if (this.locale.startsWith("es") && canvasHeight > 100 && canvasHeight < 120) {
                    this.menu.paint(this.menuX, this.menuY - 2, g, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.menu.paint(this.menuX, this.menuY, g, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Handles board drawing
    private void drawGameBoard(Graphics g) {
        // The board is centred horizontally and sits on the soft-key bar, or 1 px above the bottom
        // edge on screens under 120 px tall. Without a current game only the background is drawn.
        int bx = (canvasWidth - this.boardImage.getWidth()) / 2;
        int by;
        if (canvasHeight < 120) {
            by = canvasHeight - this.boardImage.getHeight() - 1;
        } else {
            by = canvasHeight - this.boardImage.getHeight() - Connect4Canvas.barHeight;
        }

        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.currentGame == null) {
            System.out.println("In");
            return;
        }
        // Board cells hold a playerId; cells matching neither player are empty and get no token.
        Player2 current = this.currentGame.getCurrentPlayer();
        Player2 next = this.currentGame.getOtherPlayer(current.playerId);

        // Seven columns by six rows; y counts from the bottom, since a cell is drawn (6 - y) rows
        // below the board top. Example: with rowSpacing 20, row 0 is drawn 120 px down and row 5
        // 20 px down.
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 6; y++) {
                Image token = null;
                if (this.currentGame.board[x][y] == current.playerId) {
                    token = current.tokenImage;
                } else if (this.currentGame.board[x][y] == next.playerId) {
                    token = next.tokenImage;
                }

                if (token != null) {
                    // Drawing of pieces start here 
                    if (canvasWidth < 100) {
                        g.drawImage(token, bx + Connect4Canvas.boardOffsetX + (x * Connect4Canvas.columnSpacing),
                                -1 + by + Connect4Canvas.boardOffsetY + ((6 - y) * Connect4Canvas.rowSpacing),
                                Graphics.TOP | Graphics.LEFT);
                    } else if (canvasWidth < 221) {
                        g.drawImage(token, bx + Connect4Canvas.boardOffsetX + (x * Connect4Canvas.columnSpacing),
                                -2 + by + Connect4Canvas.boardOffsetY + ((6 - y) * Connect4Canvas.rowSpacing),
                                Graphics.TOP | Graphics.LEFT);
                    } else if (canvasWidth < 321) {
                        g.drawImage(token, bx + Connect4Canvas.boardOffsetX + (x * Connect4Canvas.columnSpacing),
                                by + Connect4Canvas.boardOffsetY + ((6 - y) * Connect4Canvas.rowSpacing),
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(token, bx + Connect4Canvas.boardOffsetX + (x * Connect4Canvas.columnSpacing),
                                -4 + by + Connect4Canvas.boardOffsetY + ((6 - y) * Connect4Canvas.rowSpacing),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Pieces are drawn before the board image so the board's frame covers them, including the
        // falling piece.
        Image dropper = current.tokenImage;
        if (this.dropRow >= 0) {
            g.drawImage(dropper, bx + Connect4Canvas.boardOffsetX + (this.selectedColumn * Connect4Canvas.columnSpacing),
                    by + Connect4Canvas.boardOffsetY + this.dropOffset, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(this.boardImage, bx, by, Graphics.TOP | Graphics.LEFT);
        // The invalid-move box is centred and 10 px wider and 4 px taller than text 46.
        if (this.invalidMove) {
            g.setColor(0x4252B5);
            g.fillRect((canvasWidth >> 1) - ((this.textWidth + 10) >> 1), (canvasHeight >> 1) - ((this.fontHeight + 4) >> 1), this.textWidth + 10, this.fontHeight + 4);
            this.menuFont.drawText(g, LanguageText.getString(46), (canvasWidth >> 1), (canvasHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }

        Image dropHighlighter = current.dropImage;
        // On tall screens the mover's token marks both top corners, and the turn label is text 47
        // in bold for player 1 or text 48 in the menu font otherwise.
        if (canvasHeight > 140) {
            // draw player pieces at top of screen
            g.drawImage(dropper, 1, 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(dropper, canvasWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
            if (current.playerId == 1) {
                this.boldFont.drawText(g, LanguageText.getString(47), (canvasWidth >> 1), 4, Graphics.TOP | Graphics.HCENTER);
            } else {
                this.menuFont.drawText(g, LanguageText.getString(48), (canvasWidth >> 1), 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The highlight strip holds animFrames frames side by side; clipping to one frame and
        // shifting the strip left shows frame animFrame. Example: width 20 and frame 3 draw the
        // strip 60 px left. The subtraction centres the wider highlight over the piece.
        if (this.dropRow == -1) {
            // draw the highlight node
            int xx = bx + Connect4Canvas.boardOffsetX + (this.selectedColumn * Connect4Canvas.columnSpacing) - ((Connect4Canvas.highlightWidth - Connect4Canvas.pieceWidth) >> 1);
            int yy;
            if (canvasWidth < 110) {
                yy = by - Connect4Canvas.highlightHeight - 1;
            } else {
                yy = by - Connect4Canvas.highlightHeight - 2;
            }
            g.setClip(xx, yy, Connect4Canvas.highlightWidth, Connect4Canvas.highlightHeight);
            g.drawImage(dropHighlighter, xx - (this.animFrame * Connect4Canvas.highlightWidth), yy, Graphics.TOP | Graphics.LEFT);
        }
        // During the explosion stage each of the four winning cells shows the current explosion
        // frame, positioned with the offsets computed when screen 15 was initialized.
        if (this.gameOver && this.screenId == 15) {
            for (int loop = 0; loop < 4; loop++) {
                int xx = bx + Connect4Canvas.explosionOffsetX + (this.currentGame.winningColumns[loop] * Connect4Canvas.columnSpacing);
                int yy = by + Connect4Canvas.explosionOffsetY + ((6 - this.currentGame.winningRows[loop]) * Connect4Canvas.rowSpacing);
                g.setClip(xx, yy, Connect4Canvas.explosionWidth, Connect4Canvas.explosionHeight);
                g.drawImage(this.explosionImage, xx - (this.explosionFrame * Connect4Canvas.explosionWidth), yy, Graphics.TOP | Graphics.LEFT);
            }
            // Frames 0 to 8 are shown in turn; after frame 8 the counter goes back to 0.
            if ((this.explosionFrame++) >= 8) {
                this.explosionFrame = 0;
            }
        }
        // Resets the clip left narrowed by the highlight and explosion frames.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    // Handles game over/drop/etc drawing
    private void drawTransition(Graphics g) {
        // End-of-game sequence, advanced by paint counts: screen 14 shows the four-in-a-row banner
        // over the board, 15 the explosions, 16 the result and then the next menu. Screen 17 is
        // the static rematch prompt.
        try {
            switch (this.screenId) {
                case 16:
                    g.setColor(0x4362D6);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    if (this.backgroundImage != null) {
                        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // The result text sits at a quarter of the height, in bold for player 1's win
                    // and in the menu font otherwise, including a draw.
                    if (this.gameOverText != null) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        if (this.bigPieceImage != null) {
                            // Narrow screens put the big piece at the bottom so it does not cover
                            // the text.
                            if (canvasWidth < 110) {
                                g.drawImage(this.bigPieceImage, (canvasWidth >> 1), canvasHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                g.drawImage(this.bigPieceImage, (canvasWidth >> 1), (canvasHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                        if (this.lastPlayer != null) {
                            if (this.lastPlayer.playerId == 1) {
                                this.boldFont.drawText(g, this.gameOverText, (canvasWidth >> 1), (canvasHeight >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                this.menuFont.drawText(g, this.gameOverText, (canvasWidth >> 1), (canvasHeight >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        } else {
                            this.menuFont.drawText(g, this.gameOverText, (canvasWidth >> 1), (canvasHeight >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    // After more than ten paints the result gives way to the solo menu for
                    // computer games or the mode menu otherwise.
                    if ((this.stateTicks++) > 10) {
                        if (this.soloGame) {
                            this.screenId = 6;
                        } else {
                            this.screenId = 102;

                        }
                        this.initScreen();
                        System.out.println("SCR_ID_GAME_OVER_3 new Timer().schedule(new GameTask(this), 2000)");
                        this.repaint();
                    }
                    break;
                case 17:
                    g.setColor(0x4362D6);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(this.logoImage, this.centerX, this.topMargin, Graphics.TOP | Graphics.HCENTER);
                    // The left label (text 30) is the key that restarts the game and the right
                    // label (text 31) the one that leaves, matching keyPressed.
                    drawMessageBox(LanguageText.getString(27), 0xEFEFEF, this.labelFont, null, 0x6584F8, 4, this.centerY - 6, this.lastWidth - 8,
                            this.textFont.getLineHeight() + 5, g);
                    this.textFont.drawText(g, LanguageText.getString(30), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    this.textFont.drawText(g, LanguageText.getString(31), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case 14:
                    this.drawGameBoard(g);
                    int w;
                    // Screens narrower than 176 px use the whole banner as one frame; wider ones
                    // cut it into five frames.
                    if (canvasWidth < 176) {
                        w = this.fourImage.getWidth();
                    } else {
                        w = this.fourImage.getWidth() / 5;
                    }
                    int xx = (canvasWidth - w) / 2;
                    int yy = (canvasHeight - this.fourImage.getHeight()) / 2;
                    g.setClip(xx, yy, w, this.fourImage.getHeight());
                    g.drawImage(this.fourImage, xx - (this.fourFrame * w), yy, Graphics.TOP | Graphics.LEFT);
                    if (canvasWidth >= 176) {
                        // The banner counts up to frame 4 and then stays there.
                        if ((this.fourFrame++) >= 4) {
                            this.fourFrame = 4;
                        }
                    }
                    // The banner stage lasts six paints before the explosions start.
                    if ((this.stateTicks++) >= 5) {
                        this.screenId = 15;
                        this.initScreen();
                    }
                    break;
                case 15:
                    this.drawGameBoard(g);
                    // The explosion stage lasts eleven paints before the result screen.
                    if ((this.stateTicks++) >= 10) {
                        this.screenId = 16;
                        this.initScreen();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * finishDrop calls this with the landing cell once the falling piece has arrived.
     */
    public final void placeMove(int column, int row) {
        // placePiece puts the piece on the board. A non-negative result makes this a win: the
        // winning line is marked, the mover becomes lastPlayer and the four-in-a-row sequence
        // (screen 14) starts. Otherwise the game ends only if isOver() is true, jumping straight
        // to screen 16 with lastPlayer unchanged, which is null after a fresh game start and shows
        // the draw text.
        int winDirection = this.currentGame.placePiece(column, row);
        if (winDirection >= 0) {
            this.currentGame.markWinningLine(column, row, winDirection);
            this.gameOver = true;
            this.lastPlayer = this.currentGame.getCurrentPlayer();
            this.screenId = 14;
            // The local player's win of an online game is reported to the server.
            if (this.networkState == 2 && this.lastPlayer.kind == Player2.KIND_HUMAN) {
                // State 5 routes the server's next replies to the upload case in run.
                this.networkState = 5;
            }
        } else {
            this.gameOver = this.currentGame.isOver();
            if (this.gameOver) {
                this.screenId = 16;
            }
        }
        if (this.gameOver) {
            this.initScreen();
        }
        // Sound 3 plays for a draw, 4 when a human won, and 1 when a computer or remote player
        // won.
        if (this.gameOver) {
            this.initScreen();
            Connect4Canvas.soundPlayer.stopAll();

            if (this.lastPlayer == null) {
                Connect4Canvas.soundPlayer.play(3);
            } else {
                if (this.lastPlayer.kind == Player2.KIND_HUMAN) {
                    Connect4Canvas.soundPlayer.play(4);
                } else {
                    Connect4Canvas.soundPlayer.play(1);
                }
            }
        }
    }

    // Initializes a screen
    private void initScreen() {
        // Called after every screenId change. Apart from the paused-game menu 91, it first resets
        // ticks, waiting and most dialog texts and drops images the new screen does not share; the
        // board and background stay for the quit, help, credits, game and transition screens so
        // they need no reload. It then runs the setup for the new screen. Exceptions are
        // swallowed, so a failed image load leaves a half-set screen.
        try {
            if (this.screenId != 91) {
                System.out.println("Doing the reset at start of initScreen");
                this.stateTicks = 0;
                if ((this.dialogText != null) && !this.dialogText.startsWith(LanguageText.getString(34))
                        && !this.dialogText.startsWith(LanguageText.getString(33))
                        && !this.dialogText.startsWith(LanguageText.getString(63))) {
                    this.dialogText = null;
                }
                this.waitingForOpponent = false;
                this.subtitle = "";
                this.fourImage = null;
                this.explosionImage = null;
                this.bigPieceImage = null;
                if ((this.screenId != 4) && (this.screenId != 17)) {
                    this.logoImage = null;
                }
                if ((this.screenId != 9)
                        && (this.screenId != 10)
                        && (this.screenId != 103)
                        && (this.screenId != 11)
                        && (this.screenId != 14)
                        && (this.screenId != 15)
                        && (this.screenId != 16)) {
                    this.boardImage = null;
                    this.backgroundImage = null;
                }
            }
            // Lets the images dropped above be reclaimed before the new screen loads its own.
            System.gc();
            if (this.screenId == 0) {
                this.logoImage = Connect4Canvas.loadImage("/ho.png");
                this.gameTask = new GameTask(this);
                this.gameTimer = new Timer();
                System.out.println("+ SCR_ID_SPLASH_0 gameTimer.schedule(gameTask, 500, 500)");
                // The splash timer repeats every 500 ms until the main menu cancels it.
                this.gameTimer.schedule(this.gameTask, 500L, 500L);
            
            } else if (this.screenId == 1) {
                this.logoImage = Connect4Canvas.loadImage("/licensor1.png");
            } else if (this.screenId == 3) {
                this.logoImage = Connect4Canvas.loadImage("/licensor2.png");
            } else if (this.screenId == 4) {
                // The title screen loads the logo, the five decorative tokens and the board
                // outline that the menus reuse.
                this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                this.logoHeight = this.logoImage.getHeight();
                this.tokenImages = new Image[2];
                this.tokenImages[0] = Connect4Canvas.loadImage("/red_token1.png");
                this.tokenImages[1] = Connect4Canvas.loadImage("/yellow_token1.png");

                this.tokenImages = new Image[5];
                this.tokenImages[0] = Connect4Canvas.loadImage("/red_token1.png");
                this.tokenImages[1] = Connect4Canvas.loadImage("/yellow_token2.png");
                this.tokenImages[2] = Connect4Canvas.loadImage("/yellow_token1.png");
                this.tokenImages[3] = Connect4Canvas.loadImage("/red_token2.png");
                this.tokenImages[4] = Connect4Canvas.loadImage("/yellow_token3.png");
                this.boardShape = Connect4Canvas.loadImage("/c4_shape.png");

                
            } else if (this.screenId == 5) {
                // Entering the main menu writes any changed settings, clears the game and session
                // flags and cancels any timer, so menus repaint only on key presses from here on.
                Connect4Canvas.saveSettings();
                this.gameOver = false;
                this.gameAborted = false;
                this.forceRestart = false;
                this.networkState = 0;
                if (this.gameTimer != null) {
                    System.out.println("- SCR_ID_MAIN gameTimer.cancel()");
                    this.gameTimer.cancel();
                }

                if (this.logoImage == null) {
                    this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                }
                this.menu = new MenuList(LanguageText.mainMenu, null, null, this.menuFont, this.boldFont, 0);
                this.menuX = canvasWidth / 5;
                int menuHeight = LanguageText.mainMenu.length - 1;
                // Centres the menu vertically. Example: height 208, six items and a 14 px line
                // give 104 - (5 * 14 >> 1) + 5 = 74.
                this.menuY = (canvasHeight >> 1) - ((menuHeight * this.menuFont.getLineHeight()) >> 1) + 5;

                this.resetSoftKeys();                
                this.setSoftKeys(51);
                Connect4Canvas.soundPlayer.stopAll();
                Connect4Canvas.soundPlayer.play(2);
            } else if (this.screenId == 6) {
                this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                this.gameOver = false;
                this.gameAborted = false;
                this.forceRestart = false;
                this.networkState = 0;
                if (this.gameTimer != null) {
                    System.out.println("- SCR_ID_SOLO_PLAY gameTimer.cancel()");
                    this.gameTimer.cancel();
                }
                this.subtitle = LanguageText.getString(0);
                // Per-item check values; the third item carries the current difficulty.
                int[] checks = new int[3];
                checks[0] = 0;
                checks[1] = 0;
                checks[2] = Connect4Canvas.difficulty;
                this.menu = new MenuList(LanguageText.soloMenu, checks, null, this.menuFont, this.boldFont, 0);
                this.menuX = canvasWidth / 5;
                int menuHeight = LanguageText.soloMenu.length - 1;
                this.menuY = (canvasHeight >> 1) - ((menuHeight * this.menuFont.getLineHeight()) >> 1) + 5;
                this.setSoftKeys(1);
            } else if (this.screenId == 8) {
                if (this.gameTimer != null) {
                    System.out.println("- SCR_ID_ONLINE_PLAY gameTimer.cancel()");
                    this.gameTimer.cancel();
                }
                // The online menu drops any current game and resets the session state; it creates
                // its logo directly rather than through the cache.
                this.lastScreenId = 8;
                this.gameOver = false;
                this.gameAborted = false;
                this.forceRestart = false;
                this.startedCount = 0;
                this.networkState = 0;
                this.currentGame = null;
                this.gameOver = false;
                this.logoImage = Image.createImage("/c4_logo.png");
                this.subtitle = LanguageText.getString(2);
                this.menu = new MenuList(LanguageText.onlineMenu, null, null, this.menuFont, this.boldFont, 0);
                this.menuX = canvasWidth / 5;
                int menuHeight = LanguageText.onlineMenu.length - 1;
                this.menuY = (canvasHeight >> 1) - ((menuHeight * this.menuFont.getLineHeight()) >> 1) + 5;
                this.setSoftKeys(1);
            } else if (this.screenId == 9) {
                this.setSoftKeys(4);
            } else if (this.screenId == 10) {
                this.helpScrollPos = 0;
                this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                this.subtitle = LanguageText.getString(4);
                this.setSoftKeys(2);
            } else if (this.screenId == 11) {
                System.out.println("lastID = " + this.lastScreenId);
                // A fresh game (not a return from the paused menu) saves settings, clears flags
                // and the winner, reloads the board images and centres the column. Both paths
                // build a new timer ticking every 200 ms after 250 ms.
                if (this.lastScreenId != 91) {
                    System.out.println("doing reset inside SCR_ID_GAME");
                    Connect4Canvas.saveSettings();
                    this.gameOver = false;
                    this.gameAborted = false;
                    this.forceRestart = false;
                    this.lastPlayer = null;
                    this.boardImage = Connect4Canvas.loadImage("/board.png");
                    this.backgroundImage = Connect4Canvas.loadImage("/bdrop.png");
                    this.menu = null;
                    this.selectedColumn = 3;
                    this.animFrame = 0;
                    System.out.println("+ SCR_ID_GAME gameTimer.schedule(gameTask, 500, 200);");
                    if (gameTimer != null) {
                        gameTimer.cancel();
                    }
                    this.gameTask = new GameTask(this);
                    this.gameTimer = new Timer();
                    this.gameTimer.schedule(this.gameTask, 250L, 200L);
                } else {
                    if (this.gameTimer != null) {
                        gameTimer.cancel();
                    }
                    this.gameTask = new GameTask(this);
                    this.gameTimer = new Timer();
                    this.gameTimer.schedule(this.gameTask, 250L, 200L);
                }
                // From here a later pause sets 91 again, so only a resume through the menu skips
                // the reset.
                this.lastScreenId = 11;
                this.setSoftKeys(33);
                Connect4Canvas.soundPlayer.play(0);
            
            
            } else if (this.screenId == 12) {
                this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                this.subtitle = LanguageText.getString(3);
                int[] checks = new int[1];
                // The single options item shows whether sound is on.
                checks[0] = Connect4Canvas.soundEnabled ? 1 : 0;
                this.menu = new MenuList(LanguageText.optionsMenu, checks, null, this.menuFont, this.boldFont, 0);
                this.menuX = canvasWidth / 5;
                int menuHeight = LanguageText.optionsMenu.length - 1;
                this.menuY = (canvasHeight >> 1) - ((menuHeight * this.menuFont.getLineHeight()) >> 1) + 5;
                this.setSoftKeys(1);
            } else if (this.screenId == 13) {
                this.logoImage = Image.createImage("/c4_logo.png");
                this.subtitle = LanguageText.getString(13);
                this.setSoftKeys(2);
            } else if (this.screenId == 14) {
                this.fourFrame = 0;
                this.fourImage = Connect4Canvas.loadImage("/four.png");
                this.resetSoftKeys();
            } else if (this.screenId == 15) {
                this.explosionImage = Connect4Canvas.loadImage("/explosions.png");
                // Explosion frames are a ninth of the strip wide; the offsets centre a frame on a
                // piece horizontally and align its bottom with the piece's bottom. Example: a 270
                // px strip gives 30 px frames, and with 20 px pieces offsetX is boardOffsetX - 5.
                // These are bytes, so each value must fit -128..127.
                Connect4Canvas.explosionWidth = (byte) (this.explosionImage.getWidth() / 9);
                Connect4Canvas.explosionHeight = (byte) this.explosionImage.getHeight();
                Connect4Canvas.explosionOffsetX = (byte) (boardOffsetX - ((Connect4Canvas.explosionWidth - Connect4Canvas.pieceWidth) >> 1));
                Connect4Canvas.explosionOffsetY = (byte) (boardOffsetY - (Connect4Canvas.explosionHeight - Connect4Canvas.pieceHeight));
                this.explosionFrame = 0;
            } else if (this.screenId == 16) {
                this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                // A draw shows text 49 and the two-coloured piece; a win shows the winner's own
                // message text and big image.
                this.gameOverText = (this.lastPlayer == null) ? LanguageText.getString(49) : LanguageText.getString(this.lastPlayer.messageId);
                this.bigPieceImage = (this.lastPlayer == null) ? Image.createImage("/bigpiece_redYellow.png") : this.lastPlayer.bigImage;
                this.resetSoftKeys();
            } else if (this.screenId == 17) {
                if (this.gameTimer != null) {
                    System.out.println("- SCR_ID_GAME_OVER_REMATCH gameTimer.cancel()");
                    this.gameTimer.cancel();
                }
                this.setSoftKeys(4);
            } else if (this.screenId == 18) {
                System.gc();

                this.logoImage = Image.createImage("/ho.png");
                // The next tick ends the application; the one-shot task after 4 s makes a tick
                // happen even when no other timer is running.
                this.exitRequested = true;
                Connect4Canvas.soundPlayer.stopAll();
                System.out.println("+ SCR_ID_EXIT new Timer().schedule(new GameTask(this), 4000)");
                new Timer().schedule(new GameTask(this), 4000L);
                if (canExitApp) {
                    this.setSoftKeys(6);
                } else {
                    this.resetSoftKeys();
                }
            } else if (this.screenId == 19) {
                if (this.logoImage == null) {
                    this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                }

                this.setSoftKeys(4);
            } else if (this.screenId == 91) {
                if (this.logoImage == null) {
                    this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                }

                this.subtitle = LanguageText.getString(61);
                int[] checks = new int[4];
                checks[0] = 0;
                // Only the sound item of the in-game menu carries a live check value.
                checks[1] = Connect4Canvas.soundEnabled ? 1 : 0;


                checks[2] = 0;
                checks[3] = 0;
                this.menu = new MenuList(LanguageText.gameMenu, checks, null, this.menuFont, this.boldFont, 0);
                this.menuX = canvasWidth / 5;
                int menuHeight = LanguageText.gameMenu.length - 1;
                this.menuY = (canvasHeight >> 1) - ((menuHeight * this.menuFont.getLineHeight()) >> 1) + 5;
                this.setSoftKeys(11);

            } else if (this.screenId == 101) {
                this.setSoftKeys(4);

            } else if (this.screenId == 103) {
                this.creditsScrollPos = 0;
                this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                this.subtitle = LanguageText.getString(53);
                this.setSoftKeys(2);

            } else if (this.screenId == 102) {
                if (this.logoImage == null) {
                    this.logoImage = Connect4Canvas.loadImage("/c4_logo.png");
                }
                this.gameOver = false;
                this.gameAborted = false;
                this.forceRestart = false;
                this.networkState = 0;
                if (this.gameTimer != null) {
                    System.out.println("- SCR_ID_GAMEMENU gameTimer.cancel()");
                    this.gameTimer.cancel();
                }
                this.menu = new MenuList(LanguageText.modeMenu, null, null, this.menuFont, this.boldFont, 0);
                this.menuX = canvasWidth / 5;
                int menuHeight = LanguageText.modeMenu.length - 1;
                this.menuY = (canvasHeight >> 1) - ((menuHeight * this.menuFont.getLineHeight()) >> 1) + 5;
                this.setSoftKeys(7);
            }
            if (this.menu != null) {
                // Each new menu reports its actions back to this canvas and may use the height
                // below menuY.
                this.menu.listener = this;
                this.menu.setHeight(canvasWidth, canvasHeight - this.menuY);
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    // Shows the alias input form
    public final void showInputForm(String title) {
        // A title equal to text 12 makes an alias form with up to 8 characters; any other title
        // makes a chat form with up to 32. The form replaces the canvas, and dialogShowing keeps
        // the resulting hideNotify from pausing the game.
        System.out.println("new form");
        Connect4Canvas.aliasForm = new Form(title);
        if (title.equals(LanguageText.getString(12))) {
            Connect4Canvas.aliasField = new TextField(LanguageText.getString(12), null, 8, TextField.ANY);
        } else {
            Connect4Canvas.aliasField = new TextField(LanguageText.getString(38), null, 32, TextField.ANY);
        }
        Connect4Canvas.aliasForm.append(aliasField);
        this.dialogShowing = true;
        System.out.println("Setting form");
        Connect4Canvas.aliasForm.addCommand(Connect4Canvas.okCommand);
        Connect4Canvas.aliasForm.addCommand(Connect4Canvas.cancelCommand);
        Connect4Canvas.aliasForm.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(aliasForm);
    }

    /**
     * Reacts only to the current alias or chat form; afterwards the form is torn down and the
     * canvas shown again.
     */
    public final void commandAction(Command c, Displayable d) {
        System.out.println("commandAction called");
        if (d == Connect4Canvas.aliasForm) {
            // OK on the alias form stores the typed alias, and OK on the chat form sends the
            // message. Cancelling the alias form makes the alias the "empty" marker that the
            // online menu and paint test for.
            if (c != Connect4Canvas.okCommand && c == Connect4Canvas.cancelCommand
                    && Connect4Canvas.aliasForm.getTitle().equals(LanguageText.getString(12))) {
                System.out.println("Setting alias to null, because the user pressed CANCEL");
                Connect4Canvas.playerAlias = "empty";
            } else if (c == Connect4Canvas.okCommand && Connect4Canvas.aliasForm.getTitle().equals(LanguageText.getString(12))) {
                Connect4Canvas.playerAlias = Connect4Canvas.aliasField.getString();
            } else if (c == Connect4Canvas.okCommand) {
                Connect4MIDlet.client.sendMessage(Connect4Canvas.aliasField.getString());
            }
            // The alias notice is built anew from the alias just chosen when the canvas paints.
            if (Connect4Canvas.aliasForm.getTitle().equals(LanguageText.getString(12))) {
                this.dialogText = LanguageText.getString(18);
            }
            // Commands and listener are detached and the statics cleared, so a closed form cannot
            // fire again.
            Connect4Canvas.aliasForm.removeCommand(Connect4Canvas.okCommand);
            Connect4Canvas.aliasForm.removeCommand(Connect4Canvas.cancelCommand);
            Connect4Canvas.aliasForm.setCommandListener(null);
            Connect4Canvas.aliasForm = null;
            Connect4Canvas.aliasField = null;

            Display.getDisplay(this.midlet).setCurrent(this);
            System.gc();
        }
    }

    // Draws the status bar with the soft key labels
    public final void drawStatusBar(Graphics g) {
        // The bottom bar shows soft-key labels for softKeyMode unless a dialog takes it over. The
        // alias, connection and error notices show text 52 in the centre, the connecting text 23
        // shows text 57 on the right, and any dialog other than the waiting text 24 hides the soft
        // keys. The opponent boxes show text 52 alone.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (this.dialogText != null) {
            if (this.dialogText.startsWith(LanguageText.getString(18)) || this.dialogText.startsWith(LanguageText.getString(63))
                    || this.dialogText.startsWith(LanguageText.getString(32)) || this.dialogText.startsWith(LanguageText.getString(34))
                    || this.dialogText.startsWith(LanguageText.getString(33))) {
                this.textFont.drawText(g, LanguageText.getString(52), canvasWidth >> 1, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (this.dialogText.startsWith(LanguageText.getString(23))) {
                this.textFont.drawText(g, LanguageText.getString(57), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (!this.dialogText.startsWith(LanguageText.getString(24))) {
                return;
            }
        }
        if (this.waitingForOpponent) {
            this.textFont.drawText(g, LanguageText.getString(52), canvasWidth >> 1, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        // Each mode draws blue boxes and labels for the left and right soft keys. The menu modes 1
        // and 11 label the left key text 29 exactly where keyPressed turns it into a toggle, and
        // text 28 elsewhere.
        switch (Connect4Canvas.softKeyMode) {
            case 0:
                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                g.fillRect(canvasWidth - this.softKeyWidth, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                this.textFont.drawText(g, LanguageText.getString(31), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                this.textFont.drawText(g, LanguageText.getString(30), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 1:
                g.setColor(0x6584F8); //MENU_BG
                // Tiny Spanish screens widen the left box by 6 px to fit the label.
                if (canvasWidth < 100 && this.locale.startsWith("es")) {
                    g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth + 6, Connect4Canvas.barHeight);
                } else {
                    g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                }
                g.fillRect(canvasWidth - this.softKeyWidth, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                // the left label depends on whether the selected option toggles a setting
                if (this.screenId == 8) {
                    this.textFont.drawText(g, LanguageText.getString(28), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else if (this.screenId == 12 || (this.screenId == 6 && this.menu.selected == 2) || (this.screenId == 91 && this.menu.selected == 1)) {
                    this.textFont.drawText(g, LanguageText.getString(29), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    this.textFont.drawText(g, LanguageText.getString(28), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                this.textFont.drawText(g, LanguageText.getString(26), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 2:
                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(canvasWidth - this.softKeyWidth, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                this.textFont.drawText(g, LanguageText.getString(26), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 3:
                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(canvasWidth - this.softKeyWidth, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                this.textFont.drawText(g, LanguageText.getString(55), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 4:
                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                g.fillRect(canvasWidth - this.softKeyWidth, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                this.textFont.drawText(g, LanguageText.getString(30), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                this.textFont.drawText(g, LanguageText.getString(31), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 5:
                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                this.textFont.drawText(g, LanguageText.getString(28), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 6:
                if (Connect4Canvas.playerName != null) {
                    this.textFont.drawText(g, Connect4Canvas.playerName, 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    this.textFont.drawText(g, LanguageText.getString(45), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                this.textFont.drawText(g, LanguageText.getString(5), canvasWidth - 2, canvasHeight - 1,
                        Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 7:
                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                g.fillRect(canvasWidth - this.softKeyWidth, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                this.textFont.drawText(g, LanguageText.getString(28), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                this.textFont.drawText(g, LanguageText.getString(26), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 11:
                g.setColor(0x6584F8); //MENU_BG
                if (canvasWidth < 100 && this.locale.startsWith("es")) {
                    g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth + 6, Connect4Canvas.barHeight);
                } else {
                    g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                }

                if (this.screenId == 8) {
                    this.textFont.drawText(g, LanguageText.getString(28), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else if (this.screenId == 12 || (this.screenId == 6 && this.menu.selected == 2) || (this.screenId == 91 && this.menu.selected == 1)) {
                    this.textFont.drawText(g, LanguageText.getString(29), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    this.textFont.drawText(g, LanguageText.getString(28), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 32:
                // The left label offers the opposite of the current sound state.
                this.textFont.drawText(g, Connect4Canvas.soundPlayer.soundEnabled ? LanguageText.getString(14) : LanguageText.getString(15),
                        2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                this.textFont.drawText(g, LanguageText.getString(55), canvasWidth - 2, canvasHeight - 1,
                        Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 33:
                g.setColor(0x6584F8); //MENU_BG
                if (canvasHeight < 120) {
                    return; // not enough space on this device for the game-menu entry
                }
                this.textFont.drawText(g, LanguageText.getString(61), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 51:
                g.setColor(0x6584F8); //MENU_BG
                g.fillRect(0, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                g.fillRect(canvasWidth - this.softKeyWidth, canvasHeight - Connect4Canvas.barHeight, this.softKeyWidth, Connect4Canvas.barHeight);
                this.textFont.drawText(g, LanguageText.getString(28), 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                this.textFont.drawText(g, LanguageText.getString(5), canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            default:
                break;
        }
    }

    public final void resetSoftKeys() {
        // -1 matches no case in drawStatusBar, so no soft-key labels are drawn.
        Connect4Canvas.softKeyMode = -1;
    }

    public final void setSoftKeys(int mode) {
        // The mode is static, so it is shared by every canvas instance and kept when the screen
        // changes until the next call.
        if (Connect4Canvas.softKeyMode != mode) {
            if (Connect4Canvas.softKeyMode != -1) {
                resetSoftKeys();
            }
            Connect4Canvas.softKeyMode = mode;
        }
    }

    // Draws a message dialog box
    public final void drawMessageBox(String text, int txtColor, BitmapFont txtFont, Image logo, int msgBoxColor, int x, int y, int w, int h, Graphics g) {
        // Draws a rounded box whose corner arcs are a tenth of its width and height, with the text
        // in the canvas's textFont, centred horizontally and 3 px below the box top.
        g.setColor(msgBoxColor);
        g.fillRoundRect(x, y, w, h, w / 10, h / 10);
        textFont.drawText(g, text, (x + (w >> 1)), (y + 3), Graphics.TOP | Graphics.HCENTER);
    }

    // Persistence methods
    public static final void loadSettings() {
        // Record 1 holds one byte for sound (1 means on), one byte for difficulty, and then the
        // alias bytes in the platform default encoding. Example: a 5-byte record gives a 3-byte
        // alias, and a 2-byte record gives no alias.
        try {
            RecordStore rs = RecordStore.openRecordStore("Connect4MP", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            
            if (data != null) {
                // getRecord returns null for a record with no data, in which case the defaults
                // stay.
                soundEnabled = (data[0] == 1);                
                difficulty = data[1];
                if (data.length > 2) {
                    playerAlias = new String(data, 2, data.length - 2);
                } else {
                    playerAlias = null;
                }
            }
        } catch (RecordStoreNotFoundException notFound) {
            // no stored settings yet
            saveSettings();
        } catch (Exception outage) { // ignore.
        }
        // Snapshot that saveSettings compares against to see whether anything changed.
        savedSoundEnabled = soundEnabled;
        savedDifficulty = difficulty;
        savedAlias = playerAlias;
    }

    /**
     * Writes only when a setting differs from the snapshot. The alias is compared by reference, so
     * any newly assigned alias string counts as a change even with the same text. Example: sound
     * on, difficulty 0 and alias "bob" give the 5 bytes 1, 0, 'b', 'o', 'b'.
     */
    public static final void saveSettings() {
        if (savedSoundEnabled != soundEnabled || savedDifficulty != difficulty || savedAlias != playerAlias) {
            try {
                int aliasBytes = 2;
                if (playerAlias != null) {
                    aliasBytes += playerAlias.getBytes().length;
                }
                byte[] data = new byte[aliasBytes];

                data[0] = (byte) (soundEnabled ? 1 : 0);
                data[1] = (byte) difficulty;
                if (aliasBytes > 2) {
                    System.arraycopy(playerAlias.getBytes(), 0, data, 2, aliasBytes - 2);
                }

                // The store is deleted and created again so the single record added gets id 1, the
                // id loadSettings reads.
                try {
                    RecordStore.deleteRecordStore("Connect4MP");
                } catch (Exception junk) {
                }
                RecordStore rs = RecordStore.openRecordStore("Connect4MP", true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();

            } catch (Exception death) {
            }
        }
        // The snapshot is updated even when the write failed, so a failed save is not retried
        // until a setting changes again.
        savedSoundEnabled = soundEnabled;
        savedDifficulty = difficulty;
        savedAlias = playerAlias;
    }
    /**
     * Pixel offset from the board image's corner to the top-left cell; piece, highlight and
     * explosion positions all build on it.
     */
    public static byte boardOffsetX;
    public static byte boardOffsetY;
    public static byte explosionWidth;
    public static byte explosionHeight;
    public static byte explosionOffsetX = 0;
    public static byte explosionOffsetY = 0;
    public int textWidth;
    public int fontHeight;
    public String helpText;
    /**
     * Scroll limit for help, 32 until layoutScreen measures the text.
     */
    public static int helpTextHeight = 32;
    public static int creditsTextHeight = 32;
    public String appName;
    public String appVersion;
    public int centerY;
    public int centerX;
    public int centerButtonWidth;
    /**
     * Canvas width recorded at layout, used to size the message boxes.
     */
    public int lastWidth;
    /**
     * Visible text lines computed by layoutScreen; also caps the score list rows and stays 0 until
     * layout.
     */
    public static int maxLines = 0;
    public int softKeyWidth;
    public int topMargin; // top of the title logo
    public String locale;
    public boolean tokenToggle;
    public Image[] tokenImages;
    public Image boardShape;
    public int logoHeight;
    public static byte highlightWidth;
    public static byte highlightHeight;
    public static byte columnSpacing;
    public static byte rowSpacing;
    public static byte pieceWidth;
    public static byte pieceHeight;
    /**
     * True for the local modes and false online; chooses the main menu or the online menu after a
     * game.
     */
    public boolean rematchPossible = false;
    /**
     * 91 marks a game paused in its menu, which screen 11 then resumes without a reset; 8 and 11
     * are set by those screens, and -1 after quitting a game.
     */
    public int lastScreenId;
    /**
     * Where help returns to: 5 from the main menu, 91 from the in-game menu.
     */
    public int returnScreen;
    /**
     * Parallel arrays filled by run in states 3 and 4 and drawn on screen 13; a first name
     * starting with "null" makes paint show the error text instead.
     */
    public String[] highScoreNames;
    public int[] highScoreValues;
    /**
     * Current soft-key layout for drawStatusBar, -1 for none.
     */
    public static int softKeyMode = -1;    
    public static boolean soundEnabled = true;
    public static boolean savedSoundEnabled;
    /**
     * Computer level 0, 1 or 2, stored as one byte.
     */
    public static int difficulty = 0;
    public static int savedDifficulty;
    /**
     * Online alias; "empty" marks a cancelled entry and a value starting with "null" an unusable
     * one, and both block going online.
     */
    public static String playerAlias = null;
    public static String savedAlias;
}
