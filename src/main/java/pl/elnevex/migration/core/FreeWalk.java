/*
 * Movement geometry over a tile grid whose walkability comes from the Tiles callback, with logical
 * coordinate n at the centre of cell n. fits tests a small square body, and slide and sees build
 * on it for wall sliding and line-of-sight checks. route runs A* and returns flat x,y waypoints,
 * and aim picks from them the point to head for.
 */
package pl.elnevex.migration.core;

import java.util.Arrays;

/** Wspólna geometria ruchu. */
public final class FreeWalk {
    /**
     * Half-side of the body square in tiles; centred on logical 3 it spans 3.28 to 3.72, inside
     * cell 3.
     */
    public static final double RADIUS = 0.22;

    private FreeWalk() {}

    /**
     * Rounds to the nearest cell: 2.49 gives 2 and 2.5 gives 3.
     */
    public static int tile(double logical) { return (int) Math.floor(logical + 0.5); }

    public static boolean fits(Tiles tiles, double x, double y) {
        // Near the grid edge a corner may floor to -1, so Tiles must answer for out-of-range
        // cells.
        double cx = x + 0.5;
        double cy = y + 0.5;
        return openAt(tiles, cx - RADIUS, cy - RADIUS) && openAt(tiles, cx + RADIUS, cy - RADIUS)
                && openAt(tiles, cx - RADIUS, cy + RADIUS) && openAt(tiles, cx + RADIUS, cy + RADIUS);
    }

    public static double[] slide(Tiles tiles, double x, double y, double dx, double dy) {
        double dist = Math.hypot(dx, dy);
        if (dist < 0.000000001) return new double[] {x, y};
        // Sub-steps of at most 0.20 keep a move from jumping over thin walls; a 0.5 move becomes 3
        // steps of about 0.167.
        int parts = Math.max(1, (int) Math.ceil(dist / 0.20));
        double sx = dx / parts;
        double sy = dy / parts;
        double cx = x;
        double cy = y;
        for (int part = 0; part < parts; part++) {
            double px = sx, py = sy;
            boolean moved = false;
            // Tries the diagonal, then x only, then y only, which slides along walls; failing that
            // it halves the step, down to 1/32 of it on the sixth try.
            for (int i = 0; i < 6; i++) {
                if (fits(tiles, cx + px, cy + py)) { cx += px; cy += py; moved = true; break; }
                if (fits(tiles, cx + px, cy)) { cx += px; moved = true; break; }
                if (fits(tiles, cx, cy + py)) { cy += py; moved = true; break; }
                px *= 0.5;
                py *= 0.5;
            }
            // A stuck sub-step ends the whole move at the last position that fit.
            if (!moved) break;
        }
        return new double[] {cx, cy};
    }

