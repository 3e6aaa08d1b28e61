package pl.elnevex.migration.core;

/** Pure depth ordering helpers used to keep ground, actors and roofs above correct layers. */
public final class DrawOrder {
    private DrawOrder() {}
    /**
     * Orders by depth, then layer, then unique key, so equal depths still sort in a stable, total
     * order.
     */
    public static int compare(double depthA, int layerA, String uniqueA, double depthB, int layerB, String uniqueB) {
        int result = Double.compare(depthA, depthB);
        if (result == 0) result = layerA < layerB ? -1 : layerA == layerB ? 0 : 1;
        return result == 0 ? uniqueA.compareTo(uniqueB) : result;
    }
    /** True inside the footprint or just under its front edge. */
    public static boolean roofOpen(double x, double y, double playerX, double playerY) {
        // The footprint is 7 by 7 tiles from (x, y); the second test also opens the roof for a
        // 3-tile-wide strip at x+2..x+4 on rows y+6..y+7, whose last row lies just beyond the
        // front edge.
        return playerX >= x && playerX < x + 7 && playerY >= y && playerY < y + 7 || Math.abs(playerX - (x + 3)) <= 1 && playerY >= y + 6 && playerY <= y + 7;
    }
}
