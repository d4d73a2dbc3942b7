/*
 * Tracks the live challenge wave sessions of each server and keeps their saved recovery records
 * and expense ledgers in step with the units present in the world. A session enters the live map
 * only through checkpoint, after its recovery checkpoint is flushed, and leaves it through record,
 * which writes its final state. Server ticks run maintain, which ends sessions whose player, mind,
 * area or units no longer qualify, while exit, death and logout cancel a player's sessions. Every
 * ending path keeps one order: record, flush, remove loaded units, close expenses, flush, then
 * retire or archive settled ledgers. Units found on join or at server start that a recovery record
 * still owns are discarded.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class ChallengeRecoveryRuntime {
    /**
     * Maps each server to its live sessions, keyed by session id. The outer map holds servers
     * weakly and is synchronized, while each inner map is a plain HashMap created by checkpoint.
     */
    private static final Map<MinecraftServer, Map<UUID, ChallengeWaveSession>> LIVE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private ChallengeRecoveryRuntime() {}

    /**
     * Runs maintain once per server tick, in the END phase only.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ServerTickEvent event) { if (event.phase == TickEvent.Phase.END) maintain(event.getServer()); }

    /**
     * Ends and settles every live session that has run out of time, lost its player, mind or area,
     * or holds a unit that no longer matches, and saves a checkpoint when units were removed.
     */
    static void maintain(MinecraftServer server) {
        // Returns early unless m_18695_ holds and m_129783_ is present, because the later lookups
        // and time reads need both.
        if (server == null || !server.m_18695_() || server.m_129783_() == null) return;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live == null) return;
        // One time value from m_46467_ of m_129783_ is used for every session in this pass.
        long now = server.m_129783_().m_46467_();
        // The loop walks a copy because finishAccount reaches record, which removes the session
        // from the live map.
        for (ChallengeWaveSession session : new ArrayList<>(live.values())) {
            ChallengeArea area = session.combatArea();
            // A session without a combat area is skipped entirely: it is neither timed nor
            // checked.
            if (area == null) continue;
            // When advanceTime reports false, the account is finished at once and no player or
            // unit checks run.
            if (!session.advanceTime(now)) { finishAccount(server, session); continue; }

            ServerPlayer player = server.m_6846_().m_11259_(session.playerId());
            // The first failing check picks the end reason: a missing player gives DISCONNECT, an
            // m_6084_ of false gives DEATH, and any authority status other than ALLOWED gives
            // MIND_UNAVAILABLE.
            ChallengeWaveSession.End defect = null;
            if (player == null) defect = ChallengeWaveSession.End.DISCONNECT;
            else if (!player.m_6084_()) defect = ChallengeWaveSession.End.DEATH;
            else if (ChallengeSourceAuthority.check(player, session.mindId())
                    != ChallengeSourceAuthority.Status.ALLOWED) defect = ChallengeWaveSession.End.MIND_UNAVAILABLE;

            ServerLevel level = null;
            // The level is found by comparing the string form of each dimension key with the
            // area's dimension string.
            for (ServerLevel candidate : server.m_129785_()) {
                if (candidate.m_46472_().m_135782_().toString().equals(area.dimension())) {
                    level = candidate;
                    break;
                }
            }
            // This check runs only when no defect has been found yet, so the player is non-null
            // here. A missing or unloaded level, or a player outside the area, ends the session as
            // AREA_UNAVAILABLE.
            if (defect == null && (level == null || !ChallengeAreaRuntime.isLoaded(level, area)
                    || !area.contains(player.m_284548_().m_46472_().m_135782_().toString(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_())))
                defect = ChallengeWaveSession.End.AREA_UNAVAILABLE;

            if (defect != null) {
                session.stop(defect);
                finishAccount(server, session);
                continue;
            }

            // changed becomes true when unitRemoved reports a change for any discarded unit, and
            // that triggers the checkpoint below.
            boolean changed = false;
            for (UUID unitId : session.activeUnits()) {
                Entity entity = level.m_8791_(unitId);
                ChallengeUnitIdentity expected = new ChallengeUnitIdentity(
                        session.id(), session.playerId(), session.mindId(), unitId);
                // Each active unit must resolve in this level to a Mob that is neither a mind
                // entity nor a hive tumor and whose stored identity equals the expected one. One
                // mismatch stops the whole session and ends the scan.
                if (!(entity instanceof Mob mob) || MindIdentityManager.isMindEntity(mob)
                        || MindIdentityManager.isHiveTumor(mob)
                        || !ChallengeUnitIdentity.read(entity.getPersistentData(), unitId)
                        .equals(java.util.Optional.of(expected))) {
                    session.stop(ChallengeWaveSession.End.AREA_UNAVAILABLE);
                    break;
                }
                // A unit that is dead by m_6084_, flagged by m_213877_, or outside the area is
                // discarded with m_146870_ and reported to the session at the current time.
                if (!mob.m_6084_() || mob.m_213877_()
                        || !area.contains(area.dimension(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_())) {
                    mob.m_146870_();
                    changed |= session.unitRemoved(unitId, now);
                }
            }
            // A session ended during the scan is finished. Otherwise a change is saved through a
            // checkpoint with no planned units, and a failed checkpoint stops the session as
            // SERVER_STOP.
            if (session.end() != null) {
                finishAccount(server, session);
            } else if (changed && !checkpoint(server, session, java.util.List.of())) {
                session.stop(ChallengeWaveSession.End.SERVER_STOP);
                finishAccount(server, session);
            }
        }
    }

    /**
     * Counts only live sessions with no end set, so an ended session still in the map because
     * record failed does not count against the limit.
     */
    static int activeSessionCount(MinecraftServer server) {
        if (server == null || !server.m_18695_()) return 0;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        return live == null ? 0 : (int) live.values().stream()
                .filter(session -> session.end() == null).count();
    }

    /**
     * Unlike activeSessionCount, this also matches sessions that have already ended but are still
     * in the live map.
     */
    static boolean hasOwnSession(MinecraftServer server, UUID player) {
        if (server == null || !server.m_18695_()) return false;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        return live != null && live.values().stream()
                .anyMatch(session -> session.playerId().equals(player));
    }

    /**
     * Refuses admission when the active count has reached CHALLENGE_MAX_ACTIVE, or when any
     * unended session has the same player, the same mind, or an overlapping area. For example,
     * with a limit of 2 and two unended sessions, the result is false before any overlap test.
     */
    static boolean admissionAvailable(MinecraftServer server, UUID player, UUID mind, ChallengeArea area) {
        if (server == null || !server.m_18695_() || area == null) return false;
        if (activeSessionCount(server) >= HiveConfig.CHALLENGE_MAX_ACTIVE.get()) return false;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live == null) return true;
        for (ChallengeWaveSession session : live.values()) {
            if (session.end() != null) continue;
            if (session.playerId().equals(player) || session.mindId().equals(mind)
                    || session.combatArea() != null && session.combatArea().overlaps(area))
                return false;
        }
        return true;
    }

    /**
     * Cancels the player's sessions with EXIT only when this player object is current.
     */
    public static boolean exit(ServerPlayer player) {
        return currentPlayer(player) && cancel(player.f_8924_, player.m_20148_(),
                ChallengeWaveSession.End.EXIT);
    }

    /**
     * Returns true when the player list has no entry for this uuid, or when the entry is this very
     * object. A stale player object replaced by a newer login gets false, so it cannot cancel the
     * new login's sessions.
     */
    private static boolean currentPlayer(ServerPlayer player) {
        if (player == null || player.f_8924_ == null || !player.f_8924_.m_18695_())
            return false;
        ServerPlayer online = player.f_8924_.m_6846_().m_11259_(player.m_20148_());
        return online == null || online == player;
    }

    /**
     * Stops and records every session of the player, including ones already ended. A failed record
     * clears saved but does not stop the loop. Returns false when the player has no session.
     */
    private static boolean cancel(
            MinecraftServer server, UUID player, ChallengeWaveSession.End why) {
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live == null) return false;
        Set<UUID> targets = new HashSet<>();
        List<ChallengeWaveSession> ended = new ArrayList<>();
        boolean saved = true;
        for (ChallengeWaveSession session : new ArrayList<>(live.values())) {
            if (session.playerId().equals(player)) {
                targets.add(session.id());
                ended.add(session);
                session.stop(why);
                if (!record(server, session)) saved = false;
            }
        }
        if (targets.isEmpty()) return false;

        // The recovery records are saved before any loaded unit is removed.
        if (!ChallengeRecoverySavedData.get(server.m_129783_()).flush(server.m_129783_()))
            saved = false;
        else if (!cleanupLoaded(server, targets)) saved = false;

        // Expenses are closed only when every record, flush and cleanup succeeded. The extra flush
        // runs only when at least one close reported a change.
        if (saved) {
            boolean committed = false;
            HiveWorldData data = HiveWorldData.get(server.m_129783_());
            for (ChallengeWaveSession session : ended)
                committed |= data.closeChallengeExpenses(
                        server, session.mindId(), session.id(), session.playerId());
            if (committed && !ChallengeRecoverySavedData.get(server.m_129783_()).flush(server.m_129783_()))
                saved = false;
        }
        // Returns true only when every step saved and the settled ledgers were retired or
        // archived.
        return saved && retireSettledAccounts(server, ended);
    }

    /**
     * Settles only ledgers that still name the same session and player and allow an identity
     * change. The recovery data is flushed only if retiring or archiving changed it, so an empty
     * pass returns true.
     */
    private static boolean retireSettledAccounts(
            MinecraftServer server, java.util.Collection<ChallengeWaveSession> sessions) {
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        ChallengeRecoverySavedData recovery = ChallengeRecoverySavedData.get(server.m_129783_());
        boolean dirty = false;
        for (ChallengeWaveSession session : sessions) {
            var current = hive.readChallengeExpenses(server, session.mindId());
            if (current.isPresent() && current.get().sessionId().equals(session.id())
                    && current.get().playerId().equals(session.playerId())
                    && hive.challengeExpensesAllowIdentityChange(session.mindId())) {
                // An empty ledger is retired; otherwise the settled ledger is archived.
                if (recovery.retireEmpty(current.get())) dirty = true;
                else dirty |= recovery.archiveSettled(server.m_129783_(), current.get());
            }
        }
        return !dirty || recovery.flush(server.m_129783_());
    }

    /**
     * Writes the session's final record, then removes its loaded units, closes its expenses and
     * retires the settled ledger. It returns false at the first failed step and leaves the later
     * steps undone.
     */
    public static boolean finishAccount(MinecraftServer server, ChallengeWaveSession session) {
        if (!record(server, session)) return false;
        ChallengeRecoverySavedData recovery =
                ChallengeRecoverySavedData.get(server.m_129783_());

        // The recovery record must be saved before any unit is removed.
        if (!recovery.flush(server.m_129783_())) return false;
        if (!cleanupLoaded(server, java.util.Set.of(session.id()))) return false;

        if (!HiveWorldData.get(server.m_129783_()).closeChallengeExpenses(
                server, session.mindId(), session.id(), session.playerId()))
            return false;
        return recovery.flush(server.m_129783_())
                && retireSettledAccounts(server, java.util.List.of(session));
    }

    /**
     * Runs at lowest priority so that a death cancelled by another handler never ends the player's
     * sessions.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player
                && currentPlayer(player))
            cancel(player.f_8924_, player.m_20148_(),
                    ChallengeWaveSession.End.DEATH);
    }

    /**
     * Ends the logging-out player's sessions as DISCONNECT, provided the event's player object is
     * still current.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && currentPlayer(player))
            cancel(player.f_8924_, player.m_20148_(),
                    ChallengeWaveSession.End.DISCONNECT);
    }

    /**
     * Saves a checkpoint for an unended session and makes it live. At most 12 planned units are
     * allowed, the ledger must belong to this session and player, and it must hold a receipt for
     * every active unit.
     */
    public static boolean checkpoint(MinecraftServer server,
                                     ChallengeWaveSession session,
                                     java.util.Collection<UUID> planned) {
        if (server == null || !server.m_18695_() || server.m_129783_() == null
                || session == null || session.end() != null || planned == null
                || planned.size() > 12) return false;
        var current = HiveWorldData.get(server.m_129783_()).readChallengeExpenses(
                server, session.mindId());
        if (current.isEmpty() || !current.get().sessionId().equals(session.id())
                || !current.get().playerId().equals(session.playerId())
                || !current.get().receipts().keySet().containsAll(session.activeUnits()))
            return false;
        // Expenses are opened before the planned units are checked, and every planned unit must
        // have a RESERVED or SPAWNED receipt.
        if (!HiveWorldData.get(server.m_129783_()).openChallengeExpenses(
                server, session.mindId(), session.id(), session.playerId())) return false;
        for (UUID unit : planned) {
            if (unit == null) return false;
            ChallengeExpenseLedger.Receipt receipt = current.get().receipts().get(unit);
            if (receipt == null || receipt.outcome() != ChallengeExpenseLedger.Outcome.RESERVED
                    && receipt.outcome() != ChallengeExpenseLedger.Outcome.SPAWNED)
                return false;
        }

        // The server's inner map is created here even when a later check fails.
        Map<UUID, ChallengeWaveSession> live =
                LIVE.computeIfAbsent(server, ignored -> new HashMap<>());
        // A different object registered under the same session id blocks the checkpoint. Whether
        // this session already owns the slot is passed on to the recovery checkpoint.
        ChallengeWaveSession owner = live.get(session.id());
        if (owner != null && owner != session) return false;

        ChallengeRecoverySavedData recovery =
                ChallengeRecoverySavedData.get(server.m_129783_());
        if (!recovery.checkpoint(session, planned, owner == session)) return false;
        if (!recovery.flush(server.m_129783_())) {
            // Never keep a live tracker whose checkpoint could not be saved.
            live.remove(session.id());
            session.stop(ChallengeWaveSession.End.SERVER_STOP);
            return false;
        }
        // The session is added only after a successful flush, and from then on it is visible to
        // maintain, activeCombatIdentity and owns.
        live.put(session.id(), session);
        return true;
    }

    /**
     * Saves an ended session. The ledger must name its session and player and hold receipts for
     * every unit in its cleanup.
     */
    public static boolean record(MinecraftServer server, ChallengeWaveSession session) {
        if (server == null || !server.m_18695_() || server.m_129783_() == null
                || session == null || session.end() == null) return false;
        var expenses = HiveWorldData.get(server.m_129783_()).readChallengeExpenses(
                server, session.mindId());
        if (expenses.isEmpty() || !expenses.get().sessionId().equals(session.id())
                || !expenses.get().playerId().equals(session.playerId())
                || !expenses.get().receipts().keySet().containsAll(session.cleanup().units()))
            return false;
        ChallengeRecoverySavedData recovery =
                ChallengeRecoverySavedData.get(server.m_129783_());
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        // When another object holds this session id, the record is refused.
        if (live != null && live.containsKey(session.id()) && live.get(session.id()) != session) return false;
        // The live owner saves a final checkpoint with no planned units and then leaves the live
        // map. A session that is not live is written through recovery.record instead.
        boolean ownsLifecycle = live != null && live.get(session.id()) == session;
        boolean ok = ownsLifecycle
                ? recovery.checkpoint(session, List.of(), true) : recovery.record(session);
        if (ok && ownsLifecycle) live.remove(session.id());
        return ok;
    }

    /**
     * Returns the unit's identity only when it is a live, current Mob of an unended live session,
     * both it and its opponent stand in the combat area during the combat window, and its ledger
     * receipt is SPAWNED. Otherwise it returns empty.
     */
    static java.util.Optional<ChallengeUnitIdentity> activeCombatIdentity(
            Entity entity, Entity opponent) {
        // The entity must be the same instance the level returns for its uuid, which rules out
        // stale copies.
        if (!(entity instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()
                || !(entity.m_9236_() instanceof ServerLevel level)
                || !level.m_7654_().m_18695_()
                || level.m_8791_(entity.m_20148_()) != entity
                || MindIdentityManager.isMindEntity(entity)
                || MindIdentityManager.isHiveTumor(entity)) return java.util.Optional.empty();
        java.util.Optional<ChallengeUnitIdentity> identity =
                ChallengeUnitIdentity.read(entity.getPersistentData(), entity.m_20148_());
        if (identity.isEmpty()) return java.util.Optional.empty();
        ChallengeUnitIdentity id = identity.get();
        MinecraftServer server = level.m_7654_();
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        ChallengeWaveSession session = live == null ? null : live.get(id.sessionId());
        if (session == null || session.end() != null
                || !session.playerId().equals(id.playerId())
                || !session.mindId().equals(id.mindId())
                || !session.activeUnits().contains(id.unitId())) return java.util.Optional.empty();

        // Both the unit and its opponent must be inside the combat area of this level.
        ChallengeArea area = session.combatArea();
        String dimension = level.m_46472_().m_135782_().toString();
        // The combat window is tested against this level's time, not the time of m_129783_.
        if (!session.combatWindow(level.m_46467_()) || opponent == null || opponent.m_9236_() != level
                || !area.contains(dimension, entity.m_20185_(), entity.m_20186_(), entity.m_20189_())
                || !area.contains(dimension, opponent.m_20185_(), opponent.m_20186_(), opponent.m_20189_())) {
            return java.util.Optional.empty();
        }

        java.util.Optional<ChallengeExpenseLedger> expenses =
                HiveWorldData.get(server.m_129783_()).readChallengeExpenses(
                        server, id.mindId());
        if (expenses.isEmpty() || !expenses.get().sessionId().equals(id.sessionId())
                || !expenses.get().playerId().equals(id.playerId())) {
            return java.util.Optional.empty();
        }
        ChallengeExpenseLedger.Receipt receipt =
                expenses.get().receipts().get(id.unitId());
        // A unit whose receipt is still RESERVED is not yet a combat unit.
        if (receipt == null
                || receipt.outcome() != ChallengeExpenseLedger.Outcome.SPAWNED) {
            return java.util.Optional.empty();
        }
        return identity;
    }

    /**
     * Claims a Mob for cleanup only when it carries an identity, its session is not live and
     * unended with the same player and mind, and the recovery data owns its cleanup. Units of
     * running sessions are never claimed.
     */
    private static boolean owns(ServerLevel level, Entity entity) {
        if (!(entity instanceof Mob) || MindIdentityManager.isMindEntity(entity)
                || MindIdentityManager.isHiveTumor(entity)) return false;
        MinecraftServer server = level.m_7654_();
        if (!server.m_18695_() || server.m_129783_() == null) return false;
        java.util.Optional<ChallengeUnitIdentity> identity =
                ChallengeUnitIdentity.read(entity.getPersistentData(), entity.m_20148_());
        if (identity.isPresent()) {
            Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
            ChallengeWaveSession active = live == null ? null : live.get(identity.get().sessionId());
            if (active != null && active.end() == null
                    && active.playerId().equals(identity.get().playerId())
                    && active.mindId().equals(identity.get().mindId())) return false;
        }
        return identity.isPresent() && ChallengeRecoverySavedData.get(server.m_129783_())
                .ownsCleanup(level, identity.get());
    }

    /**
     * Cancels and discards any joining entity that a recovery record owns, at highest priority so
     * that later handlers do not see it join.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void joining(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !owns(level, event.getEntity())) return;
        // Only entities loaded from disk can settle a RESERVED receipt as spawned.
        boolean settled = event.loadedFromDisk()
                ? observeInsertion(level, event.getEntity()) : false;
        ChallengeRecoverySavedData recovery =
                ChallengeRecoverySavedData.get(level.m_7654_().m_129783_());
        // When the settled receipt cannot be flushed, the handler returns before cancelling, and
        // the entity is left to join.
        if (settled && !recovery.flush(level.m_7654_().m_129783_())) return;
        ChallengeUnitIdentity identity = ChallengeUnitIdentity.read(
                event.getEntity().getPersistentData(), event.getEntity().m_20148_()).orElseThrow();
        event.setCanceled(true);
        event.getEntity().m_146870_();
        // After a settlement, the matching recovery session is found by id and its account is
        // finished.
        if (settled) {
            for (ChallengeWaveSession session : recovery.recoverySessions())
                if (session.id().equals(identity.sessionId())) {
                    finishAccount(level.m_7654_(), session);
                    break;
                }
        }
    }

    /**
     * Settles a RESERVED receipt for this unit as spawned when the ledger names the unit's session
     * and player. Returns true only when the settlement reports SPAWNED, which tells callers to
     * flush.
     */
    private static boolean observeInsertion(ServerLevel level, Entity entity) {
        java.util.Optional<ChallengeUnitIdentity> identity =
                ChallengeUnitIdentity.read(
                        entity.getPersistentData(), entity.m_20148_());
        if (identity.isEmpty()) return false;
        ChallengeUnitIdentity id = identity.get();
        MinecraftServer server = level.m_7654_();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        java.util.Optional<ChallengeExpenseLedger> expenses =
                hive.readChallengeExpenses(server, id.mindId());
        if (expenses.isEmpty() || !expenses.get().sessionId().equals(id.sessionId())
                || !expenses.get().playerId().equals(id.playerId())) {
            return false;
        }
        ChallengeExpenseLedger.Receipt receipt =
                expenses.get().receipts().get(id.unitId());
        return receipt != null
                && receipt.outcome() == ChallengeExpenseLedger.Outcome.RESERVED
                && hive.settleChallengeExpense(
                        server, id, true) == ChallengeExpenseLedger.Status.SPAWNED;
    }

    /**
     * At start, removes every loaded unit owned by a recovery record, then closes the expenses of
     * recovered sessions that are not live and retires the settled ledgers.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        if (!server.m_18695_() || server.m_129783_() == null) return;
        // Remove every loaded unit owned by a recovery record before closing recovered accounts.
        if (!cleanupLoaded(server, null)) return;
        ChallengeRecoverySavedData recovery =
                ChallengeRecoverySavedData.get(server.m_129783_());
        java.util.List<ChallengeWaveSession> sessions = recovery.recoverySessions();
        // Expenses are closed only when the recovery data flushed, and retiring happens only if a
        // close changed something and the next flush succeeds.
        if (!sessions.isEmpty() && recovery.flush(server.m_129783_())) {
            HiveWorldData hive = HiveWorldData.get(server.m_129783_());
            Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
            boolean dirty = false;
            for (ChallengeWaveSession session : sessions) {
                if (live != null && live.containsKey(session.id())) continue;
                dirty |= hive.closeChallengeExpenses(
                        server, session.mindId(), session.id(), session.playerId());
            }
            if (dirty && recovery.flush(server.m_129783_()))
                retireSettledAccounts(server, sessions);
        }
    }

    /**
     * With null targets, every owned entity in every level is removed. Otherwise only entities
     * whose identity names a target session are considered.
     */
    private static boolean cleanupLoaded(
            MinecraftServer server, java.util.Set<UUID> targetSessions) {
        for (ServerLevel level : server.m_129785_()) {
            List<Entity> owned = new ArrayList<>();
            boolean settled = false;
            for (Entity entity : level.m_8583_()) {
                if (targetSessions != null) {
                    java.util.Optional<ChallengeUnitIdentity> identity =
                            ChallengeUnitIdentity.read(
                                    entity.getPersistentData(), entity.m_20148_());
                    if (identity.isEmpty()
                            || !targetSessions.contains(identity.get().sessionId())) {
                        continue;
                    }
                }
                if (owns(level, entity)) {
                    settled |= observeInsertion(level, entity);
                    owned.add(entity);
                }
            }
            // Each level is flushed before its units are discarded. A failed flush returns false
            // and leaves that level's units, and all later levels, untouched.
            if (settled && !ChallengeRecoverySavedData.get(server.m_129783_())
                    .flush(server.m_129783_())) return false;
            owned.forEach(Entity::m_146870_);
        }
        return true;
    }

    /**
     * Stops every live session as SERVER_STOP and records it, ignoring failures, then drops the
     * server's entry. The copy is needed because record removes owned sessions from the live map.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live != null) for (ChallengeWaveSession session : new ArrayList<>(live.values())) {
            session.stop(ChallengeWaveSession.End.SERVER_STOP);
            record(server, session);
        }
        LIVE.remove(server);
    }
}
