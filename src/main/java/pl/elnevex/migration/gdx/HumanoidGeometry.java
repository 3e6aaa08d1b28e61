/*
 * Builds a skinned low-poly humanoid mesh into an interleaved float vertex buffer and a short
 * index buffer, choosing body shape, colours and held or stowed items from string ids. The main
 * constructor normalizes every id, lays down torso, head, face, limbs and equipment through the
 * shape builders box, sphere, tube and rod, and attaches weapons last. Each shape appends vertices
 * through vertex, then emits triangles through grid or tri, with indices counted from the vertex
 * count at its start. held and stowed reshape only the vertices an item just appended, by
 * recording the buffer size before drawing it. amulet and headwear append further parts to the
 * same buffers after construction.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;

import java.util.Locale;

class HumanoidGeometry {
  /**
   * Each vertex holds x, y, z, a unit normal, RGB with alpha fixed at 1, then bone b0 with weight
   * 1 - t and bone b1 with weight t, so the two weights sum to one.
   */
  static final int STRIDE = 14; // position, normal, color, two bone weights
  static final int BONES = 11;
  /**
   * Bone 0 is the root; the constructor binds the head to bone 2, arm parts to 3 and 5 with
   * children 4 and 6, and leg parts to 7 and 9 with children 8 and 10.
   */
  static final int[] PARENT = {-1, 0, 1, 1, 3, 1, 5, 0, 7, 0, 9};
  // Bone pivot positions.
  static final float[][] JOINT = {
      {0, .83f, 0}, {0, 1.16f, 0}, {0, 1.51f, 0},
      {-.29f, 1.39f, 0}, {-.35f, 1.08f, 0}, {.29f, 1.39f, 0}, {.35f, 1.08f, 0},
      {-.14f, .83f, 0}, {-.14f, .46f, 0}, {.14f, .83f, 0}, {.14f, .46f, 0}};
  /**
   * vertex only copies three components from these shared arrays, so changing one alters only
   * geometry built afterwards.
   */
  static final float[] SKIN = {.74f, .49f, .32f};
  static final float[] HAIR = {.13f, .075f, .045f};
  static final float[] CLOTH = {.12f, .32f, .35f};
  static final float[] PANTS = {.16f, .19f, .24f};
  static final float[] LEATHER = {.30f, .15f, .075f};
  static final float[] METAL = {.58f, .68f, .75f};
  static final float[] GOLD = {.72f, .49f, .18f};

  /**
   * STRIDE floats per vertex; a vertex index is its float offset divided by STRIDE.
   */
  final FloatArray vertices = new FloatArray();
  /**
   * Triangle list, three indices per triangle, each narrowed to 16 bits by tri.
   */
  final ShortArray indices = new ShortArray();
  /**
   * Category of the weapon id from kind, such as sword, or none when no weapon is given.
   */
  final String weaponKind;

  /**
   * Builds no geometry; both buffers stay empty.
   */
  HumanoidGeometry() { weaponKind = "none"; }

  /**
   * Shorthand for held weapons and femaleBody false.
   */
  HumanoidGeometry(String armor, String boots, String weapon, String offhand) {
    this(armor, boots, weapon, offhand, false);
  }

  HumanoidGeometry(String armor, String boots, String weapon, String offhand,
      boolean stowedWeapons) {
    this(armor, boots, weapon, offhand, stowedWeapons, false);
  }

  HumanoidGeometry(String armor, String boots, String weapon, String offhand,
      boolean stowedWeapons, boolean femaleBody) {
    // null or any casing of the text null becomes empty and the rest is lowercased, so every later
    // equals and contains test sees one form.
    armor = normalize(armor); boots = normalize(boots);
    weapon = normalize(weapon); offhand = normalize(offhand);
    weaponKind = kind(weapon);
    // Without armor the clothing is plain CLOTH; with armor, material decides, so mage_cloth_robe
    // gets the mage purple because prefixes are checked before cloth.
    float[] kit = armor.length() == 0 ? CLOTH : material(armor);

    // Adds a glowing vertical bar and a gold crossbar on the chest, both fixed to bone 1.
    if (armor.equals("runic_plate")) {
      box(0, 1.17f, .175f, .045f, .28f, .035f, 1, new float[] {.2f, .85f, 1});
      box(0, 1.21f, .18f, .22f, .04f, .035f, 1, GOLD);
    }

    // Torso profile; female bodies use different widths.
    float[] hip = new float[] {.76f, .85f, 1.02f, 1.26f, 1.38f, 1.43f};
    float[] hipRx = new float[] {.18f, .23f, .21f, .29f, .29f, .15f};
    if (femaleBody) hipRx = new float[] {.22f, .25f, .17f, .24f, .24f, .13f};
    float[] hipRz = new float[] {.13f, .15f, .14f, .16f, .13f, .1f};
    // Torso rings blend from bone 0 to bone 1 around y 1.02: the ring at .76 gets t = (.76 - 1.02)
    // / .2 + .5 = -.8, clamped to 0, the ring at 1.02 gets .5, and the ring at 1.26 gets 1.7,
    // clamped to 1.
    tube(0, 0, hip, hipRx, hipRz, 0, 1, 1.02f, kit);
    sphere(0, 1.45f, 0, .1f, .15f, .09f, 1, SKIN);
    // Female heads use a narrower profile.
    float headX = femaleBody ? .158f : .175f, headZ = femaleBody ? .143f : .155f;
    // Head and every face part below are on bone 2, so they turn together.
    sphere(0, 1.63f, 0, headX, .205f, headZ, 2, SKIN);
    if (femaleBody) {
      // Long hair behind the head.
      sphere(0, 1.62f, -.1f, .18f, .24f, .11f, 2, HAIR);
      // Two side strands.
      for (int side = -1; side <= 1; side += 2)
        sphere(side * .16f, 1.48f, -.06f, .06f, .22f, .08f, 2, HAIR);
    }
    sphere(0, 1.755f, -.025f, .18f, .1f, .16f, 2, HAIR);
    sphere(0, 1.63f, .155f, .042f, .05f, .045f, 2, SKIN);
    // Mouth.
    rod(-.047f, 1.555f, .145f, .047f, 1.555f, .145f, .008f, 2, new float[]{.39f, .2f, .16f});
    // Chin; narrower on female bodies.
    sphere(0, 1.535f, .078f, femaleBody ? .085f : .105f, .047f, .07f, 2, SKIN);
    // s is -1 then 1, mirroring each part across x = 0; the negative side uses bones 3 and 7, the
    // positive side 5 and 9.
    for (int s = -1; s <= 1; s += 2) {
      sphere(s * .171f, 1.635f, 0, .032f, .058f, .032f, 2, SKIN);
      rod(s * .04f, 1.715f, .137f, s * .098f, 1.71f, .128f, .009f, 2, HAIR);
      // Eye and pupil.
      sphere(s * .065f, 1.674f, .141f, .042f, .027f, .019f, 2, new float[] {.88f, .88f, .78f});
      sphere(s * .065f, 1.674f, .158f, .017f, .021f, .008f, 2, HAIR);
      int shoulder = s < 0 ? 3 : 5, hand = s < 0 ? 7 : 9;
      float x = s * .35f;
      // Arm rings blend from bone shoulder + 1 into bone shoulder around jy 1.08, that child's
      // pivot height in JOINT: y .88 gets t = -.5, clamped to 0, y 1.08 gets .5, y 1.22 gets 1.2,
      // clamped to 1.
      tube(x, 0, new float[] {.88f, .96f, 1.08f, 1.22f, 1.36f, 1.43f},
          new float[] {.065f, .085f, .075f, .095f, .1f, .06f},
          new float[] {.06f, .075f, .075f, .09f, .1f, .05f}, shoulder + 1, shoulder, 1.08f, SKIN);
      sphere(s * .3f, 1.37f, 0, femaleBody ? .105f : .14f, .17f,
          femaleBody ? .105f : .14f, shoulder, kit);
      // Bound to shoulder + 1 only, so it follows that bone without blending.
      sphere(x, .875f, .015f, .075f, .095f, .075f, shoulder + 1, SKIN);
      // Leg rings blend from bone hand + 1 into bone hand around jy .46, the pivot height of bone
      // hand + 1 in JOINT.
      tube(s * .14f, 0, new float[] {.12f, .25f, .45f, .61f, .8f, .87f},
          new float[] {.075f, .09f, .09f, .115f, .135f, .11f},
          new float[] {.075f, .09f, .09f, .115f, .13f, .1f}, hand + 1, hand, .46f, PANTS);
      sphere(s * .14f, .10f, .065f, .105f, .1f, .18f, hand + 1, boots.length() == 0 ? LEATHER : material(boots));
      if (boots.length() > 0) {
        // b0 equals b1, so t is 0 and jy is ignored: the boot shaft stays rigid on bone hand + 1.
        tube(s * .14f, 0, new float[] {.10f, .22f, .35f}, new float[] {.105f, .11f, .105f},
            new float[] {.1f, .11f, .1f}, hand + 1, hand + 1, 0, material(boots));
      }
      if (armor.length() > 0) {
        float shoulderX = s * .31f;
        sphere(shoulderX, 1.41f, 0, .16f, .12f, .17f, shoulder, kit);
      }
      // Armor adds a rigid ring on bone shoulder + 1, a chest strap on bone 1 that is LEATHER only
      // for cloth ids, and a shoulder trim that is LEATHER only for leather ids.
      if (armor.length() > 0) {
        tube(x, 0, new float[] {.94f, 1.01f, 1.07f}, new float[] {.082f, .09f, .085f},
            new float[] {.08f, .087f, .08f}, shoulder + 1, shoulder + 1, 0, kit);
        // Chest strap.
        rod(s * .1f, 1.02f, .147f, s * .2f, 1.3f, .16f, .017f, 1,
            armor.contains("cloth") ? LEATHER : METAL);
        sphere(s * .31f, 1.45f, .07f, .11f, .025f, .11f, shoulder, armor.contains("leather") ? LEATHER : METAL);
      }
      if (boots.length() > 0) {
        // Band across the boot at y .24, centred on the leg's x and bound to bone hand + 1.
        rod(s * .14f - .065f, .24f, .102f, s * .14f + .065f, .24f, .102f, .016f, hand + 1, LEATHER);
      }
    }
    // Belt ring and its gold buckle ride on bone 0.
    tube(0, 0, new float[] {.84f, .91f}, new float[] {.24f, .235f},
        new float[] {.16f, .155f}, 0, 0, 0, LEATHER);
    sphere(0, .875f, .16f, .05f, .038f, .025f, 0, GOLD);
    // Only mage_cloth_robe adds the skirt down to y .25, on bone 0 so it does not bend with the
    // legs.
    if (armor.equals("mage_cloth_robe"))
      tube(0, 0, new float[] {.25f, .55f, .84f}, new float[] {.32f, .29f, .24f},
          new float[] {.21f, .19f, .16f}, 0, 0, 0, kit);

    // Stowed items are built on bone 1; held ones use bone 6 for the weapon at x .35 and bone 4
    // for the offhand at x -.35.
    if (stowedWeapons) {
      stowed(weapon, .35f); stowed(offhand, -.35f);
    } else {
      held(weapon, .35f, 6); held(offhand, -.35f, 4);
    }
  }

  /**
   * Rotates every appended vertex by a about (side, .88), moves that pivot to (cx, cy) and
   * reflects depth so z .055 lands at -.22. For a sword at side .35, the grip point (.35, .88,
   * .055) goes to (.2975, .9, -.22) and the tip at y 1.6 goes to about (.056, .22), so the blade
   * hangs point down.
   */
  private void stowed(String id, float side) {
    // Builds the item as held, then rotates it onto the back.
    int start = vertices.size;
    heldShape(id, side, 1);
    String type = kind(id);
    // An empty id drew nothing, so there is nothing to move.
    if (type.equals("none")) return;
    // Swords and axes turn 2.8 radians to hang blade down, shields stay at 0, all other kinds tilt
    // .35.
    float a = type.equals("sword") || type.equals("axe") ? 2.8f : type.equals("shield") ? 0 : .35f;
    float c = (float) Math.cos(a), s = (float) Math.sin(a);
    float cx = type.equals("sword") || type.equals("axe") ? side * .85f : side * .3f;
    float cy = type.equals("sword") || type.equals("axe") ? .9f : 1.1f;
    for (int i = start; i < vertices.size; i += STRIDE) {
      float x = vertices.items[i] - side, y = vertices.items[i + 1] - .88f;
      float nx = vertices.items[i + 3], ny = vertices.items[i + 4];
      // Plain 2D rotation by a plus the move to (cx, cy); normals get the same rotation without
      // the move.
      vertices.items[i] = cx + x * c - y * s; vertices.items[i + 1] = cy + x * s + y * c;
      // Mirror depth to behind the torso.
      vertices.items[i + 2] = -.22f - (vertices.items[i + 2] - .055f);
      vertices.items[i + 3] = nx * c - ny * s; vertices.items[i + 4] = nx * s + ny * c;
      // Reflecting z also requires negating the normal's z, or normals would face into the item.
      vertices.items[i + 5] = -vertices.items[i + 5];
    }
    // Drawn after the loop, so this rod is neither rotated nor reflected; it sits at z -.23 on
    // bone 0.
    if (type.equals("sword"))
      rod(side * .85f, .9f, -.23f, side * .85f - .14f, .45f, -.23f, .055f, 0, LEATHER);
  }

  /**
   * Locale.ROOT keeps lowercasing independent of the default locale.
   */
  static String normalize(String id) { return id == null || "null".equalsIgnoreCase(id)
      ? "" : id.toLowerCase(Locale.ROOT); }

  /**
   * Any id other than orc_life_amulet, null included, adds nothing; the chain and pendant all sit
   * on bone 1.
   */
  final void amulet(String id) {
    if (!"orc_life_amulet".equals(normalize(id))) return;
    // Two chain straps meeting at the pendant.
    float[] c = {.48f, .51f, .44f};
    rod(-.08f, 1.43f, .13f, 0, 1.24f, .2f, .012f, 1, c);
    rod(.08f, 1.43f, .13f, 0, 1.24f, .2f, .012f, 1, c);
    sphere(0, 1.22f, .21f, .047f, .058f, .022f, 1, c);
    sphere(0, 1.22f, .235f, .03f, .042f, .018f, 1, new float[] {.08f, .9f, .23f});
  }

  /**
   * Any non-empty id other than mage_hat or ranger_hood falls through to the metal helmet; every
   * part uses bone 2.
   */
  final void headwear(String id) {
    id = normalize(id); if (id.isEmpty()) return;
    if (id.equals("mage_hat")) {
      float[] c = {.25f, .15f, .48f};
      sphere(0, 1.79f, 0, .32f, .025f, .27f, 2, c);
      // Radii shrink to .001 at y 2.18 to form the point; b0 equals b1, so the cone is rigid.
      tube(0, 0, new float[] {1.79f, 1.94f, 2.18f}, new float[] {.19f, .13f, .001f},
          new float[] {.17f, .12f, .001f}, 2, 2, 0, c);
      sphere(0, 1.85f, .16f, .05f, .035f, .018f, 2, GOLD);
    } else if (id.equals("ranger_hood")) {
      float[] c = {.18f, .30f, .13f};
      sphere(0, 1.78f, -.035f, .2f, .14f, .18f, 2, c);
      sphere(0, 1.67f, -.12f, .19f, .19f, .08f, 2, c);
    } else {
      float[] c = METAL;
      sphere(0, 1.78f, -.02f, .20f, .13f, .18f, 2, c);
      sphere(0, 1.65f, .175f, .16f, .09f, .025f, 2, c);
      rod(-.11f, 1.69f, .2f, .11f, 1.69f, .2f, .012f, 2, HAIR);
      // Helmet crest.
      sphere(0, 1.93f, -.025f, .025f, .13f, .12f, 2, new float[] {.6f, .12f, .1f});
    }
  }

  /**
   * Substring tests run shield, bow, staff, hammer, axe, sword and the first match wins, so
   * axeblade yields axe and an id containing shield and sword yields shield; an id matching none
   * is generic.
   */
  static String kind(String id) {
    id = normalize(id);
    if (id.length() == 0) return "none";
    if (id.contains("shield")) return "shield";
    if (id.contains("bow")) return "bow";
    if (id.contains("wand") || id.contains("staff")) return "staff";
    if (id.contains("hammer")) return "hammer";
    if (id.contains("axe")) return "axe";
    if (id.contains("sword") || id.contains("blade") || id.contains("dagger")) return "sword";
    return "generic";
  }
  /**
   * Prefixes mage_ and ranger_ win over any substring, then leather, gold or ancient, cloth, with
   * METAL as fallback.
   */
  private static float[] material(String id) {
    if (id.startsWith("mage_")) return new float[] {.25f, .15f, .48f};
    if (id.startsWith("ranger_")) return new float[] {.18f, .30f, .13f};
    if (id.contains("leather")) return LEATHER;
    if (id.contains("gold") || id.contains("ancient")) return GOLD;
    if (id.contains("cloth")) return CLOTH;
    return METAL;
  }

  /**
   * Tilts every appended vertex about (side, .88) so the item's top leans outward: -.4 radians on
   * the positive side, .4 on the negative. Shields, and ids that drew nothing, stay as drawn.
   */
  private void held(String id, float side, int hand) {
    int start = vertices.size;
    heldShape(id, side, hand);
    if (kind(id).equals("shield")) return;
    float a = side > 0 ? -.4f : .4f, c = (float) Math.cos(a), s = (float) Math.sin(a);
    for (int i = start; i < vertices.size; i += STRIDE) {
      float x = vertices.items[i] - side, y = vertices.items[i + 1] - .88f;
      float nx = vertices.items[i + 3], ny = vertices.items[i + 4];
      vertices.items[i] = side + x * c - y * s; vertices.items[i + 1] = .88f + x * s + y * c;
      vertices.items[i + 3] = nx * c - ny * s; vertices.items[i + 4] = nx * s + ny * c;
    }
  }
  /**
   * Builds the item upright at x = side, every part on the given bone; the exact ids
   * mage_spellbook and troll_amber_shield are tested before the kind picks a shape.
   */
  private void heldShape(String id, float side, int hand) {
    String t = kind(id); if (t.equals("none")) return;
    if (id.equals("mage_spellbook")) {
      float[] cover = {.25f, .15f, .48f};
      box(side, .95f, .13f, .14f, .19f, .045f, hand, new float[] {.82f, .76f, .6f});
      box(side, .95f, .18f, .16f, .21f, .012f, hand, cover); box(side, .95f, .08f, .16f, .21f, .012f, hand, cover);
      sphere(side, .95f, .2f, .055f, .055f, .012f, hand, GOLD); return;
    }
    if (id.equals("troll_amber_shield")) {
      sphere(side, .94f, .16f, .27f, .36f, .055f, hand, LEATHER);
      sphere(side, .94f, .215f, .28f, .37f, .025f, hand, new float[] {.30f, .34f, .35f});
      sphere(side, .94f, .247f, .235f, .32f, .015f, hand, LEATHER);
      // Amber boss in the centre.
      sphere(side, .97f, .275f, .09f, .1f, .045f, hand, new float[] {1f, .48f, .04f});
      for (int s = -1; s <= 1; s += 2) {
        // Two tapered spikes.
        tube(side + s * .17f, .27f, new float[] {.67f, .82f, 1.02f}, new float[] {.032f, .045f, .002f},
            new float[] {.025f, .03f, .002f}, hand, hand, 0, new float[] {.93f, .86f, .65f});
      }
      return;
    }
    if (t.equals("shield")) {
      sphere(side, .94f, .16f, .24f, .31f, .055f, hand, material(id));
      sphere(side, .94f, .21f, .065f, .065f, .035f, hand, GOLD);
      return;
    }
    if (t.equals("bow")) {
      // Twelve segments trace half an ellipse from angle -pi/2 to pi/2, .19 wide and .48 tall
      // around y .91, so the limb ends at y .43 and 1.39, the same heights the string spans.
      for (int s = 0; s < 12; s++) { double a0 = -Math.PI / 2 + s * Math.PI / 12,
        a1 = -Math.PI / 2 + (s + 1) * Math.PI / 12;
        rod(side + .19f * (float) Math.cos(a0), .91f + .48f * (float) Math.sin(a0), .08f,
          side + .19f * (float) Math.cos(a1), .91f + .48f * (float) Math.sin(a1), .08f,
          .025f, hand, LEATHER); }
      rod(side, .43f, .08f, side, 1.39f, .08f, .007f, hand, new float[] {.8f, .77f, .65f}); return;
    }
    // Every remaining kind starts with this leather grip from y .78 to 1.03.
    rod(side, .78f, .055f, side, 1.03f, .055f, .035f, hand, LEATHER);
    if (t.equals("sword")) { rod(side - .13f, 1.01f, .055f, side + .13f, 1.01f, .055f, .025f, hand, GOLD);
      // Small rz against larger rx makes a flat blade that narrows to a point at y 1.6.
      tube(side, .055f, new float[] {1.025f, 1.46f, 1.6f}, new float[] {.055f, .042f, .001f},
        new float[] {.018f, .015f, .001f}, hand, hand, 0, METAL);
    } else if (t.equals("hammer")) { rod(side, .5f, .055f, side, 1.4f, .055f, .035f, hand, LEATHER);
      box(side, 1.4f, .055f, .4f, .19f, .18f, hand, METAL);
    } else if (t.equals("staff")) { rod(side, .45f, .055f, side, 1.48f, .055f, .027f, hand, LEATHER);
      sphere(side, 1.49f, .055f, .085f, .1f, .085f, hand, new float[] {.3f, .67f, .82f});
    } else if (t.equals("axe")) { rod(side, .8f, .055f, side, 1.42f, .055f, .03f, hand, LEATHER);
      sphere(side + .07f, 1.34f, .055f, .18f, .14f, .03f, hand, METAL);
    } else sphere(side, 1.06f, .055f, .09f, .12f, .09f, hand, material(id)); }

  /**
   * Normalizes the normal, falling back to straight up when its length is near zero, and stores
   * both bone indices as floats beside their weights.
   */
  final void vertex(float x, float y, float z, float nx, float ny, float nz, int b0, int b1,
      float t, float[] color) {
    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
    if (length < .00001f) {
      nx = 0; ny = 1; nz = 0; length = 1;
    }
    vertices.addAll(x, y, z, nx / length, ny / length, nz / length, color[0], color[1], color[2], 1f, b0, 1 - t, b1, t);
  }
  /**
   * Rows hold columns + 1 vertices, the last repeating the first at the seam, and each cell
   * becomes two triangles; a sphere's 9 rows of 13 vertices give 8 * 12 * 2 = 192 triangles.
   */
  final void grid(int start, int rows, int columns) {
    for (int r = 0; r < rows - 1; r++) for (int c = 0; c < columns; c++) {
      int i = start + r * (columns + 1) + c, j = i + columns + 1;
      tri(i, j, i + 1); tri(i + 1, j, j + 1);
    }
  }
  final void tri(int a, int b, int c) { indices.add((short) a); indices.add((short) b); indices.add((short) c); }

  /**
   * Corner i takes -r or +r on x, y and z from bits 0, 1 and 2 of i, and its normal is that
   * corner's diagonal, so the box shades smoothly; the table lists 12 triangles, two per face, as
   * corner numbers added to start.
   */
  protected void box(float x, float y, float z, float rx, float ry, float rz, int bone, float[] color) {
    int start = vertices.size / STRIDE;
    for (int i = 0; i < 8; i++) vertex(x + ((i & 1) == 0 ? -rx : rx), y + ((i & 2) == 0 ? -ry : ry),
        z + ((i & 4) == 0 ? -rz : rz), (i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1,
        bone, bone, 0, color);
    int[] f = {0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1, 2, 3, 7, 2, 7, 6,
        0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3};
    for (int i = 0; i < f.length; i += 3) tri(start + f[i], start + f[i + 1], start + f[i + 2]);
  }
  /**
   * Eight latitude bands from the south pole to the north, twelve segments each; the normal
   * (px/rx, py/ry, pz/rz) is the ellipsoid's surface normal for those radii.
   */
  final void sphere(float x, float y, float z, float rx, float ry, float rz, int bone, float[] color) {
    int start = vertices.size / STRIDE; int lat = 8, lon = 12;
    for (int i = 0; i <= lat; i++) {
      double a = -Math.PI / 2 + i * Math.PI / lat; float py = (float) Math.sin(a);
      float r = (float) Math.cos(a);
      for (int j = 0; j <= lon; j++) {
        double b = j * Math.PI * 2 / lon; float px = r * (float) Math.cos(b), pz = r * (float) Math.sin(b);
        vertex(x + px * rx, y + py * ry, z + pz * rz, px / rx, py / ry, pz / rz, bone, bone, 0, color);
      }
    }
    grid(start, lat + 1, lon);
  }
  /**
   * One elliptical ring of 13 vertices per height, then a centre-vertex fan closes each end.
   * Callers pass two or more rising heights, since slope divides by the height difference of
   * neighbouring rings.
   */
  final void tube(float x, float z, float[] y, float[] rx, float[] rz, int b0, int b1,
      float jy, float[] color) {
    int start = vertices.size / STRIDE; int sides = 12;
    for (int i = 0; i < y.length; i++) for (int s = 0; s <= sides; s++) {
      double a = s * Math.PI * 2 / sides;
      float cx = (float) Math.cos(a), cz = (float) Math.sin(a);
      int before = Math.max(0, i - 1), after = Math.min(y.length - 1, i + 1);
      // Central difference, one-sided at the ends; a tube widening upward gets a normal leaning
      // down.
      float slope = (rx[after] - rx[before]) / (y[after] - y[before]);
      // t ramps from 0 to 1 across the .2 band centred on jy; with b0 equal to b1 it stays 0.
      float t = b0 == b1 ? 0 : Math.max(0, Math.min(1, (y[i] - jy) / .20f + .5f));
      // cz * rx / rz is the ellipse normal's z scaled to match cx.
      vertex(x + rx[i] * cx, y[i], z + rz[i] * cz, cx, -slope, cz * rx[i] / rz[i], b0, b1, t, color);
    }
    grid(start, y.length, sides);
    for (int end = 0; end < 2; end++) {
      // The bottom cap uses b0 and faces down, the top uses b1 and faces up; each fans over the
      // twelve ring segments.
      int i = end == 0 ? 0 : y.length - 1, c = vertices.size / STRIDE, b = end == 0 ? b0 : b1;
      vertex(x, y[i], z, 0, end == 0 ? -1 : 1, 0, b, b, 0, color);
      for (int s = 0; s < sides; s++) tri(c, start + i * (sides + 1) + s, start + i * (sides + 1) + s + 1);
    }
  }
  /**
   * Open cylinder between two points: a is (-dy, dx, 0), or (1, 0, 0) when the axis lies almost
   * along z, and b is the axis crossed with a. Two rings of nine vertices give 16 triangles and no
   * end caps.
   */
  final void rod(float x0, float y0, float z0, float x1, float y1, float z1,
      float radius, int bone, float[] color) {
    float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0, length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    dx /= length; dy /= length; dz /= length; float ax = -dy, ay = dx, az = 0,
      n = (float) Math.sqrt(ax * ax + ay * ay); if (n < .001f) { ax = 1; ay = 0; az = 0; n = 1; }
    ax /= n; ay /= n; az /= n; float bx = dy * az - dz * ay, by = dz * ax - dx * az, bz = dx * ay - dy * ax;
    int start = vertices.size / STRIDE;
    for (int ring = 0; ring < 2; ring++) for (int s = 0; s <= 8; s++) {
      double a = s * Math.PI / 4;
      float c = (float) Math.cos(a), sn = (float) Math.sin(a);
      float px = ax * c + bx * sn, py = ay * c + by * sn, pz = az * c + bz * sn;
      vertex((ring == 0 ? x0 : x1) + px * radius, (ring == 0 ? y0 : y1) + py * radius,
          (ring == 0 ? z0 : z1) + pz * radius, px, py, pz, bone, bone, 0, color);
    }
    grid(start, 2, 8);
  }
}
