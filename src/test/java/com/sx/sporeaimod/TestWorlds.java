/* The worlds the tests start from: copies of the prepared worlds in src/test/resources/worlds. */
package com.sx.sporeaimod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import standin.Game;

final class TestWorlds {
    /** Mycel, Dev's active mind in the prepared worlds. */
    static final UUID MYCEL = UUID.fromString("b429247c-f6b6-4d82-877a-241cb6f46135");

    private TestWorlds() {}

    /** Copies the named files of the prepared world name into world, and returns world. */
    static Path copy(String name, Path world, String... files) throws Exception {
        for (String file : files) {
            Files.createDirectories(world.resolve(file).getParent());
            Files.copy(Path.of(TestWorlds.class.getResource("/worlds/" + name + "/" + file).toURI()), world.resolve(file));
        }
        return world;
    }

    /** The world with Dev's mind Mycel: the hive data of worlds/one-mind, and no entities. */
    static Path withMind(Path world) throws Exception {
        return copy("one-mind", world, "data/spore_ai_hive.dat");
    }

    /** Mycel's nutrient points in the game's world. */
    static int points(Game game) {
        return HiveWorldData.get(game.server.m_129783_()).getMindInfectionPoints(MYCEL);
    }
}
