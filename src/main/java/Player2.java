import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Player2 implements Runnable {

    public static final int KIND_HUMAN = 0;
    public static final int KIND_COMPUTER = 1;
    public static final int KIND_REMOTE = 2;
    private static final Random random = new Random();

    public int kind;
    public int playerId;
    public Image tokenImage;
    public Image dropImage;
    public Image bigImage;
    public int messageId;
    // 0 easy, 1 medium, 2 hard; only the phone's player uses it.
    private int level;
    private Game game;
    private Connect4Canvas canvas;

    public Player2(Game game, Connect4Canvas canvas, int kind, int level, int playerId) throws IOException {
        this.game = game;
        this.canvas = canvas;
        this.kind = kind;
        this.level = level;
        this.playerId = playerId;
        // The first player is red and the second yellow; each has its own result text.
        String colour = (playerId == 1) ? "red" : "yellow";
        this.tokenImage = Connect4Canvas.loadImage("/" + colour + "_piece.png");
        this.dropImage = Connect4Canvas.loadImage("/" + colour + "_drop.png");
        this.bigImage = Connect4Canvas.loadImage("/bigpiece_" + colour + ".png");
        this.messageId = 49 + playerId;
    }

    /**
     * Starts the phone's move: the column is chosen on a thread of its own, so the screen keeps
     * running, and played through the canvas like any other move.
     */
    public final void startMove() {
        if (this.kind == KIND_COMPUTER) {
            new Thread(this).start();
        }
    }

    public final void run() {
        int column = this.chooseColumn();
        try {
            // a short pause, so the player sees the phone take its turn
            Thread.sleep(400);
        } catch (InterruptedException e) {
        }
        if (column >= 0 && this.game.getCurrentPlayer() == this) {
            this.canvas.dropPiece(column);
        }
    }

    /**
     * Easy plays any legal column; medium looks two moves ahead, so it takes a win and blocks one;
     * hard looks five moves ahead. The search works on a copy of the board, which the screen keeps
     * drawing meanwhile. Equal columns go to the one nearer the middle, then at random.
     */
    public final int chooseColumn() {
        int depth = (this.level <= 0) ? 0 : (this.level == 1) ? 2 : 5;
        int other = this.game.getOtherPlayer(this.playerId).playerId;
        int[][] board = new int[7][6];
        for (int column = 0; column < 7; column++) {
            System.arraycopy(this.game.board[column], 0, board[column], 0, 6);
        }
        int best = Integer.MIN_VALUE;
        int choice = -1;
        int ties = 0;
        for (int column = 0; column < 7; column++) {
            int row = Game.findDropRow(board, column);
            if (row < 0) {
                continue;
            }
            int score = (depth == 0) ? 0 : 3 - Math.abs(column - 3) - this.search(board, column, row, this.playerId, other, depth - 1);
            if (score > best) {
                best = score;
                choice = column;
                ties = 1;
            } else if (score == best && random.nextInt(++ties) == 0) {
                choice = column;
            }
        }
        return choice;
    }

    // Scores the board after mover plays (column, row), seen from the side to move next.
    private int search(int[][] board, int column, int row, int mover, int next, int depth) {
        board[column][row] = mover;
        int score = 0;
        if (Game.findWin(board, column, row) >= 0) {
            score = -(depth + 1) * 1000;
        } else if (depth > 0) {
            score = Integer.MIN_VALUE;
            for (int c = 0; c < 7; c++) {
                int r = Game.findDropRow(board, c);
                if (r >= 0) {
                    score = Math.max(score, -this.search(board, c, r, next, mover, depth - 1));
                }
            }
            if (score == Integer.MIN_VALUE) {
                score = 0; // full board: a draw
            }
        }
        board[column][row] = 0;
        return score;
    }
}
