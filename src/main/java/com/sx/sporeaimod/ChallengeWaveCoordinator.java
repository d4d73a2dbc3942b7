/*
 * Holds the running challenge wave sessions per MinecraftServer and drives them at the end phase
 * of each server tick. start admits a session only after policy, config, source authority, area,
 * budget and recovery checks. It then opens the session's expense account, writes a checkpoint,
 * and only after that registers it. Each tick, advance rechecks every session, polls it for a due
 * wave, plans the wave through the caller's Factory and deploys it, stopping the session with an
 * End reason on failure. complete removes ended sessions and messages the actor for most reasons.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-scoped runner for challenge wave sessions. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class ChallengeWaveCoordinator {
    /**
     * Receives the budget still unspent and returns units for one wave. An empty list is allowed.
     * A null element or a negative cost aborts the session with SERVER_STOP.
     */
    @FunctionalInterface public interface Factory {
        List<ChallengeDeploymentRuntime.Planned> plan(ServerLevel level, ChallengeArea area,
            ChallengeWaveSession.Wave wave, int remainingBudget);
    }
    /**
     * budget is the ceiling fixed at start. actor is the exact instance that each tick compares by
     * reference.
     */
    private record Entry(ChallengeWaveSession session, ServerPlayer actor, int budget, Factory factory) {}
    /**
     * Weak keys let a server that is no longer referenced drop out. Only the outer map is
     * synchronized; the inner HashMap has no locking of its own.
     */
    private static final Map<MinecraftServer, Map<UUID, Entry>> RUNNING =
        Collections.synchronizedMap(new WeakHashMap<>());
    private ChallengeWaveCoordinator() {}

    public static Optional<ChallengeWaveSession> start(ServerPlayer actor, UUID mind, ChallengeArea area,
        ChallengeWaveSession.Limits limits, int budget, Factory factory) {
        // Every admission failure returns empty before anything is written. The actor must stand
        // inside the area, matched against the actor level's dimension id string.
        if (!LegacyWaveChallengePolicy.acceptsNewSessions() || actor == null || limits == null
                || factory == null || budget <= 0 || !HiveConfig.CHALLENGE_ENABLED.get()
                || ChallengeSourceAuthority.check(actor, mind) != ChallengeSourceAuthority.Status.ALLOWED
                || !ChallengeAreaRuntime.isLoaded(actor.m_284548_(), area)
                || !area.contains(actor.m_284548_().m_46472_().m_135782_().toString(),
                    actor.m_20185_(), actor.m_20186_(), actor.m_20189_())) return Optional.empty();
        MinecraftServer server = actor.f_8924_;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        // The budget may not exceed the mind's current infection points, so a budget of 50 against
        // 40 points is refused.
        if (budget > hive.getMindInfectionPoints(mind)
                || !ChallengeRecoveryRuntime.admissionAvailable(
                    server, actor.m_20148_(), mind, area)) return Optional.empty();
        ChallengeWaveSession session = new ChallengeWaveSession(UUID.randomUUID(),
            actor.m_20148_(), mind, actor.m_284548_().m_46467_(), limits);
        session.bindCombatArea(area);
        // The expense account and the recovery checkpoint are written before the session is registered.
        if (!hive.openChallengeExpenses(server, mind, session.id(), actor.m_20148_())) return Optional.empty();
        // A failed checkpoint closes the account that was just opened, so a refused start leaves
        // no open expense record.
        if (!ChallengeRecoveryRuntime.checkpoint(server, session, List.of())) {
            hive.closeChallengeExpenses(server, mind, session.id(), actor.m_20148_());
            return Optional.empty();
        }
        RUNNING.computeIfAbsent(server, s -> new HashMap<>()).put(session.id(),
            new Entry(session, actor, budget, factory));
        return Optional.of(session);
    }

    private static void complete(MinecraftServer server, Map<UUID, Entry> map, Entry entry) {
        ChallengeWaveSession.End end = entry.session().end();
        // The removal doubles as a guard: an entry that has not ended or was already removed is
        // ignored, so at most one message is sent per session.
        if (end == null || map.remove(entry.session().id()) == null) return;
        // Only an actor still online is told why the session ended; exits and disconnects stay silent.
        if (server.m_6846_().m_11259_(entry.session().playerId()) != entry.actor()
                || end == ChallengeWaveSession.End.EXIT
                || end == ChallengeWaveSession.End.DISCONNECT) return;
        // POLICY_DISABLED reuses the status key. Every other reason uses its enum name, so
        // BUDGET_EXHAUSTED becomes spore_ai.challenge.end.BUDGET_EXHAUSTED.
        String key = end == ChallengeWaveSession.End.POLICY_DISABLED
            ? "spore_ai.challenge.status.DISABLED"
            : "spore_ai.challenge.end." + end.name();
        entry.actor().m_213846_(Component.m_237115_(key));
    }

    /**
     * Marks the session ended and finishes its recovery account. Removing the entry from the map
     * is left to complete.
     */
    private static void stop(MinecraftServer server, Entry entry, ChallengeWaveSession.End reason) {
        entry.session().stop(reason);
        ChallengeRecoveryRuntime.finishAccount(server, entry.session());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Filtering on END makes advance run once per tick instead of once per phase.
        if (event.phase != TickEvent.Phase.END) return;
        advance(event.getServer());
    }

    /** Advances every running session of the server by one tick. */
    static void advance(MinecraftServer server) {
        if (server == null || !server.m_18695_()) return;
        Map<UUID, Entry> map = RUNNING.get(server);
        if (map == null) return;
        // Iterates over a copy because complete removes entries from the map inside the loop.
        for (Entry entry : new ArrayList<>(map.values())) {
            ChallengeWaveSession session = entry.session();
            if (session.end() != null) { complete(server, map, entry); continue; }
            if (!LegacyWaveChallengePolicy.acceptsNewSessions()
                    || !HiveConfig.CHALLENGE_ENABLED.get()) {
                stop(server, entry, ChallengeWaveSession.End.POLICY_DISABLED);
                complete(server, map, entry);
                continue;
            }
            ServerPlayer actor = server.m_6846_().m_11259_(session.playerId());
            // The comparison is by reference, so a new ServerPlayer for the same UUID also ends
            // the session as DISCONNECT.
            if (actor != entry.actor()) {
                stop(server, entry, ChallengeWaveSession.End.DISCONNECT);
                complete(server, map, entry); continue;
            }
            if (ChallengeSourceAuthority.check(actor, session.mindId()) != ChallengeSourceAuthority.Status.ALLOWED) {
                stop(server, entry, ChallengeWaveSession.End.MIND_UNAVAILABLE); complete(server, map, entry); continue;
            }
            ServerLevel level = actor.m_284548_();
            ChallengeArea area = session.combatArea();
            if (!ChallengeAreaRuntime.isLoaded(level, area)
                    || !area.contains(level.m_46472_().m_135782_().toString(),
                        actor.m_20185_(), actor.m_20186_(), actor.m_20189_())) {
                stop(server, entry, ChallengeWaveSession.End.AREA_UNAVAILABLE);
                complete(server, map, entry); continue;
            }
            // poll returns null on ticks with no wave due. The retargeting below still runs on
            // those ticks.
            ChallengeWaveSession.Wave wave = session.poll(level.m_46467_());
            if (wave != null) {
                try {
                    HiveWorldData hive = HiveWorldData.get(server.m_129783_());
                    Optional<ChallengeExpenseLedger> ledger =
                        hive.readChallengeExpenses(server, session.mindId());
                    // The mind's ledger must still name this session and player. The continue
                    // skips the finishing step below, and the sweep after the loop completes the
                    // entry.
                    if (ledger.isEmpty()
                            || !ledger.get().sessionId().equals(session.id())
                            || !ledger.get().playerId().equals(session.playerId())) {
                        stop(server, entry, ChallengeWaveSession.End.SERVER_STOP);
                        continue;
                    }
                    // Every receipt except refunded ones still counts against the budget.
                    long charged = ledger.get().receipts().values().stream()
                        .filter(r -> r.outcome() != ChallengeExpenseLedger.Outcome.REFUNDED)
                        .mapToLong(ChallengeExpenseLedger.Receipt::cost).sum();
                    // With a budget of 100 and receipts of 30 charged and 20 refunded, charged is
                    // 30 and remaining is 70. The clamp holds remaining at 0 when receipts exceed
                    // the budget.
                    int remaining = (int) Math.max(0L, entry.budget() - charged);
                    // Copying fixes the plan before validation. List.copyOf throws on null
                    // elements, and that lands in the catch below.
                    List<ChallengeDeploymentRuntime.Planned> plan = List.copyOf(
                        entry.factory().plan(level, area, wave, remaining));
                    long requested = 0L;
                    for (ChallengeDeploymentRuntime.Planned p : plan) {
                        if (p == null || p.cost() < 0) throw new IllegalArgumentException("invalid challenge plan");
                        requested += p.cost();
                    }
                    // Too many units, or costs such as 40 and 40 against a remaining 70, end the
                    // session with BUDGET_EXHAUSTED.
                    if (plan.size() > wave.maximumUnits() || requested > remaining) {
                        stop(server, entry, ChallengeWaveSession.End.BUDGET_EXHAUSTED); continue;
                    }
                    // An empty plan settles the wave with no units. If that ends the session its
                    // account is finished; otherwise a fresh checkpoint must succeed or the
                    // session stops.
                    if (plan.isEmpty()) {
                        if (session.end() == null && session.settle(wave, List.of(), level.m_46467_())) {
                            if (session.end() != null) {
                                ChallengeRecoveryRuntime.finishAccount(server, session);
                            } else if (!ChallengeRecoveryRuntime.checkpoint(server, session, List.of())) {
                                stop(server, entry, ChallengeWaveSession.End.SERVER_STOP);
                            }
                        }
                    } else {
                        ChallengeDeploymentRuntime.Result deployment =
                            ChallengeDeploymentRuntime.deployForPlayer(actor, session, wave, area, plan);
                        // A deployment that is not SETTLED stops the session, but only if
                        // deployment has not already ended it.
                        if (deployment.status() != ChallengeDeploymentRuntime.Status.SETTLED && session.end() == null) {
                            stop(server, entry, ChallengeWaveSession.End.SERVER_STOP);
                        }
                    }
                } catch (RuntimeException e) {
                    // A failing plan factory stops the session instead of breaking the server tick.
                    LogUtils.getLogger().warn(
                        "SporeAI challenge wave planning stopped; existing receipts retained", e);
                    stop(server, entry, ChallengeWaveSession.End.SERVER_STOP);
                }
            }
            // Sessions ended this tick by settling or deployment are finished and completed here.
            if (session.end() != null) {
                ChallengeRecoveryRuntime.finishAccount(server, session);
                complete(server, map, entry);
            } else {
                // Keep the active units targeting the player, also between waves.
                for (UUID unitId : session.activeUnits()) {
                    if (level.m_8791_(unitId) instanceof Mob mob) mob.m_6710_(actor);
                }
            }
        }
        // This sweep completes sessions stopped in the ledger and budget branches, whose continue
        // skipped the step above.
        for (Entry entry : new ArrayList<>(map.values())) {
            if (entry.session().end() != null) complete(server, map, entry);
        }
        // Dropping the empty inner map removes the server key. start recreates the map on demand.
        if (map.isEmpty()) RUNNING.remove(server);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Drops the in-memory sessions of the stopping server without closing their accounts.
        RUNNING.remove(event.getServer());
    }
}
