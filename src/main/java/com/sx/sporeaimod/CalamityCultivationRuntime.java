/*
 * Which minds may cultivate calamities through their native proto: an entity is a mind's tracked
 * native proto when it carries the mind's id and the hive tracks a proto for that mind; a mind may
 * start a managed deployment while it could act in the world through its body.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class CalamityCultivationRuntime {
    private CalamityCultivationRuntime() {}

    public static UUID trackedNativeMind(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return null;
        UUID mind = MindIdentityManager.peekMindId(entity);
        return mind != null && HiveWorldData.get(level.m_7654_().m_129783_()).hasTrackedProto(mind) ? mind : null;
    }

    /** A managed deployment goes out for the mind itself, whatever the purpose; no player needs to be present. */
    public static boolean canStartManaged(ServerLevel level, UUID mind, DeploymentPurpose purpose) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        return hive.peekMindName(mind) != null && MindLifecycleRules.canExecuteWorldActions(true,
                MultiMindWorldData.get(overworld).isArchived(mind), hive.isPermanentlyDead(mind),
                overworld.m_46467_() < hive.getHibernationUntil(mind), hive.getMetaState(mind) == 4,
                hive.isMindGirlDormant(mind), hive.hasTrackedProto(mind));
    }
}
