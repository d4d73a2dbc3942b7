/*
 * Network payloads and handlers for the challenge screen. The client wraps a Request; the server
 * runs handle against ChallengeAdmissionService and sends a Snapshot back to the same player. The
 * client hands that Snapshot to one shared ChallengeScreenClientState. Both directions encode
 * through ChallengeScreenProtocol as a byte array.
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

public final class ChallengeScreenPayloads {
    private ChallengeScreenPayloads() { }

    /**
     * A single client state shared by every screen, so only one request is tracked at a time.
     */
    private static final ChallengeScreenClientState CLIENT = new ChallengeScreenClientState();

    public record Request(ChallengeScreenProtocol.Request data) implements CustomPacketPayload {
        public Request { data = Objects.requireNonNull(data); }
        public static final Type<Request> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "challenge_screen_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec(
                        (value, buffer) -> buffer.m_130087_(ChallengeScreenProtocol.encodeRequest(value.data())),
                        buffer -> new Request(ChallengeScreenProtocol.decodeRequest(
                                buffer.m_130101_(ChallengeScreenProtocol.MAX_BYTES))));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(ChallengeScreenProtocol.Response data) implements CustomPacketPayload {
        public Snapshot { data = Objects.requireNonNull(data); }
        public static final Type<Snapshot> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "challenge_screen_response_v1"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec(
                        (value, buffer) -> buffer.m_130087_(ChallengeScreenProtocol.encodeResponse(value.data())),
                        buffer -> new Snapshot(ChallengeScreenProtocol.decodeResponse(
                                buffer.m_130101_(ChallengeScreenProtocol.MAX_BYTES))));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static ChallengeScreenProtocol.Response handle(ServerPlayer player,
            ChallengeScreenProtocol.Request request) {
        Objects.requireNonNull(request);
        // Each branch yields a status and an optional preview; a preview is carried only when the
        // status is READY.
        var answer = switch (request.operation()) {
            case PREVIEW -> {
                var prepared = ChallengeAdmissionService.prepare(player);
                yield new Object[] { prepared.status(), prepared.status() ==
                        ChallengeAdmissionService.Status.READY ? prepared.preview() : null };
            }
            case CONFIRM -> new Object[] {
                    ChallengeAdmissionService.confirm(player, request.token()).status(), null };
            case EXIT -> new Object[] {
                    ChallengeAdmissionService.exit(player), null };
            // Rejects any operation value not listed above.
            default -> throw new IllegalArgumentException("unknown challenge operation");
        };
        ChallengeScreenProtocol.Preview view = null;
        if (answer[1] instanceof ChallengeAdmissionService.Preview p) {
            var limits = p.limits();
            // Remaining validity in whole seconds, clamped to 1..60.
            int seconds = (int) Math.max(1L,
                    Math.min(60L, (p.expiresAt() - player.f_8924_.m_129783_().m_46467_() + 19L) / 20L));
            // Interval and duration are truncated from ticks to whole seconds, and the balance is
            // the mind's infection points from HiveWorldData.
            view = new ChallengeScreenProtocol.Preview(p.token(), p.mindId(), p.mindName(), p.area(),
                    limits.waves(), limits.unitsPerWave(), limits.intervalTicks() / 20,
                    limits.durationTicks() / 20,
                    p.unitCost(), p.budget(), HiveWorldData.get(player.f_8924_.m_129783_())
                            .getMindInfectionPoints(p.mindId()), seconds);
        }
        return new ChallengeScreenProtocol.Response(request.requestId(),
                ((ChallengeAdmissionService.Status) answer[0]).name(), view);
    }

    public static void register(PayloadRegistrar registrar) {
        // The reply is sent only when the context player is a ServerPlayer; otherwise the request
        // is dropped.
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player)
                        PacketDistributor.sendToPlayer(player,
                                new Snapshot(handle(player, request.data())));
                }));
        // accept's result is ignored, so a mismatched or invalid response is dropped silently.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (response, context) ->
                context.enqueueWork(() -> CLIENT.accept(response.data())));
    }

    /**
     * A fresh random request id makes any response to an earlier request fail to match.
     */
    public static Request begin(ChallengeScreenProtocol.Operation operation, UUID token) {
        var request = new ChallengeScreenProtocol.Request(UUID.randomUUID(), operation, token);
        CLIENT.begin(request);
        return new Request(request);
    }

    public static ChallengeScreenProtocol.Response clientSnapshot() { return CLIENT.snapshot(); }

    public static void clearClient() { CLIENT.clear(); }
}
