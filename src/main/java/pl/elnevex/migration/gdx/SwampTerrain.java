/*
 * Builds and draws swamp terrain for a loaded WorldMap as lazily built, cached meshes of 16×16
 * tiles, drawn with one shader. install swaps in a map and a SwampSurface, and the surface
 * supplies every height, normal and coast value used to build geometry. Each vertex holds ten
 * floats: position, normal and an RGBA colour whose alpha slot carries a material number, and both
 * shader stages branch on that number. draw builds any requested chunk not yet cached, renders it
 * and counts calls and triangles; meshes live until the next install or dispose.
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
import java.util.Map;
import java.util.Set;

import pl.elnevex.migration.core.WorldMap;

final class SwampTerrain implements Disposable {
    /**
     * Material numbers arrive in c.a and are tested with half-unit margins. Water (1) waves in z,
     * blades (4) sway with an amplitude scaled by sin(2z), and lily pads (5) bob gently. The
     * projection is oblique: screen y is y minus 0.52·z. Depth is -(y+z)·0.002, so larger y+z
     * gives smaller depth and wins the LEQUAL test; for example y=10, z=1 gives -0.022.
     */
    private static final String VERTEX = "attribute vec3 a_position;attribute vec3 a_normal;"
            + "attribute vec4 a_color;uniform mat4 u_proj;uniform float u_time;"
            + "varying vec3 p;varying vec3 n;varying vec4 c;"
            + "void main(){p=a_position;n=a_normal;c=a_color;"
            + "if(c.a>.5&&c.a<1.5){p.z+=sin(p.x*1.8+p.y*.8+u_time)*.026+sin(p.y*2.1-u_time*.7)*.014;}"
            + "if(c.a>3.5&&c.a<4.5){p.x+=sin(u_time*1.4+p.x*.8+p.y*.6)*.075*sin(p.z*2.);"
            + "p.y+=cos(u_time+p.y)*.04*sin(p.z*2.);}"
            + "if(c.a>4.5)p.z+=sin(u_time*.8+p.x+p.y)*.015;"
            + "gl_Position=u_proj*vec4(p.x,p.y-p.z*.52,0.,1.);"
            + "gl_Position.z=(-p.y-p.z)*.002;}";
    /**
     * Shading branches on the same material number as the vertex stage: 0 mud, 1 water, 2 wood
     * fibre, 3 stone seams, 4 blades, 5 or more lily pads. Value noise comes from a sine hash on
     * grid corners, smoothly blended. Light is 0.36 ambient plus diffuse from one fixed direction.
     * Water forces full light, and blades and lilies get a light floor.
     */
    private static final String FRAGMENT = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
            + "varying vec3 p;varying vec3 n;varying vec4 c;uniform float u_time;"
            + "float hash(vec2 q){return fract(sin(dot(q,vec2(127.1,311.7)))*43758.5453);}"
            + "float noise(vec2 q){vec2 i=floor(q),f=fract(q);f=f*f*(3.-2.*f);"
            + "return mix(mix(hash(i),hash(i+vec2(1,0)),f.x),mix(hash(i+vec2(0,1)),hash(i+vec2(1,1)),f.x),f.y);}"
            + "void main(){vec3 normal=normalize(n);"
            + "float light=.36+.64*max(0.,dot(normal,normalize(vec3(-.55,-.8,1.))));"
            + "vec3 color=c.rgb;float grain=noise(p.xy*31.);"
            // Mossy mud that darkens and gets wetter in low hollows.
            + "if(c.a<.5){float moss=noise(p.xy*.38+noise(p.xy*.11)*2.);"
            + "float wet=1.-smoothstep(.12,.65,p.z);"
            + "color=mix(vec3(.30,.23,.12),vec3(.22,.39,.14),smoothstep(.3,.72,moss));"
            + "color*=.78+noise(p.xy*3.2)*.27+grain*.08;"
            + "float ruts=pow(1.-abs(sin(p.x*3.+noise(p.xy*.6)*7.+p.y*.8)),14.);"
            + "color*=1.-ruts*.14;color=mix(color,vec3(.20,.22,.12),wet*.6);"
            + "light+=wet*pow(max(0.,normal.z),12.)*.1;}"
            // Animated water with eddies, glints and rings near the shore.
            + "else if(c.a<1.5){vec2 flow=p.xy+vec2(u_time*.08,-u_time*.055);"
            + "float eddy=noise(flow*.65);"
            + "float ripple=sin(p.x*3.4+p.y*1.7+eddy*5.-u_time*1.4)*sin(p.y*2.8+eddy*3.+u_time*.9);"
            + "float shore=c.r;"
            + "color=mix(vec3(.035,.14,.16),vec3(.23,.25,.12),shore*.65);"
            + "color*=.78+noise(flow*1.3)*.36;float gleam=pow(max(0.,ripple),12.);"
            + "color+=vec3(.18,.32,.28)*gleam;"
            + "float ring=sin(p.x*1.3+p.y*2.4+eddy*6.-u_time*.6);"
            + "color+=vec3(.16,.20,.12)*shore*pow(max(0.,ring),22.);light=1.;}"
            + "else if(c.a<2.5){float fiber=noise(vec2(p.x*38.,p.y*5.));"
            + "color*=.72+fiber*.37+grain*.13;float split=pow(abs(sin(p.x*28.+noise(p.xy*3.)*2.)),24.);"
            + "color*=1.-split*.16;}"
            + "else if(c.a<3.5){float seam=pow(1.-abs(sin(p.x*3.7+p.y*2.1+noise(p.xy*2.)*5.)),16.);"
            + "color*=.8+noise(p.xy*8.)*.3; color*=1.-seam*.25;}"
            + "else if(c.a<4.5){color*=.8+grain*.23;light=max(.68,light);}"
            + "else{color*=.85+grain*.2;light=max(.7,light);}"
            + "gl_FragColor=vec4(color*light,1.);}";
    /**
     * Compiled when the object is created; the constructor rejects a failed compile.
     */
    private final ShaderProgram shader = new ShaderProgram(VERTEX, FRAGMENT);
    /**
     * Key layout: chunk x in the upper 32 bits, chunk y in the lower 32, as unpacked in draw.
     */
    private final Map<Long, Mesh> chunks = new HashMap<Long, Mesh>();
    private WorldMap map;
    private SwampSurface surface;
    /**
     * Per-frame statistics, reset and refilled by each draw call.
     */
    int drawCalls;
    int triangles;
    /**
     * RGB only; point appends the material number as the fourth colour component.
     */
    private static final float[] MUD = {.25f, .30f, .13f};
    private static final float[] WOOD = {.37f, .27f, .13f};
    private static final float[] STONE = {.43f, .47f, .35f};

    SwampTerrain() {
        // Fails fast with the GLSL log rather than rendering with an unusable program.
        if (!shader.isCompiled()) throw new IllegalStateException(shader.getLog());
    }

    void install(WorldMap loaded) {
        // Old meshes were built from the previous map, so they are disposed before the new surface
        // replaces it.
        clear();
        map = loaded;
        surface = new SwampSurface(loaded);
    }

    float height(float x, float y) {
        // Returns 0 until a map has been installed.
        return surface == null ? 0 : surface.height(x, y);
    }

    private void point(FloatArray v, float x, float y, float z, float nx, float ny, float nz, float[] c, int material) {
        v.addAll(x, y, z, nx, ny, nz, c[0], c[1], c[2], material);
    }

    private void face(FloatArray v, ShortArray i, float[][] pts, float nx, float ny, float nz, float[] c, int material) {
        // Ten floats per vertex, so this is the index the next vertex will get.
        int first = v.size / 10;
        for (float[] p : pts) point(v, p[0], p[1], p[2], nx, ny, nz, c, material);
        // The quad splits into triangles (0,1,2) and (0,2,3), so the four points must go around
        // the quad in order.
        i.addAll((short) first, (short) (first + 1), (short) (first + 2), (short) first, (short) (first + 2), (short) (first + 3));
    }

    /**
     * Emits the top and four sides but no bottom, all as material 2, with flat axis normals.
     */
    private void box(FloatArray v, ShortArray i, float x, float y, float w, float d, float bottom, float top, float[] c) {
        face(v, i, new float[][]{{x, y, top}, {x + w, y, top}, {x + w, y + d, top}, {x, y + d, top}}, 0, 0, 1, c, 2);
        face(v, i, new float[][]{{x, y, bottom}, {x + w, y, bottom}, {x + w, y, top}, {x, y, top}}, 0, -1, 0, c, 2);
        face(v, i, new float[][]{{x, y + d, bottom}, {x + w, y + d, bottom}, {x + w, y + d, top}, {x, y + d, top}}, 0, 1, 0, c, 2);
        face(v, i, new float[][]{{x, y, bottom}, {x, y + d, bottom}, {x, y + d, top}, {x, y, top}}, -1, 0, 0, c, 2);
        face(v, i, new float[][]{{x + w, y, bottom}, {x + w, y + d, bottom}, {x + w, y + d, top}, {x + w, y, top}}, 1, 0, 0, c, 2);
    }

    private void ground(FloatArray v, ShortArray i, float x, float y, char t) {
        int first = v.size / 10;
        for (float[] q : new float[][]{{x, y}, {x + .5f, y}, {x + .5f, y + .5f}, {x, y + .5f}}) {
            // The normal z is fixed at 1 and x/y come from the surface, so the shader's normalize
            // gives the slope. 'S' tiles become stone (3); all other tiles become mud (0).
            point(v, q[0], q[1], surface.ground(q[0], q[1]), surface.normalX(q[0], q[1]), surface.normalY(q[0], q[1]), 1,
                    t == 'S' ? STONE : MUD, t == 'S' ? 3 : 0);
        }
        i.addAll((short) first, (short) (first + 1), (short) (first + 2), (short) first, (short) (first + 2), (short) (first + 3));
    }

    private void water(FloatArray v, ShortArray i, float x, float y) {
        int first = v.size / 10;
        for (float[] q : new float[][]{{x, y}, {x + .5f, y}, {x + .5f, y + .5f}, {x, y + .5f}}) {
            // Coast value clamped to 0..1 and stored in the red channel, which the water shader
            // reads as shore strength.
            float shore = Math.max(0, Math.min(1, surface.coast(q[0], q[1])));
            point(v, q[0], q[1], SwampSurface.WATER, 0, 0, 1, new float[]{shore, .18f, .20f}, 1);
        }
        i.addAll((short) first, (short) (first + 1), (short) (first + 2), (short) first, (short) (first + 2), (short) (first + 3));
    }

    /**
     * Two crossed strips, one in the x–z plane and one in the y–z plane. Each has three segments
     * whose half-width tapers to zero at the top; for example step 0 spans widths w to 2w/3. Lean
     * grows with the square of height fraction, so the tip bends most.
     */
    private void blade(FloatArray v, ShortArray i, float x, float y, float height, float width, float lean, float[] color) {
        float base = surface.ground(x, y);
        for (int side = 0; side < 2; side++) {
            for (int step = 0; step < 3; step++) {
                float a = step / 3f;
                float b = (step + 1) / 3f;
                float wa = width * (1 - a);
                float wb = width * (1 - b);
                float xa = x + lean * a * a;
                float xb = x + lean * b * b;
                float[][] q = side == 0
                        ? new float[][]{{xa - wa, y, base + height * a}, {xa + wa, y, base + height * a}, {xb + wb, y, base + height * b}, {xb - wb, y, base + height * b}}
                        : new float[][]{{xa, y - wa, base + height * a}, {xa, y + wa, base + height * a}, {xb, y + wb, base + height * b}, {xb, y - wb, base + height * b}};
                // Normals are unnormalised with a small upward tilt; the shader normalises them.
                face(v, i, q, side == 0 ? 0 : 1, side == 0 ? -1 : 0, .25f, color, 4);
            }
        }
    }

    private void vegetation(FloatArray v, ShortArray i, int x, int y) {
        int seed = hash(x, y);
        float coast = surface.coast(x + .5f, y + .5f);
        char t = map.tile(x, y);
        // Grass only on one tile in four, chosen by the two low seed bits. Tiles with coast below
        // 3 get taller, thinner reeds.
        if ((t == 'G' || t == 'D') && (seed & 3) == 0) {
            boolean reed = coast < 3;
            int stalks = reed ? 7 : 5;
            for (int n = 0; n < stalks; n++) {
                float px = x + .16f + unit(seed + n * 711) * .68f;
                float py = y + .16f + unit(seed + n * 913) * .68f;
                float h = (reed ? .70f : .24f) + unit(seed + n * 397) * (reed ? .75f : .30f);
                blade(v, i, px, py, h, reed ? .025f : .04f, (unit(seed + n * 131) - .5f) * .28f,
                        reed ? new float[]{.38f, .49f, .18f} : new float[]{.30f, .46f, .14f});
                // Every third reed gets a slightly taller, wider brown blade at the same spot.
                if (reed && n % 3 == 0) blade(v, i, px, py, h + .07f, .04f, .025f, new float[]{.53f, .37f, .13f});
            }
        }
        // A lily pad on about one water tile in sixteen, using the four low seed bits.
        if (t == 'W' && (seed & 15) == 0) {
            float px = x + .5f, py = y + .5f, r = .23f + unit(seed) * .20f;
            int center = v.size / 10;
            float z = .132f;
            point(v, px, py, z, 0, 0, 1, new float[]{.20f, .42f, .15f}, 5);
            // Lily pad fan: the rim stops short of a full circle, leaving a notch.
            for (int n = 0; n <= 12; n++) {
                // Thirteen rim points span 2π−0.4 radians starting at 0.20. The twelve fan
                // triangles each use the centre and two neighbouring rim vertices.
                double a = .20 + n * (Math.PI * 2 - .4) / 12;
                point(v, px + (float) Math.cos(a) * r, py + (float) Math.sin(a) * r, z, 0, 0, 1, new float[]{.26f, .48f, .19f}, 5);
                if (n > 0) i.addAll(new short[]{(short) center, (short) (center + n), (short) (center + n + 1)});
            }
        }
    }
    /**
     * The hash uses wrapping int arithmetic, then folds the high bits down with an unsigned shift.
     * unit keeps the low 10 bits and scales them to 0..1; for example s=1023 gives 1.0 and s=1024
     * gives 0.
     */
    private static int hash(int x,int y){int n=x*73428767+y*912931+8191;return n^(n>>>13);}private static float unit(int s){return(s&1023)/1023f;}

    private Mesh build(int cx, int cy) {
        FloatArray v = new FloatArray();
        ShortArray i = new ShortArray();
        // Tiles are clamped to the map size, so edge chunks can hold fewer than 16×16 tiles.
        for (int y = cy * 16; y < Math.min(map.height, cy * 16 + 16); y++) {
            for (int x = cx * 16; x < Math.min(map.width, cx * 16 + 16); x++) {
                char t = map.tile(x, y);
                for (int subY = 0; subY < 2; subY++)
                    for (int subX = 0; subX < 2; subX++) {
                        // Each tile is split into four half-unit quads so surface detail follows
                        // the sub-tile grid.
                        float px = x + subX * .5f, py = y + subY * .5f;
                        ground(v, i, px, py, t);
                        float low = Math.min(Math.min(surface.ground(px, py), surface.ground(px + .5f, py)), Math.min(surface.ground(px, py + .5f), surface.ground(px + .5f, py + .5f)));
                        // Water is also laid over low ground, meaning any corner below 0.12, not
                        // only over 'W' tiles.
                        if (t == 'W' || low < .12f) water(v, i, px, py);
                    }
                if (t == 'R') {
                    // Boardwalk of separate planks with slightly varied tops, plus an occasional post.
                    for (int plank = 0; plank < 5; plank++) {
                        // The height jitter stays within ±0.012 and is seeded per plank. The
                        // planks are 0.185 deep at a 0.2 pitch, leaving thin gaps.
                        float shift = (unit(hash(x + plank, y)) - .5f) * .024f;
                        box(v, i, x + .014f, y + plank * .200f, .972f, .185f, .980f, SwampSurface.DECK + shift, WOOD);
                    }
                    // Because x·7 is a multiple of 7, this passes exactly when y is a multiple of
                    // 7, whatever x is.
                    if ((x * 7 + y * 11) % 7 == 0) box(v, i, x + .04f, y + .06f, .10f, .1f, -.15f, 1.72f, new float[]{.29f, .21f, .10f});
                }
                vegetation(v, i, x, y);
            }
        }
        int vertices = v.size / 10;
        // Indices are 16-bit, so a chunk cannot address 65536 or more vertices.
        if (vertices >= 65536) throw new IllegalStateException("Swamp chunk exceeds index capacity: " + vertices);
        Mesh m = new Mesh(true, vertices, i.size, VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.ColorUnpacked());
        m.setVertices(v.items, 0, v.size);
        m.setIndices(i.items, 0, i.size);
        return m;
    }

    void draw(OrthographicCamera camera, Set<Long> keys, double time) {
        triangles = 0;
        drawCalls = 0;
        // Counters stay at zero when no map is installed.
        if (map == null) return;
        // Clearing depth lets each frame's terrain depth test start fresh. Culling is off, so
        // faces draw whichever way they wind.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        shader.bind();
        shader.setUniformMatrix("u_proj", camera.combined);
        shader.setUniformf("u_time", (float) time);
        for (long key : keys) {
            Mesh m = chunks.get(key);
            if (m == null) {
                // For example, key (2L<<32)|5 builds chunk (2,5), covering tiles x 32–47 and y
                // 80–95.
                m = build((int) (key >> 32), (int) key);
                chunks.put(key, m);
            }
            m.render(shader, GL20.GL_TRIANGLES);
            drawCalls++;
            triangles += m.getNumIndices() / 3;
        }
        // Leaves depth testing off and standard alpha blending on for whatever draws next.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void clear() {
        for (Mesh m : chunks.values()) m.dispose();
        chunks.clear();
    }

    public void dispose() {
        clear();
        shader.dispose();
    }
}
