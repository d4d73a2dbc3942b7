/*
 * A mind's dialogue journal: every line said to the mind and every reply, in order, appended as
 * one JSON object per line to a file that is never rewritten. A read covers the file as long as
 * it was when the read began (its cutoff): a last line cut short (a write under way, or torn by a
 * crash) is left out and its bytes counted as ignored, and a line that can't be read is skipped
 * and counted as a warning; an append ends such a torn line first. Sequences count from 1.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MindDialogueJournal {
    /** LEGACY_PLAYER is a player's line of an older journal; it shows as the player's. */
    public enum Kind { PLAYER, MIND, LEGACY_PLAYER }

    /** epochMillis is negative when the time is unknown. */
    public record Entry(long sequence, long epochMillis, Kind kind, String text) {
        public Entry {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(text);
        }
    }

    public record Capture(List<Entry> entries, long cutoff, long ignoredTailBytes, int warnings) {}

    private final Path file;
    private long last = -1;

    MindDialogueJournal(Path file) { this.file = file; }

    synchronized Entry append(Kind kind, String text) throws IOException {
        Entry entry = new Entry(last() + 1, System.currentTimeMillis(), kind, text);
        Files.createDirectories(file.getParent());
        // A torn last line is ended first, so it stays one unreadable line apart from this entry.
        Files.writeString(file, (torn() ? "\n" : "") + MindMemoryArchive.GSON.toJson(entry) + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        last = entry.sequence();
        return entry;
    }

    /** Whether the file ends in a line cut short, as a read would count ignored tail bytes; reads its last byte only. */
    private boolean torn() throws IOException {
        if (!Files.exists(file)) return false;
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            if (in.length() == 0) return false;
            in.seek(in.length() - 1);
            return in.read() != '\n';
        }
    }

    /** The sequence of the newest entry, 0 when there is none. */
    synchronized long last() throws IOException {
        if (last < 0) {
            List<Entry> entries = read().entries();
            last = entries.isEmpty() ? 0 : entries.get(entries.size() - 1).sequence();
        }
        return last;
    }

    Capture read() throws IOException {
        if (!Files.exists(file)) return new Capture(List.of(), 0, 0, 0);
        byte[] bytes;
        try (InputStream in = Files.newInputStream(file)) {
            bytes = in.readNBytes((int) Files.size(file));
        }
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] != '\n') end--;
        List<Entry> entries = new ArrayList<>();
        int warnings = 0;
        for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n")) {
            if (line.isBlank()) continue;
            try {
                entries.add(Objects.requireNonNull(MindMemoryArchive.GSON.fromJson(line, Entry.class)));
            } catch (RuntimeException unreadable) {
                warnings++;
            }
        }
        return new Capture(entries, bytes.length, bytes.length - end, warnings);
    }
}
