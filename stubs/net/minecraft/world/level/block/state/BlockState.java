/* Stand-in for Minecraft (host program): a block as it stands at a position. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block m_60734_() { return block; }

    public boolean m_60838_(BlockGetter level, BlockPos pos) { return block.full; }

    public FluidState m_60819_() { return FluidState.EMPTY; }
}
