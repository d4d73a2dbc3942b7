/*
 * Drives a started game through the offline request words and checks what the player sees: chat
 * replies, inventory, the mind's nutrient points and the diagnostics screen. The first test runs
 * each request family against a world holding Dev's mind Mycel, checking costs as well as
 * refusals, then opens the AI screen to read a failure back. The second checks that a world
 * without a mind answers with a no_mind failure, and that once AI mode is enabled in the config
 * the same words pass on as plain chat.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.TestWorlds.points;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class OfflineItemRequestsTest {
    /**
     * Start of each feedback line for Mycel, whose UUID begins with b429247c (see
     * TestWorlds.MYCEL); the tests append the kind and the rest.
     */
    private static final String MESSAGE = "spore_ai.action_feedback.message[Mycel, b429247c, spore_ai.action_feedback.kind.";

    @TempDir
    Path dir;

    private Path world() throws Exception {
        // Each call copies the one-mind hive data into a world folder under the test's temporary
        // directory.
        return TestWorlds.withMind(dir.resolve("world"));
    }

    @Test
    void theMindDeliversWhatItsPlayerAsksForAndThePlayerSeesItInTheDiagnostics() throws Exception {
        try (Game game = Game.start(world())) {
            // A bare /request answers with help and changes nothing.
            assertEquals(List.of("spore_ai.offline_support.help"), game.run("/request"));
            // Three bread are inserted out of three asked and settled at 6, leaving Mycel with the
            // 114 points checked next.
            assertEquals(List.of(MESSAGE + "item, spore_ai.action_feedback.stage.completed, spore_ai.action_feedback"
                    + ".settled[spore_ai.action_feedback.inserted[3, 3, minecraft:bread], 6]]  {gray}"),
                    game.run("/request item minecraft:bread 3"));
            assertEquals(114, points(game));
            // The same words typed as chat without a slash are taken too: the player gets one
            // feedback line and no chat echo.
            List<String> chat = game.run("request item minecraft:bread 2");
            assertEquals(1, chat.size());
            assertTrue(chat.get(0).startsWith(MESSAGE + "item, spore_ai.action_feedback.stage.completed"), chat::toString);
            // Five bread in hand: the three from the command plus the two from chat.
            assertEquals(List.of("in hand minecraft:bread x5"), game.run("!inventory"));
            // Words that are not a request go out as ordinary chat.
            assertEquals(List.of("<Dev> hello hive"), game.run("hello hive"));

            // The buff id is the first completion offered for the typed prefix, so the test
            // follows whichever effect the suggestions list first.
            String buff = game.run("!suggest /request buff minecraft:sp").get(0);
            assertTrue(game.run("/request buff " + buff + " 2").get(0).contains("stage.completed"));
            assertTrue(game.run("!inventory").contains("effect " + buff + " level 2 for 1200 ticks"));

            assertTrue(game.run("/request unit spore:inf_human 2").get(0).contains("inserted[2, 2, spore:inf_human], 10]"));
            assertEquals(List.of("commands.kill.success.multiple[2]"), game.run("/kill @e[type=spore:inf_human]"));
            // After the kill no requested unit is alive, so recall fails and the points stay as
            // they were.
            int alive = points(game);
            assertTrue(game.run("/request recall").get(0).contains("stage.failed"));
            assertEquals(alive, points(game));
            // Two fresh units give recall something to call back; across that request and the
            // recall Mycel ends 35 points lower.
            game.run("/request unit spore:inf_human 2");
            assertTrue(game.run("/request recall").get(0).contains("stage.completed"));
            assertEquals(alive - 35, points(game));

            // An unknown item or a count over 64 gets the item help, not a feedback line.
            assertEquals(List.of("spore_ai.offline_item.help"), game.run("/request item minecraft:not_an_item"));
            assertEquals(List.of("spore_ai.offline_item.help"), game.run("request item minecraft:bread 65"));
            int before = points(game);
            // A delivery the mind cannot pay for fails with the nutrient figures and costs
            // nothing.
            assertEquals(List.of(MESSAGE + "item, spore_ai.action_feedback.stage"
                    + ".failed, spore_ai.action_feedback.nutrients[128, 45, 15]]  {red}"),
                    game.run("/request item minecraft:diamond 64"));
            assertEquals(before, points(game));

            // Opens the AI screen with the key, goes to tokens and then diagnostics; each tick
            // lets the screen take the click before it is rendered.
            game.run("!key");
            game.run("!click spore_ai.tokens.title");
            game.run("!click spore_ai.diagnostics.title");
            game.run("!tick 1");
            List<String> screen = game.render();
            assertTrue(AIModeScreenTest.shown(screen, "spore_ai.diagnostics.page[8]"), screen::toString);
            // The failed diamond request is listed with its nutrients reason.
            assertTrue(screen.stream().anyMatch(l -> l.startsWith("spore_ai.action_feedback.kind.item, "
                    + "spore_ai.action_feedback.stage.failed]")));
            assertTrue(AIModeScreenTest.shown(screen, "spore_ai.diagnostics.reason[nutrients]"));
            game.run("!tick 10");
            // With the all-kinds filter the screen shows page 3 and money 4, 4, 0, and no buff
            // rows.
            game.run("!click spore_ai.diagnostics.all_kinds");
            game.run("!tick 1");
            screen = game.render();
            assertTrue(AIModeScreenTest.shown(screen, "spore_ai.diagnostics.page[3]"), screen::toString);
            assertTrue(AIModeScreenTest.shown(screen, "spore_ai.diagnostics.money[4, 4, 0]"));
            assertFalse(screen.stream().anyMatch(l -> l.contains("kind.buff")));
        }
    }

    @Test
    void withoutAMindOrInAIModeTheRequestWordsAreNotTaken() throws Exception {
        // A world with no hive data has no mind: the request fails with no_mind and nothing is
        // given.
        try (Game game = Game.start(dir.resolve("empty"))) {
            assertEquals(List.of("spore_ai.action_feedback.message[spore_ai.action_feedback.no_mind, —, "
                    + "spore_ai.action_feedback.kind.item, spore_ai.action_feedback.stage.failed, "
                    + "spore_ai.action_feedback.no_mind]  {red}"), game.run("/request item minecraft:bread"));
            assertEquals(List.of("(empty)"), game.run("!inventory"));
        }
        // Enabling AI in the config before the second start puts the game in AI mode, where the
        // request words reach chat unchanged.
        Files.writeString(dir.resolve("config/spore_ai-common.toml"), "[AI]\nenableAI = true\n");
        try (Game game = Game.start(world())) {
            assertEquals(List.of("<Dev> request item minecraft:bread 2"), game.run("request item minecraft:bread 2"));
        }
    }
}
