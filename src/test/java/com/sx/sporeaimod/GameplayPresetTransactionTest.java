/*
 * Tests GameplayPresetTransaction against an in-memory Store and a permission check the test can
 * switch off. prepare reads the store and returns a preview whose token belongs to one actor and
 * login. apply checks that binding, the token's age and the stored version, then commits through
 * the store and retires the token. Memory counts commits, so tests can show that expired, stale or
 * unchanged requests never reach commit.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sx.sporeaimod.GameplayPresetRules.Preset;
import com.sx.sporeaimod.GameplayPresetTransaction.Status;
import com.sx.sporeaimod.GameplayPresetTransaction.Versioned;

import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class GameplayPresetTransactionTest {
    private static final UUID ACTOR = UUID.randomUUID();
    private static final UUID LOGIN = UUID.randomUUID();

    /** An in-memory store whose version can be raised behind the transaction's back. */
    private static final class Memory implements GameplayPresetTransaction.Store {
        Versioned stored = new Versioned(0, GameplayPresetRules.normal());
        boolean failing;
        int commits;

        @Override
        public Versioned read() throws IOException {
            // Setting failing makes both prepare and apply meet a read error.
            if (failing) throw new IOException("disk gone");
            return stored;
        }

        @Override
        public void backup(Versioned original) {}

        @Override
        public boolean commit(Versioned expected, GameplayPresetRules.Settings target) {
            commits++;
            // Compare-and-set on the whole Versioned record: a value a test swaps in makes the
            // commit fail.
            if (!stored.equals(expected)) return false;
            stored = new Versioned(expected.version() + 1, target);
            return true;
        }
    }

    private final Memory store = new Memory();
    private boolean allowed = true;
    private final GameplayPresetTransaction transaction =
            new GameplayPresetTransaction(store, (actor, login) -> allowed);

    private UUID prepare(Preset preset) {
        // Every preview is prepared at tick 100 with no custom settings.
        var prepared = transaction.prepare(ACTOR, LOGIN, preset, null, 100);
        assertEquals(Status.READY, prepared.status());
        return prepared.preview().token();
    }

    @Test
    void tokenIsBoundToItsActorAndLoginAndUsedOnce() {
        UUID token = prepare(Preset.HARD);
        // A wrong actor or login is FORBIDDEN but leaves the token usable, as the next apply
        // shows.
        assertEquals(Status.FORBIDDEN, transaction.apply(UUID.randomUUID(), LOGIN, token, 100));
        assertEquals(Status.FORBIDDEN, transaction.apply(ACTOR, UUID.randomUUID(), token, 100));
        assertEquals(Status.APPLIED, transaction.apply(ACTOR, LOGIN, token, 101));
        assertEquals(20, store.stored.settings().deploymentIntervalSeconds());
        // Once applied, the token answers like an unknown one.
        assertEquals(Status.NOT_FOUND, transaction.apply(ACTOR, LOGIN, token, 102));
        assertEquals(Status.NOT_FOUND, transaction.apply(ACTOR, LOGIN, UUID.randomUUID(), 102));
    }

    @Test
    void newPreviewInvalidationAndRefusalEndOlderTokens() {
        UUID first = prepare(Preset.HARD);
        UUID second = prepare(Preset.HELL);
        // A second preview by the same actor retires the first token, and invalidateAll retires
        // the second.
        assertEquals(Status.NOT_FOUND, transaction.apply(ACTOR, LOGIN, first, 100));
        transaction.invalidateAll();
        assertEquals(Status.NOT_FOUND, transaction.apply(ACTOR, LOGIN, second, 100));
        allowed = false;
        // With permission withdrawn, prepare refuses and returns no preview.
        var refused = transaction.prepare(ACTOR, LOGIN, Preset.HARD, null, 100);
        assertEquals(Status.FORBIDDEN, refused.status());
        assertNull(refused.preview());
    }

    @Test
    void tokenExpiresAfterItsLifetime() {
        UUID token = prepare(Preset.HARD);
        // Tick 100 + PREVIEW_TICKS + 1 is past the token's lifetime; expiry is reported without
        // any commit.
        assertEquals(Status.EXPIRED,
                transaction.apply(ACTOR, LOGIN, token, 100 + GameplayPresetTransaction.PREVIEW_TICKS + 1));
        assertEquals(0, store.commits);
    }

    @Test
    void changeInBetweenMakesThePreviewStale() {
        UUID token = prepare(Preset.HARD);
        // Raising the stored version to 1 behind the transaction makes the preview stale before
        // commit.
        store.stored = new Versioned(1, GameplayPresetRules.normal());
        assertEquals(Status.STALE, transaction.apply(ACTOR, LOGIN, token, 100));
        assertEquals(0, store.commits);
    }

    @Test
    void sameSettingsAreNoChangeAndCustomNeedsTheCustomPreset() {
        // NORMAL over normal settings changes nothing. Custom settings with a preset other than
        // CUSTOM are INVALID; with CUSTOM they become the preview's target as given.
        assertEquals(Status.NO_CHANGE, transaction.apply(ACTOR, LOGIN, prepare(Preset.NORMAL), 100));
        assertEquals(0, store.commits);
        assertEquals(Status.INVALID,
                transaction.prepare(ACTOR, LOGIN, Preset.HARD, GameplayPresetRules.normal(), 100).status());
        var custom = new GameplayPresetRules.Settings(5, 1, 1, 1, 0, false, GameplayPresetRules.BlockDamage.NONE);
        var prepared = transaction.prepare(ACTOR, LOGIN, Preset.CUSTOM, custom, 100);
        assertEquals(custom, prepared.preview().target());
    }

    @Test
    void unreadableStoreFails() {
        UUID token = prepare(Preset.HARD);
        store.failing = true;
        // A read error gives STORE_FAILED on both apply and prepare.
        assertEquals(Status.STORE_FAILED, transaction.apply(ACTOR, LOGIN, token, 100));
        assertEquals(Status.STORE_FAILED, transaction.prepare(ACTOR, LOGIN, Preset.HARD, null, 100).status());
    }
}
