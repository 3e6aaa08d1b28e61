/*
 * Builds one square patch of decorative terrain mesh from a tile grid. build walks every tile of a
 * size-by-size window three times: flat ground quads first, then surface detail such as paving,
 * clods, dune strands and ripples, then overlay such as grass blades, water banks and edge
 * fringes. All geometry goes through one Builder, which appends eight-float vertices and triangle
 * indices and finally copies them into a Patch. Every varied choice comes from the integer hash of
 * tile or lattice coordinates, so a Ground that answers the same way gives the same mesh on every
 * build. Neighbour tests call Ground for cells one step outside the window as well.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;

final class TerrainField {

    /**
     * Floats per vertex, in the order vert appends them: x, y, height, red, green, blue, alpha,
     * sway; Patch.count divides by it.
     */
    static final int STRIDE = 8;

    private static final float TWO_PI = 6.2831855f;

    /**
     * Result of one build: vertices holds STRIDE floats per vertex, and indices holds three
     * entries per triangle, each an index into that vertex list.
     */
    static final class Patch {

        final float[] vertices;
        final short[] indices;

        Patch(float[] vertices, short[] indices) {
            this.vertices = vertices;
            this.indices = indices;
        }

        /**
         * Whole vertices only, e.g. 800 floats give 100 vertices.
         */
        int count() {
            return vertices.length / STRIDE;
        }
    }

    /**
     * Reports the tile type character at any grid cell; tiles on the window edge make build ask
     * for cells just outside the window, so it must answer for those cells too.
     */
    interface Ground {

        char at(int x, int y);
    }

    /**
     * Not instantiable; every entry point is static.
     */
    private TerrainField() {
    }

    /**
     * CAVE and MOUNTAIN biomes get no geometry at all; otherwise only the six types G, W, S, D, A
     * and R are drawn, and any other character, including X, which solid counts as land, is
     * skipped.
     */
    static boolean coats(String biome, char type) {
        if ("CAVE".equals(biome) || "MOUNTAIN".equals(biome)) {
            return false;
        }
        return type == 'G' || type == 'W' || type == 'S'
                || type == 'D' || type == 'A' || type == 'R';
    }

    /**
     * Each pass sweeps rows then columns over x in [originX, originX+size) and y in [originY,
     * originY+size); a size of zero or less yields an empty Patch. Three full passes, rather than
     * one per tile, make the index buffer list every floor triangle before any detail triangle,
     * and every detail triangle before any overlay triangle.
     */
    static Patch build(int originX, int originY, int size, String biome, boolean economy, Ground ground) {
        Builder b = new Builder();
        // vert reads ash for every vertex, so it must be set before anything is emitted; it
        // recolours the whole patch.
        b.ash = "ASHLAND".equals(biome);
        for (int pass = 1; pass <= 3; pass++) {
            for (int y = originY; y < originY + size; y++) {
                for (int x = originX; x < originX + size; x++) {
                    char type = ground.at(x, y);
                    if (!coats(biome, type)) {
                        continue;
                    }
                    // vert also reads tileType, so it must hold the current tile before that
                    // tile's geometry is emitted in any pass.
                    b.tileType = type;
                    if (pass == 1) {
                        b.floor(x, y, type);
                    } else if (pass == 2) {
                        b.dress(x, y, type, economy, ground);
                    } else {
                        b.veil(x, y, type, economy, ground);
                    }
                }
            }
        }
        return b.pack();
    }

    /**
     * Accumulates geometry for a single build call; ash, tileType and the circumcentre scratch
     * ccx/ccy are state shared by its methods during that build.
     */
    private static final class Builder {

        boolean ash;
        char tileType;
        private final FloatArray vertices = new FloatArray(8192);
        private final ShortArray indices = new ShortArray(8192);

        /**
         * Palette entries are RGB triples in 0..1; tone and mix derive variants from them, and
         * vert clamps the results.
         */
        private static final float[] LAWN = {0.15f, 0.32f, 0.12f};
        private static final float[] ROOT = {0.08f, 0.20f, 0.06f};
        private static final float[] TIP = {0.78f, 0.93f, 0.38f};
        private static final float[] DRY = {0.86f, 0.74f, 0.28f};
        private static final float[] BED = {0.13f, 0.38f, 0.10f};

        /**
         * The three BLADE tables are parallel: one kind index picks the same row of each, giving
         * root, body and tip colours for one blade style; meadow uses kinds 0 to 4 and fringe uses
         * 0 or 4.
         */
        private static final float[][] BLADE_ROOT = {
            {0.10f, 0.30f, 0.08f},
            {0.15f, 0.38f, 0.09f},
            {0.18f, 0.40f, 0.09f},
            {0.20f, 0.38f, 0.08f},
            {0.16f, 0.34f, 0.07f}
        };
        private static final float[][] BLADE_BODY = {
            {0.20f, 0.50f, 0.12f},
            {0.30f, 0.66f, 0.16f},
            {0.38f, 0.76f, 0.20f},
            {0.50f, 0.80f, 0.22f},
            {0.58f, 0.74f, 0.16f}
        };
        private static final float[][] BLADE_TIP = {
            {0.52f, 0.78f, 0.28f},
            {0.70f, 0.90f, 0.34f},
            {0.82f, 0.95f, 0.40f},
            {0.90f, 0.97f, 0.46f},
            {0.94f, 0.92f, 0.36f}
        };
        private static final float[] MOSS = {0.28f, 0.52f, 0.22f};
        private static final float[] CRYSTAL = {0.55f, 0.38f, 0.86f};
        private static final float[] CRYSTAL_LIT = {0.72f, 0.90f, 0.95f};
        private static final float[] SOIL_DARK = {0.28f, 0.18f, 0.10f};

        private static final float[] PINK = {0.90f, 0.40f, 0.55f};
        private static final float[] GOLD = {0.96f, 0.78f, 0.26f};
        private static final float[] BLOOM = {0.40f, 0.50f, 0.88f};
        private static final float[] CENTER = {0.98f, 0.90f, 0.46f};
        private static final float[] CAP = {0.72f, 0.16f, 0.14f};
        private static final float[] SPOT = {0.94f, 0.90f, 0.84f};
        private static final float[] STEM = {0.82f, 0.70f, 0.52f};

        private static final float[] MORTAR = {0.30f, 0.29f, 0.28f};
        private static final float[] STONE = {0.48f, 0.47f, 0.45f};
        private static final float[] STONE_LIT = {0.68f, 0.66f, 0.60f};
        private static final float[] JOINT = {0.18f, 0.20f, 0.24f};
        private static final float[] CRACK = {0.22f, 0.14f, 0.09f};

        /**
         * Paving palettes are parallel as well: slab picks one row by hash for the stone's centre
         * and takes the same row of the rim table for its edge.
         */
        private static final float[][] SLAB = {
            {0.62f, 0.66f, 0.72f},
            {0.52f, 0.56f, 0.62f},
            {0.70f, 0.72f, 0.76f},
            {0.46f, 0.50f, 0.58f}
        };
        private static final float[][] SLAB_RIM = {
            {0.34f, 0.38f, 0.44f},
            {0.30f, 0.34f, 0.40f},
            {0.40f, 0.44f, 0.50f},
            {0.28f, 0.32f, 0.38f}
        };
        private static final float[][] PAVER = {
            {0.78f, 0.52f, 0.32f},
            {0.68f, 0.42f, 0.24f},
            {0.84f, 0.58f, 0.36f},
            {0.58f, 0.36f, 0.20f}
        };
        private static final float[][] PAVER_RIM = {
            {0.48f, 0.28f, 0.16f},
            {0.40f, 0.24f, 0.14f},
            {0.54f, 0.34f, 0.18f},
            {0.36f, 0.20f, 0.12f}
        };

        private static final float[] SOIL = {0.40f, 0.28f, 0.16f};
        private static final float[] PEBBLE = {0.46f, 0.38f, 0.28f};
        private static final float[] SAND = {0.78f, 0.68f, 0.42f};
        private static final float[] DUNE = {0.86f, 0.76f, 0.48f};
        private static final float[] SHELL = {0.90f, 0.84f, 0.72f};
        private static final float[] COBBLE = {0.46f, 0.40f, 0.34f};
        private static final float[] COBBLE_LIT = {0.62f, 0.54f, 0.44f};

        private static final float[] REED = {0.20f, 0.38f, 0.16f};
        private static final float[] REED_TIP = {0.62f, 0.70f, 0.32f};
        private static final float[] PAD = {0.14f, 0.44f, 0.24f};
        private static final float[] LILY = {0.95f, 0.72f, 0.82f};
        private static final float[] DEEP = {0.06f, 0.22f, 0.40f};
        private static final float[] SHALLOW = {0.20f, 0.55f, 0.68f};
        private static final float[] FOAM = {0.88f, 0.95f, 0.97f};

        /**
         * One oversized quad per coated tile, with a base colour and tint spread chosen by type.
         */
        private void floor(int x, int y, char type) {
            if (type == 'G') {
                bed(x, y, BED, 0.035f);
            } else if (type == 'S') {
                bed(x, y, JOINT, 0.020f);
            } else if (type == 'D') {
                bed(x, y, SOIL_DARK, 0.045f);
            } else if (type == 'A') {
                bed(x, y, SAND, 0.040f);
            } else if (type == 'R') {
                bed(x, y, CRACK, 0.020f);
            } else if (type == 'W') {
                bed(x, y, DEEP, 0.025f);
            }
        }

        private void bed(int x, int y, float[] color, float vary) {
            // e makes the quad overhang its cell by 0.06 on every side, so adjacent floor quads
            // overlap by 0.12 instead of meeting exactly at the shared edge.
            float e = 0.06f;
            // Corner tints are hashed from the corner's own coordinates, not the tile's, so two
            // tiles of the same type that share a corner give it the same colour, and the tint
            // blends across the border.
            float[] c0 = tone(color, hash(x, y), vary);
            float[] c1 = tone(color, hash(x + 1, y), vary);
            float[] c2 = tone(color, hash(x, y + 1), vary);
            float[] c3 = tone(color, hash(x + 1, y + 1), vary);
            int a = vert(x - e, y - e, 0, 0, c0);
            int b = vert(x + 1 + e, y - e, 0, 0, c1);
            int c = vert(x - e, y + 1 + e, 0, 0, c2);
            int d = vert(x + 1 + e, y + 1 + e, 0, 0, c3);
            tri(a, b, c);
            tri(b, d, c);
        }

        /**
         * Grass gets nothing in this pass; it is drawn entirely in veil.
         */
        private void dress(int x, int y, char type, boolean economy, Ground ground) {
            int seed = hash(x, y);
            if (type == 'S') {
                stones(x, y, seed, economy, ground);
            } else if (type == 'D') {
                earth(x, y, seed, economy);
            } else if (type == 'A') {
                dunes(x, y, seed, economy);
            } else if (type == 'R') {
                cobbles(x, y, seed, economy);
            } else if (type == 'W') {
                ripples(x, y, seed, economy, ground);
            }
        }

        /**
         * Grass gets meadow blades and water gets banks; the four other coated types get blades
         * and moss only along sides that meet grass.
         */
        private void veil(int x, int y, char type, boolean economy, Ground ground) {
            int seed = hash(x, y);
            if (type == 'G') {
                meadow(x, y, seed, economy);
            } else if (type == 'W') {
                bank(x, y, seed, economy, ground);
            } else {
                fringe(x, y, type, seed, economy, ground);
            }
        }

        /**
         * Like bed, but the quad covers the cell exactly, with no overhang.
         */
        private void sheet(int x, int y, float[] base, float vary) {
            int a = vert(x, y, 0, 0, tone(base, hash(x, y), vary));
            int b = vert(x + 1, y, 0, 0, tone(base, hash(x + 1, y), vary));
            int c = vert(x, y + 1, 0, 0, tone(base, hash(x, y + 1), vary));
            int d = vert(x + 1, y + 1, 0, 0, tone(base, hash(x + 1, y + 1), vary));
            tri(a, b, c);
            tri(b, d, c);
        }

        private static final float[] SLATE = {0.36f, 0.44f, 0.52f};
        private static final float[] SLATE_LIT = {0.70f, 0.78f, 0.84f};
        private static final float[] WARM = {0.58f, 0.48f, 0.36f};
        private static final float[] WARM_LIT = {0.82f, 0.70f, 0.52f};
        private static final float[] CLOT = {0.34f, 0.22f, 0.12f};
        private static final float[] CLOT_LIT = {0.56f, 0.38f, 0.22f};
        private static final float[] ROOT_LIT = {0.62f, 0.46f, 0.28f};
        private static final float[] TIDE = {0.10f, 0.42f, 0.62f};
        private static final float[] TIDE_LIT = {0.62f, 0.86f, 0.90f};

        /**
         * Written by circum and read by slab straight after each call; the next circum call
         * overwrites them.
         */
        private float ccx;
        private float ccy;

        /**
         * Scatters 36 blades, or 18 in economy mode. The first third are short, wide undergrowth
         * with a wider angle spread and always kind 0; the rest are taller and may pick any of the
         * five kinds.
         */
        private void meadow(int x, int y, int seed, boolean economy) {
            int n = economy ? 18 : 36;
            // flow is shared by each 2x2 block of tiles because the hash uses x>>1 and y>>1, so
            // neighbouring tiles lean the same way; each tile then adds up to 0.20 radians either
            // way. Arithmetic shift pairs negative coordinates too: -2 and -1 both give -1.
            float flow = unit(hash(x >> 1, y >> 1)) * TWO_PI + (unit(seed) - 0.5f) * 0.40f;
            for (int i = 0; i < n; i++) {
                int h = hash(x * 13 + i * 5, y * 9 + i * 3);
                // With n = 36 the undergrowth is blades 0 to 11; with n = 18 it is blades 0 to 5.
                boolean under = i < n / 3;
                float ang = flow + (unit(h) - 0.5f) * (under ? 3.4f : 2.5f);
                // Undergrowth length runs 0.28 to 0.52 and tall blades 0.46 to 0.88; e.g. a byte
                // of 128 gives 0.46 + 0.502 * 0.42, about 0.67.
                float len = under ? 0.28f + unit(h >>> 8) * 0.24f : 0.46f + unit(h >>> 8) * 0.42f;
                float wid = under ? 0.11f : 0.075f;
                wid += unit(h >>> 16) * 0.065f;
                // Roots land anywhere from 0.16 before to 0.16 past the cell, so blades from
                // adjacent tiles interleave.
                float px = x - 0.16f + unit(h >>> 4) * 1.32f;
                float py = y - 0.16f + unit(h >>> 12) * 1.32f;
                int kind = under ? 0 : mod(h >>> 20, BLADE_ROOT.length);
                leaf(px, py, ang, len, wid, (unit(h >>> 24) - 0.5f) * 0.85f, kind);
            }
        }

        /**
         * One blade as three triangles over five vertices: two root points, two mid points offset
         * across the blade, and one tip at length along angle. (px, py) is the unit perpendicular.
         * Sway rises from 0 at the root through 0.40 and 0.55 at the middle to 1 at the tip, so
         * the root carries none and the tip the most.
         */
        private void leaf(float x, float y, float angle, float length, float width, float curve, int kind) {
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            float px = -s;
            float py = c;
            float mx = c * length * 0.46f + px * curve * length;
            float my = s * length * 0.46f + py * curve * length;
            // Height grows with length; a 0.5 blade lifts its tip to 0.035 + 0.0225 = 0.0575.
            float lift = 0.035f + length * 0.045f;
            float[] root = BLADE_ROOT[kind];
            float[] body = BLADE_BODY[kind];
            float[] tip = BLADE_TIP[kind];
            // shade lies 60 percent of the way toward the root colour and lit 72 percent toward
            // the tip, so the two mid vertices differ in tone.
            float[] shade = mix(body, root, 0.60f);
            float[] lit = mix(body, tip, 0.72f);
            // The two sides use unequal offsets, 0.28 and 0.20 of the width at the root and 1.0
            // and 0.58 at the middle, so the blade is lopsided about its axis.
            int r0 = vert(x - px * width * 0.28f, y - py * width * 0.28f, 0.010f, 0.0f, root);
            int r1 = vert(x + px * width * 0.20f, y + py * width * 0.20f, 0.010f, 0.0f, shade);
            int m0 = vert(x + mx - px * width, y + my - py * width, lift * 0.5f, 0.55f, lit);
            int m1 = vert(x + mx + px * width * 0.58f, y + my + py * width * 0.58f, lift * 0.42f, 0.40f, shade);
            int t = vert(x + c * length, y + s * length, lift, 1.0f, tip);
            tri(r0, r1, m0);
            tri(r1, m1, m0);
            tri(m0, m1, t);
        }

        /**
         * Six blades fanned about x: i - 2.5 runs from -2.5 to 2.5, spacing roots 0.045 apart and
         * turning each 0.28 radians around -1.35. Middle blades are tallest: i = 2 gives (0.48 +
         * (1 - 0.5/3) * 0.42) * scale, about 0.83 * scale. The two outer blades take the DRY tip
         * colour.
         */
        private void tuft(float x, float y, float scale) {
            int blades = 6;
            for (int i = 0; i < blades; i++) {
                float lean = -1.35f + (i - 2.5f) * 0.28f;
                float[] tip = (i == 0 || i == blades - 1) ? DRY : TIP;
                blade(x + (i - 2.5f) * 0.045f, y, lean,
                        (0.48f + (1.0f - Math.abs(i - 2.5f) / 3.0f) * 0.42f) * scale, 0.07f, ROOT, tip);
            }
        }

        /**
         * Slab paving whose rims are darkened when any side touches water. When seed mod 7 is 0 a
         * standing stone is added, mossy if grass is adjacent or seed is a multiple of three;
         * outside economy, seed mod 11 of 0 adds a crystal.
         */
        private void stones(int x, int y, int seed, boolean economy, Ground ground) {
            // Economy spacing 0.86 instead of 0.58 puts fewer lattice knots inside the tile, so
            // fewer slabs are built.
            paving(x, y, economy ? 0.86f : 0.58f, false, touches(ground, x, y, 'W'), SLAB, SLAB_RIM);
            if (mod(seed, 7) == 0) {
                menhir(x + 0.28f + unit(seed) * 0.44f, y + 0.26f + unit(seed >>> 6) * 0.44f,
                        0.50f + unit(seed >>> 10) * 0.40f, touches(ground, x, y, 'G') || mod(seed, 3) == 0);
            }
            if (!economy && mod(seed, 11) == 0) {
                crystal(x + 0.15f + unit(seed >>> 3) * 0.60f, y + 0.20f + unit(seed >>> 9) * 0.50f);
            }
        }

        /**
         * Clods and pebbles as jagged plates, every fourth one starting at i = 0 being a small
         * fixed-size pebble, then short root strands; economy lowers the counts from 9 and 6 to 5
         * and 3.
         */
        private void earth(int x, int y, int seed, boolean economy) {
            int n = economy ? 5 : 9;
            for (int i = 0; i < n; i++) {
                int h = hash(x * 4 + i * 6, y * 8 + i);
                boolean pebble = i % 4 == 0;
                plate(x - 0.06f + unit(h) * 1.12f, y - 0.06f + unit(h >>> 8) * 1.12f,
                        pebble ? 0.07f : 0.12f + unit(h >>> 12) * 0.10f,
                        pebble ? 0.05f : 0.08f + unit(h >>> 16) * 0.07f,
                        unit(h >>> 3) * 6.2f, 0.035f + unit(h >>> 18) * 0.030f, 0.0f, h,
                        pebble ? PEBBLE : CLOT_LIT, pebble ? STONE : CLOT);
            }
            int roots = economy ? 3 : 6;
            for (int i = 0; i < roots; i++) {
                int h = hash(x + i * 2, y + 8 + i);
                strand(x + unit(h) * 0.9f, y + unit(h >>> 8) * 0.9f, unit(h >>> 4) * 6.2f,
                        0.18f + unit(h >>> 12) * 0.16f, 0.028f, (unit(h >>> 16) - 0.5f) * 0.8f,
                        SOIL_DARK, ROOT_LIT, 0.20f);
            }
        }

        /**
         * A wide, low footing boulder, the tall stone itself, and, if mossy, a small moss disc
         * placed near the top.
         */
        private void menhir(float x, float y, float height, boolean mossy) {
            boulder(x, y + 0.04f, 0.16f, 0.12f, 0.08f, MORTAR, STONE);
            boulder(x, y, 0.10f, 0.08f, height, STONE, STONE_LIT);
            if (mossy) {
                fan(x, y - height * 0.15f, height * 0.92f, 0.07f, 5, 0.0f, MOSS);
            }
        }

        /**
         * Two thin spires, the smaller one set beside the larger with its two colours swapped.
         */
        private void crystal(float x, float y) {
            boulder(x, y, 0.05f, 0.04f, 0.48f, CRYSTAL, CRYSTAL_LIT);
            boulder(x + 0.06f, y + 0.03f, 0.03f, 0.025f, 0.28f, CRYSTAL_LIT, CRYSTAL);
        }

        /**
         * Each boulder sits in the inner 0.12 to 0.82 of the tile, with radius in [r0, r1], a
         * footprint 0.72 as deep as it is wide, and height in [h0, h1]; positions come from x, y
         * and i.
         */
        private void scatter(int x, int y, int seed, int count, float r0, float r1,
                             float h0, float h1, float[] dark, float[] light) {
            for (int i = 0; i < count; i++) {
                int h = hash(x + i * 9, y + 17 + i);
                float radius = r0 + unit(h) * (r1 - r0);
                boulder(x + 0.12f + unit(h >>> 8) * 0.7f, y + 0.12f + unit(h >>> 16) * 0.7f,
                        radius, radius * 0.72f, h0 + unit(h >>> 4) * (h1 - h0), dark, light);
            }
        }

        /**
         * Sand ripples as strands sharing one flow direction per 2x2 tile block, each turned up to
         * 0.7 radians either way; when seed is a multiple of four, a small shell plate is added.
         */
        private void dunes(int x, int y, int seed, boolean economy) {
            int n = economy ? 5 : 8;
            float flow = unit(hash(x >> 1, y >> 1)) * TWO_PI;
            for (int i = 0; i < n; i++) {
                int h = hash(x * 6 + i, y * 4 + i * 3);
                strand(x - 0.10f + unit(h) * 1.2f, y - 0.10f + unit(h >>> 8) * 1.2f,
                        flow + (unit(h >>> 4) - 0.5f) * 1.4f, 0.34f + unit(h >>> 12) * 0.28f,
                        0.070f + unit(h >>> 16) * 0.04f, (unit(h >>> 20) - 0.5f) * 0.5f, SAND, DUNE, 0.45f);
            }
            if (mod(seed, 4) == 0) {
                plate(x + 0.20f + unit(seed) * 0.55f, y + 0.22f + unit(seed >>> 6) * 0.50f,
                        0.06f, 0.04f, unit(seed >>> 10) * 6.0f, 0.030f, 0.0f, seed, SHELL, DUNE);
            }
        }

        /**
         * Same paving as stones, but with the brick palette and water never darkening the rims;
         * outside economy, slabs may sprout small blades.
         */
        private void cobbles(int x, int y, int seed, boolean economy) {
            paving(x, y, economy ? 0.86f : 0.58f, !economy, false, PAVER, PAVER_RIM);
        }

        /**
         * Lattice cells i0..i1 and j0..j1 bracket the tile with one spare cell on each side; e.g.
         * x = 3 at spacing 0.58 gives i0 = floor(5.17) - 1 = 4 and i1 = floor(6.90) + 1 = 7. Only
         * knots whose jittered position lies in [x, x+1) by [y, y+1) are built, so a slab is
         * emitted by just the one tile its knot falls in.
         */
        private void paving(int x, int y, float spacing, boolean tufts, boolean damp,
                            float[][] cores, float[][] rims) {
            int i0 = (int) Math.floor(x / spacing) - 1;
            int i1 = (int) Math.floor((x + 1f) / spacing) + 1;
            int j0 = (int) Math.floor(y / spacing) - 1;
            int j1 = (int) Math.floor((y + 1f) / spacing) + 1;
            for (int j = j0; j <= j1; j++) {
                for (int i = i0; i <= i1; i++) {
                    float sx = knot(i, j, spacing, false);
                    float sy = knot(i, j, spacing, true);
                    if (sx < x || sy < y || sx >= x + 1f || sy >= y + 1f) {
                        continue;
                    }
                    slab(i, j, spacing, sx, sy, tufts, damp, cores, rims);
                }
            }
        }

        /**
         * Builds one stone around knot (sx, sy) as an approximate Voronoi cell. The eight
         * surrounding knots are sorted by angle, and each consecutive pair forms a triangle with
         * the centre whose circumcentre becomes a corner. Corners are clamped to 0.92 spacing and
         * pulled in to 90 percent, which leaves gaps between neighbouring stones. The stone is a
         * fan from a raised centre to lower rim vertices.
         */
        private void slab(int i, int j, float spacing, float sx, float sy,
                          boolean tufts, boolean damp, float[][] cores, float[][] rims) {
            int count = 0;
            int[] ni = new int[8];
            int[] nj = new int[8];
            float[] ang = new float[8];
            // count always ends at 8, one entry per cell of the surrounding 3x3 block.
            for (int dj = -1; dj <= 1; dj++) {
                for (int di = -1; di <= 1; di++) {
                    if (di == 0 && dj == 0) {
                        continue;
                    }
                    float nx = knot(i + di, j + dj, spacing, false);
                    float ny = knot(i + di, j + dj, spacing, true);
                    ni[count] = i + di;
                    nj[count] = j + dj;
                    ang[count] = (float) Math.atan2(ny - sy, nx - sx);
                    count++;
                }
            }
            // Insertion sort on the atan2 angle (-pi to pi) that moves ni and nj along with each
            // angle, so the three arrays stay aligned.
            for (int a = 1; a < count; a++) {
                float key = ang[a];
                int ki = ni[a];
                int kj = nj[a];
                int b = a;
                while (b > 0 && ang[b - 1] > key) {
                    ang[b] = ang[b - 1];
                    ni[b] = ni[b - 1];
                    nj[b] = nj[b - 1];
                    b--;
                }
                ang[b] = key;
                ni[b] = ki;
                nj[b] = kj;
            }
            float[] vx = new float[count];
            float[] vy = new float[count];
            float limit = spacing * 0.92f;
            for (int k = 0; k < count; k++) {
                // Wraps so the last neighbour pairs with the first, closing the ring of corners.
                int n = (k + 1) % count;
                float ax = knot(ni[k], nj[k], spacing, false);
                float ay = knot(ni[k], nj[k], spacing, true);
                float bx = knot(ni[n], nj[n], spacing, false);
                float by = knot(ni[n], nj[n], spacing, true);
                // The result arrives in ccx and ccy, which the next lines read before any other
                // call.
                circum(sx, sy, ax, ay, bx, by);
                float dx = ccx - sx;
                float dy = ccy - sy;
                float dist = (float) Math.hypot(dx, dy);
                // At spacing 0.58 the limit is 0.5336: a corner 0.8 away is moved along the same
                // direction to 0.5336, then scaled to 90 percent, about 0.48, below.
                if (dist > limit && dist > 0.0001f) {
                    ccx = sx + dx / dist * limit;
                    ccy = sy + dy / dist * limit;
                }
                vx[k] = sx + (ccx - sx) * 0.90f;
                vy[k] = sy + (ccy - sy) * 0.90f;
            }
            // Kind and lift are hashed from the lattice indices, so a slab looks the same
            // whichever tile emits it.
            int h = hash(i * 19, j * 23);
            int kind = mod(h, cores.length);
            // Next to water, the rim is blended halfway toward the deep water colour.
            float[] rim = damp ? mix(rims[kind], DEEP, 0.5f) : rims[kind];
            float lift = 0.050f + unit(h >>> 6) * 0.020f;
            int center = vert(sx, sy, lift, 0.0f, cores[kind]);
            int[] edge = new int[count];
            for (int k = 0; k < count; k++) {
                // Each rim vertex gets its own small tint from h + k and sits at 30 percent of the
                // centre's lift, so the stone domes slightly.
                edge[k] = vert(vx[k], vy[k], lift * 0.30f, 0.0f, tone(rim, h + k, 0.03f));
            }
            for (int k = 0; k < count; k++) {
                tri(center, edge[k], edge[(k + 1) % count]);
            }
            // When tufts is set and h is a multiple of three, two tiny blades grow from one corner
            // picked by hash.
            if (tufts && mod(h, 3) == 0) {
                int k = mod(h >>> 4, count);
                leaf(vx[k], vy[k], unit(h >>> 8) * 6.2f, 0.16f, 0.040f, 0.25f, 0);
                leaf(vx[k] + 0.05f, vy[k] + 0.04f, unit(h >>> 12) * 6.2f, 0.11f, 0.032f, -0.30f, 1);
            }
        }

        // Jittered lattice point of the paving grid; returns the y coordinate when vertical, else x.
        private float knot(int i, int j, float spacing, boolean vertical) {
            int h = hash(i * 13 + 4, j * 17 + 9);
            // Jitter spans plus or minus 0.31 spacing, so a knot stays between (index + 0.19) and
            // (index + 0.81) times spacing; e.g. i = 5 at 0.58 keeps x between 3.01 and 3.37. The
            // y offset uses bits 8 and up of the same hash.
            float jitter = (unit(vertical ? h >>> 8 : h) - 0.5f) * spacing * 0.62f;
            return ((vertical ? j : i) + 0.5f) * spacing + jitter;
        }

        // Stores the circumcentre of the triangle in ccx/ccy, or the centroid for a degenerate triangle.
        private void circum(float ax, float ay, float bx, float by, float cx, float cy) {
            // d is proportional to the triangle's signed area; near zero the three points are
            // almost collinear, and dividing by d would throw the centre far away.
            float d = 2f * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
            if (d > -0.0001f && d < 0.0001f) {
                ccx = (ax + bx + cx) / 3f;
                ccy = (ay + by + cy) / 3f;
                return;
            }
            float a2 = ax * ax + ay * ay;
            float b2 = bx * bx + by * by;
            float c2 = cx * cx + cy * cy;
            ccx = (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d;
            ccy = (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d;
        }

        /**
         * Water surface as plates. Every third one (i = 0, 3, 6) is a small bright crest with a
         * foam rim; the others take shallower colours when any orthogonal neighbour is land. Their
         * sway of 1.55 or 1.85 exceeds the 0 to 1 range used by blades.
         */
        private void ripples(int x, int y, int seed, boolean economy, Ground ground) {
            boolean shore = land(ground, x, y);
            int n = economy ? 5 : 9;
            for (int i = 0; i < n; i++) {
                int h = hash(x * 9 + i * 2, y * 3 + i);
                boolean crest = i % 3 == 0;
                float[] core = crest ? TIDE_LIT : (shore ? SHALLOW : TIDE);
                float[] rim = crest ? FOAM : (shore ? TIDE : DEEP);
                plate(x - 0.12f + unit(h) * 1.24f, y - 0.12f + unit(h >>> 8) * 1.24f,
                        crest ? 0.10f : 0.18f + unit(h >>> 12) * 0.12f,
                        crest ? 0.06f : 0.10f + unit(h >>> 16) * 0.06f,
                        unit(h >>> 4) * 6.2f, 0.020f + unit(h >>> 18) * 0.020f,
                        crest ? 1.85f : 1.55f, h, core, rim);
            }
        }

        /**
         * For each side whose neighbour is grass, n blades are planted along that edge (6, or 3 in
         * economy), pointing across it toward the grass; sand uses kind 4 and the others kind 0.
         * Outside economy, stone tiles add a moss disc near that side, and dirt tiles whose seed
         * is a multiple of five get a mushroom.
         */
        private void fringe(int x, int y, char type, int seed, boolean economy, Ground ground) {
            int n = economy ? 3 : 6;
            for (int d = 0; d < 4; d++) {
                // d = 0..3 selects the +x, -x, +y and -y neighbour in turn.
                int dx = d == 0 ? 1 : (d == 1 ? -1 : 0);
                int dy = d == 2 ? 1 : (d == 3 ? -1 : 0);
                if (neighbor(ground, x, y, dx, dy) != 'G') {
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    int h = hash(x * 3 + i + d * 11, y * 5 + i + 4);
                    float along = unit(h);
                    // inset runs from -0.08 to 0.26, so a root sits just past the shared edge or
                    // up to about a quarter tile inside; for dx = 1 the root x is x + 1 - inset.
                    float inset = -0.08f + unit(h >>> 4) * 0.34f;
                    float px = dx == 0 ? x + along : x + (dx > 0 ? 1f - inset : inset);
                    float py = dy == 0 ? y + along : y + (dy > 0 ? 1f - inset : inset);
                    // On the axis facing grass the component is fixed at plus or minus one, and
                    // the other is jittered in -0.5..0.5; e.g. dx = 1 with jitter 0.5 gives
                    // atan2(0.5, 1), about 0.46 radians.
                    float ang = (float) Math.atan2(
                            dy == 0 ? unit(h >>> 8) - 0.5f : dy,
                            dx == 0 ? unit(h >>> 8) - 0.5f : dx);
                    leaf(px, py, ang, 0.20f + unit(h >>> 12) * 0.18f,
                            0.045f + unit(h >>> 16) * 0.020f, (unit(h >>> 20) - 0.5f) * 0.5f,
                            type == 'A' ? 4 : 0);
                }
                if (type == 'S' && !economy) {
                    fan(x + (dx > 0 ? 0.82f : (dx < 0 ? 0.18f : 0.5f)),
                            y + (dy > 0 ? 0.82f : (dy < 0 ? 0.18f : 0.5f)), 0.04f, 0.10f, 6, 0.0f, MOSS);
                }
            }
            if (!economy && type == 'D' && mod(seed, 5) == 0) {
                mushroom(x + 0.30f + unit(seed) * 0.40f, y + 0.30f + unit(seed >>> 5) * 0.40f);
            }
        }

        private void dune(float x, float y, float rx, float ry, float height) {
            boulder(x, y, rx, ry, height, SAND, DUNE);
        }

        /**
         * Three overlapping mounds: a wide, low base and two taller lobes on either side.
         */
        private void bush(float x, float y) {
            boulder(x, y, 0.16f, 0.12f, 0.16f, ROOT, LAWN);
            boulder(x - 0.10f, y + 0.04f, 0.11f, 0.09f, 0.20f, LAWN, TIP);
            boulder(x + 0.10f, y + 0.02f, 0.10f, 0.08f, 0.14f, LAWN, TIP);
        }

        /**
         * Five-sided dome: a base ring at height 0.012 plus three rings, each joined to the one
         * below by a band of ten triangles. Ring t = 1/3, 2/3, 1 shrinks the footprint by cos(1.2
         * t), to 0.36 at the top and never under 0.08, rises to height * sin(t * pi/2), and shifts
         * slightly toward -y; colour runs from dark to light with t.
         */
        private void boulder(float x, float y, float rx, float ry, float height, float[] dark, float[] light) {
            int sides = 5;
            int rings = 3;
            int[] lower = new int[sides];
            for (int s = 0; s < sides; s++) {
                // Adding 0.5 radians rotates the pentagon, so no side is aligned with the axes.
                float a = s * TWO_PI / sides + 0.5f;
                lower[s] = vert(x + (float) Math.cos(a) * rx, y + (float) Math.sin(a) * ry,
                        0.012f, 0.0f, tone(dark, s * 17, 0.04f));
            }
            for (int ring = 1; ring <= rings; ring++) {
                float t = ring / (float) rings;
                float shrink = (float) Math.cos(t * 1.2);
                float lift = height * (float) Math.sin(t * 1.5708f);
                if (shrink < 0.08f) {
                    shrink = 0.08f;
                }
                int[] upper = new int[sides];
                float[] col = mix(dark, light, t);
                for (int s = 0; s < sides; s++) {
                    float a = s * TWO_PI / sides + 0.5f;
                    upper[s] = vert(x + (float) Math.cos(a) * rx * shrink,
                            y + (float) Math.sin(a) * ry * shrink - lift * 0.08f, lift, 0.0f, col);
                }
                for (int s = 0; s < sides; s++) {
                    int n = (s + 1) % sides;
                    tri(lower[s], lower[n], upper[s]);
                    tri(lower[n], upper[n], upper[s]);
                }
                // The ring just built becomes the bottom of the next band.
                lower = upper;
            }
        }

        /**
         * Jagged flat pentagon: a centre vertex plus rim vertices for i = 0..sides, giving five
         * fan triangles. Each rim radius is scaled by 0.78 to 1.18 from the seed, and the rim sits
         * at 30 percent of the centre's lift with full sway, while the centre keeps a quarter of
         * it.
         */
        private void plate(float x, float y, float rx, float ry, float angle, float lift,
                           float sway, int seed, float[] core, float[] rim) {
            int sides = 5;
            int center = vert(x, y, lift, sway * 0.25f, core);
            int prev = -1;
            for (int i = 0; i <= sides; i++) {
                float a = angle + i * TWO_PI / sides;
                float jag = 0.78f + unit(hash(seed + i * 13, seed * 3 + i)) * 0.40f;
                int v = vert(x + (float) Math.cos(a) * rx * jag, y + (float) Math.sin(a) * ry * jag,
                        lift * 0.30f, sway, tone(rim, seed + i, 0.04f));
                if (i > 0) {
                    tri(center, prev, v);
                }
                prev = v;
            }
        }

        /**
         * Three-triangle ribbon from a two-point root to a tip along angle, bowed sideways by
         * curve. The root sits at 0.012 with no sway, the middle at 0.040 with 45 percent, and the
         * tip at 0.070 with full sway.
         */
        private void strand(float x, float y, float angle, float length, float width,
                            float curve, float[] root, float[] tip, float sway) {
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            float px = -s;
            float py = c;
            float mx = c * length * 0.48f + px * curve * length;
            float my = s * length * 0.48f + py * curve * length;
            float[] mid = mix(root, tip, 0.55f);
            int r0 = vert(x - px * width * 0.30f, y - py * width * 0.30f, 0.012f, 0.0f, root);
            int r1 = vert(x + px * width * 0.22f, y + py * width * 0.22f, 0.012f, 0.0f, root);
            int m = vert(x + mx, y + my, 0.040f, sway * 0.45f, mid);
            int t = vert(x + c * length, y + s * length, 0.070f, sway, tip);
            tri(r0, r1, m);
            tri(r0, m, t);
            tri(r1, t, m);
        }

        /**
         * Water edge: a translucent foam strip along each side with a solid neighbour, reeds when
         * any orthogonal neighbour is grass or dirt, and, outside economy, a lily pad when seed
         * mod 11 is 0.
         */
        private void bank(int x, int y, int seed, boolean economy, Ground ground) {
            if (solid(neighbor(ground, x, y, 1, 0))) {
                // Strips are 0.32 deep and 0.88 long, inset 0.06 from the corners; the +x strip
                // spans x + 0.70 to x + 1.02, overhanging the edge by 0.02.
                foam(x + 0.70f, y + 0.06f, 0.32f, 0.88f);
            }
            if (solid(neighbor(ground, x, y, -1, 0))) {
                foam(x - 0.02f, y + 0.06f, 0.32f, 0.88f);
            }
            if (solid(neighbor(ground, x, y, 0, 1))) {
                foam(x + 0.06f, y + 0.70f, 0.88f, 0.32f);
            }
            if (solid(neighbor(ground, x, y, 0, -1))) {
                foam(x + 0.06f, y - 0.02f, 0.88f, 0.32f);
            }
            if (banked(x, y, ground)) {
                int reeds = economy ? 2 : 3;
                for (int i = 0; i < reeds; i++) {
                    int h = hash(x + i * 3, y + 11);
                    // Reed angle ranges from -1.20 to -0.20 radians and height from 0.62 to 0.87.
                    blade(x + 0.18f + unit(h) * 0.64f, y + 0.18f + unit(h >>> 8) * 0.64f,
                            -1.20f + unit(h >>> 12), 0.62f + unit(h >>> 18) * 0.25f, 0.020f, REED, REED_TIP);
                }
            }
            if (!economy && mod(seed, 11) == 0) {
                float px = x + 0.32f + unit(seed) * 0.36f;
                float py = y + 0.32f + unit(seed >>> 6) * 0.36f;
                // Three stacked discs at rising height: a wide pad, a smaller petal ring and a
                // tiny centre.
                fan(px, py, 0.045f, 0.16f, 8, 0.12f, PAD);
                fan(px, py, 0.080f, 0.055f, 5, 0.35f, LILY);
                fan(px, py, 0.090f, 0.020f, 4, 0.20f, CENTER);
            }
        }

        /**
         * Alpha fades across the strip from 0.78 at (x, y) to 0.35 at the far corner, with 0.55 at
         * the other two; these are the only vertices the Builder gives an alpha below 1, and ash
         * mode recolours them but keeps the alpha.
         */
        private void foam(float x, float y, float w, float h) {
            int a = vert(x, y, 0.04f, 0.5f, FOAM[0], FOAM[1], FOAM[2], 0.78f);
            int b = vert(x + w, y, 0.04f, 0.5f, FOAM[0], FOAM[1], FOAM[2], 0.55f);
            int c = vert(x, y + h, 0.04f, 0.5f, FOAM[0], FOAM[1], FOAM[2], 0.55f);
            int d = vert(x + w, y + h, 0.04f, 0.5f, FOAM[0], FOAM[1], FOAM[2], 0.35f);
            tri(a, b, c);
            tri(b, d, c);
        }

        /**
         * kind 0 is pink, 1 gold, and any other value the blue bloom. The flower is a stem, five
         * petal discs set 0.07 from the centre at height 0.24, and a centre disc slightly higher
         * at 0.27.
         */
        private void flower(float x, float y, int kind) {
            float[] petal = kind == 0 ? PINK : (kind == 1 ? GOLD : BLOOM);
            blade(x, y, -1.20f, 0.22f, 0.018f, ROOT, STEM);
            for (int i = 0; i < 5; i++) {
                float a = i * TWO_PI / 5f - 0.4f;
                fan(x + (float) Math.cos(a) * 0.07f, y + (float) Math.sin(a) * 0.07f,
                        0.24f, 0.050f, 4, 0.40f, petal);
            }
            fan(x, y, 0.27f, 0.028f, 5, 0.25f, CENTER);
        }

        /**
         * A single-coloured stem dome, a cap disc at 0.16, and a small spot disc just above it,
         * offset toward +x and -y.
         */
        private void mushroom(float x, float y) {
            boulder(x, y, 0.035f, 0.03f, 0.12f, STEM, STEM);
            fan(x, y - 0.03f, 0.16f, 0.12f, 7, 0.08f, CAP);
            fan(x + 0.03f, y - 0.05f, 0.175f, 0.028f, 4, 0.0f, SPOT);
        }

        /**
         * The backing card is 92 percent as tall and 45 percent wider. tone takes the fixed value
         * 1 as its h: unit(1) is 1/255, so n is about -0.992, and a vary of -0.04 adds about
         * 0.040, 0.034 and 0.022 to the root colour. The second call with 2 and -0.02 adds about
         * half that for the tip.
         */
        private void blade(float x, float y, float angle, float height, float width, float[] root, float[] tip) {
            card(x, y, angle, height * 0.92f, width * 1.45f, tone(root, 1, -0.04f), tone(root, 2, -0.02f));
            card(x, y, angle, height, width, root, tip);
        }

        /**
         * Upright quad: the base spans plus or minus width across the direction at height 0, and
         * the top narrows to 12 percent of that, is set 0.55 of height forward along angle and is
         * raised to height; top vertices carry sway 1 and the base 0.
         */
        private void card(float x, float y, float angle, float height, float width, float[] root, float[] tip) {
            float dx = (float) Math.cos(angle) * height * 0.55f;
            float dy = (float) Math.sin(angle) * height * 0.55f;
            float px = -(float) Math.sin(angle) * width;
            float py = (float) Math.cos(angle) * width;
            int a = vert(x - px, y - py, 0f, 0f, root);
            int b = vert(x + px, y + py, 0f, 0f, root);
            int c = vert(x + dx - px * 0.12f, y + dy - py * 0.12f, height, 1f, tip);
            int d = vert(x + dx + px * 0.12f, y + dy + py * 0.12f, height, 1f, tip);
            tri(a, b, c);
            tri(b, d, c);
        }

        /**
         * Flat disc at one height: a centre vertex with a fifth of the sway, and sides + 1 rim
         * vertices at 90 percent of the colour, forming sides triangles; i = sides returns to the
         * angle of i = 0 and closes the ring.
         */
        private void fan(float x, float y, float height, float radius, int sides, float sway, float[] color) {
            int center = vert(x, y, height, sway * 0.2f, color);
            int previous = -1;
            for (int i = 0; i <= sides; i++) {
                float a = i * TWO_PI / sides;
                int v = vert(x + (float) Math.cos(a) * radius, y + (float) Math.sin(a) * radius,
                        height, sway, color[0] * 0.9f, color[1] * 0.9f, color[2] * 0.9f, 1f);
                if (i > 0) {
                    tri(center, previous, v);
                }
                previous = v;
            }
        }

        /**
         * Triangulates an n by n block of cells from an (n+1) by (n+1) table of vertex indices
         * indexed [i][j], two triangles per cell.
         */
        private void grid(int[][] ids, int n) {
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    tri(ids[i][j], ids[i + 1][j], ids[i][j + 1]);
                    tri(ids[i + 1][j], ids[i + 1][j + 1], ids[i][j + 1]);
                }
            }
        }

        private int vert(float x, float y, float height, float sway, float[] color) {
            return vert(x, y, height, sway, color[0], color[1], color[2], 1f);
        }

        /**
         * In ash mode the colour is reduced to its average and remapped. Water becomes a warm red
         * scale, e.g. DEEP, with average 0.227, turns into about (0.73, 0.17, 0.03); other tiles
         * become a muted grey-brown, and dirt is nudged warmer. The choice follows tileType, not
         * the shape, so blades and foam on a tile are treated like its ground.
         */
        private int vert(float x, float y, float height, float sway, float r, float g, float b, float a) {
            if (ash) {
                float light = (r + g + b) / 3f;
                if (tileType == 'W') {
                    r = 0.65f + light * 0.35f;
                    g = 0.10f + light * 0.30f;
                    b = 0.025f + light * 0.04f;
                } else {
                    r = light * 0.69f;
                    g = light * 0.59f;
                    b = light * 0.58f;
                    if (tileType == 'D') {
                        r += 0.065f;
                        g += 0.02f;
                    }
                }
            }
            // The index is the vertex count before appending, so the first vertex is 0 and each
            // call returns the next number for tri to record.
            int index = vertices.size / STRIDE;
            vertices.add(x);
            vertices.add(y);
            vertices.add(height);
            // Colour channels are clamped because tone and ash remapping can leave 0..1; alpha and
            // sway are stored as given.
            vertices.add(sat(r));
            vertices.add(sat(g));
            vertices.add(sat(b));
            vertices.add(a);
            vertices.add(sway);
            return index;
        }

        private void tri(int a, int b, int c) {
            indices.add((short) a);
            indices.add((short) b);
            indices.add((short) c);
        }

        /**
         * Copies only size entries from the backing arrays, whose capacity may be larger, so the
         * Patch arrays have no unused tail.
         */
        private Patch pack() {
            float[] v = new float[vertices.size];
            System.arraycopy(vertices.items, 0, v, 0, vertices.size);
            short[] ix = new short[indices.size];
            System.arraycopy(indices.items, 0, ix, 0, indices.size);
            return new Patch(v, ix);
        }
    }

    /**
     * Shifts all channels by one shared amount n in -1..1 taken from the low byte of h, scaled by
     * vary and weakened to 0.85 for green and 0.55 for blue; e.g. a low byte of 255 with vary 0.04
     * adds 0.04, 0.034 and 0.022. h is used as given, not hashed again.
     */
    private static float[] tone(float[] base, int h, float vary) {
        float n = unit(h) * 2f - 1f;
        return new float[]{base[0] + n * vary, base[1] + n * vary * 0.85f, base[2] + n * vary * 0.55f};
    }

    /**
     * Linear blend where t = 0 gives a and t = 1 gives b; the result is a new array, so palette
     * constants are never altered.
     */
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * True when any orthogonal neighbour is grass or dirt.
     */
    private static boolean banked(int x, int y, Ground ground) {
        return touches(ground, x, y, 'G') || touches(ground, x, y, 'D');
    }

    /**
     * Compares the four orthogonal neighbours only; diagonals are ignored.
     */
    private static boolean touches(Ground ground, int x, int y, char type) {
        return neighbor(ground, x, y, 1, 0) == type || neighbor(ground, x, y, -1, 0) == type
                || neighbor(ground, x, y, 0, 1) == type || neighbor(ground, x, y, 0, -1) == type;
    }

    /**
     * True when any orthogonal neighbour counts as solid.
     */
    private static boolean land(Ground ground, int x, int y) {
        return solid(neighbor(ground, x, y, 1, 0)) || solid(neighbor(ground, x, y, -1, 0))
                || solid(neighbor(ground, x, y, 0, 1)) || solid(neighbor(ground, x, y, 0, -1));
    }

    /**
     * X counts as solid, although coats never draws it.
     */
    private static boolean solid(char type) {
        return type == 'G' || type == 'D' || type == 'S' || type == 'A' || type == 'R' || type == 'X';
    }

    private static char neighbor(Ground ground, int x, int y, int dx, int dy) {
        return ground.at(x + dx, y + dy);
    }

    /**
     * Mixes the pair by multiply, xor-shift, multiply and xor-shift; int arithmetic wraps on
     * overflow, so any inputs, negatives included, are accepted, and the result may be negative,
     * which mod and unit both handle.
     */
    static int hash(int x, int y) {
        int h = x * 73244475 + y * 295559667 + 855908390;
        h ^= h >>> 16;
        h *= 73244475;
        return h ^ (h >>> 16);
    }

    /**
     * Non-negative remainder: mod(-3, 7) is 4 where -3 % 7 is -3; divisor must be positive.
     */
    private static int mod(int value, int divisor) {
        int n = value % divisor;
        return n < 0 ? n + divisor : n;
    }

    /**
     * Maps the low eight bits to 0..1 inclusive in 256 steps; callers shift h by different amounts
     * to draw several values from one hash.
     */
    private static float unit(int h) {
        return (h & 0xFF) / 255f;
    }

    /**
     * Clamps to 0..1.
     */
    private static float sat(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
