/*
 * Checks in running games that the mod's mixins change Spore's behaviour inside a challenge and
 * leave it alone outside. Inside, challenge units keep their challenger as the only target, their
 * mycelium effect is refused, and mobs they kill are not turned. The file also checks the mixin
 * plugin's choices, the queued client setup of Spore's item properties, and a mind's proto
 * cultivating a womb. The proto cultivates under offline rules or after the chat-completions
 * server answers. Games are built by game and protoGame and driven by ticks, and await sleeps
 * between ticks so replies can arrive.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Harbinger.Spore.Client.ClientModEvents;
import com.Harbinger.Spore.Spore;
import com.Harbinger.Spore.sEvents.SItemProperties;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.mixin.SporeAiMixinPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import provider.ChatCompletionsServer;
import standin.Game;

class MixinGameTest {
    /**
     * The %d is filled with the damage amount: 1 in myceliumOnVillager and 100 in
     * infectedAfterTheKill.
     */
    private static final String HURT = "/damage @e[type=minecraft:villager] %d minecraft:mob_attack by @e[type=spore:inf_human]";

    @TempDir
    Path dir;

    /** The game on a world with Dev's mind, in a challenge whose first wave has come when challenge is true. */
    private Game game(boolean challenge) throws Exception {
        // Each kind of game gets its own folder, so a test can start both kinds in turn under one
        // temporary directory.
        Path world = TestWorlds.withMind(dir.resolve(challenge ? "challenge" : "world"));
        Game game = Game.start(world);
        if (challenge) {
            game.run(ChallengeGameTest.preview(game));
            game.run("!tick 100");
        } else {
            // Outside a challenge, a single infected human is summoned beside the spot where the
            // villager will stand.
            game.run("/summon spore:inf_human 4 64 0");
        }
        game.run("/summon minecraft:villager 3 64 0");
        return game;
    }

    /**
     * Entities are matched by their registry id as text, such as spore:inf_human.
     */
    private static Stream<Entity> entities(Game game, String type) {
        return StreamSupport.stream(game.server.m_129783_().m_8583_().spliterator(), false)
                .filter(e -> BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals(type));
    }

    private static boolean myceliumOnVillager(Game game) {
        // After one point of damage from the infected, the villager's effects are searched for
        // MYCELIUM.
        game.run(HURT.formatted(1));
        return ((Mob) entities(game, "minecraft:villager").findFirst().orElseThrow()).m_21220_().stream()
                .anyMatch(effect -> effect.m_19544_() == Spore.MYCELIUM);
    }

    /** Kills the villager by the infected's hand and counts the infected humans alive after. */
    private static long infectedAfterTheKill(Game game) {
        game.run(HURT.formatted(100));
        return entities(game, "spore:inf_human").filter(Entity::m_6084_).count();
    }

    @Test
    void thePluginHoldsBackAGroupWhoseModIsAbsentAndMixinsForMissingSporeClasses() {
        SporeAiMixinPlugin plugin = new SporeAiMixinPlugin();
        plugin.onLoad("com.sx.sporeaimod.mixin");
        // Mixins tied to other mods are held back here. Spore's death mixin applies only when its
        // target class exists, and the challenge target mixin applies to Mob.
        assertFalse(plugin.shouldApplyMixin("net.minecraft.world.entity.Mob", "com.sx.sporeaimod.mixin.RangedCombatGoalTaczMixin"));
        assertFalse(plugin.shouldApplyMixin("net.minecraft.world.entity.Mob", "com.sx.sporeaimod.mixin.CreateSeatMindGirlOffsetMixin"));
        assertTrue(plugin.shouldApplyMixin("com.Harbinger.Spore.sEvents.Infection", "com.sx.sporeaimod.mixin.SporeChallengeDeathMixin"));
        assertFalse(plugin.shouldApplyMixin("com.Harbinger.Spore.Sentities.Missing", "com.sx.sporeaimod.mixin.SporeChallengeDeathMixin"));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.world.entity.Mob", "com.sx.sporeaimod.mixin.ChallengeTargetMixin"));
    }

    @Test
    void aChallengeUnitTargetsItsChallengerAlone() throws Exception {
        try (Game game = game(true)) {
            Mob unit = (Mob) entities(game, "spore:inf_human").findFirst().orElseThrow();
            // The wave's unit starts on the player, is left with no target when given the
            // villager, and accepts the player again.
            assertSame(game.player, unit.m_5448_());
            unit.m_6710_((Mob) entities(game, "minecraft:villager").findFirst().orElseThrow());
            assertNull(unit.m_5448_());
            unit.m_6710_(game.player);
            assertSame(game.player, unit.m_5448_());
        }
    }

    @Test
    void theMyceliumEffectOfAChallengeUnitIsRefused() throws Exception {
        try (Game game = game(true)) {
            assertFalse(myceliumOnVillager(game));
        }
        try (Game game = game(false)) {
            assertTrue(myceliumOnVillager(game));
        }
    }

    @Test
    void sporesDeathHandlerTurnsNoMobKilledInsideAChallenge() throws Exception {
        try (Game game = game(true)) {
            // Inside the challenge the villager's death turns no one, so only the challenge's own
            // units are counted.
            assertEquals(4, infectedAfterTheKill(game));
        }
        try (Game game = game(false)) {
            // Outside a challenge, the summoned infected and the turned villager make two.
            assertEquals(2, infectedAfterTheKill(game));
        }
    }

    @Test
    void sporesItemPropertiesAreSetUpOnceAtClientSetupThroughTheQueuedRedirect() throws Exception {
        try (Game game = Game.start(dir.resolve("world"))) {
            // Starting the game ran the setup once; clientSetup only queues a runnable, and
            // running that runnable sets up a second time.
            assertEquals(1, SItemProperties.setUps);
            List<Runnable> queued = new ArrayList<>();
            ClientModEvents.clientSetup(new FMLClientSetupEvent(queued::add));
            assertEquals(List.of(1, 1), List.of(SItemProperties.setUps, queued.size()));
            queued.get(0).run();
            assertEquals(2, SItemProperties.setUps);
        }
    }

    /** The world where Mycel lives in its proto, with the common config given, and a proto of Mycel signalling. */
    private Game protoGame(String name, String config) throws Exception {
        // Only the hive data and entities files are copied from the template world, and the config
        // written beside it is empty for the offline case.
        Path world = TestWorlds.copy("one-mind-proto", dir.resolve(name + "/world"), "data/spore_ai_hive.dat", "entities.dat");
        Files.createDirectories(dir.resolve(name + "/config"));
        Files.writeString(dir.resolve(name + "/config/spore_ai-common.toml"), config);
        Game game = Game.start(world);
        // The proto carries the mind's id in its persistent data and an active signal four blocks
        // further along z.
        game.run("/summon spore:proto 0 64 4 {ForgeData:{\"spore_ai.mind\":[I;-1272372100,-155824766,-2022038500,"
                + "-1225498315]},Signal:{Active:1b,X:0,Y:64,Z:8}}");
        return game;
    }

    private static long wombs(Game game) {
        return entities(game, "spore:womb").count();
    }

    /** Ticks a second at a time, giving the provider's reply time to come, until done or 5 seconds pass. */
    private static void await(Game game, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            game.run("!tick 20");
        }
    }

    @Test
    void aMindsProtoCultivatesByTheOfflineRulesOrOnceTheProviderApproves() throws Exception {
        try (Game game = protoGame("offline", "")) {
            // With no AI config, the proto cultivates by its own rules within 20 ticks.
            game.run("!tick 20");
            assertEquals(1, wombs(game));
        }
        try (ChatCompletionsServer provider = ChatCompletionsServer.start(0, "sk-local")) {
            String ai = "[AI]\nenableAI = true\n[DeepSeek]\nbaseUrl = \"http://127.0.0.1:" + provider.port()
                    + "\"\napiKey = \"sk-local\"\nmodel = \"stand-in\"\n";
            try (Game game = protoGame("refused", ai)) {
                // The test waits until one request has been spent and then ticks on; no womb comes
                // of that answer, and the token screen lists one cultivation request.
                await(game, () -> !TokenUsageLedger.SERVER.snapshot().isEmpty());
                game.run("!tick 40");
                assertEquals(0, wombs(game));
                game.run("!key");
                game.run("!click spore_ai.tokens.title");
                game.run("!tick 5");
                assertTrue(game.render().stream().anyMatch(line -> line.startsWith(
                        "spore_ai.tokens.route[spore_ai.tokens.purpose.CULTIVATION, 1, ")), game.render()::toString);
            }
            // With the War and Economy_Costs values set to 100, no womb exists after 20 ticks; one
            // comes only once the reply has arrived, and exactly one.
            try (Game game = protoGame("approved", ai + "[War]\ncalamityWombMinimumNutrients = 100\n"
                    + "[Economy_Costs]\ncostCalamityBase = 100\n")) {
                game.run("!tick 20");
                assertEquals(0, wombs(game));
                await(game, () -> wombs(game) > 0);
                assertEquals(1, wombs(game));
            }
        }
    }
}
