/*
 * Writes hive and multi-mind world data by hand and starts a game on it. Test players are logged
 * in, and the code checks ChallengeSourceAuthority.check and
 * MindActionAuthority.canExecuteWorldActions against them. Each case binds a named player to a
 * same-named mind and then breaks one link through a tag or flag. It expects the matching refusal,
 * with a fully bound pair as the allowed control.
 */
package com.sx.sporeaimod;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MindAuthorityTest {
    @TempDir
    Path dir;

    /**
     * The saved tags are filled by bind and the tests, and start writes them. Any change made
     * after start does not reach the game.
     */
    private final CompoundTag minds = new CompoundTag(), players = new CompoundTag(), archived = new CompoundTag(),
            disconnected = new CompoundTag();

    private static UUID id(String name) {
        // A name-based UUID gives the same id for the same name in the saved data and in the
        // checks. Players use the prefix "player ", so a player's id never equals its mind's id.
        return UUID.nameUUIDFromBytes(name.getBytes(UTF_8));
    }

    /** Binds the player of that name to the mind of that name, which favours it and is in human form. */
    private CompoundTag bind(String name) {
        var mind = new CompoundTag();
        mind.m_128405_("MetaState", 4);
        mind.m_128362_("Favored", id("player " + name));
        minds.m_128365_(id(name).toString(), mind);
        var player = new CompoundTag();
        player.m_128362_("ActiveMind", id(name));
        players.m_128365_(id("player " + name).toString(), player);
        return mind;
    }

    /** Writes the world's data as the mod saves it, then starts the game on it. */
    private Game start() throws Exception {
        // The four tags are nested under the keys the loaders read and saved under spore_ai_hive
        // and spore_ai_multi_mind before the server starts.
        var hive = new CompoundTag();
        hive.m_128365_("Minds", minds);
        hive.m_128365_("Players", players);
        var multi = new CompoundTag();
        multi.m_128365_("Archived", archived);
        multi.m_128365_("Disconnected", disconnected);
        var storage = new DimensionDataStorage(dir.resolve("world/data"));
        storage.m_164861_(HiveWorldData::load, () -> HiveWorldData.load(hive), "spore_ai_hive").m_77762_();
        storage.m_164861_(MultiMindWorldData::load, () -> MultiMindWorldData.load(multi), "spore_ai_multi_mind").m_77762_();
        storage.m_78151_();
        return Game.start(dir.resolve("world"));
    }

    /** The player of that name, logged in on first use. */
    private static ServerPlayer join(Game game, String name) {
        // An already logged-in player is returned as is. For example, the two join(game, "proto")
        // calls below see one player.
        if (game.server.m_6846_().m_11259_(id("player " + name)) != null)
            return game.server.m_6846_().m_11259_(id("player " + name));
        // The network callback does nothing; the player is only added to the server's list.
        var player = new ServerPlayer(game.server, game.server.m_129783_(), new GameProfile(id("player " + name), name), m -> {});
        game.server.m_6846_().m_11314_().add(player);
        return player;
    }

    private static ChallengeSourceAuthority.Status check(Game game, String player, String mind) {
        return ChallengeSourceAuthority.check(join(game, player), id(mind));
    }

    @Test
    void challengeSourceRefusesEachFailingLink() throws Exception {
        bind("spectator");
        bind("away");
        // Marking away's player as disconnected gives NO_SOURCE when that player checks its own
        // mind.
        disconnected.m_128379_(id("player away").toString(), true);
        bind("ok");
        bind("gone");
        // gone's active mind is an id that has no entry among the minds, so the source cannot be
        // found.
        players.m_128469_(id("player gone").toString()).m_128362_("ActiveMind", id("nowhere"));
        // stranger's mind favours ok's player instead of its own, so its own player is FORBIDDEN.
        bind("stranger").m_128362_("Favored", id("player ok"));
        bind("missing").m_128379_("BodyMissing", true);
        bind("dormant").m_128379_("Dormant", true);
        try (Game game = start()) {
            ServerPlayer spectator = join(game, "spectator");
            spectator.spectator = true;
            assertEquals(ChallengeSourceAuthority.Status.PLAYER_UNAVAILABLE, ChallengeSourceAuthority.check(spectator, id("spectator")));
            assertEquals(ChallengeSourceAuthority.Status.NO_SOURCE, check(game, "away", "away"));
            // A bound player asking about another player's mind gets WRONG_SOURCE, and this check
            // comes before the disconnected state of that mind.
            assertEquals(ChallengeSourceAuthority.Status.WRONG_SOURCE, check(game, "ok", "away"));
            assertEquals(ChallengeSourceAuthority.Status.SOURCE_UNAVAILABLE, check(game, "gone", "nowhere"));
            assertEquals(ChallengeSourceAuthority.Status.FORBIDDEN, check(game, "stranger", "stranger"));
            // BodyMissing and Dormant both give SOURCE_UNAVAILABLE, the same status as an unknown
            // mind.
            assertEquals(ChallengeSourceAuthority.Status.SOURCE_UNAVAILABLE, check(game, "missing", "missing"));
            assertEquals(ChallengeSourceAuthority.Status.SOURCE_UNAVAILABLE, check(game, "dormant", "dormant"));
            assertEquals(ChallengeSourceAuthority.Status.ALLOWED, check(game, "ok", "ok"));
        }
    }

    @Test
    void worldActionsNeedAnActiveLivingAwakeMindWithABody() throws Exception {
        bind("recovering").m_128379_("NativeRecovery", true);
        bind("archived");
        archived.m_128379_(id("archived").toString(), true);
        bind("dead").m_128379_("PermanentlyDead", true);
        bind("asleep").m_128356_("HibernationUntil", 1);
        // MetaState 0 alone counts as having no body. The proto case below adds TrackedProto to
        // the same state and is allowed.
        bind("bodiless").m_128405_("MetaState", 0);
        CompoundTag proto = bind("proto");
        proto.m_128405_("MetaState", 0);
        proto.m_128379_("TrackedProto", true);
        try (Game game = start()) {
            for (String refused : new String[] {"recovering", "archived", "dead", "asleep", "bodiless"})
                assertFalse(MindActionAuthority.canExecuteWorldActions(join(game, refused), id(refused)), refused);
            // The proto player is refused for the bodiless mind because that mind is not its
            // active one.
            assertFalse(MindActionAuthority.canExecuteWorldActions(join(game, "proto"), id("bodiless")));
            assertTrue(MindActionAuthority.canExecuteWorldActions(join(game, "proto"), id("proto")));
            // The asleep mind's HibernationUntil of 1 refuses it at start. After one tick the same
            // check passes.
            game.run("!tick 1");
            assertTrue(MindActionAuthority.canExecuteWorldActions(join(game, "asleep"), id("asleep")));
        }
    }
}
