/*
 * Models a cat's ball-fetch game from server payloads: the phase, the cat and its owner, and the
 * ball's motion. apply validates the payload, then records the throw's start, target and duration
 * along with the caller's time. The position, height and pose queries then interpolate from that
 * snapshot using the caller's clock. Only THROWN animates; in other phases the ball stays at the
 * target.
 */
package pl.elnevex.migration.core;

import java.util.Map;

public final class CatPlayState {
    public String phase = "IDLE";
    public String npc = "";
    public String owner = "";
    private boolean rolling;
    private boolean pushed;
    private double fromX;
    private double fromY;
    private double targetX;
    private double targetY;
    private double born;
    private double duration;

    /**
     * Leaves rolling and the trajectory fields as they were.
     */
    public void clear() {
        phase = "IDLE";
        npc = "";
        owner = "";
        pushed = false;
    }

    public void apply(String payload, double now) {
        Map<String, String> values = WorldModel.values(payload);
        String next = values.getOrDefault("phase", "IDLE");
        if (!next.equals("THROWN")
                && !next.equals("FETCHING")
                && !next.equals("RETURNING")
                && !next.equals("READY")
                && !next.equals("IDLE")) {
            throw new IllegalArgumentException("Invalid cat phase");
        }
        // IDLE returns before coordinates are parsed, so its payload needs none.
        if (next.equals("IDLE")) {
            clear();
            return;
        }
        // All numbers are parsed and checked before any field is assigned, so an invalid payload
        // throws and keeps the old state.
        double x = number(values, "x"), y = number(values, "y");
        double fx = number(values, "fromX"), fy = number(values, "fromY");
        double ms = number(values, "durationMs");
        // Flight time must lie between 0 and 650 ms.
        if (ms < 0 || ms > 650) {
            throw new IllegalArgumentException("Invalid ball duration");
        }
        pushed = Boolean.parseBoolean(values.getOrDefault("pushed", "false"));
        rolling = Boolean.parseBoolean(values.getOrDefault("rolling", "false"));
        phase = next;
        npc = values.getOrDefault("npc", "");
        owner = values.getOrDefault("owner", "");
        targetX = x;
        targetY = y;
        fromX = fx;
        fromY = fy;
        // The flight is timed from the caller's clock at the moment the payload is applied.
        born = now;
        duration = ms / 1_000.0;
    }

    private static double number(Map<String, String> values, String key) {
        double n = Double.parseDouble(values.getOrDefault(key, "0"));
        if (!Double.isFinite(n)) throw new IllegalArgumentException("Invalid ball coordinate");
        return n;
    }

    private double progress(double now) {
        // Zero duration puts the ball at its target at once; otherwise a clamped fraction, e.g.
        // 0.2 s into a 0.4 s throw gives 0.5.
        return duration <= 0 ? 1 : Math.max(0, Math.min(1, (now - born) / duration));
    }

    public boolean onGround() {
        return phase.equals("THROWN")
                || phase.equals("FETCHING")
                || phase.equals("READY");
    }

    public float pushPose(String id, double now) {
        // For a pushed throw, the pushing cat's pose follows a sine over the first 0.3 s, peaking
        // at 1 after 0.15 s, and is back at about 0 after that.
        return pushed && phase.equals("THROWN") && npc.equals(id)
                ? (float) Math.sin(Math.min(1, Math.max(0, (now - born) / 0.3))
                        * Math.PI)
                : 0f;
    }

    public boolean carrying(String id) {
        return phase.equals("RETURNING") && npc.equals(id);
    }

    public double x(double now) {
        return phase.equals("THROWN") ? fromX + (targetX - fromX) * progress(now) : targetX;
    }

    public double y(double now) {
        return phase.equals("THROWN") ? fromY + (targetY - fromY) * progress(now) : targetY;
    }

    public double height(double now) {
        // A thrown ball that is not rolling follows a sine arc that peaks at 0.8 halfway through
        // the flight.
        return rolling || !phase.equals("THROWN")
                ? 0
                : Math.sin(progress(now) * Math.PI) * 0.8;
    }
}
