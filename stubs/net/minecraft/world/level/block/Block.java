/* Stand-in for Minecraft (host program): a kind of block, with its one state. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** Whether the block fills its whole space, so that a body can neither stand in it nor pass it. */
    public final boolean full;
    private final BlockState state = new BlockState(this);

    public Block(boolean full) { this.full = full; }

    public BlockState m_49966_() { return state; }
}
