/* Stand-in for Minecraft (host program): the world border, at its default size around 0, 0. */
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final int HALF = 29_999_984;

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() >= -HALF && pos.m_123341_() < HALF && pos.m_123343_() >= -HALF && pos.m_123343_() < HALF;
    }
}
