/*
 * Checks the rules for moving a mind's memory in and out. It covers which incoming facts may be
 * imported and how a plan merges or replaces them within a capacity. It also covers a one-shot
 * consent bound to one preview and mode, the byte frames that carry a Review, and archive files on
 * disk. Refusals are told apart by the reason on the thrown MindMemoryFailure.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindMemoryRulesTest {
    private static final MindMemoryArchive.Turn HELLO = new MindMemoryArchive.Turn("PLAYER", "hello");
    private static final MindMemoryArchive.Turn RIVER = new MindMemoryArchive.Turn("MIND", "the river");

    @TempDir
    Path dir;

    /**
     * All archives share one source name and mind id, so two archives built from the same facts
     * and turns are expected to be equal.
     */
    private static MindMemoryArchive archive(List<String> facts, MindMemoryArchive.Turn... turns) {
        return new MindMemoryArchive("Mycel", new UUID(1, 2), facts, List.of(turns));
    }

    @Test
    void importsMergeOrReplaceWithinTheCapacity() {
        MindMemoryArchive current = archive(List.of("a", "b"), HELLO);
        MindMemoryArchive incoming = archive(List.of("b", "c", "d", "c"), HELLO, RIVER);
        var merge = MindMemoryImportRules.Mode.MERGE;
        var replace = MindMemoryImportRules.Mode.REPLACE;
        // MERGE candidates are the incoming facts not yet held, each taken once: b is already held
        // and the second c folds into the first, leaving c and d.
        assertEquals(List.of("c", "d"), MindMemoryImportRules.candidates(current, incoming, merge));

        // Index 1 of those candidates picks d, which is appended after a and b; both turns end up
        // in the conversation and one is counted as skipped.
        MindMemoryImportRules.Plan merged = MindMemoryImportRules.plan(current, incoming, merge, true, List.of(1), 12);
        assertEquals(List.of("a", "b", "d"), merged.result().longTerm());
        assertEquals(List.of(HELLO, RIVER), merged.result().conversation());
        assertEquals(1, merged.skippedHiveTurns());

        // REPLACE drops a and b, and indexes 0 and 2 keep b and d. With the turn flag false only
        // the current HELLO stays, and with it true both incoming turns come in.
        MindMemoryImportRules.Plan replaced = MindMemoryImportRules.plan(current, incoming, replace, false, List.of(0, 2), 12);
        assertEquals(List.of("b", "d"), replaced.result().longTerm());
        assertEquals(List.of(HELLO), replaced.result().conversation());
        assertEquals(List.of(HELLO, RIVER),
                MindMemoryImportRules.plan(current, incoming, replace, true, List.of(), 12).result().conversation());

        // Taking both candidates would make four facts, over a capacity of 3.
        assertEquals("capacity", assertThrows(MindMemoryFailure.class,
                () -> MindMemoryImportRules.plan(current, incoming, merge, false, List.of(0, 1), 3)).reason());
        // Index 2 lies past the two MERGE candidates.
        assertEquals("invalid_selection", assertThrows(MindMemoryFailure.class,
                () -> MindMemoryImportRules.plan(current, incoming, merge, false, List.of(2), 12)).reason());
    }

    @Test
    void aConsentConfirmsOnceAndOnlyTheSamePreviewAndModeWhileIdle() {
        UUID preview = UUID.randomUUID();
        var consent = new MindMemoryImportConsent(preview, MindMemoryImportRules.Mode.MERGE);
        // True only on the first call with the same preview and mode and a last argument of false;
        // every other case here gives false.
        assertTrue(consent.confirm(preview, MindMemoryImportRules.Mode.MERGE, false));
        assertFalse(consent.confirm(preview, MindMemoryImportRules.Mode.MERGE, false));
        assertFalse(new MindMemoryImportConsent(preview, MindMemoryImportRules.Mode.MERGE)
                .confirm(preview, MindMemoryImportRules.Mode.MERGE, true));
        assertFalse(new MindMemoryImportConsent(preview, MindMemoryImportRules.Mode.MERGE)
                .confirm(preview, MindMemoryImportRules.Mode.REPLACE, false));
        assertFalse(new MindMemoryImportConsent(preview, MindMemoryImportRules.Mode.MERGE)
                .confirm(UUID.randomUUID(), MindMemoryImportRules.Mode.MERGE, false));
    }

    @Test
    void memoryFramesAndFilesThatAreNotWholeAreRefused() throws Exception {
        MindMemoryWire.Review review = new MindMemoryWire.Review(archive(List.of("a"), HELLO), true, List.of(0), 7);
        assertEquals(review, MindMemoryWire.decodeReview(MindMemoryWire.encodeReview(review)));
        // Each frame is invalid: empty text, an array, an object with no archive, an archive
        // lacking most fields, and a whole archive whose closing empty turn list becomes one turn
        // with an unknown speaker and an empty message.
        for (String frame : List.of("", "[]", "{\"recent\": true}", "{\"incoming\": {\"sourceName\": \"x\"}, \"selectedIndexes\": []}",
                "{\"incoming\": " + archive(List.of()).toJson().replace("[]}", "[{\"speaker\": \"GHOST\", \"message\": \"\"}]}")
                        + ", \"selectedIndexes\": []}"))
            assertEquals("invalid", assertThrows(MindMemoryFailure.class,
                    () -> MindMemoryWire.decodeReview(frame.getBytes(StandardCharsets.UTF_8))).reason(), frame);
        assertThrows(MindMemoryFailure.class, () -> MindMemoryWire.decodeReply(
                "{\"message\": \"ready\", \"kind\": 4}".getBytes(StandardCharsets.UTF_8)));
        assertThrows(MindMemoryFailure.class, () -> MindMemoryWire.decodeReview(new byte[MindMemoryWire.MAX_BYTES + 1]));
        // Thirty-two facts of 400 characters, each three bytes in UTF-8, come to 38,400 bytes of
        // text before any JSON is added.
        assertEquals("too_large", assertThrows(MindMemoryFailure.class, () -> MindMemoryWire.encodeReview(
                new MindMemoryWire.Review(archive(Collections.nCopies(32, "火".repeat(400))),
                        false, List.of(), 0))).reason());

        Files.writeString(dir.resolve("notes.json"), "{\"sourceName\": \"Mycel\"}");
        // A JSON file lacking the archive fields is not_archive, and a name that climbs out of the
        // folder is invalid_name.
        assertEquals("not_archive", assertThrows(MindMemoryFailure.class, () -> MindMemoryFiles.read(dir, "notes.json")).reason());
        assertEquals("invalid_name", assertThrows(MindMemoryFailure.class, () -> MindMemoryFiles.read(dir, "../notes.json")).reason());
        Path written = MindMemoryFiles.write(dir, archive(List.of("a"), RIVER));
        assertEquals(archive(List.of("a"), RIVER), MindMemoryFiles.read(dir, written.getFileName().toString()));
    }
}
