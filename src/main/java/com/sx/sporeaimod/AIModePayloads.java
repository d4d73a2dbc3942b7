/*
 * Carries the AI-mode settings exchange: the client sends a Request, and the server answers with a
 * Snapshot built from AIModeSettingsService. Each payload wraps an AIModeProtocol record, and the
 * codec encodes it to bytes with AIModeProtocol. Server handling is queued through enqueueWork,
 * and the reply goes only to the ServerPlayer who sent the request. On the client, begin records
 * the request id in CLIENT before the packet is sent, the Snapshot handler hands the reply to
 * CLIENT, and screens read it through clientSnapshot.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AIModePayloads {
    /**
     * Client-side slot that tracks the outstanding request id and the last accepted reply;
     * clearClient empties it.
     */
    private static final AIModeClientState CLIENT = new AIModeClientState();

    private AIModePayloads() {}

    public record Request(AIModeProtocol.Request data) implements CustomPacketPayload {
        public Request { Objects.requireNonNull(data); }
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "ai_mode_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec(
                (request, buf) -> buf.m_130087_(
                AIModeProtocol.encodeRequest(request.data())),
                buf -> new Request(AIModeProtocol.decodeRequest(buf.m_130101_(AIModeProtocol.MAX_BYTES))));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(AIModeProtocol.Response data) implements CustomPacketPayload {
        public Snapshot { Objects.requireNonNull(data); }
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
                new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "ai_mode_response_v1"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec(
                (snapshot, buf) -> buf.m_130087_(
                AIModeProtocol.encodeResponse(snapshot.data())),
                buf -> new Snapshot(AIModeProtocol.decodeResponse(buf.m_130101_(AIModeProtocol.MAX_BYTES))));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static AIModeProtocol.Response handle(ServerPlayer player,
                                                 AIModeProtocol.Request request) {
        // Only SNAPSHOT is a read; every other operation goes to change with the request's token
        // and enable flag.
        AIModeSettingsService.View view = request.operation() == AIModeProtocol.Operation.SNAPSHOT
                ? AIModeSettingsService.snapshot(player)
                : AIModeSettingsService.change(player, request.token(), request.enable());
        // Maps the status by name, so valueOf throws if the settings service returns a name that
        // AIModeProtocol.Status lacks.
        AIModeProtocol.Status status =
                AIModeProtocol.Status.valueOf(view.status().name());
        return new AIModeProtocol.Response(request.requestId(), status,
                status.hasSnapshot()
                        ? new AIModeProtocol.Snapshot(view.enabled(), view.unsaved(), view.global(),
                        view.configuredProfiles(), view.token())
                        : null);
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) ->
                context.enqueueWork(() -> {
                    // Senders that are not a ServerPlayer get no reply.
                    if (context.player() instanceof ServerPlayer serverPlayer) {
                        PacketDistributor.sendToPlayer(serverPlayer, new Snapshot(
                                handle(serverPlayer, request.data())));
                    }
                }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) ->
                context.enqueueWork(() -> CLIENT.accept(snapshot.data())));
    }

    public static Request begin(AIModeProtocol.Operation operation, boolean enable,
                                UUID token) {
        // Each request gets a new random id, registered with CLIENT before the payload is returned
        // for sending.
        AIModeProtocol.Request request = new AIModeProtocol.Request(UUID.randomUUID(),
                operation, enable, token);
        CLIENT.begin(request.requestId());
        return new Request(request);
    }

    public static AIModeProtocol.Response clientSnapshot() { return CLIENT.snapshot(); }
    public static void clearClient() { CLIENT.clear(); }
}
