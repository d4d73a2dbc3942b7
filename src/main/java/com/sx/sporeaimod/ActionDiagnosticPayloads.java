/*
 * Defines the network round trip for action diagnostics. begin builds a Request with a random
 * request id and records that id in the static CLIENT state. The server handler then asks
 * MindActionDiagnosticsService for a network decision. It either stays silent, replies Busy, or
 * replies with a Snapshot that holds the query page plus display names for the minds in it. The
 * client handlers pass incoming packets to CLIENT, and the screen reads CLIENT through
 * clientSnapshot and clientRateLimited.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ActionDiagnosticPayloads {
    /**
     * One client-side state object is shared by begin, both client packet handlers and the
     * accessors at the bottom.
     */
    private static final MindActionDiagnosticClientState CLIENT = new MindActionDiagnosticClientState();
    private ActionDiagnosticPayloads() {}

    public record Request(MindActionDiagnosticProtocol.Request data) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "action_diagnostic_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec((value, buffer) -> {
            MindActionDiagnosticProtocol.Request data = value.data();
            // The decoder lambda must read fields in exactly this order: requestId, mindId, kind
            // flag and kind, then session, upper and before.
            buffer.m_130077_(data.requestId()); buffer.m_236821_(data.mindId(), FriendlyByteBuf::m_130077_);
            // A presence flag comes before the enum, so a null kind, meaning all kinds, decodes
            // back to null.
            buffer.writeBoolean(data.kind() != null); if (data.kind() != null) { buffer.m_130068_(data.kind()); }
            buffer.writeLong(data.session()); buffer.writeLong(data.upper()); buffer.writeLong(data.before());
        }, buffer -> new Request(new MindActionDiagnosticProtocol.Request(buffer.m_130259_(), buffer.m_236868_(FriendlyByteBuf::m_130259_),
                buffer.readBoolean() ? buffer.m_130066_(MindActionFeedbackRules.Kind.class) : null, buffer.readLong(), buffer.readLong(), buffer.readLong())));
        /**
         * The compact constructor rejects null data, so every Request, including decoded ones,
         * carries a body.
         */
        public Request { Objects.requireNonNull(data); } @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(MindActionDiagnosticProtocol.Response data) implements CustomPacketPayload {
        public Snapshot { Objects.requireNonNull(data); }
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "action_diagnostic_snapshot"));
        /**
         * Both directions delegate to MindActionDiagnosticProtocol, so the Snapshot wire format is
         * defined there and the two sides must stay in step.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((value, buffer) -> buffer.m_130087_(MindActionDiagnosticProtocol.encode(value.data())),
                buffer -> new Snapshot(MindActionDiagnosticProtocol.decode(buffer.m_130101_(MindActionDiagnosticProtocol.MAX_BYTES))));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Returns a denied response when the query yields null. Otherwise it pairs the query's session
     * and page with a name for each mind id that appears in the rows.
     */
    public static MindActionDiagnosticProtocol.Response snapshot(ServerPlayer player, MindActionDiagnosticProtocol.Request request) {
        MindActionDiagnosticsService.QueryResult result = MindActionDiagnosticsService.query(player, request.mindId(), request.kind(), request.session(), request.upper(), request.before());
        if (result == null) { return MindActionDiagnosticProtocol.Response.denied(request.requestId()); }
        Map<UUID, String> names = new HashMap<>(); HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        for (MindActionDiagnosticViewRules.Row row : result.page().rows()) {
            // Rows without a mind are skipped, and containsKey means the hive lookup runs once per
            // distinct mind.
            if (row.mindId() == null || names.containsKey(row.mindId())) { continue; }
            // A missing or blank name falls back to the first 8 characters of the UUID string, the
            // part before the first dash.
            String name = hive.peekMindName(row.mindId()); if (name == null || name.isBlank()) { name = row.mindId().toString().substring(0, 8); }
            // Cap at 128 chars without splitting a surrogate pair.
            int end = Math.min(MindActionDiagnosticProtocol.MAX_NAME, name.length());
            // For example, a 130-character name with a high surrogate at index 127 gives end 127,
            // so the pair at indices 127 and 128 is dropped whole.
            if (end < name.length() && end > 0 && Character.isHighSurrogate(name.charAt(end - 1))) { end--; }
            names.put(row.mindId(), name.substring(0, end));
        }
        return new MindActionDiagnosticProtocol.Response(request.requestId(), result.session(), result.page(), names);
    }

    /**
     * Echoes the request id so the client can tell which request was refused.
     */
    public record Busy(UUID requestId) implements CustomPacketPayload {
        public Busy { Objects.requireNonNull(requestId); }
        public static final Type<Busy> TYPE = new Type<>(new ResourceLocation("spore_ai", "action_diagnostic_busy"));
        public static final StreamCodec<FriendlyByteBuf, Busy> CODEC = CustomPacketPayload.codec((value, buffer) -> buffer.m_130077_(value.requestId()), buffer -> new Busy(buffer.m_130259_()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar registrar) {
        // Packets are processed inside enqueueWork, and senders that are not a ServerPlayer are
        // ignored.
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) { return; }
            MindActionDiagnosticsService.NetworkDecision decision = MindActionDiagnosticsService.acquireNetworkRequest(player);
            // UNAVAILABLE gets no reply at all, so the client must rely on its own timeout.
            if (decision == MindActionDiagnosticsService.NetworkDecision.UNAVAILABLE) { return; }
            if (decision == MindActionDiagnosticsService.NetworkDecision.BUSY) {
                PacketDistributor.sendToPlayer(player, new Busy(packet.data().requestId())); return;
            }
            PacketDistributor.sendToPlayer(player, new Snapshot(snapshot(player, packet.data())));
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (packet, context) -> context.enqueueWork(() -> CLIENT.accept(packet.data())));
        // Busy packets are routed to acceptLimited, which feeds clientRateLimited.
        registrar.playToClient(Busy.TYPE, Busy.CODEC, (packet, context) -> context.enqueueWork(() -> CLIENT.acceptLimited(packet.requestId())));
    }

    public static Request begin(UUID mind, MindActionFeedbackRules.Kind kind, long session, long upper, long before) {
        // The id is registered with CLIENT before the packet is returned, so the caller is
        // expected to send this packet.
        Request packet = new Request(new MindActionDiagnosticProtocol.Request(UUID.randomUUID(), mind, kind, session, upper, before));
        CLIENT.begin(packet.data().requestId());
        return packet;
    }
    public static MindActionDiagnosticProtocol.Response clientSnapshot() { return CLIENT.snapshot(); }
    public static boolean clientRateLimited() { return CLIENT.rateLimited(); }
    public static void clearClient() { CLIENT.clear(); }
}
