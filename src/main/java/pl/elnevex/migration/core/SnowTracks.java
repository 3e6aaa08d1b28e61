/*
 * Turns position updates of walkers, keyed by id, into alternating left and right footprints. The
 * prints sit in a time-ordered queue capped at CAPACITY and aged out after LIFETIME. update adds a
 * print once a walker is a stride from its last print position, and expire trims old prints from
 * the front.
 */
package pl.elnevex.migration.core;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Bufor śladów na śniegu, trzymający maks. 512 odcisków. */
public final class SnowTracks {
    public static final int CAPACITY = 512;
    public static final double LIFETIME = 45;

    public static final class Print {
        public final float x, y, angle;
        public final double time;
        public final boolean paw;

        Print(float x, float y, float angle, double time, boolean paw) {
            this.x = x; this.y = y; this.angle = angle; this.time = time; this.paw = paw;
        }
    }

    private static final class Walker {
        float x, y;
        boolean side;

        Walker(float x, float y) { this.x = x; this.y = y; }
    }

    private final Map<String, Walker> walkers = new HashMap<>();
    private final ArrayDeque<Print> prints = new ArrayDeque<>();

    public void clear() { walkers.clear(); prints.clear(); }

    public void forget(String id) { walkers.remove(id); }

    public void update(String id, float x, float y, double time, boolean paw) {
        Walker w = walkers.get(id);
        if (w == null) {
            // When 128 walkers are tracked, all of them are forgotten rather than evicting one.
            if (walkers.size() >= 128) walkers.clear();
            walkers.put(id, new Walker(x, y));
            return;
        }
        float dx = x - w.x, dy = y - w.y, d = (float) Math.hypot(dx, dy);
        // Jumps over 2 units move the walker without a print.
        if (d > 2f) { w.x = x; w.y = y; return; }
        // Moves shorter than a stride (0.2 for paws, 0.34 otherwise) are ignored, so the distance
        // accumulates.
        if (d < (paw ? .2f : .34f)) return;
        // Offsets each print 0.105 to alternating sides of the heading: moving from (0,0) to
        // (0.4,0) with side false puts the print at (0.4,-0.105) with angle 90.
        float ux = dx / d, uy = dy / d, side = w.side ? .105f : -.105f;
        w.side = !w.side;
        prints.addLast(new Print(x - uy * side, y + ux * side,
                (float) Math.toDegrees(Math.atan2(dy, dx)) + 90f, time, paw));
        w.x = x; w.y = y;
        while (prints.size() > CAPACITY) prints.removeFirst();
        expire(time);
    }

    public void expire(double time) {
        while (!prints.isEmpty() && time - prints.peekFirst().time >= LIFETIME) prints.removeFirst();
    }

    public Collection<Print> all() { return Collections.unmodifiableCollection(prints); }
}
