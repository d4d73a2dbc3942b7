/*
 * Builds chat feedback for war dispatch requests and core raid tasks, and decides whether a mind
 * may start a new raid. Rejections wrap a reason-specific translated message inside a general
 * failure message. Progress and end notices go to online players whose active mind is the raid's
 * source, or who are that mind's favored player. A static set of task ids makes each raid's end
 * notice go out once, and clear and retain keep that set in step with the stored raid records.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class WarDispatchFeedback {
    private WarDispatchFeedback() {
    }

    /**
     * Task ids whose end notice was already sent. The set is static and unsynchronized, so all
     * levels share it; ended adds to it, clear empties it, and retain prunes it.
     */
    private static final Set<UUID> NOTIFIED = new HashSet<>();

    /**
     * Nests the reason key inside the failure key. For example, reason "cooldown" with argument 2
     * becomes spore_ai.dispatch.reason.cooldown filled with 2, shown as the argument of
     * spore_ai.dispatch.failed.
     */
    public static Component message(WarDispatchResult result) {
        return Component.m_237110_(
                "spore_ai.dispatch.failed",
                Component.m_237110_(
                        "spore_ai.dispatch.reason." + result.reason(),
                        result.arguments().toArray()
                )
        );
    }

    /**
     * Uses the same text as message(result), but routes it through the feedback service under the
     * player's active mind, with a rejected-dispatch rule chosen by the reason.
     */
    public static Component message(ServerPlayer player, WarDispatchResult result) {
        return MindActionFeedbackService.message(
                player.f_8924_,
                MindIdentityManager.resolveActiveMind(player),
                MindActionFeedbackRules.rejected(
                        MindActionFeedbackRules.Kind.DISPATCH,
                        result.reason()
                ),
                message(result)
        );
    }

    /**
     * The requested unit count only selects the accepted rule; the caller supplies the detail
     * text.
     */
    public static Component accepted(ServerPlayer player, int requested, Component detail) {
        return MindActionFeedbackService.message(
                player.f_8924_,
                MindIdentityManager.resolveActiveMind(player),
                MindActionFeedbackRules.acceptedDispatch(requested),
                detail
        );
    }

    /**
     * Returns the component without sending it; progress sends the same rule and arguments
     * (members gathered, units requested, charged) to each listener as a task update.
     */
    public static Component progressMessage(
            ServerLevel sourceLevel,
            WarCoreRaidRecord record
    ) {
        return MindActionFeedbackService.message(
                sourceLevel.m_7654_(),
                record.sourceMindId(),
                MindActionFeedbackRules.dispatchProgress(
                        record.requestedUnits(),
                        record.members().size()
                ),
                Component.m_237110_(
                        "spore_ai.action_feedback.dispatch_progress",
                        record.members().size(),
                        record.requestedUnits(),
                        record.charged()
                )
        );
    }

    static void progress(
            ServerLevel sourceLevel,
            WarCoreRaidRecord record
    ) {
        final HiveWorldData hive = HiveWorldData.get(
                sourceLevel.m_7654_().m_129783_()
        );
        // A player is notified either because their active mind is the source or because the
        // source mind favors them; matching both still sends only once.
        for (ServerPlayer listener
                : sourceLevel.m_7654_().m_6846_().m_11314_()) {
            if (record.sourceMindId().equals(hive.getActiveMind(listener.m_20148_()))
                    || listener.m_20148_().equals(
                            hive.getFavoredPlayer(record.sourceMindId())
                    )) {
                MindActionFeedbackService.sendTask(
                        listener,
                        record.sourceMindId(),
                        record.taskId(),
                        MindActionFeedbackRules.dispatchProgress(
                                record.requestedUnits(),
                                record.members().size()
                        ),
                        Component.m_237110_(
                                "spore_ai.action_feedback.dispatch_progress",
                                record.members().size(),
                                record.requestedUnits(),
                                record.charged()
                        )
                );
            }
        }
    }

    static void clear() {
        NOTIFIED.clear();
    }

    /**
     * Keeps only ids of tasks that still have a record, so ids of removed raids do not pile up in
     * the set.
     */
    static void retain(Collection<WarCoreRaidRecord> records) {
        NOTIFIED.retainAll(records.stream().map(WarCoreRaidRecord::taskId).toList());
    }

    static void ended(
            ServerLevel sourceLevel,
            WarCoreRaidRecord record,
            WarCoreRaidEndReason reason
    ) {
        // Each task is announced as ended only once
        if (!NOTIFIED.add(record.taskId())) {
            return;
        }
        // Hive data is read from the server's overworld, whatever level the raid came from.
        final HiveWorldData hive = HiveWorldData.get(
                sourceLevel.m_7654_().m_129783_()
        );
        // Built once before the loop, so every listener gets the same detail with source and
        // target mind names and the translated end reason.
        final MutableComponent detail = Component.m_237110_(
                "spore_ai.dispatch.ended",
                hive.getMindName(record.sourceMindId()),
                hive.getMindName(record.targetMindId()),
                Component.m_237115_(
                        "spore_ai.core_raid.reason." + reason.name()
                ),
                record.members().size(),
                record.charged()
        );
        for (ServerPlayer listener :
                sourceLevel.m_7654_().m_6846_().m_11314_()) {
            if (record.sourceMindId().equals(
                    hive.getActiveMind(listener.m_20148_())
            )
                    || listener.m_20148_().equals(
                            hive.getFavoredPlayer(record.sourceMindId())
                    )) {
                MindActionFeedbackService.sendTask(
                        listener,
                        record.sourceMindId(),
                        record.taskId(),
                        MindActionFeedbackRules.endedDispatch(
                                reason.name(),
                                record.members().size()
                        ),
                        detail
                );
            }
        }
        // Logs once per task after the sends, even when no player was online to receive them.
        LogUtils.getLogger().info(
                "[CoreRaid] ended task={} source={} target={} reason={} members={} charged={}",
                record.taskId(),
                record.sourceMindId(),
                record.targetMindId(),
                reason,
                record.members().size(),
                record.charged()
        );
    }

    static WarDispatchResult availability(
            MultiMindWorldData worldData,
            UUID sourceMind,
            long gameTime,
            int activeLimit
    ) {
        // Only the first record whose source is this mind is checked; later ones are ignored.
        final WarCoreRaidRecord existing = worldData.getWarCoreRaids().stream()
                .filter(record -> sourceMind.equals(record.sourceMindId()))
                .findFirst()
                .orElse(null);
        // An active raid wins over a cooldown, so a mind with a raid under way always gets
        // "pending".
        if (existing != null && existing.active()) {
            return WarDispatchResult.denied("pending");
        }
        // For example, cooldownUntil 1000 at gameTime 961 leaves 39 ticks, and (39 + 19) / 20
        // gives 2 seconds.
        if (existing != null && gameTime < existing.cooldownUntil()) {
            // Remaining cooldown in seconds, rounded up from ticks
            return WarDispatchResult.denied(
                    "cooldown",
                    (existing.cooldownUntil() - gameTime + 19L) / 20L
            );
        }
        // Counts active raids across all minds, not just this source.
        final long active = worldData.getWarCoreRaids().stream()
                .filter(WarCoreRaidRecord::active)
                .count();
        // The limit is inclusive: 3 active with a limit of 3 is denied, and a limit of 0 or less
        // denies every dispatch.
        if (active >= activeLimit) {
            return WarDispatchResult.denied("concurrent", active, activeLimit);
        }
        // The cap of 256 records applies only when this mind has no record yet, so a mind that
        // already has one is not blocked by it.
        if (existing == null
                && worldData.getWarCoreRaids().size()
                        >= 256) {
            return WarDispatchResult.denied("records");
        }
        return WarDispatchResult.success();
    }
}
