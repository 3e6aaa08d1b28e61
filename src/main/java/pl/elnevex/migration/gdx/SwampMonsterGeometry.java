/*
 * Builds a creature model from coloured primitive shapes, choosing the parts by the type string.
 * SWAMP_HYDRA, POISON_SPIDER and GIANT_LEECH each get their own body. Every other type string gets
 * the same upright two-armed, two-legged body, with small changes for SWAMP_TROLL, TEMPLE_GUARDIAN
 * or SWAMP_ELDER, and LIZARDFOLK. All shapes go to the inherited sphere, rod, tube and box calls,
 * each with an integer index and a colour array. The type must be non-null because equals is
 * called on it.
 */
package pl.elnevex.migration.gdx;

final class SwampMonsterGeometry extends HumanoidGeometry {
    SwampMonsterGeometry(String type) {
        float[] moss = {0.28f, 0.46f, 0.22f}, rot = {0.09f, 0.15f, 0.085f}, bone = {0.89f, 0.88f, 0.62f}, eye = {0.95f, 0.69f, 0.08f};
        if (type.equals("SWAMP_HYDRA")) {
            sphere(0f, 0.55f, 0f, 0.65f, 0.45f, 0.75f, 0, moss);
            rod(0f, 0.4f, -0.4f, 0f, 0.16f, -1.6f, 0.2f, 0, moss);
            // The two loops over leg and side, each -1 and 1, mirror one leg across both axes,
            // giving four legs.
            for (int leg = -1; leg <= 1; leg += 2) for (int side = -1; side <= 1; side += 2) {
                rod(leg * 0.4f, 0.45f, side * 0.35f, leg * 0.85f, 0.14f, side * 0.6f, 0.13f, 0, moss);
                sphere(leg * 0.85f, 0.12f, side * 0.6f, 0.24f, 0.12f, 0.32f, 0, moss);
            }
            for (int i = 0; i < 3; i++) {
                // For i = 0, 1, 2, x is -0.62, 0 and 0.62. The middle neck is raised to y 2.1 and
                // the outer ones stay at 1.75. The index p is 3, 2 and 5, and it is shared by
                // every piece of that neck and head.
                float x = (i - 1) * 0.62f, y = 1.75f + (i == 1 ? 0.35f : 0f); int p = i == 0 ? 3 : i == 1 ? 2 : 5;
                rod(x * 0.6f, 0.65f, 0.25f, x, y - 0.2f, 0.2f, 0.16f, p, moss);
                sphere(x, y, 0.36f, 0.29f, 0.23f, 0.3f, p, moss);
                sphere(x, y - 0.08f, 0.59f, 0.24f, 0.1f, 0.28f, p, moss);
                // e = -1 and 1 mirror the eyes and both pairs of bone rods left and right on each
                // head.
                for (int e = -1; e <= 1; e += 2) {
                    sphere(x + e * 0.18f, y + 0.055f, 0.58f, 0.05f, 0.04f, 0.04f, p, eye);
                    rod(x + e * 0.12f, y - 0.04f, 0.80f, x + e * 0.12f, y - 0.19f, 0.80f, 0.025f, p, bone);
                    rod(x + e * 0.16f, y + 0.13f, 0.23f, x + e * 0.23f, y + 0.43f, 0.08f, 0.055f, p, bone);
                }
            }
        } else if (type.equals("POISON_SPIDER")) {
            sphere(0f, 0.35f, -0.2f, 0.36f, 0.28f, 0.43f, 0, rot);
            sphere(0f, 0.28f, 0.3f, 0.24f, 0.2f, 0.22f, 0, moss);
            // Two sides times four rows give eight legs, with z at -0.36, -0.12, 0.12 and 0.36.
            // The upper rod ends where the lower rod starts, at (side*0.65, 0.5, z+0.15), so the
            // two segments meet at one point. The upper rods use index 3 or 5 and the lower rods 4
            // or 6, depending on the side.
            for (int side = -1; side <= 1; side += 2) for (int i = 0; i < 4; i++) {
                float z = (i - 1.5f) * 0.24f;
                rod(side * 0.18f, 0.3f, z, side * 0.65f, 0.5f, z + 0.15f, 0.045f, side < 0 ? 3 : 5, rot);
                rod(side * 0.65f, 0.5f, z + 0.15f, side * 0.85f, 0.04f, z + 0.25f, 0.035f, side < 0 ? 4 : 6, rot);
            }
            // The four eyes sit at x -0.135, -0.045, 0.045 and 0.135.
            for (int i = 0; i < 4; i++) sphere((i - 1.5f) * 0.09f, 0.32f, 0.48f, 0.035f, 0.035f, 0.035f, 2, eye);
        } else if (type.equals("GIANT_LEECH")) {
            // Ten segments run along z from -0.65 to 0.61 in steps of 0.14. Odd segments are 0.015
            // wider, and the colour alternates between rot and moss.
            for (int i = 0; i < 10; i++) sphere(0f, 0.18f, -0.65f + i * 0.14f, 0.22f + i % 2 * 0.015f, 0.18f, 0.13f, 0, i % 2 == 0 ? rot : moss);
            sphere(0f, 0.2f, 0.75f, 0.17f, 0.17f, 0.09f, 2, bone); sphere(0f, 0.2f, 0.82f, 0.1f, 0.1f, 0.04f, 2, rot);
        } else {
            // Any type not matched above, including unknown strings, falls through to this upright
            // body.
            boolean troll = type.equals("SWAMP_TROLL"), temple = type.equals("TEMPLE_GUARDIAN") || type.equals("SWAMP_ELDER");
            float[] skin = temple ? new float[]{0.46f, 0.49f, 0.38f} : moss;
            tube(0f, 0f, new float[]{0.70f, 1.00f, 1.35f}, new float[]{0.22f, 0.34f, 0.24f}, new float[]{0.18f, 0.23f, 0.18f}, 0, 1, 1f, skin);
            sphere(0f, 1.60f, 0.02f, 0.25f, 0.25f, 0.21f, 2, skin);
            sphere(0f, 1.50f, 0.22f, 0.19f, 0.12f, 0.17f, 2, skin);
            for (int side = -1; side <= 1; side += 2) {
                // The left side uses indices 3 and 7, and its spheres use 4 and 8. The right side
                // uses 5 and 9, and its spheres use 6 and 10.
                int hand = side < 0 ? 3 : 5, leg = side < 0 ? 7 : 9;
                rod(side * 0.28f, 1.25f, 0f, side * 0.41f, 0.70f, 0.02f, troll ? 0.15f : 0.1f, hand, skin);
                sphere(side * 0.40f, 0.65f, 0.04f, 0.12f, 0.12f, 0.12f, hand + 1, skin);
                rod(side * 0.16f, 0.70f, 0f, side * 0.19f, 0.12f, 0.03f, 0.12f, leg, skin);
                sphere(side * 0.18f, 0.10f, 0.12f, 0.15f, 0.1f, 0.22f, leg + 1, rot);
                sphere(side * 0.10f, 1.68f, 0.21f, 0.04f, 0.025f, 0.03f, 2, eye);
                rod(side * 0.20f, 1.72f, 0f, side * 0.43f, 1.83f, 0f, 0.045f, 2, skin);
            }
            tube(0f, 0f, new float[]{0.55f, 0.78f}, new float[]{0.28f, 0.26f}, new float[]{0.22f, 0.21f}, 0, 0, 0f, LEATHER);
            if (temple) {
                box(0f, 1.13f, 0.2f, 0.32f, 0.25f, 0.05f, 1, stone());
                box(-0.38f, 0.87f, 0.22f, 0.18f, 0.29f, 0.07f, 4, stone());
            } else rod(0.4f, 0.55f, 0.1f, 0.57f, 1.6f, 0.1f, 0.045f, 6, LEATHER);
            // LIZARDFOLK gets one more rod from the hips back to z -0.95, near the ground.
            if (type.equals("LIZARDFOLK")) rod(0f, 0.6f, -0.14f, 0f, 0.13f, -0.95f, 0.11f, 0, moss);
        }
    }
    /**
     * Builds a new array on every call, so the two temple boxes never share one colour array.
     */
    private static float[] stone() { return new float[]{0.50f, 0.53f, 0.40f}; }
}
