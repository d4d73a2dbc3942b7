/*
 * Holds the id of the client's single outstanding AI-mode request and the last response that
 * answered it. begin replaces both, and accept stores a response only when its id matches. All
 * methods are synchronized, so callers on different threads always see a consistent pair.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public final class AIModeClientState {
    private UUID pending;
    private AIModeProtocol.Response snapshot;

    public synchronized void begin(UUID requestId) {
        pending = Objects.requireNonNull(requestId);
        snapshot = null;
    }

    public synchronized boolean accept(AIModeProtocol.Response response) {
        if (pending == null || response == null || !pending.equals(response.requestId())) return false;
        snapshot = response;
        // Clearing pending makes a second response with the same id fail.
        pending = null;
        return true;
    }

    public synchronized AIModeProtocol.Response snapshot() {
        return snapshot;
    }

    public synchronized void clear() {
        pending = null;
        snapshot = null;
    }
}
