/*
 * Sends the mod's payloads over its channel: from the client to the server, or from the server to
 * one player.
 */
package com.sx.sporeaimod.network;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.CHANNEL.sendToServer(new PayloadRegistrar.Packet(payload));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new PayloadRegistrar.Packet(payload));
    }
}
