/* Stand-in for Minecraft (host program): a level on the server; ticking advances its clock. */
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer m_7654_() { return server; }

    public void tick() { gameTime++; }
}
