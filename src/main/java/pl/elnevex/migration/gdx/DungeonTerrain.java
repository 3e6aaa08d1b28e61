/*
 * Builds and draws a lit 3D relief for a tile map. install() first turns the map and an optional
 * walk mask into a grid of corner heights: low flat floor next to open tiles, and mounds that grow
 * with distance from open ground. draw() turns each requested 16-by-16-tile chunk into a cached
 * mesh the first time it is asked for, renders it with the embedded shader, and frees any cached
 * chunk that was not requested that frame. install() must run before height() or draw() can do any
 * work, and lights() feeds the shader's eight point lights.
 */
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
 * Continuous sampled relief for the dungeon floor: natural low hummocks that 
 * rise toward walls. 
 */
final class DungeonTerrain implements Disposable {
    /**
     * Projects a point by sliding it up the screen by .52 of its height, so raised ground rises on
     * screen. Depth is taken from -(y + z) * .002, so points with larger y or greater height get
     * smaller depth values and pass the LEQUAL depth test against what lies behind them.
     */
    private static final String VERTEX = "attribute vec3 a_position;attribute vec3 a_normal;attribute vec4 a_color;uniform mat4 u_proj;" +
        "varying vec3 v_p;varying vec3 v_n;varying vec4 v_c;void main(){v_p=a_position;v_n=a_normal;v_c=a_color;" +
        "gl_Position=u_proj*vec4(a_position.x,a_position.y-a_position.z*.52,0.,1.);gl_Position.z=(-a_position.y-a_position.z)*.002;}";
    /**
     * Shades by height. Ground near z 0 gets a grey base with joint lines, and higher ground fades
     * toward the vertex colour with strata seams. Each u_lights entry is read as xy position, z
     * radius and w strength, for a light hanging at height 1.6. Its falloff is squared: at half
     * the radius a light adds a quarter of its strength times the angle term.
     */
    private static final String FRAGMENT = "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
        "varying vec3 v_p;varying vec3 v_n;varying vec4 v_c;uniform vec4 u_lights[8];" +
        "float hash(vec3 p){return fract(sin(dot(p,vec3(127.1,311.7,74.7)))*43758.5453);}" +
        "float noise(vec3 p){vec3 i=floor(p),f=fract(p);f=f*f*(3.-2.*f);return mix(mix(hash(i),hash(i+vec3(1,0,0)),f.x),mix(hash(i+vec3(0,1,0)),hash(i+vec3(1,1,0)),f.x),f.y);}" +
        "void main(){vec3 p=v_p;vec3 n=normalize(v_n);float rock=smoothstep(.12,.8,p.z);" +
        "float grain=noise(p*36.),mineral=noise(p*3.7);float strata=sin(p.z*17.+noise(p*2.)*3.+p.x*.6);float seam=1.-smoothstep(.02,.09,abs(strata));" +
        "vec3 color=mix(vec3(.28,.29,.29),v_c.rgb,rock)*(.87+mineral*.24+grain*.10);color*=1.-seam*rock*.26;" +
        "vec2 q=p.xy+vec2(noise(p*.8),noise(p*.8+3.))*.28;float joints=abs(sin(q.x*2.9+noise(vec3(q*.9,0.))*6.)*sin(q.y*3.1+noise(vec3(q*.9+5.,0.))*6.));" +
        "color*=1.-(1.-smoothstep(.012,.065,joints))*(1.-rock)*.20;" +
        "vec3 lighting=vec3(.53,.57,.64)*(.65+.35*max(0.,dot(n,normalize(vec3(-.4,-.7,1.)))));" +
        "for(int i=0;i<8;i++){vec4 l=u_lights[i];vec3 d=vec3(l.xy-p.xy,1.6-p.z);float fall=max(0.,1.-length(d)/l.z);" +
        "lighting+=vec3(1.0,.54,.21)*fall*fall*l.w*(.4+.6*max(0.,dot(n,normalize(d))));}float contact=mix(1.,.65,smoothstep(.12,.55,p.z))+.1*rock;" +
        "gl_FragColor=vec4(color*lighting*contact,1.);}";
    private final ShaderProgram shader = new ShaderProgram(VERTEX, FRAGMENT);
    /**
     * Holds meshes keyed by chunk, with the chunk's x in the high 32 bits and its y in the low 32
     * bits, as decoded in draw().
     */
    private final Map<Long, Mesh> chunks = new HashMap<>();
    private WorldMap map;
    private String[] walk;
    private float[][] heights;
    int drawCalls;
    int triangles;
    /**
     * Holds 8 lights of 4 floats each, in the order the fragment shader reads u_lights.
     */
    private final float[] lights = new float[32];

