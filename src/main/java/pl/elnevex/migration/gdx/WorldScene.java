/*
 * Draws one frame of the world for a WorldModel and answers queries about the frame it last drew.
 * Each draw call first syncs cached views with the model. Install turns the map definition JSON
 * into static scenery, entity changes update actor views, and ground items, housing items and
 * orchard apples are rebuilt when their snapshot changes. The frame then draws the sky, cached
 * terrain chunk tiles, the per-map terrain renderers and the tile overlays, and collects the
 * objects in view from four spatial indexes into the shared visible list. That list is sorted by
 * depth and each object goes either to sprite code on the SpriteBatch or to a model renderer,
 * which needs the batch ended and begun again around it. The visible list, camera, effects and
 * bounds left by draw are later read by labels, pick, roofOpenAt and visibleMonsters, and
 * followStep runs a bounded breadth-first search over walkable tiles.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pl.elnevex.migration.core.AlphaMask;
import pl.elnevex.migration.core.ChunkCache;
import pl.elnevex.migration.core.DrawOrder;
import pl.elnevex.migration.core.HousingPlacement;
import pl.elnevex.migration.core.SnowTracks;
import pl.elnevex.migration.core.SpatialIndex;
import pl.elnevex.migration.core.Speech;
import pl.elnevex.migration.core.TileBounds;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.VisualState;
import pl.elnevex.migration.core.WorldEffects;
import pl.elnevex.migration.core.WorldMap;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

/** Libgdx presentation of terrain, world objects, actors, effects and labels. */
public final class WorldScene implements Disposable {
    /**
     * Every region of this atlas is copied into regions by the constructor, flipped vertically;
     * itemIcon reads the atlas directly, so UI icons come out unflipped.
     */
    private final TextureAtlas atlas = new TextureAtlas(Gdx.files.internal("atlas/world.atlas"));
    private final PlayerModels playerModels = new PlayerModels();
    private final TerrainModels terrainModels = new TerrainModels();
    private final MountainTerrain mountainTerrain = new MountainTerrain();
    private final DungeonTerrain dungeonTerrain = new DungeonTerrain();
    private final SwampTerrain swampTerrain = new SwampTerrain();
    private final SnowTerrain snowTerrain = new SnowTerrain();
    private final SnowTracks snowTracks = new SnowTracks();
    private final Texture snowParticleTexture = snowParticleTexture();
    private final TextureRegion snowParticle = new TextureRegion(snowParticleTexture);
    private final MountainWater mountainWater = new MountainWater();
    private final CatBall catBall = new CatBall();
    private final FloatingIslandEdges islandEdges = new FloatingIslandEdges();
    /**
     * Four floats per grass slot: x, y, direction x, direction y. bendGrass fills the array each
     * frame and hands it to terrainModels.draw.
     */
    private final float[] grassBodies = new float[TerrainModels.BODY_SLOTS * 4];
    /**
     * Ground sampler passed to terrainModels.sync. It returns 0 on dungeon, swamp and snow maps,
     * asks mountainTerrain on frostpeak_mountains, and elsewhere returns the rendered tile, which
     * includes ground overrides.
     */
    private final TerrainField.Ground terrainSample = new TerrainField.Ground() {
        @Override public char at(int x, int y) {
            char tile = renderedTile(x, y);
            if (dungeon() || swamp() || snow()) return 0;
            return map != null && "frostpeak_mountains".equals(map.id)
                    ? mountainTerrain.grassAt(x, y, tile) : tile;
        }
    };
    /**
     * Camera of the most recent draw call; stays null until the first draw, and visibleMonsters
     * returns nothing while it is null.
     */
    private OrthographicCamera worldCamera;
    /**
     * Model statistics recomputed at the end of every draw from the terrain renderers and
     * playerModels.
     */
    public int modelDrawCalls, modelTriangles;

    /**
     * Unflipped icons for UI use, keyed by item id; itemIcon prefers these over atlas regions.
     */
    private final Map<String, TextureRegion> realmUiIcons = new HashMap<>();
    /**
     * Textures created here rather than taken from the atlas; dispose releases each of them.
     */
    private final List<Texture> realmTextures = new ArrayList<>();
    /**
     * Flipped regions for world drawing, keyed by atlas name or "item/<id>". region() throws when
     * a name is missing.
     */
    private final Map<String, TextureRegion> regions = new HashMap<>();
    /**
     * Per-region hit masks from hit-masks.json; pick tests a point against the mask of the
     * object's current region.
     */
    private final Map<String, AlphaMask> masks = new HashMap<>();
    /**
     * install rebuilds scenery and nothing else touches it. actors follows entity changes, loot
     * follows the ground-item snapshot and homeObjects follows the UI revision.
     */
    private final SpatialIndex<ObjectView> scenery = new SpatialIndex<>(16);
    private final SpatialIndex<ObjectView> actors = new SpatialIndex<>(16);
    private final SpatialIndex<ObjectView> loot = new SpatialIndex<>(16);
    private final SpatialIndex<ObjectView> homeObjects = new SpatialIndex<>(16);
    /**
     * Starts at -1, so the first sync rebuilds home objects unless the UI revision is itself -1.
     */
    private long housingRevision = -1;
    /**
     * visible holds the objects of the current frame in draw order; scratch receives the actor,
     * loot and home query results before they are appended.
     */
    private final ArrayList<ObjectView> visible = new ArrayList<>(), scratch = new ArrayList<>();
    /**
     * Filled by world.drainChanges; a null value means the entity with that key was removed.
     */
    private final Map<String, WorldModel.Entity> changes = new LinkedHashMap<>();
    /**
     * Tile overrides keyed by y * map.width + x. Props and setGroundOverride write them, install
     * clears them, and both renderedTile and prepareTerrain read them.
     */
    private final IntIntMap groundOverrides = new IntIntMap();
    /**
     * Decides which 16×16 chunks around the view are resident; its revision tells prepareTerrain
     * when to rebuild.
     */
    private final ChunkCache chunks = new ChunkCache();
    /**
     * Cached ground regions per chunk, keyed by (cx << 32) ^ (cy & 0xffffffff), 256 cells in
     * row-major order.
     */
    private final Map<Long, TextureRegion[]> terrainChunks = new HashMap<>();
    /**
     * Apple counts keyed by (tileX << 32) | tileY, filled by readOrchard and read by apples() with
     * a tree's foot tile.
     */
    private final Map<Long, Integer> apples = new HashMap<>();
    /**
     * Last orchard text applied; readOrchard compares against it with equals.
     */
    private String orchardSnapshot;
    /**
     * -1 makes the first prepareTerrain after install rebuild every resident chunk.
     */
    private int terrainRevision = -1;
    private final BitmapFont font = new BitmapFont(Gdx.files.internal("font/labels.fnt"));
    private final GlyphLayout textLayout =
            new GlyphLayout();
    private final Vector3 projected =
            new Vector3();
    /**
     * Output of body(); every call overwrites both values, so callers read them right after
     * calling it.
     */
    private float bodyX, bodyY;
    /**
     * Entity id whose label gets the highlight frame in labels.
     */
    private String markedId;
    /**
     * While dragging, the ball is drawn at draggedBallX/Y instead of its simulated position.
     */
    private boolean ballDragging;
    private float draggedBallX, draggedBallY;

    /**
     * Breadth-first queue for followStep, stored as flat triples of x, y and first-step direction.
     */
    private final IntArray huntQueue = new IntArray(768);
    /**
     * huntSeen marks visited cells and huntBlocked marks cells occupied by living characters, both
     * packed by cell().
     */
    private final IntSet huntSeen = new IntSet(512), huntBlocked = new IntSet(128);

    // View of the local player, re-added to the visible list every frame.
    private final ObjectView local = new ObjectView();
    /**
     * Edge strip regions, looked up lazily by edges() on first use and then reused.
     */
    private final TextureRegion[] edgeRegions = new TextureRegion[4];
    /**
     * Column offsets inside an open house where floor tiles are drawn on the second row.
     */
    private static final int[] FLOOR_COLUMNS = {1, 2, 4};
    /**
     * showEffects gates the weather overlays and the per-effect particles; showNumbers gates the
     * floating combat numbers in labels.
     */
    public boolean showEffects = true, showNumbers = true;
    /**
     * Set at the start of each draw; combatEffects, effectVisible and labels read them afterwards.
     */
    private WorldEffects effects;
    private TileBounds effectBounds;
    public int animatedTiles, visibleEffects, terrainPatches;
    public long sceneNanos, sceneFrames;
    /**
     * Economy mode halves the ambient tiles and cuts particle, droplet and snowflake counts.
     */
    private boolean economy;

    /**
     * Map currently installed; most drawing helpers dereference it without a null check, so they
     * run only after sync has installed one.
     */
    private WorldMap map;
    /**
     * Parsed map details JSON, or null when none matched; dungeon lights, snow exposure and
     * secretSites read it again after install.
     */
    private JsonValue definition;
    private String detailsSnapshot, lootSnapshot, biome = "";
    /**
     * Optional row strings from the map JSON, one character per tile, or null when the map has
     * none.
     */
    private String[] elevations, walkable;
    /**
     * Counter for generated scenery ids; install resets it so ids restart at static:1000000.
     */
    private long objectId;

    /**
     * labelProjection is a y-up screen projection for text; skyProjection maps screen pixels with
     * y growing downwards.
     */
    private final Matrix4 labelProjection = new Matrix4(), skyProjection = new Matrix4();
    /**
     * Animation time of the clouds, updated only when the sky gradient is actually drawn.
     */
    private float skyTime;
    private double presentationTime;
    /**
     * Direction tables indexed 0 to 3: +y, +x, -y, -x; edges() rotates its strip by -d * 90
     * degrees to match.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {1, 0, -1, 0};

    /**
     * Per-frame counters for diagnostics, reset or overwritten during draw.
     */
    public int drawnTiles, visibleObjects, queriedObjects, drawCalls;
    /**
     * Builds a 32×32 white texture whose alpha falls off from the centre. For each pixel, r is the
     * squared distance from the centre (15.5, 15.5) scaled so the rim is 1, and alpha is 255 *
     * exp(-4r) * (1 - r), or 0 at r >= 1. At the centre alpha is about 253; at r = 0.5 it is 255 *
     * 0.135 * 0.5, about 17. furniture() also uses the texture as a lamp glow.
     */
    private static Texture snowParticleTexture() {
        // Soft round flake baked once into a small texture.
        Pixmap p =
                new Pixmap(32, 32,
                Pixmap.Format.RGBA8888);
        for (int y = 0; y < 32; ++y) for (int x = 0; x < 32; ++x) {
            float dx = (x - 15.5f) / 16f, dy = (y - 15.5f) / 16f;
            float r = dx * dx + dy * dy;
            int a = r >= 1f ? 0 : (int) (255.0 * Math.exp(-r * 4f) * (1f - r));
            // In RGBA8888 the low byte is alpha, so OR-ing a into 0xffffff00 gives white at that
            // opacity.
            p.drawPixel(x, y, 0xffffff00 | a);
        }
        Texture t = new Texture(p);
        t.setFilter(Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear);
        // The pixels have been uploaded into the Texture by now, so the Pixmap is no longer
        // needed.
        p.dispose();
        return t;
    }

    /**
     * Map predicates compare the installed map id against fixed ids; draw calls them many times
     * per frame to route terrain, scenery and actors.
     */
    private boolean snow() { return map != null && "frosthaven_start".equals(map.id); }
    private boolean swamp() { return map != null && ("sunken_marsh".equals(map.id) || "drifting_marsh".equals(map.id)); }
    /** Maps that receive the storm streak overlay. */
    private boolean storm() {
        // Storm maps get drifting streaks and a periodic flash in combatEffects.
        return map != null && (map.id.equals("storm_harbor") || map.id.equals("broken_isles")
                || map.id.equals("thunder_nests") || map.id.equals("titan_steps")
                || map.id.equals("eye_of_storm"));
    }

    /** Maps rendered with the dungeon terrain. */
    private boolean dungeon() {
        // Dungeon maps use dungeonTerrain for ground and prop lights, and terrainSample returns 0
        // for them.
        return map != null && (map.id.startsWith("orc_dungeon_") || map.id.equals("skyforge_trial")
                || map.id.equals("karak_dor") || map.id.equals("blue_ore_mines")
                || map.id.equals("dwarven_lower_halls") || map.id.equals("abyss_bridges")
                || map.id.equals("great_forge"));
    }

    /** Overrides the drawn ball position while it is being dragged. */
    public void dragBall(boolean dragging, float x, float y) {
        // The drag state persists until the next call with dragging false.
        ballDragging = dragging; draggedBallX = x; draggedBallY = y;
    }

    public void setEconomy(boolean enabled) {
        // Read every frame by ambient, fountain, snowfall, combatEffects and terrainModels.sync.
        economy = enabled;
    }

    public long atlasBytes() {
        long bytes = 0;
        // Estimates atlas memory as width * height * 4 bytes per page, the uncompressed RGBA8888
        // size; a 2048×2048 page counts 16 MiB. Realm textures and the font page are not included.
        for (Texture t : atlas.getTextures()) bytes += (long) t.getWidth() * t.getHeight() * 4;
        return bytes;
    }

    public JsonValue secretSites() {
        // Returns null before any map definition is installed or when the definition has no
        // secrets array.
        return definition == null ? null : definition.get("secrets");
    }

    /** Time base used for every animation in the scene. */
    public void setPresentationTime(double time) {
        // draw, labels and every animation helper read this value; nothing here advances it, so
        // the caller sets it before each frame.
        presentationTime = time;
    }

