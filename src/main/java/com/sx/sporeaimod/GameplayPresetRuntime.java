/*
 * Keeps one server-side session per running server. The session loads the world's gameplay preset
 * file, publishes its settings and lets only live operators or the owner change presets. Server
 * start and stop events create and drop the session, and logout removes per-login state. Every
 * public entry point checks canManage first. refreshed then rebuilds the session whenever
 * GameplayPresetConfig.defaults() has changed, so prepare and apply always work through a
 * transaction built from the current defaults. Prepared transactions are bound to the player's
 * UUID and a random per-login id, and replacing or clearing the session invalidates all of them.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class GameplayPresetRuntime {
    /**
     * Pairs the exact ServerPlayer object with a random id. A reconnect yields a new object and so
     * a new id, which makes the authorizer refuse tokens prepared under the old login.
     */
    private record Login(ServerPlayer player, UUID id) {}

    /**
     * Per-server state. retire discards all of it together, so none of it outlives the server or a
     * reload.
     */
    private static final class Session {
        final MinecraftServer server;
        /**
         * Defaults captured at construction; refreshed compares them with fresh defaults to decide
         * whether this session is stale.
         */
        final GameplayPresetRules.Settings base;
        final GameplayPresetTransaction transaction;
        final Map<UUID, Login> logins = new HashMap<>();
        final MindActionDiagnosticRequestBudget requests =
                new MindActionDiagnosticRequestBudget(128);
        /**
         * True only when the initial read succeeded; while false, prepare, apply, availability and
         * reload report STORE_FAILED.
         */
        boolean available;
        /**
         * Settings to republish when this session is replaced; it is updated after every
         * successful commit.
         */
        GameplayPresetRules.Settings lastGood;

        Session(MinecraftServer server) {
            this.server = server;
            base = GameplayPresetConfig.defaults();
            Path path = server.m_129843_(LevelResource.f_78182_)
                    .resolve("spore_ai-gameplay");
            GameplayPresetFileStore disk = new GameplayPresetFileStore(path, base);
            try {
                // A missing settings.json still reads without error, but the stored value is
                // published only when that file exists; otherwise null is published.
                GameplayPresetTransaction.Versioned stored = disk.read();
                GameplayPresetConfig.publish(Files.exists(path.resolve("settings.json"))
                        ? stored.settings() : null);
                available = true;
            } catch (IOException error) {
                LogUtils.getLogger().warn("SporeAI gameplay preset unavailable; keeping "
                        + "current effective settings and disabling preset writes. Repair "
                        + "the world preset file, then run /sporeai preset reload", error);
            }
            // Taken after the publish above, so it holds either the stored settings or the
            // settings a failed read left in place.
            lastGood = GameplayPresetConfig.snapshot();
            transaction = new GameplayPresetTransaction(
                    new GameplayPresetTransaction.Store() {
                        @Override
                        public GameplayPresetTransaction.Versioned read()
                                throws IOException {
                            return disk.read();
                        }
                        @Override
                        public void backup(GameplayPresetTransaction.Versioned original)
                                throws IOException {
                            disk.backup(original);
                        }
                        @Override
                        public boolean commit(GameplayPresetTransaction.Versioned expected,
                                GameplayPresetRules.Settings target) throws IOException {
                            // Publishing and lastGood follow only a successful disk commit, so a
                            // rejected or failed write leaves the effective settings unchanged.
                            if (!disk.commit(expected, target)) return false;
                            GameplayPresetConfig.publish(target);
                            lastGood = target;
                            return true;
                        }
                    }, (actor, login) -> {
                        Login entry = logins.get(actor);
                        return GameplayPresetRuntime.current == this && available
                                && entry != null && entry.id().equals(login)
                                && live(entry.player()) && admin(entry.player());
                    });
        }

        Login login(ServerPlayer player) {
            Login found = logins.get(player.m_20148_());
            // Reuses the entry only for the same player object; a new ServerPlayer under the same
            // UUID replaces it with a fresh random id.
            if (found == null || found.player() != player) {
                found = new Login(player, UUID.randomUUID());
                logins.put(player.m_20148_(), found);
            }
            return found;
        }
    }

    /**
     * Null between servers; public methods use it only after canManage, whose live check requires
     * it to be non-null.
     */
    private static Session current;

    private GameplayPresetRuntime() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // A repeated start event for the same server keeps the existing session; a different
        // server discards the old one first.
        if (current == null || current.server != event.getServer()) {
            clear();
            current = new Session(event.getServer());
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Stop events for any other server are ignored.
        if (current != null && current.server == event.getServer()) clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || current == null || player.f_8924_ != current.server) return;
        Login found = current.logins.get(player.m_20148_());
        // Removes the login only if it belongs to this exact object, so a newer login under the
        // same UUID survives the older object's logout.
        if (found != null && found.player() == player) current.logins.remove(player.m_20148_());
        ServerPlayer online = current.server.m_6846_().m_11259_(player.m_20148_());
        // The request budget is keyed by UUID, so it is kept while a different player object with
        // that UUID is still online.
        if (online == null || online == player) current.requests.remove(player.m_20148_());
    }

    private static void retire() {
        if (current == null) return;
        // Invalidating first makes every outstanding prepared token unusable before the logins it
        // was bound to are dropped.
        current.transaction.invalidateAll();
        current.logins.clear();
        current.requests.clear();
    }

    private static void clear() {
        retire();
        current = null;
        GameplayPresetConfig.publish(null);
    }

    /**
     * Requires a non-null current; callers reach it only after canManage.
     */
    private static Session replaceSession() {
        Session previous = current;
        retire();
        // Republishing lastGood before construction means that a failed read in the new session
        // keeps the last loaded or committed settings.
        GameplayPresetConfig.publish(previous.lastGood);
        current = new Session(previous.server);
        return current;
    }

    public static GameplayPresetTransaction.Status reload(ServerPlayer player) {
        if (!canManage(player)) return GameplayPresetTransaction.Status.FORBIDDEN;
        // Always rebuilds the session, which drops every outstanding preview token, and reports
        // whether the file could be read.
        return replaceSession().available
                ? GameplayPresetTransaction.Status.READY
                : GameplayPresetTransaction.Status.STORE_FAILED;
    }

    private static boolean live(ServerPlayer p) {
        // The player must belong to the current server and that server must pass m_18695_. The
        // player list must also still map the UUID to this same object, which rules out stale
        // objects from an earlier login.
        return p != null && current != null && p.f_8924_ == current.server
                && p.f_8924_.m_18695_()
                && p.f_8924_.m_6846_().m_11259_(p.m_20148_()) == p;
    }

    private static boolean admin(ServerPlayer p) {
        GameProfile owner = p.f_8924_.m_236731_();
        // Either the player passes m_20310_(2) or their UUID matches the server's owner profile; a
        // null owner falls through to false.
        return p.m_20310_(2)
                || (owner != null && owner.getId().equals(p.m_20148_()));
    }

    public static boolean canManage(ServerPlayer player) {
        return live(player) && admin(player);
    }

    public static GameplayPresetTransaction.Status acquireNetworkRequest(ServerPlayer player) {
        if (!canManage(player)) return GameplayPresetTransaction.Status.FORBIDDEN;
        // The budget is charged per player UUID at the server's current m_46467_ value, and a
        // refused acquire maps to BUSY.
        return current.requests.tryAcquire(player.m_20148_(),
                        current.server.m_129783_().m_46467_())
                ? GameplayPresetTransaction.Status.READY
                : GameplayPresetTransaction.Status.BUSY;
    }

    /**
     * Unlike canManage, this checks only the role and not whether the player is live in the
     * current session.
     */
    public static boolean hasManagementRole(ServerPlayer player) {
        return player != null && admin(player);
    }

    public static GameplayPresetTransaction.Status availability(ServerPlayer player) {
        if (!canManage(player)) return GameplayPresetTransaction.Status.FORBIDDEN;
        // Goes through refreshed, so even an availability query can rebuild the session when the
        // defaults have changed.
        return refreshed().available
                ? GameplayPresetTransaction.Status.READY
                : GameplayPresetTransaction.Status.STORE_FAILED;
    }

    private static Session refreshed() {
        // Rebuilds only when the defaults differ from those captured at construction. For example,
        // a changed default config replaces the session and invalidates any preview prepared
        // before the change.
        return current.base.equals(GameplayPresetConfig.defaults())
                ? current : replaceSession();
    }

    public static GameplayPresetTransaction.Prepared prepare(
            ServerPlayer player, GameplayPresetRules.Preset preset,
            GameplayPresetRules.Settings custom) {
        if (!canManage(player))
            return new GameplayPresetTransaction.Prepared(
                    GameplayPresetTransaction.Status.FORBIDDEN, null);
        Session session = refreshed();
        if (!session.available)
            return new GameplayPresetTransaction.Prepared(
                    GameplayPresetTransaction.Status.STORE_FAILED, null);
        // The login id ties the prepared transaction to this login, so apply must come from the
        // same login or the authorizer refuses it.
        return session.transaction.prepare(player.m_20148_(),
                session.login(player).id(), preset, custom,
                session.server.m_129783_().m_46467_());
    }

    public static GameplayPresetTransaction.Status apply(ServerPlayer player, UUID token) {
        if (!canManage(player)) return GameplayPresetTransaction.Status.FORBIDDEN;
        Session session = refreshed();
        if (!session.available) return GameplayPresetTransaction.Status.STORE_FAILED;
        // Passes the same actor and login id as prepare; after a relogin or a session rebuild they
        // no longer match.
        return session.transaction.apply(player.m_20148_(),
                session.login(player).id(), token,
                session.server.m_129783_().m_46467_());
    }
}
