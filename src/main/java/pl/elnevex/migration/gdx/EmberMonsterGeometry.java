/*
 * Builds one fixed model for each of six enemy type names out of sphere, rod, tube and box pieces
 * from HumanoidGeometry. A type starting "ASH_" gets a four-legged body laid out along z, with the
 * tail toward negative z. Every other supported type gets an upright figure: robed with a staff
 * for "EMBER_" types, armoured with a bow otherwise. Elite types add extra pieces to the same
 * base. Colours are RGB triples from 0 to 1.
 */
package pl.elnevex.migration.gdx;

/**
 * Geometry for the ash hound, cinder and ember enemy types.
 */
final class EmberMonsterGeometry extends HumanoidGeometry {
    /**
     * Matches exact, case-sensitive names. The constructor rejects any other name with
     * IllegalArgumentException.
     */
    static boolean supports(String type) {
        return type.equals("ASH_HOUND") || type.equals("ASH_ALPHA")
                || type.equals("CINDER_ARCHER") || type.equals("CINDER_SNIPER")
                || type.equals("EMBER_ACOLYTE") || type.equals("EMBER_WARLOCK");
    }

    static boolean elite(String type) {
        return type.equals("ASH_ALPHA") || type.equals("CINDER_SNIPER")
                || type.equals("EMBER_WARLOCK");
    }

    /**
     * Among the supported types, this is true only for ASH_HOUND and ASH_ALPHA.
     */
    static boolean hound(String type) {
        return type.startsWith("ASH_");
    }

    private static final float[] ASH = {.23f, .24f, .26f};
    private static final float[] CHAR = {.075f, .07f, .09f};
    private static final float[] EMBER = {1f, .28f, .035f};
    private static final float[] GLOW = {1f, .78f, .23f};
    private static final float[] BONE = {.84f, .75f, .56f};
    private static final float[] IRON = {.4f, .35f, .3f};
    private static final float[] ROBE = {.36f, .09f, .07f};

