/*
 * The server's in-memory record of the action feedback its players saw, for the diagnostics
 * screen. Entries belong to the session opened when the server started; one recorded under
 * another session (a payment begun before a restart) is dropped, and stopping ends the session
 * and forgets its entries. Each entry gets the next sequence number; an entry recorded again under
 * the same receipt replaces the earlier one. The newest CAPACITY entries are kept.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

public final class MindActionDiagnosticLedger {
    public static final MindActionDiagnosticLedger SERVER = new MindActionDiagnosticLedger();
    static final int CAPACITY = 512;

    /** Nutrients taken, charged and given back for an action; -1 where unknown. */
    public record Settlement(long debited, long charged, long credited) {}

    public record Entry(long sequence, UUID receiptId, UUID taskId, UUID playerId, UUID mindId, long gameTime,
                        MindActionFeedbackRules.Outcome outcome, Settlement settlement) {}

    private final Deque<Entry> entries = new ArrayDeque<>();
    private long session = -1L;
    private long lastSession;
    private long sequence;

    public synchronized long captureSession() { return session; }

    public synchronized long startSession() {
        entries.clear();
        return session = ++lastSession;
    }

    public synchronized void stopSession() {
        entries.clear();
        session = -1L;
    }

    public synchronized void record(long session, UUID receiptId, UUID taskId, UUID playerId, UUID mindId,
                                    long gameTime, MindActionFeedbackRules.Outcome outcome, Settlement settlement) {
        if (session < 0 || session != this.session) return;
        entries.removeIf(entry -> entry.receiptId().equals(receiptId));
        if (entries.size() >= CAPACITY) entries.removeFirst();
        entries.addLast(new Entry(++sequence, receiptId, taskId, playerId, mindId, gameTime, outcome, settlement));
    }

    /** The player's entries, oldest first, of the mind or of every mind when mind is null. */
    public synchronized List<Entry> snapshot(UUID playerId, UUID mind) {
        return entries.stream().filter(entry -> entry.playerId().equals(playerId)
                && (mind == null || mind.equals(entry.mindId()))).toList();
    }
}
