/*
 * Draws skinned meshes for players, monsters and static scenery through one GLSL program that
 * blends two of 11 bone matrices per vertex and projects the result onto an oblique 2D view. Each
 * draw method finds or builds a cached Geometry and fills a Pose's skin array, either by animating
 * a joint chain or by writing the same scale matrix to every bone. It then hands both to render,
 * which uploads the uniforms, issues the draw and records the pose under the caller's id. hit
 * later repeats the same skinning and projection on the CPU for picking. Per frame, call
 * beginFrame, then the draws and any hit queries, then endFrame, which trims the equipment-keyed
 * humanoid cache.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import pl.elnevex.migration.core.VisualState;

/** Skinned player meshes: shared bone transforms, per-creature joint poses. */
final class PlayerModels implements Disposable {
    /**
     * Each bone weight attribute holds a bone index in x and its weight in y, and the two weighted
     * matrices are summed before skinning. Screen x is anchor.x + p.x and screen y is anchor.y -
     * 0.92*p.y + 0.38*p.z; for example, p = (0, 1, 0) at anchor (100, 200) lands at (100, 199.08).
     * hit() repeats this projection by hand, so the two must change together.
     */
    private static final String VERTEX = "" +
            "attribute vec3 a_position; attribute vec3 a_normal; attribute vec4 a_color;\n" +
            "attribute vec2 a_boneWeight0; attribute vec2 a_boneWeight1;\n" +
            "uniform mat4 u_proj; uniform mat4 u_bones[11]; uniform vec2 u_anchor;\n" +
            "varying vec3 v_normal; varying vec4 v_color; varying vec3 v_surface;\n" +
            "void main(){mat4 skin=u_bones[int(a_boneWeight0.x)]*a_boneWeight0.y+u_bones[int(a_boneWeight1.x)]*a_boneWeight1.y;\n" +
            "vec3 p=(skin*vec4(a_position,1.0)).xyz; v_normal=mat3(skin)*a_normal; v_color=a_color; v_surface=a_position;\n" +
            "gl_Position=u_proj*vec4(u_anchor.x+p.x,u_anchor.y-p.y*.92+p.z*.38,0.0,1.0);\n" +
            "gl_Position.z=-(p.z*.92+p.y*.38)*.1; }";
    /**
     * Lighting is 0.48 ambient plus 0.52 times the clamped dot with one fixed light direction.
     * When u_stone exceeds 0.5, several value-noise octaves of the object-space position darken,
     * crack and warm the color and jitter the light. The output is multiplied by u_tint, and alpha
     * is always 1.
     */
    private static final String FRAGMENT = "" +
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
            "varying vec3 v_normal; varying vec4 v_color; varying vec3 v_surface; uniform vec3 u_tint; uniform float u_stone;\n" +
            "float hash(vec3 p){return fract(sin(dot(p,vec3(127.1,311.7,74.7)))*43758.5453); }\n" +
            "float noise(vec3 p){vec3 i=floor(p),f=fract(p);f=f*f*(3.0-2.0*f);\n" +
            "return mix(mix(mix(hash(i),hash(i+vec3(1,0,0)),f.x),mix(hash(i+vec3(0,1,0)),hash(i+vec3(1,1,0)),f.x),f.y),\n" +
            "mix(mix(hash(i+vec3(0,0,1)),hash(i+vec3(1,0,1)),f.x),mix(hash(i+vec3(0,1,1)),hash(i+vec3(1,1,1)),f.x),f.y),f.z); }\n" +
            "void main(){vec3 n=normalize(v_normal); float light=.48+.52*max(0.0,dot(n,normalize(vec3(-.4,.8,.55))));\n" +
            "vec3 color=v_color.rgb; if(u_stone>.5){vec3 p=v_surface;\n" +
            "float grain=noise(p*93.0),coarse=noise(p*12.0),weather=noise(p*3.7);\n" +
            "float seam=abs(sin(p.y*32.0+p.x*5.0+noise(p*7.0)*2.5));\n" +
            "float crack=1.0-smoothstep(.025,.10,seam);\n" +
            "color*=.76+coarse*.31+grain*.22; color*=1.0-crack*.25;\n" +
            "color+=vec3(.07,.035,.008)*smoothstep(.55,.82,weather);\n" +
            "color+=vec3(.065)*smoothstep(.76,.93,grain);\n" +
            "light*=.94+noise(p*38.0)*.12;}\n" +
            "gl_FragColor=vec4(color*light*u_tint,1.0);}";

    /**
     * Pairs the CPU-side vertex and index arrays, which hit() reads for picking, with the GPU mesh
     * built from them. Only the mesh needs disposing.
     */
    private static final class Geometry implements Disposable {
        final HumanoidGeometry data;
        final Mesh mesh;
        Geometry(String armor, String boots, String weapon, String off) {
            this(new HumanoidGeometry(armor, boots, weapon, off));
        }
        Geometry(HumanoidGeometry data) {
            this.data = data;
            // Vertex count is the float count divided by STRIDE. The attribute order fixes the
            // layout as position 3, normal 3, color 4, then two index/weight pairs at offsets 10
            // to 13, which is where hit() reads bone indices and weights.
            this.mesh = new Mesh(true, data.vertices.size / HumanoidGeometry.STRIDE, data.indices.size,
                    VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.ColorUnpacked(),
                    VertexAttribute.BoneWeight(0), VertexAttribute.BoneWeight(1));
            // The mesh copies the arrays here, so any later edit to data is not seen by the GPU.
            mesh.setVertices(data.vertices.items, 0, data.vertices.size);
            mesh.setIndices(data.indices.items, 0, data.indices.size);
        }
        @Override public void dispose() { mesh.dispose(); }
    }

