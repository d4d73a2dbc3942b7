/*
 * What the memory frames carry, as UTF-8 JSON of the records below: a Review (the file to import,
 * whether its recent conversation comes along, the chosen candidate facts, and the stamp of the
 * memory it was chosen against) from the client, a Reply from the server. A Reply's message is
 * the suffix of a spore_ai.memory text; its kind is 0 for the memory's state, 1 for the preview of
 * a review (state.archive is the memory as the import would leave it), 2 for the state after an
 * import, 3 for a refused review or commit, which ends the preview. A frame that is too large or
 * not such a record is refused with a MindMemoryFailure.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

public final class MindMemoryWire {
    /** A review goes to the server, which takes no more than this in a frame; a reply may be larger. */
    static final int MAX_BYTES = 30_000, MAX_REPLY_BYTES = 262_144;

    private MindMemoryWire() {}

    public record State(MindMemoryArchive archive, int capacity, boolean editable, boolean persistent) {
        public State { Objects.requireNonNull(archive); }
    }

    public record Reply(String message, int kind, State state, int skippedHiveTurns) {
        public Reply {
            if (!message.matches("[a-z_]{1,32}") || kind < 0 || kind > 3 || skippedHiveTurns < 0)
                throw new IllegalArgumentException("invalid memory reply");
        }
    }

    public record Review(MindMemoryArchive incoming, boolean recent, List<Integer> selectedIndexes, long contentStamp) {
        public Review {
            Objects.requireNonNull(incoming);
            selectedIndexes = List.copyOf(selectedIndexes);
        }
    }

    public static byte[] encodeReview(Review review) { return encode(review, MAX_BYTES); }

    static Review decodeReview(byte[] bytes) { return decode(bytes, Review.class, MAX_BYTES); }

    static byte[] encodeReply(Reply reply) { return encode(reply, MAX_REPLY_BYTES); }

    static Reply decodeReply(byte[] bytes) { return decode(bytes, Reply.class, MAX_REPLY_BYTES); }

    private static byte[] encode(Object value, int max) {
        byte[] bytes = MindMemoryArchive.GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max) throw new MindMemoryFailure("too_large");
        return bytes;
    }

    private static <T> T decode(byte[] bytes, Class<T> type, int max) {
        if (bytes == null || bytes.length > max) throw new MindMemoryFailure("invalid");
        try {
            return Objects.requireNonNull(MindMemoryArchive.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), type));
        } catch (RuntimeException invalid) {
            throw new MindMemoryFailure("invalid");
        }
    }
}
