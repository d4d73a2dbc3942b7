/*
 * Wraps one nutrient-spending action. begin deducts the cost through HivemindAIController and
 * works out how much came from the mind's pool and how much from the player's private pool by
 * comparing each balance before and after. delivered records what the action actually used. close
 * asks the receipt for a refund and credits each pool back, capping at Integer.MAX_VALUE. The
 * settlement stored at close is what diagnosticSettlement reports to MindActionDiagnosticsService.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ActionNutrientPayment implements AutoCloseable {
    private final HiveWorldData data;
    private final UUID mindId;
    private final UUID playerId;
    private final ActionNutrientReceipt receipt;
    private final ServerPlayer actor;
    private final UUID diagnosticId = UUID.randomUUID();
    private final long diagnosticSession = MindActionDiagnosticLedger.SERVER.captureSession();
    /**
     * Total taken from both pools; toIntExact throws rather than wrapping if the sum goes past the
     * int range.
     */
    private final int debited;
    /**
     * Set once by close, so a second close does nothing and settledFor can be true only after it.
     */
    private boolean closed;
    private MindActionDiagnosticLedger.Settlement settlement;
    private ActionNutrientPayment(HiveWorldData data, UUID mindId, UUID playerId, int mindDebit, int privateDebit,
                                  ServerPlayer actor) {
        this.data = data;
        this.mindId = mindId;
        this.playerId = playerId;
        this.actor = actor;
        debited = Math.toIntExact((long) mindDebit + privateDebit);
        // The flag records whether the mind's balance is below zero after the debit.
        this.receipt = new ActionNutrientReceipt(mindDebit, privateDebit,
            data.getMindInfectionPoints(mindId) < 0);
    }
    public static ActionNutrientPayment begin(ServerPlayer player, UUID mindId, int amount, boolean allowOverdraft) {
        // Returns null with nothing deducted when an input is missing, the amount is negative, or
        // mindId is not the player's active mind; a refused deduction at tryDeductPoints also
        // gives null.
        if (player == null || mindId == null || amount < 0 || !mindId.equals(MindIdentityManager.resolveActiveMind(player)))
            return null;
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        UUID playerId = player.m_20148_();
        int mindBefore = data.getMindInfectionPoints(mindId), privateBefore = data.getPlayerPoints(playerId);
        if (!HivemindAIController.tryDeductPoints(player, amount, allowOverdraft)) return null;
        // Each debit is the drop in its balance. For example, mind 50 to 10 and private 20 to 20
        // give mindDebit 40 and privateDebit 0.
        return new ActionNutrientPayment(data, mindId, playerId,
            Math.toIntExact((long) mindBefore - data.getMindInfectionPoints(mindId)),
            Math.toIntExact((long) privateBefore - data.getPlayerPoints(playerId)), player);
    }
    public void delivered(int amount) { receipt.delivered(amount); }
    public int charged() { return receipt.charged(); }
    public MindActionDiagnosticLedger.Settlement diagnosticSettlement() {
        return settlement != null ? settlement :
            new MindActionDiagnosticLedger.Settlement(debited, charged(), -1L);
    }
    boolean settledFor(ServerPlayer player, UUID mind) {
        return closed && player == actor && mindId.equals(mind);
    }
    UUID diagnosticId() { return diagnosticId; }
    long diagnosticSession() { return diagnosticSession; }
    void observeSettlement(MindActionFeedbackRules.Outcome outcome) {
        MindActionDiagnosticsService.settled(actor, mindId, outcome, this);
    }
    @Override public void close() {
        if (closed) return;
        closed = true;
        ActionNutrientReceipt.Refund refund = receipt.settle();
        // Balances are read before refunding, so credited measures what was really added after the
        // cap.
        int mindBefore = data.getMindInfectionPoints(mindId);
        int privateBefore = data.getPlayerPoints(playerId);
        if (refund.mind() > 0)
            data.setMindInfectionPoints(mindId, (int) Math.min(Integer.MAX_VALUE,
                (long) data.getMindInfectionPoints(mindId) + refund.mind()));
        if (refund.privatePoints() > 0)
            data.setPlayerPoints(playerId, (int) Math.min(Integer.MAX_VALUE,
                (long) data.getPlayerPoints(playerId) + refund.privatePoints()));
        try {
            long credited = (long) data.getMindInfectionPoints(mindId) - mindBefore +
                data.getPlayerPoints(playerId) - privateBefore;
            settlement = new MindActionDiagnosticLedger.Settlement(debited, charged(), credited);
        } catch (RuntimeException ignored) {
        }
    }
}
