/*
 * Checks Game, Player2, the text table, MenuList and the stored settings directly, without playing
 * through the keys. Each test gets a fresh Game with a human first and the phone second; board()
 * then lays pieces over it, and a test that needs several layouts calls twoPlayers() again so old
 * pieces do not remain.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the board, the phone's player, the text table, menus and settings. */
public class GameRulesTest {

    Game game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(null); // the images need the emulator's device
    }

    @Before
    public void twoPlayers() throws Exception {
        // Game.create also sets the canvas's static board geometry, which the geometry test reads.
        this.game = Game.create(Phone.canvas, "a", Player2.KIND_HUMAN, -1, "b", Player2.KIND_COMPUTER, 2);
    }

    // Puts the pieces on the board: each string is a column from the bottom, '.' for empty.
    void board(String... columns) {
        for (int c = 0; c < columns.length; c++) {
            for (int r = 0; r < columns[c].length(); r++) {
                // Only the cells the strings reach are written; '.' writes 0 and a digit writes
                // that player id, so a shorter string leaves the cells above it as they were.
                this.game.board[c][r] = columns[c].charAt(r) == '.' ? 0 : columns[c].charAt(r) - '0';
            }
        }
    }

    @Test
    public void fourInARowInEveryDirectionIsFoundWhereThePieceLands() throws Exception {
        // across, with the landed piece third of the four
        board("1", "1", ".", "1", "2", "2", "2");
        // Row 0 holds player 1 at columns 0, 1 and 3; the piece at column 2 counts 2 to the left
        // and 1 to the right, 1 + 2 + 1 = 4, so direction 0; markWinningLine steps back 2 and
        // records columns 0 to 3.
        assertEquals(0, this.game.placePiece(2, 0));
        this.game.markWinningLine(2, 0, 0);
        assertArrayEquals(new int[] {0, 1, 2, 3}, this.game.winningColumns);
        assertArrayEquals(new int[] {0, 0, 0, 0}, this.game.winningRows);

        twoPlayers();
        board("2", "2", "111.");
        // Column 2 already holds 1, 1, 1, so the piece at row 3 counts 3 below it; back is 3 and
        // the rows run 0 to 3.
        assertEquals(1, this.game.placePiece(2, 3));
        this.game.markWinningLine(2, 3, 1);
        assertArrayEquals(new int[] {0, 1, 2, 3}, this.game.winningRows);

        twoPlayers();
        board("1", "21", "221", "222.");
        // Player 1 sits at (0,0), (1,1) and (2,2), so (3,3) closes the rising diagonal; below it
        // is a 2, so direction 1 finds no four first.
        assertEquals(2, this.game.placePiece(3, 3));
        this.game.markWinningLine(3, 3, 2);
        assertArrayEquals(new int[] {0, 1, 2, 3}, this.game.winningColumns);
        assertArrayEquals(new int[] {0, 1, 2, 3}, this.game.winningRows);

        twoPlayers();
        board("221.", "221", "21", "1");
        // From (0,3) the falling diagonal meets 1s at (1,2), (2,1) and (3,0), while nothing lies
        // before it, so back is 0 and the rows come out 3, 2, 1, 0.
        assertEquals(3, this.game.placePiece(0, 3));
        this.game.markWinningLine(0, 3, 3);
        assertArrayEquals(new int[] {0, 1, 2, 3}, this.game.winningColumns);
        assertArrayEquals(new int[] {3, 2, 1, 0}, this.game.winningRows);

        twoPlayers();
        board("111", "2", "2", "2");
        // The three 1s stand up column 0 and touch nothing of (4,0), whose left neighbour is a 2.
        assertEquals("three are not four", -1, this.game.placePiece(4, 0));
        assertEquals("the piece stays on the board", 1, this.game.board[4][0]);
    }

    @Test
    public void aFullColumnTakesNoPieceAndAFullBoardEndsTheGame() {
        board("121212", "1");
        // Column 0 is full, column 1 holds one piece, so its next row is 1; the empty columns keep
        // isOver false.
        assertEquals(-1, this.game.findDropRow(0));
        assertEquals(1, this.game.findDropRow(1));
        assertFalse(this.game.isOver());
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < 6; r++) {
                // Pairs of rows alternate between the players and neighbouring columns are offset,
                // so every cell is filled; isOver looks only at whether a drop row is left, not at
                // wins.
                this.game.board[c][r] = 1 + (c + r / 2) % 2;
            }
        }
        assertTrue(this.game.isOver());
    }

    @Test
    public void turnsAlternateAndARestartGivesTheFirstPlayerAnEmptyBoard() {
        Player2 first = this.game.getCurrentPlayer();
        assertEquals(1, first.playerId);
        // messageId is 49 plus the player id: 50 for player 1, 51 for player 2.
        assertEquals(50, first.messageId);
        Player2 second = this.game.switchTurn();
        assertEquals(2, second.playerId);
        assertEquals(51, second.messageId);
        assertSame(first, this.game.getOtherPlayer(2));
        assertSame(first, this.game.switchTurn());
        this.game.switchTurn();
        this.game.board[0][0] = 1;
        // Three switches leave player 2 to move; restart must hand the turn back to player 1 and
        // clear the board.
        this.game.restart();
        assertSame(first, this.game.getCurrentPlayer());
        assertEquals(0, this.game.findDropRow(0));
    }

    @Test
    public void thePhoneTakesAWinAndBlocksOneAtTheHigherLevels() throws Exception {
        // Level 1 searches to depth 2 and level 2 to depth 5; the phone is player 1 and moves
        // first.
        for (int level = 1; level <= 2; level++) {
            this.game = Game.create(Phone.canvas, "a", Player2.KIND_COMPUTER, level, "b", Player2.KIND_HUMAN, -1);
            Player2 phone = this.game.getCurrentPlayer();
            board("111", "22", "2");
            // Column 0 holds three 1s, so playing row 3 wins: search returns -depth*1000, and with
            // centre bonus 3 - |0 - 3| = 0 the score is depth*1000, above any other column.
            assertEquals("wins at level " + level, 0, phone.chooseColumn());
            // The dots clear column 0's rows 1 and 2 from the previous layout.
            board("1..", "22", "2", "1", "2", "2", "2");
            assertEquals("blocks at level " + level, 3, phone.chooseColumn());
        }
        this.game = Game.create(Phone.canvas, "a", Player2.KIND_COMPUTER, 0, "b", Player2.KIND_HUMAN, -1);
        // At level 0 every legal column scores 0; the empty string writes nothing, so column 3
        // stays empty from the fresh game and is the one column left.
        board("121212", "121212", "212121", "", "121212", "212121", "121212");
        assertEquals("the one column left", 3, this.game.getCurrentPlayer().chooseColumn());
    }

    @Test
    public void theBoardGeometryPutsEachLandedPieceInsideItsCell() {
        int spacing = Connect4Canvas.rowSpacing;
        assertEquals("the fall of half rows ends on the row", 0, spacing % 2);
        // With boardOffsetY = (spacing - pieceHeight)/2 + 2 - spacing, the top below works out to
        // (spacing - pieceHeight)/2 + (5 - row)*spacing, so each piece sits inside its cell
        // whenever pieceHeight fits in a row.
        for (int row = 0; row < 6; row++) {
            // drawGameBoard draws landed pieces 2 px higher at this width
            int top = -2 + Connect4Canvas.boardOffsetY + (6 - row) * spacing;
            int cellTop = (5 - row) * spacing;
            assertTrue(top >= cellTop && top + Connect4Canvas.pieceHeight <= cellTop + spacing);
        }
        int left = Connect4Canvas.boardOffsetX;
        assertTrue(left >= 0 && left + Connect4Canvas.pieceWidth <= Connect4Canvas.columnSpacing);
        // highlightWidth is the drop image's width divided by animFrames, so each frame must be
        // one column wide.
        assertEquals(Connect4Canvas.columnSpacing, Connect4Canvas.highlightWidth);
    }

    @Test
    public void theTextTableHoldsEveryTextAndTellsTheNoticesApart() {
        // Ids 0 to 65 must have text and 67 none; 66 is not checked.
        for (int id = 0; id < 66; id++) {
            assertNotEquals("text " + id, "", Phone.text(id));
        }
        assertEquals("", Phone.text(67));
        int[] notices = {46, 32, 63, 18, 34, 33, 23, 24};
        Set<String> firstWords = new HashSet<>();
        for (int id : notices) {
            // The eight notices must each begin with a different word, and texts 22 and 37 with
            // none of those words.
            assertTrue("text " + id, firstWords.add(Phone.text(id).split(" ")[0]));
        }
        for (int id : new int[] {22, 37}) {
            assertFalse("text " + id, firstWords.contains(Phone.text(id).split(" ")[0]));
        }
        for (String[][] menu : new String[][][] {LanguageText.mainMenu, LanguageText.modeMenu, LanguageText.soloMenu,
                LanguageText.onlineMenu, LanguageText.gameMenu}) {
            Set<String> rows = new HashSet<>();
            for (String[] row : menu) {
                // Within each menu the first string of every row must differ.
                assertTrue(row[0], rows.add(row[0]));
            }
        }
    }

    @Test
    public void menusWrapAndToggleRowsCycleThroughTheirOptions() {
        MenuList menu = new MenuList(LanguageText.soloMenu, new int[] {0, 0, 2}, null, null, null, 0);
        menu.listener = Phone.canvas;
        // Up from the first of the three rows wraps to row 2.
        menu.handleKey(Canvas.UP);
        assertEquals(2, menu.selected);
        menu.handleKey(-10);
        assertEquals(0, menu.getItem(2).current);
        menu.handleKey(-10);
        // Key code -10 steps row 2 through its options: after one press it shows option 0, after
        // another the option whose text is 9.
        assertEquals(Phone.text(9), menu.getItem(2).getText(menu.getItem(2).current));
        menu.handleKey(Canvas.DOWN);
        // Down from the last row wraps to row 0, and focus moves with the selection.
        assertEquals(0, menu.selected);
        assertTrue(menu.getItem(0).focused);
        assertFalse(menu.getItem(2).focused);
    }

    @Test
    public void settingsAreStoredWithAndWithoutAnAlias() {
        Connect4Canvas.soundEnabled = false;
        Connect4Canvas.difficulty = 2;
        Connect4Canvas.playerAlias = "zoe";
        Connect4Canvas.saveSettings();
        // The values are changed after saving, so the loaded ones must come from the record store.
        Connect4Canvas.soundEnabled = true;
        Connect4Canvas.difficulty = 0;
        Connect4Canvas.playerAlias = null;
        Connect4Canvas.loadSettings();
        assertFalse(Connect4Canvas.soundEnabled);
        assertEquals(2, Connect4Canvas.difficulty);
        assertEquals("zoe", Connect4Canvas.playerAlias);

        Connect4Canvas.playerAlias = null;
        Connect4Canvas.saveSettings();
        Connect4Canvas.playerAlias = "old";
        Connect4Canvas.loadSettings();
        // A stored null alias overwrites the alias held in memory.
        assertNull(Connect4Canvas.playerAlias);
    }
}
