/*
 * Carries gameplay preset requests from client to server and replies back, with each body framed
 * by GameplayPresetProtocol. begin builds a request and records it in one shared client state. The
 * server handler calls handle on queued work: handle first asks GameplayPresetRuntime to admit the
 * player, then returns a snapshot, a preview with a token, or the result of applying a token.
 * Every reply returns as a Snapshot payload, and the client hands it to that same shared state.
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

/** Versioned server-authoritative gameplay preset workflow payloads. */
public final class GameplayPresetPayloads {
    /**
     * Shared by begin, the client receive handler, clientSnapshot and clearClient, so all
     * client-side preset traffic goes through this single instance.
     */
    private static final GameplayPresetClientState CLIENT = new GameplayPresetClientState();

    private GameplayPresetPayloads() {
    }

    public record Request(GameplayPresetProtocol.Request data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "gameplay_preset_request_v2"));
        /**
         * The codec converts between the payload and a protocol frame, passing MAX_BYTES when
         * reading. Framing or shape errors from GameplayPresetProtocol come out as
         * IllegalArgumentException.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130087_(GameplayPresetProtocol.encodeRequest(value.data())),
                buffer -> new Request(GameplayPresetProtocol.decodeRequest(buffer.m_130101_(
                        GameplayPresetProtocol.MAX_BYTES))));

        public Request {
            Objects.requireNonNull(data);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(GameplayPresetProtocol.Response data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "gameplay_preset_response_v2"));
        /**
         * Uses the same framing as Request.CODEC but expects the response direction byte, so a
         * request frame cannot be decoded here.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130087_(GameplayPresetProtocol.encodeResponse(value.data())),
                buffer -> new Snapshot(GameplayPresetProtocol.decodeResponse(buffer.m_130101_(
                        GameplayPresetProtocol.MAX_BYTES))));

        public Snapshot {
            Objects.requireNonNull(data);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Every returned Response carries the request's own requestId. A refused or failing step
     * becomes an error response with null data fields rather than an exception.
     */
    public static GameplayPresetProtocol.Response handle(ServerPlayer player,
                                                         GameplayPresetProtocol.Request request) {
        // Admission is checked before any operation. A refused player gets only the admission
        // status, and no snapshot, preview or apply step runs.
        var admission = GameplayPresetRuntime.acquireNetworkRequest(player);
        if (admission != GameplayPresetTransaction.Status.READY) {
            return GameplayPresetProtocol.Response.error(request.requestId(), admission);
        }
        switch (request.operation()) {
            case SNAPSHOT -> {
                // The current config is included only when availability is READY; any other status
                // is returned without settings.
                var status = GameplayPresetRuntime.availability(player);
                return status == GameplayPresetTransaction.Status.READY
                        ? new GameplayPresetProtocol.Response(request.requestId(), status,
                                GameplayPresetConfig.snapshot(), null, null)
                        : GameplayPresetProtocol.Response.error(request.requestId(), status);
            }
            case PREVIEW -> {
                // The prepared preview supplies the original settings, a token and the target
                // settings. READY is the only status under which Response accepts a token.
                var prepared = GameplayPresetRuntime.prepare(player, request.preset(), request.custom());
                if (prepared.status() != GameplayPresetTransaction.Status.READY) {
                    return GameplayPresetProtocol.Response.error(request.requestId(), prepared.status());
                }
                var preview = prepared.preview();
                return new GameplayPresetProtocol.Response(request.requestId(), prepared.status(),
                        preview.original(), preview.token(), preview.target());
            }
            case APPLY -> {
                var status = GameplayPresetRuntime.apply(player, request.token());
                // Both APPLIED and NO_CHANGE count as success and return the config snapshot taken
                // after the apply call.
                return status == GameplayPresetTransaction.Status.APPLIED
                        || status == GameplayPresetTransaction.Status.NO_CHANGE
                        ? new GameplayPresetProtocol.Response(request.requestId(), status,
                                GameplayPresetConfig.snapshot(), null, null)
                        : GameplayPresetProtocol.Response.error(request.requestId(), status);
            }
        }
        // A switch statement over an enum is not checked for exhaustiveness, so the method needs
        // this final statement; it is reached only if an Operation constant has no case above.
        throw new IllegalArgumentException("unknown preset operation");
    }

    public static void register(PayloadRegistrar registrar) {
        // The reply is built on queued work and sent only when the sender is a ServerPlayer; other
        // senders get no reply.
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, new Snapshot(handle(player, packet.data())));
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (packet, context) -> context.enqueueWork(() -> CLIENT.accept(packet.data())));
    }

    public static Request begin(GameplayPresetProtocol.Operation operation,
                                GameplayPresetRules.Preset preset,
                                GameplayPresetRules.Settings custom,
                                java.util.UUID token) {
        // Each call makes a fresh random requestId. The Request constructor checks the field
        // shape, so a wrong mix of preset, custom and token throws before the client state is
        // touched.
        var request = new GameplayPresetProtocol.Request(UUID.randomUUID(), operation, preset, custom, token);
        CLIENT.begin(request);
        return new Request(request);
    }

    public static GameplayPresetProtocol.Response clientSnapshot() {
        return CLIENT.snapshot();
    }

    public static void clearClient() {
        CLIENT.clear();
    }
}
