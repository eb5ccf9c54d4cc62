import java.util.TimerTask;

public final class GameTask extends TimerTask {

    private Connect4Canvas canvas;

    public GameTask(Connect4Canvas canvas) {
        this.canvas = canvas;
    }

    // Each run of the timer is one animation step of the canvas.
    public final void run() {
        this.canvas.tick();
    }
}
