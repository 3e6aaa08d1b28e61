/*
 * Computes the inclusive tile index range around a view centre, padded by two tiles on each side
 * and clamped to the map.
 */
package pl.elnevex.migration.core;

public final class TileBounds {
    public final int minX, minY, maxX, maxY;
    private TileBounds(int minX, int minY, int maxX, int maxY) { this.minX=minX; this.minY=minY; this.maxX=maxX; this.maxY=maxY; }
    public static TileBounds visible(double cx, double cy, double width, double height, WorldMap map) {
        // min 0 and max -1 make count() return 0.
        if (width <= 0 || height <= 0) return new TileBounds(0, 0, -1, -1);
        // cx 10 with width 8 gives minX floor(6)-2=4 and maxX ceil(14)-1+2=15.
        return new TileBounds(Math.max(0, (int) Math.floor(cx-width/2)-2), Math.max(0, (int) Math.floor(cy-height/2)-2),
                Math.min(map.width-1, (int) Math.ceil(cx+width/2)-1+2), Math.min(map.height-1, (int) Math.ceil(cy+height/2)-1+2));
    }
    public int count() { return Math.max(0, maxX-minX+1) * Math.max(0, maxY-minY+1); }
}
