package pl.elnevex.migration.gdx;

/**
 * Reuses the plain orc mesh and recolors it, then adds a crown and gems on top.
 */
final class OrcWarlordGeometry extends HumanoidGeometry {
  OrcWarlordGeometry() {
    OrcGeometry base = new OrcGeometry();
    vertices.addAll(base.vertices);
    indices.addAll(base.indices);
    // The stride is 14 floats per vertex and offsets 6..8 are the RGB color; the green skin and
    // shade (r < .45, g > .40) are recolored to a dark red, while iron, bone and gold keep theirs.
    for (int i = 0; i < vertices.size; i += STRIDE)
      if (vertices.items[i + 6] < .45f && vertices.items[i + 7] > .40f) {
        vertices.items[i + 6] = .34f;
        vertices.items[i + 7] = .12f;
        vertices.items[i + 8] = .09f;
      }
    float[] iron = {.55f, .52f, .40f};
    tube(0, 0, new float[]{1.80f, 1.86f}, new float[]{.22f, .22f}, new float[]{.19f, .19f}, 2, 2, 0, iron);
    // Five prongs at 45 degree steps span the front half (0 to 180 degrees) of the crown band.
    for (int i = 0; i < 5; i++) {
      double angle = i * Math.PI / 4;
      rod((float) Math.cos(angle) * .20f, 1.84f, (float) Math.sin(angle) * .17f, (float) Math.cos(angle) * .24f, 2.03f, (float) Math.sin(angle) * .20f, .025f, 2, iron);
    }
    sphere(0, 1.86f, .20f, .04f, .045f, .025f, 2, new float[]{.12f, .92f, .24f});
    sphere(0, 1.19f, .25f, .07f, .095f, .025f, 1, new float[]{.10f, .83f, .22f});
  }
}
