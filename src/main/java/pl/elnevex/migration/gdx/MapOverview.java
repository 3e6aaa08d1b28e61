/*
 * A scene2d actor that draws a minimap of the current WorldModel map. It shows either the whole
 * map or, when local, a window of up to 18 tiles clamped around the local player. Each draw lays
 * down a dark backdrop, tinted tile blocks, nearby entities (local only), party members on the
 * same map, landmarks, the player's own dot and a one-pixel frame. Everything is painted with one
 * "white" skin drawable tinted per rectangle, and the batch colour is restored afterwards. The
 * touch listener returns true, so the minimap claims touch-downs inside it.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.Map;

import pl.elnevex.migration.core.WorldMap;
import pl.elnevex.migration.core.WorldModel;

final class MapOverview extends Actor {
	private final WorldModel world;
	private final Drawable pixel;
	private final boolean local;

	MapOverview(WorldModel world, Skin skin, boolean local) {
		this.world = world;
		pixel = skin.getDrawable("white");
		this.local = local;
		setTouchable(Touchable.enabled);
		addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) {
				return true;
			}
		});
	}

	@Override
	public void draw(Batch batch, float alpha) {
		WorldMap map = world.map();
		if (map == null || getWidth() < 2 || getHeight() < 2)
			return;
		// Saved here and restored at the end, because every rectangle changes the batch tint.
		float old = batch.getPackedColor();
		// Adding .5 centres the marker inside its tile.
		float px = (float) world.localVisual().x(world.time()) + .5f, py = (float) world.localVisual().y(world.time())
				+ .5f;
		float sx, sy, ox, oy;
		if (local) {
			// On a 100×60 map with the player at (5.5, 30.5), the window is 18×18 with
			// ox=clamp(-3.5,0,82)=0 and oy=clamp(21.5,0,42)=21.5. On a 10×8 map the window is the
			// whole map and both offsets clamp to 0.
			float size = Math.min(18, Math.max(map.width, map.height));
			sx = Math.min(size, map.width);
			sy = Math.min(size, map.height);
			ox = clamp(px - sx / 2, 0, Math.max(0, map.width - sx));
			oy = clamp(py - sy / 2, 0, Math.max(0, map.height - sy));
		} else {
			ox = 0;
			oy = 0;
			sx = map.width;
			sy = map.height;
		}
		// Uses one scale for both axes so tiles stay square; the leftover space is split evenly as
		// margins.
		float scale = Math.min(getWidth() / sx, getHeight() / sy);
		float ax = getX() + (getWidth() - sx * scale) / 2, ay = getY() + (getHeight() - sy * scale) / 2;
		batch.setColor(.05f, .08f, .12f, alpha * .92f);
		pixel.draw(batch, getX(), getY(), getWidth(), getHeight());
		// On the full map, large maps are drawn in step×step blocks: width 128 gives step 1, 129
		// gives 2 and 300 gives 3. Each block takes the colour of its top-left tile.
		int step = local ? 1 : Math.max(1, (Math.max(map.width, map.height) + 127) / 128);
		// ox and oy can be fractional, so the start is floored and the end ceiled, and partial
		// edge tiles are still drawn.
		int startX = Math.max(0, (int) ox), startY = Math.max(0, (int) oy),
				endX = Math.min(map.width, (int) Math.ceil(ox + sx)),
				endY = Math.min(map.height, (int) Math.ceil(oy + sy));
		for (int y = startY; y < endY; y += step) {
			for (int x = startX; x < endX; x += step) {
				// Shrinks the last block in a row or column so it never runs past the map edge.
				int width = Math.min(step, endX - x), height = Math.min(step, endY - y);
				paint(batch, overviewTile(world, x, y), alpha);
				// Per-map colour overrides applied after the generic palette; they only change the
				// tint of this block.
				if ("frosthaven_start".equals(map.id) && map.tile(x, y) != 'W')
					batch.setColor(map.tile(x, y) == 'X' ? .52f : .83f, map.tile(x, y) == 'X' ? .62f : .9f,
							map.tile(x, y) == 'X' ? .7f : .96f, alpha);
				if (("ember_reach".equals(map.id) || "drifting_ember_reach".equals(map.id)) && map.tile(x, y) == 'W')
					batch.setColor(.78f, .2f, .045f, alpha);
				// Map rows grow downward but screen y grows upward, so row y is placed at
				// oy+sy-(y+height). With oy=0 and sy=18, row 0 lands at ay+17*scale.
				pixel.draw(batch, ax + (x - ox) * scale, ay + (oy + sy - (y + height)) * scale, width * scale,
						height * scale);
			}
		}
		if (local) {
			for (WorldModel.Entity e : world.entities()) {
				if (e.visual == null || e.visual.dead())
					continue;
				float x = (float) e.visual.x(world.time()) + .5f, y = (float) e.visual.y(world.time()) + .5f;
				if ("monster".equals(e.kind))
					mark(batch, ax, ay, ox, oy, sx, sy, scale, x, y, .86f, .28f, .22f, alpha, 3);
				else if ("npc".equals(e.kind))
					mark(batch, ax, ay, ox, oy, sx, sy, scale, x, y, .35f, .78f, .86f, alpha, 3);
				else if ("player".equals(e.kind))
					mark(batch, ax, ay, ox, oy, sx, sy, scale, x, y, .92f, .92f, .96f, alpha, 3);
			}
		}
		for (Map<String, String> member : world.ui.partyMembers.values()) {
			// Skips the local account and members on other maps. A missing or non-numeric x or y
			// throws during parsing, and that member is then skipped.
			if (map.id.equals(member.get("map")) && !Long.toString(world.accountId()).equals(member.get("member")))
				try {
					mark(batch, ax, ay, ox, oy, sx, sy, scale, Float.parseFloat(member.get("x")) + .5f,
							Float.parseFloat(member.get("y")) + .5f, .25f, .65f, 1, alpha, local ? 5 : 6);
				} catch (RuntimeException ignored) {
				}
		}
		for (Map<String, String> lm : world.ui.landmarks.values()) {
			try {
				// Completed landmarks are drawn dimmer than open ones.
				boolean done = "true".equals(lm.get("done"));
				mark(batch, ax, ay, ox, oy, sx, sy, scale, Float.parseFloat(lm.get("x")) + .5f,
						Float.parseFloat(lm.get("y")) + .5f, done ? .45f : 1, done ? .55f : .65f, .3f, alpha,
						local ? 3 : 4);
			} catch (RuntimeException ignored) {
			}
		}
		// Drawn after every other marker so the player's dot is always on top.
		mark(batch, ax, ay, ox, oy, sx, sy, scale, px, py, 1, .85f, .2f, alpha, local ? 5 : 6);
		batch.setColor(.55f, .64f, .72f, alpha);
		pixel.draw(batch, getX(), getY(), getWidth(), 1);
		pixel.draw(batch, getX(), getY() + getHeight() - 1, getWidth(), 1);
		pixel.draw(batch, getX(), getY(), 1, getHeight());
		pixel.draw(batch, getX() + getWidth() - 1, getY(), 1, getHeight());
		batch.setPackedColor(old);
	}

	private void mark(Batch batch, float ax, float ay, float ox, float oy, float sx, float sy, float scale, float x,
			float y, float r, float g, float bl, float alpha, float size) {
		// Coordinates are in map units; points outside the visible window are not drawn.
		if (x < ox || y < oy || x > ox + sx || y > oy + sy)
			return;
		batch.setColor(r, g, bl, alpha);
		// The square is size pixels wide regardless of scale, centred on the point.
		pixel.draw(batch, ax + (x - ox) * scale - size / 2, ay + (oy + sy - y) * scale - size / 2, size, size);
	}

	/**
	 * Collapses any unwalkable tile other than water to 'X', so blocked ground shares one colour.
	 */
	static char overviewTile(WorldModel world, int x, int y) {
		char tile = world.map().tile(x, y);
		return !world.walkable(x, y) && tile != 'W' ? 'X' : tile;
	}

	/**
	 * Letters not listed fall through to a neutral brown-grey.
	 */
	private static void paint(Batch batch, char tile, float alpha) {
		if (tile == 'G')
			batch.setColor(.26f, .46f, .28f, alpha);
		else if (tile == 'D')
			batch.setColor(.50f, .36f, .22f, alpha);
		else if (tile == 'S')
			batch.setColor(.42f, .44f, .42f, alpha);
		else if (tile == 'W')
			batch.setColor(.18f, .38f, .58f, alpha);
		else if (tile == 'A')
			batch.setColor(.70f, .58f, .32f, alpha);
		else if (tile == 'R')
			batch.setColor(.48f, .38f, .26f, alpha);
		else if (tile == 'X')
			batch.setColor(.28f, .26f, .24f, alpha);
		else
			batch.setColor(.36f, .33f, .28f, alpha);
	}

	private static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}
}
