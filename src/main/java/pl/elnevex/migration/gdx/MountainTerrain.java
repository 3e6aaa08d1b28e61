package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pl.elnevex.migration.core.WorldMap;

/**
 * Faceted relief for the mountain map: walkable ground stays flat, blocked cells rise into snowy
 * crags, a stream bed is carved along streamX and the south rim drops as a cliff.
 */
final class MountainTerrain implements Disposable {
    /**
     * Same projection as the other terrains: height folds into screen y by 0.52 per unit, and
     * depth -(y + z) * 0.002 lets nearer rows and taller points win.
     */
    private static final String VERTEX = "attribute vec3 a_position;attribute vec3 a_normal;attribute vec4 a_color;uniform mat4 u_proj;" +
        "varying vec3 p,n;varying vec4 c;void main(){p=a_position;n=a_normal;c=a_color;gl_Position=u_proj*vec4(p.x,p.y-p.z*.52,0,1);gl_Position.z=(-p.y-p.z)*.002;}";
    /**
     * The colour carries the tile's ground tint; alpha 0 marks the cliff rim, which is all rock.
     * Ground turns to layered rock above 0.25, gets wet below 0 and snow-capped above about 3 on
     * faces that look up.
     */
    private static final String FRAGMENT = "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
        "varying vec3 p,n;varying vec4 c;" +
        "float hash(vec2 x){return fract(sin(dot(x,vec2(127.1,311.7)))*43758.5453);}" +
        "float noise(vec2 q){vec2 i=floor(q),f=fract(q);f=f*f*(3.-2.*f);return mix(mix(hash(i),hash(i+vec2(1,0)),f.x),mix(hash(i+vec2(0,1)),hash(i+vec2(1,1)),f.x),f.y);}" +
        "void main(){vec3 normal=normalize(n);float light=.42+.58*max(0.,dot(normal,normalize(vec3(-.5,-.8,1.))));" +
        "float grain=noise(p.xy*28.),patch=noise(p.xy*1.3+p.z);float rock=c.a<.5?1.:smoothstep(.25,.9,p.z);" +
        "vec3 color=mix(c.rgb*(.84+patch*.24+grain*.1),vec3(.45,.46,.48)*(.8+patch*.3+grain*.14),rock);" +
        "float strata=1.-smoothstep(.03,.12,abs(sin(p.z*8.+noise(p.xy*.6)*4.)));color*=1.-strata*rock*.24;" +
        "float wet=c.a<.5?0.:1.-smoothstep(-.15,0.,p.z);color=mix(color,vec3(.17,.22,.23)*(.8+grain*.4),wet);" +
        "float snow=c.a<.5?0.:smoothstep(3.,3.6,p.z+patch*.9)*smoothstep(.45,.8,normal.z);" +
        "color=mix(color,vec3(.86,.91,.97)*(.94+grain*.06),snow);gl_FragColor=vec4(color*light,1.);}";
    /** Height of the carved stream bed, below the flat ground around it. */
    private static final float BED = -.22f;
    /**
     * Ground tints by tile letter. STONY covers every other letter and the cliff rim.
     */
    private static final float[] MEADOW = {.30f, .42f, .20f};
    private static final float[] PATH = {.52f, .47f, .38f};
    private static final float[] DIRT = {.45f, .36f, .26f};
    private static final float[] PEBBLES = {.27f, .31f, .30f};
    private static final float[] STONY = {.50f, .50f, .48f};
    /**
     * Compiled as a field, so the terrain must be created with a live GL context.
     */
    private final ShaderProgram shader = new ShaderProgram(VERTEX, FRAGMENT);
    /**
     * Keyed by chunk coordinates packed as in draw.
     */
    private final Map<Long, Mesh> chunks = new HashMap<>();
    private WorldMap map;
    private String[] walk;
    private float[][] heights;
    /**
     * Counts for the most recent draw only; draw resets them first.
     */
    int drawCalls;
    int triangles;

    MountainTerrain() {
        if (!shader.isCompiled()) throw new IllegalStateException(shader.getLog());
    }

    /**
     * Ground is any cell inside the map that is water, or open by the walk mask row covering it;
     * without one, any tile other than 'X' is open.
     */
    private boolean ground(int x, int y) {
        if (x < 0 || y < 0 || x >= map.width || y >= map.height) return false;
        char t = map.tile(x, y);
        return t == 'W' || (walk != null && y < walk.length && x < walk[y].length()
                ? walk[y].charAt(x) == '1' : t != 'X');
    }