    void lights(float[] value) {
        // Copies exactly 32 floats, so the value passed in needs at least 32 elements or the copy
        // throws.
        System.arraycopy(value, 0, lights, 0, 32);
    }

    DungeonTerrain() {
        if (!shader.isCompiled()) {
            throw new IllegalStateException(shader.getLog());
        }
    }

    /**
     * Any tile outside the map counts as blocked. Where the mask has a row long enough to cover x,
     * '1' means open; otherwise every tile except 'X' is open.
     */
    private boolean open(int x, int y) {
        return x >= 0 && y >= 0 && x < map.width && y < map.height
                && (walk != null && y < walk.length && x < walk[y].length()
                ? walk[y].charAt(x) == '1' : map.tile(x, y) != 'X');
    }

    void install(WorldMap next, String[] mask) {
        // Frees the previous map's chunk meshes so stale geometry is never drawn over the new map.
        clear();
        map = next;
        walk = mask;
        // Holds one height per tile corner, so the grid is one larger than the map on each axis.
        heights = new float[map.height + 1][map.width + 1];
        for (int y = 0; y <= map.height; y++) {
            for (int x = 0; x <= map.width; x++) {
                // Takes the distance to the nearest open tile within a 13-by-13 window, capped at
                // 6 when none is found.
                float wall = 6f;
                for (int dy = -6; dy <= 6; dy++) {
                    for (int dx = -6; dx <= 6; dx++) {
                        if (open(x + dx, y + dy)) {
                            wall = Math.min(wall, (float) Math.sqrt(dx * dx + dy * dy));
                        }
                    }
                }
                // Corner (x, y) touches tiles (x-1..x, y-1..y). An open tile at (x, y) already
                // gives a distance of 0, so these three checks make any corner that touches open
                // ground count as floor.
                if (open(x - 1, y) || open(x, y - 1) || open(x - 1, y - 1)) {
                    wall = 0f;
                }
                float mound = 1.1f + .16f * (float) Math.sin(x * .49 + y * .31)
                        + .12f * (float) Math.sin(x * .77 - y * .53);
                float noise = .42f * (float) Math.sin(x * 1.37 + y * .73)
                        + .26f * (float) Math.sin(x * .57 - y * 1.19);
                // Floor corners stay between .01 and .12. Elsewhere, a distance of 2 gives
                // min(3.4, 1.2 + 1.8) = 3.0 before the mound and noise terms are applied; the 3.4
                // cap is reached from a distance of about 2.44.
                heights[y][x] = wall < .1f
                        ? .065f + .055f * (float) Math.sin(x * 1.37 + y * .83)
                        : Math.min(3.4f, 1.2f + wall * .9f) * mound + noise * .35f;
            }
        }
    }

    /**
     * Bilinearly interpolates the four surrounding corners after clamping to the map. For example,
     * x = 2.25 gives ix = 2 and fx = .25, so the result weights corner 2 by .75 and corner 3 by
     * .25.
     */
    float height(float x, float y) {
        x = Math.max(0f, Math.min(map.width, x));
        y = Math.max(0f, Math.min(map.height, y));
        int ix = (int) x, iy = (int) y;
        int nx = Math.min(ix + 1, map.width), ny = Math.min(iy + 1, map.height);
        float fx = x - ix, fy = y - iy;
        return (heights[iy][ix] * (1f - fx) + heights[iy][nx] * fx) * (1f - fy)
                + (heights[ny][ix] * (1f - fx) + heights[ny][nx] * fx) * fy;
    }

