import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * Talks to the game server for the canvas. Each request is an HTTP GET to the server's address
 * plus the request; a reply that is not empty becomes the canvas's incomingMessage and is handled
 * by its run(), one reply at a time and in order, on the display's thread. A connection that fails
 * hands "err" to the canvas instead.
 */
public final class OnlineClient implements Runnable {

    private Connect4Canvas canvas;
    private Display display;
    private String serverUrl;
    // Moves and chat messages of the local player, sent in the order they were made.
    private Vector outbox = new Vector();
    private int lastState;
    private long lastPoll;
    private boolean delivered;

    public OnlineClient(Connect4Canvas canvas, Display display, String serverUrl) {
        this.canvas = canvas;
        this.display = display;
        this.serverUrl = serverUrl;
    }

    public final void sendMove(int column) {
        this.outbox.addElement("move?alias=" + encode(Connect4Canvas.playerAlias) + "&col=" + column);
    }

    public final void sendMessage(String text) {
        this.outbox.addElement("msg?alias=" + encode(Connect4Canvas.playerAlias) + "&text=" + encode(text));
    }

    public final void run() {
        while (true) {
            // The canvas's network state says what to ask for: one request when a state begins,
            // then the player's own requests, and a poll about once a second while joining or
            // playing.
            int state = this.canvas.networkState;
            String request = null;
            if (state != this.lastState) {
                this.lastState = state;
                if (state == 1) {
                    request = "join?alias=" + encode(Connect4Canvas.playerAlias);
                } else if (state == 3) {
                    request = "scores";
                } else if (state == 4) {
                    request = "score?alias=" + encode(Connect4Canvas.playerAlias);
                } else if (state == 5) {
                    request = "win?alias=" + encode(Connect4Canvas.playerAlias);
                }
            }
            if (request == null && this.outbox.size() > 0) {
                request = (String) this.outbox.elementAt(0);
                this.outbox.removeElementAt(0);
            }
            long now = System.currentTimeMillis();
            if (request == null && (state == 1 || state == 2) && now - this.lastPoll >= 1000) {
                request = "poll?alias=" + encode(Connect4Canvas.playerAlias);
                this.lastPoll = now;
            }
            try {
                if (request != null) {
                    String reply = this.get(request);
                    if (reply.length() > 0) {
                        this.deliver(reply);
                    }
                } else {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private String get(String request) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(this.serverUrl + request);
            connection.getResponseCode();
            in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer)) > 0) {
                reply.write(buffer, 0, read);
            }
            return new String(reply.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "err";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // Hands the reply to the canvas on the display's thread and waits until it is handled.
    private synchronized void deliver(final String reply) throws InterruptedException {
        this.delivered = false;
        this.display.callSerially(new Runnable() {
            public void run() {
                try {
                    OnlineClient.this.canvas.incomingMessage = reply;
                    OnlineClient.this.canvas.run();
                } finally {
                    synchronized (OnlineClient.this) {
                        OnlineClient.this.delivered = true;
                        OnlineClient.this.notifyAll();
                    }
                }
            }
        });
        while (!this.delivered) {
            this.wait();
        }
    }

    // Percent-encodes the UTF-8 bytes of a value, all but letters, digits and - _ . ~
    private static String encode(String value) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~') {
                encoded.append((char) b);
            } else {
                encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return encoded.toString();
    }
}
