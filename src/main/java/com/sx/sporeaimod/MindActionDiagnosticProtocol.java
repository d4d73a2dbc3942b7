/*
 * The diagnostics screen's request and the server's reply. The reply travels as one frame
 * (ProtocolFrames) of at most MAX_BYTES: a page of at most PAGE_SIZE rows and the names of the
 * minds in it; a denied reply (throttled or stale) has no page. Frames with more rows or names,
 * longer texts, an unknown enum or any other malformation are refused.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.ProtocolFrames.bool;
import static com.sx.sporeaimod.ProtocolFrames.choice;
import static com.sx.sporeaimod.ProtocolFrames.optionalUuid;
import static com.sx.sporeaimod.ProtocolFrames.uuid;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Encode and decode share one field order: request id, session, a page flag, then the page's
 * bounds, its rows and the mind names. Changing one side without the other breaks every frame.
 */
public final class MindActionDiagnosticProtocol {
    public static final int MAX_BYTES = 16384;
    /**
     * This caps each mind name's length in characters, and only decode checks it.
     */
    static final int MAX_NAME = 128;

    /** mindId and kind are null for all minds and all kinds; session -1 with zero cursors asks for the first page. */
    public record Request(UUID requestId, UUID mindId, MindActionFeedbackRules.Kind kind, long session, long upper,
                          long before) {
        public Request { Objects.requireNonNull(requestId); }
    }

    public record Response(UUID requestId, long session, MindActionDiagnosticViewRules.Page page,
                           Map<UUID, String> minds) {
        /**
         * Map.copyOf makes the names immutable and rejects null keys or values, so a name map with
         * a null entry fails here.
         */
        public Response {
            Objects.requireNonNull(requestId);
            minds = Map.copyOf(minds);
        }

        /**
         * A denied reply has session -1, no page and no names. The client state also builds one of
         * these for a busy answer.
         */
        public static Response denied(UUID requestId) {
            return new Response(requestId, -1L, null, Map.of());
        }
    }

    private MindActionDiagnosticProtocol() {}

    public static byte[] encode(Response response) {
        return ProtocolFrames.encode("action diagnostic", MAX_BYTES, 1, out -> {
            uuid(out, response.requestId());
            out.writeLong(response.session());
            MindActionDiagnosticViewRules.Page page = response.page();
            // The flag tells decode whether a page follows; a denied reply ends right after it.
            out.writeBoolean(page != null);
            if (page == null) return;
            out.writeLong(page.upperSequence());
            out.writeLong(page.nextBefore());
            // The row count travels as one byte. A page holds at most PAGE_SIZE (20) rows, so it
            // fits, and decode refuses more.
            out.writeByte(page.rows().size());
            for (MindActionDiagnosticViewRules.Row row : page.rows()) {
                optionalUuid(out, row.mindId());
                // Enums travel as ordinals and are mapped back through values(), so reordering the
                // Kind or Stage constants changes what frames mean.
                out.writeByte(row.kind().ordinal());
                out.writeByte(row.stage().ordinal());
                out.writeInt(row.actual());
                out.writeInt(row.requested());
                out.writeLong(row.debited());
                out.writeLong(row.charged());
                out.writeLong(row.refunded());
                out.writeUTF(row.reason());
                optionalUuid(out, row.actionId());
            }
            // The name count is also one byte, and decode accepts no more names than rows.
            out.writeByte(response.minds().size());
            for (Map.Entry<UUID, String> entry : response.minds().entrySet()) {
                uuid(out, entry.getKey());
                out.writeUTF(entry.getValue());
            }
        });
    }

    public static Response decode(byte[] bytes) {
        return ProtocolFrames.decode("action diagnostic", MAX_BYTES, bytes, 1, in -> {
            UUID requestId = uuid(in);
            long session = in.readLong();
            // When the flag is false, the session just read is not kept: the result is a plain
            // denied reply with session -1.
            if (!bool(in)) return Response.denied(requestId);
            long upper = in.readLong();
            long nextBefore = in.readLong();
            List<MindActionDiagnosticViewRules.Row> rows = new ArrayList<>();
            // Row fields are read in encode's order, and the reason is limited to MAX_REASON (64)
            // characters.
            for (int i = count(in, MindActionDiagnosticViewRules.PAGE_SIZE); i > 0; i--) {
                rows.add(new MindActionDiagnosticViewRules.Row(optionalUuid(in),
                        choice(in, MindActionFeedbackRules.Kind.values()), choice(in, MindActionFeedbackRules.Stage.values()),
                        in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readLong(),
                        text(in, MindActionFeedbackRules.MAX_REASON), optionalUuid(in)));
            }
            Map<UUID, String> minds = new HashMap<>();
            // Names are capped by the number of decoded rows, so a frame with 3 rows and 4 names
            // is refused.
            for (int i = count(in, rows.size()); i > 0; i--) minds.put(uuid(in), text(in, MAX_NAME));
            return new Response(requestId, session, new MindActionDiagnosticViewRules.Page(upper, rows, nextBefore), minds);
        });
    }

    /**
     * This reads an unsigned byte (0 to 255) and refuses anything above max; for example, 21 rows
     * are refused against PAGE_SIZE 20.
     */
    private static int count(DataInputStream in, int max) throws IOException {
        int count = in.readUnsignedByte();
        if (count > max) throw new IllegalArgumentException("action diagnostic count out of range");
        return count;
    }

    /**
     * readUTF already stops at 65535 encoded bytes. The character limit is checked afterwards, and
     * a text that is too long fails the whole frame.
     */
    private static String text(DataInputStream in, int max) throws IOException {
        String text = in.readUTF();
        if (text.length() > max) throw new IllegalArgumentException("action diagnostic text too long");
        return text;
    }
}
