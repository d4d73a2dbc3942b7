/*
 * Decides whether a player may run world actions for a mind. It refuses first when native recovery
 * is active or when MindBodyLifecycleRules does not allow declaring the mind's body state. It then
 * passes the remaining facts, read from the hive and multi-mind world data, to
 * MindLifecycleRules.canExecuteWorldActions.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Decides whether a player may perform world actions for a mind. */
public final class MindActionAuthority {

    private MindActionAuthority() {
    }

    public static boolean canExecuteWorldActions(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        // The mind resolved as the player's active one is compared with mindId below, so acting
        // for any other mind is reported to MindLifecycleRules as not active.
        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (hive.isNativeRecoveryActive(mindId)) {
            return false;
        }
        // A mind whose body state does not allow declaring a body cannot act.
        MultiMindWorldData multi = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (!MindBodyLifecycleRules.canDeclare(
                hive.bodyState(mindId, multi.isArchived(mindId)))) {
            return false;
        }
        // Hibernation counts only while the current game time is strictly below the stored
        // until-time, so at equality it has already ended.
        long now = player.m_284548_().m_46467_();
        // Meta state 4 marks the human form.
        boolean humanForm = hive.getMetaState(mindId) == 4;
        return MindLifecycleRules.canExecuteWorldActions(
                mindId.equals(activeMindId),
                multi.isArchived(mindId),
                hive.isPermanentlyDead(mindId),
                now < hive.getHibernationUntil(mindId),
                humanForm,
                hive.isMindGirlDormant(mindId),
                hive.hasTrackedProto(mindId));
    }
}
