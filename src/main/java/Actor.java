/**
 * Drives a widget once a frame. Type 15 drives x, 16 drives y, 17 both. Its events reach the
 * target's listener as onActorEvent(target, type, event): 7 wrapped, 8 bounced, 9 stopped or
 * arrived.
 */
public class Actor {
    public Widget target;
    public int type;
    public int state;
    public int mode;
    public int value;
    public int startValue;
    protected int upperBound;
    protected int lowerBound;

    public Actor(Widget target, int type) {
        this.target = target;
        this.type = type;
    }

    /**
     * Keys: 0 upper bound, 1 lower bound, 2 state, 4 mode. An unknown key gives false.
     */
    public boolean setProperty(int key, int val) {
        switch (key) {
            case 0:
                upperBound = val;
                return true;
            case 1:
                lowerBound = val;
                return true;
            case 2:
                state = val;
                return true;
            case 4:
                mode = val;
                return true;
        }
        return false;
    }

    public int getProperty(int key) {
        switch (key) {
            case 0:
                return upperBound;
            case 1:
                return lowerBound;
            case 2:
                return state;
            case 4:
                return mode;
        }
        return 0;
    }

    public boolean setParam(int key, int val) {
        return setProperty(key, val);
    }

    public int getParam(int key) {
        return getProperty(key);
    }

    public void fireEvent(int event) {
        if (target.listener != null) {
            target.listener.onActorEvent(target, type, event);
        }
    }

    public void update() {
    }
}
