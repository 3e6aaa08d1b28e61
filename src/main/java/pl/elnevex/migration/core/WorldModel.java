/*
 * Keeps the client's picture of the world up to date from game-server packets and from local
 * walking input. All changes must come from one thread: the first thread that calls a method which
 * changes state becomes the owner, and any other thread that tries later gets an exception. apply
 * reads each packet as semicolon-separated key=value pairs and updates the map, the local player,
 * equipment, effects and the entity records; packets it has no rule for are kept as raw snapshots.
 * Entity records are immutable, so put rebuilds each one on every update, carrying over fields the
 * packet leaves out along with the existing VisualState. Every put and removal is also logged for
 * drainChanges. steer and approach both move the local player through step, which checks the grid
 * set by setWalkable.
 */
package pl.elnevex.migration.core;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pl.elnevex.protocol.GamePacketType;

/** Client model of the world state sent by the game server. */
public final class WorldModel {

	public final UiState ui = new UiState();
	public final WorldEffects effects = new WorldEffects();
	public final Speech speech = new Speech();
	private final Map<String, Entity> entities = new LinkedHashMap<>();
	private final Map<GamePacketType, String> snapshots = new EnumMap<>(GamePacketType.class);
	public final CatPlayState catPlay = new CatPlayState();
	public final CatMoodState catMood = new CatMoodState();
	private WorldMap map;
	private double x;
	private double y;
	private long accountId = -1;
	private String localName = "";
	public String gender = "MALE";
	private boolean entered;
	/**
	 * Set on the first call to checkOwner and never cleared, not even by reset.
	 */
	private Thread owner;
	/** Model clock in seconds. */
	private double time;
	/**
	 * Set by PLAYER_DIED when the victim is the local account; cleared by WORLD_ENTERED,
	 * MAP_CHANGED and the local PLAYER_RESPAWNED.
	 */
	private boolean dead;
	private final VisualState localVisual = new VisualState(0, 0);
	/**
	 * Keys of removed entities whose death animation is still playing; they stay in entities until
	 * advance sees the animation finish.
	 */
	private final Set<String> dying = new HashSet<>();
	/**
	 * Keyed by entity key, so only the latest record per key is kept between drains, in
	 * first-insertion order; a null value marks a removal.
	 */
	private final Map<String, Entity> changes = new LinkedHashMap<>();
	private final Map<String, String> equipment = new HashMap<>();
	private String direction = "DOWN";
	/**
	 * Row-major walkability, indexed y * width + x; null means every in-map tile is open.
	 */
	private boolean[] open;
	/**
	 * Cached route toward (routedX, routedY). Both start as NaN, and NaN never equals anything, so
	 * the first approach call always plans a new route.
	 */
	private double[] walkRoute;
	private double routedX = Double.NaN;
	private double routedY = Double.NaN;
	/**
	 * Distance covered per second of dt; at 60 frames per second one frame moves 5.625 / 60 =
	 * 0.09375.
	 */
	private static final double WALK_SPEED = 5.625;

	public long accountId() {
		return accountId;
	}

	/**
	 * Only methods that change state call this; getters can be read from any thread.
	 */
	private void checkOwner() {
		Thread current = Thread.currentThread();
		if (owner == null)
			owner = current;
		else if (owner != current)
			throw new IllegalStateException("World mutations must run on the game thread");
	}

	public double time() {
		return time;
	}

	public VisualState localVisual() {
		return localVisual;
	}

	public boolean dead() {
		return dead;
	}

	/** Advances the model clock and drops entities whose death animation has finished. */
	public void advance(double seconds) {
		checkOwner();
		time += seconds;
		ui.advance(seconds);
		effects.update(time);
		// An entity that is already gone, or whose animation has finished, is removed and
		// reported; the rest wait for a later tick. it.remove lets the set shrink while it is
		// being walked.
		for (Iterator<String> it = dying.iterator(); it.hasNext();) {
			var key = it.next();
			var e = entities.get(key);
			if (e != null && !e.visual.deathFinished(time))
				continue;
			entities.remove(key);
			changes.put(key, null);
			it.remove();
		}
	}

	public String direction() {
		return direction;
	}

	/** Item definition in a slot of the local player's equipment; null when empty. */
	public String equipment(String slot) {
		return equipment.get(slot);
	}

