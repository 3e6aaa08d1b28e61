/*
 * Builds a fixed mesh of an armored, tusked humanoid in green skin tones entirely inside the
 * constructor, by appending primitives to the vertex and index buffers inherited from
 * HumanoidGeometry. Every primitive call takes, just before its color, an integer index that
 * groups parts; the loop mirrors each left/right part by multiplying x by side = -1 or 1. The
 * private plate and spike helpers read vertices.size / STRIDE before appending, so their triangle
 * indices point at the vertices they just added. OrcWarlordGeometry copies these finished buffers
 * and recolors them, so the color values here also decide what gets recolored there.
 */
package pl.elnevex.migration.gdx;

final class OrcGeometry extends HumanoidGeometry {
  OrcGeometry() {
    float[] skin = {.32f, .43f, .16f};
    float[] shade = {.40f, .51f, .22f};
    float[] iron = {.22f, .26f, .28f};
    float[] edge = {.52f, .57f, .57f};
    float[] bone = {.84f, .79f, .59f};
    float[] red = {.40f, .085f, .045f};
    float[] eye = {.97f, .59f, .08f};
    tube(0, 0, new float[]{.77f, .91f, 1.12f, 1.34f, 1.43f}, new float[]{.24f, .29f, .36f, .38f, .21f}, new float[]{.18f, .21f, .23f, .20f, .13f}, 0, 1, 1.05f, skin);
    sphere(0, 1.43f, -0.025f, .17f, .17f, .15f, 1, skin);
    sphere(0, 1.65f, 0, .23f, .235f, .19f, 2, skin);
    sphere(0, 1.53f, .15f, .21f, .13f, .14f, 2, shade);
    sphere(0, 1.63f, .20f, .095f, .07f, .07f, 2, shade);
    rod(-.13f, 1.535f, .273f, .13f, 1.535f, .273f, .014f, 2, iron);
    // Runs twice, side = -1 then 1; each x coordinate is scaled by side so both halves are exact
    // mirror images, e.g. the horn base at x = -.18 and then .18.
    for (int side = -1; side <= 1; side += 2) {
      spike(side * .18f, 1.69f, 0, side * .40f, 1.78f, -.015f, .08f, 2, skin);
      sphere(side * .092f, 1.715f, .167f, .064f, .035f, .032f, 2, iron);
      // The eye-colored sphere sits at z .192, ahead of the iron sphere at .167 on the same x, so
      // it shows in front of it.
      sphere(side * .092f, 1.71f, .192f, .029f, .019f, .015f, 2, eye);
      rod(side * .03f, 1.733f, .193f, side * .17f, 1.765f, .164f, .038f, 2, skin);
      spike(side * .137f, 1.495f, .252f, side * .165f, 1.700f, .288f, .044f, 2, bone);
      int arm = side < 0 ? 3 : 5;
      int leg = side < 0 ? 7 : 9;
      // Indices arm and arm+1 (3/4 on the left, 5/6 on the right) and leg and leg+1 (7/8,
      // 9/10) pick distinct bones per side; the extra tube arguments appear to blend between the
      // pair.
      tube(side * .35f, 0, new float[]{.82f, .96f, 1.08f, 1.25f, 1.40f}, new float[]{.10f, .135f, .12f, .17f, .145f}, new float[]{.10f, .13f, .12f, .16f, .13f}, arm + 1, arm, 1.08f, skin);
      sphere(side * .35f, .84f, .03f, .125f, .13f, .11f, arm + 1, shade);
      sphere(side * .32f, 1.405f, 0, .24f, .16f, .24f, arm, iron);
      for (int i = 0; i < 3; i++) spike(side * (.22f + i * .10f), 1.48f, 0, side * (.23f + i * .13f), 1.690f, -.030f, .045f, arm, bone);
      tube(side * .35f, 0, new float[]{.91f, 1.03f}, new float[]{.14f, .14f}, new float[]{.14f, .14f}, arm + 1, arm + 1, 0, iron);
      tube(side * .14f, 0, new float[]{.15f, .40f, .57f, .79f}, new float[]{.10f, .13f, .145f, .16f}, new float[]{.11f, .13f, .16f, .15f}, leg + 1, leg, .46f, LEATHER);
      sphere(side * .14f, .105f, .075f, .13f, .105f, .21f, leg + 1, iron);
      sphere(side * .14f, .350f, .105f, .125f, .19f, .075f, leg + 1, iron);
      // The end points use side and -side, so the two passes give straps running from x -.21 to
      // .27 and from .21 to -.27, crossing in front of the torso.
      rod(side * .21f, .98f, .196f, -side * .27f, 1.36f, .19f, .045f, 1, LEATHER);
    }
    tube(0, 0, new float[]{.80f, .90f}, new float[]{.28f, .29f}, new float[]{.21f, .22f}, 0, 0, 0, iron);
    sphere(0, .85f, .227f, .075f, .060f, .035f, 0, GOLD);
    plate(new float[]{-.18f, .80f, .18f, .80f, .13f, .57f, 0, .49f, -.13f, .57f}, .20f, .045f, 0, red);
    // Index 6 equals arm + 1 for the right side (arm = 5), the same index as the right side's
    // first tube, and the three plates after this rod use 6 as well.
    rod(.35f, .79f, .07f, .78f, 1.60f, .07f, .036f, 6, LEATHER);
    plate(new float[]{.60f, 1.48f, .54f, 1.63f, .83f, 1.75f, 1.07f, 1.66f, 1.12f, 1.34f, .90f, 1.19f, .68f, 1.30f}, .07f, .04f, 6, edge);
    plate(new float[]{.70f, 1.48f, .65f, 1.59f, .85f, 1.66f, 1, 1.61f, 1.02f, 1.38f, .89f, 1.29f, .76f, 1.36f}, .116f, .009f, 6, iron);
    // Index 4 is arm + 1 for the left side (arm = 3), matching the left side's tube, as do the
    // gold sphere and bone spike that follow.
    plate(new float[]{-.62f, 1.19f, -.34f, 1.29f, -.08f, 1.17f, -.13f, .83f, -.34f, .63f, -.59f, .84f}, .23f, .065f, 4, iron);
    sphere(-.35f, .98f, .315f, .095f, .10f, .055f, 4, GOLD);
    spike(-.35f, .98f, .33f, -.35f, .98f, .49f, .045f, 4, bone);
  }

