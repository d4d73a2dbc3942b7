/*
 * Connects action feedback to the server-wide diagnostic ledger and limits diagnostic network
 * requests per player. A ServerStartedEvent binds the static owner server and opens a ledger
 * session, and a ServerStoppingEvent for that same server clears both. Every entry point that
 * reads this shared state is synchronized on the class, so the owner, the session and the budget
 * are read consistently. Recording methods check that the player belongs to the owning server and
 * that the outcome is visible under the failure-reason setting. They then write entries stamped
 * with a session and a non-negative game time.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindActionDiagnosticsService {
    public enum NetworkDecision { ALLOWED, BUSY, UNAVAILABLE }

    private static MinecraftServer owner;
    /**
     * -1 means no session is open, and query treats an expected session of -1 as a request for the
     * first page.
     */
    private static long session = -1L;
    private static final MindActionDiagnosticRequestBudget REQUESTS =
            new MindActionDiagnosticRequestBudget(1024);
    private MindActionDiagnosticsService() {}

    @SubscribeEvent
    public static synchronized void started(ServerStartedEvent event) {
        // A repeated start event for the same server is ignored, so the budget is not reset and no
        // second session is opened.
        if (owner == event.getServer()) return;
        owner = event.getServer();
        REQUESTS.clear();
        session = MindActionDiagnosticLedger.SERVER.startSession();
    }

    @SubscribeEvent
    public static synchronized void stopping(ServerStoppingEvent event) {
        // Stop events from any server other than the owner are ignored.
        if (owner != event.getServer()) return;
        owner = null; session = -1L; REQUESTS.clear();
        MindActionDiagnosticLedger.SERVER.stopSession();
    }

    private static boolean live(ServerPlayer player) {
        // Besides matching the owner, the lookup by the player's UUID on the owner must return
        // this exact object, so a stale player object from an earlier login is not live.
        return owner != null && player != null && player.f_8924_ == owner && owner.m_18695_()
                && owner.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    public static synchronized NetworkDecision acquireNetworkRequest(ServerPlayer player) {
        if (!live(player)) return NetworkDecision.UNAVAILABLE;
        // The budget is keyed by player UUID and is given the current game time.
        return REQUESTS.tryAcquire(player.m_20148_(), owner.m_129783_().m_46467_())
                ? NetworkDecision.ALLOWED : NetworkDecision.BUSY;
    }

    @SubscribeEvent
    public static synchronized void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || owner == null || player.f_8924_ != owner) return;
        ServerPlayer current = owner.m_6846_().m_11259_(player.m_20148_());
        // When the lookup finds a different object under the same UUID, the budget entry is kept,
        // because that newer object still uses it.
        if (current == null || current == player) REQUESTS.remove(player.m_20148_());
    }

    private static boolean visible(MindActionFeedbackRules.Outcome outcome) {
        // Only FAILED outcomes can be hidden, and only when the setting exists and is false. A
        // missing setting shows them.
        return outcome.stage() != MindActionFeedbackRules.Stage.FAILED
                || HiveConfig.SHOW_FAILURE_REASON == null
                || HiveConfig.SHOW_FAILURE_REASON.get();
    }

    static synchronized void emitted(ServerPlayer player, UUID mind,
                                     MindActionFeedbackRules.Outcome outcome, int charged) {
        emitted(player, mind, null, outcome, charged);
    }

    static synchronized void emitted(ServerPlayer player, UUID mind, UUID taskId,
                                     MindActionFeedbackRules.Outcome outcome, int charged) {
        // Failures while recording are swallowed, so diagnostics never interrupt the feedback that
        // triggered them.
        try {
            if (!live(player) || !visible(outcome)) return;
            // Each emitted message gets a fresh random receipt. taskId may be null, and the
            // settlement carries only the charged amount, with -1 in its other two fields.
            MindActionDiagnosticLedger.SERVER.record(session, UUID.randomUUID(), taskId, player.m_20148_(),
                    mind, Math.max(0L, owner.m_129783_().m_46467_()), outcome,
                    new MindActionDiagnosticLedger.Settlement(-1L, charged, -1L));
        } catch (RuntimeException ignored) {}
    }

    static synchronized void observed(ServerPlayer player, UUID mind,
                                      MindActionFeedbackRules.Outcome outcome,
                                      MindActionDiagnosticLedger.Settlement settlement) {
        try {
            if (!live(player) || !visible(outcome)) return;
            UUID receipt = UUID.randomUUID();
            // An observed entry uses its receipt as the task id as well.
            MindActionDiagnosticLedger.SERVER.record(session, receipt, receipt, player.m_20148_(), mind,
                    Math.max(0L, owner.m_129783_().m_46467_()), outcome, settlement);
        } catch (RuntimeException ignored) {}
    }

    public static synchronized List<MindActionDiagnosticLedger.Entry> snapshot(ServerPlayer player, UUID mind) {
        if (!live(player)) return List.of();
        // The filter re-applies visibility, so FAILED entries recorded while the setting was on
        // disappear once it is turned off.
        return MindActionDiagnosticLedger.SERVER.snapshot(player.m_20148_(), mind).stream()
                .filter(entry -> visible(entry.outcome()))
                .toList();
    }

    public record QueryResult(long session, MindActionDiagnosticViewRules.Page page) {}

    public static synchronized QueryResult query(ServerPlayer player, UUID mind,
                                                 MindActionFeedbackRules.Kind kind,
                                                 long expectedSession, long upperSequence,
                                                 long beforeSequence) {
        if (!live(player)) return null;
        // An expected session of -1 asks for the first page and must come with both sequence
        // bounds at 0. Any other value must equal the current session, so ids kept from before a
        // restart get null. Example: with session 5, (5, 40, 20) passes, while (-1, 40, 0) and (5,
        // 0, 20) return null.
        if (expectedSession == -1L) {
            if (upperSequence != 0L || beforeSequence != 0L) return null;
        } else if (expectedSession != session) {
            return null;
        }
        if (beforeSequence > 0L && upperSequence == 0L) return null;
        // The returned session lets the client send it back as expectedSession for the next page.
        return new QueryResult(session, MindActionDiagnosticViewRules.page(
                snapshot(player, mind), kind, upperSequence, beforeSequence));
    }

    static synchronized void paid(ServerPlayer player, UUID mind,
                                  MindActionFeedbackRules.Outcome outcome,
                                  ActionNutrientPayment payment) {
        // paid adds the full live check, which settled alone does not make: settled tests owner
        // and server but not the lookup by UUID.
        if (!live(player)) return;
        settled(player, mind, outcome, payment);
    }

    static synchronized void settled(ServerPlayer player, UUID mind,
                                     MindActionFeedbackRules.Outcome outcome,
                                     ActionNutrientPayment payment) {
        try {
            if (owner == null || player == null || player.f_8924_ != owner || !owner.m_18695_()
                    || !visible(outcome) || !payment.settledFor(player, mind)) return;
            // Payment entries are filed under the payment's own session and id, not the current
            // session, and only when payment.settledFor holds for this player and mind.
            MindActionDiagnosticLedger.SERVER.record(payment.diagnosticSession(), payment.diagnosticId(),
                    payment.diagnosticId(), player.m_20148_(), mind,
                    Math.max(0L, owner.m_129783_().m_46467_()), outcome, payment.diagnosticSettlement());
        } catch (RuntimeException ignored) {}
    }
}
