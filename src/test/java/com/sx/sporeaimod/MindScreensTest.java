/*
 * Checks the mind screens on saved worlds. The key opens the monitor on the player's bound mind,
 * or a no-mind notice when none is bound. Personality text is saved per mind and read back after a
 * restart. MindPersonalitySavedData accepts a change only at the revision it was read at.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MindScreensTest {
    /** The full settings' Personality entry, as its label reads. */
    private static final String PERSONALITY = "spore_ai.text.586f852351b5";

    @TempDir
    Path dir;

    private Path worldWithMind() throws Exception {
        return TestWorlds.withMind(dir.resolve("world"));
    }

    /**
     * Goes from the preset config to the full settings, opens the personality entry and returns
     * the screen as it stands after one tick.
     */
    private static List<String> openPersonality(Game game) {
        game.run("!config");
        game.run("!click spore_ai.preset.ui.full_settings");
        game.run("!click " + PERSONALITY);
        game.run("!tick 1");
        return game.run("!screen");
    }

    @Test
    void theKeyOpensTheMonitorOnTheBoundMind() throws Exception {
        try (Game game = Game.start(worldWithMind())) {
            game.run("!key");
            assertTrue(game.run("!screen").stream().anyMatch(l -> l.startsWith("spore_ai.monitor.mind[Mycel, b429247c]")));
        }
        // A fresh folder has no mind bound, so the monitor shows no_mind.
        try (Game game = Game.start(dir.resolve("empty"))) {
            game.run("!key");
            assertTrue(game.run("!screen").stream().anyMatch(l -> l.startsWith("spore_ai.monitor.no_mind")));
        }
    }

    @Test
    void personalityIsSavedForTheActiveMindAndShownAfterARestart() throws Exception {
        Path world = worldWithMind();
        try (Game game = Game.start(world)) {
            assertTrue(openPersonality(game).stream().anyMatch(l -> l.startsWith("spore_ai.personality.mind[Mycel]")));
            game.run("!click spore_ai.personality.text");
            game.run("!type Patient and curious.");
            game.run("!click spore_ai.personality.save");
            game.run("!tick 1");
            assertTrue(game.run("!screen").stream().anyMatch(l -> l.startsWith("spore_ai.personality.status.SAVED")));
        }
        try (Game game = Game.start(world)) {
            assertTrue(openPersonality(game).stream()
                    .anyMatch(l -> l.startsWith("[spore_ai.personality.text: Patient and curious.]")));
        }
        try (Game game = Game.start(dir.resolve("empty"))) {
            List<String> screen = openPersonality(game);
            assertTrue(screen.stream().anyMatch(l -> l.startsWith("spore_ai.personality.no_mind")));
            // Without a mind, the text field is not offered at all.
            assertFalse(screen.stream().anyMatch(l -> l.startsWith("[spore_ai.personality.text")));
        }
    }

    @Test
    void personalityChangesOnlyOverTheRevisionItWasReadAt() {
        var data = new MindPersonalitySavedData();
        UUID mind = UUID.randomUUID();
        // The first write at revision 0 succeeds and moves the revision to 1, so a second write
        // still naming 0 is refused and the text stays calm.
        assertTrue(data.update(mind, "calm", 0));
        assertFalse(data.update(mind, "angry", 0));
        assertTrue(data.profile(mind).equals("calm") && data.revision(mind) == 1);
        // Text one character over MAX_LENGTH throws even when it names the current revision.
        assertThrows(IllegalArgumentException.class,
                () -> data.update(mind, "x".repeat(MindPersonalitySavedData.MAX_LENGTH + 1), 1));
    }
}
