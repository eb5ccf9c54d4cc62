/*
 * Drives the emulated MIDlet's online mode end to end against a local HTTP server, with the test
 * acting as the second player through plain requests (join, move, msg, poll, win, score). The
 * class setup starts the server and the emulator once. Before each test, a shared counter gives
 * fresh aliases, the canvas is reset to the online menu, and the test waits until the client has
 * registered that screen. ask sends one request, expect polls the other player's queue for a line,
 * and startGame pairs the two players in either order. Tests that stop the server rebuild it on
 * the same port in finally blocks, so later tests still reach the URL the MIDlet was given.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The online jobs: the MIDlet in the emulator plays through its client against the server
 * stand-in, and the test is the phone at the other end, speaking to the same server.
 */
public class OnlineJobsTest {

    /**
     * Shared by all tests; tests that stop it put a new one on the same port, because the MIDlet
     * keeps the URL built from port.
     */
    static Connect4Server server;
    static int port;
    /**
     * Counts tests across the class; onlineMenu pre-increments it, so the first test plays anna1
     * against bruno1, the next anna2 against bruno2.
     */
    static int players;
    String alias, other;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back from the running
        // HttpServer.
        server = new Connect4Server(0);
        port = server.server.getAddress().getPort();
        // The URL replaces the JAD's Server-URL line, so the MIDlet's client talks to this server.
        Phone.start("http://localhost:" + port + "/");
        // the title screen loads the pieces that every menu draws
        Phone.show(4);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void onlineMenu() throws Exception {
        // new names for each test, so no game of an earlier test is in the way
        this.alias = "anna" + ++players;
        this.other = "bruno" + players;
        // Setting the canvas's static alias directly skips the alias form for the tests that just
        // play.
        Connect4Canvas.playerAlias = this.alias;
        Phone.show(8);
        // Clears the dialog and game-over text left by an earlier test, so the waits below cannot
        // match stale values.
        Phone.set("dialogText", null);
        Phone.canvas.gameOverText = null;
        clientSeesTheMenu();
    }

