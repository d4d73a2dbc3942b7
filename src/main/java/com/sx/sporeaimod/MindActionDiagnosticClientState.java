/*
 * What the client knows of its newest diagnostics request: its id, and the reply to it once one
 * came. A reply or a busy answer to any other request is ignored; a busy answer reads as a denied
 * reply with the rate-limit flag set. Client thread.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindActionDiagnosticClientState {
    private UUID pending;
    private MindActionDiagnosticProtocol.Response snapshot;
    private boolean rateLimited;

    public void begin(UUID requestId) {
        clear();
        pending = requestId;
    }

    /** True when the reply answers the pending request and is kept. */
    public boolean accept(MindActionDiagnosticProtocol.Response response) {
        if (pending == null || !pending.equals(response.requestId())) return false;
        snapshot = response;
        rateLimited = false;
        return true;
    }

    public void acceptLimited(UUID requestId) {
        if (accept(MindActionDiagnosticProtocol.Response.denied(requestId))) rateLimited = true;
    }

    public MindActionDiagnosticProtocol.Response snapshot() { return snapshot; }

    public boolean rateLimited() { return rateLimited; }

    public void clear() {
        pending = null;
        snapshot = null;
        rateLimited = false;
    }
}
