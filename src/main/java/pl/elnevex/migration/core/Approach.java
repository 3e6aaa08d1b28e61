/*
 * Decides which grid tiles let a player reach a fountain, an NPC or an item, and picks the
 * reachable tile nearest a player position. Callers supply walkability through the Open callback.
 * Each spot finder scans the small ring of candidate tiles around the target, keeps the one with
 * the smallest squared distance to (px, py), and returns null when no candidate qualifies.
 */
package pl.elnevex.migration.core;

public final class Approach {
    private Approach() {}

    public interface Open {
        boolean at(int x, int y);
    }

    public static boolean fountainReach(int fx, int fy, int fw, int fh, int x, int y) {
        // dx and dy are the gaps from (x,y) to the fountain rectangle, zero within its span on
        // that axis. The sum must be above zero (outside) and at most 1.05, so only side
        // neighbours pass and diagonal corners at a sum of 2 fail.
        double dx = Math.max(fx - x, Math.max(0, x - (fx + fw - 1)));
        double dy = Math.max(fy - y, Math.max(0, y - (fy + fh - 1)));
        return dx + dy > 0 && dx + dy <= 1.05;
    }

    public static boolean itemReach(int ix, int iy, int x, int y, Open open) {
        int dx = ix - x, dy = iy - y;
        // The item tile must be open, and a diagonal step counts only when both tiles beside the
        // diagonal are open, so corners cannot be reached through walls.
        if (Math.abs(dx) > 1 || Math.abs(dy) > 1 || !open.at(ix, iy)) return false;
        return dx == 0 || dy == 0 || (open.at(x + dx, y) && open.at(x, y + dy));
    }

    public static int[] fountainSpot(
            int fx, int fy, int fw, int fh, double px, double py, Open open) {
        int[] best = null;
        double score = Double.MAX_VALUE;
        // Scans the one-tile border around the rectangle; strict less-than keeps the first tile
        // found on ties, row by row.
        for (int y = fy - 1; y <= fy + fh; y++) {
            for (int x = fx - 1; x <= fx + fw; x++) {
                if (!fountainReach(fx, fy, fw, fh, x, y) || !open.at(x, y)) continue;
                double d = (x - px) * (x - px) + (y - py) * (y - py);
                if (d < score) {
                    score = d;
                    best = new int[] {x, y};
                }
            }
        }
        return best;
    }

    public static boolean npcReach(int nx, int ny, int x, int y) {
        return Math.abs(nx - x) + Math.abs(ny - y) <= 1;
    }

    public static int[] npcSpot(int nx, int ny, double px, double py, Open open) {
        int[] best = null;
        double score = Double.MAX_VALUE;
        for (int y = ny - 1; y <= ny + 1; y++) {
            for (int x = nx - 1; x <= nx + 1; x++) {
                // Only the four side neighbours of the NPC qualify.
                if (Math.abs(nx - x) + Math.abs(ny - y) != 1 || !open.at(x, y)) continue;
                double d = (x - px) * (x - px) + (y - py) * (y - py);
                if (d < score) {
                    score = d;
                    best = new int[] {x, y};
                }
            }
        }
        // With no open neighbour, the NPC's own tile is used if it is open.
        return best != null ? best : (open.at(nx, ny) ? new int[] {nx, ny} : null);
    }

    public static int[] itemSpot(int ix, int iy, double px, double py, Open open) {
        // An open item tile is returned directly, whatever the distance.
        if (open.at(ix, iy)) return new int[] {ix, iy};
        int[] best = null;
        double score = Double.MAX_VALUE;
        for (int y = iy - 1; y <= iy + 1; y++) {
            for (int x = ix - 1; x <= ix + 1; x++) {
                if (!itemReach(ix, iy, x, y, open)) continue;
                double d = (x - px) * (x - px) + (y - py) * (y - py);
                if (d < score) {
                    score = d;
                    best = new int[] {x, y};
                }
            }
        }
        return best;
    }
}