    /**
     * Per-creature animation state plus the outputs of the latest render. global holds each bone's
     * model matrix, and skin holds one column-major 16-float block per bone, uploaded as u_bones.
     */
    private static final class Pose {
        final Matrix4[] global = new Matrix4[HumanoidGeometry.BONES];
        final float[] skin = new float[HumanoidGeometry.BONES * 16];
        float yaw, walk;
        float anchorX, anchorY;
        /**
         * A negative time marks a pose that has never been animated, which makes the animators
         * snap yaw and walk instead of easing them.
         */
        double time = -1;
        /**
         * projected caches the CPU projection for hit(); render clears projectedReady so the cache
         * is rebuilt at most once per render.
         */
        Geometry geometry; float[] projected; boolean projectedReady;
        Pose() { for (int i = 0; i < global.length; i++) global[i] = new Matrix4(); }
    }

    /**
     * The true access-order flag moves each entry to the end on get, so endFrame, which removes
     * from the front, drops the least recently used equipment combinations.
     */
    private final LinkedHashMap<String, Geometry> cache = new LinkedHashMap<>(16, .75f, true);
    /**
     * Weak keys let a pose vanish once its VisualState is no longer referenced elsewhere.
     */
    private final WeakHashMap<VisualState, Pose> poses = new WeakHashMap<>();
    /**
     * id to the pose of its latest render; it is cleared in beginFrame, so hit only sees ids drawn
     * in the current frame.
     */
    private final HashMap<String, Pose> drawn = new HashMap<>();
    /** Scenery id to its own copy of the shared scenery pose, so hit() tests that piece. */
    private final HashMap<String, Pose> sceneryPoses = new HashMap<>();
    /**
     * The program is built as a field initializer, so construction needs a live GL context; the
     * constructor throws if compilation failed.
     */
    private final ShaderProgram shader = new ShaderProgram(VERTEX, FRAGMENT);
    /**
     * Shared scratch matrices avoid per-bone allocation, so no two animate or render calls may run
     * at the same time.
     */
    private final Matrix4 scratch = new Matrix4(), skinMatrix = new Matrix4();
    private Geometry rat, cat, orc, warlord, troll, iceTroll;
    private final Map<String, Geometry> monsterGeometry = new HashMap<>();
    /**
     * Key ranges: swamp uses style*4+variant, snow adds 100 to that, and ember uses the negative
     * -1-style.
     */
    private final Map<Integer, Geometry> sceneryGeometry = new HashMap<>();
    private final Map<Integer, Geometry> trollScenery = new HashMap<>();
    private final Map<Integer, Geometry> mountain = new HashMap<>();
    /**
     * The single pose and visual used by every static draw; render recognizes scenery by identity
     * with sceneryVisual.
     */
    private final Pose sceneryPose = new Pose(); private final VisualState sceneryVisual = new VisualState(0.0, 0.0);
    /**
     * Per-frame statistics, reset in beginFrame and bumped once per render.
     */
    int drawCalls; int triangles;

    PlayerModels() { if (!shader.isCompiled()) throw new IllegalStateException("Player model shader: " + shader.getLog()); }

    void beginFrame() { drawn.clear(); triangles = 0; drawCalls = 0; }
    /**
     * The size test runs before each step, so eldest entries are disposed and removed until at
     * most 24 remain; with 24 or fewer, nothing happens.
     */
    void endFrame() { for (var it = cache.entrySet().iterator(); cache.size() > 24 && it.hasNext();) { it.next().getValue().dispose(); it.remove(); } }

    /**
     * Builds or reuses a humanoid mesh keyed by every normalized slot plus the stowed and female
     * flags, for example "a|b|w|o|h|amu|true|false".
     */
    private Geometry geometry(String armor, String boots, String weapon, String off, boolean stowed, boolean female, String head, String amulet) {
        String a = HumanoidGeometry.normalize(armor), b = HumanoidGeometry.normalize(boots);
        String w = HumanoidGeometry.normalize(weapon), o = HumanoidGeometry.normalize(off);
        String h = HumanoidGeometry.normalize(head), amu = HumanoidGeometry.normalize(amulet);
        String key = a + "|" + b + "|" + w + "|" + o + "|" + h + "|" + amu + "|" + stowed + "|" + female;
        Geometry result = cache.get(key);
        if (result == null) {
            HumanoidGeometry data = female ? new FemaleGeometry(a, b, w, o, stowed) : new HumanoidGeometry(a, b, w, o, stowed);
            // Headwear and amulet must be added before new Geometry(data), because the mesh copies
            // the vertices when it is constructed.
            data.headwear(h); data.amulet(amu);
            result = new Geometry(data);
            cache.put(key, result);
        }
        return result;
    }

