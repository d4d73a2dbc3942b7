/*
 * Runs the /sporeai preset commands in a game. A change previewed for hard is applied once through
 * its confirm token and is still in force after the world is reopened. The confirm command is read
 * from the preview's output line at index 4; running it again gives NOT_FOUND.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class GameplayPresetCommandsTest {
    private static final String INTERVAL_20 =
            "spore_ai.preset.current_line[spore_ai.preset.field.deploymentIntervalSeconds, 20]";

    @TempDir
    Path dir;

    @Test
    void previewConfirmAppliesOnceAndSurvivesARestart() throws Exception {
        Path world = dir.resolve("world");
        try (Game game = Game.start(world)) {
            assertEquals(List.of("spore_ai.preset.help"), game.run("/sporeai preset"));
            assertEquals(12, game.run("/sporeai preset status").size());
            List<String> preview = game.run("/sporeai preset preview hard");
            // Going to hard changes the deployment interval from 30 to 20 seconds.
            assertEquals("spore_ai.preset.change[spore_ai.preset.field.deploymentIntervalSeconds, 30, 20]", preview.get(1));
            Matcher click = Pattern.compile("\\{click: (/sporeai preset confirm [0-9a-f-]{36})}").matcher(preview.get(4));
            assertTrue(click.find(), preview.get(4));
            assertEquals(List.of("spore_ai.preset.status.APPLIED"), game.run(click.group(1)));
            assertTrue(game.run("/sporeai preset status").contains(INTERVAL_20));
            assertEquals(List.of("spore_ai.preset.status.NOT_FOUND  {red}"), game.run(click.group(1)));
            // An unknown command still gets the normal error reply.
            assertTrue(game.run("/nonsense").get(0).startsWith("Unknown command"));
        }
        try (Game game = Game.start(world)) {
            // A second start on the same world reads the applied interval back.
            assertTrue(game.run("/sporeai preset status").contains(INTERVAL_20));
        }
    }
}
