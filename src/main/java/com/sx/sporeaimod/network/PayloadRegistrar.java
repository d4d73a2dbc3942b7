/*
 * Registers the mod's payloads on its one Forge channel. Every payload travels as one Forge message
 * that carries the payload's type id and then the payload's own codec bytes; on arrival the handler
 * registered for that id runs, and only on the side it was registered for.
 */
package com.sx.sporeaimod.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PayloadRegistrar {
    public interface Context {
        void enqueueWork(Runnable work);

        /** The sending player on the server; null on the client. */
        Player player();
    }

    @FunctionalInterface
    public interface Handler<T> {
        void handle(T payload, Context context);
    }

    private record Entry<T extends CustomPacketPayload>(boolean toServer, StreamCodec<FriendlyByteBuf, T> codec,
                                                        Handler<T> handler) {}

    /** Wraps a payload for the Forge channel, which picks its message by exact class. */
    record Packet(CustomPacketPayload payload) {}

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new HashMap<>();
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("spore_ai", "main"), () -> "1", "1"::equals, "1"::equals);

    static {
        CHANNEL.registerMessage(0, Packet.class, PayloadRegistrar::write, PayloadRegistrar::read,
                (packet, context) -> handle(packet.payload(), context.get()));
    }

    public <T extends CustomPacketPayload> void playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, Handler<T> handler) {
        ENTRIES.put(type.id(), new Entry<>(true, codec, handler));
    }

    public <T extends CustomPacketPayload> void playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, Handler<T> handler) {
        ENTRIES.put(type.id(), new Entry<>(false, codec, handler));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Entry<T> entry(ResourceLocation id) {
        return (Entry<T>) Objects.requireNonNull(ENTRIES.get(id), "unregistered payload");
    }

    private static <T extends CustomPacketPayload> void write(Packet packet, FriendlyByteBuf buffer) {
        ResourceLocation id = packet.payload().type().id();
        buffer.m_130072_(id.toString(), 256);
        Entry<T> entry = entry(id);
        @SuppressWarnings("unchecked")
        T payload = (T) packet.payload();
        entry.codec().encode(buffer, payload);
    }

    private static Packet read(FriendlyByteBuf buffer) {
        ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(256));
        return new Packet(entry(id).codec().decode(buffer));
    }

    private static <T extends CustomPacketPayload> void handle(T payload, NetworkEvent.Context context) {
        Entry<T> entry = entry(payload.type().id());
        if (entry.toServer() != (context.getSender() != null)) return;
        entry.handler().handle(payload, new Context() {
            @Override
            public void enqueueWork(Runnable work) {
                context.enqueueWork(work);
            }

            @Override
            public Player player() {
                return context.getSender();
            }
        });
    }
}
