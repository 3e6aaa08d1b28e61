/*
 * Builds a snowy cottage mesh from inherited primitives plus raw vertex and tri calls. A stone
 * base is always laid first. When open, only back and side walls, a floor and a block follow,
 * leaving the front bare. Otherwise a full house is built: walls, windows, door, a tower whose
 * side follows the parity of variant, a curved roof and snow trim. roofY is the shared height
 * field that the gable strips, eave rods, icicles and both roof layers sample, so a change there
 * moves them together.
 */
package pl.elnevex.migration.gdx;

final class FantasySnowHouseGeometry extends HumanoidGeometry {
    private static final float[] SNOW = {0.90f, 0.95f, 0.99f};
    private static final float[] WOOD = {0.25f, 0.13f, 0.075f};
    private static final float[] STONE = {0.42f, 0.48f, 0.53f};
    private static final float[] PLASTER = {0.73f, 0.66f, 0.50f};
    private static final float[] GLASS = {1f, 0.73f, 0.26f};
    private static final float[] DARK = {0.13f, 0.075f, 0.055f};
    private static final float[] ICE = {0.69f, 0.86f, 0.95f};

    FantasySnowHouseGeometry(boolean open, int variant) {
        tube(0, 0, new float[]{0, 0.16f, 0.23f}, new float[]{1.03f, 1.03f, 0.93f}, new float[]{0.79f, 0.79f, 0.70f}, 0, 0, 0, STONE);
        if (!open) {
            tube(0, 0, new float[]{0.22f, 0.48f, 1.15f, 1.48f}, new float[]{0.93f, 0.96f, 0.91f, 0.86f}, new float[]{0.70f, 0.72f, 0.69f, 0.66f}, 0, 0, 0, PLASTER);
            for (int side = -1; side <= 1; side += 2) {
                rod(side * 0.83f, 0.23f, 0.55f, side * 0.74f, 1.52f, 0.61f, 0.057f, 0, WOOD);
                rod(side * 0.83f, 0.31f, 0.58f, side * 0.30f, 0.65f, 0.76f, 0.039f, 0, WOOD);
                sphere(side * 0.57f, 0.87f, 0.65f, 0.30f, 0.36f, 0.17f, 0, WOOD);
                window(side * 0.57f, 0.90f, 0.82f, 0.22f, 0.28f);
                sphere(side * 0.57f, 0.54f, 0.69f, 0.32f, 0.055f, 0.22f, 0, SNOW);
            }
            rod(-0.82f, 1.43f, 0.61f, 0f, 1.54f, 0.68f, 0.065f, 0, WOOD);
            rod(0f, 1.54f, 0.68f, 0.82f, 1.43f, 0.61f, 0.065f, 0, WOOD);
            sphere(0, 0.74f, 0.735f, 0.255f, 0.54f, 0.055f, 0, WOOD);
            sphere(0, 0.74f, 0.80f, 0.205f, 0.49f, 0.03f, 0, DARK);
            box(0, 0.41f, 0.81f, 0.205f, 0.24f, 0.025f, 0, DARK);
            sphere(0.13f, 0.67f, 0.85f, 0.025f, 0.025f, 0.025f, 0, GLASS);
            for (int side = -1; side <= 1; side += 2) rod(side * 0.23f, 0.22f, 0.79f, side * 0.23f, 0.92f, 0.79f, 0.033f, 0, WOOD);
            arch(0, 0.93f, 0.80f, 0.23f, 0.27f, WOOD);

            // An even variant puts the tower on the right (+0.82) and an odd one on the left.
            float tx = variant % 2 == 0 ? 0.82f : -0.82f;
            float tz = -0.12f;
            tube(tx, tz, new float[]{0.20f, 0.43f, 1.38f, 1.73f}, new float[]{0.37f, 0.40f, 0.36f, 0.33f}, new float[]{0.37f, 0.40f, 0.36f, 0.33f}, 0, 0, 0, PLASTER);
            window(tx, 1.26f, tz + 0.39f, 0.13f, 0.23f);
            tube(tx, tz, new float[]{1.75f, 1.82f, 2.39f, 2.74f}, new float[]{0.48f, 0.45f, 0.15f, 0.018f}, new float[]{0.48f, 0.45f, 0.15f, 0.018f}, 0, 0, 0, WOOD);
            tube(tx, tz, new float[]{1.83f, 1.94f, 2.43f, 2.78f}, new float[]{0.49f, 0.42f, 0.15f, 0.016f}, new float[]{0.49f, 0.42f, 0.15f, 0.016f}, 0, 0, 0, SNOW);

            // Fills the front gable at z 0.67 with 16 vertical strips, each 1.88 / 16 = 0.1175
            // wide. They run from y 1.40 up to 0.13 below the roof curve, so the wall follows the
            // roof line.
            for (int i = 0; i < 16; i++) {
                float x = -0.94f + i * 1.88f / 16f;
                float nx = x + 1.88f / 16f;
                // Index of the first vertex added in this pass, so the tri calls below refer to
                // the four vertices just pushed.
                int n = vertices.size / STRIDE;
                vertex(x, 1.40f, 0.67f, 0, 0, 1, 0, 0, 0, PLASTER);
                vertex(nx, 1.40f, 0.67f, 0, 0, 1, 0, 0, 0, PLASTER);
                vertex(nx, roofY(nx, 0.67f, variant) - 0.13f, 0.67f, 0, 0, 1, 0, 0, 0, PLASTER);
                vertex(x, roofY(x, 0.67f, variant) - 0.13f, 0.67f, 0, 0, 1, 0, 0, 0, PLASTER);
                // Counter-clockwise seen from +z, matching the (0, 0, 1) normal given to each
                // vertex.
                tri(n, n + 1, n + 2);
                tri(n, n + 2, n + 3);
            }
            rod(-0.82f, 1.55f, 0.70f, -0.22f, 2.42f, 0.70f, 0.05f, 0, WOOD);
            rod(-0.22f, 2.42f, 0.70f, 0.84f, 1.57f, 0.70f, 0.05f, 0, WOOD);
            roof(variant, WOOD, -0.10f);
            roof(variant, SNOW, 0f);
            // Eave trim along z 0.98 over the same −1.23 to 1.23 span as the roof, split into 18
            // rod segments that follow roofY.
            for (int i = 0; i < 18; i++) {
                float x = -1.23f + i * 2.46f / 18f;
                float nx = -1.23f + (i + 1) * 2.46f / 18f;
                rod(x, roofY(x, 0.98f, variant) - 0.08f, 0.98f, nx, roofY(nx, 0.98f, variant) - 0.08f, 0.98f, 0.036f, 0, WOOD);
                // Every third segment (i = 0, 3, …, 15, six in all) gets a snow lump and an
                // icicle. i % 2 alternates their reach: 0.24 below the edge at i = 0, 0.36 at i =
                // 3.
                if (i % 3 == 0) {
                    float y = roofY(x, 0.98f, variant);
                    sphere(x, y, 0.98f, 0.13f, 0.065f, 0.095f, 0, SNOW);
                    tube(x, 1.01f, new float[]{y - 0.24f - (i % 2) * 0.12f, y - 0.03f}, new float[]{0.004f, 0.025f}, new float[]{0.004f, 0.025f}, 0, 0, 0, ICE);
                }
            }
            window(-0.51f, 1.98f, 0.81f, 0.16f, 0.19f);
            tube(-0.51f, 0.70f, new float[]{2.06f, 2.13f, 2.43f}, new float[]{0.27f, 0.25f, 0.012f}, new float[]{0.23f, 0.22f, 0.012f}, 0, 0, 0, SNOW);
            // Chimney of five stacked blocks, each 0.12 higher and 0.016 further right,
            // alternating stone with a brown tone.
            for (int i = 0; i < 5; i++) {
                float z = -0.48f;
                box(0.45f + i * 0.016f, 2.12f + i * 0.12f, z, 0.13f, 0.065f, 0.13f, 0, i % 2 == 0 ? STONE : new float[]{0.51f, 0.44f, 0.36f});
            }
            sphere(0.51f, 2.68f, -0.48f, 0.19f, 0.065f, 0.18f, 0, SNOW);
            for (int side = -1; side <= 1; side += 2) sphere(side * 0.74f, 0.18f, 0.57f, 0.34f, 0.18f, 0.23f, 0, SNOW);
        } else {
            box(0, 0.77f, -0.65f, 0.87f, 0.55f, 0.065f, 0, PLASTER);
            box(-0.87f, 0.77f, 0, 0.065f, 0.55f, 0.62f, 0, PLASTER);
            box(0.87f, 0.77f, 0, 0.065f, 0.55f, 0.62f, 0, PLASTER);
            box(0, 0.26f, 0, 0.83f, 0.04f, 0.59f, 0, new float[]{0.48f, 0.29f, 0.14f});
            box(-0.43f, 0.53f, -0.26f, 0.24f, 0.23f, 0.20f, 0, WOOD);
        }
    }

