/*
 * One AI-mode epoch: whether AI mode is on, and an opaque revision object that stands for this
 * stretch of that state. reset always starts a new epoch, which voids every ticket and revision
 * handed out before; configure starts one only when the state actually changes. A ticket is
 * captured only while AI mode is on, and it is accepted, or lets commit run its action, only
 * while its epoch is still the current one and AI mode is still on. Not thread-safe:
 * AIModeRuntime serializes every call.
 */
package com.sx.sporeaimod.ai;

public final class AIModeEpoch {
    /** Proof that AI mode was on in one epoch; compared by the epoch it was captured in. */
    public static final class Ticket {
        private final Object revision;

        private Ticket(Object revision) { this.revision = revision; }
    }

    private Object revision = new Object();
    private boolean enabled;

    public void reset(boolean enabled) {
        revision = new Object();
        this.enabled = enabled;
    }

    /** Idempotent while the state is unchanged, so the revision and tickets survive it. */
    public void configure(boolean enabled) {
        if (this.enabled != enabled) reset(enabled);
    }

    /** Compared by identity: the same object for the whole epoch, a new one for the next. */
    public Object revision() { return revision; }

    /** Null while AI mode is off. */
    public Ticket capture() { return enabled ? new Ticket(revision) : null; }

    public boolean accepts(Ticket ticket) {
        return ticket != null && enabled && ticket.revision == revision;
    }

    /** Runs the action only for an accepted ticket; a null ticket is refused. */
    public boolean commit(Ticket ticket, Runnable action) {
        if (!accepts(ticket)) return false;
        action.run();
        return true;
    }
}