    /**
     * The shared terrain field draws flat and without depth test over this mesh, so it coats only
     * meadow tiles that are level and have ground south of them; a rock face in front would
     * otherwise show grass through it.
     */
    char grassAt(int x, int y, char tile) {
        // Ground heights are 0.01 to 0.07, so the test above 0 leaves out the carved stream bed,
        // where BED pulls heights below zero.
        return tile == 'G' && ground(x, y + 1) && height(x + .5f, y + .5f) > 0f ? tile : 0;
    }

    /**
     * Heights live on a half-tile grid of nodes, one larger than the map in each direction. Meshes
     * built for the previous map are disposed first.
     */
    void install(WorldMap next, String[] mask) {
        clear();
        map = next;
        walk = mask;
        // Node (i, j) sits at (i / 2, j / 2). For example, a 100x80 map gives 161 rows of 201
        // nodes.
        heights = new float[map.height * 2 + 1][map.width * 2 + 1];
        for (int j = 0; j <= map.height * 2; j++) {
            for (int i = 0; i <= map.width * 2; i++) {
                // 36 is 6 squared, the cap on the distance.
                float x = i * .5f, y = j * .5f, near = 36f;
                // Distance from the node to the nearest ground cell, 0 when the node lies on one,
                // capped at 6.
                for (int cy = (int) y - 7; cy <= (int) y + 6; cy++) {
                    for (int cx = (int) x - 7; cx <= (int) x + 6; cx++) {
                        if (!ground(cx, cy)) continue;
                        // The distance is to the cell's span [cx, cx + 1]. Node x 3.5 and cell 5
                        // give dx = 1.5, and a node inside or on the cell gives 0.
                        float dx = Math.max(0f, Math.max(cx - x, x - cx - 1)), dy = Math.max(0f, Math.max(cy - y, y - cy - 1));
                        near = Math.min(near, dx * dx + dy * dy);
                    }
                }
                float wall = (float) Math.sqrt(near);
                // ridge stays between 0.68 and 1.32.
                float ridge = 1f + .18f * (float) Math.sin(x * .43 + y * .29) + .14f * (float) Math.sin(x * .71 - y * .47);
                // crag stays within ±0.75, so it adds at most ±0.3 to the height.
                float crag = .45f * (float) Math.sin(x * 1.31 + y * .77) + .3f * (float) Math.sin(x * .53 - y * 1.13);
                // Ground stays between 0.01 and 0.07, so actors drawn at height 0 stand on it.
                // Rock steps up to at least about 0.7 and climbs with distance to a cap of 4.6
                // before the ridge factor.
                float h = wall == 0f ? .04f + .03f * (float) Math.sin(x * 1.37 + y * .83)
                        : Math.min(4.6f, 1.1f + wall * .8f) * ridge + crag * .4f;
                // Only the rows the stream runs through are carved.
                if (y >= 39f && y <= 64f) {
                    // The bed is flat within 0.6 of the course, wider than the water, and its
                    // banks rise back to the surrounding height over the next 0.9.
                    float t = Math.max(0f, Math.min(1f, (Math.abs(x - streamX(y)) - .6f) / .9f));
                    h = BED + (h - BED) * t * t * (3f - 2f * t);
                }
                heights[j][i] = h;
            }
        }
    }

    /** The stream winds around x = 45 from its spring at y = 39 down to the waterfall at y = 64. */
    static float streamX(float y) {
        // Stays between about 42.7 and 47.3.
        return 45f + 1.6f * (float) Math.sin(y * .31f) + .7f * (float) Math.sin(y * .83f + 1.2f);
    }

    /**
     * Interpolates the node grid over the same two triangles per half-tile quad that the mesh
     * uses, split along the diagonal from top right to bottom left, so it matches the drawn
     * ground exactly. Inputs are clamped to the map.
     */
    float height(float x, float y) {
        float gx = Math.max(0f, Math.min(map.width, x)) * 2f, gy = Math.max(0f, Math.min(map.height, y)) * 2f;
        // Clamping the cell index keeps ix + 1 and iy + 1 inside the grid at the far edge, where
        // fx or fy becomes 1.
        int ix = Math.min((int) gx, map.width * 2 - 1), iy = Math.min((int) gy, map.height * 2 - 1);
        float fx = gx - ix, fy = gy - iy;
        float a = heights[iy][ix], b = heights[iy][ix + 1], c = heights[iy + 1][ix], d = heights[iy + 1][ix + 1];
        // fx + fy <= 1 is the triangle holding corner a. The other triangle holds corner d; both
        // share the b–c diagonal.
        return fx + fy <= 1f ? a + (b - a) * fx + (c - a) * fy : d + (c - d) * (1f - fx) + (b - d) * (1f - fy);
    }