	/** Entity changes since the last drain; a null value is a removal. */
	public void drainChanges(Map<String, Entity> target) {
		checkOwner();
		// The target is emptied first so it holds only this batch; clearing changes afterwards
		// makes sure each change is handed out only once.
		target.clear();
		target.putAll(changes);
		changes.clear();
	}

	/**
	 * Reports a removal for every key before dropping them. Entities that are still dying go at
	 * once, without finishing their animation.
	 */
	private void clearEntities() {
		for (var key : entities.keySet())
			changes.put(key, null);
		entities.clear();
		dying.clear();
		effects.clear();
	}

	/**
	 * A dead entity whose animation is still playing is only queued. Anything else, even a key
	 * that isn't known, is reported as removed right away.
	 */
	private void remove(String key) {
		var e = entities.get(key);
		if (e != null && e.visual.dead() && !e.visual.deathFinished(time)) {
			dying.add(key);
			return;
		}
		entities.remove(key);
		changes.put(key, null);
	}

	public WorldMap map() {
		return map;
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public boolean entered() {
		return entered;
	}

	public Collection<Entity> entities() {
		// Read-only live view; it reflects later puts and removals.
		return Collections.unmodifiableCollection(entities.values());
	}

	public String snapshot(GamePacketType type) {
		return snapshots.get(type);
	}

	public void setAccountId(long id) {
		checkOwner();
		accountId = id;
	}

	public String localName() {
		return localName;
	}

	public void setLocalName(String name) {
		checkOwner();
		localName = name == null ? "" : name;
	}

	/**
	 * Returns every field to its starting value except owner, so the same thread stays bound.
	 */
	public void reset() {
		checkOwner();
		catPlay.clear();
		catMood.clear();
		ui.reset();
		speech.clear();
		entered = false;
		dead = false;
		time = 0;
		map = null;
		open = null;
		walkRoute = null;
		routedY = Double.NaN;
		routedX = Double.NaN;
		clearEntities();
		snapshots.clear();
		equipment.clear();
		accountId = -1;
		localName = "";
		gender = "MALE";
		x = 0;
		y = 0;
		direction = "DOWN";
		localVisual.snap(0, 0);
	}

	/**
	 * Starts from a clean model and puts the player in the middle of the map; on a 40 x 30 map
	 * that is (20, 15).
	 */
	public void loadDemo(WorldMap value) {
		reset();
		map = value;
		entered = true;
		x = value.width * 0.5;
		y = value.height * 0.5;
		localVisual.snap(x, y);
	}

	public void moveDemo(double dx, double dy) {
		checkOwner();
		if (map == null)
			return;
		direction = facing(dx, dy, direction);
		// Clamps to the map bounds without checking the walk grid; with width 40, x 39.5 plus 1
		// becomes 39.
		x = Math.max(0, Math.min(map.width - 1, x + dx));
		y = Math.max(0, Math.min(map.height - 1, y + dy));
		localVisual.move(x, y, time, 1.0 / 60.0);
	}

	/** Client-side walkability grid; a '1' marks an open tile. Null rows leave everything open. */
	public void setWalkable(String[] rows) {
		checkOwner();
		// Any cached route was planned against the old grid, so it is dropped.
		walkRoute = null;
		if (map == null || rows == null) {
			open = null;
			return;
		}
		open = new boolean[map.width * map.height];
		for (int y = 0; y < map.height; y++) {
			// A missing, null or short row marks its tiles as blocked, because only a '1' opens a
			// tile.
			var row = y < rows.length && rows[y] != null ? rows[y] : "";
			for (int x = 0; x < map.width; x++)
				open[y * map.width + x] = x < row.length() && row.charAt(x) == '1';
		}
	}

	/**
	 * False without a map or outside it. Inside the map, a null grid means open.
	 */
	public boolean walkable(int tx, int ty) {
		return map != null && tx >= 0 && ty >= 0 && tx < map.width && ty < map.height
			&& (open == null || open[ty * map.width + tx]);
	}

	/** One frame of free walking in the given direction. */
	public void steer(double dt, double dx, double dy) {
		checkOwner();
		// Manual steering cancels any route. Resetting to NaN makes the next approach call plan
		// again.
		walkRoute = null;
		routedX = routedY = Double.NaN;
		// Normalises the input so diagonals are not faster: (1, 1) becomes about (0.707, 0.707).
		var len = Math.hypot(dx, dy);
		if (len < 1e-6 || map == null || dt <= 0)
			return;
		// No distance cap here; the step is limited only by speed times dt.
		step(dt, dx / len, dy / len, Double.POSITIVE_INFINITY);
	}

	/** Walks toward a destination along a route; returns true once arrived or when no route exists. */
	public boolean approach(double dt, double gx, double gy) {
		checkOwner();
		if (map == null || dt <= 0)
			return false;
		// Goals are compared exactly, so any change in the target throws away the cached route.
		if (gx != routedX || gy != routedY) {
			walkRoute = null;
			routedX = gx;
			routedY = gy;
		}
		// Arrival radius is 0.08, and the same test decides the result at every exit below.
		if (Math.hypot(x - gx, y - gy) < 0.08) {
			walkRoute = null;
			return true;
		}
		var tiles = grid();
		if (walkRoute == null)
			walkRoute = FreeWalk.route(tiles, map.width, map.height, x, y, gx, gy);
		// An empty route gives the same true as arriving; callers can tell the two apart only by
		// the player's position.
		if (walkRoute.length == 0) {
			// No route: stop here; the next call plans again.
			walkRoute = null;
			return true;
		}
		// FreeWalk.aim writes the point to head for into this two-element array.
		var aim = new double[2];
		FreeWalk.aim(tiles, x, y, gx, gy, walkRoute, aim);
		var dx = aim[0] - x;
		var dy = aim[1] - y;
		var dist = Math.hypot(dx, dy);
		// When the aim point is where the player already stands, nothing moves this call.
		if (dist < 1e-4)
			return Math.hypot(x - gx, y - gy) < 0.08;
		// Capping the step at dist keeps the player from overshooting the aim point.
		step(dt, dx / dist, dy / dist, dist);
		return Math.hypot(x - gx, y - gy) < 0.08;
	}

	private void step(double dt, double ux, double uy, double maxDist) {
		// Swamp ground in the sunken marsh slows walking; marsh walker boots soften the penalty.
		double speed = WALK_SPEED;
		// Reads the ground at the truncated tile position. On 'G' or 'D' the speed drops to 5.625
		// * 0.65 = 3.65625, or to 5.0625 with the boots.
		if (map != null && "sunken_marsh".equals(map.id)) {
			char ground = map.tile((int) x, (int) y);
			if (ground == 'G' || ground == 'D')
				speed *= "marsh_walker_boots".equals(equipment.get("BOOTS")) ? 0.9 : 0.65;
		}
		double step = Math.min(maxDist, speed * dt);
		// Slide instead of stalling flat on a diagonal when one axis is blocked.
		var next = FreeWalk.slide(grid(), x, y, ux * step, uy * step);
		// When blocked on both axes, the facing and the visual stay as they are.
		if (next[0] == x && next[1] == y)
			return;
		direction = facing(next[0] - x, next[1] - y, direction);
		x = next[0];
		y = next[1];
		localVisual.move(x, y, time, dt);
	}

	private FreeWalk.Tiles grid() {
		// Wraps walkable so FreeWalk sees the same bounds and grid rules.
		return this::walkable;
	}

	public void apply(Packet packet) {
		checkOwner();
		// UiState sees every packet before any case below runs.
		ui.apply(packet, accountId);
		String p = packet.payload;
		Map<String, String> v = values(p);
		// The id is the text before the first ';', or the whole payload if there is none; for
		// "7;x=1;y=2" it is "7".
		var id = p.split(";", 2)[0];
		if (packet.type == GamePacketType.CAT_PLAY_STATE) catPlay.apply(p, time);
		if (packet.type == GamePacketType.CAT_MOOD_STATE) catMood.apply(p, time);
		if (packet.type == GamePacketType.MAP_TILES || packet.type == GamePacketType.MAP_CHANGED) {
			catPlay.clear(); catMood.clear();
		}
		if (packet.type == GamePacketType.GLOBAL_CHAT_MESSAGE) speech.hear(p, time);
		if (packet.type == GamePacketType.MAP_TILES || packet.type == GamePacketType.WORLD_ENTERED || packet.type == GamePacketType.MAP_CHANGED) speech.clear();
		switch (packet.type) {
			case EXPERIENCE_GAINED -> {
				if (Long.toString(accountId).equals(v.get("accountId")))
					effect(localVisual, WorldEffects.EXPERIENCE, v, "amount");
			}
			case MAP_TILES -> {
				// A new map means not entered until WORLD_ENTERED or MAP_CHANGED arrives. Entities
				// and snapshots from the old map are dropped.
				ui.boss.clear();
				map = WorldMap.fromPacket(p);
				entered = false;
				clearEntities();
				snapshots.clear();
			}
			case WORLD_ENTERED, MAP_CHANGED -> {
				// Needs MAP_TILES for the same map id first; otherwise this throws.
				if (map == null || !map.id.equals(v.get("map"))) throw new IllegalArgumentException("Map not ready");
				double nx = number(v, "x"), ny = number(v, "y");
				x = nx; y = ny;
				// Entering places the local visual directly at the spawn point, while the position
				// updates below use chase.
				localVisual.snap(x, y);
				clearEntities();
				dead = false;
				entered = true;
			}
			case PLAYER_ENTERED, PLAYER_POSITION -> {
				double px = number(v, "x");
				double py = number(v, "y");
				// The local player's own updates change x and y, not an entity. direction comes
				// from the payload, or from the movement when the payload has none.
				if (id.equals(Long.toString(accountId))) {
					direction = v.containsKey("direction") ? v.get("direction") : facing(px - x, py - y, direction);
					x = px; y = py;
					localVisual.chase(x, y, time);
				} else put("player", id, v, px, py);
			}
			case MONSTER_ENTERED, MONSTER_POSITION, NPC_ENTERED -> put(packet.type == GamePacketType.NPC_ENTERED ? "npc" : "monster", id, v, number(v, "x"), number(v, "y"));
			// The trimmed payload is the whole id.
			case PLAYER_LEFT -> remove("player:" + p.trim());
			case MONSTER_LEFT -> { effects.cancelWarning(p.trim()); remove("monster:" + p.trim()); }
			case EVENT_STARTED -> {
				if ("monster_shot".equals(v.get("event"))) {
					var owner = UiState.get(v, "boss", "");
					var phase = UiState.get(v, "stage", "");
					if ("cancel".equals(phase)) effects.cancelWarning(owner);
					else {
						// durationMs becomes seconds, so 1500 gives 1.5.
						effects.slam(owner, "warning".equals(phase), Float.parseFloat(v.get("x")), Float.parseFloat(v.get("y")), Float.parseFloat(v.get("radius")), Long.parseLong(v.get("durationMs")) / 1000.0, time);
					// Bolts are drawn in the pyromancer school.
					if ("bolt".equals(v.get("action")))
						effects.school(owner, "PYROMANCER");
					// Refresh the shooter and play its attack on impact.
					var shooter = entities.get("monster:" + owner);
					if (shooter != null) {
						// Re-put at its current position, so the event's entity fields are merged
						// in and the change is reported.
						put("monster", shooter.id, v, shooter.x, shooter.y);
						// Looked up again because put replaced the record; the visual it holds is
						// the same object.
						if ("impact".equals(phase)) entities.get("monster:" + owner).visual.attack(time);
					}
					if ("impact".equals(phase)) effects.shot("bolt".equals(v.get("action")) ? WorldEffects.BOLT : WorldEffects.ARROW, Double.parseDouble(v.get("fromX")), Double.parseDouble(v.get("fromY")), Double.parseDouble(v.get("x")), Double.parseDouble(v.get("y")), time);
					}
				}
				if ("monster_tactic".equals(v.get("event"))) {
					var owner = UiState.get(v, "boss", "");
					if ("cancel".equals(v.get("stage"))) effects.cancelWarning(owner);
					else {
						effects.slam(owner, "warning".equals(v.get("stage")), Float.parseFloat(v.get("x")), Float.parseFloat(v.get("y")), Float.parseFloat(v.get("radius")), Long.parseLong(v.get("durationMs")) / 1000.0, time);
						// Heals are drawn in the tracker school.
						if ("heal".equals(v.get("action")))
							effects.school(owner, "TRACKER");
					}
				}
				// Each talent skill gets its own effect id, coloured by its school.
				if ("talent_skill".equals(v.get("event"))) {
					var owner = "talent:" + time;
					effects.slam(owner, false, Float.parseFloat(v.get("x")), Float.parseFloat(v.get("y")), Float.parseFloat(v.get("radius")), Long.parseLong(v.get("durationMs")) / 1000.0, time);
					effects.school(owner, UiState.get(v, "school", "CRYOMANCER"));
				}
				if ("orc_slam".equals(v.get("event")) || "hydra_slam".equals(v.get("event")) || "dragon_slam".equals(v.get("event"))) {
					var boss = UiState.get(v, "boss", "");
					if ("cancel".equals(v.get("stage"))) effects.cancelWarning(boss);
					else effects.slam(boss, "warning".equals(v.get("stage")), Float.parseFloat(v.get("x")), Float.parseFloat(v.get("y")), Float.parseFloat(v.get("radius")), Long.parseLong(v.get("durationMs")) / 1000.0, time);
					// A hydra slam also marks the effect as toxic.
					if ("hydra_slam".equals(v.get("event"))) effects.toxic(boss);
				}
				// Refresh a boss right away when it changes phase.
				if ("orc_phase".equals(v.get("event")) || "hydra_phase".equals(v.get("event"))) {
					Entity b = entities.get("monster:" + v.get("boss"));
					if (b != null) put("monster", b.id, v, b.x, b.y);
				}
				// The event payload is kept as a snapshot as well.
				snapshots.put(packet.type, p);
			}
			case PLAYER_EQUIPMENT -> {
				var playerId = v.get("accountId");
				var player = entities.get("player:" + playerId);
				if (player != null) put("player", playerId, v, player.x, player.y);
				if (Long.toString(accountId).equals(playerId)) {
					// Gender, head and amulet change only when present. The four slots below are
					// always written, so a missing key stores null, which means empty.
					gender = v.containsKey("gender") ? v.get("gender") : gender;
					if (v.containsKey("head")) equipment.put("HEAD", v.get("head"));
					if (v.containsKey("amulet")) equipment.put("AMULET", v.get("amulet"));
					equipment.put("ARMOR", v.get("armor"));
					equipment.put("BOOTS", v.get("boots"));
					equipment.put("WEAPON", v.get("weapon"));
					equipment.put("OFF_HAND", v.get("offHand"));
				}
			}
			case EQUIPMENT_SNAPSHOT -> {
				// Replaces the whole set: a part like "slot=HEAD,definition=cap" becomes
				// "slot=HEAD;definition=cap" and is parsed as pairs.
				equipment.clear();
				for (String part : p.split(";"))
					if (part.startsWith("slot=")) {
						var slot = values(part.replace(',', ';'));
						equipment.put(slot.get("slot"), slot.get("definition"));
					}
			}
			case EQUIPMENT_CHANGED -> {
				// An unequip stores null, so equipment() reports the slot as empty.
				equipment.put(v.get("slot"), "true".equals(v.get("equipped")) ? v.get("definition") : null);
			}
			case MONSTER_DAMAGED -> {
				// Damage to a monster that isn't known is ignored.
				var old = entities.get("monster:" + id);
				if (old != null) {
					put("monster", id, v, old.x, old.y);
					old.visual.hit(time);
					effect(old.visual, "true".equals(v.get("critical")) ? WorldEffects.CRITICAL : WorldEffects.HIT, v, "damage");
					// Reads the new record for the updated hp. Because old.visual is shared with
					// it, die marks the live visual, and a later removal then waits for the
					// animation.
					if (entities.get("monster:" + id).hp <= 0) old.visual.die(time);
				}
			}
			case COMBAT_HIT -> {
				// When the attacker is the local account, this resolves to localVisual.
				var attacker = visual("player", v.get("attacker"));
				if (attacker != null) attacker.attack(time);
				var struck = v.get("monster") == null ? null : entities.get("monster:" + v.get("monster"));
				// The projectile flies to where the struck monster is currently drawn.
				if (struck != null) launch(v.get("attacker"), struck.visual.x(time), struck.visual.y(time));
				snapshots.put(packet.type, p);
			}
			case BOSS_ENTERED -> {
				// put parses phase as an integer, so the name is mapped first: "ENRAGED" gives
				// "2", and a missing or unknown name gives "1".
				v.put("phase", bossPhase(v.get("phase")));
				put("monster", id, v, number(v, "x"), number(v, "y"));
			}
			case BOSS_STATUS, BOSS_PHASE_CHANGED -> {
				var bossState = entities.get("monster:" + v.get("id"));
				if (bossState != null) {
					// The phase is converted only when present, so otherwise the boss keeps its
					// old one.
					if (v.containsKey("phase")) v.put("phase", bossPhase(v.get("phase")));
					put("monster", bossState.id, v, bossState.x, bossState.y);
				}
			}
			case BOSS_DIED -> { effects.cancelWarning(v.get("id")); remove("monster:" + v.get("id")); }
			case BOSS_ATTACK -> {
				var bitingBoss = entities.get("monster:" + v.get("id"));
				if (bitingBoss != null) bitingBoss.visual.attack(time);
			}
			case BOSS_DAMAGED -> {
				var struckBoss = entities.get("monster:" + v.get("id"));
				// At zero hp the boss is removed at once unless its visual is already dead, since
				// nothing here calls die.
				if (struckBoss != null) { put("monster", struckBoss.id, v, struckBoss.x, struckBoss.y); struckBoss.visual.hit(time); if (entities.get("monster:" + struckBoss.id).hp <= 0) remove("monster:" + struckBoss.id); }
				// The hit number is placed at the boss position held by UiState, which needs both
				// coordinates.
				if (ui.boss.containsKey("x") && ui.boss.containsKey("y"))
					effects.add("true".equals(v.get("critical")) ? WorldEffects.CRITICAL : WorldEffects.HIT, Double.parseDouble(ui.boss.get("x")), Double.parseDouble(ui.boss.get("y")), Integer.parseInt(UiState.get(v, "damage", "0")), time);
				var bossAttacker = visual("player", v.get("attacker"));
				if (bossAttacker != null) bossAttacker.attack(time);
				if (ui.boss.containsKey("x") && ui.boss.containsKey("y"))
					launch(v.get("attacker"), Double.parseDouble(ui.boss.get("x")), Double.parseDouble(ui.boss.get("y")));
				snapshots.put(packet.type, p);
			}
			case PLAYER_DAMAGED -> {
				updatePlayerHealth(v.get("target"), v);
				var pvpAttacker = visual("player", v.get("attacker"));
				if (pvpAttacker != null) pvpAttacker.attack(time);
				// A monster attacker is found by id, or guessed when the id is "-2".
				var biting = monsterAttacker(v);
				if (biting != null) biting.attack(time);
				var victim = visual("player", v.get("target"));
				if (victim != null) { victim.hit(time); effect(victim, WorldEffects.HIT, v, "damage"); }
				snapshots.put(packet.type, p);
			}
			case PLAYER_HEALED, ITEM_USED -> {
				// ITEM_USED reads "healed" and PLAYER_HEALED reads "amount"; both show at the
				// local player.
				effect(localVisual, WorldEffects.HEAL, v, packet.type == GamePacketType.ITEM_USED ? "healed" : "amount");
				snapshots.put(packet.type, p);
			}
			case PLAYER_DIED -> {
				// hp is forced to 0 on the victim's record.
				updatePlayerHealth(v.get("victim"), Map.of("hp", "0"));
				var killed = visual("player", v.get("victim"));
				if (killed != null) killed.die(time);
				if (Long.toString(accountId).equals(v.get("victim"))) dead = true;
				snapshots.put(packet.type, p);
			}
			case PLAYER_RESPAWNED -> {
				updatePlayerHealth(v.get("accountId"), v);
				var respawned = entities.get("player:" + v.get("accountId"));
				// Moved through put first, then snapped so the respawn doesn't animate across the
				// map.
				if (respawned != null) { put("player", respawned.id, v, number(v, "x"), number(v, "y")); respawned.visual.snap(number(v, "x"), number(v, "y")); }
				if (Long.toString(accountId).equals(v.get("accountId"))) { x = number(v, "x"); y = number(v, "y"); dead = false; localVisual.snap(x, y); }
				snapshots.put(packet.type, p);
			}
			// Auth packets change nothing here and are not stored.
			case AUTH, AUTH_OK, AUTH_FAILED -> {
			}
			// Keeps only the latest payload for each packet type.
			default -> snapshots.put(packet.type, p);
		}
	}

	// Maps a boss phase name to its number.
	private static String bossPhase(String phase) {
		return "FRENZY".equals(phase) ? "3" : "ENRAGED".equals(phase) ? "2" : "1";
	}

	/**
	 * Only known remote players have records to update.
	 */
	private void updatePlayerHealth(String id, Map<String, String> values) {
		var e = entities.get("player:" + id);
		if (e != null) put("player", id, values, e.x, e.y);
	}

	/**
	 * Builds a new record merged with the old one. The name comes from username, then name, then
	 * the old name, then the kind. Facing comes from direction, or from movement since the old
	 * position.
	 */
	private void put(String kind, String id, Map<String, String> values, double px, double py) {
		String key = kind + ":" + id; var old = entities.get(key);
		var name = values.containsKey("username") ? values.get("username") : values.containsKey("name") ? values.get("name") : old == null ? kind : old.name;
		var hp = values.containsKey("hp") ? Integer.parseInt(values.get("hp")) : old == null ? 0 : old.hp;
		var max = values.containsKey("maxHp") ? Integer.parseInt(values.get("maxHp")) : old == null ? 0 : old.maxHp;
		var type = value(values, "type", old == null ? "unknown" : old.type);
		var facing = value(values, "direction", old == null ? "DOWN" : facing(px - old.x, py - old.y, old.direction));
		var entity = new Entity(id, kind, name, px, py, hp, max, type, facing, value(values, "armor", old == null ? null : old.armor), value(values, "boots", old == null ? null : old.boots), value(values, "weapon", old == null ? null : old.weapon), value(values, "offHand", old == null ? null : old.offHand));
		entity.gender = value(values, "gender", old == null ? "MALE" : old.gender);
		entity.head = value(values, "head", old == null ? "" : old.head);
		entity.amulet = value(values, "amulet", old == null ? "" : old.amulet);
		// Carrying over the visual keeps animations running across records.
		entity.visual = old == null ? new VisualState(px, py) : old.visual;
		entity.phase = Integer.parseInt(value(values, "phase", old == null ? "1" : Integer.toString(old.phase)));
		entity.activity = value(values, "activity", old == null ? "" : old.activity);
		// A known cat glides, a known monster strides, and everything else moves over a short step.
		if ("npc".equals(kind) && "CAT".equalsIgnoreCase(type) && old != null)
			entity.visual.glide(px, py, time, values.containsKey("durationMs") ? duration(values, 1550) : 1.55);
		else if ("monster".equals(kind) && old != null)
			entity.visual.stride(px, py, time, duration(values, 1550));
		else
			entity.visual.move(px, py, time, duration(values, 250));
		// Replaces the record and logs it, so the consumer sees only the latest one.
		entities.put(key, entity);
		changes.put(key, entity);
	}

	// Visual state of the local player or a known entity; null when unknown.
	private VisualState visual(String kind, String id) {
		if ("player".equals(kind) && Long.toString(accountId).equals(id)) return localVisual;
		var e = entities.get(kind + ":" + id);
		return e == null ? null : e.visual;
	}

	// Attacker -2 names no monster: blame the one live rat next to the target, if there is exactly one.
	private VisualState monsterAttacker(Map<String, String> values) {
		var attacker = values.get("attacker");
		// A plain id resolves directly; only "-2" triggers the search.
		if (!"-2".equals(attacker)) return visual("monster", attacker);
		var target = entities.get("player:" + values.get("target"));
		boolean local = Long.toString(accountId).equals(values.get("target"));
		if (!local && target == null) return null;
		// Neighbours are counted by Chebyshev distance up to 1: a rat at (5, 6) and a target at
		// (4, 5) give max(1, 1) = 1, which counts.
		double tx = local ? x : target.x, ty = local ? y : target.y;
		VisualState candidate = null;
		for (var e : entities.values())
			if ("monster".equals(e.kind) && "RAT".equalsIgnoreCase(e.type) && !e.visual.dead()
				&& Math.max(Math.abs(e.x - tx), Math.abs(e.y - ty)) <= 1) {
				if (candidate != null) return null; // more than one rat to blame: credit nobody
				candidate = e.visual;
			}
		return candidate;
	}

	private void effect(VisualState target, int kind, Map<String, String> values, String field) {
		var amount = values.get(field);
		// Nothing is shown when the field is absent; a value that isn't an integer throws.
		if (amount != null) effects.add(kind, target.x(time), target.y(time), Integer.parseInt(amount), time);
	}

	/** Spawns a projectile from the attacker toward the mark, chosen by the attacker's weapon. */
	private void launch(String attackerId, double toX, double toY) {
		if (attackerId == null) return;
		boolean local = Long.toString(accountId).equals(attackerId);
		var attacker = entities.get("player:" + attackerId);
		if (!local && attacker == null) return;
		// The local player is checked against the equipment map; a remote player against its
		// record's weapon.
		int kind = shotKind(local ? equipment.get("WEAPON") : attacker.weapon);
		if (kind < 0) return;
		var from = local ? localVisual : attacker.visual;
		effects.shot(kind, from.x(time), from.y(time), toX, toY, time);
	}

	// Projectile kind for a weapon id: 2 for bows, 3 for wands and staves, -1 for none.
	private static int shotKind(String weapon) {
		if (weapon == null) return -1;
		var id = weapon.toLowerCase(Locale.ROOT);
		// Bow is tested first, so any id containing "bow" gives an arrow even if it also contains
		// "staff".
		if (id.contains("bow")) return WorldEffects.ARROW;
		if (id.contains("wand") || id.contains("staff")) return WorldEffects.BOLT;
		return -1;
	}

	// Move duration in seconds from durationMs clamped to [0, maxMs]; 55 ms when absent.
	private static double duration(Map<String, String> values, double maxMs) {
		// With maxMs 250, a durationMs of 400 gives 0.25 and -10 gives 0.
		return values.containsKey("durationMs")
			? Math.max(0, Math.min(maxMs, Double.parseDouble(values.get("durationMs")))) / 1000.0
			: 0.055;
	}

	private static String value(Map<String, String> v, String key, String fallback) {
		return v.containsKey(key) ? v.get(key) : fallback;
	}

	private static String facing(double dx, double dy, String fallback) {
		// Each axis counts only beyond 0.2: (0.5, -0.1) gives RIGHT, (0.3, 0.3) gives DOWN_RIGHT,
		// and (0.1, 0.1) keeps the fallback.
		if (Math.abs(dx) + Math.abs(dy) < 1e-5) return fallback;
		String horizontal = dx > 0.2 ? "RIGHT" : dx < -0.2 ? "LEFT" : "";
		String vertical = dy > 0.2 ? "DOWN" : dy < -0.2 ? "UP" : "";
		if (horizontal.isEmpty()) return vertical.isEmpty() ? fallback : vertical;
		return vertical.isEmpty() ? horizontal : vertical + "_" + horizontal;
	}

	public static Map<String, String> values(String payload) {
		Map<String, String> map = new HashMap<>();
		// Keys need at least one character before '='. The value is everything after the first
		// '=', so "a=b=c" maps a to "b=c". Parts without '=', such as the leading id, are skipped,
		// and a later duplicate key wins.
		for (String p : payload.split(";")) { int at = p.indexOf('='); if (at > 0) map.put(p.substring(0, at), p.substring(at + 1)); }
		return map;
	}

	private static double number(Map<String, String> values, String key) {
		// A missing key makes parseDouble throw NullPointerException; text that isn't a number
		// throws NumberFormatException.
		double n = Double.parseDouble(values.get(key)); if (!Double.isNaN(n) && !Double.isInfinite(n)) return n;
		throw new IllegalArgumentException("Nonfinite position");
	}

	/**
	 * Immutable snapshot of a remote player, monster or NPC, keyed in the model as kind:id.
	 */
	public static final class Entity {
		public final String id, kind, name, type;
		public final String direction;
		public final String armor, boots, weapon, offHand;
		public final double x, y; public final int hp, maxHp;
		/**
		 * Shared from one record to the next by put, so animation state outlives each record.
		 */
		public VisualState visual;
		public String gender = "MALE";
		public String head = "";
		public String amulet = "";
		public int phase = 1;
		public String activity = "";
		Entity(String id, String kind, String name, double x, double y, int hp, int maxHp, String type, String direction, String armor, String boots, String weapon, String offHand) {
			this.id=id; this.kind=kind; this.name=name; this.x=x; this.y=y; this.hp=hp; this.maxHp=maxHp; this.type=type; this.direction=direction; this.armor=armor; this.boots=boots; this.weapon=weapon; this.offHand=offHand;
		}
	}
}