    /**
     * Window: a wood frame ellipsoid slightly larger than the glass, the glass 0.055 in front of
     * it, a cross of bars at z + 0.09 and an arched top.
     */
    private void window(float x, float y, float z, float rx, float ry) {
        sphere(x, y, z, rx + 0.045f, ry + 0.05f, 0.048f, 0, WOOD);
        sphere(x, y, z + 0.055f, rx, ry, 0.025f, 0, GLASS);
        rod(x, y - ry, z + 0.09f, x, y + ry, z + 0.09f, 0.018f, 0, WOOD);
        rod(x - rx, y, z + 0.09f, x + rx, y, z + 0.09f, 0.018f, 0, WOOD);
        arch(x, y, z + 0.085f, rx, ry, WOOD);
    }

    /**
     * Half ellipse of 12 rods from angle 0 to π, running from (x + rx, y) over the top to (x − rx,
     * y).
     */
    private void arch(float x, float y, float z, float rx, float ry, float[] color) {
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * i / 12.0;
            double b = Math.PI * (i + 1) / 12.0;
            rod(x + (float) Math.cos(a) * rx, y + (float) Math.sin(a) * ry, z,
                    x + (float) Math.cos(b) * rx, y + (float) Math.sin(b) * ry, z, 0.027f, 0, color);
        }
    }

    /**
     * Height of the roof at (x, z). t is the distance from the ridge scaled so it is 0 at the
     * ridge and 1 at either eave x = ±1.23. For variant 1, ridge = −0.2325, and x = −1.23 gives t
     * = 0.9975 / 0.9975 = 1, so the base height is 2.62 − 1.51 + 0.30 = 1.41. The cosine and sine
     * terms add ripples of up to 0.035 and 0.045, and variant shifts both the ridge and the sine
     * phase.
     */
    private static float roofY(float x, float z, int variant) {
        float ridge = -0.22f + (variant - 1.5f) * 0.025f;
        float t = x < ridge ? (ridge - x) / (ridge + 1.23f) : (x - ridge) / (1.23f - ridge);
        return 2.62f - 1.51f * t + 0.30f * t * t * t
                + 0.035f * (float) Math.cos(z * 3f)
                + 0.045f * (float) Math.sin(x * 4.1 + z * 2.2 + variant);
    }

    /**
     * Covers x −1.23 to 1.23 and z −0.97 to 0.97 with a 24 × 12 grid. Each cell gets its own four
     * vertices raised by lift, so a wood layer at −0.10 sits under the snow layer at 0.
     */
    private void roof(int variant, float[] color, float lift) {
        for (int iz = 0; iz < 12; iz++) {
            for (int ix = 0; ix < 24; ix++) {
                int n = vertices.size / STRIDE;
                float x = -1.23f + ix * 2.46f / 24f;
                float z = -0.97f + iz * 1.94f / 12f;
                float dx = 2.46f / 24f;
                float dz = 1.94f / 12f;
                for (float[] p : new float[][]{{x, z}, {x + dx, z}, {x + dx, z + dz}, {x, z + dz}}) {
                    float y = roofY(p[0], p[1], variant);
                    // Central differences over ±0.01 give the slope; (−dY/dx, 1, −dY/dz) is
                    // perpendicular to the surface.
                    float nx = -(roofY(p[0] + 0.01f, p[1], variant) - roofY(p[0] - 0.01f, p[1], variant)) / 0.02f;
                    float nz = -(roofY(p[0], p[1] + 0.01f, variant) - roofY(p[0], p[1] - 0.01f, variant)) / 0.02f;
                    vertex(p[0], y + lift, p[1], nx, 1f, nz, 0, 0, 0, color);
                }
                // Reversed order n, n + 2, n + 1 makes the cell counter-clockwise seen from above,
                // matching the upward normals; the x-then-z vertex order alone would face down.
                tri(n, n + 2, n + 1);
                tri(n, n + 3, n + 2);
            }
        }
    }
}