    /**
     * Adds one triangle of three (x, y, z) points with its own vertices and facet normal. Each
     * vertex is 10 floats: position, normal, then the colour with the rim flag as alpha.
     */
    private static void face(FloatArray v, ShortArray ids, float[] c, float flag, float... p) {
        float ux = p[3] - p[0], uy = p[4] - p[1], uz = p[5] - p[2], wx = p[6] - p[0], wy = p[7] - p[1], wz = p[8] - p[2];
        float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        for (int k = 0; k < 9; k += 3) {
            // Vertices are never shared; each triangle appends three new ones, indexed by the
            // vertex count before them.
            ids.add((short) (v.size / 10));
            v.addAll(p[k], p[k + 1], p[k + 2], nx / len, ny / len, nz / len, c[0], c[1], c[2], flag);
        }
    }

    /**
     * A chunk covers 16x16 cells, each split into four half-tile quads of two triangles, so at
     * most 6144 ground vertices plus the rim, well within the short index range. Chunks on the map
     * edge are smaller.
     */
    private Mesh build(int cx, int cy) {
        FloatArray v = new FloatArray(); ShortArray ids = new ShortArray();
        for (int y = cy * 16; y < Math.min(map.height, cy * 16 + 16); y++) {
            for (int x = cx * 16; x < Math.min(map.width, cx * 16 + 16); x++) {
                char t = map.tile(x, y);
                // Tile letters map to tints here; the same letters are tested in ground and
                // grassAt.
                float[] c = t == 'G' ? MEADOW : t == 'R' ? PATH : t == 'D' ? DIRT : t == 'W' ? PEBBLES : STONY;
                for (int sy = 0; sy < 2; sy++) for (int sx = 0; sx < 2; sx++) {
                    float ax = x + sx * .5f, ay = y + sy * .5f, bx = ax + .5f, by = ay + .5f;
                    // Both triangles wind so that their normals point up.
                    face(v, ids, c, 1f, ax, ay, height(ax, ay), bx, ay, height(bx, ay), ax, by, height(ax, by));
                    face(v, ids, c, 1f, bx, ay, height(bx, ay), bx, by, height(bx, by), ax, by, height(ax, by));
                }
                // The south rim drops as a cliff face to -6, the foot of MountainWater's waterfall.
                // Only this rim faces the camera; the others fold to nothing in this projection.
                if (y == map.height - 1) for (float ax = x; ax < x + 1; ax += .5f) {
                    float bx = ax + .5f, by = map.height;
                    // Flag 0 makes the fragment shader draw pure rock, with no wetness or snow.
                    face(v, ids, STONY, 0f, ax, by, height(ax, by), bx, by, height(bx, by), ax, by, -6f);
                    face(v, ids, STONY, 0f, bx, by, height(bx, by), bx, by, -6f, ax, by, -6f);
                }
            }
        }
        // Static mesh: a chunk is rebuilt after disposal, never updated in place.
        Mesh m = new Mesh(true, v.size / 10, ids.size, VertexAttribute.Position(), VertexAttribute.Normal(),
                VertexAttribute.ColorUnpacked());
        m.setVertices(v.items, 0, v.size);
        m.setIndices(ids.items, 0, ids.size);
        return m;
    }

    /**
     * Keys pack the chunk x in the high 32 bits and the chunk y in the low 32 bits. Missing chunks
     * are built lazily, and chunks whose keys are absent are disposed after drawing.
     */
    void draw(OrthographicCamera camera, Set<Long> keys) {
        triangles = 0;
        drawCalls = 0;
        // The counters stay zeroed when no map is installed.
        if (map == null) return;
        // Only depth is cleared, so colour drawn earlier in the frame stays. Blending is turned
        // back on at the end for whatever draws next.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // LEQUAL lets a later triangle at the same depth still draw; rows share depths along y.
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // With culling off, winding never hides a triangle.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        // Vertex alpha is the rim flag, not transparency, and the shader writes alpha 1.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        shader.bind();
        shader.setUniformMatrix("u_proj", camera.combined);
        for (Long key : keys) {
            Mesh m = chunks.get(key);
            if (m == null) {
                // The signed shift keeps a negative chunk x, and intValue takes the low 32 bits as
                // y.
                m = build((int) (key >> 32), key.intValue());
                chunks.put(key, m);
            }
            m.render(shader, GL20.GL_TRIANGLES);
            drawCalls++;
            triangles += m.getNumIndices() / 3;
        }
        // Pruning runs after drawing, so no chunk drawn this frame is disposed during it.
        Iterator<Map.Entry<Long, Mesh>> it = chunks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Mesh> e = it.next();
            if (!keys.contains(e.getKey())) {
                e.getValue().dispose();
                it.remove();
            }
        }
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void clear() {
        for (Mesh m : chunks.values()) m.dispose();
        chunks.clear();
    }

    @Override
    public void dispose() {
        clear();
        shader.dispose();
    }
}
