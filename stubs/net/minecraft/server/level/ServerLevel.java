/* Stand-in for Minecraft (host program): a level on the server, all loaded; ticking advances its clock. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import java.util.UUID;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private DimensionDataStorage storage;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer m_7654_() { return server; }

    /** The level's saved data, kept in the world folder's data directory. */
    public DimensionDataStorage m_8895_() {
        if (storage == null) storage = new DimensionDataStorage(server.m_129843_(LevelResource.f_78182_).resolve("data"));
        return storage;
    }

    public void tick() { gameTime++; }

    /** The entity with that id in this level; the stand-in's only entities are the players. */
    public Entity m_8791_(UUID id) { return server.m_6846_().m_11259_(id); }

    /** The flat world is loaded and ticking everywhere. */
    public boolean m_46805_(BlockPos pos) { return true; }
    public boolean m_143319_(long chunk) { return true; }
    public boolean m_143340_(BlockPos pos) { return true; }
}
