/*
 * Keeps GPU meshes for square terrain chunks, each keyed by a long that packs two chunk
 * coordinates, and draws them all with one shader that bends vegetation around moving bodies. sync
 * must run before draw: it builds missing or invalidated chunks from TerrainField patches,
 * rebuilds everything when the biome or economy flag changes, and disposes chunks whose keys were
 * not requested. draw binds the shader, uploads camera, time and body uniforms, renders every
 * cached mesh, and records drawCalls and triangles for that frame.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class TerrainModels implements Disposable {
    /**
     * Each slot is one vec4: xy is a body's feet position and zw its movement, so the bodies array
     * passed to draw needs at least 48 floats.
     */
    static final int BODY_SLOTS = 12;
    /**
     * a_sway up to 1 is the bend strength and anything above 1 is drift, so a_sway 1.5 gives sway
     * 1 and drift 0.5. A body bends a vertex only when its squared movement is at least 0.04
     * (speed 0.2), with full effect at the feet fading to none at distance 1.9. The summed push is
     * capped at length 0.28, and a_position.z lifts the vertex upward on screen by 0.42 per unit.
     */
    private static final String VERTEX = "attribute vec3 a_position; attribute vec4 a_color; attribute float a_sway;\n"
        + "uniform mat4 u_proj; uniform float u_time; uniform vec4 u_body[" + BODY_SLOTS + "];\n"
        + "varying vec4 v_color;\n"
        + "void main(){vec2 push=vec2(0.0); float stirred=0.0; float sway=min(a_sway,1.0); float drift=max(a_sway-1.0,0.0);\n"
        + "for(int i=0;i<" + BODY_SLOTS + ";i++){vec2 feet=u_body[i].xy; vec2 move=u_body[i].zw;\n"
        + "vec2 delta=a_position.xy-feet; float dist=length(delta);\n"
        + "float near=smoothstep(1.9,0.12,dist); float walking=step(0.04,dot(move,move));\n"
        + "float bend=near*sway*walking; vec2 away=dist>0.05?delta/max(dist,0.001):move;\n"
        + "push+=away*bend*0.08+move*bend*0.24; stirred=max(stirred,bend);}\n"
        + "float plen=length(push); if(plen>0.28) push*=0.28/plen;\n"
        + "float flutter=sin(u_time*(1.7+stirred*7.0)+a_position.x*5.5+a_position.y*4.2);\n"
        + "float roll=sin(u_time*1.8+a_position.x*3.4+a_position.y*2.1);\n"
        + "float kick=flutter*(sway*0.004+drift*0.02+stirred*0.05);\n"
        + "float x=a_position.x+push.x+kick+drift*roll*0.04;\n"
        + "float y=a_position.y+push.y-a_position.z*0.42+kick*0.65+drift*roll*0.015;\n"
        + "gl_Position=u_proj*vec4(x,y,0.0,1.0);\n"
        + "float light=0.9+a_sway*0.22; v_color=vec4(min(a_color.rgb*light,vec3(1.0)),a_color.a); }";
    private static final String FRAGMENT = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
        + "varying vec4 v_color;\nvoid main(){gl_FragColor=v_color;}";

    /**
     * Compiled in the field initializer, so constructing this class needs a live GL context.
     */
    private final ShaderProgram shader = new ShaderProgram(VERTEX, FRAGMENT);
    /**
     * Insertion order sets draw order; each array holds up to four quadrant meshes, with null
     * where a quadrant was skipped.
     */
    private final Map<Long, Mesh[]> meshes = new LinkedHashMap<>();
    private final Set<Long> dirty = new HashSet<>();
    private String biome = "";
    private boolean economy;
    /**
     * Set by draw and reset on every call, including calls with nothing cached.
     */
    int drawCalls;
    int triangles;

    TerrainModels() {
        if (!shader.isCompiled()) throw new IllegalStateException("Terrain shader: " + shader.getLog());
    }

    /**
     * The key is rebuilt on the next sync only if it is among the requested keys; otherwise the
     * mark stays until clear.
     */
    void invalidate(long key) { dirty.add(key); }

    void clear() {
        for (Mesh[] parts : meshes.values())
            for (Mesh mesh : parts) if (mesh != null) mesh.dispose();
        meshes.clear();
        dirty.clear();
    }

    void sync(String nextBiome, boolean nextEconomy, Set<Long> keys, TerrainField.Ground ground) {
        String resolved = nextBiome == null ? "" : nextBiome;
        // Patch contents depend on biome and economy, so any change makes every cached mesh stale.
        if (economy != nextEconomy || !biome.equals(resolved)) {
            clear();
            economy = nextEconomy;
            biome = resolved;
        }
        for (Long key : keys) {
            if (meshes.containsKey(key) && !dirty.contains(key)) continue;
            dirty.remove(key);
            Mesh[] old = meshes.remove(key);
            if (old != null) for (Mesh mesh : old) if (mesh != null) mesh.dispose();
            // The high 32 bits are cx and the low 32 bits are cy, so key (3L << 32) | 5 gives cx
            // 3, cy 5.
            int cx = (int) (key >> 32), cy = (int) (long) key;
            Mesh[] parts = new Mesh[4];
            int n = 0;
            // A chunk spans 16 units split into four 8-unit patches; chunk (3, 5) builds patches
            // at origins (48, 80), (56, 80), (48, 88) and (56, 88).
            for (int sy = 0; sy < 2; sy++) for (int sx = 0; sx < 2; sx++) {
                TerrainField.Patch patch = TerrainField.build(cx * 16 + sx * 8, cy * 16 + sy * 8, 8, biome, economy, ground);
                // Empty patches are skipped, as are patches over 32000 vertices, which keeps index
                // values within the short range libGDX meshes use.
                if (patch.vertices.length == 0 || patch.count() > 32000) continue;
                // Eight floats per vertex, position 3, colour 4 and sway 1, matching a_position,
                // a_color and a_sway in the shader.
                Mesh mesh = new Mesh(true, patch.count(), patch.indices.length,
                    VertexAttribute.Position(), VertexAttribute.ColorUnpacked(), new VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_sway"));
                mesh.setVertices(patch.vertices);
                mesh.setIndices(patch.indices);
                parts[n++] = mesh;
            }
            // A chunk whose four patches were all skipped is not stored, so it is built again on
            // every sync.
            if (n > 0) meshes.put(key, parts);
        }
        // Evicts chunks that are no longer requested, releasing their GPU buffers.
        Iterator<Map.Entry<Long, Mesh[]>> it = meshes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Mesh[]> entry = it.next();
            if (keys.contains(entry.getKey())) continue;
            for (Mesh mesh : entry.getValue()) if (mesh != null) mesh.dispose();
            it.remove();
        }
    }

    void draw(OrthographicCamera camera, float time, float[] bodies) {
        triangles = 0;
        drawCalls = 0;
        if (meshes.isEmpty()) return;
        // Vegetation is drawn flat with alpha blending in map order, without depth testing or face
        // culling.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shader.bind();
        shader.setUniformMatrix("u_proj", camera.combined);
        shader.setUniformf("u_time", time);
        // Uploads exactly BODY_SLOTS vec4s from the start of bodies; unused slots need zero
        // movement so they never pass the walking threshold.
        shader.setUniform4fv("u_body[0]", bodies, 0, BODY_SLOTS * 4);
        for (Mesh[] parts : meshes.values()) for (Mesh mesh : parts) {
            if (mesh == null) continue;
            mesh.render(shader, GL20.GL_TRIANGLES);
            drawCalls++;
            triangles += mesh.getNumIndices() / 3;
        }
    }

    @Override
    public void dispose() {
        // Meshes are released before the shader that renders them.
        clear();
        shader.dispose();
    }
}
