/*
 * Drives the full settings screens through UI commands and checks what reaches
 * spore_ai-common.toml. edit opens a leaf's editor by its row label, types text and presses done.
 * Accepted values appear in the file straight after; refused ones show the REFUSED line and leave
 * the file unchanged. The second test also shows that the editor parses input by the type of the
 * current value, and that switching the provider preset rewrites the base URL.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class FullSettingsScreenTest {
    /**
     * The rendered refusal line, matched with its position and colour.
     */
    private static final String REFUSED = "spore_ai.text.c8d934fa2222  @242,212 #ff7777";

    @TempDir
    Path dir;

    @Test
    void editsALeafOfTheWarSectionAndRefusesAnOutOfRangeValue() throws Exception {
        Path file = dir.resolve("config/spore_ai-common.toml");
        try (Game game = Game.start(dir.resolve("world"))) {
            game.run("!config");
            game.run("!click spore_ai.preset.ui.full_settings");
            game.run("!click War  >");
            edit(game, "calamityWombMinimumNutrients : 1000", "2500");
            // After saving, the War section screen is back on top.
            assertEquals("== WarConfigurationSectionScreen: War", game.render().get(0));
            assertTrue(Files.readString(file).contains("calamityWombMinimumNutrients = 2500"));

            String saved = Files.readString(file);
            // 1000001 is out of range, so the file read before must equal the file after.
            assertTrue(edit(game, "calamityWombMinimumNutrients : 2500", "1000001").contains(REFUSED));
            assertEquals(saved, Files.readString(file));
        }
    }

    @Test
    void editorParsesByTheCurrentValueAndPresetsFillTheProvider() throws Exception {
        Path file = dir.resolve("config/spore_ai-common.toml");
        try (Game game = Game.start(dir.resolve("world"))) {
            // Opens the AI section screen directly with a null parent instead of going through the
            // config menu.
            game.minecraft.m_91152_(new AIConfigurationSectionScreen(null));
            game.run("!click AI  >");
            // A boolean leaf refuses yes but accepts FALSE in capitals, and then shows false.
            assertTrue(edit(game, "enableChat : true", "yes").contains(REFUSED));
            game.run("!click AI.enableChat");
            game.run("!type FALSE");
            game.run("!click gui.done");
            assertTrue(game.render().toString().contains("[enableChat : false]"));
            game.run("!close");
            game.run("!click War  >");
            // An integer leaf refuses 2.5.
            assertTrue(edit(game, "calamityWombMinimumNutrients : 1000", "2.5").contains(REFUSED));
            game.run("!close");
            game.run("!close");

            game.run("!click DeepSeek  >");
            edit(game, "baseUrl : https://api.deepseek.com", "http://localhost:1");
            assertTrue(Files.readString(file).contains("baseUrl = \"http://localhost:1\""));
            // Rows are clicked by their current label. Leaving DEEPSEEK keeps the typed URL, while
            // leaving CUSTOM writes the DeepSeek URL back.
            game.run("!click spore_ai.configuration.aiProviderPreset : spore_ai.configuration.aiProviderPreset.DEEPSEEK");
            assertTrue(Files.readString(file).contains("baseUrl = \"http://localhost:1\""));
            game.run("!click spore_ai.configuration.aiProviderPreset : spore_ai.configuration.aiProviderPreset.CUSTOM");
            assertTrue(Files.readString(file).contains("baseUrl = \"https://api.deepseek.com\""));
        }
    }

    /** Opens the leaf's editor by its row, types the text, saves, and returns the screen after. */
    private static List<String> edit(Game game, String row, String text) {
        game.run("!click " + row);
        game.run("!type " + text);
        game.run("!click gui.done");
        return game.render();
    }
}
