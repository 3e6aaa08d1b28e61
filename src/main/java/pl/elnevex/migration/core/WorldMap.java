/*
 * Holds a rectangular tile grid as a flat char array in row-major order, built directly or parsed
 * from a semicolon-separated packet body.
 */
package pl.elnevex.migration.core;

public final class WorldMap {
    public final String id; public final int width, height, tileSize; private final char[] tiles;
    public WorldMap(String id, int width, int height, int tileSize, String tiles) {
        if (id == null || width <= 0 || height <= 0 || tileSize <= 0 || tileSize > 1024
                || (long) width * height != tiles.length() || tiles.length() > WireCodec.MAX_BODY) {
            throw new IllegalArgumentException("Invalid map");
        }
        this.id = id; this.width = width; this.height = height; this.tileSize = tileSize; this.tiles = tiles.toCharArray();
    }
    /**
     * Callers must keep x within 0..width-1 and y within 0..height-1.
     */
    public char tile(int x, int y) { return tiles[y * width + x]; }
    public static WorldMap fromPacket(String body) {
        // The order is id;tileSize;width;height;tiles, so tileSize comes before width, and the
        // limit of 5 keeps any semicolons inside the tile string.
        String[] p = body.split(";", 5);
        if (p.length != 5) throw new IllegalArgumentException("Incomplete map");
        return new WorldMap(p[0], Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[1]), p[4]);
    }
}
