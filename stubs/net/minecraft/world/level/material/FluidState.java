/* Stand-in for Minecraft (host program): the fluid in a block; the flat world holds none. */
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean m_76178_() { return this == EMPTY; }
}
