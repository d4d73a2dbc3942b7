/*
 * A mind's memory as it is kept, shown, exported and imported: its long-term facts and its recent
 * conversation, with the mind it came from. Its JSON form (field names as here) is both the
 * exported file and what the memory frames carry. The constructor bounds what an archive holds,
 * so whatever is read or received passes the same checks. contentStamp tells two contents apart.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

public record MindMemoryArchive(String sourceName, UUID sourceMindId, List<String> longTerm, List<Turn> conversation) {
    static final Gson GSON = new Gson();
    static final int MAX_FACTS = 32, MAX_TURNS = 64, MAX_TEXT = 512;

    /** speaker is PLAYER or MIND. */
    public record Turn(String speaker, String message) {
        public Turn {
            if (!"PLAYER".equals(speaker) && !"MIND".equals(speaker) || message == null || message.length() > MAX_TEXT)
                throw new IllegalArgumentException("invalid memory turn");
        }
    }

    public MindMemoryArchive {
        if (sourceName == null || sourceName.length() > 128 || sourceMindId == null || longTerm.size() > MAX_FACTS
                || conversation.size() > MAX_TURNS || longTerm.stream().anyMatch(fact -> fact.length() > MAX_TEXT))
            throw new IllegalArgumentException("invalid memory archive");
        longTerm = List.copyOf(longTerm);
        conversation = List.copyOf(conversation);
    }

    /** A checksum of the facts and turns, the same wherever it is computed. */
    public long contentStamp() {
        CRC32 crc = new CRC32();
        crc.update(GSON.toJson(List.of(longTerm, conversation)).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    String toJson() { return GSON.toJson(this); }

    /** Anything but a whole archive fails as not_archive. */
    static MindMemoryArchive fromJson(String json) {
        try {
            MindMemoryArchive archive = GSON.fromJson(json, MindMemoryArchive.class);
            if (archive != null) return archive;
        } catch (RuntimeException notArchive) {
            // falls through to the failure below
        }
        throw new MindMemoryFailure("not_archive");
    }
}
