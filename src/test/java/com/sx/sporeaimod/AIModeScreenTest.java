/*
 * Plays the AI mode screen through a running game. The screen opens from the config menu and
 * refuses to switch AI on while no key is configured. Once a key typed into spore_ai-common.toml
 * has been reloaded, it switches on and writes enableAI = true back to the file.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class AIModeScreenTest {
    @TempDir
    Path dir;

    @Test
    void enablingNeedsAProviderThenTheSwitchIsSavedToTheToml() throws Exception {
        Path toml = dir.resolve("config/spore_ai-common.toml");
        try (Game game = Game.start(dir.resolve("world"))) {
            game.run("!config");
            game.run("!click spore_ai.ai_mode.title");
            game.run("!tick 1");
            List<String> screen = game.render();
            assertTrue(shown(screen, "spore_ai.ai_mode.current[spore_ai.ai_mode.off]"), screen::toString);
            assertTrue(shown(screen, "spore_ai.ai_mode.global[spore_ai.ai_mode.credential.MISSING_KEY]"));
            assertTrue(shown(screen, "spore_ai.ai_mode.independent[0]"));
            toggleAndSave(game);
            // Saving without a key keeps AI off, both on the screen and in the TOML.
            assertTrue(shown(game.render(), "spore_ai.ai_mode.status.CONFIG_REQUIRED"));
            assertTrue(Files.readString(toml).contains("enableAI = false"));

            // A key typed into the file by hand reaches the server through the config reload.
            Files.writeString(toml, Files.readString(toml).replace("apiKey = \"\"", "apiKey = \"sk-test\""));
            // Ten ticks pass before the refresh so that the edited file has been reloaded by the
            // time the credential state is drawn again.
            game.run("!tick 10");
            game.run("!click spore_ai.ai_mode.refresh");
            game.run("!tick 1");
            assertTrue(shown(game.render(), "spore_ai.ai_mode.global[spore_ai.ai_mode.credential.CONFIGURED]"));
            toggleAndSave(game);
            screen = game.render();
            assertTrue(shown(screen, "spore_ai.ai_mode.status.APPLIED"), screen::toString);
            assertTrue(shown(screen, "spore_ai.ai_mode.current[spore_ai.ai_mode.on]"));
            assertTrue(Files.readString(toml).contains("enableAI = true"));
        }
    }

    /**
     * Flips the selected mode by clicking its button while it reads off, then saves; each click
     * gets ticks to run before the next step.
     */
    private static void toggleAndSave(Game game) {
        game.run("!click spore_ai.ai_mode.selected[spore_ai.ai_mode.off]");
        game.run("!tick 10");
        game.run("!click spore_ai.ai_mode.save");
        game.run("!tick 1");
    }

    /**
     * Matches a rendered line whose text is exactly the key with its arguments; the two spaces and
     * the @ after it stop a longer text with the same start from matching.
     */
    static boolean shown(List<String> screen, String text) {
        return screen.stream().anyMatch(line -> line.startsWith(text + "  @"));
    }
}
