/*
 * Carries the personality of the player's active mind between the personality screen and the
 * server. A Request without text fetches it; with text it saves that text, but only over the
 * revision the screen last saw. Every request is answered with a Snapshot of the mind's name,
 * text and revision, or NO_MIND when the player has no active mind; the client keeps the latest.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class MindPersonalityPayloads {
    public enum Status { READY, SAVED, STALE, NO_MIND }

    private static volatile Snapshot latest;

    private MindPersonalityPayloads() {}

    /** text null fetches; otherwise saves text over revision. */
    public record Request(String text, long revision) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "mind_personality_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> {
                    buffer.m_236821_(value.text(), (b, text) -> b.m_130072_(text, MindPersonalitySavedData.MAX_LENGTH));
                    buffer.m_130103_(value.revision());
                },
                buffer -> new Request(buffer.m_236868_(b -> b.m_130136_(MindPersonalitySavedData.MAX_LENGTH)),
                        buffer.m_130258_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(Status status, String mindName, String text, long revision) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "mind_personality_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130068_(value.status()).m_130072_(value.mindName(), 128)
                        .m_130072_(value.text(), MindPersonalitySavedData.MAX_LENGTH).m_130103_(value.revision()),
                buffer -> new Snapshot(buffer.m_130066_(Status.class), buffer.m_130136_(128),
                        buffer.m_130136_(MindPersonalitySavedData.MAX_LENGTH), buffer.m_130258_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static Snapshot handle(ServerPlayer player, Request request) {
        UUID mind = MindIdentityManager.resolveActiveMind(player);
        if (mind == null) return new Snapshot(Status.NO_MIND, "", "", 0L);
        var data = MindPersonalitySavedData.get(player.f_8924_.m_129783_());
        Status status = request.text() == null ? Status.READY
                : data.update(mind, request.text(), request.revision()) ? Status.SAVED : Status.STALE;
        String name = HiveWorldData.get(player.f_8924_.m_129783_()).getMindName(mind);
        return new Snapshot(status, name, data.profile(mind), data.revision(mind));
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, handle(player, packet));
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (packet, context) -> context.enqueueWork(() -> latest = packet));
    }

    /** Sends the request after dropping the last answer, so the screen sees only this one's. */
    public static void send(Request request) {
        latest = null;
        PacketDistributor.sendToServer(request);
    }

    public static Snapshot clientSnapshot() {
        return latest;
    }
}
