/*
 * Stand-in for Minecraft (host program): the integrated server of one flat overworld saved in a
 * world folder. Work handed to it runs on its own thread when the game pumps its tasks.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final GameProfile owner;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList players = new PlayerList();
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldDir, GameProfile owner) {
        this.worldDir = worldDir;
        this.owner = owner;
    }

    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.id()); }
    public PlayerList m_6846_() { return players; }
    public GameProfile m_236731_() { return owner; }
    public ServerLevel m_129783_() { return overworld; }
    public boolean m_18695_() { return Thread.currentThread() == thread; }
    public Commands getCommands() { return commands; }

    /** No operator list is kept: every player has the default permission level. */
    public int permissionLevel(GameProfile profile) { return 0; }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks; false when there were none. */
    public boolean runAllTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) task.run();
        return ran;
    }
}
