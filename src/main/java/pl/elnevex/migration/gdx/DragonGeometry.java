package pl.elnevex.migration.gdx;

/**
 * Anatomy for the dragon avatar: body, snout, tail, legs, two bat wings, horns,
 * eyes, teeth and spine ridges.
 */
final class DragonGeometry extends HumanoidGeometry {

    /**
     * Each part gets a position, size or radius, a part index and a colour; left and right limbs
     * use different part indices so each side can be handled separately.
     */
    DragonGeometry() {
        float[] scales = {0.20f, 0.32f, 0.19f};
        float[] belly = {0.11f, 0.18f, 0.1f};
        float[] membrane = {0.38f, 0.2f, 0.12f};
        float[] horn = {0.85f, 0.77f, 0.53f};
        float[] eye = {1f, 0.45f, 0.06f};
        // Body and head.
        sphere(0, 0.85f, 0, 0.52f, 0.60f, 0.65f, 0, scales);
        sphere(0, 1.55f, 0.32f, 0.29f, 0.34f, 0.35f, 2, scales);
        // Snout.
        sphere(0, 1.43f, 0.67f, 0.22f, 0.14f, 0.32f, 2, belly);
        // Tail off the hindquarters.
        rod(0, 0.52f, -0.45f, 0, 0.18f, -1.75f, 0.16f, 0, scales);
        // Runs only for side -1 and side 1, mirroring each part across the x axis.
        for (int side = -1; side <= 1; side += 2) {
            // Leg and wide claw foot.
            rod(side * 0.32f, 0.55f, 0, side * 0.6f, 0.10f, 0.3f, 0.14f, side < 0 ? 7 : 9, scales);
            sphere(side * 0.58f, 0.09f, 0.4f, 0.24f, 0.09f, 0.3f, side < 0 ? 8 : 10, belly);
            // Arm to the wing.
            rod(side * 0.37f, 1.15f, -0.1f, side * 1.5f, 1.8f, -0.38f, 0.09f, side < 0 ? 3 : 5, belly);
            // Wing membrane panels (between finger bones).
            for (int i = 0; i < 4; i++) {
                float tip = 1.1f + i * 0.25f;
                float z = -0.4f + i * 0.3f;
                rod(side * 1.5f, 1.8f, -0.38f, side * tip, 0.9f, z, 0.06f, side < 0 ? 4 : 6, membrane);
                rod(side * tip, 0.9f, z, side * 0.45f, 1.05f, 0.05f, 0.12f, side < 0 ? 4 : 6, membrane);
            }
            // Horns, eye glow and teeth.
            rod(side * 0.18f, 1.76f, 0.2f, side * 0.37f, 2.2f, -0.05f, 0.08f, 2, horn);
            sphere(side * 0.2f, 1.62f, 0.61f, 0.05f, 0.05f, 0.05f, 2, eye);
            for (int tooth = 0; tooth < 3; tooth++) {
                rod(side * 0.15f, 1.46f, 0.7f + tooth * 0.09f, side * 0.15f, 1.34f, 0.7f + tooth * 0.09f, 0.018f, 2, horn);
            }
        }
        // Spine ridges.
        for (int i = 0; i < 5; i++) {
            // Ridges step 0.2 back along z and drop 0.2 in height each time, following the slope
            // of the back.
            rod(0, 1.2f - i * 0.2f, -0.25f - i * 0.2f, 0, 1.45f - i * 0.2f, -0.25f - i * 0.2f, 0.06f, 0, horn);
        }
    }
}
