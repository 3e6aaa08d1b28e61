/*
 * Tracks where an entity should be drawn and which animation state it is in, as functions of a
 * caller-supplied clock in seconds. Each of glide, stride, chase, move and moveNetwork restarts a
 * linear segment from the currently visible point to the new target, or snaps if the jump is too
 * large. x(now) and y(now) then read the interpolated point. When the spring flag is set, position
 * instead comes from a critically damped spring toward the aim point, advanced on each read.
 * Attack, hit and death times feed the state queries, progress values and frame index.
 */
package pl.elnevex.migration.core;

public final class VisualState {
    /**
     * Linear segment: the position runs from (fromX, fromY) at time start to (toX, toY) after
     * duration seconds, and moving() reports true until movingUntil.
     */
    private double fromX, fromY, toX, toY, start, duration, movingUntil;

    /**
     * Stretches the interval passed to moveNetwork, so 0.1 s becomes 0.175 s before clamping.
     */
    private static final double NETWORK_SMOOTHING_FACTOR = 1.75;

    /** Spring response time; the spring's angular frequency is its inverse. */
    private static final double RESPONSE_SECONDS = 0.04;
    /**
     * Straight-line distance above which chase teleports instead of interpolating.
     */
    private static final double SNAP_DISTANCE = 3.0;
    private boolean spring;
    /**
     * Spring position and velocity, and the clock time springAt they were last advanced to.
     */
    private double springX, springY, velocityX, velocityY, springAt;
    private double aimX, aimY;
    /**
     * Time of the previous chase call; -1 after a snap, so the next gap is treated as unknown.
     */
    private double lastStepAt = -1;
    private double attackUntil;
    private double hitUntil;
    private double combatUntil;
    /**
     * Negative means alive; die sets it only once.
     */
    private double deathAt = -1;

    public VisualState(double x, double y) { snap(x, y); }
    public void snap(double x, double y) {
        // Also clears the combat, hit, attack and death timers, so a snap revives the entity and
        // ends any movement.
        spring=false; velocityY=velocityX=0; springAt=0; lastStepAt=-1; aimX=toX=fromX=x; aimY=toY=fromY=y; duration=0; combatUntil=hitUntil=attackUntil=movingUntil=0; deathAt=-1;
    }

    public void move(double x, double y, double now, double seconds) {
        moveInternal(x, y, now, seconds, false);
    }

    /** Linear move to the target; snaps when the jump exceeds two units. */
    public void glide(double x, double y, double now, double seconds) {
        // Freezes a running spring at its current point, so the linear segment starts there; move,
        // stride and chase do the same.
        if (spring) { integrate(now); spring = false; fromX = toX = springX; fromY = toY = springY; duration = 0; }
        if (x == toX && y == toY) return;
        double cx = x(now), cy = y(now);
        // Uses Manhattan distance: from (0,0) a target at (1.5, 1) sums to 2.5 and snaps, while
        // (1, 1) glides.
        if (Math.abs(x - cx) + Math.abs(y - cy) > 2) { snap(x, y); return; }
        fromX = cx; fromY = cy; toX = x; toY = y; start = now;
        duration = Math.max(1.0 / 60.0, Math.min(1.55, seconds)); movingUntil = now + duration;
    }

    /** Like glide, but tolerates jumps of up to four units before snapping. */
    public void stride(double x, double y, double now, double seconds) {
        if (spring) { integrate(now); spring = false; fromX = toX = springX; fromY = toY = springY; duration = 0; }
        if (x == toX && y == toY) return;
        double cx = x(now), cy = y(now);
        if (Math.abs(x - cx) + Math.abs(y - cy) > 4) { snap(x, y); return; }
        fromX = cx; fromY = cy; toX = x; toY = y; start = now;
        duration = Math.max(1.0 / 60.0, Math.min(1.55, seconds)); movingUntil = now + duration;
    }

    /** Duration follows the gap between successive calls when it lies in a plausible range. */
    public void chase(double x, double y, double now) {
        if (Double.isNaN(now) || Double.isInfinite(now) || Double.isNaN(x) || Double.isNaN(y)) throw new IllegalArgumentException("Invalid chase");
        if (spring) { integrate(now); spring = false; fromX = toX = springX; fromY = toY = springY; duration = 0; }
        // Retarget from the current visible position instead of the destination.
        double cx = x(now), cy = y(now);
        // Unlike the other movers, this uses Euclidean distance: a target 3 units straight ahead
        // still interpolates, while 3.1 units snaps.
        if (Math.hypot(x - cx, y - cy) > SNAP_DISTANCE) { snap(x, y); return; }
        double dist = Math.hypot(x - cx, y - cy);
        // The gap is recorded before the early return below, so even a zero-length step updates
        // lastStepAt.
        double gap = lastStepAt < 0 ? -1 : now - lastStepAt; lastStepAt = now;
        if (dist < 0.0001) return;
        fromX = cx; fromY = cy;
        aimX = toX = x; aimY = toY = y; start = now;
        // A gap of 0.2 s becomes the duration, so the step matches the call cadence; outside
        // 0.05–0.45 s the step runs at 5.625 units per second, so 1.125 units take 0.2 s.
        duration = gap < 0.05 || gap > 0.45 ? dist / 5.625 : gap;
        movingUntil = now + duration;
    }