    /**
     * Loads icons and masks. Furniture icons go in first, then the optional realm icons, then
     * every atlas region; since all of them are stored with put, a later entry with the same
     * "item/<id>" key replaces an earlier one.
     */
    public WorldScene() {
        for (String id : FurnitureArt.IDS) {
            Texture texture = FurnitureArt.texture(id);
            realmTextures.add(texture); realmUiIcons.put(id, new TextureRegion(texture));
            // Each furniture texture is kept twice: unflipped for UI icons and as a flipped copy
            // for drawing on the world floor.
            TextureRegion floorIcon = new TextureRegion(texture); floorIcon.flip(false,true);
            regions.put("item/" + id, floorIcon);
        }
        // Realm icons whose file does not exist are skipped silently, so itemIcon falls back to
        // the atlas mapping for them.
        for (String id : new String[]{"rune_fire", "rune_ice", "gathering_camp",
                "forest_wood", "wild_herbs", "blue_ore", "storm_core",
                "dwarven_hammer", "runic_plate", "titan_bow", "storm_staff"})
            if (Gdx.files.internal("realm-icons/" + id + ".png").exists()) {
                Texture texture = new Texture(Gdx.files.internal("realm-icons/" + id + ".png"));
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                realmTextures.add(texture);
                realmUiIcons.put(id, new TextureRegion(texture));
                TextureRegion groundIcon = new TextureRegion(texture); groundIcon.flip(false,true);
                regions.put("item/" + id, groundIcon);
            }
        // Linear filtering on the font page keeps labels smooth when the font is scaled to 1.4, 2
        // or 2.6 in labels.
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear);
        for (TextureAtlas.AtlasRegion r : atlas.getRegions()) {
            TextureRegion region = new TextureRegion(r);
            region.flip(false, true);
            regions.put(r.name, region);
        }
        // Each entry of hit-masks.json is named after an atlas region and carries width, height
        // and a bits string that AlphaMask decodes.
        JsonValue data = new JsonReader().parse(Gdx.files.internal("atlas/hit-masks.json"));
        for (JsonValue e = data.child; e != null; e = e.next) masks.put(e.name,
                new AlphaMask(e.getInt("width"), e.getInt("height"), e.getString("bits")));
        // The local view has the fixed id "local"; ObjectView.compareTo uses that id to draw the
        // local player after other objects at equal depth and layer.
        local.id = "local"; local.kind = "player"; local.layer = 0; local.h = local.w = 2f; local.name = "You";
    }

    public int residentChunks() { return chunks.size(); }
    public int chunkBuilds() { return chunks.builds; }

    /** Collects living monsters inside the last drawn camera view. */
    void visibleMonsters(WorldModel world, List<WorldModel.Entity> result) {
        // The list is cleared first, so callers get an empty list before the first draw or after a
        // map change that draw has not yet picked up.
        result.clear();
        if (worldCamera == null || map != world.map()) return;
        // Visible half extents in world units are half the viewport scaled by zoom; with a 40-wide
        // viewport and zoom 0.5 the half width is 10.
        float halfWidth = worldCamera.viewportWidth * worldCamera.zoom / 2f;
        float halfHeight = worldCamera.viewportHeight * worldCamera.zoom / 2f;
        // Keeps monsters with hp above 0 that are not shown as dead and lie inside the inclusive
        // camera rectangle.
        for (WorldModel.Entity entity : world.entities())
            if ("monster".equals(entity.kind) && entity.hp > 0 && !entity.visual.dead()
                    && entity.x >= worldCamera.position.x - halfWidth
                    && entity.x <= worldCamera.position.x + halfWidth
                    && entity.y >= worldCamera.position.y - halfHeight
                    && entity.y <= worldCamera.position.y + halfHeight)
                result.add(entity);
    }

    /**
     * Scans the last frame's visible list for a house (style >= 0) placed exactly at (x, y) and
     * returns the roof state draw computed for it; any other tile gives false.
     */
    public boolean roofOpenAt(int x, int y) {
        for (ObjectView object : visible)
            if (object.style >= 0 && object.x == x && object.y == y) return object.open;
        return false;
    }

    // Placement preview position, used only when the homestead preview property is set.
    private int previewGhostX = -1, previewGhostY = -1;

    /**
     * Fails with the missing name instead of drawing nothing, so a misspelt region is found at
     * once. Paths whose region may not exist check regions.containsKey before calling this.
     */
    private TextureRegion region(String name) {
        TextureRegion region = regions.get(name);
        if (region == null) throw new IllegalStateException("Missing atlas region: " + name);
        return region;
    }

    /**
     * Realm icons win; otherwise ItemIcons maps the definition to an atlas name, and findRegion
     * yields null when no such region exists.
     */
    public TextureRegion itemIcon(String definition, String fallback) {
        if (realmUiIcons.containsKey(definition)) return realmUiIcons.get(definition);
        String id = ItemIcons.region(definition, fallback);
        return id == null ? null : atlas.findRegion(id);
    }

    public void setGroundOverride(int x, int y, char tile) {
        // Rejects coordinates outside the map, and any call before a map is installed.
        if (map == null || x < 0 || y < 0 || x >= map.width || y >= map.height)
            throw new IllegalArgumentException("Tile outside map");
        // The region is resolved before any state changes, so an unknown tile throws without
        // leaving a half-applied override.
        TextureRegion region = region(ground(tile, x, y));
        groundOverrides.put(y * map.width + x, tile);
        // Chunk key in the same layout as draw and prepareTerrain. For (37, 20) it is chunk (2,
        // 1), and the cell index below is (20 % 16) * 16 + 37 % 16 = 69.
        long key = ((long) (x / 16) << 32) ^ ((y / 16) & 0xffffffffL);
        TextureRegion[] chunk = terrainChunks.get(key);
        // Patch the cached chunk in place instead of rebuilding it.
        if (chunk != null) {
            // Only a chunk that is already cached is patched here; a chunk built later picks the
            // override up from groundOverrides inside prepareTerrain.
            chunk[(y % 16) * 16 + (x % 16)] = region;
            ++terrainPatches;
        }
        // Drop the terrain mesh of the changed chunk.
        terrainModels.invalidate(key);
    }

    /**
     * Override tile if one is set, otherwise the map tile; 0 outside the map, which the neighbour
     * checks in edges and shore treat as no match.
     */
    private char renderedTile(int x, int y) {
        if (x < 0 || y < 0 || x >= map.width || y >= map.height) return 0;
        return (char) groundOverrides.get(y * map.width + x, tile(x, y));
    }

    private void sprite(SpriteBatch batch, String name, float x, float y, float w, float h) {
        batch.draw(region(name), x, y, w, h);
    }

    /**
     * Creates a static scenery view with a generated id and registers it in scenery. The index box
     * is 0.35 taller than the sprite, and the index entry keeps the id it was put with, even if a
     * caller reassigns object.id afterwards.
     */
    private ObjectView object(String kind, String region, float x, float y, float w, float h,
                              float depth, int layer) {
        ObjectView object = new ObjectView();
        object.id = "static:" + (1_000_000 + objectId++);
        object.kind = kind; object.region = region; object.x = x; object.y = y;
        object.w = w; object.h = h; object.depth = depth; object.layer = layer;
        scenery.put(object.id, object, x, y, w, h + 0.35f);
        return object;
    }

    /**
     * Map tile with 0 for any coordinate outside the map.
     */
    private char tile(int x, int y) {
        return x < 0 || y < 0 || x >= map.width || y >= map.height ? 0 : map.tile(x, y);
    }

    /**
     * Tile 0 is never walkable. When a walkable row covers x, its character decides ('1' means
     * walkable); otherwise every tile except 'X' and 'W' counts as walkable.
     */
    private boolean isWalkable(int x, int y) {
        return tile(x, y) != 0 && (walkable != null && y < walkable.length && x < walkable[y].length()
                ? walkable[y].charAt(x) == '1'
                : tile(x, y) != 'X' && tile(x, y) != 'W');
    }

    /**
     * True only when every tile in the inclusive rectangle lies inside the map and is not
     * walkable; walls and peaks use it to sit only on solid ground.
     */
    private boolean blocked(int minX, int minY, int maxX, int maxY) {
        for (int y = minY; y <= maxY; ++y) for (int x = minX; x <= maxX; ++x)
            if (tile(x, y) == 0 || isWalkable(x, y)) return false;
        return true;
    }

    /**
     * Elevation is the row character minus '0', floored at 0, so '2' gives 2; tiles without
     * elevation data give 0.
     */
    private int elevation(int x, int y) {
        return elevations != null && y < elevations.length && x < elevations[y].length()
                ? Math.max(0, elevations[y].charAt(x) - '0') : 0;
    }

    /**
     * Non-negative remainder: mod(-3, 4) is 1, where -3 % 4 would be -3. Hash values and
     * coordinates can be negative, so the region and variant indexes need it.
     */
    private static int mod(int value, int divisor) {
        int n = value % divisor;
        return n < 0 ? n + divisor : n;
    }

    /**
     * Integer mix of a tile's coordinates, so decoration chosen from it is the same every frame
     * and after every rebuild.
     */
    private static int hash(int x, int y) {
        int h = x * 0x45d9f3b + y * 0x119de1f3 + 855908390;
        h ^= h >>> 16;
        h *= 0x45d9f3b;
        return h ^ (h >>> 16);
    }

    /**
     * Chooses the ground region name for a tile.
     */
    private String ground(char terrain, int x, int y) {
        // Cave maps use one region per tile character.
        if ("CAVE".equals(biome)) return "cave/" + terrain;
        if ("MOUNTAIN".equals(biome)) {
            int level = elevation(x, y);
            // Mountain variants repeat in a 4×4 pattern: tile (5, 6) gets mod(6, 4) * 4 + mod(5,
            // 4) = 9.
            int variant = mod(y, 4) * 4 + mod(x, 4);
            // Material comes from the tile character, and for 'R' and plain tiles also from
            // elevation. Example: 'R' at elevation 0 gives material 1, so tile (5, 6) becomes
            // "mountain/1/9"; a plain tile at elevation 2 or more gives material 2.
            int material = terrain == 'X' ? 3 : terrain == 'R' ? (level == 0 ? 1 : 4)
                    : terrain == 'D' ? 5 : terrain == 'G' ? 0 : level >= 2 ? 2 : 1;
            return "mountain/" + material + "/" + variant;
        }
        if (terrain == 'G') {
            // Per-map hash picks one of the nine grass variants.
            int h = map.id.hashCode() ^ (x * 73244475) ^ (y * 295559667);
            h ^= h >>> 16; h *= 73244475; h ^= h >>> 16;
            // Because the map id hash is mixed in, the same coordinates can show a different grass
            // variant on another map.
            return "grass/" + mod(h, 9);
        }
        // Any other tile character maps straight to "ground/<char>".
        return "ground/" + terrain;
    }

    /**
     * Returns null when the field is missing or JSON null, and replaces null entries with "" so
     * callers can call length() and charAt on every row.
     */
    static String[] optionalRows(JsonValue data, String field) {
        JsonValue value = data == null ? null : data.get(field);
        // A null data object is treated like a missing field.
        if (value == null || value.isNull()) return null;
        String[] rows = value.asStringArray();
        for (int i = 0; i < rows.length; ++i) if (rows[i] == null) rows[i] = "";
        return rows;
    }

    private void install(WorldMap value, JsonValue data) {
        // Snow tracks survive a reinstall of the same map object, for example when only the map
        // details change.
        if (map != value) snowTracks.clear();
        // Everything derived from the previous definition is dropped before the new one is read.
        map = value; definition = data; scenery.clear(); groundOverrides.clear();
        terrainChunks.clear(); terrainRevision = -1;
        // Resets the generated scenery ids for the new definition.
        objectId = 0;
        // A missing definition leaves the biome empty, so ground() uses the plain grass and ground
        // regions.
        biome = data == null ? "" : data.getString("biome", "");
        elevations = optionalRows(data, "elevation");
        walkable = optionalRows(data, "walkable");
        // Each special terrain renderer is installed only for its own maps, and draw calls it
        // under the same conditions.
        if ("frostpeak_mountains".equals(map.id)) {
            mountainTerrain.install(map, walkable);
            mountainWater.install(mountainTerrain);
        }
        if (dungeon()) dungeonTerrain.install(map, walkable);
        if (swamp()) swampTerrain.install(map);
        if (snow()) snowTerrain.install(map);

        // Without a definition only the tile-derived decoration further down is created.
        if (data != null) {
            JsonValue portals = data.get("portals");
            // Portals stand 0.25 left of and 1.2 above their tile, in a 1.5×2.2 box with depth at
            // the tile row. Two kinds of target are skipped: valoria's link to rat_cave and any
            // haven_house_ target. The label is the JSON name or portalName(target), with " · lvl
            // N" appended when minLevel is above 1.
            for (JsonValue p = portals == null ? null : portals.child;
                 p != null; p = p.next)
                if (!("valoria".equals(map.id) && "rat_cave".equals(p.getString("target", "")))
                        && !p.getString("target", "").startsWith("haven_house_"))
                object("portal", "", p.getInt("x") - 0.25f, p.getInt("y") - 1.2f, 1.5f, 2.2f,
                        p.getInt("y"), 0).name = p.getString("name", portalName(p.getString("target", "")))
                        + (p.getInt("minLevel", 1) > 1 ? " · lvl " + p.getInt("minLevel") : "");

            JsonValue props = data.get("props");
            for (JsonValue p = props == null ? null : props.child;
                 p != null; p = p.next) {
                // All five values are required; getInt throws if a prop lacks any of them.
                int sprite = p.getInt("sprite"), x = p.getInt("x"), y = p.getInt("y"),
                        w = p.getInt("width"), h = p.getInt("height");
                // Sprite 1 and sprites 9 and above are kept on any tile. Sprites 0 and 2 to 8 are
                // kept only when their anchor tile is 'X', so a sprite 3 placed on 'G' is skipped.
                if (sprite != 1 && sprite < 9 && tile(x, y) != 'X') continue;
                float dw = p.getFloat("drawWidth"), dh = p.getFloat("drawHeight");
                // The model-specific scenery kinds below are centred horizontally over the
                // footprint and bottom-aligned to it. With w = 2 and dw = 3 the sprite starts at x
                // - 0.5, and depth is the footprint's last row, y + h - 1.
                if ("realm_scenery".equals(p.getString("model", ""))) {
                    // Realm scenery keeps its foot tile, because actor() draws it from the foot
                    // position rather than the box.
                    ObjectView scenery = object("realmScenery", p.getString("variant"),
                            x + (w - dw) / 2f, y + h - dh, dw, dh, y + h - 1, 0);
                    scenery.footX = x; scenery.footY = y; scenery.name = p.getString("name", "");
                    continue;
                }
                // The region suffix is the sprite number minus the kind's offset, for example
                // ember sprite 42 becomes "ember/2"; draw parses that suffix back out of the
                // region.
                if ("ember_scenery".equals(p.getString("model", ""))) {
                    object("emberScenery", "ember/" + (sprite - 40), x + (w - dw) / 2f,
                            y + h - dh, dw, dh, y + h - 1, 0);
                    continue;
                }
                if ("snow_scenery".equals(p.getString("model", ""))) {
                    object("snowScenery", "snow/" + (sprite - 30), x + (w - dw) / 2f,
                            y + h - dh, dw, dh, y + h - 1, 0);
                    continue;
                }
                if ("swamp_scenery".equals(p.getString("model", ""))) {
                    // Swamp scenery is raised by the terrain height at the tile centre times 0.52,
                    // the same factor swamp actors use, so both stand on the same surface.
                    object("swampScenery", "swamp/" + (sprite - 20), x + (w - dw) / 2f,
                            y + h - dh - swampTerrain.height(x + 0.5f, y + 0.5f) * 0.52f,
                            dw, dh, y + h - 1, 0);
                    continue;
                }
                if ("troll_scenery".equals(p.getString("model", ""))) {
                    object("trollScenery", "trollScenery/" + (sprite - 9),
                            x + (w - dw) / 2f, y + h - dh, dw, dh, y + h - 1, 0);
                    continue;
                }
                // Generic props: sprite 0 is a fountain, sprite 1 a tree, anything else a plain
                // prop, each drawn from "town/<sprite>".
                ObjectView object = object(sprite == 0 ? "fountain" : sprite == 1
                        ? "tree" : "prop", "town/" + sprite,
                        x + (w - dw) / 2f, y + h - dh, dw, dh, y + h - 1, 0);
                // Fountains keep their full footprint; trees keep only the anchor tile, which
                // apples() also uses as its lookup key.
                if (sprite == 0) { object.footX = x; object.footY = y; object.footW = w; object.footH = h; }
                if (sprite == 1) {
                    object.footX = x; object.footY = y; object.footW = 1; object.footH = 1;
                    // Trees get a coordinate id "x,y" and an optional name.
                    object.id = x + "," + y;
                    object.name = p.getString("name", "");
                }
                // Sprites below 9 paint their whole footprint with a ground override. The override
                // tile is chosen by whether the prop is a tree or sits below row 43, and it
                // replaces the ground drawn under the prop.
                if (sprite < 9) for (int yy = y; yy < y + h; ++yy)
                    for (int xx = x; xx < x + w; ++xx)
                        groundOverrides.put(yy * map.width + xx,
                                sprite == 1 || y > 43 ? 71 : 83);
            }

            // Resource nodes and obelisks share one layout: a 1.5×1.8 box over their tile, with id
            // and name taken from the JSON.
            for (String field : new String[]{"resourceNodes", "obelisks"}) {
                JsonValue nodes = data.get(field);
                for (JsonValue p = nodes == null ? null : nodes.child;
                     p != null; p = p.next) {
                    int x = p.getInt("x"), y = p.getInt("y");
                    ObjectView o = object(field.equals("resourceNodes") ? "resource" : "obelisk",
                            "", x - 0.25f, y - 0.8f, 1.5f, 1.8f, y + 0.5f, 0);
                    o.id = p.getString("id"); o.name = p.getString("name");
                    o.footX = x; o.footY = y; o.footH = 1; o.footW = 1;
                }
            }

            // Houses are 7×7 boxes with depth at their bottom row y + 6; style 4 uses the temple
            // region and every other style uses "house/<style>".
            JsonValue houses = data.get("houses");
            for (JsonValue p = houses == null ? null : houses.child;
                 p != null; p = p.next) {
                int style = p.getInt("style"), x = p.getInt("x"), y = p.getInt("y");
                ObjectView object = object("house", style == 4 ? "temple/0" : "house/" + style, x, y, 7, 7, y + 6, 0);
                object.style = style; object.name = p.getString("name", "");
                // On haven_island the JSON id replaces the generated one, so labels can find the
                // house in world.ui.houses. Four decorative items are also placed along the row
                // below each house.
                if ("haven_island".equals(map.id)) {
                    object.id = p.getString("id", object.id);
                    object("homeItem", "item/home_marsh_planter", x + 0.2f, y + 6.8f, 1.6f, 1.3f, y + 8.1f, 0);
                    object("homeItem", "item/home_marsh_planter", x + 5.2f, y + 6.8f, 1.6f, 1.3f, y + 8.1f, 0);
                    object("homeItem", "item/home_lantern", x + 1.6f, y + 7.4f, 0.8f, 1.5f, y + 8.9f, 0);
                    object("homeItem", "item/home_storm_lamp", x + 4.7f, y + 7.4f, 0.8f, 1.5f, y + 8.9f, 0);
                }
            }


            JsonValue depots = data.get("depots");
            for (JsonValue p = depots == null ? null : depots.child;
                 p != null; p = p.next) {
                // The cottage footprint defaults to a 2×2 area at the chest tile when no house
                // fields are given.
                int x = p.getInt("x"), y = p.getInt("y"), hx = p.getInt("houseX", x),
                        hy = p.getInt("houseY", y), hw = p.getInt("houseW", 2),
                        hh = p.getInt("houseH", 2);
                float dw = p.getFloat("drawWidth", 2.8f), dh = p.getFloat("drawHeight", 3.15f);
                // Cottage and chest share the id "x,y" and the name, so both answer as the same
                // depot.
                String name = p.getString("name", "Depozyt"), id = x + "," + y;
                // The cottage is centred over its footprint and bottom-aligned to it, with default
                // draw size 2.8×3.15.
                ObjectView house = object("depot", "depot/cottage", hx + (hw - dw) / 2f,
                        hy + hh - dh, dw, dh, hy + hh - 1, 0);
                house.footX = x; house.footY = y; house.footW = 1; house.footH = 1;
                house.id = id; house.name = name;
                // The chest is 1.9 wide, centred on its tile (x + 0.5 - 0.95), with depth just
                // below the tile centre.
                ObjectView chest = object("depot", "depot/chest", x + 0.5f - 0.95f, y - 0.12f,
                        1.9f, 1.55f, y + 0.45f, 0);
                chest.footX = x; chest.footY = y; chest.footW = 1; chest.footH = 1;
                chest.id = id; chest.name = name;
            }

            JsonValue secrets = data.get("secrets");
            for (JsonValue p = secrets == null ? null : secrets.child;
                 p != null; p = p.next) {
                int x = p.getInt("x"), y = p.getInt("y");
                // Secrets reuse the chest region only for their box; draw sends the "secret" kind
                // to the snow scenery models.
                ObjectView o = object("secret", "depot/chest", x - 0.3f, y - 1.0f, 1.6f, 2.0f, y + 0.5f, 0);
                o.id = p.getString("id"); o.name = p.getString("name"); o.footX = x; o.footY = y;
                o.footW = 1; o.footH = 1;
            }

            JsonValue walls = data.get("walls");
            for (JsonValue p = walls == null ? null : walls.child;
                 p != null; p = p.next) {
                int x = p.getInt("x"), y = p.getInt("y"), width = p.getInt("width"),
                        sprite = p.getInt("sprite");
                float rise = p.getFloat("rise");
                // Out-of-range walls throw instead of being clamped, so one bad entry aborts
                // install.
                if (width < 1 || width > 8 || rise < 1 || rise > 6 || sprite < 0 || sprite > 3)
                    throw new IllegalArgumentException("Invalid wall");
                // A wall is placed only when the whole span it covers is unwalkable; it is
                // bottom-aligned to row y + 1 and rises upwards, on layer 1.
                if (blocked(x, y, x + width - 1, y))
                    object("wall", "wall/" + sprite, x, y + 1 - rise, width, rise, y, 1);
            }
        }

        // Tile-driven decoration. Mountain maps scatter peaks on rock; other maps scatter small
        // detail props on grass and 'A' tiles.
        for (int y = 0; y < map.height; ++y) for (int x = 0; x < map.width; ++x) {
            char terrain = tile(x, y);
            // In the non-mountain branch, a detail prop appears where hash mod 29 is 0, or on 'A'
            // tiles also where hash mod 47 is 0. Grass gets none when the terrain field already
            // coats it.
            if ("MOUNTAIN".equals(biome)) {
                // Frostpeak places its own peaks below.
                if ("frostpeak_mountains".equals(map.id)) continue;
                // Peak candidates are 'X' tiles from row 6 down that match a sparse pattern and
                // have a solid 2×2 block covering their row and the one above. Tile (11, 11)
                // matches: 17 * 11 + 31 * 11 = 528, which is 0 mod 11.
                if (terrain == 'X' && y >= 6 && mod(x * 17 + y * 31, 11) == 0 && blocked(x, y - 1, x + 1, y)) {
                    int h = mod(x * 37 + y * 19, 7);
                    // Low ground always gets peak sprite 2; elsewhere h picks 4, 3 or 5. For (11,
                    // 11), h = mod(616, 7) = 0, which gives sprite 4.
                    int sprite = elevation(x, y) == 0 ? 2 : h < 2 ? 4 : h < 4 ? 3 : 5;
                    float width = sprite == 2 ? 1.4f : 1.8f;
                    float height = sprite == 5 ? 1.6f : 1.9f;
                    // Peaks are centred on the right edge of their tile (x + 1 - width / 2) and
                    // end at the bottom of the tile.
                    object("peak", "peak/" + sprite, x + 1 - width / 2f, y + 1 - height, width, height, y, 0);
                }
            } else if ((terrain == 'G' || terrain == 'A') && (mod(hash(x, y), 29) == 0
                    || terrain == 'A' && mod(hash(x, y), 47) == 0)
                    && (terrain != 'G' || !TerrainField.coats(biome, 'G')))
                object("detail", "prop/" + mod(hash(x, y), 4), x, y, 1f, 1f, y, 0);
        }
        // frostpeak_mountains gets fixed named peaks at columns 52, 57 and 62 and one more at (33,
        // 56) instead of the scattered ones.
        if ("frostpeak_mountains".equals(map.id)) {
            for (int x = 52; x <= 62; x += 5) object("peak", "peak/7", x, 23, 1.2f, 2f, 24, 0).name = "Obóz Podniebnych Orków";
            for (int x = 52; x <= 62; x += 5) object("peak", "peak/6", x, 43, 2f, 3f, 45, 0).name = "Krąg Burzy";
            object("peak", "peak/6", 33, 56, 2f, 3f, 58, 0).name = "Strażnica Chmur";
        }
    }
    /**
     * Brings the cached views in line with the model. It runs at the start of each draw, before
     * chunks or terrain are read.
     */
    private void sync(WorldModel world, boolean demo) {
        String details = world.snapshot(GamePacketType.MAP_DETAILS);
        // Snapshots are compared by identity, not equals, so any new String instance reinstalls
        // the map even when its text is the same.
        if ((map != world.map() || details != detailsSnapshot)) {
            boolean mapChanged = map != world.map();
            JsonValue data = null;
            if (details != null) {
                data = new JsonReader().parse(details);
                // Details that describe a map other than the current one are discarded, and
                // install then runs with no definition.
                if (!world.map().id.equals(data.getString("id", ""))) data = null;
            } else if (demo && Gdx.files.internal("maps/" + world.map().id + ".json").exists())
                data = new JsonReader().parse(Gdx.files.internal("maps/" + world.map().id + ".json"));
            // Install runs on every map change and on every new details snapshot.
            install(world.map(), data);
            detailsSnapshot = details;

            // Actor, loot and apple caches are reset only on a map change; a details change
            // rebuilds scenery but keeps the actors.
            if (mapChanged) {
                actors.clear(); loot.clear(); lootSnapshot = null;
                apples.clear(); orchardSnapshot = null;
                for (WorldModel.Entity entity : world.entities()) updateActor(entity);
            }
        }

        // Entity additions and removals since the last frame arrive keyed by "kind:id", in
        // insertion order.
        world.drainChanges(changes);
        for (Map.Entry<String, WorldModel.Entity> change : changes.entrySet()) {
            if (change.getValue() == null) actors.remove(change.getKey());
            else updateActor(change.getValue());
        }

        // The ground-item snapshot is rebuilt from scratch whenever a new instance arrives.
        String groundItems = world.snapshot(GamePacketType.GROUND_ITEMS);
        if (groundItems != lootSnapshot) {
            loot.clear(); lootSnapshot = groundItems;
            if (groundItems != null) {
                // Layout: first line is the map id, each further line is
                // "id;definition;quantity;x;y". Items for another map are ignored.
                String[] lines = groundItems.split("\n");
                if (lines[0].equals(map.id)) for (int i = 1; i < lines.length; ++i) {
                    String[] p = lines[i].split(";");
                    // Lines with the wrong field count are skipped, but a non-numeric number in a
                    // well-formed line throws NumberFormatException.
                    if (p.length != 5) continue;
                    ObjectView object = new ObjectView();
                    object.id = p[0]; object.kind = "item"; object.region = "item/" + itemId(p[1]);
                    // Items with no drawable region are not shown at all.
                    if (!regions.containsKey(object.region)) continue;
                    // A quantity label appears only for stacks above 1.
                    object.name = Integer.parseInt(p[2]) > 1 ? p[2] : "";
                    // Items are inset by 0.1 inside their tile and are 0.8 tiles wide, or 0.53 for
                    // troll_amber_shield.
                    object.x = Integer.parseInt(p[3]) + 0.1f;
                    object.y = Integer.parseInt(p[4]) + 0.1f;
                    object.w = "troll_amber_shield".equals(itemId(p[1])) ? 0.53f : 0.8f;
                    object.h = 0.8f;
                    // Loot is on layer -1 with depth at its top edge.
                    object.depth = object.y; object.layer = -1;
                    loot.put(object.id, object, object.x, object.y, object.w, object.h);
                }
            }
        }

        // The housing and siege views are rebuilt only when the UI revision changes.
        if (housingRevision != world.ui.revision) {
            housingRevision = world.ui.revision;
            homeObjects.clear();
            // Home items appear only on the map named by the housing state's "map" entry.
            if (map.id.equals(world.ui.housing.get("map")))
                for (Map<String, String> item : world.ui.homeItems.values()) {
                    ObjectView object = new ObjectView();
                    object.id = "home:" + item.get("id"); object.kind = "homeItem";
                    object.region = "item/" + itemId(item.get("definition"));
                    // Unknown furniture falls back to "town/10" instead of being hidden, unlike
                    // ground loot.
                    if (!regions.containsKey(object.region)) object.region = "town/10";
                    // A stack of 3 is labelled "×3"; a quantity of "1" gets no label.
                    object.name = "1".equals(item.get("quantity")) ? "" : "×" + item.get("quantity");
                    object.x = Integer.parseInt(item.get("x")) + 0.1f; object.y = Integer.parseInt(item.get("y")) + 0.1f;
                    // Rotation counts quarter turns, and width and height are footprints in tiles,
                    // shrunk by 0.2 to leave a margin.
                    object.rotation = Integer.parseInt(UiState.get(item, "rotation", "0"));
                    object.w = Float.parseFloat(UiState.get(item, "width", "1")) - 0.2f;
                    object.h = Float.parseFloat(UiState.get(item, "height", "1")) - 0.2f;
                    // Depth sits at the bottom edge, so furniture sorts in front of things higher
                    // up.
                    object.depth = object.y + object.h; object.layer = -1;
                    homeObjects.put(object.id, object, object.x, object.y, object.w, object.h);
                }
            // On besieged_route an active siege adds a wagon at the UI position, defaulting to
            // (20, 56), shifted by half a tile.
            if ("besieged_route".equals(map.id) && !world.ui.siege.isEmpty()) {
                ObjectView object = new ObjectView(); object.id = "siege-wagon"; object.kind = "wagon";
                object.region = "town/10"; object.name = "Zaopatrzenie · etap " + UiState.get(world.ui.siege, "stage", "0");
                object.x = Float.parseFloat(UiState.get(world.ui.siege, "wagonX", "20")) - 0.5f;
                object.y = Float.parseFloat(UiState.get(world.ui.siege, "wagonY", "56")) - 0.5f;
                object.w = 2; object.h = 1.5f; object.depth = object.y + 1; object.layer = 0;
                homeObjects.put(object.id, object, object.x, object.y, object.w, object.h);
            }
        }
        // The orchard is checked on every sync; readOrchard returns early when its text has not
        // changed.
        readOrchard(world);
    }

    /**
     * Interpolated draw position. It falls back to the server position when interpolation gives
     * NaN or drifts more than 1.5 tiles away, so a visual x of 10.2 against a server x of 12 snaps
     * to 12.
     */
    private void body(WorldModel.Entity entity, double now) {
        bodyX = (float) entity.visual.x(now); bodyY = (float) entity.visual.y(now);
        if (Float.isNaN(bodyX) || Float.isNaN(bodyY) || Math.abs(bodyX - entity.x) > 1.5
                || Math.abs(bodyY - entity.y) > 1.5) { bodyX = (float) entity.x; bodyY = (float) entity.y; }
    }

    /**
     * Adds in-view entities (3-tile margin) that the index queries missed, refreshing each one
     * first. The list scan keeps them from being added twice.
     */
    private void placeActors(WorldModel world, TileBounds bounds) {
        for (WorldModel.Entity entity : world.entities())
            if (!(entity.x < bounds.minX - 3 || entity.y < bounds.minY - 3
                    || entity.x > bounds.maxX + 3 || entity.y > bounds.maxY + 3)) {
                String id = entity.kind + ":" + entity.id; boolean seen = false;
                for (int i = 0; i < visible.size(); ++i) if (id.equals(visible.get(i).id)) { seen = true; break; }
                if (!seen) { updateActor(entity); ObjectView object = actors.get(id); if (object != null) visible.add(object); }
            }
    }

    public void mark(String id) { markedId = id; }

    /**
     * Creates or refreshes an actor's view and re-indexes it.
     */
    private void updateActor(WorldModel.Entity entity) {
        String id = entity.kind + ":" + entity.id;
        ObjectView object = actors.get(id);
        if (object == null) object = new ObjectView();
        object.id = id; object.kind = entity.kind; object.entity = entity;
        // Warlords, hydras and dragons show their phase after the name; a non-empty activity is
        // appended after that.
        object.name = entity.name + ("ORC_WARLORD".equals(entity.type)
                || "SWAMP_HYDRA".equals(entity.type) || isDragon(entity)
                ? " · Faza " + entity.phase : "")
                + (entity.activity.isEmpty() ? "" : " · " + entity.activity);

        // Sizes go from general to specific: cats first, then players, dragons, rats, swamp
        // monsters, orcs and trolls, with 2×2 left for everything else.
        object.w = object.h = "CAT".equalsIgnoreCase(entity.type) ? 1.05f : 2f;
        if (isCat(entity)) { object.w = 1.3f; object.h = 1.7f; }
        if ("player".equals(entity.kind)) { object.w = 3f; object.h = 4f; }
        else if (isDragon(entity)) { object.w = 9f; object.h = 9f; }
        else if (isRat(entity)) { object.w = 3.4f; object.h = 2.8f; }
        else if (isSwampMonster(entity)) {
            object.w = "SWAMP_HYDRA".equals(entity.type) ? 8f : 4f;
            object.h = "SWAMP_HYDRA".equals(entity.type) ? 8f : 5f;
        } else if (isOrc(entity) || isTroll(entity)) {
            object.w = 4.2f; object.h = 5f;
        }
        body(entity, presentationTime);
        // The box is centred on the tile centre of the interpolated body.
        object.x = bodyX + 0.5f - object.w / 2f;
        object.y = bodyY + 0.5f - object.h / 2f;
        object.depth = bodyY; object.layer = 0;
        // The index box spans both the server position and the interpolated position, plus 0.3 of
        // extra height. With entity.x = 10, bodyX = 9 and w = 2, it runs from 8.5 to 11.5,
        // covering both the drawn span 8.5 to 10.5 and the server span 9.5 to 11.5.
        actors.put(object.id, object, Math.min(entity.x, bodyX) + 0.5 - object.w / 2f,
                Math.min(entity.y, bodyY) + 0.5 - object.h / 2f,
                object.w + Math.abs(entity.x - bodyX), object.h + 0.3 + Math.abs(entity.y - bodyY));
    }
    /** Up to twelve actors move the prebuilt terrain field without rebuilding a chunk. */
    private void bendGrass(WorldModel world, TileBounds bounds) {
        // Slot 0 always holds the local player; its centre is the origin for the replacement
        // distances below.
        int count = grassSlot(0, world.localVisual());
        float originX = grassBodies[0], originY = grassBodies[1];
        for (WorldModel.Entity entity : world.entities()) {
            // Only moving monsters bend grass; idle monsters and other kinds are ignored.
            if (!"monster".equals(entity.kind) || entity.visual == null
                    || !entity.visual.moving(presentationTime)) continue;
            float x = (float) entity.visual.x(presentationTime);
            float y = (float) entity.visual.y(presentationTime);
            if (x < bounds.minX - 3 || y < bounds.minY - 3
                    || x > bounds.maxX + 3 || y > bounds.maxY + 3) continue;
            // Free slots are filled in iteration order.
            if (count < TerrainModels.BODY_SLOTS) { grassSlot(count, entity.visual); ++count; continue; }
            // When every slot is taken, the occupied slot farthest from the local player is found.
            // The scan starts at 1, so the player's slot is never replaced.
            int farthest = 1; float farthestDistance = -1f;
            for (int i = 1; i < TerrainModels.BODY_SLOTS; ++i) {
                float dx = grassBodies[i * 4] - originX, dy = grassBodies[i * 4 + 1] - originY;
                float distance = dx * dx + dy * dy;
                if (distance > farthestDistance) { farthestDistance = distance; farthest = i; }
            }
            // The candidate replaces that slot only if it is closer to the player than the
            // farthest occupant.
            float candidateDx = x + 0.5f - originX, candidateDy = y + 0.5f - originY;
            if (candidateDx * candidateDx + candidateDy * candidateDy < farthestDistance)
                grassSlot(farthest, entity.visual);
        }
        // Unused slots are parked far off the map with zero direction, so stale bodies from
        // earlier frames leave no bend.
        for (int i = count; i < TerrainModels.BODY_SLOTS; ++i) { grassBodies[i * 4] = -10000f; grassBodies[i * 4 + 1] = -10000f;
            grassBodies[i * 4 + 2] = grassBodies[i * 4 + 3] = 0f; }
        // Terrain models are drawn here, after the other terrain renderers and with the bend data
        // of this frame.
        terrainModels.draw(worldCamera, (float) presentationTime, grassBodies);
    }

    private int grassSlot(int slot, VisualState visual) {
        float directionX = 0f, directionY = 0f;
        // Heading is in degrees, with 0 along +y and 90 along +x: sin gives the x part and cos the
        // y part.
        float degrees = visual.heading();
        // A standing actor, or one whose heading is NaN, gets zero direction but still occupies
        // its slot.
        if (visual.moving(presentationTime) && !Float.isNaN(degrees)) {
            double radians = Math.toRadians(degrees);
            directionX = (float) Math.sin(radians); directionY = (float) Math.cos(radians);
        }
        // Stored positions are tile centres, which is why bendGrass compares candidates at x +
        // 0.5.
        grassBodies[slot * 4] = (float) visual.x(presentationTime) + 0.5f;
        grassBodies[slot * 4 + 1] = (float) visual.y(presentationTime) + 0.5f;
        grassBodies[slot * 4 + 2] = directionX; grassBodies[slot * 4 + 3] = directionY;
        // Returns the next slot index, so the caller can use it as the filled count.
        return slot + 1;
    }

    public void draw(SpriteBatch batch, OrthographicCamera camera, WorldModel world,
                     TileBounds bounds, boolean demo) {
        // Start time and the batch's render-call count are recorded to report this frame's cost at
        // the end.
        long startedNanos = System.nanoTime();
        int callsBeforeScene = batch.totalRenderCalls;
        worldCamera = camera;
        // Model drawing is bracketed by beginFrame here and endFrame after the batch ends.
        playerModels.beginFrame();
        effects = world.effects; effectBounds = bounds;
        visibleEffects = 0; animatedTiles = 0;
        // sync must come first, because install replaces the map that chunk updates and terrain
        // preparation read.
        sync(world, demo);
        chunks.update(map, bounds);
        // Refreshes cached chunk regions when the resident set has changed.
        prepareTerrain();
        drawnTiles = 0;
        // The sky begins and ends the batch itself with its own projection, so it runs before the
        // world projection is set.
        sky(batch, camera);
        // valoria's floating-island edges are drawn under the terrain.
        if ("valoria".equals(map.id)) islandEdges.draw(camera, map.width, map.height);

        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        // Walks resident chunks that overlap the view and draws flat tiles only for cells inside
        // the inclusive bounds.
        for (int cy = bounds.minY / 16; cy <= bounds.maxY / 16; ++cy)
            for (int cx = bounds.minX / 16; cx <= bounds.maxX / 16; ++cx) {
                // Chunks not yet cached are skipped, leaving their area empty this frame.
                TextureRegion[] chunk = terrainChunks.get((long) cx << 32 ^ (cy & 0xffffffffL));
                if (chunk == null) continue;
                for (int y = Math.max(bounds.minY, cy * 16);
                     y <= Math.min(bounds.maxY, cy * 16 + 15); ++y)
                    for (int x = Math.max(bounds.minX, cx * 16);
                         x <= Math.min(bounds.maxX, cx * 16 + 15); ++x) {
                        TextureRegion current = chunk[(y % 16) * 16 + (x % 16)];
                        // Flat tiles are skipped on maps with their own terrain renderer. On
                        // valoria, 'X' tiles are drawn only away from the map border, where the
                        // island edges take over.
                        if (!dungeon() && !swamp() && !snow()
                                && !"frostpeak_mountains".equals(map.id)
                                && current != null && (!"valoria".equals(map.id)
                                || map.tile(x, y) != 'X' || x != 0 && y != 0
                                && x != map.width - 1 && y != map.height - 1)) {
                            char groundTile = renderedTile(x, y);
                            // Tiles coated by the terrain field are counted as animated instead of
                            // being drawn as sprites.
                            if (!TerrainField.coats(biome, groundTile)) {
                                batch.draw(current, x, y, 1, 1); ++drawnTiles;
                            } else ++animatedTiles;
                        }
                    }
            }
        // The biome is passed empty on maps with their own terrain renderer.
        terrainModels.sync(dungeon() || swamp() || snow()
                || "frostpeak_mountains".equals(map.id) ? "" : biome, economy,
                chunks.keys(), terrainSample);
        // The batch must be ended before the terrain renderers, which draw outside it.
        batch.end();
        if ("frostpeak_mountains".equals(map.id)) mountainTerrain.draw(camera, chunks.keys());
        if (swamp()) swampTerrain.draw(camera, chunks.keys(), presentationTime);
        if (snow()) snowTerrain.draw(camera, chunks.keys(), presentationTime);
        // Up to eight lights come from props with sprite 12. Unused slots keep 1 as their third
        // value and 0 elsewhere; used slots get the tile centre, 11, and a value flickering in 2.2
        // ± 0.12 with a per-light phase.
        if (dungeon()) {
            float[] lights = new float[8 * 4];
            for (int i = 0; i < 8; ++i) lights[i * 4 + 2] = 1f;
            int lightCount = 0; JsonValue props = definition == null ? null : definition.get("props");
            for (JsonValue p = props == null ? null : props.child; p != null; p = p.next)
                if (p.getInt("sprite", 0) == 12 && lightCount < 8) {
                    lights[lightCount * 4] = p.getFloat("x") + 0.5f;
                    lights[lightCount * 4 + 1] = p.getFloat("y") + 0.5f;
                    lights[lightCount * 4 + 2] = 11f;
                    lights[lightCount * 4 + 3] = 2.2f + 0.12f
                            * (float) Math.sin(presentationTime * 7 + lightCount);
                    ++lightCount;
                }
            dungeonTerrain.lights(lights);
            dungeonTerrain.draw(camera, chunks.keys());
        }
        bendGrass(world, bounds);
        if ("frostpeak_mountains".equals(map.id))
            mountainWater.draw(camera, (float) presentationTime);
        // Second batch pass: tile overlays, ambient motion or snow tracks, housing floor, then
        // every sorted object.
        batch.begin(); batch.setColor(Color.WHITE);
        for (int y = bounds.minY; y <= bounds.maxY; ++y) for (int x = bounds.minX; x <= bounds.maxX; ++x) {
            // Maps with model terrain and mountain biomes get two dark strips under each rock tile
            // whose south neighbour is walkable; other maps get grass edges and shore lines.
            if (dungeon() || swamp() || snow() || "MOUNTAIN".equals(biome)) {
                if ("frostpeak_mountains".equals(map.id)) continue;
                if (tile(x, y) != 'X' || !isWalkable(x, y + 1)) continue;
                fill(batch, x, y + 1, 1, 0.2f, 12f / 255, 21f / 255, 36f / 255, 95f / 255);
                fill(batch, x, y + 1.2f, 1, 0.16666667f, 12f / 255, 21f / 255, 36f / 255, 38f / 255);
            } else {
                edges(batch, x, y); shore(batch, x, y);
            }
        }
        // Snow maps draw footprints instead of the grass and water animation.
        if (!snow()) ambient(batch, bounds); else drawTracks(batch, world, bounds);

        // House interiors draw their floor; while furniture is being placed, every occupied
        // footprint is tinted red.
        if (map.id.startsWith("haven_house_")) {
            housingFloor(batch);
            if (world.ui.placement.active())
                for (Map<String, String> item : world.ui.homeItems.values())
                    fill(batch, Integer.parseInt(item.get("x")), Integer.parseInt(item.get("y")),
                            Integer.parseInt(UiState.get(item, "width", "1")),
                            Integer.parseInt(UiState.get(item, "height", "1")),
                            0.80f, 0.17f, 0.13f, 0.22f);
        }
        // Bounds are inclusive tile indexes, so the query rectangle extends to max + 1 to cover
        // the last row and column.
        scenery.query(bounds.minX, bounds.minY, bounds.maxX + 1, bounds.maxY + 1, visible);
        // queriedObjects sums the entries each index visited, as a measure of query cost.
        queriedObjects = scenery.visitedEntries;
        actors.query(bounds.minX, bounds.minY, bounds.maxX + 1, bounds.maxY + 1, scratch);
        visible.addAll(scratch); queriedObjects += actors.visitedEntries;
        loot.query(bounds.minX, bounds.minY, bounds.maxX + 1, bounds.maxY + 1, scratch);
        visible.addAll(scratch); queriedObjects += loot.visitedEntries;
        homeObjects.query(bounds.minX, bounds.minY, bounds.maxX + 1, bounds.maxY + 1, scratch);
        visible.addAll(scratch); queriedObjects += homeObjects.visitedEntries;
        // Runs after the index queries so it can tell which actors are already in the list.
        placeActors(world, bounds);
        // Actor positions are recomputed every frame from interpolation, and their hp is copied
        // for the health bars in labels.
        for (ObjectView object : visible) if (object.entity != null) {
            body(object.entity, presentationTime);
            object.x = bodyX + 0.5f - object.w / 2f; object.y = bodyY + 0.5f - object.h / 2f;
            object.depth = bodyY; object.hp = object.entity.hp; object.maxHp = object.entity.maxHp;
        }
        // Draw the local player through the same renderer as every server player.
        local.w = 3; local.h = 4;
        local.x = (float) world.localVisual().x(presentationTime) + 0.5f - local.w / 2f; local.y = (float) world.localVisual().y(presentationTime) + 0.5f - local.h / 2f;
        // Local health comes from UI strings; stat() turns a non-numeric value into 0.
        local.depth = (float) world.localVisual().y(presentationTime); local.hp = stat(world.ui.hp); local.maxHp = stat(world.ui.maxHp);
        // An empty local name shows as "You".
        local.name = world.localName().length() == 0 ? "You" : world.localName();
        visible.add(local);
        // Each house's roof opens when DrawOrder.roofOpen says the player is at it; haven_island
        // houses never open. An open house sorts at its top edge, a closed one at its bottom row y
        // + 6.
        for (ObjectView object : visible) if (object.style >= 0) {
            object.open = !"haven_island".equals(map.id)
                    && DrawOrder.roofOpen(object.x, object.y, world.x(), world.y());
            object.depth = object.open ? object.y : object.y + 6;
        }
        // The cat ball is drawn before sorting, so it lands under every sorted object, and only
        // when it is near the view.
        if (world.catPlay.onGround()) {
            float ballX = ballDragging ? draggedBallX
                    : (float) world.catPlay.x(presentationTime);
            float ballY = ballDragging ? draggedBallY
                    : (float) world.catPlay.y(presentationTime);
            if (ballX >= bounds.minX - 1 && ballX <= bounds.maxX + 2
                    && ballY >= bounds.minY - 1 && ballY <= bounds.maxY + 2) {
                sprite(batch, "shadow", ballX - 0.16f, ballY - 0.05f, 0.32f, 0.11f);
                catBall.draw(batch, ballX, ballY,
                        (float) world.catPlay.height(presentationTime), false);
            }
        }
        // Sorts with ObjectView.compareTo, back to front.
        Collections.sort(visible);
        visibleObjects = visible.size();
        for (ObjectView object : visible) {
            // Local player, entities, realm scenery, resource nodes and obelisks are all drawn by
            // actor().
            if (object == local || object.entity != null
                    || "realmScenery".equals(object.kind)
                    || "resource".equals(object.kind)
                    || "obelisk".equals(object.kind)) {
                actor(batch, object, world);
                continue;
            }
            if ("homeItem".equals(object.kind)) { furniture(batch, object); continue; }
            // The siege wagon is built from flat rectangles: shadow, bed, rim, cargo, three rails,
            // two wheels and a pole.
            if ("wagon".equals(object.kind)) {
                fill(batch, object.x - .15f, object.y + .15f, 2.3f, 1.3f, .09f, .07f, .04f, .5f);
                fill(batch, object.x, object.y + .15f, 2f, .95f, .62f, .36f, .12f, 1f);
                fill(batch, object.x + .12f, object.y + .05f, 1.76f, .23f, .86f, .64f, .26f, 1f);
                fill(batch, object.x + .25f, object.y + .3f, 1.5f, .65f, .12f, .28f, .4f, 1f);
                for (int rail = 0; rail < 3; ++rail) fill(batch, object.x + .25f + rail * .7f,
                        object.y + .25f, .08f, .8f, .83f, .63f, .28f, 1f);
                fill(batch, object.x + .05f, object.y + 1.05f, .4f, .4f, .13f, .09f, .04f, 1f);
                fill(batch, object.x + 1.55f, object.y + 1.05f, .4f, .4f, .13f, .09f, .04f, 1f);
                fill(batch, object.x + .9f, object.y + 1.1f, .2f, .7f, .5f, .3f, .13f, 1f);
                continue;
            }
            if ("portal".equals(object.kind)) { portal(batch, object); continue; }
            // Houses are views with style >= 0.
            if (object.style >= 0) { house(batch, object); continue; }
            // Every model-drawn kind below follows one pattern: end the batch, draw the model
            // anchored at the bottom centre of the box, then begin the batch again in white.
            if ("secret".equals(object.kind)) {
                batch.end();
                // Secrets use snow scenery style 9 for two ids and style 8 for the rest, drawn 1.6
                // times taller than their box.
                playerModels.drawSnowScenery(worldCamera, object.id,
                        object.id.equals("secret_frost_gate")
                        || object.id.equals("secret_marsh_stone") ? 9 : 8,
                        object.x + object.w / 2f, object.y + object.h,
                        object.w, object.h * 1.6f);
                batch.begin(); batch.setColor(Color.WHITE); continue;
            }
            if ("snowScenery".equals(object.kind)) {
                batch.end();
                // The style number is parsed from the region suffix after the kind prefix ("snow/"
                // is 5 characters, "ember/" and "swamp/" are 6, "trollScenery/" is 13). A region
                // without that prefix would throw.
                playerModels.drawSnowScenery(worldCamera, object.id,
                        Integer.parseInt(object.region.substring(5)),
                        object.x + object.w / 2f, object.y + object.h, object.w, object.h);
                batch.begin(); batch.setColor(Color.WHITE); continue;
            }
            if ("emberScenery".equals(object.kind)) {
                batch.end();
                playerModels.drawEmberScenery(worldCamera, object.id,
                        Integer.parseInt(object.region.substring(6)),
                        object.x + object.w / 2f, object.y + object.h,
                        object.w, object.h);
                batch.begin(); batch.setColor(Color.WHITE); continue;
            }
            if ("swampScenery".equals(object.kind)) {
                batch.end();
                playerModels.drawSwampScenery(worldCamera, object.id,
                        Integer.parseInt(object.region.substring(6)),
                        object.x + object.w / 2f, object.y + object.h, object.w, object.h);
                batch.begin(); batch.setColor(Color.WHITE); continue;
            }
            if ("trollScenery".equals(object.kind)) {
                batch.end();
                playerModels.drawTrollScenery(worldCamera, object.id,
                        Integer.parseInt(object.region.substring(13)),
                        object.x + object.w / 2f, object.y + object.h, object.w, object.h);
                batch.begin(); batch.setColor(Color.WHITE); continue;
            }
            // Peaks become models only on frostpeak_mountains; peaks on other mountain maps stay
            // flat sprites.
            if ("frostpeak_mountains".equals(map.id) && "peak".equals(object.kind)) {
                batch.end();
                playerModels.drawMountain(worldCamera, object.id,
                        Integer.parseInt(object.region.substring(5)),
                        object.x + object.w / 2f, object.y + object.h,
                        object.w, object.h);
                batch.begin(); batch.setColor(Color.WHITE); continue;
            }
            // Snow maps swap town props and depots for snow scenery models. Fountain is style 4,
            // tree 0, cottage 2, chest 8; props map "town/2", "town/3" and "town/4" to 6, 7 and 5,
            // and any other prop to 8.
            if (snow() && ("fountain".equals(object.kind) || "tree".equals(object.kind)
                    || "prop".equals(object.kind) || "depot".equals(object.kind))) {
                int style = "fountain".equals(object.kind) ? 4
                        : "tree".equals(object.kind) ? 0
                        : "depot".equals(object.kind)
                        ? object.region.endsWith("cottage") ? 2 : 8
                        : object.region.equals("town/2") ? 6
                        : object.region.equals("town/3") ? 7
                        : object.region.equals("town/4") ? 5 : 8;
                batch.end();
                // Model height is 2.8 for fountains, 2.5 times the box for style 6, twice the box
                // for styles 5 and 8, and the box height otherwise.
                float dh = style == 4 ? 2.8f : style == 6 ? object.h * 2.5f
                        : style == 5 || style == 8 ? object.h * 2f : object.h;
                playerModels.drawSnowScenery(worldCamera, object.id, style,
                        object.x + object.w / 2f, object.y + object.h, object.w, dh);
                batch.begin(); batch.setColor(Color.WHITE);
            } else {
                // Flat sprites that remain on snow maps get a cold blue tint.
                if (snow()) batch.setColor(0.83f, 0.9f, 1f, 1f);
                sprite(batch, object.region, object.x, object.y, object.w, object.h);
                batch.setColor(Color.WHITE);
            }
            // Fountain water and tree apples are drawn on top of their own sprite, so they share
            // its place in the depth order.
            if ("fountain".equals(object.kind)) { fountain(batch, object); continue; }
            if ("tree".equals(object.kind)) apples(batch, object);
        }
        // Placement ghost, effects and snowfall come after all objects, inside the same batch
        // pass.
        placementGhost(batch, camera, world);
        combatEffects(batch);
        // Snow falls on every snow map except frostvault.
        if (snow() && !"frostvault".equals(map.id)) snowfall(batch, camera);
        batch.end();
        playerModels.endFrame();
        // Model statistics sum the active terrain renderer, playerModels and terrainModels;
        // frostpeak_mountains also adds mountain terrain, water triangles and one fixed extra
        // call.
        modelDrawCalls = (snow() ? snowTerrain.drawCalls : 0)
                + (swamp() ? swampTerrain.drawCalls : 0)
                + (dungeon() ? dungeonTerrain.drawCalls : 0)
                + playerModels.drawCalls + ("frostpeak_mountains".equals(map.id)
                ? mountainTerrain.drawCalls + terrainModels.drawCalls + 1
                : terrainModels.drawCalls);
        modelTriangles = (snow() ? snowTerrain.triangles : 0)
                + (swamp() ? swampTerrain.triangles : 0)
                + (dungeon() ? dungeonTerrain.triangles : 0)
                + playerModels.triangles + ("frostpeak_mountains".equals(map.id)
                ? mountainTerrain.triangles + terrainModels.triangles
                + mountainWater.triangles : terrainModels.triangles);
        // Sprite draw calls are the batch flushes during this draw, added to the model calls.
        drawCalls = batch.totalRenderCalls - callsBeforeScene + modelDrawCalls;
        sceneNanos += System.nanoTime() - startedNanos;
        ++sceneFrames;
    }

    /**
     * Fixed display names for known targets; any other target just has its underscores replaced,
     * so "storm_harbor" becomes "storm harbor".
     */
    private static String portalName(String target) {
        if ("sunken_marsh".equals(target)) return "Zatopione Mokradła";
        if ("orc_dungeon_1".equals(target)) return "Podziemia Orków −1";
        if ("orc_dungeon_2".equals(target)) return "Podziemia Orków −2";
        if ("amberfang_island".equals(target)) return "Wyspa Bursztynowego Kła";
        if ("frostpeak_mountains".equals(target)) return "Góry Pradawnych";
        if ("greenfields".equals(target)) return "Zielone Pola";
        if ("rat_cave".equals(target)) return "Jaskinia Szczurów";
        if ("valoria".equals(target)) return "Valoria";
        return target.replace('_', ' ');
    }

    private void portal(SpriteBatch batch, ObjectView portal) {
        // The pulse runs between 0.6 and 1.0 with a period of about 2.1 seconds.
        float pulse = 0.8f + 0.2f * (float) Math.sin(presentationTime * 3.0);
        // 48 glow points on an ellipse with radii 0.53 by 0.95 around the box centre, each a
        // translucent square under a small bright core.
        for (int i = 0; i < 48; ++i) {
            double angle = i * Math.PI * 2 / 48;
            float px = portal.x + portal.w * 0.5f + (float) Math.cos(angle) * 0.53f;
            float py = portal.y + portal.h * 0.5f + (float) Math.sin(angle) * 0.95f;
            fill(batch, px - 0.11f, py - 0.11f, 0.22f, 0.22f, 1f, 0.75f, 0.04f, 0.65f * pulse);
            fill(batch, px - 0.045f, py - 0.045f, 0.09f, 0.09f, 1f, 0.96f, 0.4f, 1f);
        }
        // A gold bar along the bottom edge of the portal box.
        fill(batch, portal.x + 0.24f, portal.y + portal.h - 0.12f, 1.02f, 0.12f, 1f, 0.8f, 0.08f, 0.7f);
        batch.setColor(Color.WHITE);
    }

    /**
     * Caches the tile regions of every resident chunk; rebuilt only when the set of
     * resident chunks changes.
     */
    private void prepareTerrain() {
        // Nothing changes while the chunk cache revision matches the one last built.
        if (terrainRevision == chunks.revision()) return;
        Set<Long> resident = chunks.keys();
        // Chunks that are no longer resident are dropped from the region cache.
        Iterator<Long> old = terrainChunks.keySet().iterator();
        while (old.hasNext()) if (!resident.contains(old.next())) old.remove();
        for (Long key : resident) if (!terrainChunks.containsKey(key)) {
            // Decodes the key back into chunk coordinates: the high 32 bits are cx and the low 32
            // bits are cy.
            int cx = (int) (key >> 32), cy = (int) (long) key;
            TextureRegion[] chunk = new TextureRegion[16 * 16];
            for (int yy = 0; yy < 16; ++yy) for (int xx = 0; xx < 16; ++xx) {
                int x = cx * 16 + xx, y = cy * 16 + yy;
                // Cells past the map's right or bottom edge stay null, and draw skips null cells.
                if (x >= map.width || y >= map.height) continue;
                int index = y * map.width + x;
                // Overrides win over the cached chunk tile, matching renderedTile.
                chunk[yy * 16 + xx] = region(ground((char) groundOverrides.get(index,
                        chunks.tile(x, y)), x, y));
            }
            terrainChunks.put(key, chunk);
        }
        // Recorded only after all missing chunks are built.
        terrainRevision = chunks.revision();
    }

    /**
     * Lights get a glow from the flake texture one tile wider on each side, with alpha pulsing
     * between 0.15 and 0.21. The storm lamp glow uses less red.
     */
    private void furniture(SpriteBatch batch, ObjectView object) {
        if (object.region.equals("item/home_lantern") || object.region.equals("item/home_storm_lamp")
                || object.region.equals("item/home_runic_hearth")) {
            batch.setColor(object.region.contains("storm") ? .20f : 1f, .65f, .30f,
                    .18f + .03f * (float) Math.sin(presentationTime * 5));
            batch.draw(snowParticle, object.x - 1, object.y - 1, object.w + 2, object.h + 2);
            batch.setColor(Color.WHITE);
        }
        // An odd quarter turn swaps width and height before rotating about the centre. A 2×1
        // footprint at rotation 1 is drawn 1×2 at (x + 0.5, y - 0.5) and turned 90°, so it covers
        // the original 2×1 area again.
        float drawWidth = object.rotation % 2 == 0 ? object.w : object.h;
        float drawHeight = object.rotation % 2 == 0 ? object.h : object.w;
        batch.draw(region(object.region), object.x + (object.w - drawWidth) / 2f,
                object.y + (object.h - drawHeight) / 2f, drawWidth / 2f, drawHeight / 2f,
                drawWidth, drawHeight, 1, 1, object.rotation * 90);
    }

    /* Visual-only hook that fixes the placement preview position. */
    void previewPlacement(int x, int y) { previewGhostX = x; previewGhostY = y; }

    private void placementGhost(SpriteBatch batch, OrthographicCamera camera, WorldModel world) {
        HousingPlacement placement = world.ui.placement;
        // The ghost appears only while placement is active and on the house map named "haven_" +
        // house.
        if (!placement.active() || !("haven_" + placement.house).equals(map.id)) return;
        // Turns the mouse position into world coordinates and floors it to a tile.
        Vector3 cursor = camera.unproject(new Vector3(
                Gdx.input.getX(), Gdx.input.getY(), 0));
        int x = (int) Math.floor(cursor.x), y = (int) Math.floor(cursor.y);
        // With the homestead preview property set and a preview position recorded, that position
        // replaces the cursor tile.
        if (Boolean.getBoolean("elnevex.homesteadPreview") && previewGhostX >= 0) {
            x = previewGhostX; y = previewGhostY;
        }
        boolean valid = placement.valid(world.ui.homeItems, x, y, world.x(), world.y());
        // The footprint is tinted green when the placement is valid and red when it is not.
        fill(batch, x, y, placement.width(), placement.height(),
                valid ? .15f : .90f, valid ? .85f : .12f, .25f, .45f);
        String region = "item/" + itemId(placement.definition);
        // With no region the ghost stays a plain coloured footprint.
        if (!regions.containsKey(region)) return;
        batch.setColor(1f, 1f, 1f, .60f);
        float drawWidth = placement.width() - .2f;
        float drawHeight = placement.height() - .2f;
        // Same quarter-turn swap as furniture(), inset by 0.1 on each side and drawn at 60% alpha.
        float rotatedWidth = placement.rotation % 2 == 0 ? drawWidth : drawHeight;
        float rotatedHeight = placement.rotation % 2 == 0 ? drawHeight : drawWidth;
        batch.draw(region(region), x + .1f + (drawWidth - rotatedWidth) / 2f,
                y + .1f + (drawHeight - rotatedHeight) / 2f, rotatedWidth / 2f, rotatedHeight / 2f,
                rotatedWidth, rotatedHeight, 1f, 1f, placement.rotation * 90);
        batch.setColor(Color.WHITE);
    }

    private void housingFloor(SpriteBatch batch) {
        // Fixed 14×12 floor base starting at tile (1, 1).
        fill(batch, 1, 1, 14, 12, .25f, .14f, .08f, 1f);
        for (int row = 1; row < 13; ++row) for (int column = 0; column < 5; ++column) {
            // Staggered planks three tiles long: odd rows shift left by 1.5, and each plank is
            // clipped to x between 1 and 15.
            float x = 1 + column * 3 - (row % 2) * 1.5f;
            float left = Math.max(1, x), right = Math.min(15, x + 3);
            // Planks get a thin gap on each side and a slightly lighter shade from row to row,
            // repeating every three rows.
            if (right > left) fill(batch, left + .025f, row + .025f, right - left - .05f,
                    .95f, .35f + (row % 3) * .015f, .22f, .12f, 1f);
        }
        // A dark 2×1 mat near the bottom edge.
        fill(batch, 6.5f, 11.5f, 2, 1, .15f, .10f, .07f, 1f);
    }

    private void ambient(SpriteBatch batch, TileBounds bounds) {
        // Caves and swamps get no ambient motion.
        if ("CAVE".equals(biome) || swamp()) return;
        for (int y = bounds.minY; y <= bounds.maxY; ++y)
            for (int x = bounds.minX; x <= bounds.maxX; ++x) {
                // Economy mode animates only tiles with even x + y, a checkerboard half.
                if (economy && (((x + y) & 1) != 0)) continue;
                char terrain = renderedTile(x, y);
                int h = hash(x, y);
                // Each tile's phase is offset by mod(hash, 31), so neighbouring tiles do not move
                // in step.
                float wave = (float) (presentationTime * 2 + mod(h, 31));
                // Water tiles get two drifting ripple lines unless the terrain field already coats
                // water.
                if (terrain == 'W') {
                    if (TerrainField.coats(biome, 'W')) continue;
                    float offset = (float) Math.sin(wave);
                    fill(batch, x + 0.15f + 0.04f * offset, y + 0.30f, 0.38f, 0.025f,
                            0.65f, 0.86f, 1f, 0.25f + 0.10f * offset);
                    fill(batch, x + 0.50f - 0.04f * offset, y + 0.70f, 0.30f, 0.025f,
                            0.65f, 0.86f, 1f, 0.18f);
                    ++animatedTiles;
                } else if (terrain == 'G' && !TerrainField.coats(biome, 'G') && mod(h, 9) == 0) {
                    float sway = 0.035f * (float) Math.sin(wave);
                    fill(batch, x + 0.30f + sway, y + 0.65f, 0.025f, 0.14f,
                            0.31f, 0.50f, 0.20f, 0.55f);
                    fill(batch, x + 0.40f + sway, y + 0.70f, 0.025f, 0.09f,
                            0.40f, 0.60f, 0.25f, 0.60f);
                    ++animatedTiles;
                }
            }
    }

    /** Snow accumulates on walkable ground outside houses. */
    private boolean snowExposed(float x, float y) {
        // Casting truncates the position to its tile before the walkable test.
        int tileX = (int) x, tileY = (int) y;
        if (!isWalkable(tileX, tileY)) return false;
        // Each house covers the 7×7 area from its JSON x, y; a position inside any house is not
        // exposed.
        JsonValue houses = definition == null ? null : definition.get("houses");
        for (JsonValue house = houses == null ? null : houses.child; house != null; house = house.next)
            if (x >= house.getInt("x") && x < house.getInt("x") + 7
                    && y >= house.getInt("y") && y < house.getInt("y") + 7) return false;
        return true;
    }

    /** Records footprints of players and cats in exposed snow and draws the fading prints. */
    private void drawTracks(SpriteBatch batch, WorldModel world, TileBounds bounds) {
        // The local player is tracked under the key "local", other players and cats under their
        // entity id.
        float x = (float) world.localVisual().x(presentationTime) + 0.5f;
        float y = (float) world.localVisual().y(presentationTime) + 0.5f;
        // Leaving exposed snow forgets the actor, so no print joins the last outdoor position to
        // the next one.
        if (snowExposed(x, y)) snowTracks.update("local", x, y, presentationTime, false);
        else snowTracks.forget("local");
        for (WorldModel.Entity entity : world.entities()) {
            if (!"player".equals(entity.kind) && !isCat(entity)) continue;
            x = (float) entity.visual.x(presentationTime) + 0.5f;
            y = (float) entity.visual.y(presentationTime) + 0.5f;
            if (snowExposed(x, y)) snowTracks.update(entity.id, x, y, presentationTime, isCat(entity));
            else snowTracks.forget(entity.id);
        }
        // Old prints are expired before drawing.
        snowTracks.expire(presentationTime);
        TextureRegion white = region("white");
        // Prints outside the view plus one tile are skipped.
        for (SnowTracks.Print print : snowTracks.all()) {
            if (print.x < bounds.minX || print.x > bounds.maxX + 1
                    || print.y < bounds.minY || print.y > bounds.maxY + 1) continue;
            // Alpha fades linearly over 45 seconds from 0.48; a print 15 seconds old has (1 -
            // 15/45) * 0.48 = 0.32.
            float alpha = (float) (1 - (presentationTime - print.time) / 45.0)
                    * 0.48f;
            // Paw prints are smaller than boot prints.
            float halfWidth = print.paw ? .075f : .12f;
            float halfLength = print.paw ? .09f : .23f;
            // A rotated dark outer print, then a lighter unrotated core about half its size.
            batch.setColor(.28f, .41f, .52f, alpha);
            batch.draw(white, print.x - halfWidth / 2, print.y - halfLength / 2,
                    halfWidth / 2, halfLength / 2, halfWidth, halfLength, 1, 1, print.angle);
            batch.setColor(.64f, .75f, .83f, alpha);
            batch.draw(white, print.x - halfWidth * .27f, print.y - halfLength * .27f,
                    halfWidth * .54f, halfLength * .54f);
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * Falling flakes spread over the visible world area; each flake's start position
     * comes from a fixed hash and wraps around the view.
     */
    private void snowfall(SpriteBatch batch, OrthographicCamera camera) {
        // The visible world rectangle is the viewport scaled by zoom, starting from its top-left
        // corner.
        float vw = camera.viewportWidth * camera.zoom, vh = camera.viewportHeight * camera.zoom;
        float left = camera.position.x - vw / 2, top = camera.position.y - vh / 2;
        float t = (float) presentationTime;
        // 230 flakes normally, 100 in economy mode.
        int n = economy ? 100 : 230;
        for (int i = 0; i < n; ++i) {
            int h = skyHash(i, 1210);
            // Speed takes eight steps from 0.7 to 1.89 tiles per second, taken from the low three
            // hash bits.
            float speed = 0.7f + (h & 7) * 0.17f;       // world tiles per sec
            // Size takes eight steps from 0.07 to 0.182 tiles.
            float base = 0.07f + ((h >>> 4) & 7) * 0.016f;
            // Horizontal drift plus a sine sway; (a % vw + vw) % vw keeps the result in [0, vw)
            // even when a is negative.
            float u = (((h & 0xffff) * 0.0037f + t * 0.18f + (float) Math.sin(t * 0.6f + i) * 0.18f)
                    % vw + vw) % vw;
            // Vertical position grows with time at the flake's speed and wraps over the view
            // height.
            float v = ((((h >>> 8) & 0xffff) * 0.0071f + t * speed) % vh + vh) % vh;
            // Three alpha levels by index: 0.48, 0.65 and 0.82, with slightly taller flakes to
            // match.
            batch.setColor(0.94f, 0.98f, 1f, 0.48f + (i % 3) * 0.17f);
            batch.draw(snowParticle, left + u, top + v, base, base * (1f + (i % 3) * 0.12f));
        }
        batch.setColor(Color.WHITE);
    }

    private void readOrchard(WorldModel world) {
        String text = world.snapshot(GamePacketType.DYNAMIC_EVENT_UPDATE);
        // Accepts only texts that start with "orchard\n" and differ by equals from the last one
        // applied, and only after a map is installed.
        if (text == null || !text.startsWith("orchard\n") || text.equals(orchardSnapshot) || map == null) return;
        // The snapshot is recorded and apples are cleared before the map check, so an orchard
        // update for another map removes every apple here.
        orchardSnapshot = text; apples.clear();
        String[] lines = text.split("\n");
        if (lines.length < 2 || !lines[1].equals(map.id)) return;
        // Each line is "x,y,count". Lines with another field count, or with numbers that fail to
        // parse, are ignored one by one.
        for (int i = 2; i < lines.length; ++i) { String[] p = lines[i].split(","); if (p.length == 3) try { apples.put(((long) Integer.parseInt(p[0]) << 32) | Integer.parseInt(p[1]), Integer.parseInt(p[2])); } catch (RuntimeException ignored) {} }
    }
    private void apples(SpriteBatch batch, ObjectView tree) {
        // Key built from the tree's foot tile, matching readOrchard's layout.
        Integer count = apples.get(((long) tree.footX << 32) | tree.footY);
        // No entry or a count of 0 or less draws nothing.
        if (count == null || count <= 0) return;
        // Fixed apple spots in tree-relative fractions; each 1.15-tile sprite is shifted left and
        // up by 130/256 and 122/256 of its size.
        float[] px = {.38f, .62f, .5f}, py = {.20f, .28f, .4f}; float s = 1.15f, ox = s * 130 / 256, oy = s * 122 / 256;
        batch.setColor(Color.WHITE);
        // At most three apples are drawn, whatever the count.
        for (int i = 0; i < count && i < 3; ++i) {
            float x = tree.x + tree.w * px[i] + .13f, y = tree.y + tree.h * py[i] + .13f;
            sprite(batch, "item/apple", x - ox, y - oy, s, s);
        }
    }
    private void fountain(SpriteBatch batch, ObjectView o) {
        float cx = o.x + o.w * .5f, base = o.y + o.h * .61f;
        // 12 droplets, or 6 in economy mode, each with its own phase spread evenly over one cycle.
        for (int i = 0; i < (economy ? 6 : 12); ++i) {
            // p runs from 0 to 1 in a cycle of about 1.1 seconds.
            float p = (float) ((presentationTime * .9 + i / (economy ? 6. : 12)) % 1);
            // Even droplets arc left and odd ones arc right.
            float side = (i & 1) == 0 ? -1f : 1f;
            // Each arc rises by sin(p * π) times 0.28 of the height, peaking at p = 0.5, while the
            // droplet fades to 0.
            float x = cx + side * p * o.w * .21f, y = base - o.h * .28f * (float) Math.sin(p * Math.PI);
            fill(batch, x, y, .035f, .06f, .65f, .87f, 1f, (1 - p) * .75f);
        }
        // A ring widens from 0.08 to 0.28 of the width and fades, repeating about every 1.4
        // seconds.
        float r = (float) (presentationTime * .7 % 1), w = o.w * (.08f + r * .2f);
        fill(batch, cx - w / 2, base + .04f, w, .025f, .7f, .9f, 1f, (1 - r) * .45f);
    }

    /** Live effects inside the view; area effects under a closed roof stay hidden. */
    private boolean effectVisible(WorldEffects.Effect effect) {
        // Dead effects are never visible.
        if (!effect.alive(presentationTime)) return false;
        float x = effect.x, y = effect.y;
        // Projectiles are tested at their current point along the flight path, not at their
        // origin.
        if (effect.kind == WorldEffects.ARROW || effect.kind == WorldEffects.BOLT) {
            float progress = effect.progress(presentationTime);
            x = effect.x + (effect.toX - effect.x) * progress;
            y = effect.y + (effect.toY - effect.y) * progress;
        }
        // View test with a one-tile margin and two tiles above, the room numbers rise into in
        // labels.
        if (x + 1 < effectBounds.minX || x - 1 > effectBounds.maxX + 1
                || y + 1 < effectBounds.minY || y - 2 > effectBounds.maxY + 1) return false;
        if (effect.kind == WorldEffects.ARROW || effect.kind == WorldEffects.BOLT) return true; // projectiles are never covered
        // The cover test uses the effect's tile centre; pick skips open objects, so only a closed
        // house (style >= 0) can hide the effect.
        ObjectView cover = pick(effect.x + 0.5f, effect.y + 0.5f);
        return cover == null || cover.style < 0 || cover.open;
    }

    /**
     * Draws map-specific overlays first, then slam areas, then per-effect particles and
     * projectiles, all inside the open batch.
     */
    private void combatEffects(SpriteBatch batch) {
        // Storm streaks sit on a 6×5 tile grid, sliding along x by 1.8 tiles per second and
        // bobbing along y.
        if (showEffects && storm()) {
            // Drifting storm streaks on a coarse grid, plus a periodic flash.
            for (int gy = effectBounds.minY / 5; gy <= effectBounds.maxY / 5; ++gy)
                for (int gx = effectBounds.minX / 6; gx <= effectBounds.maxX / 6; ++gx) {
                    float x = gx * 6 + (float) ((presentationTime * 1.8) % 6);
                    float y = gy * 5 + (float) Math.sin(presentationTime + gx) * .6f;
                    fill(batch, x, y, .65f, .022f, .5f, .8f, 1f, .32f);
                }
            // presentationTime % 13 < 0.12 gives a 0.12-second flash every 13 seconds over the
            // whole view.
            if ((presentationTime % 13) < .12)
                fill(batch, effectBounds.minX, effectBounds.minY,
                        effectBounds.maxX - effectBounds.minX + 1, effectBounds.maxY - effectBounds.minY + 1,
                        .65f, .80f, 1f, .16f);
        }
        // great_forge gets three fixed glowing columns at x 49, 56 and 63.
        if ("great_forge".equals(map.id))
            for (int x = 49; x <= 63; x += 7) {
                fill(batch, x, 14, .14f, 10, 1f, .36f, .06f, .6f);
                fill(batch, x - 1.1f, 22, 2.2f, .13f, 1f, .54f, .1f, .7f);
            }
        // skyforge_trial gets two pulsing rune frames at x 11 and 21, each a square outline with a
        // cross inside.
        if ("skyforge_trial".equals(map.id))
            for (int x : new int[]{11, 21}) {
                float p = .65f + .25f * (float) Math.sin(presentationTime * 3);
                fill(batch, x - .15f, 6.85f, 1.30f, .12f, .15f, .85f, 1f, p);
                fill(batch, x - .15f, 8.03f, 1.30f, .12f, .15f, .85f, 1f, p);
                fill(batch, x - .15f, 6.85f, .12f, 1.30f, .15f, .85f, 1f, p);
                fill(batch, x + 1.03f, 6.85f, .12f, 1.30f, .15f, .85f, 1f, p);
                fill(batch, x + .42f, 7, .16f, 1, .25f, .9f, 1f, p);
                fill(batch, x, 7.42f, 1, .16f, .25f, .9f, 1f, p);
            }
        // Swamp mist is one soft ellipse per 11×9 tile cell, wandering slowly around the cell
        // centre.
        if (showEffects && swamp())
            for (int gy = effectBounds.minY / 9; gy <= effectBounds.maxY / 9; ++gy)
                for (int gx = effectBounds.minX / 11; gx <= effectBounds.maxX / 11; ++gx) {
                    float cx = gx * 11 + 5 + (float) Math.sin(presentationTime * .08 + gx * 2 + gy) * 2;
                    float cy = gy * 9 + 4 + (float) Math.cos(presentationTime * .06 + gx + gy) * .6f;
                    for (int band = 0; band < 12; ++band) {
                        // Twelve bands with q from -0.92 to 0.92; the half-width 5 * sqrt(1 - q²)
                        // traces an ellipse, and alpha fades towards both ends.
                        float q = (band - 5.5f) / 6f;
                        float half = 5f * (float) Math.sqrt(Math.max(0f, 1f - q * q));
                        fill(batch, cx - half, cy + q * 1.2f, half * 2f, .2f,
                                .68f, .78f, .72f, .012f * (1f - Math.abs(q)));
                    }
                }
        // Slam areas are drawn here even when showEffects is false.
        for (int i = 0; i < WorldEffects.CAPACITY; ++i) {
            WorldEffects.Effect e = effects.get(i);
            // Warning alpha pulses between 0.05 and 0.31; impact alpha fades from 0.5 to 0.
            if ((e.kind == WorldEffects.SLAM_WARNING || e.kind == WorldEffects.SLAM_IMPACT) && e.alive(presentationTime)) {
                // Colour is the skill colour when skillR >= 0, otherwise green for toxic slams and
                // red for the rest.
                float a = e.kind == WorldEffects.SLAM_WARNING ? 0.18f + 0.13f * (float) Math.sin(presentationTime * 12)
                        : 0.5f * (1 - e.progress(presentationTime));
                // Only walkable tiles in the square of the given radius are tinted.
                for (int y = -(int) e.radius; y <= e.radius; ++y)
                    for (int x = -(int) e.radius; x <= e.radius; ++x)
                        if (isWalkable((int) e.x + x, (int) e.y + y))
                            fill(batch, e.x + x, e.y + y, 1, 1,
                                    e.skillR >= 0 ? e.skillR : e.toxic ? 0.18f : 1f,
                                    e.skillR >= 0 ? e.skillG : e.toxic ? 0.9f : 0.12f,
                                    e.skillR >= 0 ? e.skillB : e.toxic ? 0.2f : 0.025f, a);
                // The outline is a square of side 2 * radius + 1 tiles around the centre, 0.08
                // thick.
                float x0 = e.x - e.radius, y0 = e.y - e.radius, s = e.radius * 2 + 1;
                fill(batch, x0, y0, s, .08f, e.skillR >= 0 ? e.skillR : e.toxic ? 0.2f : 1f,
                        e.skillR >= 0 ? e.skillG : e.toxic ? 1f : .25f, e.skillR >= 0 ? e.skillB : .03f, .9f);
                fill(batch, x0, y0 + s - .08f, s, .08f, e.skillR >= 0 ? e.skillR : e.toxic ? 0.2f : 1f,
                        e.skillR >= 0 ? e.skillG : e.toxic ? 1f : .25f, e.skillR >= 0 ? e.skillB : .03f, .9f);
                fill(batch, x0, y0, .08f, s, e.skillR >= 0 ? e.skillR : e.toxic ? 0.2f : 1f,
                        e.skillR >= 0 ? e.skillG : e.toxic ? 1f : .25f, e.skillR >= 0 ? e.skillB : .03f, .9f);
                fill(batch, x0 + s - .08f, y0, .08f, s, e.skillR >= 0 ? e.skillR : e.toxic ? 0.2f : 1f,
                        e.skillR >= 0 ? e.skillG : e.toxic ? 1f : .25f, e.skillR >= 0 ? e.skillB : .03f, .9f);
            }
        }
        for (int i = 0; i < WorldEffects.CAPACITY; ++i) {
            WorldEffects.Effect effect = effects.get(i);
            // Hidden effects, or any effect while showEffects is off, are neither drawn nor
            // counted.
            if (!showEffects || !effectVisible(effect)) continue;
            ++visibleEffects;
            // Slams are counted as visible but were already drawn above.
            if (effect.kind == WorldEffects.SLAM_WARNING || effect.kind == WorldEffects.SLAM_IMPACT) continue;
            if (effect.kind == WorldEffects.ARROW || effect.kind == WorldEffects.BOLT) {
                projectile(batch, effect);
                continue;
            }
            float progress = effect.progress(presentationTime);
            float fade = 1 - progress;
            // Six particles 60° apart, or three 120° apart in economy mode, spread from 0.08 to
            // 0.73 tiles, rise 0.25 and fade.
            for (int p = 0; p < (economy ? 3 : 6); ++p) {
                double angle = p * Math.PI / (economy ? 1.5 : 3);
                float radius = 0.08f + progress * 0.65f;
                float x = effect.x + 0.5f + (float) Math.cos(angle) * radius;
                float y = effect.y + 0.3f + (float) Math.sin(angle) * radius - progress * 0.25f;
                // Heal particles are green and every other kind is orange.
                fill(batch, x, y, 0.055f, 0.055f,
                        effect.kind == WorldEffects.HEAL ? 0.3f : 1f, effect.kind == WorldEffects.HEAL ? 1f : 0.7f, 0.3f, fade);
            }
        }
    }

    private void projectile(SpriteBatch batch, WorldEffects.Effect effect) {
        float progress = effect.progress(presentationTime);
        // Current point along the flight line, offset to the tile centre horizontally and 0.35
        // down.
        float x = effect.x + (effect.toX - effect.x) * progress + 0.5f;
        float y = effect.y + (effect.toY - effect.y) * progress + 0.35f;
        float dx = effect.toX - effect.x, dy = effect.toY - effect.y;
        // The angle comes from the whole flight vector, so it stays fixed while the projectile
        // moves.
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        TextureRegion white = region("white");
        // Each arrow rectangle gets an origin that puts its pivot on the point (x, y), so shaft,
        // head and fletching turn together about the tip point.
        if (effect.kind == WorldEffects.ARROW) {
            batch.setColor(0.25f, 0.17f, 0.11f, 1f);
            batch.draw(white, x, y - 0.025f, 0f, 0.025f, 0.36f, 0.05f, 1f, 1f, angle);
            batch.setColor(0.8f, 0.66f, 0.41f, 1f);
            batch.draw(white, x + 0.02f, y - 0.016f, -0.02f, 0.016f, 0.28f, 0.032f, 1f, 1f, angle);
            batch.setColor(0.93f, 0.95f, 0.97f, 1f);
            batch.draw(white, x + 0.30f, y - 0.05f, -0.30f, 0.05f, 0.12f, 0.10f, 1f, 1f, angle);
            batch.setColor(0.86f, 0.9f, 0.94f, 0.9f);
            batch.draw(white, x - 0.04f, y - 0.06f, 0.04f, 0.06f, 0.09f, 0.12f, 1f, 1f, angle);
        } else {
            // Bolt trail: six squares stepping back along the unit direction, shrinking and
            // fading; a zero-length flight uses the direction (1, 0).
            float length = (float) Math.hypot(dx, dy), unitX = length < 0.0001f ? 1f : dx / length;
            float unitY = length < 0.0001f ? 0f : dy / length;
            for (int i = 5; i >= 0; --i) {
                float trail = i * 0.07f, size = 0.12f - i * 0.014f;
                batch.setColor(0.55f, 0.32f, 1f, 0.8f - i * 0.1f);
                batch.draw(white, x - unitX * trail - size, y - unitY * trail - size, size * 2, size * 2);
            }
            batch.setColor(1f, 1f, 1f, 1f);
            batch.draw(white, x - 0.04f, y - 0.04f, 0.08f, 0.08f);
        }
        batch.setColor(Color.WHITE);
    }

    /** Cheap deterministic hash for sky and snowfall decoration. */
    private static int skyHash(int x, int y) {
        // Mixes an index and a seed so each decoration element gets stable pseudo-random bits.
        int h = x * 73428767 + y * 912931 + 8171;
        return h ^ (h >>> 13);
    }

    /**
     * Draws the screen background in pixel space before the world.
     */
    private void sky(SpriteBatch batch, OrthographicCamera camera) {
        // Snow maps get a solid background with 200 faint streaks whose alpha wobbles between
        // -0.01 and 0.09.
        if (snow()) {
            int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
            batch.setProjectionMatrix(skyProjection.setToOrtho(0, w, h, 0, 0, 1));
            batch.begin();
            fill(batch, 0, 0, w, h, 0.15f, 0.35f, 0.48f, 1f);
            for (int i = 0; i < 200; ++i) {
                int hash = skyHash(i, 77);
                float x = (hash & 0xffff) / 65535f * w;
                float y = ((hash >>> 8) & 0xffff) / 65535f * h;
                float a = 0.04f + 0.05f * (float) Math.sin(presentationTime * 0.7 + i);
                fill(batch, x, y, 3, 1, 0.35f, 0.55f, 0.64f, a);
            }
            batch.end();
            return;
        }
        // Other maps get sky only on the listed ones, and only when the view reaches past the map
        // edge.
        if (!snow() && !"valoria".equals(map.id) && !"frostpeak_mountains".equals(map.id)
                && !"amberfang_island".equals(map.id)) return;
        float viewportWidth = camera.viewportWidth * camera.zoom;
        float viewportHeight = camera.viewportHeight * camera.zoom;
        float left = camera.position.x - viewportWidth / 2f;
        float top = camera.position.y - viewportHeight / 2f;
        // When the whole view lies inside the map, nothing of the sky would show, so it is
        // skipped.
        if (left >= 0 && top >= 0 && left + viewportWidth <= map.width && top + viewportHeight <= map.height) return;
        // Clouds drift only while the sky is drawn.
        skyTime = (float) presentationTime;
        int width = Gdx.graphics.getWidth(), height = Gdx.graphics.getHeight();
        // Converts world tiles to screen pixels for the cleared map rectangle below.
        float pixelsPerTile = width / viewportWidth;
        batch.setProjectionMatrix(skyProjection.setToOrtho(0, width, height, 0, 0, 1));
        batch.begin();
        // Vertical gradient in 64-pixel bands, getting 18 steps lighter towards the bottom.
        for (int y = 0; y < height; y += 64) {
            float shade = 18f * y / height;
            fill(batch, 0, y, width, 64, (117f + shade) / 255, (153f + shade) / 255,
                    (188f + shade) / 255, 1f);
        }
        // The two back cloud layers cover the whole screen.
        clouds(batch, camera, 0, width, height, 0, 0, 0, 0);
        clouds(batch, camera, 1, width, height, 0, 0, 0, 0);
        batch.end();
        batch.setProjectionMatrix(skyProjection);
        batch.begin();
        batch.setColor(1f, 1f, 1f, 0.24f);
        // The front layer is translucent and left out of the map's screen rectangle. With left =
        // -2 and 32 pixels per tile, the map starts 64 pixels from the screen's left edge.
        clouds(batch, camera, 2, width, height, -left * pixelsPerTile, -top * pixelsPerTile,
                (map.width - left) * pixelsPerTile, (map.height - top) * pixelsPerTile);
        batch.setColor(Color.WHITE);
        batch.end();
    }

    private void clouds(SpriteBatch batch, OrthographicCamera camera, int layer, int width,
                        int height, float clearLeft, float clearTop, float clearRight, float clearBottom) {
        // Per-layer scale, grid spacing and parallax factor (0.12, 0.19, 0.26): deeper layers move
        // less with the camera and drift more slowly.
        int scale = layer == 0 ? 3 : layer == 1 ? 5 : 4;
        int spacingX = layer == 0 ? 310 : layer == 1 ? 410 : 530;
        int spacingY = layer == 0 ? 155 : layer == 1 ? 235 : 310;
        double factor = 0.12 + layer * 0.07;
        // Camera offset in pixels; x also drifts by 3, 5 or 7 pixels per second of skyTime,
        // depending on the layer.
        int cameraX = (int) Math.floor(camera.position.x * 32f * factor - skyTime * (3 + layer * 2));
        int cameraY = (int) Math.floor(camera.position.y * 32f * factor);
        // The grid starts two cells before the camera's cell and runs five cells past the screen,
        // so jittered clouds never leave a gap at the edges.
        int startX = (int) Math.floor((double) cameraX / spacingX) - 2;
        int startY = (int) Math.floor((double) cameraY / spacingY) - 2;
        for (int row = startY; row < startY + height / spacingY + 5; ++row)
            for (int column = startX; column < startX + width / spacingX + 5; ++column) {
                // Each cell's jitter (up to 89 by 64 pixels) and cloud variant (one of eight) come
                // from a per-layer hash.
                int hash = skyHash(column, row + layer * 101);
                int x = column * spacingX - cameraX + mod(hash, 90);
                int y = row * spacingY - cameraY + mod(hash >>> 8, 65);
                TextureRegion cloud = region("sky/cloud/" + mod(hash, 8));
                float cloudWidth = cloud.getRegionWidth() * scale;
                float cloudHeight = cloud.getRegionHeight() * scale;
                // Clouds entirely off screen are skipped.
                if (x + cloudWidth < 0 || y + cloudHeight < 0 || x > width || y > height) continue;
                // Back layers draw whole clouds; the front layer draws only the four parts outside
                // the map rectangle: above, below, left and right.
                if (layer != 2) batch.draw(cloud, x, y, cloudWidth, cloudHeight);
                else {
                    cloudPart(batch, cloud, x, y, cloudWidth, cloudHeight, 0, 0, width, Math.max(0, clearTop));
                    cloudPart(batch, cloud, x, y, cloudWidth, cloudHeight, 0, Math.max(0, clearBottom), width, height);
                    cloudPart(batch, cloud, x, y, cloudWidth, cloudHeight, 0, Math.max(0, clearTop),
                            Math.max(0, clearLeft), Math.min(height, clearBottom));
                    cloudPart(batch, cloud, x, y, cloudWidth, cloudHeight, Math.max(0, clearRight),
                            Math.max(0, clearTop), width, Math.min(height, clearBottom));
                }
            }
    }

    /** Draws only the part of a cloud that lies inside the given screen rectangle. */
    private void cloudPart(SpriteBatch batch, TextureRegion cloud, float x, float y,
                           float width, float height, float left, float top, float right, float bottom) {
        // Intersects the cloud with the allowed rectangle; an empty intersection draws nothing.
        float drawLeft = Math.max(x, left), drawTop = Math.max(y, top);
        float drawRight = Math.min(x + width, right), drawBottom = Math.min(y + height, bottom);
        if (drawRight <= drawLeft || drawBottom <= drawTop) return;
        float u = cloud.getU(), v = cloud.getV();
        float uSpan = cloud.getU2() - u, vSpan = cloud.getV2() - v;
        // Texture coordinates shrink in proportion to the clip. A cloud at x = 100, 200 wide,
        // clipped at 150 starts at u + uSpan * 0.25.
        batch.draw(cloud.getTexture(), drawLeft, drawTop, drawRight - drawLeft, drawBottom - drawTop,
                u + uSpan * (drawLeft - x) / width, v + vSpan * (drawTop - y) / height,
                u + uSpan * (drawRight - x) / width, v + vSpan * (drawBottom - y) / height);
    }

    private void edges(SpriteBatch batch, int x, int y) {
        // Only uncoated grass tiles draw edges onto their neighbours.
        if (renderedTile(x, y) != 'G' || TerrainField.coats(biome, 'G')) return;
        for (int d = 0; d < 4; ++d) {
            char neighbour = renderedTile(x + DX[d], y + DY[d]);
            // Neighbours 'S', 'R', 'D' and 'A' select edge strips 0 to 3; any other neighbour gets
            // no strip.
            int edge = neighbour == 'S' ? 0 : neighbour == 'R' ? 1 : neighbour == 'D' ? 2
                    : neighbour == 'A' ? 3 : -1;
            if (edge < 0) continue;
            if (edgeRegions[edge] == null) edgeRegions[edge] = region("edge/" + edge);
            // The strip is centred on the edge shared with the neighbour, half a tile out from
            // this tile's centre.
            float cx = x + 0.5f + DX[d] * 0.5f, cy = y + 0.5f + DY[d] * 0.5f;
            // Rotate the 1×0.4 edge strip around its own centre to face the neighbour.
            batch.draw(edgeRegions[edge], cx - 0.5f, cy - 0.2f, 0.5f, 0.2f, 1f, 0.4f, 1f, 1f,
                    -d * 90);
        }
    }
    /**
     * Draws a solid rectangle by tinting the "white" region, then resets the batch colour to
     * white.
     */
    private void fill(SpriteBatch batch, float x, float y, float w, float h,
                      float r, float g, float b, float alpha) {
        batch.setColor(r, g, b, alpha); sprite(batch, "white", x, y, w, h); batch.setColor(Color.WHITE);
    }

    /**
     * Between different tiles among grass, 'A' and water, draws a thin band in the neighbour's
     * colour along this tile's right or bottom edge.
     */
    private void shore(SpriteBatch batch, int x, int y) {
        char terrain = renderedTile(x, y);
        if (terrain != 'G' && terrain != 'A' && terrain != 'W'
                || TerrainField.coats(biome, terrain)) return;
        // Only the right and lower neighbours are checked, so each boundary between two tiles is
        // drawn once.
        for (int direction = 0; direction < 2; ++direction) {
            char other = renderedTile(x + (direction == 0 ? 1 : 0), y + (direction == 1 ? 1 : 0));
            if (other == terrain || other != 'G' && other != 'A' && other != 'W') continue;
            float r = other == 'W' ? 91 / 255f : other == 'A' ? 215 / 255f : 105 / 255f;
            float g = other == 'W' ? 151 / 255f : other == 'A' ? 194 / 255f : 148 / 255f;
            float b = other == 'W' ? 193 / 255f : other == 'A' ? 126 / 255f : 72 / 255f;
            // The band is 0.078 tiles thick at 0.22 alpha on this tile's side of the boundary.
            fill(batch, x + (direction == 0 ? 0.922f : 0), y + (direction == 1 ? 0.922f : 0),
                    direction == 0 ? 0.078f : 1, direction == 1 ? 0.078f : 1, r, g, b, 0.22f);
        }
    }
    private void house(SpriteBatch batch, ObjectView house) {
        // Snow maps draw houses as models, style 3 when the roof is open and 2 when it is closed.
        if (snow()) {
            batch.end();
            playerModels.drawSnowScenery(worldCamera, house.id, house.open ? 3 : 2,
                    house.x + 3.5f, house.y + 7f, 7f, 7f);
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        // Temples swap between a closed and an open sprite.
        if (house.style == 4) {
            sprite(batch, "temple/" + (house.open ? 1 : 0), house.x, house.y, 7, 7);
            return;
        }
        // A closed house is one 7×7 sprite; an open one draws its interior instead.
        if (!house.open) {
            sprite(batch, house.region, house.x, house.y, 7, 7);
            return;
        }

        // Floor tiles on the second row at columns 1, 2 and 4 of the house.
        for (int dx : FLOOR_COLUMNS) sprite(batch, "ground/S", house.x + dx, house.y + 1, 1, 1);
        // A rug one tile wide and three tall at column 3, with a thin gold border drawn as four
        // lines.
        fill(batch, house.x + 3, house.y + 3, 1, 3, 35f / 255, 87f / 255, 83f / 255, 180f / 255);
        fill(batch, house.x + 3.0625f, house.y + 3.0625f, .875f, .025f, 199f / 255, 166f / 255, 94f / 255, 200f / 255);
        fill(batch, house.x + 3.0625f, house.y + 5.9125f, .875f, .025f, 199f / 255, 166f / 255, 94f / 255, 200f / 255);
        fill(batch, house.x + 3.0625f, house.y + 3.0625f, .025f, 2.875f, 199f / 255, 166f / 255, 94f / 255, 200f / 255);
        fill(batch, house.x + 3.9125f, house.y + 3.0625f, .025f, 2.875f, 199f / 255, 166f / 255, 94f / 255, 200f / 255);
        // Interior furniture depends on the house style.
        sprite(batch, "town/" + (house.style == 2 ? 6 : house.style == 3 ? 7 : 5), house.x + 1,
                house.y + 0.5f, 2, 2.5f);
        sprite(batch, "town/" + (house.style == 0 ? 8 : 3), house.x + 4, house.y + 1, 1, 1.5f);
    }
    /**
     * RIGHT is checked first, so "UP_RIGHT" gives 1; facings with none of the words, and null,
     * give 0 (down).
     */
    private static int direction(String facing) {
        return facing != null && facing.contains("RIGHT") ? 1 : facing != null && facing.contains("UP") ? 2
                : facing != null && facing.contains("LEFT") ? 3 : 0;
    }
    /**
     * Maps an item definition to a region id: null for null, empty or "null"; otherwise
     * lower-cased with any "weapon_" prefix removed. Three traveler items are redirected, so
     * "WEAPON_TRAVELER_BOW" becomes "hunter_bow".
     */
    private static String itemId(String definition) {
        if (definition == null || definition.length() == 0 || "null".equals(definition)) return null;
        String id = definition.toLowerCase(Locale.ROOT);
        if (id.startsWith("weapon_")) id = id.substring(7);
        return id.equals("traveler_sword") ? "rusty_sword" : id.equals("traveler_bow") ? "hunter_bow"
                : id.equals("traveler_wand") ? "apprentice_wand" : id;
    }
    /**
     * Draws the local player, an entity, realm scenery or a resource node. The checks run in a
     * fixed order and the first match wins; model paths return after restoring the batch.
     */
    private void actor(SpriteBatch batch, ObjectView object, WorldModel world) {
        WorldModel.Entity entity = object.entity;
        VisualState visual = entity == null ? world.localVisual() : entity.visual;
        // The local player (no entity) uses the world's facing and visual state.
        int direction = direction(entity == null ? world.direction() : entity.direction);
        // Animation frames for monsters are chosen differently from those of other actors.
        int frame = visual.frame(presentationTime, entity != null && "monster".equals(entity.kind));
        // Cats are a model drawn with a shadow, plus the petting hand, hearts and a carried ball
        // drawn as sprites.
        if (isCat(entity)) {
            body(entity, presentationTime);
            float x = bodyX + .5f, y = bodyY + .65f;
            sprite(batch, "shadow", x - .22f, y - .07f, .44f, .16f);
            batch.end();
            // Only the cat named in catMood uses the mood score; every other cat uses 75.
            playerModels.drawCat(worldCamera, object.id, visual, entity.direction, presentationTime,
                    x, y, world.catMood.npc.equals(entity.id) ? world.catMood.score : 75,
                    world.catMood.petting(entity.id, presentationTime),
                    world.catPlay.pushPose(entity.id, presentationTime));
            batch.begin(); batch.setColor(Color.WHITE);
            if (world.catMood.petting(entity.id, presentationTime)) {
                // The hand strokes ±0.18 tiles sideways at 9 radians per second.
                float stroke = (float) Math.sin(presentationTime * 9f);
                float hx = x + stroke * .18f, hy = y - .30f;
                fill(batch, hx - .07f, hy, .14f, .18f, 1f, .76f, .56f, 1f);
                for (int finger = 0; finger < 4; ++finger)
                    fill(batch, hx - .07f + finger * .035f, hy - .08f, .026f, .12f,
                            1f, .82f, .65f, 1f);
                // Three heart squares rise 0.35 tiles and fade, repeating every 2/3 second.
                float rise = (float) ((presentationTime * 1.5d) % 1d);
                fill(batch, x + .23f, y - .50f - rise * .35f, .09f, .09f, 1f, .35f, .55f, 1f - rise);
                fill(batch, x + .29f, y - .50f - rise * .35f, .09f, .09f, 1f, .35f, .55f, 1f - rise);
                fill(batch, x + .26f, y - .55f - rise * .35f, .09f, .09f, 1f, .35f, .55f, 1f - rise);
                batch.setColor(Color.WHITE);
            }
            // The ball sits at the cat's mouth, shifted by facing: sideways for right and left, up
            // for back, slightly down for front.
            if (world.catPlay.carrying(entity.id)) {
                float mouthX = x + (direction == 1 ? .31f : direction == 3 ? -.31f : 0f);
                float mouthY = y + (direction == 2 ? -.30f : direction == 0 ? .06f : -.12f);
                catBall.draw(batch, mouthX, mouthY, .06f, true);
            }
            return;
        }
        if (isDragon(entity)) {
            body(entity, presentationTime);
            batch.end();
            playerModels.drawDragon(worldCamera, object.id, visual, entity.direction,
                    presentationTime, bodyX + .5f, bodyY + .9f);
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        if (isEmberMonster(entity)) {
            body(entity, presentationTime);
            float x = bodyX + .5f, y = bodyY + .9f;
            sprite(batch, "shadow", x - .6f, y - .15f, 1.2f, .3f);
            batch.end();
            playerModels.drawEmberMonster(worldCamera, object.id, visual, entity.direction,
                    presentationTime, x, y, entity.type);
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        // Realm scenery, resource nodes and obelisks are anchored at their foot tile rather than
        // their box.
        if (object.kind.equals("realmScenery")) {
            batch.end();
            playerModels.drawRealmScenery(worldCamera, object.id, object.region,
                    object.footX + .5f, object.footY + .9f);
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        if (object.kind.equals("resource") || object.kind.equals("obelisk")) {
            batch.end();
            playerModels.drawRealm(worldCamera, object.id, null, "SOUTH", presentationTime,
                    object.footX + .5f, object.footY + .9f,
                    object.kind.equals("resource") ? "ORE" : "OBELISK");
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        // Monsters supported by RealmGeometry are drawn by the realm renderer before the swamp,
        // troll, orc and rat checks.
        if (entity != null && "monster".equals(entity.kind) && RealmGeometry.supports(entity.type)) {
            body(entity, presentationTime);
            sprite(batch, "shadow", bodyX, bodyY + .7f, 1f, .3f);
            batch.end();
            playerModels.drawRealm(worldCamera, object.id, visual, entity.direction,
                    presentationTime, bodyX + .5f, bodyY + .9f, entity.type);
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        if (isSwampMonster(entity)) {
            body(entity, presentationTime);
            // Swamp monsters stand on the swamp surface, lowered by the terrain height times 0.52.
            float x = bodyX + .5f, y = bodyY + .9f - swampTerrain.height(bodyX + .5f, bodyY + .5f) * .52f;
            sprite(batch, "shadow", x - .6f, y - .15f, 1.2f, .3f);
            batch.end();
            playerModels.drawSwampMonster(worldCamera, object.id, visual,
                    entity.direction, presentationTime, x, y, entity.type);
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        // On swamp maps every NPC that is not a cat becomes a plain character model on the water
        // surface, the healer flag taken from its type.
        if (swamp() && entity != null && "npc".equals(entity.kind)) {
            body(entity, presentationTime);
            batch.end();
            playerModels.draw(worldCamera, object.id, visual, entity.direction, presentationTime,
                    bodyX + .5f, bodyY + .9f - swampTerrain.height(bodyX + .5f, bodyY + .5f) * .52f,
                    "", "", "", "", "HEALER".equals(entity.type), "", "");
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        if (isTroll(entity)) {
            body(entity, presentationTime);
            float x = bodyX + .5f, y = bodyY + .9f;
            sprite(batch, "shadow", x - .60f, y - .17f, 1.2f, .32f);
            batch.end();
            playerModels.drawTroll(worldCamera, object.id, visual, entity.direction,
                    presentationTime, x, y, "ICE_TROLL".equalsIgnoreCase(entity.type));
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        if (isOrc(entity)) {
            body(entity, presentationTime);
            float x = bodyX + .5f, y = bodyY + .9f;
            sprite(batch, "shadow", x - .5f, y - .17f, 1f, .30f);
            batch.end();
            playerModels.drawOrc(worldCamera, object.id, visual, entity.direction, presentationTime,
                    x, y, "ANCIENT_ORC".equalsIgnoreCase(entity.type),
                    "ORC_WARLORD".equalsIgnoreCase(entity.type));
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        if (isRat(entity)) {
            body(entity, presentationTime);
            float x = bodyX + .5f, y = bodyY + .65f;
            sprite(batch, "shadow", x - .34f, y - .15f, .68f, .28f);
            batch.end();
            playerModels.drawRat(worldCamera, object.id, visual, entity.direction, presentationTime,
                    x, y);
            batch.begin(); batch.setColor(Color.WHITE);
            return;
        }
        if (entity == null || "player".equals(entity.kind)) {
            float x = (float) visual.x(presentationTime) + .5f, y = (float) visual.y(presentationTime) + .9f;
            // Players on swamp maps are lowered onto the swamp surface, as NPCs are.
            if (swamp()) y -= swampTerrain.height(x, y) * .52f;
            sprite(batch, "shadow", x - .35f, y - .13f, .70f, .23f);
            batch.end();
            // The local player's look comes from the world's own equipment and gender; other
            // players use the fields of their entity.
            playerModels.draw(worldCamera, object.id, visual, entity == null ? world.direction() : entity.direction,
                    presentationTime, x, y, entity == null ? world.equipment("ARMOR") : entity.armor,
                    entity == null ? world.equipment("BOOTS") : entity.boots,
                    entity == null ? world.equipment("WEAPON") : entity.weapon,
                    entity == null ? world.equipment("OFF_HAND") : entity.offHand,
                    "FEMALE".equals(entity == null ? world.gender : entity.gender),
                    entity == null ? world.equipment("HEAD") : entity.head,
                    entity == null ? world.equipment("AMULET") : entity.amulet);
            // Every other NPC or monster falls through to a flat sprite with a shadow under the
            // lower part of its box.
            batch.begin(); batch.setColor(Color.WHITE); return;
        } else sprite(batch, "shadow", object.x + object.w * 0.25f, object.y + object.h * 0.66f,
                object.w * 0.5f, object.h * 0.16f);
        // Dead actors are grey and half transparent, and actors just hurt get a red tint.
        if (visual.dead()) batch.setColor(0.55f, 0.55f, 0.55f, 0.65f);
        else if (visual.hurt(presentationTime)) batch.setColor(1.00f, 0.50f, 0.50f, 1f);

        // Sprite id is group/type/direction/frame, with ancient orcs sharing the orc sprites.
        String group = "monster".equals(entity.kind) ? "monsters" : "npcs", type = entity.type.toLowerCase(Locale.ROOT);
        if ("ancient_orc".equals(type)) type = "orc";
        String id = group + "/" + type + "/" + direction + "/" + frame;
        // A type without sprites falls back to the orc sprites for monsters and to "unknown" for
        // NPCs.
        if (!regions.containsKey(id)) id = group + "/" + (group.equals("monsters") ? "orc" : "unknown") + "/" + direction + "/" + frame;
        // The drawn frame is stored as the region so pick tests against the hit mask of that exact
        // sprite.
        object.region = id;
        sprite(batch, id, object.x, object.y, object.w, object.h);
        batch.setColor(Color.WHITE);
    }

    /** Breadth-first first step towards a tile within range; null when already there or unreachable. */
    public String followStep(WorldModel world, int targetX, int targetY, int range) {
        // No map or a range below 1 gives null.
        if (map == null || range < 1) return null;
        // Start is the player's position rounded to a tile.
        int startX = (int) Math.round(world.x()), startY = (int) Math.round(world.y());
        // Arrival uses Chebyshev distance, so a diagonal neighbour counts as within range 1.
        if (Math.max(Math.abs(startX - targetX), Math.abs(startY - targetY)) <= range)
            return null;
        huntBlocked.clear();
        // Cells held by living monsters, NPCs and players are blocked. The target's own cell is
        // usually among them, so range is needed to stop next to it.
        for (WorldModel.Entity e : world.entities()) if (!e.visual.dead()
                && ("monster".equals(e.kind) || "npc".equals(e.kind)
                || "player".equals(e.kind)))
            huntBlocked.add(cell(Math.round((float) e.x), Math.round((float) e.y)));
        huntSeen.clear(); huntQueue.clear();
        // Start is seen with first step -1; each queued neighbour inherits the first direction
        // that led away from the start.
        huntSeen.add(cell(startX, startY)); huntQueue.add(startX, startY, -1);
        // Direction order is UP, DOWN, LEFT, RIGHT with UP meaning -y; on ties, the earlier
        // direction wins.
        int[] dx = {0, 0, -1, 1}, dy = {-1, 1, 0, 0};
        String[] names = {"UP", "DOWN", "LEFT", "RIGHT"};
        // At most 2048 nodes are expanded, so a far or unreachable target returns null instead of
        // flooding the whole map.
        for (int read = 0, expanded = 0; read < huntQueue.size && expanded < 2048; ++expanded) {
            int x = huntQueue.get(read++), y = huntQueue.get(read++), first = huntQueue.get(read++);
            for (int d = 0; d < 4; ++d) {
                int nx = x + dx[d], ny = y + dy[d], key = cell(nx, ny);
                // huntSeen.add both tests and marks a cell, so each cell is queued once.
                if (!isWalkable(nx, ny) || huntBlocked.contains(key) || !huntSeen.add(key)) continue;
                int step = first < 0 ? d : first;
                // Returns as soon as a neighbour is within range. From (10, 10) to a target at
                // (13, 10) with range 1, the first such neighbour is (12, 10), reached from (11,
                // 10), so the answer is "RIGHT".
                if (Math.max(Math.abs(nx - targetX), Math.abs(ny - targetY)) <= range) return names[step];
                huntQueue.add(nx, ny, step);
            }
        }
        return null;
    }
    /**
     * Packs x into the high 16 bits and y into the low 16; coordinates beyond 16 bits share cells.
     */
    private static int cell(int x, int y) { return (x << 16) ^ (y & 0xffff); }

    /**
     * Null or non-numeric text gives 0, since parseInt throws a RuntimeException for both.
     */
    private static int stat(String value) { try { return Integer.parseInt(value); } catch (RuntimeException e) { return 0; } }

    /**
     * Draws names, health bars, speech bubbles and floating numbers in screen pixels for the
     * visible list of the last draw, so it runs after draw.
     */
    public void labels(SpriteBatch batch, OrthographicCamera camera, WorldModel world) {
        batch.setProjectionMatrix(labelProjection.setToOrtho2D(0, 0,
                Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        batch.begin(); font.getData().setScale(1f); font.setColor(Color.WHITE);
        for (ObjectView object : visible) {
            // On haven_island, houses get a panel with their title and an owner line. The owner
            // line says the house is the player's own, owned by someone else, or for sale with its
            // price ("?" when unknown); a house missing from the UI map counts as owned.
            if ("haven_island".equals(map.id) && "house".equals(object.kind)) {
                Map<String, String> house = world.ui.houses.get(object.id);
                String owner = house == null ? "Dom gracza" : "true".equals(house.get("mine"))
                        ? "Twój dom" : "true".equals(house.get("owned")) ? "Dom gracza"
                        : "Na sprzedaż · " + UiState.get(house, "price", "?") + " złota";
                String title = house == null ? object.name : UiState.get(house, "name", object.name);
                // The panel is anchored above the house centre, 0.6 below its 7-tile box.
                camera.project(projected.set(object.x + 3.5f, object.y + 7.6f, 0));
                textLayout.setText(font, title + "\n" + owner);
                float x = projected.x - textLayout.width / 2f, y = projected.y;
                batch.setColor(0.06f, 0.08f, 0.11f, 0.90f);
                batch.draw(region("white"), x - 8, y - textLayout.height - 6,
                        textLayout.width + 16, textLayout.height + 12);
                batch.setColor(Color.WHITE);
                font.setColor(1f, 0.88f, 0.58f, 1f);
                font.draw(batch, textLayout, x, y);
                font.setColor(Color.WHITE);
                continue;
            }
            // Characters are monsters and players; only they get health bars.
            boolean character = "monster".equals(object.kind) || "player".equals(object.kind);
            boolean player = "player".equals(object.kind);
            boolean marked = markedId != null && object.entity != null
                    && markedId.equals(object.entity.id);
            // Objects with no name and no health bar are skipped unless marked.
            if (!marked && object.name.length() == 0 && (!character || object.maxHp <= 0)) continue;
            // An actor whose centre is covered by a closed roof loses its label; a marked actor
            // keeps it.
            if (!marked && object.entity != null) {
                // Hide labels of actors covered by a closed roof.
                ObjectView cover = pick(object.x + object.w * .5f, object.y + object.h * .5f);
                if (cover != null && cover != object && cover.entity == null && cover.style >= 0 && !cover.open) continue;
            }
            // Portals get a larger gold label on a dark panel with an underline, and skip the
            // character logic below.
            if ("portal".equals(object.kind)) {
                font.getData().setScale(1.40f);
                textLayout.setText(font, UiLanguage.text(object.name));
                camera.project(projected.set(object.x + object.w / 2f, object.y + object.h + 0.3f, 0));
                float x = projected.x - textLayout.width / 2f, y = projected.y;
                batch.setColor(0.03f, 0.04f, 0.07f, 0.94f);
                batch.draw(region("white"), x - 12, y - textLayout.height - 8,
                        textLayout.width + 24, textLayout.height + 16);
                batch.setColor(1f, 0.80f, 0.15f, 1f);
                batch.draw(region("white"), x - 12, y - textLayout.height - 9,
                        textLayout.width + 24, 2f);
                batch.setColor(Color.WHITE);
                font.setColor(1f, 0.92f, 0.40f, 1f);
                font.draw(batch, textLayout, x, y);
                font.setColor(Color.WHITE);
                font.getData().setScale(1f);
                continue;
            }
            // Anchor height depends on the actor: houses above the box, players and large monsters
            // at depth minus their model height, and anything else just above the box.
            float labelX = object.x + object.w / 2f;
            float labelY = object.style >= 0 ? object.y + object.h + 0.25f
                    : player ? object.depth - 0.9f : isRat(object.entity)
                    ? object.depth - 0.32f
                    : isTroll(object.entity) ? object.depth - 1.6f
                            : isOrc(object.entity) ? object.depth - ("ORC_WARLORD".equalsIgnoreCase(object.entity.type)
                            ? 2.65f : "ANCIENT_ORC".equalsIgnoreCase(object.entity.type) ? 1.65f : 1.2f)
                            : object.y - 0.1f;
            // Realm monsters use their own height table: bosses 2.3, storm giants 1.9, beetles and
            // wyverns 0.3, others 1.
            if (object.entity != null && RealmGeometry.supports(object.entity.type))
                labelY = object.depth - (RealmGeometry.boss(object.entity.type) ? 2.3f
                        : object.entity.type.equals("STORM_GIANT") ? 1.9f
                        : object.entity.type.equals("IRON_BEETLE")
                        || object.entity.type.equals("THUNDER_WYVERN") ? 0.3f : 1f);
            if (object.kind.equals("obelisk")) labelY = object.footY - 1.45f;
            // A second point 0.35 lower in world y is projected to find the on-screen direction in
            // which labels stack away from the anchor, whatever the camera projection.
            camera.project(projected.set(labelX, labelY, 0));
            float labelScreenX = projected.x, labelScreenY = projected.y;
            camera.project(projected.set(labelX, labelY - 0.35f, 0));
            float labelDx = projected.x - labelScreenX, labelDy = projected.y - labelScreenY;
            float labelDistance = (float) Math.hypot(labelDx, labelDy);
            // When the two points project less than a pixel apart, labels stack straight up the
            // screen.
            if (labelDistance < 1) { labelDx = 0; labelDy = 1; labelDistance = 1; }

            // A marked actor gets a gold highlight bar above its head.
            if (marked) {
                camera.project(projected.set(object.x + object.w / 2f, object.depth + .55f, 0));
                batch.setColor(1f, .86f, .28f, .95f);
                batch.draw(region("white"), projected.x - 36, projected.y - 8, 72, 16);
                batch.setColor(1f, .95f, .55f, 1f);
                batch.draw(region("white"), projected.x - 38, projected.y - 1, 76, 3);
                batch.setColor(Color.WHITE);
            }

            float lineHeight = Math.max(14f, font.getLineHeight());
            // A named character's health bar sits above its name; an unnamed one gets the bar at
            // the anchor.
            float textOffset = object.name.length() > 0 && character ? lineHeight + 4f : 0f;
            if (object.name.length() > 0) {
                textLayout.setText(font, object.name);
                // The name is centred on the anchor and moved along the stacking direction, with a
                // dark shadow one pixel down and right.
                float x = labelScreenX + labelDx / labelDistance * textOffset - textLayout.width / 2f;
                float y = labelScreenY + labelDy / labelDistance * textOffset;
                font.setColor(0f, 0f, 0f, 0.75f);
                font.draw(batch, textLayout, x + 1f, y - 1f);
                // Players are gold, marked actors warm yellow, everything else white.
                font.setColor(player ? 0.96f : marked ? 1f : 1f, player ? 0.84f : marked ? 0.86f : 1f,
                        player ? 0.45f : marked ? 0.28f : 1f, 1f);
                font.draw(batch, textLayout, x, y);
                font.setColor(Color.WHITE);
            }

            if (character && object.maxHp > 0) {
                float barOffset = textOffset + 16f;
                float x = labelScreenX + labelDx / labelDistance * barOffset - 26f;
                float y = labelScreenY + labelDy / labelDistance * barOffset;
                // The fraction is clamped to [0, 1], so overheal or negative hp still fits the
                // 52-pixel bar.
                float fraction = Math.max(0f, Math.min(1f, (float) object.hp / object.maxHp));
                batch.setColor(0.05f, 0.05f, 0.05f, 0.90f); batch.draw(region("white"), x - 1, y - 1, 54, 8);
                batch.setColor(0.22f, 0.75f, 0.28f, 1f); batch.draw(region("white"), x, y, 52 * fraction, 6);
                batch.setColor(Color.WHITE);
            }
            // Speech bubbles are attached to players and cats.
            if ((player || isCat(object.entity))) {
                bubbles(batch, world, object, labelScreenX, labelScreenY,
                        labelDx / labelDistance, labelDy / labelDistance);
            }
        }
        font.getData().setScale(2f);
        // Floating numbers use the same visibility margin as effectVisible but ignore roofs.
        if (showNumbers && effects != null) for (int i = 0; i < WorldEffects.CAPACITY; ++i) {
            WorldEffects.Effect e = effects.get(i);
            if (!e.alive(presentationTime) || e.text.length() == 0 || e.x + 1 < effectBounds.minX
                    || e.x - 1 > effectBounds.maxX + 1 || e.y + 1 < effectBounds.minY
                    || e.y - 2 > effectBounds.maxY + 1) continue;
            float p = e.progress(presentationTime);
            camera.project(projected.set(e.x + .5f, e.y + .15f, 0));
            float screenX = projected.x, screenY = projected.y;
            camera.project(projected.set(e.x + .5f, e.y - .25f, 0));
            float dirX = projected.x - screenX, dirY = projected.y - screenY;
            float length = (float) Math.hypot(dirX, dirY); if (length < 1) { dirX = 0; dirY = 1; length = 1; }
            // Numbers rise from 22 to 70 pixels along the stacking direction over the effect's
            // life and fade to 60% alpha; critical hits are drawn at scale 2.6.
            float y = 22f + p * 48f, x = screenX + dirX / length * y, ny = screenY + dirY / length * y;
            font.getData().setScale(e.kind == WorldEffects.CRITICAL ? 2.6f : 2f); textLayout.setText(font, e.text);
            font.setColor(0, 0, 0, 0.9f); textLayout.setText(font, e.text);
            font.draw(batch, textLayout, x - textLayout.width / 2 + 2, ny - 2);
            font.setColor(e.kind == WorldEffects.HEAL ? .5f : 1f, (e.kind == WorldEffects.EXPERIENCE || e.kind == WorldEffects.CRITICAL) ? .82f : e.kind == WorldEffects.HEAL ? 1f : .28f,
                    e.kind == WorldEffects.EXPERIENCE ? .18f : e.kind == WorldEffects.HEAL ? .55f : .22f, 1f - p * 0.40f);
            textLayout.setText(font, e.text);
            font.draw(batch, textLayout, x - textLayout.width / 2, ny);
        }
        font.getData().setScale(1f); font.setColor(Color.WHITE); batch.end();
    }

    private void bubbles(SpriteBatch batch, WorldModel world, ObjectView object,
                         float headX, float headY, float directionX, float directionY) {
        if (world == null) return;
        // The local player's speech is keyed by account id, other actors' by entity id.
        String actorId = object == local ? Long.toString(world.accountId())
                : object.entity == null ? "" : object.entity.id;
        List<Speech.Line> lines = world.speech.active(actorId, world.time());
        // With no lines under the id, lines keyed by "name:" plus the label are used.
        if (lines.isEmpty() && object.name.length() > 0)
            lines = world.speech.active("name:" + object.name, world.time());
        // The first bubble starts one line above the head: 42 pixels further for players, 8 for
        // cats.
        float offset = font.getLineHeight() + (isCat(object.entity) ? 8f : 42f);
        // Walks from the newest line back, so the newest sits nearest the head and alone gets the
        // tail; each older bubble stacks further out by its height plus 4.
        for (int visibleLine = lines.size() - 1; visibleLine >= 0; --visibleLine) {
            Speech.Line line = lines.get(visibleLine);
            float remaining = (float) (line.expiresAt - world.time());
            // A line fades over its last 1.2 seconds; with 0.6 seconds left its alpha is 0.5.
            float alpha = remaining < 1.2f ? Math.max(0f, remaining / 1.2f) : 1f;
            float height = speechBubble(batch, headX, headY, directionX, directionY,
                    line.text, alpha, offset, visibleLine == lines.size() - 1);
            offset += height + 4f;
        }
    }

    private float speechBubble(SpriteBatch batch, float headX, float headY, float directionX,
                               float directionY, String text, float alpha, float offset, boolean tail) {
        // Bubble width limit is 280 pixels, down to 80 on narrow screens, minus 18 pixels of
        // padding for the text.
        int maxBubbleWidth = Math.min(280, Math.max(80, Gdx.graphics.getWidth() - 24));
        List<String> rows = wrap(text, maxBubbleWidth - 18f);
        float width = 40f;
        // The bubble is as wide as its widest row plus padding, and at least 40 pixels.
        for (String row : rows) { textLayout.setText(font, row); width = Math.max(width, textLayout.width + 18f); }
        float lineHeight = Math.max(14f, font.getLineHeight()), height = rows.size() * lineHeight + 8f;
        float screenWidth = Gdx.graphics.getWidth(), screenHeight = Gdx.graphics.getHeight();
        // The bubble centre lies along the stacking direction at offset plus half its height, then
        // the bubble is clamped 8 pixels inside the screen.
        float bubbleX = headX + directionX * (offset + height / 2f);
        float bubbleY = headY + directionY * (offset + height / 2f);
        float left = Math.max(8f, Math.min(screenWidth - width - 8f, bubbleX - width / 2f));
        float bottom = Math.max(8f, Math.min(screenHeight - height - 8f, bubbleY - height / 2f));
        batch.setColor(0.07f, 0.10f, 0.15f, 0.94f * alpha);
        batch.draw(region("white"), left, bottom, width, height);
        if (tail) {
            // The tail square follows the head horizontally but stays 12 pixels inside the bubble.
            // It sits on the bottom when the bubble stacks upwards and on the top otherwise.
            float tailX = Math.max(left + 12f, Math.min(left + width - 12f, headX));
            batch.draw(region("white"), tailX - 6, directionY >= 0 ? bottom - 7 : bottom + height - 5, 12, 12);
        }
        batch.setColor(0.78f, 0.66f, 0.38f, alpha);
        batch.draw(region("white"), left, bottom, width, 1);
        batch.draw(region("white"), left, bottom + height - 1, width, 1);
        batch.draw(region("white"), left, bottom, 1, height);
        batch.draw(region("white"), left + width - 1, bottom, 1, height);
        font.setColor(0.98f, 0.96f, 0.90f, alpha);
        // Rows are drawn from the top down, one line height apart.
        float rowY = bottom + height - 4f;
        for (String row : rows) { font.draw(batch, row, left + 9f, rowY); rowY -= lineHeight; }
        // Returns the height so bubbles() can stack the next bubble.
        font.setColor(Color.WHITE); batch.setColor(Color.WHITE); return height;
    }

    /**
     * Greedy wrap by measured width, splitting on any run of whitespace.
     */
    private List<String> wrap(String text, float maxWidth) {
        ArrayList<String> rows = new ArrayList<>(); String current = "";
        for (String word : text.split("\\s+")) {
            String candidate = current.length() == 0 ? word : current + " " + word;
            textLayout.setText(font, candidate);
            // A word that still fits is appended to the current row.
            if (textLayout.width <= maxWidth) current = candidate;
            else {
                // Otherwise the row is closed, and the word is placed code point by code point,
                // starting a new row whenever the next character would overflow.
                if (current.length() > 0) { rows.add(current); current = ""; }
                for (int i = 0; i < word.length();) {
                    // Steps by code point so surrogate pairs are never split.
                    int next = word.offsetByCodePoints(i, 1);
                    String glyph = word.substring(i, next), candidateGlyph = current + glyph;
                    textLayout.setText(font, candidateGlyph);
                    if (current.length() > 0 && textLayout.width > maxWidth) {
                        rows.add(current); current = glyph;
                    } else current = candidateGlyph;
                    i = next;
                }
            }
        }
        // An empty text still yields one empty row, so a bubble always has a height.
        if (current.length() > 0) rows.add(current); if (rows.isEmpty()) rows.add(""); return rows;
    }

    /**
     * Kind and type tests used to route actors; types match case-insensitively here and in most of
     * the tests below.
     */
    static boolean isCat(WorldModel.Entity entity) {
        return entity != null && "npc".equals(entity.kind) && "CAT".equalsIgnoreCase(entity.type);
    }
    static boolean isEmberMonster(WorldModel.Entity entity) {
        return entity != null && "monster".equals(entity.kind) && EmberMonsterGeometry.supports(entity.type);
    }
    static boolean isSwampMonster(WorldModel.Entity entity) {
        // Swamp monsters match by exact-case type: any SWAMP_ prefix plus four named types.
        return entity != null && "monster".equals(entity.kind)
                && (entity.type.startsWith("SWAMP_") || "GIANT_LEECH".equals(entity.type)
                || "POISON_SPIDER".equals(entity.type)
                || "LIZARDFOLK".equals(entity.type)
                || "TEMPLE_GUARDIAN".equals(entity.type));
    }
    static boolean isTroll(WorldModel.Entity entity) {
        return entity != null && "monster".equals(entity.kind)
                && ("TROLL".equalsIgnoreCase(entity.type)
                || "ICE_TROLL".equalsIgnoreCase(entity.type));
    }
    /**
     * Dragons match by type alone, whatever their kind.
     */
    static boolean isDragon(WorldModel.Entity entity) { return entity != null && "ancient_dragon".equalsIgnoreCase(entity.type); }
    static boolean isRat(WorldModel.Entity entity) { return entity != null && "monster".equals(entity.kind) && "RAT".equalsIgnoreCase(entity.type); }
    static boolean isOrc(WorldModel.Entity entity) { return entity != null && "monster".equals(entity.kind) && ("ORC".equalsIgnoreCase(entity.type) || "ANCIENT_ORC".equalsIgnoreCase(entity.type) || "ORC_WARLORD".equalsIgnoreCase(entity.type)); }

    /**
     * Looks up an actor view by its "kind:id" key.
     */
    public ObjectView actor(String id) { return actors.get(id); }

    /**
     * Returns the front-most visible object under the point by walking the sorted list from the
     * end, or null. Objects with an open roof are skipped.
     */
    public ObjectView pick(float tileX, float tileY) {
        for (int i = visible.size() - 1; i >= 0; --i) {
            ObjectView object = visible.get(i);
            if (!object.contains(tileX, tileY) || object.open) continue;
            // Model-drawn actors answer through playerModels.hit, and a miss moves on to the
            // object behind.
            if ("player".equals(object.kind) || isDragon(object.entity) || isRat(object.entity) || isOrc(object.entity) || isSwampMonster(object.entity) || isTroll(object.entity) || isEmberMonster(object.entity) || isCat(object.entity)) {
                if (playerModels.hit(object.id, tileX, tileY)) return object;
                continue;
            }
            AlphaMask mask = masks.get(object.region);
            // Sprite objects test the hit mask of their current region at the point's position
            // within the box, from 0 to 1; an object without a mask is hit anywhere in its box.
            if (mask == null || mask.hit((tileX - object.x) / object.w, (tileY - object.y) / object.h)) return object;
        }
        return null;
    }

    /**
     * Releases every texture and renderer this scene created, including the atlas and the font.
     */
    @Override public void dispose() { realmTextures.forEach(Texture::dispose); snowParticleTexture.dispose();
        snowTerrain.dispose(); swampTerrain.dispose(); dungeonTerrain.dispose();
        mountainWater.dispose(); mountainTerrain.dispose(); catBall.dispose();
        islandEdges.dispose(); playerModels.dispose();
        terrainModels.dispose(); atlas.dispose(); font.dispose(); }

    /**
     * Drawable scene object shared by scenery, actors, loot and home items; every field is public
     * and written by whichever builder created it.
     */
    public static final class ObjectView implements Comparable<ObjectView> {
        /**
         * style is -1 for everything but houses; footX to footH are the footprint tiles used for
         * anchoring and apple lookup; rotation counts quarter turns.
         */
        public String id, kind, region, name = ""; public float x, y, w, h, depth; public int rotation, layer, style = -1, footX, footY, footW, footH;
        public WorldModel.Entity entity; public boolean open; public int hp, maxHp; @Override public int compareTo(ObjectView other) {
            // At equal depth and layer, static objects sort first, entities next and the local
            // player last, so the player is drawn on top.
            if (depth == other.depth && layer == other.layer) {
                int group = entity != null ? 1 : id.equals("local") ? 2 : 0;
                int otherGroup = other.entity != null ? 1 : other.id.equals("local") ? 2 : 0;
                if (group != otherGroup) return group - otherGroup;
            }
            // Otherwise DrawOrder decides from depth, layer and id.
            return DrawOrder.compare(depth, layer, id, other.depth, other.layer, other.id); }
        /**
         * Half-open box test: the left and top edges are inside, the right and bottom edges are
         * not.
         */
        public boolean contains(float tileX, float tileY) { return tileX >= x && tileX < x + w && tileY >= y && tileY < y + h; } }
}
