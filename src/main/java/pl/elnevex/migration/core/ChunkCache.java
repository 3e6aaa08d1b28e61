/*
 * Keeps copies of map tiles in 16x16 chunks covering a visible tile rectangle plus one chunk of
 * margin, so tile lookups need not touch the map. update drops chunks outside the new range and
 * builds the missing ones. revision increases whenever the resident set may have changed, so
 * callers can detect when to rebuild what depends on it. tile() may only be asked for positions
 * inside the last built range; anything else throws.
 */
package pl.elnevex.migration.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ChunkCache {
    public static final int SIZE = 16;

    /**
     * Each array holds one chunk's tiles row by row; cells past the map edge stay zero.
     */
    private final Map<Long, char[]> chunks = new HashMap<>();
    private WorldMap map;
    private int left = -1, top = -1, right = -1, bottom = -1;
    /**
     * Counts chunks built since the last map change.
     */
    public int builds;
    private int revision;

    public int revision() { return revision; }
    public Set<Long> keys() { return Collections.unmodifiableSet(chunks.keySet()); }
    /**
     * Chunk x goes in the high 32 bits and y in the low ones; the mask stops a negative y from
     * sign-extending over x.
     */
    private long key(int x, int y) { return ((long) x << 32) ^ (y & 0xffffffffL); }
    public int size() { return chunks.size(); }

    public void update(WorldMap value, TileBounds visible) {
        // The map is compared by reference, and any new instance discards every chunk.
        if (map != value) {
            map = value;
            chunks.clear();
            left = top = right = bottom = -1;
            builds = 0;
            revision++;
        }
        if (visible.count() == 0) {
            if (!chunks.isEmpty()) revision++;
            chunks.clear();
            left = top = right = bottom = -1;
            return;
        }
        // Chunk range with one chunk of margin, clamped to the map; e.g. visible columns 20..40 on
        // a 100-wide map give chunks 0..3.
        int l = Math.max(0, visible.minX / SIZE - 1), t = Math.max(0, visible.minY / SIZE - 1);
        int r = Math.min((map.width - 1) / SIZE, visible.maxX / SIZE + 1);
        int b = Math.min((map.height - 1) / SIZE, visible.maxY / SIZE + 1);
        // An unchanged range returns early and leaves revision as it was.
        if (l == left && t == top && r == right && b == bottom) return;
        for (Iterator<Long> i = chunks.keySet().iterator(); i.hasNext(); ) {
            long k = i.next();
            // The int cast recovers y from the low 32 bits.
            int x = (int) (k >> 32), y = (int) k;
            if (x < l || x > r || y < t || y > b) i.remove();
        }
        for (int y = t; y <= b; y++) {
            for (int x = l; x <= r; x++) {
                Long k = key(x, y);
                if (chunks.containsKey(k)) continue;
                char[] tiles = new char[SIZE * SIZE];
                for (int yy = 0; yy < SIZE; yy++) {
                    for (int xx = 0; xx < SIZE; xx++) {
                        if (x * SIZE + xx < map.width && y * SIZE + yy < map.height)
                            tiles[yy * SIZE + xx] = map.tile(x * SIZE + xx, y * SIZE + yy);
                    }
                }
                chunks.put(k, tiles);
                builds++;
            }
        }
        left = l; top = t; right = r; bottom = b;
        revision++;
    }

    public char tile(int x, int y) {
        char[] data = chunks.get(key(x / SIZE, y / SIZE));
        if (data == null) throw new IllegalStateException("Chunk outside resident range");
        return data[(y % SIZE) * SIZE + (x % SIZE)];
    }

}
