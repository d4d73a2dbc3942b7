/*
 * Maps players and entities to minds. A player's active mind is the one HiveWorldData binds to the
 * player; a mind entity is the body HiveWorldData registers for a known mind, which carries the
 * mind's id in its persistent data; a mind's short id is the first eight characters of its id.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindIdentityManager {
    private MindIdentityManager() {}

    /** The player's active mind in the world's hive data, or null when the player has none. */
    public static UUID resolveActiveMind(ServerPlayer player) {
        return HiveWorldData.get(player.f_8924_.m_129783_()).getActiveMind(player.m_20148_());
    }

    public static boolean isMindEntity(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        return hive.getKnownMindIds().stream().anyMatch(mind -> entity.m_20148_().equals(hive.getKnownMindBodyId(mind)));
    }

    /** No hive tumor entity is registered in this build, so no entity is one. */
    public static boolean isHiveTumor(Entity entity) { return false; }

    public static String shortId(UUID mind) {
        return mind.toString().substring(0, 8);
    }

    /** A live entity of the server's levels that carries the mind's id, or null. */
    public static Entity findMindEntity(MinecraftServer server, UUID mind) {
        for (ServerLevel level : server.m_129785_())
            for (Entity entity : level.m_8583_())
                if (entity.m_6084_() && mind.equals(peekMindId(entity))) return entity;
        return null;
    }

    /** The mind whose body the entity is, or null. */
    public static UUID peekMindId(Entity entity) {
        if (entity == null) return null;
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_("spore_ai.mind") ? data.m_128342_("spore_ai.mind") : null;
    }
}
