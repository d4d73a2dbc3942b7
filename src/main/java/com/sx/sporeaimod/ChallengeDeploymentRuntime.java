/*
 * Checks and carries out one wave deployment for a challenge session. deployForPlayer checks the
 * player, their source authority and their position, then hands the work to deploy. deploy first
 * checks every planned unit and sums its cost against the mind's points and the ledger's
 * twelve-receipt cap. It then binds each unit to the session identity and reserves its cost
 * between two recovery checkpoints. Finally it inserts each reserved unit into the level and
 * settles its receipt as spawned or refunded, while a thread-local busy set keeps one session from
 * re-entering deploy on the same thread.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Server deployment path using native mob insertion. */
public final class ChallengeDeploymentRuntime {
    /**
     * When deploy builds its Result, RECOVERY_REQUIRED wins over CANCELLED, and CANCELLED wins
     * over SETTLED.
     */
    public enum Status { DENIED, SETTLED, CANCELLED, RECOVERY_REQUIRED }
    public record Planned(Mob unit, int cost) {}
    public record Result(Status status, List<UUID> inserted, int refunded,
                         List<UUID> unresolved) {
        public Result { inserted = List.copyOf(inserted); unresolved = List.copyOf(unresolved); }
    }
    /**
     * Holds the sessions now deploying on this thread; when add returns false, a nested deploy for
     * the same session is denied.
     */
    private static final ThreadLocal<Set<ChallengeWaveSession>> BUSY =
            ThreadLocal.withInitial(HashSet::new);

    private static Result denied() {
        return new Result(Status.DENIED, List.of(), 0, List.of());
    }
    private ChallengeDeploymentRuntime() {}

    public static Result deployForPlayer(ServerPlayer player,
                                         ChallengeWaveSession session,
                                         ChallengeWaveSession.Wave wave,
                                         ChallengeArea area, List<Planned> requested) {
        if (player == null || session == null
                || !player.m_20148_().equals(session.playerId())) return denied();
        if (ChallengeSourceAuthority.check(player, session.mindId())
                != ChallengeSourceAuthority.Status.ALLOWED) return denied();
        // The player must stand inside the area, matched by dimension id string and coordinates,
        // before their level is used.
        if (area == null || !area.contains(player.m_284548_().m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_())) return denied();
        return deploy(player.m_284548_(), session, wave, area, requested);
    }

    private static ChallengeUnitIdentity identity(ChallengeWaveSession session, Mob unit) {
        return new ChallengeUnitIdentity(session.id(), session.playerId(), session.mindId(),
                unit.m_20148_());
    }

    /**
     * deploy runs this at validation and again just before each insertion, because an earlier
     * insertion or a world change can make a unit ineligible between the two. A unit passes only
     * if it is in this level, fails m_213877_, is not yet added to the world, is neither a mind
     * entity nor a hive tumor, has no entity under its UUID in the level, lies inside the area and
     * passes m_45786_.
     */
    private static boolean eligible(ServerLevel level, ChallengeArea area, Mob unit) {
        return unit != null && unit.m_9236_() == level && !unit.m_213877_()
                && !unit.isAddedToWorld() && !MindIdentityManager.isMindEntity(unit)
                && !MindIdentityManager.isHiveTumor(unit)
                && level.m_8791_(unit.m_20148_()) == null
                && area.contains(level.m_46472_().m_135782_().toString(),
                unit.m_20185_(), unit.m_20186_(), unit.m_20189_())
                && level.m_45786_(unit);
    }

