/*
 * Builds one of three small scenery meshes from the inherited tube, sphere and box calls, picked
 * by style and coloured from three local palettes. Style 0 gives four columns, style 1 a low slab
 * with five spires, and any other value a pillared frame with two spheres inside.
 */
package pl.elnevex.migration.gdx;

final class EmberSceneryGeometry extends HumanoidGeometry {
    EmberSceneryGeometry(int style) {
        float[] rock = {0.17f, 0.16f, 0.19f};
        float[] edge = {0.35f, 0.30f, 0.26f};
        float[] fire = {1f, 0.30f, 0.035f};
        float[] gold = {1f, 0.74f, 0.15f};
        if (style == 0) {
            for (int i = 0; i < 4; i++) {
                // Offsets i − 1.5 spaced 0.24 apart put the four columns at −0.36, −0.12, 0.12 and
                // 0.36, centred on the origin.
                float x = (i - 1.5f) * 0.24f;
                // i % 3 gives the heights 0.85, 1.28, 1.71 and then 0.85 again for i = 3, so
                // neighbours never match.
                float h = 0.85f + (i % 3) * 0.43f;
                tube(x, 0, new float[]{0, h * 0.8f, h}, new float[]{0.18f, 0.14f, 0.015f}, new float[]{0.17f, 0.14f, 0.015f}, 0, 0, 0, i % 2 == 0 ? rock : edge);
            }
        } else if (style == 1) {
            sphere(0, 0.12f, 0, 0.47f, 0.12f, 0.39f, 0, rock);
            for (int i = 0; i < 5; i++) {
                // Five spires at −0.34 to 0.34; i % 3 gives the heights 0.65, 0.90, 1.15, 0.65 and
                // 0.90.
                float x = (i - 2) * 0.17f;
                float h = 0.65f + (i % 3) * 0.25f;
                tube(x, 0, new float[]{0.1f, h * 0.65f, h}, new float[]{0.10f, 0.12f, 0}, new float[]{0.09f, 0.11f, 0}, 0, 0, 0, i % 2 == 0 ? fire : gold);
            }
        } else {
            box(0, 0.12f, 0, 0.48f, 0.12f, 0.45f, 0, rock);
            for (int side = -1; side <= 1; side += 2) {
                tube(side * 0.45f, 0, new float[]{0.20f, 1.5f}, new float[]{0.17f, 0.14f}, new float[]{0.17f, 0.14f}, 0, 0, 0, edge);
                box(side * 0.45f, 1.53f, 0, 0.24f, 0.075f, 0.24f, 0, rock);
            }
            box(0, 1.63f, 0, 0.68f, 0.13f, 0.22f, 0, rock);
            sphere(0, 0.65f, 0.1f, 0.23f, 0.23f, 0.23f, 0, fire);
            sphere(0, 0.82f, 0.1f, 0.10f, 0.28f, 0.10f, 0, gold);
        }
    }
}
