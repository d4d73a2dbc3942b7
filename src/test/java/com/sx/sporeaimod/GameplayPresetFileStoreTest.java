/*
 * Checks GameplayPresetFileStore over a temporary directory. A missing settings.json reads as
 * version 0 with the given defaults. commit succeeds only while the expected versioned value is
 * still current, and then raises the version by one. backup writes settings.json.bak from the
 * value read before. A file that does not parse, or settings out of range, make read and commit
 * throw IOException.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameplayPresetFileStoreTest {
    @TempDir
    Path dir;

    private final GameplayPresetRules.Settings hard =
            GameplayPresetRules.select(GameplayPresetRules.Preset.HARD, GameplayPresetRules.normal());

    @Test
    void missingFileReadsAsDefaultsAndCommitChecksTheVersion() throws IOException {
        var store = new GameplayPresetFileStore(dir, GameplayPresetRules.normal());
        var original = store.read();
        assertEquals(new GameplayPresetTransaction.Versioned(0, GameplayPresetRules.normal()), original);
        store.backup(original);
        assertTrue(store.commit(original, hard));
        assertEquals(new GameplayPresetTransaction.Versioned(1, hard), store.read());
        // The version-0 value is stale now, so committing with it is refused.
        assertFalse(store.commit(original, GameplayPresetRules.normal()));
        // A new store on the same directory reads the committed hard settings.
        assertEquals(hard, new GameplayPresetFileStore(dir, GameplayPresetRules.normal()).read().settings());
        // The backup holds the normal interval of 30.
        assertTrue(Files.readString(dir.resolve("settings.json.bak")).contains("\"deploymentIntervalSeconds\":30"));
    }

    @Test
    void unreadableOrOutOfRangeFileFails() throws IOException {
        var store = new GameplayPresetFileStore(dir, GameplayPresetRules.normal());
        Files.writeString(dir.resolve("settings.json"), "{not json");
        assertThrows(IOException.class, store::read);
        // The JSON parses, but activeFronts 99 is out of range.
        Files.writeString(dir.resolve("settings.json"), "{\"version\":3,\"settings\":{\"activeFronts\":99}}");
        assertThrows(IOException.class, store::read);
        // commit throws as well instead of returning false.
        assertThrows(IOException.class, () -> store.commit(new GameplayPresetTransaction.Versioned(3, hard), hard));
    }
}
