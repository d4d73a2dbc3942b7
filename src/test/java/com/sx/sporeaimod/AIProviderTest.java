/*
 * Runs the per-mind AI profile end to end in a game beside a local ChatCompletionsServer. A mind
 * picks a provider profile from spore_ai-ai-profiles.json by a revisioned payload. Its connection
 * test reports success, a refused key and an unreachable server, and counts tokens for the one
 * request that succeeded. The choice survives a restart while stale revisions are refused, and a
 * captured route stops being current once the choice or the profile file changes.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.AIModeScreenTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import provider.ChatCompletionsServer;
import standin.Game;

class AIProviderTest {
    private static final String MIND = TestWorlds.MYCEL.toString();
    /** The monitor's AI profile button, as its label reads (the profile screen's title). */
    private static final String PROFILE = "spore_ai.text.46d98ce7d08d";

    @TempDir
    Path dir;

    /** The world with Dev's mind Mycel, AI mode on, and provider profiles pointing at the stand-in. */
    private Path world(int port) throws Exception {
        Path world = TestWorlds.withMind(dir.resolve("world"));
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/spore_ai-common.toml"), "[AI]\nenableAI = true\n");
        // Both provider profiles point at the same port and differ only in key, so the server's
        // accepted key tells them apart; the request profile short caps replies at 8 tokens, and
        // the TOML holds no key.
        String profile = "{\"displayName\": \"%s\", \"baseUrl\": \"http://127.0.0.1:" + port
                + "\", \"model\": \"stand-in\", \"apiKey\": \"%s\"}";
        Files.writeString(dir.resolve("config/spore_ai-ai-profiles.json"), "{\"providers\": {\"local\": "
                + profile.formatted("Local", "sk-good") + ", \"wrong\": " + profile.formatted("Wrong", "sk-bad")
                + "}, \"requests\": {\"short\": {\"displayName\": \"Short\", \"maxOutputTokens\": 8}}}");
        return world;
    }

    /**
     * An empty request id keeps each purpose's own request shape; the revision must be the mind's
     * current one, which starts at 0 and rises by one with each accepted choice.
     */
    private static MindAIProfilePayloads.MindAIProfileResultPayload choose(Game game, String provider, long revision) {
        PacketDistributor.sendToServer(new MindAIProfilePayloads.SetMindAIProfilePayload(MIND, provider, "", revision));
        game.run("!tick 1");
        return SporeaiClient.ClientData.mindAIProfileResult(MIND);
    }

    /** Opens the mind's AI profile from the monitor, as the player does. */
    private static void openProfile(Game game) {
        while (game.minecraft.f_91080_ != null) game.run("!close");
        // With every screen closed above, the key opens the monitor from the game view.
        game.run("!key");
        game.run("!click " + PROFILE);
        game.run("!tick 1");
    }

    /**
     * Opens the connection test from the mind's AI profile, confirms it after the ticks (the preview
     * lasts 1200) and waits for the end.
     */
    private static List<String> connectionTest(Game game, int ticks) throws InterruptedException {
        openProfile(game);
        game.run("!click spore_ai.connection.entry");
        game.run("!tick " + ticks);
        assertTrue(shown(game.render(), "spore_ai.connection.status.READY"));
        game.run("!click spore_ai.connection.confirm");
        // The reply needs wall time as well as ticks, so each of at most 200 rounds sleeps 20 ms
        // and runs 2 ticks until the refresh button shows.
        for (int i = 0; i < 200 && !shown(game.render(), "[spore_ai.connection.refresh]"); i++) {
            Thread.sleep(20);
            game.run("!tick 2");
        }
        List<String> screen = game.render();
        // The screen is captured first; the 100 ticks after it put time between this test and the
        // next, since admission keeps a cooldown.
        game.run("!tick 100");
        return screen;
    }

    @Test
    void theConnectionTestReachesTheProviderAndItsTokensAreCounted() throws Exception {
        // Port 0 lets the server take a free port, and only the key sk-good is accepted.
        try (ChatCompletionsServer provider = ChatCompletionsServer.start(0, "sk-good");
             Game game = Game.start(world(provider.port()))) {
            assertTrue(choose(game, "local", 0).success());
            List<String> screen = connectionTest(game, 11);
            assertTrue(shown(screen, "spore_ai.connection.result.SUCCESS"), screen::toString);
            assertTrue(shown(screen, "spore_ai.connection.http[200]"));

            openProfile(game);
            game.run("!click spore_ai.tokens.title");
            game.run("!tick 1");
            screen = game.render();
            assertTrue(shown(screen, "[Mycel #b429247c]"), screen::toString);
            // The entry below has input 1 and output 1, so the 1 and 2 here match one request and
            // a total of 1 + 1 = 2 tokens.
            assertTrue(shown(screen, "spore_ai.tokens.route[spore_ai.tokens.purpose.CONNECTION_TEST, 1, 2]"));
            TokenUsageLedger.Entry entry = TokenUsagePayloads.clientSnapshot().entries().get(0);
            assertEquals(AIRequestRoute.INDEPENDENT, entry.route());
            assertEquals(List.of(1L, 1L, 0L, 1L), List.of(entry.input(), entry.output(), entry.hit(), entry.miss()));
            game.run("!click spore_ai.tokens.web");
            String page = Files.readString(dir.resolve("spore_ai-token-usage.html"));
            assertTrue(page.contains("<td>Mycel</td><td>CONNECTION_TEST</td><td>INDEPENDENT</td>"), page);

            // Revision 1, because choosing local moved it from 0.
            assertTrue(choose(game, "wrong", 1).success());
            screen = connectionTest(game, 11);
            assertTrue(shown(screen, "spore_ai.connection.result.AUTH_FAILED"), screen::toString);
            assertTrue(shown(screen, "spore_ai.connection.http[401]"));

            // With the server closed nothing answers, so the result is a network error and no HTTP
            // status line is shown.
            provider.close();
            screen = connectionTest(game, 11);
            assertTrue(shown(screen, "spore_ai.connection.result.NETWORK_ERROR"), screen::toString);
            assertFalse(screen.stream().anyMatch(line -> line.startsWith("spore_ai.connection.http")));
            // Confirmed at the end of the preview's time, the test still reports its result.
            screen = connectionTest(game, 1195);
            assertTrue(shown(screen, "spore_ai.connection.result.NETWORK_ERROR"), screen::toString);
            // Only the successful request left a ledger entry; the refused test and the
            // unreachable ones added none.
            assertEquals(1, TokenUsageLedger.SERVER.snapshot().size());
        }
    }

    @Test
    void theMindsProfileIsSavedWithTheWorldAndAStaleRevisionIsRefused() throws Exception {
        Path world = world(1);
        try (Game game = Game.start(world)) {
            PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(MIND));
            game.run("!tick 1");
            var snapshot = SporeaiClient.ClientData.mindAIProfile(MIND);
            assertEquals(List.of("local", "wrong"), snapshot.providerOptions().stream()
                    .map(MindAIProfilePayloads.ProviderOption::profileId).toList());
            // With no profile chosen the mind falls back to the global provider, whose TOML has no
            // key.
            assertEquals("MISSING_KEY", snapshot.readiness().configuration());

            assertTrue(choose(game, "local", 0).success());
            // An id absent from the file is refused with PROFILE_NOT_FOUND, and the revision stays
            // at 1.
            assertEquals("PROFILE_NOT_FOUND", choose(game, "missing", 1).reasonCode());

            // The screen shows revision 1; another change saved meanwhile makes its save stale.
            openProfile(game);
            // This server-side change at revision 1 moves the mind to wrong and the revision to 2,
            // so the screen's later save, still at 1, is refused.
            HiveWorldData.get(game.server.m_129783_()).trySetMindAIRoutingSelection(TestWorlds.MYCEL,
                    new MindAIRoutingSelection("wrong", ""), 1);
            game.run("!click spore_ai.text.226ca9448f9b[Local · stand-in]");
            game.run("!click spore_ai.text.7d3a3c2b00ff");
            game.run("!tick 1");
            assertTrue(shown(game.render(), "spore_ai.text.ba4ef6a17bf1"));
            // A tick after the refusal, the screen shows the server's current choice, Wrong.
            game.run("!tick 1");
            List<String> screen = game.render();
            assertTrue(shown(screen, "spore_ai.text.8a193d2f76b5"), screen::toString);
            assertTrue(shown(screen, "[spore_ai.text.226ca9448f9b[Wrong · stand-in]]"));
            // At revision 2 this choice succeeds and raises the revision to 3, which the restart
            // below reads back.
            choose(game, "local", 2);
        }
        try (Game game = Game.start(world)) {
            PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(MIND));
            game.run("!tick 1");
            var snapshot = SporeaiClient.ClientData.mindAIProfile(MIND);
            assertEquals("local", snapshot.providerProfileId());
            assertEquals(3, snapshot.revision());
            assertEquals(new MindAIReadinessView(true, true, "CONFIGURED"), snapshot.readiness());
        }
    }

    @Test
    void aRouteIsCurrentWhileTheMindWouldStillResolveToIt() throws Exception {
        try (Game game = Game.start(world(1))) {
            UUID mind = TestWorlds.MYCEL;
            HiveWorldData hive = HiveWorldData.get(game.server.m_129783_());
            // With no profile chosen and no key in the TOML, no connection route is captured.
            assertNull(AIClient.captureConnectionRoute(mind));
            assertTrue(hive.trySetMindAIRoutingSelection(mind, new MindAIRoutingSelection("local", "short"), 0));
            AIClient.ConnectionRoute route = AIClient.captureConnectionRoute(mind);
            // The 8 comes from the request profile short.
            assertEquals(8, route.maxOutputTokens());
            assertTrue(AIClient.connectionRouteCurrent(route));

            // The same choice saved again is a new revision, so the route is no longer current.
            assertTrue(hive.trySetMindAIRoutingSelection(mind, new MindAIRoutingSelection("local", "short"), 1));
            assertFalse(AIClient.connectionRouteCurrent(route));
            route = AIClient.captureConnectionRoute(mind);
            Path profiles = dir.resolve("config/spore_ai-ai-profiles.json");
            Files.writeString(profiles, Files.readString(profiles).replace("sk-good", "sk-new"));
            // The file time is set 5 seconds ahead so the config sees a new modification time and
            // reads the file again, even within the file system's time resolution.
            Files.setLastModifiedTime(profiles, FileTime.fromMillis(System.currentTimeMillis() + 5_000));
            // The route was captured before the key changed in the file, so it is no longer
            // current.
            assertFalse(AIClient.connectionRouteCurrent(route));
            assertFalse(AIClient.cultivationRouteCurrent(null));
        }
    }
}
