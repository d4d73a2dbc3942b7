/* Stand-in for Forge (host program): names the player a packet goes to. */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public record PacketTarget(Object target) {}

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(target.get());
    }
}
