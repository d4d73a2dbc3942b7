/*
 * Maps players to minds. A player's active mind is the one HiveWorldData binds to the player; a
 * mind's short id is the first eight characters of its id.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindIdentityManager {
    private MindIdentityManager() {}

    /** The player's active mind in the world's hive data, or null when the player has none. */
    public static UUID resolveActiveMind(ServerPlayer player) {
        return HiveWorldData.get(player.f_8924_.m_129783_()).getActiveMind(player.m_20148_());
    }

    public static String shortId(UUID mind) {
        return mind.toString().substring(0, 8);
    }
}
