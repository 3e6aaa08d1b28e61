package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elnevex.migration.StandIn;
import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.ClientSession;
import pl.elnevex.migration.core.ReconnectController;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

/** Play in the world (issue 7's jobs) through the client's classes as PortableGame joins them, against the stand-in. */
class InWorldPlayTest {
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        HeadlessGdx.start();
        // OnlinePlayTest's log-in and connection helpers talk to the stand-in it holds.
        OnlinePlayTest.standIn = standIn = new StandIn();
    }

    @AfterAll
    static void stop() { standIn.close(); }

    /** One logged-in character in the world, driven frame by frame like PortableGame.render. */
    static final class Client {
        final WorldModel world = new WorldModel();
        final ReconnectController connection = OnlinePlayTest.connection(world);
        final Actions keys = new Actions();

        Client(String user, String password, String id, String name) throws Exception {
            String token = OnlinePlayTest.token(user, password);
            HeadlessGdx.onAppThread(() -> connection.start("localhost", standIn.gamePort, token, id, name));
            assertTrue(until(20, world::entered), connection.status());
        }

        String hunt;   // the monster Space hunts: walk up to it, then attack it (PortableGame.steerHunt)

        void frame() {
            connection.update(1 / 30.0);
            world.advance(1 / 30.0);
            WorldModel.Entity target = hunt == null ? null : entity("monster:" + hunt);
            if (target != null && session() != null) {
                if (Math.max(Math.abs(target.x - world.x()), Math.abs(target.y - world.y())) <= 1) session().attack(hunt);
                else keys.setGoal(target.x, target.y);
            }
            if (session() != null) session().tick(1 / 30.0, keys);
            world.ui.advance(1 / 30.0);
        }

        WorldModel.Entity entity(String key) {
            for (WorldModel.Entity e : world.entities()) if (key.equals(e.kind + ":" + e.id) && e.hp > 0) return e;
            return null;
        }

        WorldModel.Entity nearest(String type) {
            WorldModel.Entity best = null;
            for (WorldModel.Entity e : world.entities())
                if (type.equals(e.type) && e.hp > 0 && (best == null || Math.hypot(e.x - world.x(), e.y - world.y()) < Math.hypot(best.x - world.x(), best.y - world.y()))) best = e;
            return best;
        }

        boolean until(double seconds, BooleanSupplier condition) throws Exception {
            return HeadlessGdx.frames(seconds, this::frame, condition);
        }

        ClientSession session() { return connection.session(); }

        void command(GamePacketType type, String payload) throws Exception {
            HeadlessGdx.onAppThread(() -> assertTrue(session().command(type, payload), type + " refused"));
        }
    }

    @Test
    void huntKillsARatForExperienceAndLootThenRatsKillTheCharacterWhoRespawns() throws Exception {
        Client c = new Client("tester", "tester123", "7", "Tester");
        assertTrue(c.until(3, () -> c.nearest("RAT") != null));
        WorldModel.Entity rat = c.nearest("RAT");
        c.hunt = rat.id;
        assertTrue(c.until(20, () -> c.entity("monster:" + rat.id) == null), c.connection.status() + " " + c.world.ui.notice);
        assertTrue(c.until(2, () -> c.world.ui.character.containsKey("levelExperience")));
        assertEquals("20", c.world.ui.character.get("levelExperience"));
        String[] loot = c.world.snapshot(GamePacketType.GROUND_ITEMS).split("\n")[1].split(";");
        assertEquals("rat_fang", loot[1]);
        HeadlessGdx.onAppThread(() -> c.session().interact("item", loot[0]));
        assertTrue(c.until(3, () -> c.world.ui.inventory.values().stream().anyMatch(i -> "rat_fang".equals(i.get("definition")))), c.world.ui.notice);
        assertEquals(1, c.world.snapshot(GamePacketType.GROUND_ITEMS).split("\n").length, "picked up from the ground");
    }
}
