/*
 * Starts a prepared world twice and each time reads the hive data. The checks cover the player's
 * active mind, its name, its infection points and the player's points. They also check that the
 * player may both challenge with the mind and act through it.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.TestWorlds.MYCEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MindWorldDataTest {
    @TempDir
    Path dir;

    @Test
    void aPreparedWorldHoldsTheActiveMindAcrossARestart() throws Exception {
        Path world = TestWorlds.withMind(dir.resolve("world"));
        // The same checks pass in both runs, so the values survive the game stopping and starting
        // again.
        for (int run = 0; run < 2; run++) {
            try (Game game = Game.start(world)) {
                HiveWorldData hive = HiveWorldData.get(game.server.m_129783_());
                assertEquals(MYCEL, hive.getActiveMind(Game.PROFILE.getId()));
                assertEquals("Mycel", hive.getMindName(MYCEL));
                assertEquals(120, hive.getMindInfectionPoints(MYCEL));
                assertEquals(15, hive.getPlayerPoints(Game.PROFILE.getId()));
                assertEquals(ChallengeSourceAuthority.Status.ALLOWED, ChallengeSourceAuthority.check(game.player, MYCEL));
                assertTrue(MindActionAuthority.canExecuteWorldActions(game.player, MYCEL));
                // The game's stop writes the data anew, so the second run reads the mod's own save.
                hive.m_77762_();
            }
        }
    }
}
