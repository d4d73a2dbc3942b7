/*
 * Checks when a mind speaks in chat about its player's low health. A running game takes damage
 * through commands and records what each tick prints, and a second run turns chat off in the
 * config. A pure test of MindLocalEventFeedbackRules checks the per-mind repeat delay, the reset
 * by remove, and the refusal for a mind that is not active.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MindLocalEventFeedbackTest {
    /**
     * The expected line includes the mind's name, its id label and the event key, ending in the
     * gray style suffix.
     */
    private static final String LOW_HEALTH =
            "spore_ai.local_event.message[Mycel, b429247c, spore_ai.local_event.player_low_health]  {gray}";

    @TempDir
    Path dir;

    @Test
    void theMindSpeaksOnceOfItsPlayersLowHealthWhileChatIsOn() throws Exception {
        Path world = TestWorlds.withMind(dir.resolve("world"));
        try (Game game = Game.start(world)) {
            // 13 damage alone brings no message. One more point does, on the next tick and only
            // once, and 40 further ticks stay silent.
            game.run("/damage @s 13");
            assertEquals(List.of(), game.run("!tick 1"));
            game.run("/damage Dev 1");
            assertEquals(List.of(LOW_HEALTH), game.run("!tick 1"));
            assertEquals(List.of(), game.run("!tick 40"));
        }
        Path config = dir.resolve("config/spore_ai-common.toml");
        // With enableChat false, 19 damage in a fresh game prints nothing.
        Files.writeString(config, Files.readString(config).replace("enableChat = true", "enableChat = false"));
        try (Game game = Game.start(world)) {
            game.run("/damage @s 19");
            assertEquals(List.of(), game.run("!tick 1"));
        }
    }

    @Test
    void anEventOfTheActiveMindIsToldAgainOnlyAMinuteLater() {
        var rules = new MindLocalEventFeedbackRules();
        UUID player = UUID.randomUUID();
        UUID mind = UUID.randomUUID();
        HiveEvent.Type low = HiveEvent.Type.PLAYER_LOW_HEALTH;
        assertEquals("player_low_health", rules.admit(player, mind, low, true, 100));
        // 1299 is 1199 ticks after 100 and is refused, while 1300 is admitted. Each mind keeps its
        // own delay, since a new mind at 1299 is admitted.
        assertNull(rules.admit(player, mind, low, true, 1299));
        assertEquals("player_low_health", rules.admit(player, UUID.randomUUID(), low, true, 1299));
        assertEquals("player_low_health", rules.admit(player, mind, low, true, 1300));
        // After remove(player) the event is admitted again at 1301, only one tick after the last
        // one.
        rules.remove(player);
        assertEquals("player_low_health", rules.admit(player, mind, low, true, 1301));
        // An event for a mind that is not active returns null, even long after any delay.
        assertNull(rules.admit(player, UUID.randomUUID(), low, false, 5000));
    }
}
