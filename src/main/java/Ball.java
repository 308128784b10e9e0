/*
 * Moves snooker balls whose position and velocity live in a ScrollPhysics store: push and
 * collideWith write speeds and positions into the store, and update calls readState to copy them
 * back into the position and velocity arrays each frame. collideWith finds the time two balls
 * touch within the current step by solving a quadratic, moves both balls to that time and hands
 * their state to resolveCollision. resolveCollision rotates the velocities onto the line of
 * centres, exchanges the components along it and rotates them back. Angles come from two lookup
 * tables that the one-argument constructor fills and all balls share.
 */
import javax.microedition.lcdui.Graphics;

public class Ball extends Widget {
    /**
     * sizeA and sizeB only feed the upAngle and downAngle constants below.
     */
    private static final int sizeA = BaseCanvas.fixedUnit * 2;
    private static final int sizeB = BaseCanvas.fixedUnit * 3;
    /**
     * Set to the other ball after a resolved contact; the next collideWith call against that same
     * ball clears it and reports no contact, so one contact is not resolved twice in a row from
     * this side.
     */
    public Ball partner;
    /**
     * Raised whenever push or collideWith leaves this ball with a nonzero new speed.
     */
    public boolean changed;
    public boolean ready = false;
    public ScrollPhysics store;
    public int scale = BaseCanvas.fixedUnit;
    public int[] position = new int[2];
    public int[] velocity = new int[2];
    /**
     * Two fixed units less a fifth of a unit; maxRange doubles it, and rangeSq is the squared
     * centre distance at which collideWith treats two balls as touching.
     */
    public static int maxSpeed = BaseCanvas.toFixed(2) - BaseCanvas.fixedUnit / 5;
    public static int maxRange = maxSpeed * 2;
    public static int rangeSq = BaseCanvas.fixedMul(maxRange, maxRange);
    private static final int[] origin = {0, 0};
    /**
     * Only assigned here, so every ball has the same mass and clampedTerm in effect swaps the
     * normal speeds.
     */
    private int mass = BaseCanvas.fixedUnit;
    private static int[] angleTable;
    private static int[] tangentTable;
    public boolean enabled = true;
    /**
     * Bounding-box gate in collideWith: the quadratic is only solved when both coordinate gaps are
     * below this.
     */
    public static final int contactDistance = BaseCanvas.toFixed(20);
    public int[] prevVelocity = new int[2];
    public int[] accel = new int[2];
    /**
     * Scratch vectors reused by resolveCollision; resolved is returned directly, so its contents
     * change on the next call.
     */
    public int[] delta = new int[2];
    public int[] tmpA = new int[2];
    public int[] tmpB = new int[2];
    public int[] resolved = new int[4];
    private static final int upAngle = BaseCanvas.fixedDiv(12867, sizeA);
    private static final int downAngle = BaseCanvas.fixedMul(sizeB, BaseCanvas.fixedDiv(12867, sizeA));

    public Ball(Drawable drawable) {
        this(0, 0, drawable);
        // The tables are filled only here, so angleFromTable relies on at least one ball having
        // been built through this constructor.
        if (angleTable == null) {
            // The two tables are parallel: tangentTable[i] is the lower bound of |ratio| that maps
            // to angleTable[i]. Both must keep the same length.
            angleTable = new int[]{0, 71, 143, 214, 286, 357, 429, 500, 572, 643, 715, 786, 858, 929, 1001, 1072, 1144, 1215, 1286, 1358, 1429, 1501, 1572, 1644, 1715, 1787, 1858, 1930, 2001, 2073, 2144, 2216, 2288, 2359, 2430, 2502, 2573, 2645, 2716, 2788, 2859, 2931, 3002, 3074, 3145, 3216, 3288, 3360, 3431, 3503, 3574, 3646, 3717, 3789, 3860, 3932, 4003, 4075, 4146, 4218, 4289, 4361, 4432, 4503, 4575, 4646, 4718, 4789, 4861, 4932, 5004, 5075, 5147, 5218, 5290, 5361, 5433, 5505, 5576, 5647, 5719, 5790, 5862, 5933, 6005, 6076, 6148, 6219, 6291, 6362};
            tangentTable = new int[]{0, 71, 143, 215, 286, 358, 430, 502, 575, 648, 722, 796, 870, 945, 1021, 1097, 1174, 1252, 1331, 1410, 1490, 1572, 1655, 1738, 1823, 1910, 1998, 2087, 2178, 2270, 2365, 2461, 2559, 2660, 2763, 2868, 2976, 3086, 3200, 3316, 3436, 3560, 3688, 3819, 3955, 4096, 4241, 4392, 4549, 4712, 4881, 5058, 5242, 5435, 5637, 5849, 6072, 6307, 6555, 6816, 7094, 7389, 7703, 8039, 8398, 8784, 9200, 9649, 10138, 10670, 11253, 11896, 12606, 13397, 14284, 15286, 16428, 17741, 19270, 21072, 23229, 25861, 29144, 33359, 38970, 46817, 58575, 78156, 117294, 234659};
        }
    }

