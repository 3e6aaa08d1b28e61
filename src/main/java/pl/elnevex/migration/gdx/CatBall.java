/*
 * Paints a shaded, striped ball into a 48×48 texture once, in the constructor, and draws it at a
 * given world position; dispose frees the texture.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Disposable;

/** Mała cieniowana piłka z paskiem, rysowana jako jedna tekstura. */
final class CatBall implements Disposable {
    private final Texture texture;

    CatBall() {
        Pixmap image = new Pixmap(48, 48, Pixmap.Format.RGBA8888);
        image.setColor(0, 0, 0, 0);
        image.fill();
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++) {
                // Pixels are normalised around centre 23.5 with radius 22, and those outside the
                // disc stay transparent. Inside, brightness rises from 0.55 at the rim to 1.0 at
                // the centre, and the tilted band |dy + 0.45dx| < 0.22 gets the stripe colour.
                float dx = (x - 23.5f) / 22f, dy = (y - 23.5f) / 22f;
                float r = dx * dx + dy * dy;
                if (r > 1f) continue;
                float light = 0.55f + 0.45f * (float) Math.sqrt(1f - r);
                boolean stripe = Math.abs(dy + dx * 0.45f) < 0.22f;
                image.setColor(stripe ? light : 0.16f * light, stripe ? 0.31f * light : 0.66f * light,
                        stripe ? 0.12f * light : light, 1f);
                image.drawPixel(x, y);
            }
        image.setColor(1f, 1f, 0.92f, 0.9f);
        image.fillCircle(17, 15, 4);
        texture = new Texture(image);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        image.dispose();
    }

    void draw(SpriteBatch batch, float x, float y, float height, boolean carried) {
        // A carried ball is drawn smaller, 0.2 instead of 0.32 units across, centred on x and
        // lowered by height. The colour is reset to white so an earlier tint does not carry over.
        float radius = carried ? 0.1f : 0.16f;
        batch.setColor(Color.WHITE);
        batch.draw(texture, x - radius, y - height - radius, radius * 2, radius * 2);
    }

    @Override public void dispose() { texture.dispose(); }
}
