/*
 * Builds a scene2d drawable that fills the whole area with the edge colour, then covers it with
 * the fill colour inset by 2 units, giving a 2-unit border. Both colours are multiplied by the
 * batch tint, and the batch colour is restored afterwards.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

final class UiButtonArt {
    static Drawable frame(Skin skin, Color fill, Color edge) {
        TextureRegion white = skin.getRegion("white");
        BaseDrawable drawable = new BaseDrawable() {
            @Override public void draw(Batch batch, float x, float y, float w, float h) {
                float old = batch.getPackedColor();
                // Copied before setColor changes the batch colour, so both passes use the caller's
                // tint.
                Color tint = new Color(batch.getColor());
                batch.setColor(edge.r * tint.r, edge.g * tint.g, edge.b * tint.b, tint.a);
                batch.draw(white, x, y, w, h);
                batch.setColor(fill.r * tint.r, fill.g * tint.g, fill.b * tint.b, tint.a);
                // Clamped so areas under 4 units across still get a non-negative inner size.
                batch.draw(white, x + 2, y + 2, Math.max(0, w - 4), Math.max(0, h - 4));
                batch.setPackedColor(old);
            }
        };
        // Padding that layouts use to inset a button's content: 9 at the sides, 6 at top and
        // bottom.
        drawable.setLeftWidth(9);
        drawable.setRightWidth(9);
        drawable.setTopHeight(6);
        drawable.setBottomHeight(6);
        return drawable;
    }
}
