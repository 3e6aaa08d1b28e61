/*
 * Tracks a furniture placement in progress: start loads the item and its footprint, rotate turns
 * it in quarter steps, valid checks a candidate anchor cell, and command encodes the result as a
 * semicolon-separated command. A placement is active while house is non-empty.
 */
package pl.elnevex.migration.core;

import java.util.Collections;
import java.util.Map;

/** Stan umieszczania mebla w domu i budowa komendy. */
public final class HousingPlacement {
    public String house = "";
    public String slot = "", itemId = "", definition = "", name = "";
    public boolean moving;
    public int rotation;
    public int baseWidth = 1, baseHeight = 1;
    public int quantity;

    public boolean active() { return !house.isEmpty(); }

    public void clear() { house = ""; slot = ""; itemId = ""; definition = ""; name = ""; rotation = 0; }

    public void start(String home, Map<String, String> item, Map<String, String> shape, boolean move, int count) {
        house = home;
        slot = UiState.get(item, move ? "homeItem" : "slot", "");
        itemId = UiState.get(item, "id", "");
        definition = UiState.get(item, "definition", "");
        name = UiState.get(item, "name", definition);
        moving = move; quantity = count;
        if (shape == null) shape = Collections.emptyMap();
        baseWidth = number(UiState.get(shape, "width", "1"));
        baseHeight = number(UiState.get(shape, "height", "1"));
        rotation = number(UiState.get(item, "rotation", "0"));
    }

    public void rotate() { rotation = (rotation + 1) % 4; }

    /**
     * Odd rotations swap the footprint: a 2x1 item at rotation 1 occupies 1x2.
     */
    public int width() { return rotation % 2 == 0 ? baseWidth : baseHeight; }

    public int height() { return rotation % 2 == 0 ? baseHeight : baseWidth; }

    /** Sprawdza granice pokoju, zasięg gracza i kolizje z innymi meblami. */
    public boolean valid(Map<String, Map<String, String>> items, int x, int y, double playerX, double playerY) {
        // The player is rounded to their cell before the Chebyshev-distance reach checks.
        playerX = FreeWalk.tile(playerX);
        playerY = FreeWalk.tile(playerY);
        // The anchor must have x at least 2 and x + width at most 14, so a 2-wide item fits x from
        // 2 to 12; y is bounded by 2 and 11 in the same way.
        if (!active() || x < 2 || y < 2 || x + width() > 14 || y + height() > 11) return false;
        if (Math.max(Math.abs(playerX - x), Math.abs(playerY - y)) > 2) return false;
        for (Map<String, String> item : items.values()) {
            int ix = number(item.get("x")), iy = number(item.get("y"));
            // A moved item's own entry never collides, but its current spot must also lie within 2
            // cells of the player.
            if (moving && itemId.equals(item.get("id"))) {
                if (Math.max(Math.abs(playerX - ix), Math.abs(playerY - iy)) > 2) return false;
                continue;
            }
            int iw = number(UiState.get(item, "width", "1")), ih = number(UiState.get(item, "height", "1"));
            // Half-open overlap test, so items touching edge to edge do not collide.
            if (x < ix + iw && x + width() > ix && y < iy + ih && y + height() > iy) return false;
        }
        return true;
    }

    public String command(int x, int y) {
        // Moves omit the quantity field, while stores put it before the coordinates.
        return "housing;" + (moving ? "move" : "store") + ";" + house + ";" + slot + ";"
                + (moving ? "" : quantity + ";") + x + ";" + y + ";" + rotation + ";" + itemId;
    }

    /**
     * Null or non-numeric text becomes 0.
     */
    private static int number(String value) { try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; } }
}
