// Part of the plain stand-in for the game's servers (see StandInServer.java); not the real server.
// One map, read from the client's own maps/<id>.json: terrain rows, walkable rows ('1' = open),
// spawn_x/spawn_y, npcs[], houses[] with npcType/npcName, monsterSpawns[]. The same file, without
// its terrain, is what MAP_DETAILS carries.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import pl.elnevex.migration.core.FreeWalk;
import pl.elnevex.migration.core.WireCodec;
import pl.elnevex.migration.core.WorldModel;

final class StandInMap implements FreeWalk.Tiles {
    static final int TILE_SIZE = 32;

    final String id, tiles, details;
    final int width, height;
    final double spawnX, spawnY;
    /** Payloads of NPC_ENTERED and MONSTER_ENTERED for everyone who enters this map. */
    final List<String> npcs = new ArrayList<>(), monsters = new ArrayList<>();
    private final boolean[] open;

    static StandInMap load(Path dir, String id, Properties data) throws IOException {
        if (!id.matches("[a-z0-9_]{1,64}")) throw new IOException("Bad map id: " + id);
        Path file = dir.resolve(id + ".json");
        try {
            return new StandInMap(id, new JsonReader().parse(Files.readString(file, StandardCharsets.UTF_8)), data);
        } catch (IOException | RuntimeException bad) {
            throw new IOException("cannot read map " + file + ": " + bad, bad);
        }
    }

    private StandInMap(String id, JsonValue root, Properties data) {
        this.id = id;
        JsonValue terrain = root.get("terrain");
        if (terrain == null || terrain.size == 0) throw new IllegalArgumentException("no terrain rows");
        StringBuilder all = new StringBuilder();
        for (JsonValue row = terrain.child; row != null; row = row.next) all.append(row.asString());
        width = terrain.get(0).asString().length();
        height = terrain.size;
        tiles = all.toString();
        if ((long) width * height != tiles.length()) throw new IllegalArgumentException("terrain rows differ in length");
        // Like the client: with walkable rows, '1' is open and a missing or short row is blocked;
        // without them, everything but rock (X) and water (W) is open.
        open = new boolean[width * height];
        JsonValue walkable = root.get("walkable");
        for (int y = 0; y < height; y++) {
            String row = null;
            if (walkable != null && walkable.isArray()) {
                JsonValue r = walkable.get(y);
                row = r == null || r.isNull() ? "" : r.asString();
            }
            for (int x = 0; x < width; x++) {
                char tile = tiles.charAt(y * width + x);
                open[y * width + x] = row == null ? tile != 'X' && tile != 'W' : x < row.length() && row.charAt(x) == '1';
            }
        }
        double[] spawn = nearestOpen(root.getFloat("spawn_x", width / 2f), root.getFloat("spawn_y", height / 2f));
        spawnX = spawn[0];
        spawnY = spawn[1];

        for (JsonValue npc = child(root, "npcs"); npc != null; npc = npc.next)
            npcs.add(npc(npc.getInt("x"), npc.getInt("y"), npc.getString("type", "GUARD"), npc.getString("name", "NPC")));
        // Houses with an npcType get their NPC 3 tiles right of and below the house origin, as in
        // the client's offline demo.
        for (JsonValue house = child(root, "houses"); house != null; house = house.next)
            if (house.getString("npcType", "").length() > 0)
                npcs.add(npc(house.getInt("x") + 3, house.getInt("y") + 3, house.getString("npcType"), house.getString("npcName", "NPC")));
        int index = 0;
        for (JsonValue spawnRow = child(root, "monsterSpawns"); spawnRow != null; spawnRow = spawnRow.next) {
            String type = clean(spawnRow.getString("type", "RAT"));
            // Names and hit points come from the data file (monster.<TYPE>=name=...;hp=...).
            Map<String, String> stats = WorldModel.values(data.getProperty("monster." + type, ""));
            int hp = Integer.parseInt(stats.getOrDefault("hp", "50"));
            monsters.add(id + "-m" + index++ + ";type=" + type + ";name=" + clean(spawnRow.getString("name", stats.getOrDefault("name", type)))
                    + ";x=" + spawnRow.getInt("x") + ";y=" + spawnRow.getInt("y") + ";hp=" + hp + ";maxHp=" + hp + ";direction=DOWN");
        }

        // MAP_DETAILS: the map file with its id, without the terrain that MAP_TILES already carries.
        root.remove("terrain");
        root.remove("id");
        root.addChild("id", new JsonValue(id));
        String json = root.toJson(JsonWriter.OutputType.json);
        if (json.getBytes(StandardCharsets.UTF_8).length > WireCodec.MAX_BODY - 1) {
            root.remove("elevation");
            root.remove("props");
            json = root.toJson(JsonWriter.OutputType.json);
        }
        details = json;
    }

    private String npc(int x, int y, String type, String name) {
        return "npc-" + x + "-" + y + ";type=" + clean(type) + ";name=" + clean(name) + ";x=" + x + ";y=" + y + ";direction=DOWN";
    }

    private static JsonValue child(JsonValue root, String name) {
        JsonValue list = root.get(name);
        return list == null ? null : list.child;
    }

    /** Payload text may not carry the separators of the key/value grammar. */
    static String clean(String text) {
        return text.replaceAll("[;,=\\r\\n]", " ").trim();
    }

    String tilesPayload() {
        return id + ";" + TILE_SIZE + ";" + width + ";" + height + ";" + tiles;
    }

    @Override public boolean open(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && open[y * width + x];
    }

    /** The centre of the open tile nearest to (x, y); positions are tile centres on integers. */
    double[] nearestOpen(double x, double y) {
        int cx = Math.max(0, Math.min(width - 1, FreeWalk.tile(x))), cy = Math.max(0, Math.min(height - 1, FreeWalk.tile(y)));
        for (int r = 0; r < Math.max(width, height); r++)
            for (int dy = -r; dy <= r; dy++)
                for (int dx = -r; dx <= r; dx++)
                    if ((Math.abs(dx) == r || Math.abs(dy) == r) && open(cx + dx, cy + dy)) return new double[] {cx + dx, cy + dy};
        throw new IllegalArgumentException("map " + id + " has no walkable tile");
    }
}
