/*
 * Stand-in for Minecraft (host program): a logged-in player on the server, who starts at the world's
 * spawn on the ground at 0, 0; messages go to its connection.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.function.Consumer;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    /** Where the player's messages go: the client's chat. */
    public final Consumer<Component> connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, Consumer<Component> connection) {
        super(level, profile);
        this.f_8924_ = server;
        this.connection = connection;
        m_7678_(0.5, Level.GROUND, 0.5, 0, 0);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public boolean m_20310_(int level) {
        return f_8924_.permissionLevel(m_36316_()) >= level;
    }

    public void m_213846_(Component message) {
        connection.accept(message);
    }
}
