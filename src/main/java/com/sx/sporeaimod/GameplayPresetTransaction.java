/*
 * Prepares a preset change as a preview bound to a random token, the actor and the actor's login,
 * and applies it only through that token. A token is used at most once, lives PREVIEW_TICKS game
 * ticks, and applies only while the store still holds the version the preview was read from, so
 * a change made in between makes it STALE instead of being overwritten. Each actor holds at most
 * one preview, and at most CAPACITY previews are held at once.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GameplayPresetTransaction {
    public enum Status { READY, APPLIED, NO_CHANGE, FORBIDDEN, BUSY, STORE_FAILED, INVALID, NOT_FOUND, EXPIRED, STALE }

    static final long PREVIEW_TICKS = 1200L;
    static final int CAPACITY = 128;

    /** Where the settings live; commit writes target only while the stored version is still expected. */
    public interface Store {
        Versioned read() throws IOException;

        void backup(Versioned original) throws IOException;

        boolean commit(Versioned expected, GameplayPresetRules.Settings target) throws IOException;
    }

    /** Whether the actor may still act under that login. */
    @FunctionalInterface
    public interface Authorizer {
        boolean allowed(UUID actor, UUID login);
    }

    public record Versioned(long version, GameplayPresetRules.Settings settings) {}

    public record Preview(GameplayPresetRules.Settings original, UUID token,
                          GameplayPresetRules.Settings target, List<GameplayPresetRules.Change> changes) {}

    public record Prepared(Status status, Preview preview) {}

    private record Pending(UUID actor, UUID login, Versioned original, GameplayPresetRules.Settings target,
                           long created) {}

    private final Store store;
    private final Authorizer authorizer;
    private final Map<UUID, Pending> pending = new HashMap<>();

    public GameplayPresetTransaction(Store store, Authorizer authorizer) {
        this.store = store;
        this.authorizer = authorizer;
    }

    /** custom is taken only with the CUSTOM preset; without it CUSTOM keeps the stored settings. */
    public synchronized Prepared prepare(UUID actor, UUID login, GameplayPresetRules.Preset preset,
                                         GameplayPresetRules.Settings custom, long gameTime) {
        if (!authorizer.allowed(actor, login)) return new Prepared(Status.FORBIDDEN, null);
        if (preset == null || (custom != null && preset != GameplayPresetRules.Preset.CUSTOM))
            return new Prepared(Status.INVALID, null);
        pending.values().removeIf(p -> p.actor().equals(actor) || expired(p, gameTime));
        if (pending.size() >= CAPACITY) return new Prepared(Status.BUSY, null);
        Versioned original;
        try {
            original = store.read();
        } catch (IOException error) {
            return new Prepared(Status.STORE_FAILED, null);
        }
        GameplayPresetRules.Settings target = GameplayPresetRules.select(preset,
                custom != null ? custom : original.settings());
        UUID token = UUID.randomUUID();
        pending.put(token, new Pending(actor, login, original, target, gameTime));
        return new Prepared(Status.READY, new Preview(original.settings(), token, target,
                GameplayPresetRules.changes(original.settings(), target)));
    }

    public synchronized Status apply(UUID actor, UUID login, UUID token, long gameTime) {
        if (!authorizer.allowed(actor, login)) return Status.FORBIDDEN;
        Pending found = pending.get(token);
        if (found == null) return Status.NOT_FOUND;
        // Another actor or login can't spend the token, and doesn't use it up either.
        if (!found.actor().equals(actor) || !found.login().equals(login)) return Status.FORBIDDEN;
        pending.remove(token);
        if (expired(found, gameTime)) return Status.EXPIRED;
        try {
            if (!store.read().equals(found.original())) return Status.STALE;
            if (found.target().equals(found.original().settings())) return Status.NO_CHANGE;
            store.backup(found.original());
            return store.commit(found.original(), found.target()) ? Status.APPLIED : Status.STALE;
        } catch (IOException error) {
            return Status.STORE_FAILED;
        }
    }

    public synchronized void invalidateAll() {
        pending.clear();
    }

    private static boolean expired(Pending p, long gameTime) {
        return gameTime < p.created() || gameTime - p.created() > PREVIEW_TICKS;
    }
}
