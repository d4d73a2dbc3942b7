/*
 * Carries the guide page's metamorphosis progress between client and server: a Request names a
 * fresh request id, and the server (MetamorphosisProgressServer.receive) answers with a Snapshot
 * of the player's active mind echoing that id; an empty mind id means no mind. On the client a
 * snapshot goes to the handler the page set last.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class MetamorphosisProgressPayloads {
    /**
     * Starts as a no-op, so a snapshot that arrives before any page sets a handler is dropped.
     * Being volatile, a handler set on one thread is seen by whichever thread runs the enqueued
     * client work.
     */
    private static volatile Consumer<Snapshot> clientHandler = snapshot -> {};

    private MetamorphosisProgressPayloads() {}

    /**
     * The request carries only its id; the server echoes it in the Snapshot so the page can tell a
     * reply to its latest request from a stale one.
     */
    public record Request(UUID request) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "metamorphosis_progress_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130077_(value.request()), buffer -> new Request(buffer.m_130259_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(UUID request, String mind, String name, MetamorphosisProgressRules.Facts facts)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "metamorphosis_progress_snapshot"));
        /**
         * The encoder and the decoder below must keep the same field order. Each boolean, double
         * and long is read back in exactly the order it was written, matching the order of Facts'
         * constructor.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> {
                    MetamorphosisProgressRules.Facts facts = value.facts();
                    // The mind id is capped at 36 characters, the length of a UUID's text form,
                    // and the name at 128. The decoder uses the same caps, so a longer string
                    // fails on both sides.
                    buffer.m_130077_(value.request()).m_130072_(value.mind(), 36).m_130072_(value.name(), 128)
                            .m_130130_(facts.metaState());
                    buffer.writeBoolean(facts.enabled());
                    buffer.writeBoolean(facts.mindAvailable());
                    buffer.writeBoolean(facts.totem());
                    buffer.writeBoolean(facts.star());
                    buffer.writeBoolean(facts.egg());
                    buffer.writeBoolean(facts.rescued());
                    buffer.writeDouble(facts.affection());
                    buffer.writeDouble(facts.requiredAffection());
                    buffer.writeLong(facts.gameTime());
                    buffer.writeLong(facts.hatchTick());
                    // The cocoon is sent as an enum and decoded back through
                    // MetamorphosisProgressRules.Cocoon's class.
                    buffer.m_130068_(facts.cocoon());
                },
                buffer -> new Snapshot(buffer.m_130259_(), buffer.m_130136_(36), buffer.m_130136_(128),
                        new MetamorphosisProgressRules.Facts(buffer.m_130242_(), buffer.readBoolean(),
                                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                                buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readLong(),
                                buffer.readLong(), buffer.m_130066_(MetamorphosisProgressRules.Cocoon.class))));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // Work is enqueued so that receive runs on the server's main thread rather than the
        // network thread. A context without a ServerPlayer is ignored.
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) MetamorphosisProgressServer.receive(player, packet);
        }));
        // Whatever handler is current when the work runs gets the snapshot, not the one current
        // when the packet arrived.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (packet, context) -> context.enqueueWork(() -> clientHandler.accept(packet)));
    }

    public static void send(Request request) {
        PacketDistributor.sendToServer(request);
    }

    public static void reply(ServerPlayer player, Snapshot snapshot) {
        PacketDistributor.sendToPlayer(player, snapshot);
    }

    /**
     * Replaces any earlier handler, so only the page that registered last receives snapshots.
     */
    public static void setClientHandler(Consumer<Snapshot> handler) {
        clientHandler = handler;
    }
}
