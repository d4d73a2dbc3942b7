/*
 * Walks the AI-mode screens to the provider-profile editor. It fills a profile field by field and
 * saves it twice: first without an API key, where the missing-key state is shown, and then with
 * one. It checks the list, the readiness label, the saved JSON file, and the profile count shown
 * after the editor closes.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.AIModeScreenTest.shown;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MindAIProviderProfileEditorScreenTest {
    @TempDir
    Path dir;

    @Test
    void aSavedProfileIsListedWithItsReadinessStoredAndCounted() throws Exception {
        try (Game game = Game.start(dir.resolve("world"))) {
            game.run("!config");
            game.run("!click spore_ai.ai_mode.title");
            // One tick lets the AI-mode screen open before its profiles button is clicked.
            game.run("!tick 1");
            game.run("!click spore_ai.ai_mode.profiles");
            assertTrue(shown(game.render(), "spore_ai.provider_profiles.empty"));
            type(game, "id", "local");
            type(game, "baseUrl", "http://localhost:1/v1");
            type(game, "model", "test-model");
            game.run("!click spore_ai.provider_profiles.save");
            // Saving without an apiKey still lists the profile, but its readiness reads
            // MISSING_KEY.
            assertTrue(shown(game.render(), "spore_ai.ai_mode.credential.MISSING_KEY"));
            type(game, "apiKey", "sk-local");
            game.run("!click spore_ai.provider_profiles.save");
            List<String> screen = game.render();
            assertTrue(shown(screen, "local"), screen::toString);
            assertTrue(shown(screen, "spore_ai.ai_mode.credential.CONFIGURED"));
            assertTrue(shown(screen, "spore_ai.provider_profiles.saved"));
            // The profile store is a JSON file under config, and the key is written into it as
            // entered.
            String file = Files.readString(dir.resolve("config/spore_ai-ai-profiles.json"));
            assertTrue(file.contains("\"local\"") && file.contains("\"apiKey\": \"sk-local\""), file);

            game.run("!close");
            game.run("!tick 1");
            // Once the editor closes and a tick passes, the AI-mode screen counts the one saved
            // profile in its independent label.
            assertTrue(shown(game.render(), "spore_ai.ai_mode.independent[1]"));
        }
    }

    /**
     * The field is clicked first so the typed text goes into it; typing alone would fill whichever
     * field had focus.
     */
    private static void type(Game game, String field, String text) {
        game.run("!click spore_ai.provider_profiles.field." + field);
        game.run("!type " + text);
    }
}
