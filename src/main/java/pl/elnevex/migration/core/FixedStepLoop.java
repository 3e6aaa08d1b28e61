package pl.elnevex.migration.core;

/** Bounded accumulator: fixed 60 simulation steps/s with limited catch-up. */
public final class FixedStepLoop {
    public static final double STEP = 1.0 / 60.0;
    /** Upper bound on steps per frame; excess time is dropped. */
    public static final int MAX_STEPS = 5;
    private double accumulator; private boolean discardNextFrame;
    public interface Tick { void update(double delta); }
    public int advance(double real, Tick tick) {
        // After reset() one frame is dropped whole, so the time spent in a load or pause is not
        // replayed.
        if (discardNextFrame) { discardNextFrame = false; return 0; }
        if (Double.isNaN(real) || Double.isInfinite(real) || real < 0) return 0;
        // A gap over 0.25 s is treated as a stall: the backlog is discarded rather than simulated.
        if (real > .25) { accumulator = 0; return 0; }
        // Time added per frame is capped at 5 steps, about 0.083 s, so the accumulator cannot grow
        // without bound.
        accumulator += Math.min(real, MAX_STEPS * STEP); int steps = 0;
        // The 1e-9 tolerance stops floating-point rounding from leaving a step that is almost
        // exactly STEP unrun.
        while (accumulator + 1.0e-9 >= STEP && steps < MAX_STEPS) { tick.update(STEP); accumulator = Math.max(0, accumulator - STEP); steps++; }
        return steps;
    }
    public double remainder(){return accumulator;}
    /** Clears the accumulated time and skips the next frame. */
    public void reset(){accumulator=0;discardNextFrame=true;}
}
