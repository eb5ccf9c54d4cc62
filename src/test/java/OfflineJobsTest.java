/*
 * Plays the MIDlet in the emulator through key presses, checking screen ids, the Game behind the
 * screen, sound tracks and stored settings. startPhone records the start-up screens once for the
 * class; every test then begins from screen 5, and the game tests reach screen 11 through
 * startTwoPlayers or the solo menu. Phone.waitFor polls a condition with a time limit, since
 * pieces fall and screens change on the canvas's own timer.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The offline jobs, played through the keys of the MIDlet running in the emulator. */
public class OfflineJobsTest {

    /**
     * The distinct screen ids seen during start-up, in the order they appeared.
     */
    static final List<Integer> startScreens = new ArrayList<>();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(null);
        // the start-up screens follow each other by themselves
        while (Phone.canvas.screenId != 5) {
            // get returns an Integer that is unboxed against the int, so ids are compared by
            // value; a screen is recorded only when it differs from the last one.
            if (startScreens.isEmpty() || startScreens.get(startScreens.size() - 1) != Phone.canvas.screenId) {
                startScreens.add(Phone.canvas.screenId);
            }
            // Reaching six recorded screens without screen 5 fails the test.
            assertTrue("start-up took too long", startScreens.size() < 6);
            Thread.sleep(20);
        }
        startScreens.add(5);
        Phone.waitFor(() -> Connect4Canvas.soundPlayer.currentTrack == 2, 2000);
    }

    @Before
    public void mainMenu() throws Exception {
        Phone.show(5);
    }

    // Starts a game for two players on one phone from the main menu.
    static void startTwoPlayers() throws Exception {
        // The first menu row opens a menu whose second row starts the game on screen 11.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(11, Phone.canvas.screenId);
    }

    @Test
    public void startUpScreensLeadToTheMainMenuWithItsMusic() throws Exception {
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), startScreens);

        // on a taller screen the menu's background reaches the bottom, and so do its rows
        Object height = Phone.get("canvasHeight");
        Object menuY = Phone.get("menuY");
        Image screen = Image.createImage(176, 240);
        Phone.set("canvasHeight", 240);
        Phone.set("menuY", 200);
        try {
            Phone.onDisplay(() -> Phone.canvas.paint(screen.getGraphics()));
        } finally {
            Phone.set("canvasHeight", height);
            Phone.set("menuY", menuY);
        }
        int[] pixel = new int[1];
        // getRGB includes the alpha byte, so each pixel is masked to its colour; this one lies
        // mid-width near the bottom.
        screen.getRGB(pixel, 0, 1, 88, 220, 1, 1);
        assertEquals(0x4362D6, pixel[0] & 0xFFFFFF);
        int[] band = new int[176 * 10];
        screen.getRGB(band, 0, 176, 0, 209, 176, 10);
        boolean selectedRowShows = false;
        for (int rgb : band) {
            // 0xFFE040 is the colour of BitmapFont type 1; finding it in rows 209 to 218 shows a
            // menu row is drawn there.
            selectedRowShows |= (rgb & 0xFFFFFF) == 0xFFE040;
        }
        assertTrue("the selected row is drawn below 208 px", selectedRowShows);
    }

    @Test
    public void optionsTurnTheSoundOffAndTheChoiceIsStored() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(12, Phone.canvas.screenId);
        Phone.press(Phone.FIRE);
        assertFalse(Connect4Canvas.soundEnabled);
        // The switch must reach both the canvas's flag and the sound player.
        assertFalse(Connect4Canvas.soundPlayer.soundEnabled);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.canvas.screenId);
        // the next start reads the record store
        Connect4Canvas.soundEnabled = true;
        Connect4Canvas.loadSettings();
        assertFalse(Connect4Canvas.soundEnabled);

        // Opening the options again and pressing fire turns the sound back on, and leaving stores
        // it.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT);
        Connect4Canvas.loadSettings();
        assertTrue(Connect4Canvas.soundEnabled);
    }

    @Test
    public void helpScrollsAndGoesBackWhereItWasOpened() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(10, Phone.canvas.screenId);
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Each down key moves the help one step, and up moves it back.
        assertEquals(2, Phone.get("helpScrollPos"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get("helpScrollPos"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.canvas.screenId);

        startTwoPlayers();
        // Help opened from the in-game menu (screen 91) must return there rather than to the main
        // menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(10, Phone.canvas.screenId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(91, Phone.canvas.screenId);
    }

    @Test
    public void creditsShowTheNameAndVersionOfTheJadAndScroll() throws Exception {
        // Up from the first row wraps to the last, which opens the credits.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(103, Phone.canvas.screenId);
        assertEquals("Quattro in fila", Phone.canvas.appName);
        assertEquals("1.0.0", Phone.canvas.appVersion);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("creditsScrollPos"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.canvas.screenId);
    }

    @Test
    public void soloGameWhereThePhoneStartsAtTheLevelChosen() throws Exception {
        // Two fire presses open screen 6; the level is chosen there, then up and fire start the
        // game.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(6, Phone.canvas.screenId);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Connect4Canvas.difficulty);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(11, Phone.canvas.screenId);
        Game game = Phone.game();
        assertEquals(Player2.KIND_COMPUTER, game.getCurrentPlayer().kind);
        // the phone's piece lands, then it is the player's turn
        Phone.waitFor(() -> game.getCurrentPlayer().kind == Player2.KIND_HUMAN, 8000);
        int pieces = 0;
        for (int[] column : game.board) {
            // Each landed piece adds its player id, so a total of 1 means exactly one piece in row
            // 0 and that it is player 1's, the phone's.
            pieces += column[0];
        }
        assertEquals(1, pieces);
        Connect4Canvas.difficulty = 0;
        Connect4Canvas.loadSettings();
        // The level chosen survives a reload even after the field is changed.
        assertEquals("the level is stored", 1, Connect4Canvas.difficulty);
    }

    @Test
    public void twoPlayersTakeTurnsOnOnePhone() throws Exception {
        startTwoPlayers();
        Game game = Phone.game();
        // The cursor starts on column 3, so fire drops player 1 there; right then moves player 2
        // to column 4.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.board[3][0] == 1, 5000);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(() -> game.board[4][0] == 2, 5000);
        assertEquals(1, game.getCurrentPlayer().playerId);
    }

    @Test
    public void aFullColumnSaysSo() throws Exception {
        startTwoPlayers();
        Game game = Phone.game();
        // Column 3 is filled directly; fire there must set invalidMove and leave the turn with
        // player 1.
        game.board[3] = new int[] {1, 2, 1, 2, 1, 2};
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("invalidMove"));
        assertEquals(1, game.getCurrentPlayer().playerId);
    }

    @Test
    public void fourInARowShowsTheBannerTheExplosionsAndTheResult() throws Exception {
        startTwoPlayers();
        Game game = Phone.game();
        game.board[3] = new int[] {1, 1, 1, 0, 0, 0};
        game.board[4] = new int[] {2, 2, 2, 0, 0, 0};
        // The piece lands on row 3 over three 1s, making a vertical four; back is 3, so the rows
        // are 0 to 3 in column 3.
        Phone.press(Phone.FIRE);
        // the winner's sound starts with the banner
        Phone.waitFor(() -> Phone.canvas.screenId == 14 && Connect4Canvas.soundPlayer.currentTrack == 4, 5000);
        assertEquals(1, game.board[3][3]);
        assertArrayEquals(new int[] {3, 3, 3, 3}, game.winningColumns);
        assertArrayEquals(new int[] {0, 1, 2, 3}, game.winningRows);
        Phone.waitFor(() -> Phone.canvas.screenId == 15, 5000);
        // The result text is 50, player 1's messageId, shown on screen 16.
        Phone.waitFor(() -> Phone.text(50).equals(Phone.canvas.gameOverText), 5000);
        assertEquals(16, Phone.canvas.screenId);
        // two players on one phone go back to the mode choice
        Phone.waitFor(() -> Phone.canvas.screenId == 102, 6000);
    }

    @Test
    public void aFullBoardIsADraw() throws Exception {
        startTwoPlayers();
        Game game = Phone.game();
        int[] a = {1, 1, 2, 2, 1, 1}, b = {2, 2, 1, 1, 2, 2};
        for (int column = 0; column < 7; column++) {
            // Each column gets its own copy; sharing one array would let the change to column 0
            // below also empty columns 2, 4 and 6.
            game.board[column] = (column % 2 == 0 ? a : b).clone();
        }
        game.board[0][5] = 0;
        // Three lefts move the cursor from column 3 to 0, where the last empty cell is; the
        // piece's neighbours in its column, row and falling diagonal hold 2s, so it fills the
        // board without a four.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.waitFor(() -> Phone.text(49).equals(Phone.canvas.gameOverText) && Connect4Canvas.soundPlayer.currentTrack == 3, 5000);
        assertEquals(16, Phone.canvas.screenId);
    }

    @Test
    public void inGameMenuResumesTogglesSoundAndQuitsAfterAsking() throws Exception {
        startTwoPlayers();
        Game game = Phone.game();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.board[3][0] == 1, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(91, Phone.canvas.screenId);
        // Fire on the first row resumes the same Game with its piece still on the board.
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.canvas.screenId);
        assertSame(game, Phone.game());
        assertEquals(1, game.board[3][0]);

        // another screen over the canvas pauses the game too
        Phone.onDisplay(() -> Phone.canvas.hideNotify());
        assertEquals(91, Phone.canvas.screenId);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(Connect4Canvas.soundEnabled);
        // The selection stays on the sound row, so a second fire turns it back on.
        Phone.press(Phone.FIRE);
        assertTrue(Connect4Canvas.soundEnabled);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(9, Phone.canvas.screenId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(91, Phone.canvas.screenId);
        // The fourth row asks first; the left soft key confirms, which ends the game and returns
        // to the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(5, Phone.canvas.screenId);
        assertNull(Phone.game());
    }
}
