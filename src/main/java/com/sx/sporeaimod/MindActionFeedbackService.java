/*
 * Builds localized action feedback messages, shows them to players in chat and hands each shown
 * message to MindActionDiagnosticsService. Every sending path does the same three steps in order.
 * It drops FAILED outcomes when failure reasons are switched off, colours the message red for
 * FAILED and grey otherwise, and only then records it, so the ledger holds only what the player
 * actually saw. Payment-backed results go through paid, which waits until the payment is settled
 * for this player and mind and shows the charged amount. The remaining helpers only build detail
 * components for these messages.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Sends action feedback messages to players and records them for diagnostics. */
public final class MindActionFeedbackService {
    private MindActionFeedbackService() {
    }

    public static Component message(MinecraftServer server, UUID mind,
                                    MindActionFeedbackRules.Outcome result,
                                    Component detail) {
        // Without a mind, the name is a translated no-mind label and the short id is a dash. Kind
        // and stage become lowercase key suffixes using Locale.ROOT, so stage FAILED always maps
        // to spore_ai.action_feedback.stage.failed whatever the server locale.
        Object name = mind == null ? Component.m_237115_("spore_ai.action_feedback.no_mind")
                : HiveWorldData.get(server.m_129783_()).getMindName(mind);
        String shortId = mind == null ? "—" : MindIdentityManager.shortId(mind);
        return Component.m_237110_("spore_ai.action_feedback.message", name, shortId,
                Component.m_237115_("spore_ai.action_feedback.kind."
                        + result.kind().name().toLowerCase(Locale.ROOT)),
                Component.m_237115_("spore_ai.action_feedback.stage."
                        + result.stage().name().toLowerCase(Locale.ROOT)),
                detail);
    }

    public static void send(ServerPlayer player, UUID mind,
                            MindActionFeedbackRules.Outcome result, Component detail) {
        // -1 is passed as the charged amount when the message is not tied to a charge.
        send(player, mind, result, detail, -1);
    }

    private static void send(ServerPlayer player, UUID mind,
                             MindActionFeedbackRules.Outcome result, Component detail,
                             int charged) {
        send(player, mind, null, result, detail, charged);
    }

    public static void sendTask(ServerPlayer player, UUID mind, UUID taskId,
                                MindActionFeedbackRules.Outcome result, Component detail) {
        // Task feedback requires a task id, and a null one throws before anything is sent.
        send(player, mind, Objects.requireNonNull(taskId), result, detail, -1);
    }

    private static void send(ServerPlayer player, UUID mind, UUID taskId,
                             MindActionFeedbackRules.Outcome result, Component detail,
                             int charged) {
        // Suppressed failures return before sending, so they are neither shown nor recorded.
        if (result.stage() == MindActionFeedbackRules.Stage.FAILED
                && HiveConfig.SHOW_FAILURE_REASON != null
                && !HiveConfig.SHOW_FAILURE_REASON.get()) {
            return;
        }
        player.m_213846_(message(player.f_8924_, mind, result, detail).m_6881_()
                .m_130940_(result.stage() == MindActionFeedbackRules.Stage.FAILED
                        ? ChatFormatting.RED : ChatFormatting.GRAY));
        // Only a message that was sent to the player enters diagnostics.
        MindActionDiagnosticsService.emitted(player, mind, taskId, result, charged);
    }

    public static void observed(ServerPlayer player, UUID mind,
                                MindActionFeedbackRules.Outcome result, Component detail,
                                MindActionDiagnosticLedger.Settlement settlement) {
        if (result.stage() == MindActionFeedbackRules.Stage.FAILED
                && HiveConfig.SHOW_FAILURE_REASON != null
                && !HiveConfig.SHOW_FAILURE_REASON.get()) return;
        player.m_213846_(message(player.f_8924_, mind, result, detail).m_6881_()
                .m_130940_(result.stage() == MindActionFeedbackRules.Stage.FAILED
                        ? ChatFormatting.RED : ChatFormatting.GRAY));
        // Unlike send, this records the settlement supplied by the caller instead of building one
        // from a charged amount.
        MindActionDiagnosticsService.observed(player, mind, result, settlement);
    }

    public static void insufficient(ServerPlayer player, UUID mind,
                                    MindActionFeedbackRules.Kind kind, int required) {
        // Missing nutrients are reported as a rejection with the reason "nutrients" and a detail
        // showing the required and available points.
        send(player, mind, MindActionFeedbackRules.rejected(
                kind, "nutrients"),
                nutrientDetail(player, mind, required));
    }

