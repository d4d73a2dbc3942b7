/*
 * Holds the client's single outstanding preset request and the last response that matched it.
 * begin replaces both, and accept stores a response only when it fits the request. All methods are
 * synchronized, so callers on different threads always see a consistent pair.
 */
package com.sx.sporeaimod;

import java.util.Objects;

public final class GameplayPresetClientState {
    private GameplayPresetProtocol.Request pending;
    private GameplayPresetProtocol.Response snapshot;

    public synchronized void begin(GameplayPresetProtocol.Request request) {
        pending = Objects.requireNonNull(request);
        snapshot = null;
    }

    public synchronized boolean accept(GameplayPresetProtocol.Response response) {
        if (pending == null || response == null || !pending.requestId().equals(response.requestId())) {
            return false;
        }
        GameplayPresetTransaction.Status status = response.status();
        // Statuses other than READY, APPLIED and NO_CHANGE are accepted for any operation. A
        // success status must fit the operation: a snapshot is READY without a token, a preview is
        // READY with one, and an apply is APPLIED or NO_CHANGE.
        boolean coherent = status != GameplayPresetTransaction.Status.READY
                && status != GameplayPresetTransaction.Status.APPLIED
                && status != GameplayPresetTransaction.Status.NO_CHANGE || switch (pending.operation()) {
            case SNAPSHOT -> status == GameplayPresetTransaction.Status.READY && response.token() == null;
            case PREVIEW -> status == GameplayPresetTransaction.Status.READY && response.token() != null;
            case APPLY -> status == GameplayPresetTransaction.Status.APPLIED
                    || status == GameplayPresetTransaction.Status.NO_CHANGE;
        };
        if (!coherent) {
            return false;
        }
        snapshot = response;
        // Clearing pending makes a second response with the same id fail.
        pending = null;
        return true;
    }

    public synchronized GameplayPresetProtocol.Response snapshot() {
        return snapshot;
    }

    public synchronized void clear() {
        pending = null;
        snapshot = null;
    }
}
