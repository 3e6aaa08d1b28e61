/*
 * Builds a skinned cat mesh from sphere and rod primitives, each bound to one of the eleven bones
 * whose parents and rest positions are in PARENTS and JOINTS. The constructor places torso, chest
 * and head once. A loop over s = -1 and 1 then mirrors each paired part across x = 0, using bone 3
 * or 5 on the negative side and 4 or 6 on the positive. ear writes its own vertices and indices
 * into the same lists.
 */
package pl.elnevex.migration.gdx;

final class CatGeometry extends HumanoidGeometry {
    /**
     * Parent of each joint by index, with -1 marking bone 0 as the root; bones 7, 8 and 9 form the
     * chain that the tail segments bind to.
     */
    static final int[] PARENTS = {-1, 0, 1, 0, 0, 0, 0, 0, 7, 8, 1};
    static final float[][] JOINTS = {{0, .30f, 0}, {0, .49f, .32f}, {0, .45f, .48f}, {-.17f, .23f, .25f}, {.17f, .23f, .25f}, {-.18f, .23f, -.28f}, {.18f, .23f, -.28f}, {0, .35f, -.40f}, {0, .62f, -.48f}, {0, .85f, -.48f}, {0, .65f, .30f}};
    private static final float[] FUR = {.49f, .40f, .30f};
    private static final float[] DARK = {.22f, .18f, .14f};
    private static final float[] CREAM = {.79f, .73f, .61f};
    private static final float[] PINK = {.60f, .40f, .37f};
    private static final float[] EYE = {.77f, .68f, .30f};

    CatGeometry() {
        sphere(0, .32f, -.05f, .22f, .23f, .42f, 0, FUR);
        sphere(0, .26f, .19f, .16f, .16f, .21f, 0, CREAM);
        sphere(0, .53f, .33f, .23f, .21f, .22f, 1, FUR);
        for (int s = -1; s <= 1; s += 2) {
            ear(s * .15f, .66f, .33f, s * .21f, .88f, .28f, 1, FUR);
            ear(s * .15f, .67f, .38f, s * .20f, .83f, .34f, 1, PINK);
            sphere(s * .078f, .450f, .515f, .100f, .075f, .080f, 1, CREAM);
            sphere(s * .14f, .565f, .504f, .059f, .041f, .025f, 1, CREAM);
            sphere(s * .14f, .565f, .527f, .039f, .028f, .012f, 1, EYE);
            sphere(s * .14f, .567f, .540f, .009f, .023f, .007f, 1, DARK);
            int front = s < 0 ? 3 : 4;
            int rear = s < 0 ? 5 : 6;
            sphere(s * .17f, .170f, .250f, .061f, .170f, .066f, front, FUR);
            sphere(s * .18f, .200f, -.280f, .082f, .160f, .100f, rear, FUR);
            sphere(s * .17f, .050f, .290f, .075f, .050f, .100f, front, CREAM);
            sphere(s * .18f, .050f, -.230f, .079f, .050f, .105f, rear, CREAM);
            for (int i = 0; i < 3; i++) {
                float y = .13f + i * .075f;
                rod(s * .17f - .056f, y, .308f, s * .17f + .056f, y, .308f, .012f, front, DARK);
            }
            for (int i = 0; i < 5; i++) {
                float z = -.34f + i * .130f;
                rod(s * .19f, .43f, z, s * .215f, .24f, z + .055f, .019f, 0, DARK);
            }
            for (int i = 0; i < 3; i++) {
                // Three rods at y .44, .46 and .48 whose outer ends shift by -.025, 0 and +.025,
                // so they fan apart.
                float y = .440f + i * .020f;
                rod(s * .09f, y, .565f, s * .30f, y + .025f * (i - 1), .550f, .0025f, 1, CREAM);
            }
            rod(s * .065f, .660f, .470f, s * .042f, .590f, .527f, .013f, 1, DARK);
        }
        sphere(0, .470f, .585f, .027f, .018f, .016f, 1, PINK);
        rod(0, .453f, .580f, 0, .426f, .575f, .004f, 1, DARK);
        for (int i = 0; i < 9; i++) {
            float t = i / 8f;
            // t steps in eighths, so y rises from .36 to 1.01 while z bows back by up to .10 at t
            // = .5; segments 0-2 bind to bone 7, 3-5 to bone 8 and 6-8 to bone 9.
            float y = .36f + t * .65f, z = -.42f - (float) Math.sin(t * Math.PI) * .10f;
            int bone = t < .34f ? 7 : t < .67f ? 8 : 9;
            sphere(0, y, z, .055f, .070f, .055f, bone, i % 2 == 0 ? DARK : FUR);
        }
    }
    private void ear(float x, float y, float z, float tx, float ty, float tz, int bone, float[] color) {
        // The first new vertex index is the float count divided by STRIDE. The four vertices form
        // a tetrahedron of four triangles, with the back vertex .085 behind the base.
        int start = vertices.size / STRIDE;
        vertex(x - .07f, y, z, 0, 0, 1, bone, bone, 0, color);
        vertex(x + .07f, y, z, 0, 0, 1, bone, bone, 0, color);
        vertex(tx, ty, tz, 0, 0, 1, bone, bone, 0, color);
        vertex(x, y, z - .085f, 0, 0, -1, bone, bone, 0, color);
        for (int n : new int[]{0, 1, 2, 0, 2, 3, 1, 3, 2, 0, 3, 1}) indices.add((short) (start + n));
    }
}
