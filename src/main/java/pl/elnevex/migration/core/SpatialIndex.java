/*
 * Indexes rectangles by string id in a uniform grid for area queries. Each entry is listed in
 * every cell that its half-open box [x, right) × [y, bottom) covers. put replaces any entry with
 * the same id, and remove unlinks it from each of its cells. query scans the cells covering the
 * query box and uses a per-query stamp, so an entry that spans several cells is tested once;
 * visitedCells and visitedEntries hold the counts from the last query.
 */
package pl.elnevex.migration.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Uniform spatial hash returning a duplicate-free set for overlapping area queries. */
public final class SpatialIndex<T> {
    /**
     * cells records the keys the entry was added under, so remove unlinks it without a grid scan;
     * stamp is the last query that examined it.
     */
    private static final class Entry<T> {
        String id; T value; double x, y, right, bottom;
        long stamp; final ArrayList<Long> cells = new ArrayList<Long>();
    }
    private final int cellSize;
    private final Map<String, Entry<T>> entries = new HashMap<String, Entry<T>>();
    private final Map<Long, ArrayList<Entry<T>>> cells = new HashMap<Long, ArrayList<Entry<T>>>();
    private long stamp;
    public int visitedCells, visitedEntries;
    public SpatialIndex(int cellSize) { if (cellSize <= 0) throw new IllegalArgumentException(); this.cellSize = cellSize; }
    /**
     * Math.floor keeps negatives correct: with cellSize 32, -1 maps to cell -1, not 0.
     */
    private int cell(double v) { return (int) Math.floor(v / cellSize); }
    /**
     * Cell x fills the high 32 bits and cell y the low 32 bits, so distinct pairs give distinct
     * keys, e.g. (1, -1) gives 0x1FFFFFFFF.
     */
    private long key(int x, int y) { return (((long) x) << 32) ^ (y & 0xffffffffL); }
    public void clear() { entries.clear(); cells.clear(); }
    public int size() { return entries.size(); }
    public T get(String id) { Entry<T> e = entries.get(id); return e == null ? null : e.value; }
    public void remove(String id) {
        Entry<T> old = entries.remove(id); if (old == null) return;
        // Each bucket listed in the entry holds it, so get(k) is non-null here; empty buckets are
        // dropped to keep the map small.
        for (Long k : old.cells) { ArrayList<Entry<T>> b = cells.get(k); b.remove(old); if (b.isEmpty()) cells.remove(k); }
    }
    public void put(String id, T value, double x, double y, double width, double height) {
        // !(width > 0) also rejects NaN; checking the sums rejects boxes whose far edge overflows
        // to infinity.
        if (!(width > 0) || !(height > 0) || Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) ||
                Double.isInfinite(y) || Double.isInfinite(width) || Double.isInfinite(height) ||
                Double.isInfinite(x + width) || Double.isInfinite(y + height)) {
            throw new IllegalArgumentException("Invalid bounds");
        }
        Entry<T> existing = entries.get(id);
        // Fast path: when the box still covers the same cells, the fields are updated in place and
        // no bucket changes.
        if (existing != null && cell(existing.x) == cell(x) && cell(existing.y) == cell(y) &&
                cell(Math.nextAfter(existing.right, Double.NEGATIVE_INFINITY)) ==
                cell(Math.nextAfter(x + width, Double.NEGATIVE_INFINITY)) &&
                cell(Math.nextAfter(existing.bottom, Double.NEGATIVE_INFINITY)) ==
                cell(Math.nextAfter(y + height, Double.NEGATIVE_INFINITY))) {
            existing.value = value; existing.x = x; existing.y = y;
            existing.right = x + width; existing.bottom = y + height; return;
        }
        remove(id);
        Entry<T> e = new Entry<T>(); e.id = id; e.value = value; e.x = x; e.y = y;
        e.right = x + width; e.bottom = y + height; entries.put(id, e);
        // nextAfter toward negative infinity makes the far edge exclusive: with cellSize 32, x 0
        // and width 32 give right 32, which maps to cell 0, so only one column is covered.
        for (int cy = cell(y); cy <= cell(Math.nextAfter(e.bottom, Double.NEGATIVE_INFINITY)); cy++) {
            for (int cx = cell(x); cx <= cell(Math.nextAfter(e.right, Double.NEGATIVE_INFINITY)); cx++) {
                Long k = Long.valueOf(key(cx, cy)); ArrayList<Entry<T>> b = cells.get(k);
                if (b == null) { b = new ArrayList<Entry<T>>(); cells.put(k, b); }
                b.add(e); e.cells.add(k);
            }
        }
    }
    public void query(double x, double y, double right, double bottom, List<T> output) {
        // A query box with no area returns an empty result with the counters zeroed.
        output.clear(); visitedEntries = 0; visitedCells = 0; if (right <= x || bottom <= y) return;
        // A fresh stamp marks entries already seen in an earlier cell of this query, so no set is
        // needed to drop duplicates.
        long query = ++stamp;
        for (int cy = cell(y); cy <= cell(Math.nextAfter(bottom, Double.NEGATIVE_INFINITY)); cy++) {
            for (int cx = cell(x); cx <= cell(Math.nextAfter(right, Double.NEGATIVE_INFINITY)); cx++) {
                visitedCells++; ArrayList<Entry<T>> b = cells.get(Long.valueOf(key(cx, cy))); if (b == null) continue;
                for (Entry<T> e : b) {
                    if (e.stamp == query) continue; e.stamp = query; visitedEntries++;
                    // Strict comparisons mean boxes that only share an edge do not match.
                    if (e.right > x && e.x < right && e.bottom > y && e.y < bottom) output.add(e.value);
                }
            }
        }
    }
}
