/*
 * Holds one frame's movement input (digital keys and an analog stick) together with a
 * click-to-move goal and a one-shot halt request, and turns them into text payloads. Each real
 * goal change increments goalSerial, so a consumer such as ClientSession can tell a new goal from
 * one it already sent. A halt request raises halt only once until releaseHalt, setGoal or
 * followGoal clears the latch. For the heading, the stick wins when its magnitude is at least 0.2;
 * otherwise the key direction is used.
 */
package pl.elnevex.migration.core;

import java.util.Locale;

public final class Actions {
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public double analogX;
    public double analogY;
    /**
     * Both goal coordinates are set and cleared together, and hasGoal checks them both.
     */
    public Double goalX;
    public Double goalY;
    public int goalSerial;
    public boolean holding;
    public boolean halt;
    /**
     * Latch that stops requestHalt from raising halt again until it is released.
     */
    private boolean halted;

    /**
     * Resets only the per-frame directional input; goal, hold and halt state are kept.
     */
    public void clear() {
        up = false;
        down = false;
        left = false;
        right = false;
        analogX = 0;
        analogY = 0;
    }

    public void clearGoal() {
        goalX = null;
        goalY = null;
        holding = false;
    }

    public void setGoal(double x, double y) {
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) return;
        // Setting the same goal again cancels a pending halt without incrementing goalSerial.
        if (goalX != null && Double.compare(goalX, x) == 0 && Double.compare(goalY, y) == 0) {
            halt = false;
            halted = false;
            return;
        }
        goalX = x;
        goalY = y;
        halt = false;
        halted = false;
        goalSerial++;
    }

    public void followGoal(double x, double y, boolean restart) {
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) return;
        holding = true;
        halt = false;
        halted = false;
        // While following, a target that moved less than 0.15 (0.15² = 0.0225) keeps the old goal
        // and serial unless restart is set; e.g. (3,3) to (3.1,3.1) gives 0.02 and is ignored.
        if (!restart && goalX != null
                && (x - goalX) * (x - goalX) + (y - goalY) * (y - goalY) < 0.0225) return;
        goalX = x;
        goalY = y;
        goalSerial++;
    }

    public void releaseHold() { holding = false; }

    /**
     * Clearing first skips setGoal's same-goal check, so even an identical target increments
     * goalSerial.
     */
    public void moveGoal(double x, double y) {
        goalX = null;
        goalY = null;
        setGoal(x, y);
    }

    public boolean hasGoal() { return goalX != null && goalY != null; }

    public void requestHalt() {
        clearGoal();
        if (!halted) {
            halt = true;
            halted = true;
        }
    }

    public void releaseHalt() { halted = false; }

    public int dx() { return (right ? 1 : 0) - (left ? 1 : 0); }

    public int dy() { return (down ? 1 : 0) - (up ? 1 : 0); }

    public double headingX() {
        // A stick at (0.1, 0.1) has length about 0.14, below 0.2, so the keys decide.
        return Math.hypot(analogX, analogY) >= 0.2 ? analogX : dx();
    }

    public double headingY() {
        // Stick Y is negated so that positive means down, matching dy().
        return Math.hypot(analogX, analogY) >= 0.2 ? -analogY : dy();
    }

    public String direction() {
        String v = dy() < 0 ? "UP" : dy() > 0 ? "DOWN" : "";
        String h = dx() < 0 ? "LEFT" : dx() > 0 ? "RIGHT" : "";
        return v.isEmpty() ? h : h.isEmpty() ? v : v + "_" + h;
    }

    public String motion() {
        double x = headingX(), y = headingY(), len = Math.hypot(x, y);
        // Scales the heading to unit length, so keys right+down (1,1) give dx=0.707;dy=0.707; a
        // zero heading gives an empty string.
        return len < 0.000001 ? "" : "dx=" + num(x / len) + ";dy=" + num(y / len);
    }

    public String goal() {
        return hasGoal() ? "x=" + num(goalX) + ";y=" + num(goalY) : "";
    }

    /**
     * Locale.US forces a dot as the decimal separator, with three decimals.
     */
    public static String num(double v) { return String.format(Locale.US, "%.3f", v); }
}
