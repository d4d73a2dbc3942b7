/*
 * Admits connection tests, each of which costs the provider tokens: one test in flight per player
 * and per mind (BUSY), COOLDOWN_TICKS between two tests of a player (COOLDOWN), and at most BUDGET
 * tests per player within a game day of ticks (BUDGET). A ticket stands for one admitted test until
 * finish releases it; finish may be called again, or with a ticket issued before a clear, to no
 * effect. Synchronized: tests finish on worker threads.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AIConnectionAdmission {
    /** Every name but ACCEPTED and INVALID is also an AIConnectionTestService.Status name. */
    public enum Status { ACCEPTED, INVALID, BUSY, COOLDOWN, BUDGET }

    /** Compared by identity, so an old ticket never releases a newer test. */
    public static final class Ticket {
        private final UUID player;
        private final UUID mind;

        private Ticket(UUID player, UUID mind) {
            this.player = player;
            this.mind = mind;
        }
    }

    /** The ticket is there only when the test was ACCEPTED. */
    public record Decision(Status status, Ticket ticket) {}

    static final long COOLDOWN_TICKS = 100;
    static final int BUDGET = 20;
    static final long WINDOW_TICKS = 24_000;

    private final Set<Ticket> running = new HashSet<>();
    /** The game ticks at which each player's tests began, oldest first, within the window. */
    private final Map<UUID, Deque<Long>> begun = new HashMap<>();

    public synchronized void clear() {
        running.clear();
        begun.clear();
    }

    public synchronized Decision begin(UUID player, UUID mind, long now) {
        if (player == null || mind == null) return new Decision(Status.INVALID, null);
        for (Ticket ticket : running) {
            if (ticket.player.equals(player) || ticket.mind.equals(mind)) return new Decision(Status.BUSY, null);
        }
        Deque<Long> times = begun.computeIfAbsent(player, id -> new ArrayDeque<>());
        // A time ahead of now (the clock was set back) no longer counts.
        times.removeIf(time -> time > now || now - time >= WINDOW_TICKS);
        if (!times.isEmpty() && now - times.getLast() < COOLDOWN_TICKS) return new Decision(Status.COOLDOWN, null);
        if (times.size() >= BUDGET) return new Decision(Status.BUDGET, null);
        times.addLast(now);
        Ticket ticket = new Ticket(player, mind);
        running.add(ticket);
        return new Decision(Status.ACCEPTED, ticket);
    }

    public synchronized void finish(Ticket ticket) {
        running.remove(ticket);
    }
}
