/*
 * Inspects the raw vertex arrays of the warlord and dragon meshes. Vertices are read in blocks of
 * HumanoidGeometry.STRIDE floats. The floats at offsets 6 to 8 are compared as a colour, and the
 * float at offset 1 is summed as the upward coordinate.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The boss and dragon meshes that the dungeon and release previews draw. */
class CreatureGeometryTest {
    /**
     * Counts the vertices whose floats at offsets 6, 7 and 8 equal r, gr and b exactly.
     */
    private static int withColor(HumanoidGeometry g, float r, float gr, float b) {
        int count = 0;
        for (int i = 0; i < g.vertices.size; i += HumanoidGeometry.STRIDE)
            if (g.vertices.items[i + 6] == r && g.vertices.items[i + 7] == gr && g.vertices.items[i + 8] == b) count++;
        return count;
    }

    @Test
    void theWarlordTurnsTheOrcsGreenSkinRedAndKeepsItsIron() {
        HumanoidGeometry warlord = new OrcWarlordGeometry(), orc = new OrcGeometry();
        assertEquals(0, withColor(warlord, .32f, .43f, .16f), "green skin left");
        assertEquals(0, withColor(warlord, .40f, .51f, .22f), "green shade left");
        // The iron colour count must match the plain orc's, so the recolouring touches only the
        // skin tones.
        assertEquals(withColor(orc, .22f, .26f, .28f), withColor(warlord, .22f, .26f, .28f), "iron recolored");
    }

    @Test
    void everySpineRidgeOfTheDragonPointsUp() {
        HumanoidGeometry dragon = new DragonGeometry();
        // The five ridges are the last rods: two rings of 9 vertices each, base ring first.
        int vertices = dragon.vertices.size / HumanoidGeometry.STRIDE;
        for (int ridge = 0; ridge < 5; ridge++) {
            // Each ridge takes 18 vertices. Ridge 0 of five starts 90 vertices before the end, and
            // each later ridge starts 18 further on, so ridge 4 covers the final 18.
            int start = vertices - (5 - ridge) * 18;
            float base = 0, top = 0;
            for (int s = 0; s < 9; s++) {
                base += dragon.vertices.items[(start + s) * HumanoidGeometry.STRIDE + 1];
                top += dragon.vertices.items[(start + 9 + s) * HumanoidGeometry.STRIDE + 1];
            }
            // Comparing sums of nine heights is the same as comparing the mean heights of the two
            // rings.
            assertTrue(top > base, "ridge " + ridge + " points down");
        }
    }
}