    /** Reserves every unit before insertion, settles and checkpoints after it. */
    public static Result deploy(ServerLevel level, ChallengeWaveSession session,
                                ChallengeWaveSession.Wave wave, ChallengeArea area,
                                List<Planned> requested) {
        // Only accepted when m_18695_ holds for the server, the session has no end, the wave is
        // its pending wave, the area is loaded and the plan has between one unit and the wave's
        // maximum.
        if (level == null || !level.m_7654_().m_18695_()
                || session == null || session.end() != null || wave == null
                || !wave.equals(session.pending()) || requested == null
                || requested.isEmpty() || requested.size() > wave.maximumUnits()
                || !ChallengeAreaRuntime.isLoaded(level, area)) return denied();
        List<Planned> plan;
        // List.copyOf throws on a null entry, so a plan containing null is denied here rather than
        // failing later.
        try { plan = List.copyOf(requested); }
        catch (NullPointerException invalid) { return denied(); }
        MinecraftServer server = level.m_7654_();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        var ledger = hive.readChallengeExpenses(server, session.mindId());
        // The stored ledger must belong to this session and player, and old receipts plus new
        // units must fit in twelve; for example, 9 receipts and 4 units make 13 and are denied.
        if (ledger.isEmpty()
                || !ledger.get().sessionId().equals(session.id())
                || !ledger.get().playerId().equals(session.playerId())
                || ledger.get().receipts().size() + plan.size()
                > 12) return denied();
        // Summed as a long so that twelve large int costs cannot wrap before the Integer.MAX_VALUE
        // and points checks.
        long reservedTotal = 0L;
        var unitIds = new HashSet<UUID>();
        for (Planned planned : plan) {
            if (planned.cost() < 0
                    || !eligible(level, area, planned.unit())
                    || !unitIds.add(planned.unit().m_20148_())
                    || ledger.get().receipts().containsKey(planned.unit().m_20148_()))
                    return denied();
            // A unit that already carries a marker is accepted only if the marker names exactly
            // this session, player, mind and unit.
            if (ChallengeUnitIdentity.hasMarker(planned.unit().getPersistentData())
                    && !ChallengeUnitIdentity.read(planned.unit().getPersistentData(),
                            planned.unit().m_20148_())
                    .equals(Optional.of(identity(session, planned.unit()))))
                    return denied();
            reservedTotal += planned.cost();
        }
        if (reservedTotal > Integer.MAX_VALUE
                || reservedTotal > hive.getMindInfectionPoints(session.mindId())
                || !hive.openChallengeExpenses(server, session.mindId(),
                        session.id(), session.playerId())) return denied();
        if (!session.bindCombatArea(area)
                || !session.combatWindow(level.m_46467_())) return denied();
        if (!BUSY.get().add(session)) return denied();

        var reserved = new ArrayList<Planned>();
        var inserted = new ArrayList<UUID>();
        var unresolved = new ArrayList<UUID>();
        int refunded = 0;
        // recovery marks a result that needs reconciliation; continueInsertion turns false after a
        // failed bind, reservation or checkpoint; insertionUncertain stops all later insertions
        // after one ambiguous insertion.
        boolean recovery = false, continueInsertion = true, insertionUncertain = false;
        try {
            if (!ChallengeRecoveryRuntime.checkpoint(server, session, List.of())) return denied();
            // Binding and reserving stop at the first failure, and units already reserved stay in
            // reserved to be refunded below. If the third of five reservations fails, units one
            // and two are settled as not spawned and their costs go into refunded.
            for (Planned planned : plan) {
                if (!ChallengeUnitIdentity.bind(planned.unit().getPersistentData(),
                        identity(session, planned.unit()))) { continueInsertion = false; break; }
                if (hive.reserveChallengeExpense(server, identity(session, planned.unit()),
                        planned.cost()) != ChallengeExpenseLedger.Status.RESERVED) {
                    continueInsertion = false; break;
                }
                reserved.add(planned);
            }
            // This checkpoint records every planned UUID before any insertion; if it fails,
            // nothing is inserted and every reservation is refunded, but recovery is still
            // reported.
            if (continueInsertion && !ChallengeRecoveryRuntime.checkpoint(server, session, unitIds)) {
                continueInsertion = false; recovery = true;
            }
            for (Planned planned : reserved) {
                boolean spawned = false;
                if (continueInsertion && !insertionUncertain && session.end() == null
                        && wave.equals(session.pending())
                        && ChallengeAreaRuntime.isLoaded(level, area)
                        && eligible(level, area, planned.unit())) {
                    try {
                        spawned = level.m_7967_(planned.unit());
                        // A false return while the level lookup already yields this exact unit
                        // leaves the insertion unclear. The unit is therefore listed as
                        // unresolved, its receipt is left reserved, and no later unit is inserted.
                        if (!spawned && level.m_8791_(planned.unit().m_20148_())
                                == planned.unit()) {
                            insertionUncertain = true; recovery = true;
                            unresolved.add(planned.unit().m_20148_());
                            // Insertion state is ambiguous; the receipt stays for reconciliation.
                            continue;
                        }
                    } catch (RuntimeException failure) {
                        // An exception counts as uncertain. The unit is reported inserted only if
                        // the level lookup returns it, it is always listed as unresolved, and its
                        // receipt is not settled.
                        LogUtils.getLogger().warn(
                                "SporeAI challenge insertion interrupted; receipt retained for reconciliation",
                                failure);
                        insertionUncertain = true; recovery = true;
                        if (level.m_8791_(planned.unit().m_20148_())
                                == planned.unit()) inserted.add(planned.unit().m_20148_());
                        unresolved.add(planned.unit().m_20148_());
                        continue;
                    } finally {
                        // This runs even on the continue paths: if the session ended during
                        // insertion and the unit still bears this session's identity, m_146870_ is
                        // called on it.
                        if (session.end() != null && ChallengeUnitIdentity.read(
                                planned.unit().getPersistentData(),
                                planned.unit().m_20148_())
                                .equals(Optional.of(identity(session, planned.unit())))) {
                            planned.unit().m_146870_();
                        }
                    }
                }
                if (spawned) inserted.add(planned.unit().m_20148_());
                var settlement = hive.settleChallengeExpense(server,
                        identity(session, planned.unit()), spawned);
                // A retried settlement can come back DENIED although its receipt is already final.
                // If the current ledger shows the same cost and the expected outcome, it is
                // treated as UNCHANGED.
                if (settlement == ChallengeExpenseLedger.Status.DENIED) {
                    var current = hive.readChallengeExpenses(server, session.mindId());
                    if (current.isPresent() && current.get().sessionId().equals(session.id())
                            && current.get().playerId().equals(session.playerId())) {
                        var receipt = current.get().receipts().get(planned.unit().m_20148_());
                        var expected = spawned ? ChallengeExpenseLedger.Outcome.SPAWNED
                                : ChallengeExpenseLedger.Outcome.REFUNDED;
                        if (receipt != null && receipt.cost() == planned.cost()
                                && receipt.outcome() == expected)
                            settlement = ChallengeExpenseLedger.Status.UNCHANGED;
                    }
                }
                // Only returned costs count as refunded: a fresh REFUNDED, or an UNCHANGED replay
                // for a unit that did not spawn. Any status other than SPAWNED or UNCHANGED, such
                // as REFUND_PENDING or CONFLICT, needs recovery.
                if (settlement == ChallengeExpenseLedger.Status.REFUNDED
                        || (settlement == ChallengeExpenseLedger.Status.UNCHANGED && !spawned)) {
                    refunded += planned.cost();
                } else if (settlement != ChallengeExpenseLedger.Status.SPAWNED
                        && settlement != ChallengeExpenseLedger.Status.UNCHANGED) {
                    unresolved.add(planned.unit().m_20148_());
                    recovery = true;
                }
            }
            if (session.end() == null && !session.settle(wave, inserted, level.m_46467_()))
                recovery = true;
            boolean saved = session.end() == null
                    ? ChallengeRecoveryRuntime.checkpoint(server, session, List.of())
                    : ChallengeRecoveryRuntime.finishAccount(server, session);
            if (!saved) recovery = true;
            // Any end other than COMPLETED counts as cancelled, but a pending recovery still takes
            // precedence.
            boolean cancelled = session.end() != null
                    && session.end() != ChallengeWaveSession.End.COMPLETED;
            return new Result(recovery ? Status.RECOVERY_REQUIRED
                    : cancelled ? Status.CANCELLED : Status.SETTLED,
                    inserted, refunded, unresolved);
        } finally {
            BUSY.get().remove(session);
            // The thread-local is removed once its set is empty, so no per-thread state outlives
            // the outermost deployment.
            if (BUSY.get().isEmpty()) BUSY.remove();
        }
    }
}
