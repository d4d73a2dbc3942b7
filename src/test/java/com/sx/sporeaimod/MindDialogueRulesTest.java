package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindDialogueRulesTest {
    @TempDir
    Path dir;

    @Test
    void aPageIsAssembledFromItsChunksInOrderOnly() {
        var entries = Collections.nCopies(30, new MindDialogueJournal.Entry(3, 5, MindDialogueJournal.Kind.PLAYER, "x".repeat(300)));
        var display = new MindHistoryWire.Display(new MindDialogueRepository.HistoryPage(entries, "more", 9000, 2,
                new MindDialogueRepository.Queue(4, 1), 1, true), "raw", List.of(), List.of(), false);
        byte[] page = MindHistoryWire.page(display);
        List<byte[]> chunks = MindHistoryWire.chunks(page);
        assertEquals(3, chunks.size());

        var assembler = new MindHistoryWire.Assembler(MindHistoryWire.header(page));
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(1, chunks.get(1)));
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(0, chunks.get(2)));
        assembler.accept(0, chunks.get(0));
        assertEquals(1, assembler.next());
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(0, chunks.get(0)));
        assertThrows(IllegalStateException.class, assembler::display);
        assembler.accept(1, chunks.get(1));
        assembler.accept(2, chunks.get(2));
        assertTrue(assembler.complete());
        assertEquals(display, assembler.display());
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(3, new byte[1]));

        for (String header : List.of("{\"chunks\": 0, \"bytes\": 0}", "{\"chunks\": 2, \"bytes\": 10}",
                "{\"chunks\": 1, \"bytes\": 5000}", "{\"chunks\": 999, \"bytes\": 4000000}", "[]"))
            assertThrows(RuntimeException.class, () -> new MindHistoryWire.Assembler(header), header);
        assertThrows(IllegalArgumentException.class, () -> MindHistoryWire.text(new byte[] {(byte) 0xC3}));
    }

    @Test
    void searchesAndBrowseRequestsAreCheckedOnBothSides() {
        assertEquals(new MindHistoryWire.Query("iron", LocalDate.of(2026, 1, 2), null),
                MindHistoryWire.parseQuery(MindHistoryWire.query(" iron ", "2026-01-02", "")));
        for (String[] bad : List.of(new String[] {"", "2026-02-30", ""}, new String[] {"", "2026-1-2", ""},
                new String[] {"", "2026-03-02", "2026-03-01"}, new String[] {"k".repeat(129), "", ""}))
            assertThrows(RuntimeException.class, () -> MindHistoryWire.query(bad[0], bad[1], bad[2]));
        assertThrows(RuntimeException.class, () -> MindHistoryWire.parseQuery("{\"keyword\": \"x\", \"from\": \"soon\", \"to\": \"\"}"));

        assertEquals("fire and ice", MindCompactionBrowse.normalizeQuery("  fire \t and   ice "));
        assertThrows(IllegalArgumentException.class, () -> MindCompactionBrowse.normalizeQuery("a\u0001b"));
        assertThrows(IllegalArgumentException.class, () -> MindCompactionBrowse.normalizeQuery("q".repeat(129)));
        assertEquals(new MindCompactionBrowse.Query(3, "open", "fire"),
                MindCompactionBrowse.parse(MindCompactionBrowse.request(3, "open", "fire")));
        assertThrows(IllegalArgumentException.class, () -> MindCompactionBrowse.parse(MindCompactionBrowse.request(0, "secrets", "")));
        assertThrows(IllegalArgumentException.class, () -> MindCompactionBrowse.parse(MindCompactionBrowse.request(-1, "all", "")));
    }

    @Test
    void aJournalReadSkipsUnreadableLinesAndATornTail() throws Exception {
        Path file = dir.resolve("mind/journal.jsonl");
        var journal = new MindDialogueJournal(file);
        journal.append(MindDialogueJournal.Kind.PLAYER, "first");
        Files.writeString(file, "not json\n{\"sequence\": 9", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        MindDialogueJournal.Capture capture = new MindDialogueJournal(file).read();
        assertEquals(List.of("first"), capture.entries().stream().map(MindDialogueJournal.Entry::text).toList());
        assertEquals(1, capture.warnings());
        assertEquals(14, capture.ignoredTailBytes());
        assertEquals(Files.size(file), capture.cutoff());
        assertEquals(2, new MindDialogueJournal(file).append(MindDialogueJournal.Kind.MIND, "second").sequence());
        capture = journal.read();
        assertEquals(List.of("first", "second"), capture.entries().stream().map(MindDialogueJournal.Entry::text).toList());
        assertEquals(List.of(2, 0L), List.of(capture.warnings(), capture.ignoredTailBytes()));
    }

    @Test
    void pursuitKeepsToThePresetsLimitAndInterval() {
        var rules = new ProtoHostilePursuitService.Rules();
        var preset = new GameplayPresetRules.Settings(30, 4, 3, 24, 180, true,
                GameplayPresetRules.BlockDamage.NONE, true, 10, 3);
        var mind = new UUID(0, 1);
        assertEquals(3, rules.admit(mind, 0, preset, 0));
        assertEquals(0, rules.admit(mind, 199, preset, 0));
        assertEquals(3, rules.admit(new UUID(0, 2), 199, preset, 0));
        assertEquals(0, rules.admit(mind, 200, preset, 3));
        assertEquals(2, rules.admit(mind, 201, preset, 1));
        assertEquals(0, rules.admit(new UUID(0, 3), 0, new GameplayPresetRules.Settings(30, 4, 3, 24, 180, true,
                GameplayPresetRules.BlockDamage.NONE, false, 10, 3), 0));
    }
}
