/*
 * Drives the gameplay preset screen opened from the config screen and checks the settings file in
 * the world's spore_ai-gameplay folder. After each request the test waits 12 ticks so the answer
 * arrives and the cooldown passes before the next click. Applying a preview writes the new
 * interval. An out-of-range field shows its allowed range, offers no apply button and writes no
 * file.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class GameplayPresetScreenTest {
    @TempDir
    Path dir;

    private static boolean shows(List<String> screen, String prefix) {
        return screen.stream().anyMatch(line -> line.startsWith(prefix));
    }

    /** Opens the preset screen from the config screen and waits out the first answer and the cooldown. */
    static void open(Game game) {
        game.run("!config");
        game.run("!click spore_ai.preset.ui.title");
        game.run("!tick 12");
    }

    @Test
    void aPresetIsPreviewedAndAppliedFromTheConfigScreen() throws Exception {
        Path world = dir.resolve("world");
        try (Game game = Game.start(world)) {
            open(game);
            assertTrue(shows(game.run("!screen"), "[spore_ai.preset.field.deploymentIntervalSeconds: 30]"));
            // The preset button is clicked by its current label NORMAL; the preview that follows
            // shows the interval going from 30 to 20.
            game.run("!click spore_ai.preset.name.NORMAL");
            game.run("!click spore_ai.preset.ui.preview");
            game.run("!tick 12");
            assertTrue(shows(game.run("!screen"), "30 → 20  @"));
            game.run("!click spore_ai.preset.ui.apply");
            game.run("!tick 1");
            assertTrue(shows(game.run("!screen"), "spore_ai.preset.status.APPLIED"));
        }
        assertTrue(Files.readString(world.resolve("spore_ai-gameplay/settings.json")).contains("\"deploymentIntervalSeconds\":20"));
    }

    @Test
    void valuesOutOfRangeAreRefusedAndNotApplied() throws Exception {
        Path world = dir.resolve("world");
        try (Game game = Game.start(world)) {
            open(game);
            game.run("!click spore_ai.preset.field.activeFronts");
            game.run("!type 99");
            game.run("!click spore_ai.preset.ui.preview");
            game.run("!tick 12");
            List<String> screen = game.run("!screen");
            // activeFronts takes 1 to 16, so 99 shows the range and no apply button is rendered.
            assertTrue(shows(screen, "spore_ai.preset.ui.range[spore_ai.preset.field.activeFronts, 1, 16]"));
            assertFalse(shows(screen, "[spore_ai.preset.ui.apply]"));
        }
        // Nothing was applied, so the settings file was never created.
        assertTrue(Files.notExists(world.resolve("spore_ai-gameplay/settings.json")));
    }
}
