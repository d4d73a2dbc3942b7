/*
 * What the history frames carry. A search is JSON of a keyword (at most 128 characters, matched
 * case-blind, empty for any) and an inclusive range of UTC dates (yyyy-MM-dd, either open when
 * empty, from not after to); a bad one is refused with a RuntimeException, on the client as on the
 * server. A page travels as the JSON of a Display split into chunks of at most CHUNK_BYTES, after
 * a header that names how many chunks and bytes follow; the Assembler takes the chunks strictly in
 * order and refuses anything else. Texts are strict UTF-8.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class MindHistoryWire {
    static final int CHUNK_BYTES = 4096, MAX_CHUNKS = 256;

    private MindHistoryWire() {}

    /** A point of a summary as the summary search lists it; fence is the last journal entry it covers. */
    public record SummaryRow(int level, long generatedAt, long fence, String category, String speaker, String text) {}

    /** A page: view is raw, summaries or sources; done when no page follows. */
    public record Display(MindDialogueRepository.HistoryPage coverage, String view, List<SummaryRow> summaries,
                          List<String> warnings, boolean done) {
        public Display {
            Objects.requireNonNull(coverage.entries());
            Objects.requireNonNull(coverage.phase());
            Objects.requireNonNull(coverage.queue());
            Objects.requireNonNull(view);
            summaries = List.copyOf(summaries);
            warnings = List.copyOf(warnings);
        }
    }

    /** from and to are null where the range is open. */
    record Query(String keyword, LocalDate from, LocalDate to) {}

    public static String query(String keyword, String from, String to) {
        check(keyword, from, to);
        JsonObject query = new JsonObject();
        query.addProperty("keyword", keyword.strip());
        query.addProperty("from", from.strip());
        query.addProperty("to", to.strip());
        return query.toString();
    }

    static Query parseQuery(String json) {
        JsonObject query = JsonParser.parseString(json).getAsJsonObject();
        return check(query.get("keyword").getAsString(), query.get("from").getAsString(), query.get("to").getAsString());
    }

    private static Query check(String keyword, String from, String to) {
        Query query = new Query(keyword.strip(), from.isBlank() ? null : LocalDate.parse(from.strip()),
                to.isBlank() ? null : LocalDate.parse(to.strip()));
        if (query.keyword().length() > 128 || query.from() != null && query.to() != null && query.from().isAfter(query.to()))
            throw new IllegalArgumentException("invalid history query");
        return query;
    }

    public static String text(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("invalid history text", invalid);
        }
    }

    /** The header of a page's bytes. */
    static String header(byte[] page) {
        JsonObject header = new JsonObject();
        header.addProperty("chunks", (page.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        header.addProperty("bytes", page.length);
        return header.toString();
    }

    static List<byte[]> chunks(byte[] page) {
        List<byte[]> chunks = new ArrayList<>();
        for (int at = 0; at < page.length; at += CHUNK_BYTES)
            chunks.add(Arrays.copyOfRange(page, at, Math.min(page.length, at + CHUNK_BYTES)));
        return chunks;
    }

    static byte[] page(Display display) {
        return MindMemoryArchive.GSON.toJson(display).getBytes(StandardCharsets.UTF_8);
    }

    public static final class Assembler {
        private final int chunks, bytes;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private int next;

        public Assembler(String headerText) {
            JsonObject header = JsonParser.parseString(headerText).getAsJsonObject();
            chunks = header.get("chunks").getAsInt();
            bytes = header.get("bytes").getAsInt();
            if (chunks < 1 || chunks > MAX_CHUNKS || bytes <= (chunks - 1) * CHUNK_BYTES || bytes > chunks * CHUNK_BYTES)
                throw new IllegalArgumentException("invalid history header");
        }

        public void accept(int index, byte[] part) {
            int expected = index == chunks - 1 ? bytes - index * CHUNK_BYTES : CHUNK_BYTES;
            if (index != next || complete() || part.length != expected)
                throw new IllegalArgumentException("history chunk order");
            data.writeBytes(part);
            next++;
        }

        public boolean complete() { return next == chunks; }

        public int next() { return next; }

        public Display display() {
            if (!complete()) throw new IllegalStateException("history page incomplete");
            return Objects.requireNonNull(MindMemoryArchive.GSON.fromJson(text(data.toByteArray()), Display.class));
        }
    }
}
