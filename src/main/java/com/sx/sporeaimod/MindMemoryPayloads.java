/*
 * The memory screen's and the dialogue screen's frames. The client sends an operation on a mind:
 * 0 fetch its memory, 1 review a MERGE, 2 review a REPLACE (data: an encoded Review), 3 commit the
 * preview whose review went under the same id, 4 close (drops the preview), 5 say a line to the
 * mind (data: the line in UTF-8, answered by MindDialogueService). The server answers with
 * MindMemoryWire Replies, which the client queues for the open screen to poll one at a time. The
 * server keeps one preview per login: a commit must name it and find the memory unchanged since
 * the review.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MindMemoryPayloads {
    private static final Queue<MindMemoryWire.Reply> REPLIES = new ConcurrentLinkedQueue<>();
    /** The login's preview: the review's id, its mind, the stamp of the memory it was made on, the result. */
    private static final Map<ServerPlayer, Preview> PREVIEWS = new WeakHashMap<>();

    private record Preview(UUID id, UUID mind, long stamp, MindMemoryArchive result) {}

    private MindMemoryPayloads() {}

    public record Request(UUID id, UUID mind, int op, byte[] data) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_memory_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130077_(value.id()).m_130077_(value.mind()).m_130130_(value.op())
                        .m_130087_(value.data()),
                buffer -> new Request(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130242_(),
                        buffer.m_130101_(MindMemoryWire.MAX_BYTES)));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** An encoded MindMemoryWire.Reply. */
    public record Answer(byte[] data) implements CustomPacketPayload {
        public static final Type<Answer> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_memory_reply_v1"));
        public static final StreamCodec<FriendlyByteBuf, Answer> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130087_(value.data()),
                buffer -> new Answer(buffer.m_130101_(MindMemoryWire.MAX_REPLY_BYTES)));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) receive(player, packet);
        }));
        registrar.playToClient(Answer.TYPE, Answer.CODEC, (packet, context) -> context.enqueueWork(() -> {
            try {
                REPLIES.add(MindMemoryWire.decodeReply(packet.data()));
            } catch (MindMemoryFailure invalid) {
                // a reply the client can't read is dropped; the screen times out
            }
        }));
    }

    public static void sendToServer(UUID id, UUID mind, int op, byte[] data) {
        PacketDistributor.sendToServer(new Request(id, mind, op, data));
    }

    public static MindMemoryWire.Reply poll() { return REPLIES.poll(); }

    public static void clearClientState() { REPLIES.clear(); }

    private static void receive(ServerPlayer player, Request request) {
        UUID mind = request.mind();
        if (!MindDialogueRepository.canView(player, mind)) {
            send(player, new MindMemoryWire.Reply("denied", request.op() == 0 ? 0 : 3, null, 0));
            return;
        }
        MinecraftServer server = player.f_8924_;
        try {
            switch (request.op()) {
                case 0 -> reply(player, mind, "ready", 0);
                case 1, 2 -> {
                    PREVIEWS.remove(player);
                    MindMemoryWire.Review review = MindMemoryWire.decodeReview(request.data());
                    MindMemoryArchive current = MindDialogueRepository.memory(server, mind);
                    check(server, mind, current, review.contentStamp());
                    MindMemoryImportRules.Plan plan = MindMemoryImportRules.plan(current, review.incoming(),
                            request.op() == 1 ? MindMemoryImportRules.Mode.MERGE : MindMemoryImportRules.Mode.REPLACE,
                            review.recent(), review.selectedIndexes(), MindMemoryImportRules.CAPACITY);
                    PREVIEWS.put(player, new Preview(request.id(), mind, current.contentStamp(), plan.result()));
                    send(player, new MindMemoryWire.Reply("preview", 1, new MindMemoryWire.State(plan.result(),
                            MindMemoryImportRules.CAPACITY, true, true), plan.skippedHiveTurns()));
                }
                case 3 -> {
                    Preview preview = PREVIEWS.remove(player);
                    if (preview == null || !preview.id().equals(request.id()) || !preview.mind().equals(mind))
                        throw new MindMemoryFailure("no_preview");
                    check(server, mind, MindDialogueRepository.memory(server, mind), preview.stamp());
                    MindDialogueRepository.saveMemory(server, mind, preview.result());
                    reply(player, mind, "imported", 2);
                }
                case 4 -> PREVIEWS.remove(player);
                case 5 -> MindDialogueService.say(player, mind, new String(request.data(), StandardCharsets.UTF_8));
                default -> throw new MindMemoryFailure("invalid");
            }
        } catch (MindMemoryFailure refused) {
            send(player, new MindMemoryWire.Reply(refused.reason(), 3, null, 0));
        } catch (IOException failure) {
            send(player, new MindMemoryWire.Reply("io", 3, null, 0));
        }
    }

    /** A change needs a live mind and the memory as it was when the change was chosen. */
    private static void check(MinecraftServer server, UUID mind, MindMemoryArchive current, long stamp) {
        if (!MindDialogueRepository.live(server, mind)) throw new MindMemoryFailure("read_only");
        if (current.contentStamp() != stamp) throw new MindMemoryFailure("stale");
    }

    /** Sends the mind's memory as it is now, with the message. */
    static void reply(ServerPlayer player, UUID mind, String message, int kind) {
        MinecraftServer server = player.f_8924_;
        try {
            send(player, new MindMemoryWire.Reply(message, kind, new MindMemoryWire.State(
                    MindDialogueRepository.memory(server, mind), MindMemoryImportRules.CAPACITY,
                    MindDialogueRepository.live(server, mind), true), 0));
        } catch (IOException failure) {
            send(player, new MindMemoryWire.Reply("io", kind, null, 0));
        }
    }

    private static void send(ServerPlayer player, MindMemoryWire.Reply reply) {
        PacketDistributor.sendToPlayer(player, new Answer(MindMemoryWire.encodeReply(reply)));
    }
}
