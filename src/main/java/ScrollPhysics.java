/**
 * Moves its target widget with a fixed-point speed that friction slows and that bounces off
 * configurable bounds. Each update re-reads the target's pixel position if something else moved it
 * and reverses any axis heading outward past a bound, firing event 8. It then pulls each speed
 * toward zero by a per-axis deceleration, advances the fixed-point position and writes the rounded
 * pixels back to the target. Speed, position, bounds and friction arrive through setProperty or
 * setSpeed. Once both speeds drop to the stop threshold, event 9 fires, and later updates only
 * resync the position until a new speed is set.
 */
public class ScrollPhysics extends Actor {

    /**
     * 409 is about 0.1 in 12-bit fixed point, so a speed of a tenth of a pixel per update or less
     * on both axes counts as stopped.
     */
    public static int stopThreshold = 409;
    private int[] lastSpeed = new int[]{0, 0};
    private int[] speed = new int[]{0, 0};
    private int[] lastCursor = new int[]{0, 0};
    private int[] position = new int[]{0, 0};
    private int[] decel = new int[]{0, 0};
    private int friction = 0;
    private boolean dirty = true;
    /**
     * Last pixel position written to the target; a mismatch at the next update means the target
     * was moved from elsewhere.
     */
    private int pixelX;
    private int pixelY;
    private int minX = BaseCanvas.fixedMin;
    private int maxX = BaseCanvas.fixedMax;
    private int minY = BaseCanvas.fixedMin;
    private int maxY = BaseCanvas.fixedMax;

    public ScrollPhysics(Widget target) {
        super(target, 17);
        this.position[0] = BaseCanvas.toFixed(target.position[0]);
        this.position[1] = BaseCanvas.toFixed(target.position[1]);
    }

    public final void update() {
        // resync when the target was moved from elsewhere
        if (this.pixelX != this.target.position[0] || this.pixelY != this.target.position[1]) {
            this.position[0] = BaseCanvas.toFixed(this.target.position[0]);
            this.position[1] = BaseCanvas.toFixed(this.target.position[1]);
        }
        if (this.speed[0] == 0 && this.speed[1] == 0) {
            return;
        }
        // The deceleration is the unit vector from lastSpeed to speed scaled by friction, kept per
        // axis as a magnitude. E.g. lastSpeed {0, 0}, speed {3.0, 4.0} and friction 0.5 (2048)
        // give about {1229, 1638}, so each axis slows in proportion to its share of the motion.
        if (this.dirty) {
            this.decel = BaseCanvas.normalizeVector(this.lastSpeed, this.speed);
            this.decel[0] = Math.abs(BaseCanvas.fixedMul(this.decel[0], this.friction));
            this.decel[1] = Math.abs(BaseCanvas.fixedMul(this.decel[1], this.friction));
        }
        // A bound reverses only motion heading further out, so a position past a bound that is
        // already moving back in is left alone.
        if (this.speed[0] < 0 && this.position[0] <= this.minX) {
            this.bounceX();
        } else if (this.speed[0] > 0 && this.position[0] >= this.maxX) {
            this.bounceX();
        }
        if (this.speed[1] < 0 && this.position[1] <= this.minY) {
            this.bounceY();
        } else if (this.speed[1] > 0 && this.position[1] >= this.maxY) {
            this.bounceY();
        }
        // Each axis is pulled toward zero and clamped there, so friction can stop an axis but
        // never reverse it.
        if (this.friction != 0) {
            if (this.speed[0] > 0) {
                this.speed[0] -= this.decel[0];
                if (this.speed[0] < 0) {
                    this.speed[0] = 0;
                }
            } else {
                this.speed[0] += this.decel[0];
                if (this.speed[0] > 0) {
                    this.speed[0] = 0;
                }
            }
            if (this.speed[1] > 0) {
                this.speed[1] -= this.decel[1];
                if (this.speed[1] < 0) {
                    this.speed[1] = 0;
                }
            } else {
                this.speed[1] += this.decel[1];
                if (this.speed[1] > 0) {
                    this.speed[1] = 0;
                }
            }
        }
        this.position[0] += this.speed[0];
        this.position[1] += this.speed[1];
        this.pixelX = BaseCanvas.fixedRound(this.position[0]);
        this.pixelY = BaseCanvas.fixedRound(this.position[1]);
        this.target.position[0] = this.pixelX;
        this.target.position[1] = this.pixelY;
        // Both axes must be slow before stopping; event 9 then fires once, since the next update
        // returns at the zero-speed check.
        if (Math.abs(this.speed[0]) <= stopThreshold && Math.abs(this.speed[1]) <= stopThreshold) {
            this.speed[0] = 0;
            this.speed[1] = 0;
            this.fireEvent(9);
        }
    }

    public final void bounceX() {
        this.speed[0] = 0 - this.speed[0];
        this.fireEvent(8);
    }

    public final void bounceY() {
        this.speed[1] = 0 - this.speed[1];
        this.fireEvent(8);
    }

    @Override
    public boolean setProperty(int key, int val) {
        // Position keys round and move the target at once; speed keys set state 10 and mark the
        // deceleration for recomputation; keys 0 and 1 are refused, and any other key goes to
        // Actor.
        switch (key) {
            case 0: {
                return false;
            }
            case 1: {
                return false;
            }
            case 708031: {
                this.position[0] = val;
                this.pixelX = BaseCanvas.fixedRound(this.position[0]);
                this.target.position[0] = this.pixelX;
                return true;
            }
            case 708032: {
                this.position[1] = val;
                this.pixelY = BaseCanvas.fixedRound(this.position[1]);
                this.target.position[1] = this.pixelY;
                return true;
            }
            case 708033: {
                this.speed[0] = val;
                this.state = 10;
                this.dirty = true;
                return true;
            }
            case 708034: {
                this.speed[1] = val;
                this.state = 10;
                this.dirty = true;
                return true;
            }
            case 1105024: {
                this.minX = val;
                return true;
            }
            case 1105025: {
                this.maxX = val;
                return true;
            }
            case 1105026: {
                this.minY = val;
                return true;
            }
            case 1105027: {
                this.maxY = val;
                return true;
            }
            case 10220221: {
                this.friction = val;
                this.dirty = true;
                return true;
            }
        }
        return super.setProperty(key, val);
    }

    @Override
    public int getProperty(int key) {
        switch (key) {
            case 708031: {
                return this.position[0];
            }
            case 708032: {
                return this.position[1];
            }
            case 0: {
                return -1;
            }
            case 1: {
                return -1;
            }
            case 708033: {
                return this.speed[0];
            }
            case 708034: {
                return this.speed[1];
            }
            case 1105024: {
                return this.minX;
            }
            case 1105025: {
                return this.maxX;
            }
            case 1105026: {
                return this.minY;
            }
            case 1105027: {
                return this.maxY;
            }
            case 10220221: {
                return this.friction;
            }
        }
        return super.getProperty(key);
    }

    public void setSpeed(int x, int y) {
        this.speed[0] = x;
        this.speed[1] = y;
        // Zero on both axes fires the stop event 9 at once instead of waiting for update.
        if (x == 0 && y == 0) {
            this.fireEvent(9);
        }
        this.dirty = true;
    }
}
