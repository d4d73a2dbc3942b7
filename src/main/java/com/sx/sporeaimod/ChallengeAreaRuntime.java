/*
 * Reports whether a challenge area can run in the given level. Level and area must be non-null,
 * the server must pass m_18695_ and the dimension id must match. The height span and the two
 * corners must fit the level bounds and the m_6857_ border.
 */
package com.sx.sporeaimod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;

public final class ChallengeAreaRuntime {
    private ChallengeAreaRuntime() {}

    public static boolean isLoaded(ServerLevel level, ChallengeArea area) {
        if (level == null || area == null || !level.m_7654_().m_18695_()
                || !level.m_46472_().m_135782_().toString().equals(area.dimension())
                || area.y() - area.radius() < level.m_141937_()
                || area.y() + area.radius() >= level.m_151558_()) return false;
        WorldBorder border = level.m_6857_();
        if (!border.m_61937_(new BlockPos(area.x() - area.radius(), area.y(),
                area.z() - area.radius()))
                || !border.m_61937_(new BlockPos(area.x() + area.radius(), area.y(),
                area.z() + area.radius()))) return false;
        // Chunk coordinates are scaled by 16 into a block position at the area's height. The
        // dimension argument is ignored, since the level was matched above.
        return area.allChunksLoaded((dimension, chunkX, chunkZ) -> level.m_46805_(new BlockPos(chunkX * 16, area.y(),
                chunkZ * 16)));
    }
}
