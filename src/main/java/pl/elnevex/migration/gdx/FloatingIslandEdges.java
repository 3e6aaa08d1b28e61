/*
 * Draws rocky rims around a width × height block in world units through one ShapeRenderer, itself
 * opening and closing a filled batch. Each of the four edges is drawn only when the camera view
 * overlaps it. Every triangle passes through weathered, which splits it into 27 pieces with
 * slightly varied shades. All jitter comes from the integer hash noise, so the rocks look the same
 * each frame.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

final class FloatingIslandEdges implements Disposable {
    private final ShapeRenderer shapes = new ShapeRenderer();

    void draw(OrthographicCamera camera, int width, int height) {
        // The visible half extents scale with zoom.
        float halfW = camera.viewportWidth * camera.zoom / 2f;
        float halfH = camera.viewportHeight * camera.zoom / 2f;
        float left = camera.position.x - halfW;
        float right = camera.position.x + halfW;
        float top = camera.position.y - halfH;
        float bottom = camera.position.y + halfH;
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // Runs only when the view reaches the band from height − 1 to height + 5, where the
        // hanging chunks lie.
        if (bottom > height - 1 && top < height + 5) {
            // Starts at a multiple of 3 so chunks keep fixed positions while panning. For example,
            // left = 10 gives floor(7 / 3) × 3 = 6, and Math.max clamps negative starts to 0.
            for (int x = Math.max(0, (int) Math.floor((left - 3f) / 3f) * 3);
                    x < Math.min(width, (int) Math.ceil(right + 3f)); x += 3) {
                // Trims the last chunk to the edge; with width 10, x = 9 gives a chunk one unit
                // wide.
                float end = Math.min(width, x + 3f);
                // The fracture tip falls between 30% and 70% across the chunk.
                float tip = x + (end - x) * (0.30f + noise(x, 7) * 0.40f);
                float base = height + 1.70f;
                float depth = 3.0f + noise(x, 11) * 2.0f;
                triangle(x, height, end, height, x, base, 0.42f, 0.39f, 0.35f);
                triangle(end, height, end, base, x, base, 0.34f, 0.36f, 0.40f);
                float bottomLeft = height + 2.8f + noise(x, 17) * 1.5f;
                float bottomRight = height + 2.8f + noise(x + 3, 17) * 1.5f;
                float fracture = base + 0.35f + noise(x, 23) * 0.45f;
                triangle(x, base, end, base, tip, fracture, 0.38f, 0.37f, 0.34f);
                triangle(x, base, tip, fracture, x + 0.12f, bottomLeft, 0.29f, 0.29f, 0.28f);
                triangle(tip, fracture, end, base, end - 0.18f, bottomRight, 0.47f, 0.45f, 0.40f);
                triangle(x + 0.12f, bottomLeft, tip, fracture, end - 0.18f, bottomRight, 0.34f, 0.33f, 0.30f);
                triangle(x, base, x + 0.12f, bottomLeft, x - 0.08f, bottomLeft - 0.45f, 0.24f, 0.25f, 0.25f);
                // Caps the top row of cells, from height − 1 to height, with a ledge strip.
                ledge(x, height - 1, end - x, 1f, x);
            }
        }
        if (top < 1f && bottom > -0.5f) {
            // Seeds are offset by 101, 201 and 301 per edge so the bottom and side edges do not
            // reuse the same noise values.
            for (int x = Math.max(0, (int) Math.floor(left - 1f)); x < Math.min(width, (int) Math.ceil(right + 1f)); x++)
                ledge(x, 0, 1f, 1f, x + 101);
        }
        if (left < 1f && right > -1.8f) {
            // Starts 4 rows below the view because a side spike reaches up to y + 1.5 + 1.3 = y +
            // 2.8.
            for (int y = Math.max(0, (int) Math.floor(top - 4f)); y < Math.min(height, (int) Math.ceil(bottom + 1f)); y++)
                side(0, y, -1, y + 201);
        }
        if (right > width - 1f && left < width + 1.8f) {
            for (int y = Math.max(0, (int) Math.floor(top - 4f)); y < Math.min(height, (int) Math.ceil(bottom + 1f)); y++)
                side(width - 1f, y, 1, y + 301);
        }
        shapes.end();
    }

    /**
     * Splits one cell into three triangles meeting at a point 0.38 to 0.63 along the upper edge,
     * then adds an unweathered dark strip 0.12 deep along that edge.
     */
    private void ledge(float x, float y, float w, float h, int seed) {
        float split = 0.38f + noise(seed, 2) * 0.25f;
        triangle(x, y, x + w, y, x + split, y + h, 0.44f, 0.40f, 0.31f);
        triangle(x + w, y, x + w, y + h, x + split, y + h, 0.55f, 0.49f, 0.36f);
        triangle(x, y, x + split, y + h, x, y + h, 0.35f, 0.34f, 0.29f);
        shapes.setColor(0.25f, 0.23f, 0.17f, 1f);
        shapes.rect(x, y + h - 0.12f, w, 0.12f);
    }

    private void side(float x, float y, int direction, int seed) {
        // The spike's outer x lies 0.5 to 0.95 beyond the rim on either side (x − 0.5… on the
        // left, x + 1 + 0.5… on the right).
        float outer = direction < 0 ? x - 0.5f - noise(seed, 1) * 0.45f : x + 1.5f + noise(seed, 1) * 0.45f;
        float rim = direction < 0 ? x : x + 1f;
        float tip = y + 1.5f + noise(seed, 3) * 1.3f;
        triangle(rim, y, outer, y + 0.4f, outer, tip, 0.28f, 0.32f, 0.39f);
        triangle(rim, y, outer, tip, rim, y + 1f, 0.40f, 0.44f, 0.50f);
        ledge(x, y, 1f, 1f, seed);
    }

    /**
     * Integer hash to [0, 1]: multiplication wraps on overflow, an xor-shift mixes the high bits
     * down, and the low 10 bits are scaled. For example, seed 0 and salt 2 give 1825862 ^ 222,
     * whose low bits are 152, so about 0.149.
     */
    private static float noise(int seed, int salt) {
        int value = seed * 73428767 + salt * 912931;
        value ^= value >>> 13;
        return (value & 1023) / 1023f;
    }

    private void triangle(float x1, float y1, float x2, float y2, float x3, float y3, float r, float g, float b) {
        weathered(x1, y1, x2, y2, x3, y3, r, g, b, 3);
    }

    private void weathered(float x1, float y1, float x2, float y2, float x3, float y3,
            float r, float g, float b, int detail) {
        // Each level splits the triangle into three around its centroid, so detail 3 yields 27
        // leaf triangles.
        if (detail > 0) {
            float mx = (x1 + x2 + x3) / 3f;
            float my = (y1 + y2 + y3) / 3f;
            weathered(x1, y1, x2, y2, mx, my, r, g, b, detail - 1);
            weathered(x2, y2, x3, y3, mx, my, r, g, b, detail - 1);
            weathered(x3, y3, x1, y1, mx, my, r, g, b, detail - 1);
            return;
        }
        // The seed comes from the truncated vertex sums, so the same piece always gets the same
        // shade, from 0.985 to 1.015.
        int seed = (int) ((x1 + x2 + x3) * 173 + (y1 + y2 + y3) * 337);
        float shade = 0.985f + noise(seed, 43) * 0.030f;
        shapes.setColor(r * shade, g * shade, b * shade, 1f);
        shapes.triangle(x1, y1, x2, y2, x3, y3);
        // Only hash values 1008 to 1023 pass, so a small share of pieces get a darker crack line
        // along one edge.
        if (noise(seed, 51) > 0.985f) {
            shapes.setColor(r * 0.86f, g * 0.86f, b * 0.86f, 1f);
            shapes.rectLine(x1, y1, x2, y2, 0.012f);
        }
    }

    @Override
    public void dispose() {
        shapes.dispose();
    }
}
