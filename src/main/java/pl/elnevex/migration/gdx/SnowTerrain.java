/*
 * Draws the ground of a WorldMap as lazily built meshes, one per 16×16 tile chunk, using one
 * shader that shades water and snow differently. install empties the mesh cache and swaps the map.
 * draw builds each chunk the first time its key is passed, caches it, renders it and totals the
 * draw calls and triangles. Each vertex holds 10 floats: position, normal and an RGBA colour whose
 * alpha flags water and whose red carries the local share of road, which the shader turns into
 * packed snow.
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

final class SnowTerrain implements Disposable {
    private final ShaderProgram shader = new ShaderProgram(
            "attribute vec3 a_position;attribute vec3 a_normal;attribute vec4 a_color;uniform mat4 u_proj;" +
            "varying vec3 p,n;varying vec4 c;void main(){p=a_position;n=a_normal;c=a_color;gl_Position=u_proj*vec4(p.x,p.y-p.z*.52,0,1);gl_Position.z=(-p.y-p.z)*.002;}",
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
            "varying vec3 p,n;varying vec4 c;uniform float u_time;" +
            "float hash(vec2 x){return fract(sin(dot(x,vec2(127.1,311.7)))*43758.5453);}" +
            "float noise(vec2 q){vec2 i=floor(q),f=fract(q);f=f*f*(3.-2.*f);return mix(mix(hash(i),hash(i+vec2(1,0)),f.x),mix(hash(i+vec2(0,1)),hash(i+vec2(1,1)),f.x),f.y);}" +
            "void main(){vec3 normal=normalize(n),sun=normalize(vec3(-.6,-.9,1.));float diffuse=max(0.,dot(normal,sun));vec3 color=c.rgb;" +
            "if(c.a>.5){float wave=sin(p.x*2.+p.y+u_time*.7)*sin(p.y*2.3-u_time*.5);color+=vec3(.13,.18,.22)*pow(max(0.,wave),8.);}" +
            "else{float wind=noise(p.xy*.27),grain=noise(p.xy*26.);float compacted=smoothstep(.12,.88,c.r+(.5-noise(p.xy*2.))*c.r*.22);" +
            "vec3 fresh=mix(vec3(.82,.89,.96),vec3(.96,.97,.95),diffuse);color=mix(fresh,vec3(.76,.84,.90),compacted*.65);" +
            "float ridges=sin(p.x*2.2+p.y*.5+wind*8.);color*=.93+grain*.055+wind*.05-ridges*ridges*.016;" +
            "float sparkle=pow(max(0.,dot(reflect(-sun,normal),normalize(vec3(0.,-.8,1.)))),24.);" +
            "color+=vec3(.035,.040,.045)*sparkle*pow(hash(floor(p.xy*80.)),14.);color*=.77+.23*diffuse;}" +
            "gl_FragColor=vec4(color,1);}");
    /**
     * Null until install is called, and draw returns early while it is.
     */
    private WorldMap map;
    private final Map<Long, Mesh> chunks = new HashMap<>();
    /**
     * Per-frame statistics, reset at the start of each draw.
     */
    int drawCalls, triangles;

    /**
     * Fails at once with the compile log instead of rendering with a broken program.
     */
    SnowTerrain() { if (!shader.isCompiled()) throw new IllegalStateException(shader.getLog()); }

    /**
     * Clearing first disposes meshes built from the previous map, which would otherwise come back
     * from the cache under the same keys.
     */
    void install(WorldMap map) { clear(); this.map = map; }

    static float height(float x, float y) {
        // platform is the distance outside the rectangle x 29..71, y 27..64, and is negative
        // inside it; a ramps from 0 to 1 over the first 4 tiles outside and is then smoothstepped.
        // At (50,50) platform is -14, so a=0 and the height is .08; at (73,50) platform is 2, so
        // a=.5.
        float platform = Math.max(Math.max(29-x,x-71), Math.max(27-y,y-64)), a = Math.max(0, Math.min(1, platform/4));
        a = a*a*(3-2*a);
        return .08f + .055f*(float)(Math.sin((x-50)*.53)*Math.cos((y-50)*.41)) +
               a*(.24f+.24f*(float)Math.sin(x*.25+y*.15)+.16f*(float)Math.cos(y*.32-x*.10));
    }

    // Bilinearly interpolated share of road tiles around the point.
    private float packedAt(float x, float y) {
        // Shifting by .5 makes tile centres the sample points: x=3.0 becomes 2.5, so tiles 2 and 3
        // each weigh .5.
        x = Math.max(0, Math.min(map.width - 1, x - .5f));
        y = Math.max(0, Math.min(map.height - 1, y - .5f));
        int ix = (int)x, iy = (int)y, nx = Math.min(ix + 1, map.width - 1), ny = Math.min(iy + 1, map.height - 1);
        float fx = x - ix, fy = y - iy;
        return ((map.tile(ix, iy) == 'R' ? 1 : 0) * (1 - fx) + (map.tile(nx, iy) == 'R' ? 1 : 0) * fx) * (1 - fy)
                + ((map.tile(ix, ny) == 'R' ? 1 : 0) * (1 - fx) + (map.tile(nx, ny) == 'R' ? 1 : 0) * fx) * fy;
    }

    private Mesh build(int cx, int cy) {
        FloatArray v = new FloatArray(); ShortArray ids = new ShortArray();
        for (int y = cy * 16; y < Math.min(map.height, cy * 16 + 16); y++)
            for (int x = cx * 16; x < Math.min(map.width, cx * 16 + 16); x++) {
                boolean water = map.tile(x, y) == 'W';
                boolean road = map.tile(x, y) == 'R';
                for (int subdivisionY = 0; subdivisionY < 2; subdivisionY++) for (int subdivisionX = 0; subdivisionX < 2; subdivisionX++) {
                    float px = x + subdivisionX * .5f, py = y + subdivisionY * .5f;
                    // Index of this quad's first vertex. A full chunk has 16·16·4 quads of 4
                    // vertices, 4096 in all, which stays within the short index range.
                    int start = v.size / 10;
                    for (float[] q : new float[][]{{px,py},{px + .5f,py},{px + .5f,py + .5f},{px,py + .5f}}) {
                        float z = water ? -.28f : height(q[0], q[1]);
                        // Central differences over ±.1 give the slope, and the normal (-dz/dx,
                        // -dz/dy, 1) stays unnormalized because the fragment shader normalizes it.
                        float nx = water ? 0 : -(height(q[0] + .1f, q[1]) - height(q[0] - .1f, q[1])) / .2f;
                        float ny = water ? 0 : -(height(q[0], q[1] + .1f) - height(q[0], q[1] - .1f)) / .2f;
                        // Alpha 1 selects the shader's water branch; on land, red carries packedAt
                        // and the other channels stay 0.
                        v.addAll(q[0], q[1], z, nx, ny, 1,
                                water ? .15f : packedAt(q[0], q[1]),
                                water ? .35f : 0, water ? .48f : 0, water ? 1 : 0);
                    }
                    ids.addAll((short)start,(short)(start+1),(short)(start+2),(short)start,(short)(start+2),(short)(start+3));
                }
            }
        Mesh mesh = new Mesh(true, v.size / 10, ids.size, VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.ColorUnpacked());
        mesh.setVertices(v.items, 0, v.size); mesh.setIndices(ids.items, 0, ids.size); return mesh;
    }

    void draw(OrthographicCamera camera, Set<Long> keys, double time) {
        triangles = drawCalls = 0; if (map == null) return;
        // Depth is cleared and tested only for this pass, and culling is off so quads draw
        // whatever their winding.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT); Gdx.gl.glEnable(GL20.GL_DEPTH_TEST); Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        shader.bind(); shader.setUniformMatrix("u_proj", camera.combined); shader.setUniformf("u_time", (float)time);
        for (long key : keys) {
            // A chunk stays cached until clear runs, so tile edits made after install do not reach
            // an already built mesh.
            Mesh m = chunks.get(key);
            // Chunk key packs the chunk x in the high 32 bits and the chunk y in the low 32 bits.
            if (m == null) { m = build((int)(key >> 32), (int)key); chunks.put(key, m); }
            m.render(shader, GL20.GL_TRIANGLES); drawCalls++; triangles += m.getNumIndices() / 3;
        }
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Each mesh holds GPU buffers, so it is disposed before the map entry is dropped.
     */
    private void clear() { for (Mesh m : chunks.values()) m.dispose(); chunks.clear(); }
    @Override public void dispose() { clear(); shader.dispose(); }
}