    EmberMonsterGeometry(String type) {
        if (!supports(type)) {
            throw new IllegalArgumentException(type);
        }
        boolean elite = elite(type);
        if (hound(type)) {
            sphere(0f, .47f, -.08f, .30f, .31f, .65f, 0, ASH);
            sphere(0f, .59f, .36f, .28f, .25f, .28f, 1, CHAR);
            sphere(0f, .50f, .69f, .19f, .14f, .32f, 1, ASH);
            sphere(0f, .41f, .68f, .17f, .065f, .28f, 2, CHAR);
            // Runs once with side -1 and once with side 1, mirroring each piece across x.
            for (int side = -1; side <= 1; side += 2) {
                rod(side * .19f, .72f, .29f, side * .23f, .98f, .15f, .065f, 1, CHAR);
                sphere(side * .20f, .66f, .58f, .048f, .038f, .035f, 1, EMBER);
                for (int i = 0; i < 3; i++) {
                    rod(side * .10f, .47f, .70f + i * .06f, side * .10f, .32f, .72f + i * .06f,
                            .024f, 2, BONE);
                }
                for (int front = 0; front < 2; front++) {
                    // Gives each leg its own part index: front left 3, front right 4, back left 5,
                    // back right 6.
                    int bone = front == 0 ? (side < 0 ? 3 : 4) : (side < 0 ? 5 : 6);
                    float z = front == 0 ? .30f : -.40f;
                    rod(side * .25f, .38f, z, side * .28f, .10f, z + .06f, .08f, bone, ASH);
                    sphere(side * .28f, .08f, z + .12f, .11f, .075f, .19f, bone, CHAR);
                    for (int claw = -1; claw <= 1; claw++) {
                        rod(side * .28f + claw * .06f, .07f, z + .24f, side * .28f + claw * .06f,
                                .035f, z + .33f, .014f, bone, BONE);
                    }
                }
                if (elite) {
                    rod(side * .19f, .75f, .34f, side * .35f, 1.20f, .16f, .08f, 1, EMBER);
                }
            }
            // Lays spine spikes from z -.60 in steps of .15, alternating ember and char. An elite
            // gets nine spikes, the last at z .60, each .14 taller.
            for (int i = 0; i < (elite ? 9 : 6); i++) {
                float z = -.60f + i * .15f;
                rod(0f, .72f, z, 0f, .90f + (elite ? .14f : 0f), z - .09f, .06f, 0,
                        i % 2 == 0 ? EMBER : CHAR);
            }
            // Attaches the tail pieces to parts 7 and 8.
            rod(0f, .35f, -.60f, 0f, .55f, -1.10f, .09f, 7, CHAR);
            rod(0f, .55f, -1.10f, 0f, .73f, -1.32f, .05f, 8, EMBER);
        } else {
            boolean caster = type.startsWith("EMBER_");
            tube(0f, 0f, new float[]{.64f, 1.02f, 1.38f}, new float[]{.23f, .25f, .30f},
                    new float[]{.18f, .19f, .17f}, 0, 1, 1f, caster ? ROBE : IRON);
            sphere(0f, 1.63f, .03f, .18f, .22f, .16f, 2, CHAR);
            sphere(0f, 1.63f, .17f, .12f, .15f, .045f, 2, BONE);
            for (int side = -1; side <= 1; side += 2) {
                // Numbers the parts from the side: arms 3 and 5, with the hand on the next part (4
                // or 6), and legs 7 and 9, with the foot on 8 or 10.
                int arm = side < 0 ? 3 : 5;
                int leg = side < 0 ? 7 : 9;
                rod(side * .30f, 1.35f, 0f, side * .40f, .85f, .03f, .09f, arm,
                        caster ? ROBE : ASH);
                sphere(side * .39f, .82f, .07f, .085f, .09f, .09f, arm + 1, BONE);
                rod(side * .15f, .73f, 0f, side * .17f, .13f, 0f, .10f, leg, CHAR);
                sphere(side * .17f, .10f, .10f, .12f, .10f, .19f, leg + 1, IRON);
                sphere(side * .07f, 1.66f, .215f, .033f, .023f, .018f, 2, EMBER);
                if (elite) {
                    sphere(side * .32f, 1.40f, 0f, .19f, .11f, .19f, arm, IRON);
                    rod(side * .31f, 1.46f, 0f, side * .49f, 1.74f, -.02f, .065f, arm, GLOW);
                }
            }
            if (caster) {
                tube(0f, -.03f, new float[]{.08f, .55f, .80f}, new float[]{.40f, .31f, .23f},
                        new float[]{.25f, .23f, .18f}, 0, 0, 0f, ROBE);
                for (int side = -1; side <= 1; side += 2) {
                    box(side * .075f, .48f, .23f, .018f, .36f, .015f, 0, GLOW);
                }
                // Places the staff at x .39, the right hand's position, and attaches it to that
                // hand's part 6.
                rod(.39f, .16f, .12f, .39f, 2.12f, .12f, .035f, 6, CHAR);
                sphere(.39f, 2.16f, .12f, .15f, .19f, .15f, 6, EMBER);
                sphere(.39f, 2.22f, .12f, .08f, .13f, .08f, 6, GLOW);
                // Centres a crown of 3 or 5 spikes, spaced .13 apart, so the elite crown runs from
                // x -.26 to .26.
                for (int i = 0; i < (elite ? 5 : 3); i++) {
                    float x = (i - (elite ? 2 : 1)) * .13f;
                    rod(x, 1.82f, 0f, x, 2.03f + (elite ? .15f : 0f), 0f, .025f, 2, GLOW);
                }
                if (elite) {
                    box(0f, 1.20f, -.22f, .43f, .48f, .055f, 1, CHAR);
                    sphere(-.50f, 1.83f, 0f, .08f, .12f, .08f, 3, EMBER);
                }
            } else {
                // Builds the bow and its string on part 4, the left hand at x -.39, so they follow
                // that hand.
                box(-.40f, .93f, .37f, .065f, .065f, .40f, 4, LEATHER);
                rod(-.74f, .93f, .50f, -.40f, .93f, .67f, .035f, 4, IRON);
                rod(-.40f, .93f, .67f, -.06f, .93f, .50f, .035f, 4, IRON);
                rod(-.74f, .93f, .50f, -.06f, .93f, .50f, .008f, 4, BONE);
                rod(-.40f, 1.01f, .35f, -.40f, 1.01f, .82f, .014f, 4, BONE);
                box(0f, 1.16f, .2f, .20f, .22f, .055f, 1, CHAR);
                box(0f, 1.80f, 0f, .23f, .065f, .20f, 2, IRON);
                if (elite) {
                    box(-.40f, 1.12f, .40f, .055f, .055f, .14f, 4, GLOW);
                    box(0f, 1.10f, -.22f, .32f, .48f, .04f, 1, ROBE);
                }
            }
        }
    }
}