  private void plate(float[] p, float centerZ, float depth, int b, float[] c) {
    int start = vertices.size / STRIDE, n = p.length / 2;
    for (int side = 0; side < 2; side++)
      for (int i = 0; i < n; i++)
        vertex(p[i * 2], p[i * 2 + 1], centerZ + (side == 0 ? -depth : depth), 0, 0, side == 0 ? -1 : 1, b, b, 0, c);
    for (int i = 1; i < n - 1; i++) {
      tri(start, start + i, start + i + 1);
      // The back-cap triangles are wound in the opposite order to the front-cap ones, so the two
      // caps face opposite ways.
      tri(start + n, start + n + i + 1, start + n + i);
    }
    for (int i = 0; i < n; i++) {
      // The modulo wraps the last edge back to point 0, closing the wall between the last and
      // first outline points.
      int j = (i + 1) % n;
      tri(start + i, start + j, start + n + i);
      tri(start + j, start + n + j, start + n + i);
    }
  }

  /**
   * Builds a cone from a wide ring of the given radius at a to a near-zero ring (.001) at b, made
   * of two rings of nine vertices each.
   */
  private void spike(float ax, float ay, float az, float bx, float by, float bz, float radius, int b, float[] c) {
    float dx = bx - ax, dy = by - ay, dz = bz - az, len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    dx /= len;
    dy /= len;
    dz /= len;
    // u is (-dy, dx, 0), a unit vector perpendicular to the direction d; when d is almost vertical
    // that length falls under .001, so u falls back to the x axis to avoid dividing by nearly
    // zero.
    float ux = -dy, uy = dx, len2 = (float) Math.sqrt(ux * ux + uy * uy);
    if (len2 < .001f) {
      ux = 1;
      uy = 0;
      len2 = 1;
    }
    ux /= len2;
    uy /= len2;
    // v is d × u, written out with u.z = 0; since d and u are perpendicular unit vectors, u and v
    // are too and span the ring plane.
    float vx = -dz * uy, vy = dz * ux, vz = dx * uy - dy * ux;
    int start = vertices.size / STRIDE;
    for (int ring = 0; ring < 2; ring++)
      for (int i = 0; i <= 8; i++) {
        // Steps of π/4 for i = 0..8 place nine vertices on each ring, and i = 8 lands back on
        // angle 0 to close the seam.
        double angle = i * Math.PI / 4;
        float c1 = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // The radial unit vector (x, y, z) is used both to offset the ring point and as its
        // normal.
        float x = ux * c1 + vx * s, y = uy * c1 + vy * s, z = vz * s, r = ring == 0 ? radius : .001f;
        vertex((ring == 0 ? ax : bx) + x * r, (ring == 0 ? ay : by) + y * r, (ring == 0 ? az : bz) + z * r, x, y, z, b, b, 0, c);
      }
    grid(start, 2, 8);
  }
}
