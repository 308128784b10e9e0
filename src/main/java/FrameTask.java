import java.util.TimerTask;

/**
 * Wakes the loop parked in BaseCanvas.run once a frame.
 */
public class FrameTask extends TimerTask {
    private BaseCanvas canvas;

    public FrameTask(BaseCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        synchronized (canvas) {
            canvas.notifyAll();
        }
    }
}
