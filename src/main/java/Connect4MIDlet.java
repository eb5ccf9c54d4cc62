import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Connect4MIDlet extends MIDlet {

    // The connection to the game server, shared by the canvas and the game rules.
    public static OnlineClient client;
    private Connect4Canvas canvas;

    protected final void startApp() {
        // startApp runs again after a pause; the canvas and the client are made only once.
        if (this.canvas == null) {
            this.canvas = new Connect4Canvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.layoutScreen();
            Connect4MIDlet.client = new OnlineClient(this.canvas, Display.getDisplay(this), this.getAppProperty("Server-URL"));
            new Thread(Connect4MIDlet.client).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
