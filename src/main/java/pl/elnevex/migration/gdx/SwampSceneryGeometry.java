/*
 * Builds static swamp scenery from primitive shapes, with the layout chosen by style. Variant only
 * matters for style 0, where it rotates the spokes. Styles 1 and 5 share one structure and differ
 * only in the colour of the top slats. Any style outside 0 to 5, including negative values, builds
 * the two-pillar arch in the final branch.
 */
package pl.elnevex.migration.gdx;

final class SwampSceneryGeometry extends HumanoidGeometry {
    SwampSceneryGeometry(int style, int variant) {
        float[] wood = {0.27f, 0.19f, 0.11f}, moss = {0.22f, 0.35f, 0.18f}, stone = {0.42f, 0.46f, 0.36f}, glow = {0.25f, 0.85f, 0.68f};
        if (style == 0) {
            tube(0f, 0f, new float[]{0f, 0.4f, 1.1f, 1.9f, 2.4f}, new float[]{0.34f, 0.23f, 0.16f, 0.12f, 0.07f}, new float[]{0.28f, 0.22f, 0.16f, 0.12f, 0.07f}, 0, 0, 0f, wood);
            for (int i = 0; i < 7; i++) {
                // The seven spokes are spaced 2π/7 apart. Each step of variant turns the whole
                // ring by 0.4 rad, so neighbouring variants do not line up.
                float a = (float) (i * Math.PI * 2 / 7 + variant * 0.4), x = (float) Math.cos(a), z = (float) Math.sin(a);
                rod(0f, 0.45f, 0f, x * 0.8f, 0.06f, z * 0.65f, 0.12f, 0, wood);
                rod(0f, 1.5f, 0f, x * 0.55f, 2.1f, z * 0.5f, 0.075f, 0, wood);
                sphere(x * 0.44f, 2.05f, z * 0.38f, 0.46f, 0.44f, 0.4f, 0, moss);
                // Each spoke hangs three thin moss strands 0.035 apart in x, ending at y 1.05,
                // 1.15 and 1.25.
                for (int j = 0; j < 3; j++) rod(x * 0.55f + j * 0.035f, 1.9f, z * 0.4f, x * 0.55f + j * 0.035f, 1.05f + j * 0.1f, z * 0.4f, 0.018f, 0, moss);
            }
            sphere(0f, 2.5f, 0f, 0.55f, 0.42f, 0.5f, 0, moss);
        } else if (style == 1 || style == 5) {
            // The x and z loops place the four corner posts at (±0.52, ±0.42).
            for (int x = -1; x <= 1; x += 2) for (int z = -1; z <= 1; z += 2) box(x * 0.52f, 0.52f, z * 0.42f, 0.055f, 0.52f, 0.055f, 0, wood);
            box(0f, 0.46f, 0f, 0.62f, 0.055f, 0.5f, 0, wood);
            for (int i = 0; i < 6; i++) {
                box((i - 2.5f) * 0.19f, 0.95f, -0.43f, 0.085f, 0.43f, 0.04f, 0, wood);
                // The back wall gets all six planks. The front wall skips i = 2 and 3, leaving a
                // gap between x -0.285 and 0.285.
                if (i < 2 || i > 3) box((i - 2.5f) * 0.19f, 0.95f, 0.43f, 0.085f, 0.43f, 0.04f, 0, wood);
            }
            for (int i = 0; i < 8; i++) {
                // Each slat drops 0.48 per unit of |x|. The centre slats at x ±0.09 sit at about
                // 1.517 and the outer ones at ±0.63 sit at about 1.258, which forms a ridge.
                float x = (i - 3.5f) * 0.18f; box(x, 1.56f - Math.abs(x) * 0.48f, 0f, 0.11f, 0.065f, 0.64f, 0, style == 5 ? new float[]{0.49f, 0.40f, 0.22f} : moss);
            }
            box(0.53f, 0.94f, 0f, 0.04f, 0.4f, 0.43f, 0, wood); box(-0.53f, 0.94f, 0f, 0.04f, 0.4f, 0.43f, 0, wood);
        } else if (style == 2) {
            box(0f, 0.1f, 0f, 0.42f, 0.1f, 0.42f, 0, stone);
            tube(0f, 0f, new float[]{0.2f, 1.2f, 1.75f}, new float[]{0.29f, 0.25f, 0.24f}, new float[]{0.29f, 0.25f, 0.24f}, 0, 0, 0f, stone);
            box(0f, 1.79f, 0f, 0.4f, 0.13f, 0.4f, 0, stone);
            // Four moss lumps alternate between x -0.15 and 0.15 and climb 0.26 each, from y 0.2
            // to 0.98.
            for (int i = 0; i < 4; i++) sphere(i % 2 * 0.3f - 0.15f, 0.2f + i * 0.26f, 0.26f, 0.1f, 0.13f, 0.07f, 0, moss);
        } else if (style == 3) for (int i = 0; i < 5; i++) {
            // The five stalks span x -0.38 to 0.38, and z alternates -0.15 and 0.15. The height y
            // cycles through 0.36, 0.51, 0.66, 0.36 and 0.51.
            float x = (i - 2f) * 0.19f, z = i % 2 * 0.3f - 0.15f, y = 0.36f + i % 3 * 0.15f;
            rod(x, 0f, z, x, y, z, 0.035f, 0, wood); sphere(x, y, z, 0.21f, 0.09f, 0.19f, 0, glow); sphere(x, y - 0.03f, z, 0.12f, 0.035f, 0.1f, 0, new float[]{0.80f, 1f, 0.60f});
        } else if (style == 4) for (int i = 0; i < 5; i++) {
            // Each of the five z rows chains three rods end to end, rising to y 0.5 at x -0.25 and
            // then sloping down to x 0.8.
            float z = (i - 2f) * 0.18f; rod(-0.7f, 0.1f, z, -0.25f, 0.5f, z, 0.08f, 0, wood); rod(-0.25f, 0.5f, z, 0.3f, 0.28f, z, 0.07f, 0, wood); rod(0.3f, 0.28f, z, 0.8f, 0.05f, z, 0.065f, 0, wood);
        } else {
            // s = -1 and 1 place a pillar and its cap on each side. A lintel then spans both
            // pillars.
            for (int s = -1; s <= 1; s += 2) { box(s * 0.55f, 0.75f, 0f, 0.18f, 0.75f, 0.25f, 0, stone); box(s * 0.55f, 1.52f, 0f, 0.25f, 0.08f, 0.3f, 0, stone); }
            box(0f, 1.65f, 0f, 0.85f, 0.15f, 0.3f, 0, stone);
            for (int i = 0; i < 4; i++) sphere((i - 1.5f) * 0.35f, 1.78f, 0.28f, 0.10f, 0.05f, 0.03f, 0, glow);
        }
    }
}