    /** Detail showing the required nutrients and the mind's and player's current points. */
    public static Component nutrientDetail(ServerPlayer player, UUID mind, int required) {
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        return Component.m_237110_("spore_ai.action_feedback.nutrients",
                required, mind == null ? 0 : hive.getMindInfectionPoints(mind),
                hive.getPlayerPoints(player.m_20148_()));
    }

    public static Component inserted(MindActionFeedbackRules.Outcome result, Component unit) {
        // Shows the actual count before the requested count, for example actual 3 and requested 5.
        return Component.m_237110_("spore_ai.action_feedback.inserted",
                result.actual(), result.requested(), unit);
    }

    public static Component settled(Component detail, int amount) {
        return Component.m_237110_("spore_ai.action_feedback.settled", detail, amount);
    }

    public static void completed(ServerPlayer player, UUID mind,
                                 MindActionFeedbackRules.Kind kind, int requested,
                                 int actual, Component detail, int charged) {
        // The charged amount is both shown in the detail and passed on to diagnostics.
        send(player, mind, MindActionFeedbackRules.spawned(kind, requested, actual),
                settled(detail, charged), charged);
    }

    /** Reports a completed action once its payment has settled. */
    public static void completed(ServerPlayer player, UUID mind,
                                 MindActionFeedbackRules.Kind kind, int requested,
                                 int actual, Component detail,
                                 ActionNutrientPayment payment) {
        paid(player, mind, MindActionFeedbackRules.spawned(kind, requested, actual),
                detail, payment);
    }

    /** Publishes a result only after its payment settled; without a payment it is sent directly. */
    public static void paid(ServerPlayer player, UUID mind,
                            MindActionFeedbackRules.Outcome result, Component detail,
                            ActionNutrientPayment payment) {
        if (payment == null) {
            send(player, mind, result, detail);
            return;
        }
        // An unsettled payment publishes nothing at all, neither in chat nor in diagnostics.
        if (!payment.settledFor(player, mind)) return;
        if (result.stage() == MindActionFeedbackRules.Stage.FAILED
                && HiveConfig.SHOW_FAILURE_REASON != null
                && !HiveConfig.SHOW_FAILURE_REASON.get()) return;
        // The amount shown comes from payment.charged(), not from the caller.
        player.m_213846_(message(player.f_8924_, mind, result,
                settled(detail, payment.charged())).m_6881_()
                .m_130940_(result.stage() == MindActionFeedbackRules.Stage.FAILED
                        ? ChatFormatting.RED : ChatFormatting.GRAY));
        MindActionDiagnosticsService.paid(player, mind, result, payment);
    }

    public static void failed(ServerPlayer player, UUID mind,
                              MindActionFeedbackRules.Kind kind, String reason,
                              Component detail) {
        send(player, mind, MindActionFeedbackRules.rejected(kind, reason), detail);
    }

    public static Component authorityDetail(ServerPlayer player, UUID mind) {
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.f_8924_.m_129783_());
        // Reasons are checked in a fixed priority and the first match wins: changed active mind,
        // archived, permanent death, recovery, hibernation, dormancy, and otherwise the generic
        // authority key. For example, a mind that is both archived and dormant reports archived.
        // Objects.equals lets a null mind be compared without throwing.
        String reason = !Objects.equals(mind, MindIdentityManager.resolveActiveMind(player))
                ? "active_changed"
                : multi.isArchived(mind) ? "archived"
                : hive.isPermanentlyDead(mind) ? "permanent_death" : hive.isNativeRecoveryActive(mind) ? "recovering"
                : player.m_284548_().m_46467_() < hive.getHibernationUntil(mind) ? "hibernating"
                : hive.isMindGirlDormant(mind) ? "dormant" : "authority";
        return Component.m_237115_("spore_ai.action_feedback." + reason);
    }

    public static void response(ServerPlayer player, UUID mind,
                                PromptRouteDecision decision, boolean playerChat,
                                boolean actionsAllowed, boolean payloadPresent,
                                PendingActionTransaction before,
                                PendingActionTransaction after, long now) {
        // Nothing is sent when responseFeedback returns empty.
        MindActionFeedbackRules.responseFeedback(decision, playerChat, actionsAllowed,
                payloadPresent, before, after, now).ifPresent(result -> {
                    // A WAITING result names the clarification stage of the after transaction, so
                    // after must be non-null whenever the rules yield WAITING. Every other result
                    // uses the missing_action key.
                    String key = result.stage() == MindActionFeedbackRules.Stage.WAITING
                            ? "clarification." + after.stage().name().toLowerCase(Locale.ROOT)
                            : "missing_action";
                    send(player, mind, result, Component.m_237115_(
                            "spore_ai.action_feedback." + key));
                });
    }
}
