/*
 * Carries a token-usage query from client to server and the permission-filtered answer back, and
 * keeps the client-side state that matches answers to questions. The client calls
 * beginClientRequest to get a fresh id and clear any cached answer, then sends a Request with that
 * id. The server handler checks authorization, builds a Snapshot from the ledger plus display
 * labels for each mind, and sends it back. The client handler stores the Snapshot only if its id
 * equals the pending one. The two static fields are shared by these handlers and the screen that
 * polls clientSnapshot.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * 中文：Token 统计查询 Payload；仅管理员或单人世界所有者可接收完整聚合结果。 English: Token statistics query payloads; only operators or single-player world owners receive full aggregate data.
 */
public final class TokenUsagePayloads {

    /**
     * Id of the newest outstanding client request; null after clearClientSnapshot, so every
     * incoming Snapshot is ignored until a new request begins.
     */
    private static UUID pendingRequest;
    /**
     * Latest Snapshot whose id matched pendingRequest; null while a request is still waiting for
     * its answer.
     */
    private static Snapshot clientSnapshot;

    private TokenUsagePayloads() {
    }

    public record Request(UUID requestId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "token_usage_request_v2"));
        /**
         * The only field is the UUID, written and read back in the same position.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec((value, buf) -> buf.m_130077_(value.requestId()), buf -> new Request(buf.m_130259_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Pairs a mind id with a display name; the server and the decoder both cap the name at 128
     * characters.
     */
    public record MindLabel(UUID id, String name) {
    }

    public record Snapshot(UUID requestId, boolean authorized, List<TokenUsageLedger.Entry> entries, List<MindLabel> minds) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "token_usage_snapshot_v2"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((value, buf) -> {
                    buf.m_130077_(value.requestId());
                    buf.writeBoolean(value.authorized());
                    buf.m_130130_(value.entries().size());
                    for (TokenUsageLedger.Entry entry : value.entries()) {
                        buf.writeLong(entry.time());
                        buf.m_130068_(entry.route());
                        buf.writeLong(entry.input());
                        buf.writeLong(entry.output());
                        buf.writeLong(entry.hit());
                        buf.writeLong(entry.miss());
                        // mindId can be null for unattributed entries, so it goes through a
                        // nullable wrapper that pairs with the matching read in the decoder.
                        buf.m_236821_(entry.mindId(), (nestedBuf, mindId) -> nestedBuf.m_130077_(mindId));
                        buf.m_130068_(entry.purpose());
                    }
                    buf.m_130130_(value.minds().size());
                    for (MindLabel mind : value.minds()) {
                        buf.m_130077_(mind.id());
                        buf.m_130072_(mind.name(), 128);
                    }
                }, buf -> {
                    UUID requestId = buf.m_130259_();
                    boolean authorized = buf.readBoolean();
                    int count = buf.m_130242_();
                    // The count is bounded to 0..256 before the list is allocated, which is the
                    // same limit the record constructor enforces.
                    if (count < 0 || count > 256) throw new IllegalArgumentException("invalid entry count");
                    List<TokenUsageLedger.Entry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++)
                        entries.add(new TokenUsageLedger.Entry(buf.readLong(), buf.m_130066_(AIRequestRoute.class), buf.readLong(), buf.readLong(), buf.readLong(), buf.readLong(), buf.m_236868_(FriendlyByteBuf::m_130259_), buf.m_130066_(AIRequestOptions.Purpose.class)));
                    int mindCount = buf.m_130242_();
                    if (mindCount < 0 || mindCount > 256) throw new IllegalArgumentException("invalid mind count");
                    List<MindLabel> minds = new ArrayList<>(mindCount);
                    for (int i = 0; i < mindCount; i++) minds.add(new MindLabel(buf.m_130259_(), buf.m_130136_(128)));
                    // When authorized is false, any decoded lists are discarded, so a denied
                    // client always holds empty lists.
                    return new Snapshot(requestId, authorized, authorized ? entries : List.of(), authorized ? minds : List.of());
                });

        /**
         * List.copyOf gives the record immutable lists, and more than 256 entries or minds is
         * rejected on both the sending and the receiving side.
         */
        public Snapshot {
            entries = List.copyOf(entries);
            minds = List.copyOf(minds);
            if (entries.size() > 256 || minds.size() > 256) throw new IllegalArgumentException("too many entries");
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            // Requests whose context player is not a ServerPlayer get no reply.
            if (!(context.player() instanceof ServerPlayer player)) return;
            GameProfile owner = player.f_8924_.m_236731_();
            // Access is granted at permission level 2, or when the single-player owner's profile
            // id equals the requester's id. When owner is null, only the permission check counts.
            boolean authorized = player.m_20310_(2) || owner != null && owner.getId().equals(player.m_20148_());
            List<TokenUsageLedger.Entry> entries = authorized ? TokenUsageLedger.SERVER.snapshot() : List.of();
            // Labels cover each distinct non-null mind id, sorted by UUID order. A missing or
            // blank stored name falls back to the first 8 characters of the UUID string, so
            // "3f2a9c1e-…" becomes "3f2a9c1e".
            List<MindLabel> minds = entries.stream().map(TokenUsageLedger.Entry::mindId).filter(Objects::nonNull).distinct().sorted().map(id -> {
                String name = HiveWorldData.get(player.f_8924_.m_129783_()).peekMindName(id);
                if (name == null || name.isBlank()) name = id.toString().substring(0, 8);
                return new MindLabel(id, name.substring(0, Math.min(128, name.length())));
            }).toList();
            PacketDistributor.sendToPlayer(player, new Snapshot(request.requestId(), authorized, entries, minds));
        }));

        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> {
            // A reply to an older or already-cleared request fails this equality check and is
            // dropped.
            if (snapshot.requestId().equals(pendingRequest)) clientSnapshot = snapshot;
        }));
    }

    /**
     * Call this before sending a Request; clearing the cached snapshot makes the screen show its
     * loading state until the matching reply arrives.
     */
    public static UUID beginClientRequest() {
        pendingRequest = UUID.randomUUID();
        clientSnapshot = null;
        return pendingRequest;
    }

    public static Snapshot clientSnapshot() {
        return clientSnapshot;
    }

    /**
     * Forgets both the pending id and the answer, so a reply still in flight is ignored.
     */
    public static void clearClientSnapshot() {
        pendingRequest = null;
        clientSnapshot = null;
    }
}