    // The client acts when the state changes: it must have seen the online menu's, as it does
    // between a player's keys.
    static void clientSeesTheMenu() throws Exception {
        // The private lastState field is read by reflection; waitFor fails with an AssertionError
        // if it is not 0 within 5 seconds.
        java.lang.reflect.Field seen = OnlineClient.class.getDeclaredField("lastState");
        seen.setAccessible(true);
        Phone.waitFor(() -> {
            try {
                return seen.getInt(Connect4MIDlet.client) == 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    static String ask(String request) throws Exception {
        // A new connection is opened per request; an unreachable server or an HTTP error makes
        // getInputStream throw, and the exception reaches the caller.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + request).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Swallowing exceptions lets this serve as a waitFor condition: a failed request just counts
     * as false and is tried again.
     */
    static boolean answers(String request, String reply) {
        try {
            return ask(request).equals(reply);
        } catch (Exception e) {
            return false;
        }
    }

    boolean waitsAtServer() {
        // answer is synchronized on the server and runs on the HTTP server's threads, so the same
        // lock is held here to read waiting consistently.
        synchronized (server) {
            return server.waiting != null && server.waiting.alias.equals(this.alias);
        }
    }

    // Polls for the other phone until the line comes.
    void expect(String line) throws Exception {
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Polling as the other player drains that player's queue and keeps its lastSeen fresh;
            // a line taken by an earlier poll is not seen again.
            String reply = ask("poll?alias=" + this.other);
            seen.append(reply).append('|');
            // Wrapping both sides in newlines matches whole lines only, so mov:anna1:3 does not
            // match inside mov:anna1:30.
            if (("\n" + reply + "\n").contains("\n" + line + "\n")) {
                return;
            }
            Thread.sleep(200);
        }
        // The failure message joins every reply with '|' to show what did arrive.
        fail("no " + line + " in " + seen);
    }

    static Form shownForm() throws Exception {
        // The chat form reuses aliasForm, so this serves both the alias and the chat tests.
        Phone.waitFor(() -> Connect4Canvas.aliasForm != null && Phone.display.getCurrent() == Connect4Canvas.aliasForm, 3000);
        return Connect4Canvas.aliasForm;
    }

    // Play on the online menu; the other phone joins first when it is to start.
    void startGame(boolean otherFirst) throws Exception {
        if (otherFirst) {
            // Here the other player waits first, so the phone's join pairs with it and the other
            // player moves first.
            assertEquals("OK:" + this.other, ask("join?alias=" + this.other));
        }
        Phone.press(Phone.FIRE);
        // Joining must show text 23 at once, before any reply from the server.
        assertEquals(Phone.text(23), Phone.dialog());
        if (!otherFirst) {
            // the player waits at the server
            Phone.waitFor(this::waitsAtServer, 5000);
            assertEquals("OK:" + this.other, ask("join?alias=" + this.other));
        }
        Phone.waitFor(() -> Phone.canvas.networkState == 2, 5000);
        // The server queues a "started" line for each of the two players to both of them; the
        // other player's line proves the pairing happened.
        this.expect(this.other + " started");
        assertEquals(this.other, Phone.get("opponentName"));
    }

    @Test
    public void theAliasFormStoresTheAliasAndCancelAsksForOne() throws Exception {
        // the mode choice leads to the online menu
        Phone.show(5);
        // From screen 5, Fire, Down, Down, Fire reaches the online menu, screen 8.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, Phone.canvas.screenId);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Form form = shownForm();
        assertEquals(Phone.text(12), form.getTitle());
        // The command runs on the display thread, as the emulator delivers commands.
        Phone.onDisplay(() -> Phone.canvas.commandAction(Connect4Canvas.cancelCommand, form));
        Phone.canvasShown();
        Phone.waitFor(() -> Phone.text(32).equals(Phone.dialog()), 3000);
        // After Cancel, the dialog shows text 32. Fire, Up, Fire then tries Play, which must show
        // the same text.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals("Play asks for an alias first", Phone.text(32), Phone.dialog());

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Form again = shownForm();
        Connect4Canvas.aliasField.setString("carla");
        Phone.onDisplay(() -> Phone.canvas.commandAction(Connect4Canvas.okCommand, again));
        Phone.canvasShown();
        // OK stores the alias, and the dialog shows text 18 followed by it.
        Phone.waitFor(() -> (Phone.text(18) + " carla").equals(Phone.dialog()), 3000);

        Phone.show(5);
        // Clearing the static field and reloading the settings shows the alias was written to the
        // record store, not only kept in memory.
        Connect4Canvas.playerAlias = null;
        Connect4Canvas.loadSettings();
        assertEquals("the alias is back after a restart", "carla", Connect4Canvas.playerAlias);
    }

    @Test
    public void anOnlineGameRelaysMovesBothWaysAndCountsTheWin() throws Exception {
        startGame(false);
        Game game = Phone.game();
        assertTrue("the one who waited starts", (Boolean) Phone.get("opponentIsHost"));
        assertEquals(Player2.KIND_HUMAN, game.getCurrentPlayer().kind);
        // The two Fire presses end in a drop in column 3, which the server relays as
        // mov:<alias>:3.
        Phone.press(Phone.FIRE, Phone.FIRE);
        this.expect("mov:" + this.alias + ":3");
        // the other phone moves once the piece has landed there, after about as long as here
        Phone.waitFor(() -> game.getCurrentPlayer().kind == Player2.KIND_REMOTE, 5000);
        ask("move?alias=" + this.other + "&col=4");
        // A 2 at the bottom of column 4 is the opponent's piece landing there.
        Phone.waitFor(() -> game.board[4][0] == 2, 6000);
        // the server's echo of the own move adds no piece
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0}, game.board[3]);

        // Three pieces of the starting player (value 1) fill column 3, so the next drop there
        // makes four in a column.
        game.board[3] = new int[] {1, 1, 1, 0, 0, 0};
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(() -> Phone.text(50).equals(Phone.canvas.gameOverText), 15000);
        this.expect("mov:" + this.alias + ":3");
        // The score reaches 1 once the client reports the win; answers keeps retrying until then.
        Phone.waitFor(() -> answers("score?alias=" + this.alias, "1"), 5000);
    }

    @Test
    public void theSecondToJoinWaitsAndSeesTheOpponentsWin() throws Exception {
        startGame(true);
        Game game = Phone.game();
        assertFalse((Boolean) Phone.get("opponentIsHost"));
        assertEquals(Player2.KIND_REMOTE, game.getCurrentPlayer().kind);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("the opponent moves first", Phone.text(24), Phone.dialog());
        // Value 1 is the starting player's, here the other player, so its drop into column 0
        // completes four.
        game.board[0] = new int[] {1, 1, 1, 0, 0, 0};
        ask("move?alias=" + this.other + "&col=0");
        // the winner's result, and the loser's sound
        Phone.waitFor(() -> Phone.text(50).equals(Phone.canvas.gameOverText) && Connect4Canvas.soundPlayer.currentTrack == 1, 15000);
        // The losing phone reports no win, so its score stays 0.
        assertEquals("0", ask("score?alias=" + this.alias));
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        startGame(false);
        // Fire then 0 opens the chat form, which reuses aliasForm and aliasField.
        Phone.press(Phone.FIRE, Phone.KEY_NUM0);
        Form form = shownForm();
        assertEquals(Phone.text(38), form.getTitle());
        Connect4Canvas.aliasField.setString("ciao: a te");
        Phone.onDisplay(() -> Phone.canvas.commandAction(Connect4Canvas.okCommand, form));
        // The colon stays in the text; the server relays it as msg:<alias>:<text>.
        this.expect("msg:" + this.alias + ":ciao: a te");

        // The server decodes %20 to a space.
        ask("msg?alias=" + this.other + "&text=buona%20fortuna");
        // the phone's own echo, cut at its last ':', may show first
        Phone.waitFor(() -> Phone.display.getCurrent() instanceof Alert && "buona fortuna".equals(((Alert) Phone.display.getCurrent()).getString()), 5000);
    }

    // True once the canvas has filled a list of that many rows.
    static boolean listed(int rows) {
        String[] names = Phone.canvas.highScoreNames;
        // Checking the last entry as well as the length waits for the array to be filled, not only
        // allocated.
        return names != null && names.length == rows && names[rows - 1] != null;
    }

    @Test
    public void highScoresShowTheTopTenAndThePlayersOwnScore() throws Exception {
        // Two wins put the other player first with 2; this player has no entry, so its own row
        // shows 0.
        for (int win = 0; win < 2; win++) {
            ask("win?alias=" + this.other);
        }
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, Phone.canvas.screenId);
        // Eleven rows are the ten the server sends (padded when fewer have scores) plus the
        // player's own row.
        Phone.waitFor(() -> listed(11), 5000);
        assertEquals(this.other, Phone.canvas.highScoreNames[0]);
        assertEquals(2, Phone.canvas.highScoreValues[0]);
        assertEquals(this.alias, Phone.canvas.highScoreNames[10]);
        assertEquals(0, Phone.canvas.highScoreValues[10]);
        assertTrue("the screen draws all eleven rows", Connect4Canvas.maxLines >= 11);

        // a player in the list gets no eleventh row
        Phone.canvas.highScoreNames = null;
        Connect4Canvas.playerAlias = this.other;
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> listed(10), 5000);

        // a server that lists fewer than ten players
        server.stop();
        HttpServer shortList = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        shortList.createContext("/", exchange -> {
            // /scores lists one player with 3 wins; every other path answers "1", which the phone
            // takes as its own score.
            byte[] body = (exchange.getRequestURI().getPath().equals("/scores") ? "3;" + this.other + ";" : "1").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shortList.start();
        try {
            Connect4Canvas.playerAlias = this.alias;
            Phone.press(Phone.RIGHT_SOFT);
            clientSeesTheMenu();
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            // Two rows: the one listed player and this player's own row holding the 1.
            Phone.waitFor(() -> listed(2), 5000);
            assertEquals(this.other, Phone.canvas.highScoreNames[0]);
            assertEquals(1, Phone.canvas.highScoreValues[1]);
        } finally {
            shortList.stop(0);
            // The new server starts with no players or scores.
            server = new Connect4Server(port);
        }
    }

    @Test
    public void aServerOutOfReachShowsTheErrorText() throws Exception {
        server.stop();
        try {
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            // With no server, High scores shows text 37 and stays on the online menu.
            Phone.waitFor(() -> Phone.text(37).equals(Phone.dialog()), 5000);
            assertEquals(8, Phone.canvas.screenId);
            // The next Fire ends in text 33, the notice a refused join also gives.
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> Phone.text(33).equals(Phone.dialog()), 5000);
            assertEquals(8, Phone.canvas.screenId);
        } finally {
            server = new Connect4Server(port);
        }
    }

    @Test
    public void aTakenAliasCannotJoin() throws Exception {
        // The test joins with the phone's alias first, so the server refuses the phone's own join
        // with err.
        ask("join?alias=" + this.alias);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.text(33).equals(Phone.dialog()), 5000);
        assertEquals(8, Phone.canvas.screenId);
        Phone.press(Phone.FIRE);
        assertNull("any key dismisses the notice", Phone.dialog());
        // This join pairs with the waiting alias, so the next test's first join is not paired with
        // it.
        ask("join?alias=sweeper" + players); // takes the waiting place
    }

    @Test
    public void anOpponentWhoLeavesEndsTheGame() throws Exception {
        startGame(false);
        // the other phone polls no more
        Phone.waitFor(() -> Phone.text(34).equals(Phone.dialog()), 15000);
        assertEquals(8, Phone.canvas.screenId);
    }

    @Test
    public void backWhileJoiningReturnsToTheOnlineMenu() throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.canvas.screenId);
        // the player waits at the server
        Phone.waitFor(this::waitsAtServer, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, Phone.canvas.screenId);
        assertEquals(0, Phone.canvas.networkState);
        // The phone left, but its join still waits at the server; this join clears it for the next
        // test.
        ask("join?alias=sweeper" + players); // takes the waiting place
    }
}