    public static boolean sees(Tiles tiles, double x0, double y0, double x1, double y1) {
        double dist = Math.hypot(x1 - x0, y1 - y0);
        // Checks at most 0.25 apart and excludes the start: distance 1 checks t = 0.25, 0.5, 0.75
        // and 1.
        int steps = Math.max(1, (int) Math.ceil(dist / 0.25));
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            if (!fits(tiles, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t)) return false;
        }
        return true;
    }

    /** Wybiera widoczny cel: punkt docelowy albo ostatni widoczny punkt ścieżki. */
    public static void aim(
            Tiles tiles, double x, double y, double destX, double destY, double[] route, double[] out) {
        out[0] = destX;
        out[1] = destY;
        if (sees(tiles, x, y, destX, destY)) return;
        if (route == null || route.length < 2) return;
        boolean any = false;
        // The last visible waypoint wins, and if none is visible the first is used; the
        // destination stays when route has no full x,y pair.
        for (int i = 0; i + 1 < route.length; i += 2) {
            if (sees(tiles, x, y, route[i], route[i + 1])) {
                out[0] = route[i];
                out[1] = route[i + 1];
                any = true;
            }
        }
        if (!any) {
            out[0] = route[0];
            out[1] = route[1];
        }
    }

    /** A* z kontrolą ciętych zakrętów i najbliższym wolnym celem, gdy docelowa komórka jest zajęta. */
    public static double[] route(
            Tiles tiles, int width, int height, double fromX, double fromY, double toX, double toY) {
        if (width < 1 || height < 1) return new double[0];
        int sx = clamp(tile(fromX), 0, width - 1), sy = clamp(tile(fromY), 0, height - 1);
        int tx = clamp(tile(toX), 0, width - 1), ty = clamp(tile(toY), 0, height - 1);
        // A blocked target becomes the nearest open cell within 12 cells, and the end point snaps
        // to that cell's centre.
        if (!tiles.open(tx, ty)) {
            int[] near = nearest(tiles, width, height, tx, ty, 12);
            if (near == null) return new double[0];
            tx = near[0];
            ty = near[1];
            toX = tx;
            toY = ty;
        }
        if (sx == tx && sy == ty) return new double[] {toX, toY};

        int cells = width * height;
        double[] cost = new double[cells];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        int[] parent = new int[cells];
        Arrays.fill(parent, -1);
        boolean[] closed = new boolean[cells];
        boolean[] inOpen = new boolean[cells];
        int[] open = new int[cells];
        int n = 0;
        int start = sy * width + sx;
        // A blocked start cell gives an empty route.
        if (!tiles.open(sx, sy)) return new double[0];
        cost[start] = 0;
        open[n++] = start;
        inOpen[start] = true;
        int[] ox = {1, -1, 0, 0, 1, 1, -1, -1};
        int[] oy = {0, 0, 1, -1, 1, -1, 1, -1};
        int found = -1;

        while (n > 0) {
            int best = 0;
            // Scans an unsorted open list for the lowest cost plus straight-line distance; the
            // last entry fills the removed slot.
            for (int i = 1; i < n; i++) if (score(cost, open[i], width, tx, ty) < score(cost, open[best], width, tx, ty)) best = i;
            int cur = open[best];
            n--;
            open[best] = open[n];
            inOpen[cur] = false;
            if (closed[cur]) continue;
            closed[cur] = true;
            int cx = cur % width, cy = cur / width;
            if (cx == tx && cy == ty) { found = cur; break; }
            for (int d = 0; d < 8; d++) {
                int nx = cx + ox[d], ny = cy + oy[d];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height || !tiles.open(nx, ny)) continue;
                // Diagonals need both side cells open, so paths never cut a blocked corner.
                if (d >= 4 && (!tiles.open(cx + ox[d], cy) || !tiles.open(cx, cy + oy[d]))) continue;
                int next = ny * width + nx;
                if (closed[next]) continue;
                double step = d >= 4 ? Math.sqrt(2.0) : 1.0;
                double nextCost = cost[cur] + step;
                // Only strictly cheaper costs update a cell, and inOpen keeps each cell in the
                // list at most once.
                if (nextCost >= cost[next]) continue;
                cost[next] = nextCost;
                parent[next] = cur;
                if (!inOpen[next]) {
                    open[n++] = next;
                    inOpen[next] = true;
                }
            }
        }
        if (found < 0) return new double[0];
        int length = 0;
        // Parent links run from target to start, so the array is filled backwards to read from
        // start to target.
        for (int i = found; i >= 0; i = parent[i]) length++;
        double[] path = new double[length * 2];
        int at = length;
        for (int i = found; i >= 0; i = parent[i]) {
            --at;
            path[at * 2] = i % width;
            path[at * 2 + 1] = i / width;
        }
        if (path.length <= 2) return new double[] {toX, toY};
        // Drops the start cell and swaps the last cell centre for the exact end point.
        double[] rest = Arrays.copyOfRange(path, 2, path.length);
        rest[rest.length - 2] = toX;
        rest[rest.length - 1] = toY;
        return rest;
    }

    private static double score(double[] cost, int cell, int width, int tx, int ty) {
        return cost[cell] + Math.hypot(cell % width - tx, cell / width - ty);
    }

    /**
     * Scans row by row and keeps the first open cell with the smallest squared offset; returns
     * null if none.
     */
    private static int[] nearest(Tiles tiles, int width, int height, int x, int y, int radius) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++) {
                int nx = x + dx, ny = y + dy;
                if (nx < 0 || ny < 0 || nx >= width || ny >= height || !tiles.open(nx, ny)) continue;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = new int[] {nx, ny};
                }
            }
        return best;
    }

    private static boolean openAt(Tiles tiles, double x, double y) {
        int tx = (int) Math.floor(x), ty = (int) Math.floor(y);
        return tiles.open(tx, ty);
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    public interface Tiles { boolean open(int column, int row); }
}
