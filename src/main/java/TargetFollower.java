/**
 * Walks its target widget toward a fixed-point goal in equal steps. The velocity is the unit
 * vector from the current position to the goal times arriveRadius, so one value sets both the step
 * length and how close counts as arrived. It is recomputed whenever the goal or the radius
 * changes, or the target is moved from outside. In mode 9, each update snaps to the goal once it
 * is nearer than the radius, or once the rounded pixels match the goal's; it then sets property 2
 * to 9 and fires event 9, and a state of 9 makes later updates return at once. E.g. 12 pixels away
 * with radius 5, the target moves to 7, then 2, then snaps.
 */
public class TargetFollower extends Actor {

    private int[] velocity = new int[2];
    private int[] fixedPosition = new int[2];
    private int[] pixelPosition = new int[2];
    private int[] fixedTarget = new int[2];
    private int[] targetPixel = new int[2];
    private int arriveRadius;

    public TargetFollower(Widget target) {
        super(target, 17);
        // Key 3 sets arriveRadius to 5 pixels; key 4 is handled by Actor.
        setProperty(4, 9);
        setProperty(3, 5);
        // startValue and value track x when this is the target's X actor, otherwise y.
        if (this.target.getXActor() == this) {
            this.startValue = this.target.position[0];
            this.value = this.target.position[0];
        } else {
            this.startValue = this.target.position[1];
            this.value = this.target.position[1];
        }
        this.fixedPosition[0] = BaseCanvas.toFixed(this.target.position[0]);
        this.fixedPosition[1] = BaseCanvas.toFixed(this.target.position[1]);
        this.pixelPosition[0] = this.target.position[0];
        this.pixelPosition[1] = this.target.position[1];
    }

    public final void update() {
        boolean arrived = false;
        if (this.state == 9) {
            return;
        }
        // resync when the target was moved from elsewhere
        if (this.target.position[0] != this.pixelPosition[0] || this.target.position[1] != this.pixelPosition[1]) {
            this.fixedPosition[0] = BaseCanvas.toFixed(this.target.position[0]);
            this.fixedPosition[1] = BaseCanvas.toFixed(this.target.position[1]);
            this.recomputeVelocity();
        }
        // Distance is checked before moving, so the snap replaces a step that could pass the goal.
        if (this.mode == 9) {
            int range = BaseCanvas.vectorLength(BaseCanvas.subtractVectors(this.fixedPosition, this.fixedTarget));
            if (range < this.arriveRadius) {
                this.fixedPosition[0] = this.fixedTarget[0];
                this.fixedPosition[1] = this.fixedTarget[1];
                this.velocity[0] = 0;
                this.velocity[1] = 0;
                arrived = true;
            }
        }
        this.fixedPosition[0] += this.velocity[0];
        this.fixedPosition[1] += this.velocity[1];
        this.pixelPosition[0] = BaseCanvas.fixedRound(this.fixedPosition[0]);
        this.pixelPosition[1] = BaseCanvas.fixedRound(this.fixedPosition[1]);
        // Checked after moving, so a step that lands on the goal's pixel counts as arrival without
        // waiting for the next distance check.
        if (!arrived && this.mode == 9 && this.pixelPosition[0] == this.targetPixel[0] && this.pixelPosition[1] == this.targetPixel[1]) {
            arrived = true;
        }
        this.target.position[0] = this.pixelPosition[0];
        this.target.position[1] = this.pixelPosition[1];
        if (arrived) {
            this.setProperty(2, 9);
            this.fireEvent(9);
        }
    }

    @Override
    public boolean setProperty(int key, int val) {
        switch (key) {
            // Goal keys take fixed-point coordinates per axis and resync that axis from the target
            // before recomputing; key 3 takes the radius in whole pixels and key 10220220 takes it
            // in fixed point.
            case 10220212: {
                this.fixedPosition[0] = BaseCanvas.toFixed(this.target.position[0]);
                this.fixedTarget[0] = val;
                this.targetPixel[0] = BaseCanvas.fixedRound(this.fixedTarget[0]);
                this.recomputeVelocity();
                return true;
            }
            case 10220213: {
                this.fixedPosition[1] = BaseCanvas.toFixed(this.target.position[1]);
                this.fixedTarget[1] = val;
                this.targetPixel[1] = BaseCanvas.fixedRound(this.fixedTarget[1]);
                this.recomputeVelocity();
                return true;
            }
            case 3: {
                this.arriveRadius = BaseCanvas.toFixed(val);
                this.recomputeVelocity();
                return true;
            }
            case 10220220: {
                this.arriveRadius = val;
                this.recomputeVelocity();
                return true;
            }
        }
        return super.setProperty(key, val);
    }

    @Override
    public int getProperty(int key) {
        switch (key) {
            case 10220212: {
                return this.fixedTarget[0];
            }
            case 10220213: {
                return this.fixedTarget[1];
            }
            case 3: {
                return BaseCanvas.fromFixed(this.arriveRadius);
            }
            case 2011021: {
                return this.velocity[0];
            }
            case 2011022: {
                return this.velocity[1];
            }
            case 10220220: {
                return this.arriveRadius;
            }
        }
        return super.getProperty(key);
    }

    private void recomputeVelocity() {
        // normalizeVector gives {0, 0} when position equals the goal, so the velocity is then zero
        // whatever the radius.
        this.velocity = BaseCanvas.normalizeVector(this.fixedPosition, this.fixedTarget);
        int[] scaler = new int[]{this.arriveRadius, this.arriveRadius};
        this.velocity = BaseCanvas.mulVectorsFixed(this.velocity, scaler);
    }
}
