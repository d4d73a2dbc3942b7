/* Stand-in for Minecraft (host program): a dimension and its clock. */
package net.minecraft.world.level;

public class Level {
    protected long gameTime;

    public long m_46467_() { return gameTime; }
}
