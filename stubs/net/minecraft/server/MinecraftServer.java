/*
 * Stand-in for Minecraft (host program): the integrated server of one flat overworld saved in a
 * world folder, whose entities it loads as it starts. Work handed to it runs on its own thread when
 * the game pumps its tasks.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;
import java.util.List;

public class MinecraftServer extends BlockableEventLoop {
    private final Path worldDir;
    private final GameProfile owner;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList players = new PlayerList();
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldDir, GameProfile owner) {
        this.worldDir = worldDir;
        this.owner = owner;
        overworld.loadEntities();
    }

    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.id()); }
    public PlayerList m_6846_() { return players; }
    public GameProfile m_236731_() { return owner; }
    public ServerLevel m_129783_() { return overworld; }
    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); }

    /** The level of a dimension: the overworld, the only one; null for any other. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return dimension.equals(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld")))
                ? overworld : null;
    }
    public Commands getCommands() { return commands; }

    /** No operator list is kept: every player has the default permission level. */
    public int permissionLevel(GameProfile profile) { return 0; }

    /** Saves the world: its saved data and its entities, as the host does when it autosaves and stops. */
    public void save() {
        overworld.m_8895_().m_78151_();
        overworld.saveEntities();
    }
}