    public void moveNetwork(double x, double y, double now, double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds)) throw new IllegalArgumentException("Invalid interpolation duration");
        // Example: seconds 0.1 gives 0.175, inside [1/60, 0.25]; 0.2 gives 0.35, clamped to 0.25.
        moveInternal(x, y, now, Math.min(0.25, Math.max(1.0 / 60.0, seconds * NETWORK_SMOOTHING_FACTOR)), true);
    }

    private void moveInternal(double x, double y, double now, double seconds, boolean network) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds)) throw new IllegalArgumentException("Invalid interpolation duration");
        if (spring) { integrate(now); spring = false; fromX = toX = springX; fromY = toY = springY; duration = 0; }
        if (x == toX && y == toY) return;
        double cx = x(now), cy = y(now);
        if (Math.abs(x - cx) + Math.abs(y - cy) > 4) { snap(x, y); return; }
        fromX = cx; fromY = cy; toX = x; toY = y; start = now; duration = Math.max(1.0 / 60.0, Math.min(0.250, seconds));
        // The extra 0.08 s keeps moving() true past arrival, so walk frames continue if the next
        // update arrives within that window.
        movingUntil = now + duration + 0.080;
    }

    private void integrate(double now) {
        // The negated comparison also rejects NaN; a clock that has not advanced leaves the spring
        // untouched.
        double dt = now - springAt; if (!(dt > 0)) return;
        double[] r = step(springX, springY, velocityX, velocityY, aimX, aimY, dt);
        springX=r[0]; springY=r[1]; velocityX=r[2]; velocityY=r[3]; springAt=now;
        fromX=toX=springX; fromY=toY=springY; duration=0;
    }
    private static double[] step(double x, double y, double vx, double vy, double tx, double ty, double dt) {
        // Closed-form critically damped spring with w = 25 per second: an offset d becomes (d + (v
        // + w·d)·t)·e^(-w·t), exact for any dt and without overshoot when starting at rest.
        double w=1.0/RESPONSE_SECONDS, e=Math.exp(-w*dt);
        double dx=x-tx, dy=y-ty, bx=(vx+w*dx)*dt, by=(vy+w*dy)*dt;
        return new double[]{tx+(dx+bx)*e, ty+(dy+by)*e, (vx-w*bx)*e, (vy-w*by)*e};
    }
    private double fraction(double now) {
        // A zero duration means the segment is finished; otherwise elapsed time over duration,
        // clamped to 0..1.
        if (duration == 0) return 1; return Math.max(0, Math.min(1, (now-start)/duration));
    }
    public double x(double now) { if (spring) { integrate(now); return springX; } return fromX+(toX-fromX)*fraction(now); }
    public double y(double now) { if (spring) { integrate(now); return springY; } return fromY+(toY-fromY)*fraction(now); }
    public double minX(){return Math.min(fromX,toX);} public double minY(){return Math.min(fromY,toY);} public double maxX(){return Math.max(fromX,toX);} public double maxY(){return Math.max(fromY,toY);}
    public void attack(double now) { attackUntil=now+0.32; combatUntil=now+5; }
    public void hit(double now) { hitUntil=now+0.24; combatUntil=now+5; }
    /**
     * Combat lasts five seconds after the latest attack or hit, and ends at death.
     */
    public boolean inCombat(double now) { return !dead() && now < combatUntil; }
    /** Records the first time of death; later calls are ignored. */
    public void die(double now) { if (deathAt<0) deathAt=now; }
    public boolean dead() { return deathAt>=0; }
    /**
     * The death animation spans 0.52 s, the same span deathProgress uses.
     */
    public boolean deathFinished(double now) { return dead() && now-deathAt>=0.52; }
    public boolean hurt(double now) { return now<hitUntil; }
    public boolean moving(double now) { return now<movingUntil && !dead(); }
    public float heading() {
        double dx=toX-fromX, dy=toY-fromY;
        if (dx*dx+dy*dy < 0.000001) return Float.NaN;
        // atan2(dx, dy) measures from the +y axis toward +x, so dx=1, dy=0 gives 90 degrees; a
        // step shorter than 0.001 units gives NaN.
        return (float) Math.toDegrees(Math.atan2(dx, dy));
    }
    /**
     * Rises from 0 to 1 over the 0.32 s window, so 0.08 s after attack gives 0.25; -1 when no
     * attack is playing.
     */
    public float attackProgress(double now) { return now<attackUntil ? (float)Math.max(0,1-(attackUntil-now)/0.32) : -1f; }
    public float deathProgress(double now) { return dead() ? (float)Math.max(0,Math.min(1,(now-deathAt)/0.52)) : 0f; }
    public int frame(double now, boolean monster) {
        if (dead()) {
            if (!monster) return 0;
            // Monster death frames count down from 3 every 0.13 s: 0.3 s after death gives 3 - 2 =
            // 1, and 0 from 0.39 s on.
            return Math.max(0, 3 - (int)((now - deathAt) / 0.13));
        }
        // A monster's frame is time since the attack began over 0.08 s, so 0.17 s in gives 2,
        // capped at 3; other entities hold frame 3.
        if (now < attackUntil) return monster ? Math.min(3, (int)((now-attackUntil+0.32)/0.08)) : 3;
        if (now < hitUntil) return monster ? 1 : 0;
        // Alternates frames 1 and 2 on a 0.12 s beat of the absolute clock, not of the move's
        // start.
        if (now < movingUntil) return 1 + (int)(now/0.12)%2;
        return 0;
    }
}
