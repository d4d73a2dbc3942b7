/* Stand-in for Minecraft (host program): the 16x16 column of blocks a position lies in. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** The chunk as one long, x in the low half. */
    public long m_45588_() { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
}