    public Ball(int x, int y, Drawable drawable) {
        super(x, y, drawable);
        // Each ball owns its store; property 10220221 is set from mass divided by the pocket
        // radius.
        this.store = new ScrollPhysics(this);
        this.store.setProperty(10220221, BaseCanvas.fixedDiv(this.mass, SnookerScreen.pocketRadius));
    }

    public void push(int dx, int dy, int speed) {
        // The direction is turned into a unit vector and scaled by speed, so only its direction
        // matters: (3, 4) and (6, 8) give the same velocity.
        int[] direction = new int[]{BaseCanvas.toFixed(dx), BaseCanvas.toFixed(dy)};
        int[] unit = BaseCanvas.normalizeVector(origin, direction);
        this.store.setSpeed(BaseCanvas.fixedMul(unit[0], speed), BaseCanvas.fixedMul(unit[1], speed));
        this.changed = true;
    }

    public boolean draw(int x, int y, Graphics graphics) {
        // Ignores the passed x and y and draws at the ball's own fixed-point position rounded to
        // pixels, shifted down 8 pixels.
        return super.draw(BaseCanvas.fixedRound(SnookerScreen.fixedToInt(this.position[0])), BaseCanvas.fixedRound(SnookerScreen.fixedToInt(this.position[1])) + 8, graphics);
    }