    private void point(FloatArray data, float x, float y) {
        float h = height(x, y);
        // Uses central differences over a .5 span, so the .25 in the length term (.5 squared)
        // gives the unnormalised normal (-dx, -dy, .5).
        float dx = height(x + .25f, y) - height(x - .25f, y);
        float dy = height(x, y + .25f) - height(x, y - .25f);
        float len = (float) Math.sqrt(dx * dx + dy * dy + .25f);
        boolean walkable = h < .03f;
        map.tile(Math.min(map.width - 1, (int) x), Math.min(map.height - 1, (int) y));
        // Tints non-floor points toward moss, strongest on low slopes and fading out as height
        // grows.
        float moss = walkable ? 0f : Math.max(0f, .12f - h * .055f);
        // Writes ten floats per vertex, in the order of the attributes built in mesh(): position,
        // normal, then an RGBA colour.
        data.addAll(x, y, h, -dx / len, -dy / len, .5f / len,
                .43f - moss * .25f, .44f + moss * .05f, .45f - moss * .2f, 1f);
    }

    private Mesh mesh(FloatArray v, ShortArray i) {
        Mesh m = new Mesh(true, v.size / 10, i.size, VertexAttribute.Position(), VertexAttribute.Normal(),
                VertexAttribute.ColorUnpacked());
        m.setVertices(v.items, 0, v.size);
        m.setIndices(i.items, 0, i.size);
        return m;
    }

    private Mesh build(int cx, int cy) {
        FloatArray v = new FloatArray(); ShortArray i = new ShortArray();
        // Samples at half-tile spacing, capped at the map edge. With a map 20 wide, chunk 1 spans
        // 4 tiles, so w = 8 quads.
        int w = Math.min(16, map.width - cx * 16) * 2, h = Math.min(16, map.height - cy * 16) * 2;
        for (int y = 0; y <= h; y++) {
            for (int x = 0; x <= w; x++) {
                point(v, cx * 16 + x * .5f, cy * 16 + y * .5f);
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Vertex a is the top-left corner of a quad in the (w + 1)-wide grid, and c is the
                // one just below it. Each quad becomes two triangles.
                int a = y * (w + 1) + x, c = a + w + 1;
                i.addAll((short) a, (short) c, (short) (a + 1), (short) (a + 1), (short) c, (short) (c + 1));
            }
        }
        // Gives every triangle its own three vertices so each face can carry its own normal. A
        // full chunk makes 32 * 32 * 2 = 2048 triangles, or 6144 vertices, which stays within
        // short indices.
        FloatArray facets = new FloatArray(); ShortArray ids = new ShortArray();
        for (int t = 0; t < i.size; t += 3) {
            int a = i.get(t) * 10, c = i.get(t + 1) * 10, d = i.get(t + 2) * 10;
            float ax = v.get(c) - v.get(a), ay = v.get(c + 1) - v.get(a + 1), az = v.get(c + 2) - v.get(a + 2);
            float bx = v.get(d) - v.get(a), by = v.get(d + 1) - v.get(a + 1), bz = v.get(d + 2) - v.get(a + 2);
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            // Flips the face normal to point up whichever way the triangle winds.
            if (nz < 0f) {
                nx = -nx; ny = -ny; nz = -nz;
            }
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            for (int index : new int[]{a, c, d}) {
                int id = facets.size / 10;
                for (int k = 0; k < 10; k++) {
                    // Blends 65% of the face normal with 35% of the smooth per-point normal, so
                    // facets show without hard edges. The result is not renormalised; the fragment
                    // shader normalises it.
                    facets.add(k == 3 ? nx / len * .65f + v.get(index + 3) * .35f
                            : k == 4 ? ny / len * .65f + v.get(index + 4) * .35f
                            : k == 5 ? nz / len * .65f + v.get(index + 5) * .35f : v.get(index + k));
                }
                ids.add((short) id);
            }
        }
        for (int y = cy * 16; y < Math.min(map.height, cy * 16 + 16); y++) {
            for (int x = cx * 16; x < Math.min(map.width, cx * 16 + 16); x++) {
                // Places rocks only on blocked tiles that border open ground on a side, and picks
                // roughly a third of them by a fixed rule. For example, x = 1 and y = 1 give 48 %
                // 3 == 0, so that tile gets a rock.
                if (!open(x, y) && (open(x + 1, y) || open(x - 1, y) || open(x, y + 1) || open(x, y - 1))
                        && (x * 17 + y * 31) % 3 == 0) {
                    rock(facets, ids, x + .5f, y + .5f);
                }
            }
        }
        return mesh(facets, ids);
    }

