import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The rules of one game: a board of 7 columns by 6 rows, row 0 at the bottom, whose cells hold
 * the id of the player whose piece is there, or 0.
 */
public final class Game {

    // Column and row steps of the four directions: across, up, the two diagonals.
    private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    public int[][] board = new int[7][6];
    // The four cells of the winning line, filled by markWinningLine.
    public int[] winningColumns = new int[4];
    public int[] winningRows = new int[4];
    private Player2 player1;
    private Player2 player2;
    private Player2 current;

    /**
     * The first player is red and moves first. The names are not shown; a level is only used by the
     * phone's player. Also sets the board geometry of the canvas from the images.
     */
    public static final Game create(Connect4Canvas canvas, String name1, int kind1, int level1, String name2, int kind2, int level2) throws IOException {
        Game game = new Game();
        game.player1 = new Player2(game, canvas, kind1, level1, 1);
        game.player2 = new Player2(game, canvas, kind2, level2, 2);
        game.current = game.player1;

        // board.png is 7 cells across and 6 down with a hole in each. The piece is centred in its
        // cell; landed pieces are drawn 2 px higher on this screen size, so the offset makes up for
        // it. The falling piece starts a row above the board (row 6).
        Image boardImage = Connect4Canvas.loadImage("/board.png");
        Image token = game.player1.tokenImage;
        Connect4Canvas.columnSpacing = (byte) (boardImage.getWidth() / 7);
        Connect4Canvas.rowSpacing = (byte) (boardImage.getHeight() / 6);
        Connect4Canvas.pieceWidth = (byte) token.getWidth();
        Connect4Canvas.pieceHeight = (byte) token.getHeight();
        Connect4Canvas.boardOffsetX = (byte) ((Connect4Canvas.columnSpacing - Connect4Canvas.pieceWidth) / 2);
        Connect4Canvas.boardOffsetY = (byte) ((Connect4Canvas.rowSpacing - Connect4Canvas.pieceHeight) / 2 + 2 - Connect4Canvas.rowSpacing);
        Connect4Canvas.highlightWidth = (byte) (game.player1.dropImage.getWidth() / Connect4Canvas.animFrames);
        Connect4Canvas.highlightHeight = (byte) game.player1.dropImage.getHeight();
        return game;
    }

    public final Player2 getCurrentPlayer() {
        return this.current;
    }

    public final Player2 getOtherPlayer(int playerId) {
        return (playerId == this.player1.playerId) ? this.player2 : this.player1;
    }

    // The row a piece dropped into the column lands on, or -1 when the column is full.
    public final int findDropRow(int column) {
        return Game.findDropRow(this.board, column);
    }

    public static final int findDropRow(int[][] board, int column) {
        for (int row = 0; row < 6; row++) {
            if (board[column][row] == 0) {
                return row;
            }
        }
        return -1;
    }

    // A piece starts to fall. The move of the local player in an online game goes to the server.
    public final void startDrop(int column) {
        if (this.current.kind == Player2.KIND_HUMAN && this.getOtherPlayer(this.current.playerId).kind == Player2.KIND_REMOTE) {
            Connect4MIDlet.client.sendMove(column);
        }
    }

    /**
     * The current player's piece lands on the cell. Gives the direction of the four in a row it
     * makes, or -1.
     */
    public final int placePiece(int column, int row) {
        this.board[column][row] = this.current.playerId;
        return Game.findWin(this.board, column, row);
    }

    public static final int findWin(int[][] board, int column, int row) {
        for (int direction = 0; direction < 4; direction++) {
            int count = 1 + Game.countFrom(board, column, row, direction, 1) + Game.countFrom(board, column, row, direction, -1);
            if (count >= 4) {
                return direction;
            }
        }
        return -1;
    }

    // How many pieces of the same player follow the cell in the direction (sign 1) or against it.
    private static int countFrom(int[][] board, int column, int row, int direction, int sign) {
        int dc = DIRECTIONS[direction][0] * sign;
        int dr = DIRECTIONS[direction][1] * sign;
        int count = 0;
        int c = column + dc;
        int r = row + dr;
        while (c >= 0 && c < 7 && r >= 0 && r < 6 && board[c][r] == board[column][row]) {
            count++;
            c += dc;
            r += dr;
        }
        return count;
    }

    // Records four cells of the winning line through the landed piece.
    public final void markWinningLine(int column, int row, int direction) {
        int back = Math.min(3, Game.countFrom(this.board, column, row, direction, -1));
        for (int i = 0; i < 4; i++) {
            this.winningColumns[i] = column + (i - back) * DIRECTIONS[direction][0];
            this.winningRows[i] = row + (i - back) * DIRECTIONS[direction][1];
        }
    }

    // True when the board is full.
    public final boolean isOver() {
        for (int column = 0; column < 7; column++) {
            if (this.findDropRow(column) >= 0) {
                return false;
            }
        }
        return true;
    }

    public final Player2 switchTurn() {
        this.current = this.getOtherPlayer(this.current.playerId);
        return this.current;
    }

    // An empty board, the first player to move.
    public final void restart() {
        this.board = new int[7][6];
        this.current = this.player1;
    }
}
