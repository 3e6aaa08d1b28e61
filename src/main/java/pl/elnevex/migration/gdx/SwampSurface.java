/*
 * Turns a WorldMap tile grid into a smooth terrain height field. The constructor first runs a
 * breadth-first pass that stores each tile's step distance to the nearest 'W' tile. It then sets
 * one height per tile from the tile character, two wave patterns and that distance. The query
 * methods bilinearly interpolate these per-tile arrays at any point, and derive slopes by finite
 * differences. Both arrays are filled once in the constructor and are only read afterwards.
 */
package pl.elnevex.migration.gdx;

import java.util.ArrayDeque;
import java.util.Arrays;

import pl.elnevex.migration.core.WorldMap;

final class SwampSurface {
    /**
     * height returns WATER as the lowest surface and DECK on every 'R' tile.
     */
    static final float WATER = 0.08f, DECK = 1.12f;
    private final WorldMap map;
    /**
     * Both arrays are row-major, so tile (x, y) is stored at index y*width + x.
     */
    private final float[] heights, coast;

    SwampSurface(WorldMap map) {
        this.map = map;
        heights = new float[map.width * map.height];
        coast = new float[heights.length];
        // 1000 marks a tile as unreached. With no water tiles every distance stays 1000, so every
        // tile gets full relief.
        Arrays.fill(coast, 1000f);
        // Breadth-first search gives each tile its step distance to the nearest water tile.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int y = 0; y < map.height; y++) for (int x = 0; x < map.width; x++) if (map.tile(x, y) == 'W') {
            int key = y * map.width + x; coast[key] = 0f; queue.add(key);
        }
        while (!queue.isEmpty()) {
            int key = queue.removeFirst(), x = key % map.width, y = key / map.width;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = x + d[0], ny = y + d[1]; if (nx < 0 || ny < 0 || nx >= map.width || ny >= map.height) continue;
                // Every tile is passable and every step costs 1, so the queue is first in, first
                // out. As a result, each tile is settled at its Manhattan distance to the nearest
                // water tile.
                int next = ny * map.width + nx; if (coast[next] > coast[key] + 1f) { coast[next] = coast[key] + 1f; queue.add(next); }
            }
        }
        for (int y = 0; y < map.height; y++) for (int x = 0; x < map.width; x++) {
            int key = y * map.width + x; char t = map.tile(x, y);
            // roll ranges from 0 to 1.28. Cubing the clipped sine keeps hummock at 0 to 0.38 and
            // makes its bumps narrow.
            float roll = 0.64f + 0.42f * (float) Math.sin(x * 0.24 + y * 0.17) + 0.22f * (float) Math.cos(y * 0.38 - x * 0.13);
            float hummock = 0.38f * (float) Math.pow(Math.max(0.0, Math.sin(x * 0.71 + y * 0.43)), 3.0);
            // Smoothstep so the terrain rises gently away from the shore.
            float inland = Math.min(1f, coast[key] / 3.5f); inland = inland * inland * (3f - 2f * inland);
            // Water sits at -0.22, below WATER. 'S' tiles sit at 0.88 ± 0.05 whatever their
            // distance from water. Other tiles get a base of 0.18 plus the relief scaled by
            // inland.
            heights[key] = t == 'W' ? -0.22f : t == 'S' ? 0.88f + 0.05f * (float) Math.sin(x * 1.7 + y * 2.1) : 0.18f + (roll + hummock) * inland;
            // 'R' tiles keep their computed ground but are capped at 0.64.
            if (t == 'R') heights[key] = Math.min(0.64f, heights[key]);
        }
    }
    // Bilinear interpolation between tile centres, clamped to the map edges.
    private float sample(float[] values, float x, float y) {
        // Tile centres lie at i + 0.5, hence the shift. The clamp makes any point within half a
        // tile of the edge return the edge tile's value.
        x = Math.max(0f, Math.min(map.width - 1f, x - 0.5f)); y = Math.max(0f, Math.min(map.height - 1f, y - 0.5f));
        int ix = (int) x, iy = (int) y, nx = Math.min(ix + 1, map.width - 1), ny = Math.min(iy + 1, map.height - 1);
        // For x = 2.0 (fx = 0.5 after the shift) and y = 1.5 (fy = 0), the result is the mean of
        // columns 1 and 2 in row 1.
        float fx = x - ix, fy = y - iy; return (values[iy * map.width + ix] * (1f - fx) + values[iy * map.width + nx] * fx) * (1f - fy)
                + (values[ny * map.width + ix] * (1f - fx) + values[ny * map.width + nx] * fx) * fy;
    }
    float ground(float x, float y) { return sample(heights, x, y); }
    float coast(float x, float y) { return sample(coast, x, y); }
    /**
     * The 'R' check uses the tile the point lies in, found by truncation, not the interpolated
     * value. Other points are raised to at least WATER, so over water this returns 0.08.
     */
    float height(float x, float y) { int ix = Math.max(0, Math.min(map.width - 1, (int) x)), iy = Math.max(0, Math.min(map.height - 1, (int) y));
        return map.tile(ix, iy) == 'R' ? DECK : Math.max(WATER, ground(x, y)); }
    /**
     * The central difference over ±0.12 tile gives the negated ground slope. It uses ground, not
     * height, so WATER and DECK do not affect it, and the result is not normalised.
     */
    float normalX(float x, float y) { return -(ground(x + .12f, y) - ground(x - .12f, y)) / .24f; }
    float normalY(float x, float y) { return -(ground(x, y + .12f) - ground(x, y - .12f)) / .24f; }
}
