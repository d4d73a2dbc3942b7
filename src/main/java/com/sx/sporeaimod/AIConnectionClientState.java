/*
 * Holds the client's single outstanding AI connection request and the response that answered it.
 * begin replaces both; accept keeps a response only when its id and mind match the request and
 * its status can answer that operation (a preview READY, a start PENDING, a poll PENDING or
 * FINISHED, any of them a refusal). Synchronized, as the network and the screen both use it.
 */
package com.sx.sporeaimod;

import java.util.Objects;

public final class AIConnectionClientState {
    private AIConnectionProtocol.Request pending;
    private AIConnectionProtocol.Response snapshot;

    public synchronized void begin(AIConnectionProtocol.Request request) {
        pending = Objects.requireNonNull(request);
        snapshot = null;
    }

    public synchronized boolean accept(AIConnectionProtocol.Response response) {
        if (pending == null || response == null || !pending.requestId().equals(response.requestId())
                || !pending.mind().equals(response.mind())) return false;
        boolean coherent = switch (response.status()) {
            case READY -> pending.operation() == AIConnectionProtocol.Operation.PREVIEW;
            case PENDING -> pending.operation() != AIConnectionProtocol.Operation.PREVIEW;
            case FINISHED -> pending.operation() == AIConnectionProtocol.Operation.POLL;
            default -> true;
        };
        if (!coherent) return false;
        snapshot = response;
        // Clearing pending makes a second response with the same id fail.
        pending = null;
        return true;
    }

    public synchronized AIConnectionProtocol.Response snapshot() {
        return snapshot;
    }

    public synchronized void clear() {
        pending = null;
        snapshot = null;
    }
}
