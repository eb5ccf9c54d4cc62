/*
 * Stand-in for the game's online server, which cannot be had: a small HTTP server for this
 * machine that pairs players, relays their moves and chat, and counts wins while it runs.
 * Start: java -cp target/classes Connect4Server [port]   (port 8080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Connect4Server {

    static final long WAIT_LIMIT = 60000;
    static final long SILENCE_LIMIT = 10000;

    // One player known to the server.
    static final class Player {
        final String alias;
        final List<String> queue = new ArrayList<>();
        long joinedAt;
        long lastSeen;
        Player opponent;
        int moves; // moves of the game this player is in
        boolean waiting;

        Player(String alias) {
            this.alias = alias;
        }
    }

    final Map<String, Player> players = new HashMap<>();
    final Map<String, Integer> scores = new HashMap<>();
    Player waiting;
    HttpServer server;

    public static void main(String[] args) throws IOException {
        Connect4Server server = new Connect4Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Game server stand-in on port " + server.server.getAddress().getPort());
    }

    public Connect4Server(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String reply = this.answer(path, query, System.currentTimeMillis());
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(String request, Map<String, String> query, long now) {
        this.expire(now);
        String alias = query.get("alias");
        Player player = (alias == null) ? null : this.players.get(alias);
        if (player != null) {
            player.lastSeen = now;
        }
        switch (request) {
            case "join":
                if (alias == null || alias.isEmpty() || (player != null && (player.waiting || player.opponent != null))) {
                    return "err";
                }
                player = new Player(alias);
                player.joinedAt = player.lastSeen = now;
                this.players.put(alias, player);
                if (this.waiting == null) {
                    player.waiting = true;
                    this.waiting = player;
                } else {
                    // The one who waited moves first.
                    Player first = this.waiting;
                    this.waiting = null;
                    first.waiting = false;
                    first.opponent = player;
                    player.opponent = first;
                    first.moves = player.moves = 0;
                    first.queue.add("in:" + alias);
                    player.queue.add("pls:" + first.alias + ",");
                    for (Player p : new Player[] {first, player}) {
                        p.queue.add(first.alias + " started");
                        p.queue.add(alias + " started");
                    }
                }
                return "OK:" + alias;
            case "poll":
                if (player == null) {
                    return "";
                }
                String lines = String.join("\n", player.queue);
                player.queue.clear();
                return lines;
            case "move":
            case "msg":
                if (player == null || player.opponent == null) {
                    return "err";
                }
                String line = request.equals("move") ? "mov:" + alias + ":" + query.get("col") : "msg:" + alias + ":" + query.get("text");
                player.queue.add(line);
                player.opponent.queue.add(line);
                // A full board ends the game.
                if (request.equals("move") && ++player.moves + player.opponent.moves == 42) {
                    this.endGame(player);
                }
                return "";
            case "scores":
                List<Map.Entry<String, Integer>> best = new ArrayList<>(this.scores.entrySet());
                best.sort((a, b) -> b.getValue() - a.getValue());
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < 10; i++) {
                    list.append(i < best.size() ? best.get(i).getValue() + ";" + best.get(i).getKey() + ";" : "0;-;");
                }
                return list.toString();
            case "score":
                return String.valueOf(this.scores.getOrDefault(alias, 0));
            case "win":
                if (alias == null || alias.isEmpty()) {
                    return "err";
                }
                this.scores.merge(alias, 1, Integer::sum);
                if (player != null && player.opponent != null) {
                    this.endGame(player);
                }
                return "";
            default:
                return "Document not found";
        }
    }

    private void endGame(Player player) {
        player.opponent.opponent = null;
        player.opponent = null;
    }

    // Times out long waits and ends the games of players who went silent.
    private void expire(long now) {
        for (Player p : this.players.values()) {
            if (p.waiting && now - p.joinedAt > WAIT_LIMIT) {
                p.waiting = false;
                this.waiting = null;
                p.queue.add("timeout");
            } else if (p.waiting && now - p.lastSeen > SILENCE_LIMIT) {
                // left while waiting: no one is paired with it
                p.waiting = false;
                this.waiting = null;
            } else if (p.opponent != null && now - p.opponent.lastSeen > SILENCE_LIMIT) {
                p.queue.add("out:" + p.opponent.alias);
                this.endGame(p);
            }
        }
    }
}