    void draw(OrthographicCamera camera, String id, VisualState visual, String facing, double time, float x, float y,
              String armor, String boots, String weapon, String off, boolean female, String head, String amulet) {
        // The weapon counts as stowed whenever the visual is out of combat at this time.
        Geometry geometry = geometry(armor, boots, weapon, off, !visual.inCombat(time), female, head, amulet);
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        // weaponKind selects the bow and orc branches inside animate.
        animate(pose, visual, facing, time, geometry.data.weaponKind);
        render(camera, id, visual, time, x, y, geometry, pose);
    }

    void drawRat(OrthographicCamera camera, String id, VisualState visual, String facing,
                 double time, float x, float y) {
        // Built lazily on first use and shared by every rat.
        if (rat == null) rat = new Geometry(new RatGeometry());
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        animateRat(pose, visual, facing, time);
        render(camera, id, visual, time, x, y, rat, pose);
    }

    void drawCat(OrthographicCamera camera, String id, VisualState visual, String facing,
                 double time, float x, float y, int mood, boolean petting, float push) {
        if (cat == null) cat = new Geometry(new CatGeometry());
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        animateCat(pose, visual, facing, time, mood, petting, push);
        render(camera, id, visual, time, x, y, cat, pose);
    }

    private void animateCat(Pose p, VisualState visual, String facing, double now,
                            int mood, boolean petting, float push) {
        // Travel heading is used only while moving; otherwise the facing string decides the yaw.
        float travel = visual.moving(now) ? visual.heading() : Float.NaN;
        float target = Float.isNaN(travel) ? yaw(facing) : travel;
        // dt is capped at 0.1 s, and it is 0 on the first call or when time runs backwards.
        float dt = p.time < 0 || now < p.time ? 0 : (float) Math.min(.1, now - p.time);
        // A first call, a backward jump or a gap over 0.5 s snaps yaw and walk instead of easing
        // them.
        if (p.time < 0 || now < p.time || now - p.time > .5) {
            p.yaw = target; p.walk = visual.moving(now) ? 1 : 0;
        }
        // Eases yaw along the shortest arc by min(1, dt*12) of the remaining angle; at dt = 0.05
        // that is 0.6 of it. A positive push snaps straight to the target.
        p.yaw = push > 0 ? target : angle(p.yaw + angle(target - p.yaw) * Math.min(1, dt * 12));
        p.walk += ((visual.moving(now) ? 1 : 0) - p.walk) * Math.min(1, dt * 10);
        p.time = now;
        // Walk blends the stride oscillation in and out, so a standing cat has zero stride.
        float stride = (float) Math.sin(now * 9) * p.walk;
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            float[] j = CatGeometry.JOINTS[i]; int parent = CatGeometry.PARENTS[i];
            scratch.idt();
            if (parent < 0) {
                // The root bobs slowly and lifts a little with each stride, then turns by the
                // smoothed yaw.
                scratch.translate(j[0], j[1] + .005f * (float) Math.sin(now * 2) + Math.abs(stride) * .015f, j[2]);
                scratch.rotate(Vector3.Y, p.yaw);
            } else {
                float[] pj = CatGeometry.JOINTS[parent];
                scratch.translate(j[0] - pj[0], j[1] - pj[1], j[2] - pj[2]);
            }
            if (i == 1) scratch.rotate(Vector3.Y, (float) Math.sin(now * 1.4) * 3);
            // Bones 3 and 6 swing opposite to bones 4 and 5, giving a diagonal gait.
            if (i >= 3 && i <= 6) scratch.rotate(Vector3.X, (i == 3 || i == 6 ? 1 : -1) * stride * 25);
            if (i == 3) scratch.rotate(Vector3.X, -push * 55);
            if (i == 1 && petting) scratch.rotate(Vector3.Z, (float) Math.sin(now * 5) * 12);
            // Bone 7's tilt steps with mood: 0 at 70 or above, -35 from 45, -100 from 20, and -145
            // below 20. Petting forces 0.
            if (i == 7) scratch.rotate(Vector3.X,
                    petting ? 0 : mood >= 70 ? 0 : mood >= 45 ? -35 : mood >= 20 ? -100 : -145);
            // With mood below 45 and no petting, bones 7 to 9 wave faster (frequency 7 against 2)
            // and wider (22 against 6 degrees), each phase-shifted by its index.
            if (i >= 7 && i <= 9) scratch.rotate(Vector3.Z,
                    (float) Math.sin(now * (mood < 45 && !petting ? 7 : 2) - i * .45) * (mood < 45 && !petting ? 22 : 6));
            // The parent's global must already be set this call, so every parent index has to be
            // lower than its children's.
            if (parent < 0) p.global[i].set(scratch); else p.global[i].set(p.global[parent]).mul(scratch);
            // Multiplying by the inverse joint offset makes the skin the identity at rest: with no
            // rotations, the chained translations add back up to the joint position.
            skinMatrix.set(p.global[i]).translate(-j[0], -j[1], -j[2]);
            System.arraycopy(skinMatrix.val, 0, p.skin, i * 16, 16);
        }
    }

    /**
     * Builds the orc mesh even for a boss, and the warlord mesh only once a boss is drawn.
     */
    void drawOrc(OrthographicCamera camera, String id, VisualState visual, String facing,
                 double time, float x, float y, boolean ancient, boolean boss) {
        if (orc == null) orc = new Geometry(new OrcGeometry());
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        if (boss && warlord == null) warlord = new Geometry(new OrcWarlordGeometry());
        animate(pose, visual, facing, time, "orc");
        // Boss takes precedence over ancient, so a boss is 1.65 even when ancient is also set.
        float scale = boss ? 1.65f : ancient ? 1.35f : 1.1f;
        // Column-major indices with i % 4 == 3 form the bottom row, so scaling all other entries
        // scales rotation and translation alike, a uniform scale about the anchor. animate
        // rewrites the skin every call, so the scale never compounds.
        for (int i = 0; i < pose.skin.length; i++) if (i % 4 != 3) pose.skin[i] *= scale;
        render(camera, id, visual, time, x, y, boss ? warlord : orc, pose);
    }

    /** Troll sharing the orc skeleton and animation. */
    void drawTroll(OrthographicCamera camera, String id, VisualState visual, String facing,
                   double time, float x, float y, boolean ice) {
        if (ice && iceTroll == null) iceTroll = new Geometry(new IceTrollGeometry());
        if (!ice && troll == null) troll = new Geometry(new TrollGeometry());
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        animate(pose, visual, facing, time, "orc");
        // Trolls reuse the orc animation and are enlarged by a fixed 1.3.
        for (int i = 0; i < pose.skin.length; i++) if (i % 4 != 3) pose.skin[i] *= 1.3f;
        render(camera, id, visual, time, x, y, ice ? iceTroll : troll, pose);
    }

    /** Troll-area scenery; style 0 is a tree, one of eight variants picked by id. */
    void drawTrollScenery(OrthographicCamera camera, String id, int style, float x, float y, float width, float height) {
        // hashCode & 7 gives 0 to 7 even for negative hashes; non-tree styles always use variant
        // 0.
        int variant = style == 0 ? id.hashCode() & 7 : 0, key = style * 8 + variant;
        Geometry g = trollScenery.get(key);
        if (g == null) {
            g = new Geometry(style == 0 ? new IslandTreeGeometry(variant) : new TrollSceneryGeometry(style));
            trollScenery.put(key, g);
        }
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            // Every bone gets the same matrix, so the mesh is scaled rigidly whatever its weights.
            // For example, width 2.4 and height 3.6 on style 0 give (2, 2, 2).
            scratch.idt().scale(width / 1.2f, height / (style == 3 ? .75f : 1.8f), width / 1.2f);
            System.arraycopy(scratch.val, 0, sceneryPose.skin, i * 16, 16);
        }
        // Passing sceneryVisual makes render copy this shared skin into a pose owned by the id.
        render(camera, id, sceneryVisual, 0, x, y, g, sceneryPose);
    }

    /** Swamp monsters on the humanoid skeleton, scaled by type. */
    void drawSwampMonster(OrthographicCamera camera, String id, VisualState visual, String facing,
                          double time, float x, float y, String type) {
        Geometry g = monsterGeometry.get(type);
        if (g == null) { g = new Geometry(new SwampMonsterGeometry(type)); monsterGeometry.put(type, g); }
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        animate(pose, visual, facing, time, "orc");
        // Type names outside the three listed get 1.1.
        float scale = type.equals("SWAMP_HYDRA") ? 2.3f : type.equals("SWAMP_TROLL") ? 1.45f :
                type.equals("TEMPLE_GUARDIAN") ? 1.35f : 1.1f;
        for (int i = 0; i < pose.skin.length; i++) if (i % 4 != 3) pose.skin[i] *= scale;
        render(camera, id, visual, time, x, y, g, pose);
    }

    void drawDragon(OrthographicCamera camera, String id, VisualState visual, String facing,
                    double time, float x, float y) {
        // Dragons, landmarks and realm and ember creatures all share the monsterGeometry map. The
        // "dragon" and "landmark/" keys keep them apart from type names.
        Geometry g = monsterGeometry.get("dragon");
        if (g == null) { g = new Geometry(new DragonGeometry()); monsterGeometry.put("dragon", g); }
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        animate(pose, visual, facing, time, "orc");
        // Dragons reuse the orc animation at double size.
        for (int i = 0; i < pose.skin.length; i++) if (i % 4 != 3) pose.skin[i] *= 2f;
        render(camera, id, visual, time, x, y, g, pose);
    }

    /** Static realm landmark drawn with an identity pose. */
    void drawRealmScenery(OrthographicCamera camera, String id, String type, float x, float y) {
        // The prefix keeps a landmark type from sharing an entry with a creature type of the same
        // name.
        String key = "landmark/" + type;
        Geometry g = monsterGeometry.get(key);
        if (g == null) { g = new Geometry(new RealmSceneryGeometry(type)); monsterGeometry.put(key, g); }
        // Every bone is reset to identity, so the landmark is drawn exactly as built.
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            scratch.idt();
            System.arraycopy(scratch.val, 0, sceneryPose.skin, i * 16, 16);
        }
        render(camera, id, sceneryVisual, 0, x, y, g, sceneryPose);
    }

    /** Realm creatures; ORE and OBELISK keep an identity pose. */
    void drawRealm(OrthographicCamera camera, String id, VisualState visual, String facing,
                   double time, float x, float y, String type) {
        // A null visual borrows sceneryVisual, so render stores a per-id skin copy and all such
        // draws share one pose in poses.
        if (visual == null) visual = sceneryVisual;
        Geometry g = monsterGeometry.get(type);
        if (g == null) { g = new Geometry(new RealmGeometry(type)); monsterGeometry.put(type, g); }
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        // ORE and OBELISK get identity bones, rewritten on every call, so the scale below does not
        // accumulate.
        if (type.equals("ORE") || type.equals("OBELISK")) {
            for (int i = 0; i < HumanoidGeometry.BONES; i++) {
                scratch.idt();
                System.arraycopy(scratch.val, 0, pose.skin, i * 16, 16);
            }
        } else animate(pose, visual, facing, time, "orc");
        // The boss check runs first, so a boss type gets 1.8 whatever its name.
        float scale = RealmGeometry.boss(type) ? 1.8f : type.equals("STORM_GIANT") ? 1.6f
                : type.equals("MINE_GOBLIN") ? .85f : 1f;
        for (int i = 0; i < pose.skin.length; i++) if (i % 4 != 3) pose.skin[i] *= scale;
        render(camera, id, visual, time, x, y, g, pose);
    }

    /** Ember monsters; hounds use the rat animation. */
    void drawEmberMonster(OrthographicCamera camera, String id, VisualState visual, String facing,
                          double time, float x, float y, String type) {
        Geometry g = monsterGeometry.get(type);
        if (g == null) { g = new Geometry(new EmberMonsterGeometry(type)); monsterGeometry.put(type, g); }
        Pose pose = poses.get(visual);
        if (pose == null) { pose = new Pose(); poses.put(visual, pose); }
        // "wand" matches neither the bow nor the orc branch in animate, so non-cinder types get
        // the plain swing.
        if (EmberMonsterGeometry.hound(type)) animateRat(pose, visual, facing, time);
        else animate(pose, visual, facing, time, type.startsWith("CINDER_") ? "bow" : "wand");
        float scale = EmberMonsterGeometry.elite(type) ? 1.35f : 1.1f;
        for (int i = 0; i < pose.skin.length; i++) if (i % 4 != 3) pose.skin[i] *= scale;
        render(camera, id, visual, time, x, y, g, pose);
    }

    /** Cached, code-built ember scenery. */
    void drawEmberScenery(OrthographicCamera camera, String id, int style, float x, float y,
                          float width, float height) {
        // negative keys keep ember scenery apart from the swamp and snow entries
        int key = -1 - style;
        Geometry g = sceneryGeometry.get(key);
        if (g == null) { g = new Geometry(new EmberSceneryGeometry(style)); sceneryGeometry.put(key, g); }
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            scratch.idt().scale(width / 1.4f, height / 1.9f, width / 1.4f);
            System.arraycopy(scratch.val, 0, sceneryPose.skin, i * 16, 16);
        }
        render(camera, id, sceneryVisual, 0, x, y, g, sceneryPose);
    }

    /** Cached, code-built swamp scenery. */
    void drawSwampScenery(OrthographicCamera camera, String id, int style, float x, float y,
                          float width, float height) {
        // The id hash picks one of four variants per style, cached under style*4+variant.
        int variant = id.hashCode() & 3, key = style * 4 + variant;
        Geometry g = sceneryGeometry.get(key);
        if (g == null) { g = new Geometry(new SwampSceneryGeometry(style, variant)); sceneryGeometry.put(key, g); }
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            // Vertical divisor: 2.8 for style 0, 0.8 for style 3, 1.9 otherwise.
            scratch.idt().scale(width / 1.6f, height / (style == 0 ? 2.8f : style == 3 ? .8f : 1.9f), width / 1.6f);
            System.arraycopy(scratch.val, 0, sceneryPose.skin, i * 16, 16);
        }
        render(camera, id, sceneryVisual, 0, x, y, g, sceneryPose);
    }

    /** Cached, code-built snow scenery. */
    void drawSnowScenery(OrthographicCamera camera, String id, int style, float x, float y,
                         float width, float height) {
        int variant = id.hashCode() & 3, key = 100 + style * 4 + variant;
        Geometry g = sceneryGeometry.get(key);
        // Styles 2 and 3 build the house geometry, with the flag set for style 3; the others build
        // generic snow scenery.
        if (g == null) { g = new Geometry(style == 2 || style == 3 ? new FantasySnowHouseGeometry(style == 3, variant) : new SnowSceneryGeometry(style)); sceneryGeometry.put(key, g); }
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            scratch.idt().scale(width / 2.2f, height / 2.8f, width / 2.2f);
            System.arraycopy(scratch.val, 0, sceneryPose.skin, i * 16, 16);
        }
        render(camera, id, sceneryVisual, 0, x, y, g, sceneryPose);
    }

    /** Cached mountain geometry, scaled to the given size. */
    void drawMountain(OrthographicCamera camera, String id, int style, float x, float y,
                      float width, float height) {
        // Eight variants per style, chosen by the id hash.
        int variant = id.hashCode() & 7, key = style * 8 + variant;
        Geometry g = mountain.get(key);
        if (g == null) { g = new Geometry(new MountainGeometry(style, variant)); mountain.put(key, g); }
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            scratch.idt().scale(width / 1.2f, height / 1.55f, width / 1.2f);
            System.arraycopy(scratch.val, 0, sceneryPose.skin, i * 16, 16);
        }
        render(camera, id, sceneryVisual, 0, x, y, g, sceneryPose);
    }

    private void render(OrthographicCamera camera, String id, VisualState visual, double time,
                        float x, float y, Geometry geometry, Pose pose) {
        // Scenery shares one pose and visual, so each id records a copy of the shared skin.
        if (visual == sceneryVisual) {
            // Without this copy, the next scenery draw would overwrite the shared skin, and hit
            // would test every scenery id with the last one.
            Pose own = sceneryPoses.computeIfAbsent(id, k -> new Pose());
            System.arraycopy(pose.skin, 0, own.skin, 0, pose.skin.length); pose = own;
        }
        pose.anchorX = x; pose.anchorY = y; pose.geometry = geometry;
        // Forces hit() to reproject from this render's skin and anchor.
        pose.projectedReady = false;
        drawn.put(id, pose);
        // Clearing depth per model means each model is depth-tested only against itself: it
        // occludes its own parts correctly, while overlap between models follows draw order.
        Gdx.gl.glDepthMask(true); Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT); Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LESS); Gdx.gl.glDisable(GL20.GL_CULL_FACE); Gdx.gl.glDisable(GL20.GL_BLEND);
        // Only MountainGeometry with naturalStone set gets the stone shading.
        shader.bind(); shader.setUniformf("u_stone",
                geometry.data instanceof MountainGeometry m && m.naturalStone ? 1f : 0f);
        shader.setUniformMatrix("u_proj", camera.combined);
        // Uploads the whole skin array from the u_bones[0] location in one call.
        shader.setUniformf("u_anchor", x, y); shader.setUniformMatrix4fv("u_bones[0]", pose.skin, 0, pose.skin.length);
        // Hurt gives (1, .48, .48), dead gives (.6, .6, .6), and hurt while dead gives (.6, .48,
        // .48).
        shader.setUniformf("u_tint", visual.dead() ? .6f : 1f,
                visual.hurt(time) ? .48f : visual.dead() ? .6f : 1f, visual.hurt(time) ? .48f : visual.dead() ? .6f : 1f);
        geometry.mesh.render(shader, GL20.GL_TRIANGLES);
        drawCalls++; triangles += geometry.data.indices.size / 3;
        // Depth testing and depth writes are turned off again after each model.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST); Gdx.gl.glDepthMask(false);
    }

    private void animateRat(Pose p, VisualState visual, String facing, double now) {
        // Unlike the cat, the heading is used whether or not the rat is moving; only a NaN heading
        // falls back to facing.
        float travel = visual.heading();
        float target = Float.isNaN(travel) ? yaw(facing) : travel;
        float dt = p.time < 0 || now < p.time ? 0 : (float) Math.min(.1, now - p.time);
        if (p.time < 0 || now < p.time || now - p.time > .5) {
            p.yaw = target; p.walk = visual.moving(now) ? 1 : 0;
        }
        p.yaw = angle(p.yaw + angle(target - p.yaw) * Math.min(1, dt * 14));
        p.walk += ((visual.moving(now) ? 1 : 0) - p.walk) * Math.min(1, dt * 12);
        p.time = now;
        // Faster stride frequency (17) than the humanoid's 10.
        float stride = (float) Math.sin(now * 17) * p.walk;
        float attack = visual.attackProgress(now);
        // A negative attackProgress means no attack. sin(pi*attack) rises from 0 to a peak of 1 at
        // attack = 0.5, and a dead rat never bites.
        float bite = attack < 0 || visual.dead() ? 0 : (float) Math.sin(Math.PI * attack);
        float death = visual.deathProgress(now);
        // Smoothstep 3d^2-2d^3 eases the death progress, for example 0.25 becomes 0.15625 and 0.5
        // stays 0.5.
        death = death * death * (3 - 2 * death);
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            float[] j = RatGeometry.JOINTS[i];
            int parent = RatGeometry.PARENTS[i];
            scratch.idt();
            if (parent < 0) {
                scratch.translate(j[0], j[1] - death * .2f + (1 - death) *
                        (0.008f * (float) Math.sin(now * 3) + Math.abs(stride) * .035f), j[2]);
                // The forward bite shift is applied after the yaw, so it moves along the facing
                // direction; death rolls the body up to 85 degrees about Z.
                scratch.rotate(Vector3.Y, p.yaw).rotate(Vector3.Z, death * 85).translate(0, 0, bite * .12f);
            } else {
                float[] pj = RatGeometry.JOINTS[parent];
                scratch.translate(j[0] - pj[0], j[1] - pj[1], j[2] - pj[2]);
            }
            if (i == 1) scratch.rotate(Vector3.X, -bite * 22).rotate(Vector3.Y,
                    (1 - death) * (float) Math.sin(now * 2) * 3);
            if (i == 2) scratch.rotate(Vector3.X, bite * 38);
            // Legs alternate diagonally and stop as death reaches 1.
            if (i >= 3 && i <= 6) scratch.rotate(Vector3.X,
                    (i == 3 || i == 6 ? 1 : -1) * stride * 33 * (1 - death));
            // Bones 7 to 9 wave with a phase lag of 0.8 per index and swing wider while walking.
            if (i >= 7 && i <= 9) scratch.rotate(Vector3.Y,
                    (float) Math.sin(now * 3.5 - i * .8) * (10 + p.walk * 12) * (1 - death));
            if (i == 10) scratch.rotate(Vector3.Z, (float) Math.sin(now * 2.7) * 3 * (1 - death));
            if (parent < 0) p.global[i].set(scratch); else p.global[i].set(p.global[parent]).mul(scratch);
            skinMatrix.set(p.global[i]).translate(-j[0], -j[1], -j[2]);
            System.arraycopy(skinMatrix.val, 0, p.skin, i * 16, 16);
        }
    }

    static float facingYaw(VisualState visual, String facing, double now) {
        float travel = visual.moving(now) ? visual.heading() : Float.NaN;
        // In combat, the facing string always wins over the travel heading.
        return !visual.inCombat(now) && !Float.isNaN(travel) ? travel : yaw(facing);
    }

    private void animate(Pose p, VisualState visual, String facing, double now, String weapon) {
        // dt is clamped exactly as in animateCat, and its easing rates are 14 for yaw and 9 for
        // walk.
        float target = facingYaw(visual, facing, now), dt = p.time < 0 || now < p.time ? 0 : (float) Math.min(.1, now - p.time);
        if (p.time < 0 || now < p.time || now - p.time > .5) { p.yaw = target; p.walk = visual.moving(now) ? 1 : 0; }
        p.yaw = angle(p.yaw + angle(target - p.yaw) * Math.min(1, dt * 14));
        p.walk += ((visual.moving(now) ? 1 : 0) - p.walk) * Math.min(1, dt * 9); p.time = now;
        float stride = (float) Math.sin(now * 10) * p.walk, attack = visual.attackProgress(now);
        float swing = attack < 0 ? 0 : (float) Math.sin(Math.PI * attack);
        float death = visual.deathProgress(now); death = death * death * (3 - 2 * death);
        for (int i = 0; i < HumanoidGeometry.BONES; i++) {
            float[] j = HumanoidGeometry.JOINT[i]; int parent = HumanoidGeometry.PARENT[i];
            float rx = 0, ry = 0, rz = 0;
            // Angles are in degrees. Bone 1 twists against the stride and with the swing, and
            // tilts with a slow breathing term.
            if (i == 1) { ry = -stride * 5 + swing * 15; rx = 2 + (float) Math.sin(now * 2) * .7f; }
            if (i == 1 && "orc".equals(weapon)) rx += 7;
            if (i == 2) ry = stride * 2;
            if (i == 3) rx = stride * 25;
            // Bone 5 carries the main strike, pitching up to 125 degrees at mid-swing.
            if (i == 5) rx = -stride * 25 - swing * 125;
            // Bones 4 and 6 each bend only on their own half of the stride, through the max(0,
            // ...) clamp.
            if (i == 4 || i == 6) rx = -8 - Math.max(0, i == 4 ? stride : -stride) * 12;
            if (i == 6) rx -= swing * 35;
            // During a bow swing, bones 3, 4 and 5 are overwritten with a draw pose instead of the
            // walk values.
            if ("bow".equals(weapon) && swing > 0) {
                if (i == 5) { rx = -80 * swing; rz = -10 * swing; }
                if (i == 3) { rx = -65 * swing; ry = -35 * swing; }
                if (i == 4) rx = -65 * swing;
            }
            if (i == 7) rx = -stride * 28; if (i == 9) rx = stride * 28;
            // Bones 8 and 10 bend only when their side's stride is positive, so each lifts on
            // alternate half cycles.
            if (i == 8) rx = Math.max(0, stride) * 42; if (i == 10) rx = Math.max(0, -stride) * 42;
            scratch.idt();
            if (parent < 0) {
                // The root sinks up to 0.6 as death completes and rises slightly with each step.
                scratch.translate(j[0], j[1] - death * .6f + Math.abs(stride) * .025f, j[2]);
                scratch.rotate(Vector3.Y, p.yaw); scratch.rotate(Vector3.Z, death * 85);
            } else {
                float[] pj = HumanoidGeometry.JOINT[parent];
                scratch.translate(j[0] - pj[0], j[1] - pj[1], j[2] - pj[2]);
            }
            // Local rotations apply in Y, then X, then Z order, after the parent offset.
            scratch.rotate(Vector3.Y, ry).rotate(Vector3.X, rx).rotate(Vector3.Z, rz);
            if (parent < 0) p.global[i].set(scratch); else p.global[i].set(p.global[parent]).mul(scratch);
            skinMatrix.set(p.global[i]).translate(-j[0], -j[1], -j[2]);
            System.arraycopy(skinMatrix.val, 0, p.skin, i * 16, 16);
        }
    }

    /**
     * Substring tests map the facing to degrees: "UP_RIGHT" gives 135, "DOWN_LEFT" gives -45, "UP"
     * gives 180, and null or unmatched text gives 0.
     */
    static float yaw(String f) {
        if (f == null) return 0;
        boolean u = f.contains("UP"), d = f.contains("DOWN"), l = f.contains("LEFT"), r = f.contains("RIGHT");
        return r ? (u ? 135 : d ? 45 : 90) : l ? (u ? -135 : d ? -45 : -90) : u ? 180 : 0;
    }
    /**
     * Wraps to [-180, 180). The inner +360 corrects Java's negative remainder: 190 maps to -170,
     * and -190 maps to 170.
     */
    private static float angle(float deg) { return ((deg + 180) % 360 + 360) % 360 - 180; }

    /** Exact triangle picking: a player cannot be selected outside its current projected outline. */
    boolean hit(String id, float x, float y) {
        // Returns false for any id not rendered since the last beginFrame.
        Pose p = drawn.get(id); if (p == null) return false;
        HumanoidGeometry g = p.geometry.data;
        int count = g.vertices.size / HumanoidGeometry.STRIDE;
        if (!p.projectedReady) {
        // The buffer is reallocated only when too small, so repeated hits on the same pose reuse
        // it.
        if (p.projected == null || p.projected.length < count * 2) p.projected = new float[count * 2];
        float[] v = g.vertices.items, m = p.skin;
        for (int i = 0; i < count; i++) {
            int b = i * HumanoidGeometry.STRIDE; float px = 0, py = 0, pz = 0;
            for (int w = 0; w < 2; w++) {
                // The bone index is stored as a float and scaled by 16 to reach its skin block.
                // Blending the two transformed points with their weights equals the shader's blend
                // of matrices, since both are linear.
                int o = (int) v[b + 10 + w * 2] * 16; float weight = v[b + 11 + w * 2];
                float vx = v[b], vy = v[b + 1], vz = v[b + 2];
                // The skin is column-major, so m[o+12..14] is the translation column.
                px += weight * (m[o] * vx + m[o + 4] * vy + m[o + 8] * vz + m[o + 12]);
                py += weight * (m[o + 1] * vx + m[o + 5] * vy + m[o + 9] * vz + m[o + 13]);
                pz += weight * (m[o + 2] * vx + m[o + 6] * vy + m[o + 10] * vz + m[o + 14]);
            }
            p.projected[i * 2] = p.anchorX + px;
            // The same oblique projection as the vertex shader, without the depth term.
            p.projected[i * 2 + 1] = p.anchorY - py * .92f + pz * .38f;
        }
        p.projectedReady = true;
        }
        short[] index = g.indices.items; float[] v = p.projected;
        for (int i = 0; i < g.indices.size; i += 3) {
            // Masking with 0xffff reads the short indices as unsigned, covering vertex numbers up
            // to 65535.
            int a = (index[i] & 0xffff) * 2, b = (index[i + 1] & 0xffff) * 2, c = (index[i + 2] & 0xffff) * 2;
            if (inTriangle(x, y, v[a], v[a + 1], v[b], v[b + 1],
                    v[c], v[c + 1])) return true;
        }
        return false;
    }

    /**
     * Barycentric test: area is twice the signed area of abc, u is the weight of a and v the
     * weight of b. Dividing by the signed area makes either winding work, points on an edge count
     * as inside, and near-degenerate triangles never hit.
     */
    static boolean inTriangle(float x, float y, float ax, float ay, float bx, float by, float cx, float cy) {
        float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (Math.abs(area) < 1e-6f) return false;
        float u = ((bx - x) * (cy - y) - (by - y) * (cx - x)) / area;
        float v = ((cx - x) * (ay - y) - (cy - y) * (ax - x)) / area;
        return u >= 0 && v >= 0 && u + v <= 1;
    }

    /**
     * Disposes every cached mesh and the shader; after this the instance cannot render again.
     */
    @Override public void dispose() {
        for (Geometry g : monsterGeometry.values()) g.dispose();
        for (Geometry g : sceneryGeometry.values()) g.dispose();
        monsterGeometry.clear(); sceneryGeometry.clear();
        for (Geometry g : trollScenery.values()) g.dispose();
        trollScenery.clear();
        for (Geometry g : mountain.values()) g.dispose();
        mountain.clear();
        for (Geometry g : cache.values()) g.dispose();
        if (rat != null) rat.dispose();
        if (cat != null) cat.dispose();
        if (orc != null) orc.dispose(); if (warlord != null) warlord.dispose();
        if (troll != null) troll.dispose(); if (iceTroll != null) iceTroll.dispose();
        cache.clear(); poses.clear(); drawn.clear(); sceneryPoses.clear(); shader.dispose();
    }
}
