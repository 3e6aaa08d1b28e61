/*
 * Loads every JSON map under src/main/resources/maps into a WorldModel. It checks that the spawn
 * lies on walkable ground and that steering for five seconds in each of four directions ends on
 * walkable ground. The terrain rows are joined into one string, so every row must be as long as
 * the first.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import pl.elnevex.migration.core.FreeWalk;
import pl.elnevex.migration.core.WorldMap;
import pl.elnevex.migration.core.WorldModel;

/** Every shipped map loads the way PortableGame.loadDemo loads it, and walking keeps to its open tiles. */
class MapLoadingTest {
    @Test
    void everyMapLoadsWithItsSpawnOnOpenGroundAndWalkingStaysOnIt() throws IOException {
        List<Path> maps;
        // The list is sorted so failures come in a fixed order. try-with-resources closes the
        // directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(Path.of("src/main/resources/maps"))) { maps = files.sorted().toList(); }
        assertFalse(maps.isEmpty());
        for (Path file : maps) {
            String id = file.getFileName().toString().replace(".json", "");
            JsonValue root = new JsonReader().parse(Files.readString(file));
            JsonValue terrain = root.get("terrain");
            StringBuilder tiles = new StringBuilder();
            for (JsonValue row = terrain.child; row != null; row = row.next) {
                assertEquals(terrain.get(0).asString().length(), row.asString().length(), id + ": ragged terrain");
                tiles.append(row.asString());
            }
            WorldModel world = new WorldModel();
            // The width is the first row's length and the height is the number of rows.
            world.loadDemo(new WorldMap(id, terrain.get(0).asString().length(), terrain.size, 32, tiles.toString()));
            JsonValue floor = root.get("walkable");
            // The walkable list is optional per map.
            if (floor != null) world.setWalkable(floor.asStringArray());
            // moveDemo takes an offset, so the spawn is passed as target minus current position. A
            // missing spawn key gives zero movement.
            world.moveDemo(root.getFloat("spawn_x", (float) world.x()) - world.x(),
                    root.getFloat("spawn_y", (float) world.y()) - world.y());
            assertTrue(world.walkable(FreeWalk.tile(world.x()), FreeWalk.tile(world.y())), id + ": spawn on a blocked tile");
            for (double[] way : new double[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                // 300 frames of 1/60 s give five seconds per direction. Each run starts where the
                // previous one stopped.
                for (int frame = 0; frame < 300; frame++) world.steer(1 / 60.0, way[0], way[1]);
                assertTrue(world.walkable(FreeWalk.tile(world.x()), FreeWalk.tile(world.y())), id + ": walked onto a blocked tile");
            }
        }
    }
}
