import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Connect4MIDlet extends MIDlet {

    private Connect4Canvas canvas;

    protected final void startApp() {
        // startApp runs again after a pause; the canvas is made only once.
        if (this.canvas == null) {
            this.canvas = new Connect4Canvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.layoutScreen();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