    private void rock(FloatArray v, ShortArray ids, float x, float y) {
        // Uses a radius between .25 and .51 and a peak 1 to 1.7 above the ground.
        float base = height(x, y), radius = .38f + .13f * (float) Math.sin(x * 7f + y);
        float rise = 1f + .7f * (float) Math.abs(Math.sin(x + y * 3f));
        // Makes seven triangles that fan up to an apex set slightly off centre. Each triangle has
        // its own outward, tilted normal.
        for (int side = 0; side < 7; side++) {
            double a = side * Math.PI * 2 / 7, b = (side + 1) * Math.PI * 2 / 7;
            float ax = x + (float) Math.cos(a) * radius, ay = y + (float) Math.sin(a) * radius;
            float bx = x + (float) Math.cos(b) * radius, by = y + (float) Math.sin(b) * radius;
            float nx = (float) Math.cos((a + b) / 2), ny = (float) Math.sin((a + b) / 2);
            int start = v.size / 10;
            v.addAll(ax, ay, base, nx, ny, .45f, .4f, .42f, .44f, 1f,
                    bx, by, base, nx, ny, .45f, .4f, .42f, .44f, 1f,
                    x + .09f, y - .05f, base + rise, nx, ny, .45f, .47f, .48f, .49f, 1f);
            ids.addAll((short) start, (short) (start + 1), (short) (start + 2));
        }
    }

    void draw(OrthographicCamera camera, Set<Long> keys) {
        // Resets the per-frame statistics before the early return, so a frame with no map reports
        // zero.
        triangles = 0;
        drawCalls = 0;
        if (map == null) {
            return;
        }
        // Clears only depth, keeping the colour already drawn, so the terrain is depth-tested
        // against itself only.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        shader.bind();
        shader.setUniformMatrix("u_proj", camera.combined);
        shader.setUniform4fv("u_lights[0]", lights, 0, 32);
        for (Long key : keys) {
            Mesh m = chunks.get(key);
            if (m == null) {
                // Builds a missing chunk lazily from the packed key and caches it.
                m = build((int) (key >> 32), key.intValue());
                chunks.put(key, m);
            }
            m.render(shader, GL20.GL_TRIANGLES);
            drawCalls++;
            triangles += m.getNumIndices() / 3;
        }
        // Frees every cached chunk that was not requested this frame, so the cache only ever holds
        // the visible set.
        Iterator<Map.Entry<Long, Mesh>> it = chunks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Mesh> e = it.next();
            if (!keys.contains(e.getKey())) {
                e.getValue().dispose();
                it.remove();
            }
        }
        // Leaves depth testing off and standard alpha blending on for whatever draws next.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void clear() {
        for (Mesh m : chunks.values()) {
            m.dispose();
        }
        chunks.clear();
    }

    @Override
    public void dispose() {
        clear();
        shader.dispose();
    }
}