    public boolean collideWith(Ball other) {
        if (other == this.partner) {
            this.partner = null;
            return false;
        } else if (this.velocity[0] == 0 && other.velocity[0] == 0 && this.velocity[1] == 0 && other.velocity[1] == 0) {
            return false;
        } else if (Math.abs(other.position[0] - this.position[0]) < contactDistance && Math.abs(other.position[1] - this.position[1]) < contactDistance) {
            the_end:
            {
                // Coefficients of the quadratic in the time of contact
                int relSpeedSq = dot(this.velocity, this.velocity) + dot(other.velocity, other.velocity) - 2 * dot(this.velocity, other.velocity);
                // Equal velocities keep the gap constant, so there is no time of contact.
                if (relSpeedSq == 0) {
                    return false;
                }

                // Expanding the dot products gives relSpeedSq = |v1 − v2|², linearTerm = 2(p1 −
                // p2)·(v1 − v2) and distanceTerm = |p1 − p2|² − rangeSq, so the roots are the
                // times when the centres are exactly maxRange apart.
                int linearTerm = 2 * dot(this.position, this.velocity) + 2 * dot(other.position, other.velocity) - 2 * dot(this.position, other.velocity) - 2 * dot(other.position, this.velocity);
                int distanceTerm = dot(this.position, this.position) + dot(other.position, other.position) - 2 * dot(this.position, other.position) - rangeSq;
                int discriminant = BaseCanvas.fixedMul(linearTerm, linearTerm) - 4 * BaseCanvas.fixedMul(relSpeedSq, distanceTerm);
                // A negative discriminant means the paths never come within maxRange.
                if (discriminant < 0 || relSpeedSq == 0) {
                    return false;
                }

                // Repeats the sign test on coefficients reduced by BaseCanvas.fromFixed in plain
                // int arithmetic; either test failing rejects the contact.
                int coarseA = BaseCanvas.fromFixed(relSpeedSq);
                int coarseB = BaseCanvas.fromFixed(linearTerm);
                int coarseC = BaseCanvas.fromFixed(distanceTerm);
                if (coarseB * coarseB - 4 * coarseA * coarseC < 0) {
                    return false;
                }

                int root = BaseCanvas.fixedSqrt(discriminant);
                int denominator = 2 * relSpeedSq;
                int firstTime = BaseCanvas.fixedDiv(-linearTerm + root, denominator);
                int secondTime = BaseCanvas.fixedDiv(-linearTerm - root, denominator);
                // Accepts a contact only if both roots lie above minus one fixed unit and at least
                // one lies below one unit, so the touching interval overlaps the current step;
                // roots of −0.5 and 0.3 units pass, roots of 1.2 and 1.5 units fail.
                if (firstTime <= 0 - BaseCanvas.fixedUnit || secondTime <= 0 - BaseCanvas.fixedUnit) {
                    break the_end;
                }

                if (firstTime >= BaseCanvas.fixedUnit && secondTime >= BaseCanvas.fixedUnit) {
                    break the_end;
                }

                this.partner = other;
                // The smaller root is when the balls first reach touching distance; it can be
                // negative, which moves both balls back along their velocities to the point of
                // contact.
                int hitTime = firstTime < secondTime ? firstTime : secondTime;
                this.position[0] += BaseCanvas.fixedMul(hitTime, this.velocity[0]);
                this.position[1] += BaseCanvas.fixedMul(hitTime, this.velocity[1]);
                other.position[0] += BaseCanvas.fixedMul(hitTime, other.velocity[0]);
                other.position[1] += BaseCanvas.fixedMul(hitTime, other.velocity[1]);
                // The result holds this ball's new vx and vy, then the other's; it is the shared
                // resolved array, so it is copied out at once.
                int[] result = this.resolveCollision(this.position[0], this.position[1], this.mass, this.velocity[0], this.velocity[1], other.position[0], other.position[1], other.mass, other.velocity[0], other.velocity[1]);
                this.velocity[0] = result[0];
                this.velocity[1] = result[1];
                other.velocity[0] = result[2];
                other.velocity[1] = result[3];
                // Both balls lose a fraction 1/ballRadius of their new velocity.
                this.damp(SnookerScreen.ballRadius);
                other.damp(SnookerScreen.ballRadius);
                // readState later reloads position and velocity from the stores, so the new speeds
                // and moved positions must be written into them; otherwise the next update would
                // undo the collision.
                this.store.setSpeed(this.velocity[0], this.velocity[1]);
                other.store.setSpeed(other.velocity[0], other.velocity[1]);
                if (result[0] != 0 || result[1] != 0) {
                    this.changed = true;
                }

                if (result[2] != 0 || result[3] != 0) {
                    other.changed = true;
                }

                this.store.setProperty(708031, this.position[0]);
                this.store.setProperty(708032, this.position[1]);
                other.store.setProperty(708031, other.position[0]);
                other.store.setProperty(708032, other.position[1]);
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * out = (A·x − C·y, C·x + A·y), with A = fixedCos(angle) and C = fixedSin(angle).
     */
    private final void rotate(int[] out, int x, int y, int angle) {
        out[0] = BaseCanvas.fixedMul(BaseCanvas.fixedCos(angle), x) + BaseCanvas.fixedMul(0 - BaseCanvas.fixedSin(angle), y);
        out[1] = BaseCanvas.fixedMul(BaseCanvas.fixedSin(angle), x) + BaseCanvas.fixedMul(BaseCanvas.fixedCos(angle), y);
    }

    /**
     * Normal speed after a one-dimensional elastic collision: speed·(m1 − m2)/(m1 + m2) +
     * 2·m2·otherSpeed/(m1 + m2). With equal masses the first term is zero and the result is
     * otherSpeed, so speeds of 3 and −1 become −1 and 3.
     */
    private final int clampedTerm(int speed, int mass, int otherSpeed, int otherMass) {
        return BaseCanvas.fixedMul(speed, BaseCanvas.fixedDiv(mass - otherMass, mass + otherMass)) + BaseCanvas.fixedDiv(BaseCanvas.fixedMul(2 * otherMass, otherSpeed), mass + otherMass);
    }

    /**
     * Two-component dot product, with BaseCanvas.fixedMul applied to each term.
     */
    public static final int dot(int[] first, int[] second) {
        return BaseCanvas.fixedMul(first[0], second[0]) + BaseCanvas.fixedMul(first[1], second[1]);
    }

    /**
     * Angle of the vector (dx, dy) for rotate; vertical vectors take the precomputed upAngle or
     * downAngle, which avoids a division by zero.
     */
    public final int angleFor(int dx, int dy) {
        if (dx == 0 && dy >= 0) {
            return upAngle;
        } else if (dx == 0 && dy < 0) {
            return downAngle;
        } else {
            int angle = angleFromTable(BaseCanvas.fixedDiv(dy, dx));
            // dy/dx is the same for (dx, dy) and (−dx, −dy), so a negative dx adds the fixed
            // offset 12867 to tell the two apart.
            if (dx < 0) {
                angle += 12867;
            }

            return angle;
        }
    }

    /**
     * Rotates both velocities by minus the angle of the line from this centre to the other's, so
     * component 0 lies along that line. Only those components change, through clampedTerm; the
     * perpendicular components are kept, and both vectors are rotated back.
     */
    public int[] resolveCollision(int x, int y, int mass, int vx, int vy, int otherX, int otherY, int otherMass, int otherVx, int otherVy) {
        this.delta[0] = otherX - x;
        this.delta[1] = otherY - y;
        int angle = this.angleFor(this.delta[0], this.delta[1]);
        this.rotate(this.tmpA, vx, vy, 0 - angle);
        this.rotate(this.tmpB, otherVx, otherVy, 0 - angle);
        int newSpeed = this.clampedTerm(this.tmpA[0], mass, this.tmpB[0], otherMass);
        int otherNewSpeed = this.clampedTerm(this.tmpB[0], otherMass, this.tmpA[0], mass);
        // tmpA[1] is passed by value before rotate writes into tmpA, so the perpendicular
        // component survives the reuse of the array.
        this.rotate(this.tmpA, newSpeed, this.tmpA[1], angle);
        this.rotate(this.tmpB, otherNewSpeed, this.tmpB[1], angle);
        this.resolved[0] = this.tmpA[0];
        this.resolved[1] = this.tmpA[1];
        this.resolved[2] = this.tmpB[0];
        this.resolved[3] = this.tmpB[1];
        return this.resolved;
    }

    /**
     * Refreshes position and velocity from the store each frame and always reports true.
     */
    public boolean update() {
        this.readState();
        return true;
    }

    /**
     * Subtracts velocity/factor from each component: with a factor of 4 units, a component of 8
     * units becomes 6.
     */
    public final void damp(int factor) {
        this.velocity[0] -= BaseCanvas.fixedDiv(this.velocity[0], factor);
        this.velocity[1] -= BaseCanvas.fixedDiv(this.velocity[1], factor);
    }

    public void readState() {
        this.position[0] = this.store.getProperty(708031);
        this.position[1] = this.store.getProperty(708032);
        this.velocity[0] = this.store.getProperty(708033);
        this.velocity[1] = this.store.getProperty(708034);
        // A moving ball sets SnookerScreen.skipNextInput.
        if (this.velocity[0] != 0 || this.velocity[1] != 0) {
            SnookerScreen.skipNextInput = true;
        }

    }

    /**
     * Walks the tangent bounds from the top down and returns the angle of the first entry strictly
     * below |ratio|, with the sign of ratio. A ratio of 100 stops at bound 71 and returns 71, −100
     * returns −71, and 0 matches nothing and returns 0.
     */
    public static int angleFromTable(int ratio) {
        int magnitude = Math.abs(ratio);
        int index = tangentTable.length;

        while (--index >= 0) {
            if (magnitude > tangentTable[index]) {
                return ratio >= 0 ? angleTable[index] : -angleTable[index];
            }
        }

        return 0;
    }
}
