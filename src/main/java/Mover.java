/**
 * Moves its target along one axis (type 15 x, 16 y) by a fixed-point speed each frame. Mode 7
 * wraps: passing one bound re-enters at the other (event 7). Mode 9 stops at the bound it moves
 * toward (event 9).
 */
public class Mover extends Actor {
    /**
     * Pixels per frame in fixed point; added to fixedPosition on each update.
     */
    private int speed;
    private int acceleration;
    private int fixedPosition;
    /**
     * Starts at Integer.MIN_VALUE so the first update takes its position from the target.
     */
    private int pixel = Integer.MIN_VALUE;

    public Mover(Widget target, int type) {
        super(target, type);
    }

    public boolean setProperty(int key, int val) {
        switch (key) {
            case 3:
                // Key 3 takes whole pixels per frame and converts them to fixed point. The
                // 10220220 case also sets state 10, which takes the actor out of the stopped state
                // 9, so update runs again.
                return setProperty(10220220, BaseCanvas.toFixed(val));
            case 10220220:
                speed = val;
                state = 10;
                return true;
            case 10220222:
                acceleration = val;
                return true;
        }
        return super.setProperty(key, val);
    }

    public int getProperty(int key) {
        switch (key) {
            case 3:
                return BaseCanvas.fromFixed(speed);
            case 10220220:
                return speed;
            case 10220222:
                return acceleration;
        }
        return super.getProperty(key);
    }

    public void update() {
        // State 9, which Widget.clear sets, freezes the mover.
        if (state == 9) {
            return;
        }
        int axis = type == 16 ? 1 : 0;
        // resync when the target was moved from elsewhere
        if (target.position[axis] != pixel) {
            fixedPosition = BaseCanvas.toFixed(target.position[axis]);
        }
        // Acceleration is added before the move, so the first frame moves by speed plus
        // acceleration.
        speed += acceleration;
        fixedPosition += speed;
        int event = 0;
        if (mode == 7 && speed > 0 && fixedPosition > BaseCanvas.toFixed(upperBound)) {
            // Wrapping depends on the direction of travel: moving up it checks only the upper
            // bound and moves back by the bounds' span in fixed point; moving down it does the
            // opposite.
            fixedPosition -= BaseCanvas.toFixed(upperBound - lowerBound);
            event = 7;
        } else if (mode == 7 && speed < 0 && fixedPosition < BaseCanvas.toFixed(lowerBound)) {
            fixedPosition += BaseCanvas.toFixed(upperBound - lowerBound);
            event = 7;
        } else if (mode == 9 && speed > 0 && fixedPosition >= BaseCanvas.toFixed(upperBound)) {
            fixedPosition = BaseCanvas.toFixed(upperBound);
            speed = 0;
            event = 9;
        } else if (mode == 9 && speed < 0 && fixedPosition <= BaseCanvas.toFixed(lowerBound)) {
            fixedPosition = BaseCanvas.toFixed(lowerBound);
            speed = 0;
            event = 9;
        }
        // Remembering the pixel written lets the next update tell whether something else moved the
        // target.
        pixel = BaseCanvas.fixedRound(fixedPosition);
        target.position[axis] = pixel;
        if (event != 0) {
            // The event fires after the position is written, so the listener sees the final place.
            fireEvent(event);
        }
    }
}
