/*
 * Builds a tree mesh whose shape depends only on the variant number, since every random draw comes
 * from a generator seeded by it. The constructor lays down a three-segment leaning trunk, five
 * roots splayed round the base, seven branches stepped up the trunk by the golden angle (each
 * ending in two foliage blobs), two crown blobs and seven thin rods from the base to mid-trunk.
 * limb emits brown tapered tubes; foliage samples a jittered ellipsoid and passes each quad to
 * leafFace as two flat-shaded triangles. The shared Random is drawn from in call order, so
 * reordering or adding calls reshapes everything built afterwards.
 */
package pl.elnevex.migration.gdx;

import java.util.Random;

final class IslandTreeGeometry extends HumanoidGeometry {
    private final Random random;

    IslandTreeGeometry(int variant) {
        // Variant 0 seeds 71039 and variant 1 seeds 80176.
        random = new Random(71039 + variant * 9137);
        // Lean is zero at variant 3.5: variant 0 gives -0.0595 and variant 7 gives +0.0595.
        float lean = (variant - 3.5f) * 0.017f;
        limb(0, 0, 0, lean * .3f, .43f, .015f, .16f, .11f);
        limb(lean * .3f, .43f, .015f, lean, .86f, -.02f, .11f, .076f);
        limb(lean, .86f, -.02f, lean - .055f, 1.29f, .025f, .076f, .035f);
        for (int i = 0; i < 5; i++) {
            // The 0.37 offset per variant rotates the root ring so variants differ.
            double a = Math.PI * 2 * i / 5 + variant * .37;
            limb(0, .17f, 0, (float) Math.cos(a) * .31f, .015f, (float) Math.sin(a) * .25f, .07f, .018f);
        }
        for (int i = 0; i < 7; i++) {
            // 2.39996 rad is the golden angle, so successive branches never line up vertically.
            double a = i * 2.39996 + variant * .61;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            // Branch heights run from 0.65 for i=0 to 1.07 for i=6.
            float h = .65f + i * .07f;
            float x = lean + ca * .27f, z = sa * .23f, y = h + .23f;
            limb(lean * .7f, h, 0, x, y, z, .052f, .028f);
            limb(x, y, z, x + ca * .2f, y + .18f, z + sa * .15f, .028f, .008f);
            foliage(x + ca * .17f, y + .22f, z + sa * .13f, .25f + random.nextFloat() * .055f, .19f, .24f, i);
            foliage(x + ca * .08f, y + .36f, z + sa * .07f, .23f, .17f, .22f, i + 9);
        }
        foliage(lean, 1.5f, -.015f, .34f, .23f, .3f, 3);
        foliage(lean - .15f, 1.66f, .02f, .26f, .16f, .24f, 5);
        for (int i = 0; i < 7; i++) {
            double a = Math.PI * 2 * i / 7;
            float x = (float) Math.cos(a) * .103f, z = (float) Math.sin(a) * .095f;
            rod(x, .22f, z, lean + x * .68f, .78f, z * .67f, .008f, 0, new float[] {.18f, .105f, .055f});
        }
    }

    /**
     * Requires a segment of nonzero length that is not parallel to the z axis; otherwise len or n
     * is zero and the divisions produce NaN.
     */
    private void limb(float ax, float ay, float az, float bx, float by, float bz, float ra, float rb) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len;
        dy /= len;
        dz /= len;
        // u is the axis turned a quarter turn in the xy plane; v is the axis crossed with u.
        // Together they span the tube's cross-section.
        float ux = -dy, uy = dx;
        float n = (float) Math.sqrt(ux * ux + uy * uy);
        ux /= n;
        uy /= n;
        float vx = -dz * uy, vy = dz * ux, vz = dx * uy - dy * ux;
        // Each ring holds sides+1 vertices, so the seam is duplicated: 2 rings × 10 = 20 vertices.
        int start = vertices.size / STRIDE, sides = 9;
        for (int r = 0; r < 2; r++) {
            for (int s = 0; s <= sides; s++) {
                double a = Math.PI * 2 * s / sides;
                float c = (float) Math.cos(a), si = (float) Math.sin(a);
                float nx = ux * c + vx * si, ny = uy * c + vy * si, nz = vz * si;
                // sin(s*3.1) wobbles the radius by up to ±10% so the bark looks uneven.
                float rr = (r == 0 ? ra : rb) * (1 + .1f * (float) Math.sin(s * 3.1));
                // Brightness runs from 0.70 to 1.02, three times round the tube.
                float shade = .86f + .16f * (float) Math.cos(a * 3);
                vertex((r == 0 ? ax : bx) + rr * nx, (r == 0 ? ay : by) + rr * ny, (r == 0 ? az : bz) + rr * nz,
                        nx, ny, nz, 0, 0, 0, new float[] {.34f * shade, .21f * shade, .105f * shade});
            }
        }
        grid(start, 2, sides);
    }

    private void foliage(float x, float y, float z, float rx, float ry, float rz, int tint) {
        int sides = 9, rings = 5;
        // Six latitude rows run from the south pole (r=0) to the north pole (r=5). Each point gets
        // its own jitter of 0.82 to 1.12 times the radii.
        float[][][] p = new float[rings + 1][sides][3];
        for (int r = 0; r <= rings; r++) {
            for (int s = 0; s < sides; s++) {
                double lat = -Math.PI / 2 + Math.PI * r / rings, a = Math.PI * 2 * s / sides;

                float jitter = .82f + random.nextFloat() * .3f;
                p[r][s] = new float[] {x + (float) (Math.cos(lat) * Math.cos(a)) * rx * jitter,
                        y + (float) Math.sin(lat) * ry * jitter,
                        z + (float) (Math.cos(lat) * Math.sin(a)) * rz * jitter};
            }
        }
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < sides; s++) {
                // Wraps the last column back to column 0 to close the ellipsoid.
                int ns = (s + 1) % sides;
                leafFace(p[r][s], p[r + 1][s], p[r][ns], tint);
                leafFace(p[r][ns], p[r + 1][s], p[r + 1][ns], tint);
            }
        }
    }

    private void leafFace(float[] a, float[] b, float[] c, int tint) {
        float ax = b[0] - a[0], ay = b[1] - a[1], az = b[2] - a[2], bx = c[0] - a[0], by = c[1] - a[1],
                bz = c[2] - a[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx,
                len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Skips near-zero-area triangles, whose normal would divide by a zero length.
        if (len < 1e-6f) return;
        // Tints that are multiples of 4 (0, 4 and 12 from the constructor) get a warmer, more
        // yellow leaf.
        float shade = .84f + random.nextFloat() * .26f, warm = tint % 4 == 0 ? .07f : 0;
        float[] color = {(.27f + warm) * shade, (.42f + warm * .25f) * shade, .095f * shade};
        // Each triangle gets three fresh vertices so its face normal is not shared with
        // neighbours.
        int base = vertices.size / STRIDE;

        for (float[] p : new float[][] {a, b, c})
            vertex(p[0], p[1], p[2], nx / len, ny / len, nz / len, 0, 0, 0, color);
        tri(base, base + 1, base + 2);
    }
}
