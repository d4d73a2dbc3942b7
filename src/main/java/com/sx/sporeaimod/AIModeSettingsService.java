/*
 * Lets an authorized player switch the server's AI mode through a two-step token handshake.
 * snapshot spends from a request budget, then issues a fresh per-player preview token bound to the
 * current settings revision. change must present that token before AIModeRuntime.changeSettings
 * runs, and it receives a new token either way. All static state belongs to the server stored in
 * session: the start and stop events reset it, and logout drops per-player entries.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AICredentialReadiness;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class AIModeSettingsService {
    public enum Status { READY, APPLIED, NO_CHANGE, FORBIDDEN, STALE, EXPIRED, RATE_LIMITED, CONFIG_REQUIRED, SAVE_FAILED, UNAVAILABLE }
    /**
     * Error views carry a null readiness and a null token, so only views built by view() hold a
     * usable token.
     */
    public record View(Status status, boolean enabled, boolean unsaved, AICredentialReadiness.Status global, int configuredProfiles, UUID token) {}
    /**
     * revision is captured when the token is issued; sent and expires are tick bounds checked in
     * view() and change().
     */
    private record Preview(ServerPlayer actor, UUID token, Object revision, long sent, long expires) {}
    /**
     * Previews are keyed by player UUID, and put replaces any earlier entry, so each player holds
     * at most one outstanding token.
     */
    private static MinecraftServer session; private static final Map<UUID, Preview> previews = new HashMap<>();
    private static final MindActionDiagnosticRequestBudget requests = new MindActionDiagnosticRequestBudget(128);

    private AIModeSettingsService() {}
    /**
     * Clearing here stops tokens or budgets left over from an earlier server from carrying into
     * the new one.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) { session = event.getServer(); previews.clear(); requests.clear(); }
    /**
     * Only the server recorded in session may reset the shared state.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { if (session == event.getServer()) { session = null; previews.clear(); requests.clear(); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.f_8924_ != session) { return; }
        Preview preview = previews.get(player.m_20148_());
        // The actor identity check keeps a preview that belongs to a different player object
        // registered under the same UUID.
        if (preview != null && preview.actor() == player) { previews.remove(player.m_20148_()); }
        ServerPlayer replacement = session.m_6846_().m_11259_(player.m_20148_());
        // The request budget survives logout when a different player object is still registered
        // under this UUID, so relogging does not reset the rate limit.
        if (replacement == null || replacement == player) { requests.remove(player.m_20148_()); }
    }

    private static View error(Status status) { return new View(status, false, false, null, 0, null); }
    private static boolean authorized(ServerPlayer player) {
        // The player object must be the one currently registered under its UUID, which rejects
        // stale references to players who have logged out.
        if (player == null || session == null || player.f_8924_ != session || !session.m_18695_() || session.m_6846_().m_11259_(player.m_20148_()) != player) { return false; }
        GameProfile owner = session.m_236731_();
        // Because && binds tighter than ||, this passes either on the m_20310_(2) check or when
        // the player's UUID equals the owner profile's id.
        return player.m_20310_(2) || owner != null && owner.getId().equals(player.m_20148_());
    }
    private static Status admit(ServerPlayer player) {
        if (!authorized(player)) {
            // A player who loses authorization also loses their pending token, so a later change
            // cannot reuse it.
            if (player != null && session != null && session.m_18695_()) { Preview old = previews.get(player.m_20148_()); if (old != null && old.actor() == player) { previews.remove(player.m_20148_()); } }
            return Status.FORBIDDEN;
        }
        // The budget is charged only after authorization, so rejected players never use up
        // entries.
        return requests.tryAcquire(player.m_20148_(), session.m_129783_().m_46467_()) ? Status.READY : Status.RATE_LIMITED;
    }
    private static int configuredProfiles() { return (int) MindAIRoutingProfileConfig.get().providerProfiles().values().stream().filter(target -> AICredentialReadiness.check(target) == AICredentialReadiness.Status.CONFIGURED).count(); }
    private static boolean configured() { return AIClient.globalProviderReadiness() == AICredentialReadiness.Status.CONFIGURED || configuredProfiles() > 0; }
    private static View view(ServerPlayer player, Status status) {
        // Drops expired tokens and tokens whose sent tick lies ahead of the current tick.
        long tick = session.m_129783_().m_46467_(); previews.values().removeIf(preview -> tick < preview.sent() || tick > preview.expires());
        // The map is capped at 128 players, but a player who already holds an entry may always
        // replace it.
        if (previews.size() >= 128 && !previews.containsKey(player.m_20148_())) { return error(Status.RATE_LIMITED); }
        // A preview token stays valid for 1200 ticks, clamped to avoid overflow.
        UUID token = UUID.randomUUID(); previews.put(player.m_20148_(), new Preview(player, token, AIModeRuntime.settingsRevision(), tick, tick > Long.MAX_VALUE - 1200L ? Long.MAX_VALUE : tick + 1200L));
        // Every result, including STALE and EXPIRED, carries a new token, so the client can retry
        // directly.
        return new View(status, AIModeRuntime.capture(session) != null, AIModeRuntime.unsavedSettings(), AIClient.globalProviderReadiness(), configuredProfiles(), token);
    }
    public static View snapshot(ServerPlayer player) { Status status = admit(player); return status == Status.READY ? view(player, status) : error(status); }
    public static View change(ServerPlayer player, UUID token, boolean enabled) {
        Status admitted = admit(player); if (admitted != Status.READY) { return error(admitted); }
        Preview preview = previews.remove(player.m_20148_()); long tick = session.m_129783_().m_46467_();
        // The preview is removed before it is checked, which makes each token single-use: a
        // mismatched token is consumed as well.
        if (preview == null || preview.actor() != player || !preview.token().equals(token) || tick < preview.sent()) { return view(player, Status.STALE); }
        if (tick > preview.expires()) { return view(player, Status.EXPIRED); }
        // Passing the captured revision lets the runtime refuse a change based on outdated
        // settings. configured is passed as a supplier and is not evaluated here.
        AIModeRuntime.Change change = AIModeRuntime.changeSettings(session, enabled, preview.revision(), AIModeSettingsService::configured);
        // valueOf requires every AIModeRuntime.Change constant name to also exist in Status,
        // otherwise it throws IllegalArgumentException.
        return view(player, Status.valueOf(change.name()));
    }
}
