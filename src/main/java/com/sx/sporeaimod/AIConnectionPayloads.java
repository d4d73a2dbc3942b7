/*
 * Carries AI connection test requests from client to server and responses back, wrapping
 * AIConnectionProtocol records in network payloads. On the client, begin creates a request with a
 * fresh random id and records it in one shared AIConnectionClientState. The caller must still send
 * the returned payload itself. The response handler passes incoming data to that state, and
 * clientSnapshot and clearClient read it and reset it. On the server, handle sends the requested
 * operation to AIConnectionTestService as queued work and replies to the same player.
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

public final class AIConnectionPayloads {
    /**
     * Single client-side state for the whole game, shared by begin, the response handler,
     * clientSnapshot and clearClient.
     */
    private static final AIConnectionClientState CLIENT = new AIConnectionClientState();

    private AIConnectionPayloads() {}

    public record Request(AIConnectionProtocol.Request data) implements CustomPacketPayload {
        public Request { Objects.requireNonNull(data); }
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "ai_connection_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130087_(AIConnectionProtocol.encodeRequest(value.data())),
                buffer -> new Request(AIConnectionProtocol.decodeRequest(
                        buffer.m_130101_(AIConnectionProtocol.MAX_BYTES))));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Response(AIConnectionProtocol.Response data) implements CustomPacketPayload {
        public Response { Objects.requireNonNull(data); }
        public static final CustomPacketPayload.Type<Response> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "ai_connection_response_v1"));
        public static final StreamCodec<FriendlyByteBuf, Response> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130087_(AIConnectionProtocol.encodeResponse(value.data())),
                buffer -> new Response(AIConnectionProtocol.decodeResponse(
                        buffer.m_130101_(AIConnectionProtocol.MAX_BYTES))));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static AIConnectionProtocol.Response handle(ServerPlayer player, AIConnectionProtocol.Request request) {
        // The switch covers every Operation, so each request reaches exactly one service call.
        var view = switch (request.operation()) {
            case PREVIEW -> AIConnectionTestService.preview(player, request.mind());
            case START -> AIConnectionTestService.start(player, request.mind(), request.token());
            case POLL -> AIConnectionTestService.poll(player, request.token());
        };
        // When the service reports a mind id that differs from the requested one, the reply is
        // marked STALE with null fields and a zero HTTP status, so the client doesn't act on
        // another mind's job; a null mindId skips this check.
        if (view.mindId() != null && !request.mind().equals(view.mindId())) {
            return new AIConnectionProtocol.Response(request.requestId(), request.mind(),
                    AIConnectionProtocol.Status.STALE, null, null, 0);
        }
        // The reply echoes the client's requestId and mind. Status.valueOf maps the service status
        // by name, so a name that Status lacks would throw.
        return new AIConnectionProtocol.Response(request.requestId(), request.mind(),
                AIConnectionProtocol.Status.valueOf(view.status().name()),
                view.requestId(), view.result(), view.httpStatus());
    }

    public static void register(PayloadRegistrar registrar) {
        // The handler runs as queued work rather than directly, and a context player that isn't a
        // ServerPlayer gets no reply.
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new Response(handle(serverPlayer, packet.data())));
            }
        }));
        registrar.playToClient(Response.TYPE, Response.CODEC,
                (packet, context) -> context.enqueueWork(() -> CLIENT.accept(packet.data())));
    }

    public static Request begin(UUID mind, AIConnectionProtocol.Operation op, UUID token) {
        var request = new AIConnectionProtocol.Request(UUID.randomUUID(), mind, op, token);
        // The request is recorded in CLIENT before the payload is returned, which matches the send
        // path in AIConnectionScreen.
        CLIENT.begin(request);
        return new Request(request);
    }

    public static AIConnectionProtocol.Response clientSnapshot() {
        return CLIENT.snapshot();
    }

    public static void clearClient() {
        CLIENT.clear();
    }
}
