/*
 * Stand-in for Minecraft (host program): a dimension, its clock and its blocks. Every level is the
 * same flat world: stone from the bottom up to GROUND, air from there on, no fluids, every chunk
 * loaded.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public class Level implements BlockGetter {
    /** The height a body stands at on the ground. */
    public static final int GROUND = 64;
    private final ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    private final WorldBorder border = new WorldBorder();
    protected long gameTime;

    public long m_46467_() { return gameTime; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public WorldBorder m_6857_() { return border; }
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return (pos.m_123342_() >= m_141937_() && pos.m_123342_() < GROUND ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    public boolean m_46805_(BlockPos pos) { return true; }

    public boolean m_46855_(AABB box) { return false; }

    /** Whether the entity's box is free of full blocks and inside the border. */
    public boolean m_45786_(Entity entity) {
        AABB box = entity.m_20191_();
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_ - 1e-7, box.f_82292_ - 1e-7, box.f_82293_ - 1e-7)))
            if (!border.m_61937_(pos) || m_8055_(pos).m_60838_(this, pos)) return false;
        return true;
    }
}
