package com.sx.sporeaimod;

import java.util.Objects;
import java.util.Set;

/**
 * Holds at most one outstanding request and the response accepted for it, with every method
 * synchronized on the instance. begin replaces the pending request and drops any old response;
 * accept takes only a response with the matching request id.
 */
public final class ChallengeScreenClientState {
    private ChallengeScreenProtocol.Request pending;
    private ChallengeScreenProtocol.Response snapshot;

    public synchronized void begin(ChallengeScreenProtocol.Request request) {
        pending = Objects.requireNonNull(request);
        snapshot = null;
    }

    public synchronized boolean accept(ChallengeScreenProtocol.Response response) {
        if (pending == null || response == null || !pending.requestId().equals(response.requestId()))
            return false;
        // Failure statuses are accepted for any operation; success statuses must match the request.
        boolean failure = !Set.of("READY", "STARTED", "EXITED").contains(response.status());
        // PREVIEW answered with STARTED is rejected, while an answer with any failure status is
        // accepted. Clearing pending afterwards makes a second response to the same request fail.
        boolean valid = failure || switch (pending.operation()) {
            case PREVIEW -> response.status().equals("READY");
            case CONFIRM -> response.status().equals("STARTED");
            case EXIT -> response.status().equals("EXITED");
        };
        if (!valid)
            return false;
        snapshot = response;
        pending = null;
        return true;
    }

    public synchronized ChallengeScreenProtocol.Response snapshot() {
        return snapshot;
    }

    public synchronized void clear() {
        pending = null;
        snapshot = null;
    }
}
