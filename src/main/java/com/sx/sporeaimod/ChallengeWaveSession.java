/*
 * Tracks one player's timed challenge. A wave clock issues numbered wave tickets, the caller
 * settles each ticket with the unit ids it spawned, and removing those units drives the next wave
 * or completion. Every entry point that takes a tick passes it through clock, which ends the
 * session when a tick goes backwards or the duration has elapsed. finish freezes the outcome into
 * a Cleanup record exactly once. The live state (issued count, active and seen unit sets, pending
 * ticket) can be written to a tag and read back, and a restored session is always already ended.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class ChallengeWaveSession {

    /** Reasons a challenge session can end. */
    public enum End {
        EXIT, DEATH, DISCONNECT, SERVER_STOP, MIND_UNAVAILABLE, AREA_UNAVAILABLE,
        TIMEOUT, CLOCK_RESET, BUDGET_EXHAUSTED, POLICY_DISABLED, COMPLETED
    }

    /** Fixed enforceable challenge bounds. */
    public record Limits(int waves, int unitsPerWave, int warmupTicks,
                         int intervalTicks, int durationTicks) {
        /**
         * Waves are capped at 3 and units per wave at 4, interval and duration at 12,000 ticks.
         * Warmup must be strictly shorter than duration so the first wave falls before the
         * timeout.
         */
        public Limits {
            if (waves < 1 || waves > 3
                    || unitsPerWave < 1 || unitsPerWave > 4
                    || warmupTicks < 0 || intervalTicks < 1 || intervalTicks > 12_000
                    || durationTicks < 1 || durationTicks > 12_000 || warmupTicks >= durationTicks) {
                throw new IllegalArgumentException("invalid conservative challenge limits");
            }
        }

        public static Limits conservative() {
            // Uses the highest waves, units, interval and duration the constructor allows, with a
            // 100-tick warmup before the first wave.
            return new Limits(3, 4, 100, 600, 12_000);
        }
    }

    public record Wave(UUID token, int number, int maximumUnits) {
        /**
         * These bounds repeat the Limits caps, so a ticket can only describe a wave that some
         * valid Limits could issue.
         */
        public Wave {
            Objects.requireNonNull(token);
            if (number < 1 || number > 3
                    || maximumUnits < 1
                    || maximumUnits > 4) {
                throw new IllegalArgumentException("invalid wave");
            }
        }
    }

    /** Units left to clean up plus the wave that was pending when the session ended. */
    public record Cleanup(UUID sessionId, Set<UUID> units, Wave pending) {
        public Cleanup {
            Objects.requireNonNull(sessionId);
            // Copies units into a sorted set and wraps it, so later changes to the session's
            // active set don't reach the record; a null pending means no wave was outstanding.
            units = Collections.unmodifiableSortedSet(new TreeSet<>(units));
        }
    }

    private final UUID id;
    private final UUID playerId;
    private final UUID mindId;
    private final Limits limits;
    private final long started;
    /**
     * Highest tick seen so far; a smaller tick ends the session with CLOCK_RESET.
     */
    private long lastTick;
    /**
     * Earliest tick at which poll may issue the next wave.
     */
    private long nextWave;
    /**
     * Count of waves issued so far, which is also the number of the latest wave.
     */
    private int issued;
    /**
     * Units of the current wave still alive; the wave is cleared when this set empties.
     */
    private final Set<UUID> active = new TreeSet<>();
    /**
     * Every unit ever settled into this session, used to reject reused ids and to report
     * totalSpawned.
     */
    private final Set<UUID> seen = new HashSet<>();
    /**
     * Ticket issued by poll and not yet settled; there is at most one at a time.
     */
    private Wave pending;
    private End end;
    private Cleanup cleanup;
    private ChallengeArea combatArea;

    public ChallengeWaveSession(UUID id, UUID playerId, UUID mindId,
                                long now, Limits limits) {
        this.id = Objects.requireNonNull(id);
        this.playerId = Objects.requireNonNull(playerId);
        this.mindId = Objects.requireNonNull(mindId);
        this.limits = Objects.requireNonNull(limits);
        // Rejects start ticks so late that started plus durationTicks would overflow a long.
        if (now < 0 || now > Long.MAX_VALUE - limits.durationTicks()) {
            throw new IllegalArgumentException("invalid start tick");
        }
        this.lastTick = now;
        this.started = now;
        this.nextWave = now + limits.warmupTicks();
    }
    /** Returns the combat area bound to this session, or null if none is bound yet. */
    public ChallengeArea combatArea() {return combatArea;}

    /** Binds the combat area once; binding the same area again also succeeds. */
    public boolean bindCombatArea(ChallengeArea area) {
        // Since && binds tighter than ||, the last clause reads as already bound to a different
        // area.
        if (end != null || area == null || combatArea != null && !combatArea.equals(area)) {return false;}
        combatArea = area;
        return true;
    }

    /** Reports whether the bound combat window is currently open. */
    public boolean combatWindow(long now) {
        // The now >= lastTick check keeps a rewound clock from reporting open, but unlike clock it
        // never ends the session. Example: started 1000 and duration 12,000 give an open window
        // from tick 1000 through 12,999.
        return end == null && combatArea != null && now >= started && now >= lastTick
                && now < started + limits.durationTicks();
    }
    public UUID id() { return id; }
    public UUID playerId() { return playerId; }
    public UUID mindId() { return mindId; }
    public Wave pending() { return pending; }
    public End end() { return end; }
    public Cleanup cleanup() { return cleanup; }
    public int totalSpawned() { return seen.size(); }
    public Set<UUID> activeUnits() { return Collections.unmodifiableSortedSet(new TreeSet<>(active)); }

    /** Serializes session metadata and unit ids for recovery. */
    public CompoundTag saveRecovery() {
        CompoundTag tag = new CompoundTag();
        // readRecovery accepts only the exact version string "1", and every number is written as a
        // decimal string through Integer.toString.
        tag.m_128359_("Version", "1");
        tag.m_128362_("Session", id);
        tag.m_128362_("Player", playerId);
        tag.m_128362_("Mind", mindId);
        tag.m_128359_("Waves", Integer.toString(limits.waves()));
        tag.m_128359_("Units", Integer.toString(limits.unitsPerWave()));
        tag.m_128359_("Warmup", Integer.toString(limits.warmupTicks()));
        tag.m_128359_("Interval", Integer.toString(limits.intervalTicks()));
        tag.m_128359_("Duration", Integer.toString(limits.durationTicks()));
        tag.m_128359_("Issued", Integer.toString(issued));
        // A running session is saved as RUNNING, which readRecovery turns into SERVER_STOP.
        tag.m_128359_("End", end == null ? "RUNNING" : end.name());
        writeUnits(tag, "Seen", seen);
        writeUnits(tag, "Active", active);
        // Once the session has ended, pending is null and the outstanding ticket survives only in
        // cleanup, so it is taken from there.
        Wave ticket = cleanup == null ? pending : cleanup.pending();
        if (ticket != null) {
            tag.m_128362_("Ticket", ticket.token());
            tag.m_128359_("TicketNumber", Integer.toString(ticket.number()));
        }
        return tag;
    }

    /**
     * Writes a count entry, then one entry per unit under key plus index in sorted order. Example:
     * two active units become ActiveCount "2", Active0 and Active1.
     */
    private static void writeUnits(CompoundTag tag, String key, Set<UUID> units) {
        tag.m_128359_(key + "Count", Integer.toString(units.size()));
        int index = 0;
        for (UUID unit : new TreeSet<>(units)) {
            tag.m_128362_(key + index++, unit);
        }
    }

    /**
     * Restores a session from recovery data. A session saved while running comes back ended
     * with SERVER_STOP; malformed, inconsistent or unexpected data yields empty.
     */
    public static Optional<ChallengeWaveSession> readRecovery(CompoundTag tag) {
        // Limits and issued are read first because the unit and ticket checks are measured against
        // them. A NumberFormatException from parsing is an IllegalArgumentException, so it reaches
        // the same catch as constructor rejections.
        if (tag == null || !"1".equals(tag.m_128461_("Version"))) {return Optional.empty();}
        try {
            for (String key : List.of("Session", "Player", "Mind")) {
                if (!tag.m_128403_(key)) {return Optional.empty();}
            }
            // Holds the fixed keys; per-unit and ticket keys are added as they are parsed, so the
            // final comparison accepts exactly the keys that were read.
            Set<String> allowed = new HashSet<>(Set.of(
                    "Version", "Session", "Player", "Mind", "Waves", "Units", "Warmup",
                    "Interval", "Duration", "Issued", "End", "SeenCount", "ActiveCount"));
            Limits limits = new Limits(recoveryInteger(tag, "Waves"),
                    recoveryInteger(tag, "Units"), recoveryInteger(tag, "Warmup"),
                    recoveryInteger(tag, "Interval"), recoveryInteger(tag, "Duration"));
            int issued = recoveryInteger(tag, "Issued");
            if (issued > limits.waves()) {return Optional.empty();}
            Set<UUID> seen = readUnits(tag, "Seen", allowed);
            Set<UUID> active = readUnits(tag, "Active", allowed);
            // Active units must be a subset of seen and no more than one wave's worth.
            if (!seen.containsAll(active) || active.size() > limits.unitsPerWave()) {
                return Optional.empty();
            }
            Wave ticket = null;
            if (tag.m_128441_("Ticket") || tag.m_128441_("TicketNumber")) {
                if (!tag.m_128403_("Ticket")) {return Optional.empty();}
                ticket = new Wave(tag.m_128342_("Ticket"),
                        recoveryInteger(tag, "TicketNumber"), limits.unitsPerWave());
                allowed.add("Ticket");
                allowed.add("TicketNumber");
                // A ticket must belong to the latest issued wave, and it cannot coexist with live
                // units because poll issues only when active is empty.
                if (ticket.number() != issued || !active.isEmpty()) {return Optional.empty();}
            }
            // Each settled wave adds at most unitsPerWave ids, and a pending wave has spawned none
            // yet. Example: issued 2 with a ticket and 4 units per wave allows at most 4 seen ids.
            if (seen.size() > (issued - (ticket == null ? 0 : 1)) * limits.unitsPerWave()) {
                return Optional.empty();
            }
            // End.valueOf throws IllegalArgumentException for an unknown name, which the catch
            // turns into empty.
            End recovered = "RUNNING".equals(tag.m_128461_("End")) ? End.SERVER_STOP
                    : End.valueOf(tag.m_128461_("End"));
            // COMPLETED is accepted only with all waves issued, no live units and no ticket,
            // matching the only way poll and waveCleared reach it.
            if (recovered == End.COMPLETED && (issued != limits.waves() || !active.isEmpty() || ticket != null)) {
                return Optional.empty();
            }
            // Reject any keys beyond the expected ones.
            if (!allowed.equals(tag.m_128431_())) {return Optional.empty();}
            // Passes start tick 0, so timing state is not restored. finish then ends the session
            // and rebuilds cleanup from the restored active units and ticket.
            ChallengeWaveSession restored = new ChallengeWaveSession(
                    tag.m_128342_("Session"), tag.m_128342_("Player"), tag.m_128342_("Mind"), 0, limits);
            restored.issued = issued;
            restored.seen.addAll(seen);
            restored.active.addAll(active);
            restored.pending = ticket;
            restored.finish(recovered);
            return Optional.of(restored);
        } catch (IllegalArgumentException malformedOrTampered) {
            return Optional.empty();
        }
    }

    private static Set<UUID> readUnits(CompoundTag tag, String key, Set<String> allowed) {
        int count = recoveryInteger(tag, key + "Count");
        // A cap of 12 equals 3 waves times 4 units, the largest total any Limits permits.
        if (count > 12) {
            throw new IllegalArgumentException("too many recovery units");
        }
        TreeSet<UUID> units = new TreeSet<>();
        for (int index = 0; index < count; index++) {
            String item = key + index;
            allowed.add(item);
            // A missing unit entry and a repeated id are both rejected.
            if (!tag.m_128403_(item) || !units.add(tag.m_128342_(item))) {
                throw new IllegalArgumentException("invalid recovery unit");
            }
        }
        return units;
    }

    private static int recoveryInteger(CompoundTag tag, String key) {
        String raw = tag.m_128461_(key);
        int value = Integer.parseInt(raw);
        // Round-tripping through Integer.toString rejects signs, padding and leading zeros.
        // Example: "007" parses to 7 but prints as "7" and is refused.
        if (value < 0 || !raw.equals(Integer.toString(value))) {
            throw new IllegalArgumentException("invalid recovery integer");
        }
        return value;
    }

    /**
     * Returns a new ticket only while the clock is running, no ticket is outstanding, the last
     * wave's units are gone and nextWave has been reached; otherwise it returns null.
     */
    public Wave poll(long now) {
        if (!clock(now) || pending != null || !active.isEmpty() || now < nextWave) {return null;}
        if (issued == limits.waves()) {
            finish(End.COMPLETED);
            return null;
        }
        // Pre-increment makes wave numbers start at 1 and ties the ticket number to issued.
        pending = new Wave(UUID.randomUUID(), ++issued, limits.unitsPerWave());
        return pending;
    }

    public boolean settle(Wave ticket, Collection<UUID> spawned, long now) {
        // Only the exact outstanding ticket is accepted; a stale ticket returns false without
        // changing state.
        if (end != null || pending == null || !pending.equals(ticket)) {return false;}
        Objects.requireNonNull(spawned);
        HashSet<UUID> unique = new HashSet<>();
        for (UUID unit : spawned) {
            // A null, repeated or previously seen id throws before anything is recorded, so a
            // failed settle leaves the ticket pending.
            if (unit == null || !unique.add(unit) || seen.contains(unit)) {
                throw new IllegalArgumentException("duplicate or invalid challenge unit");
            }
        }
        if (unique.size() > pending.maximumUnits()) {
            throw new IllegalArgumentException("wave exceeds spawn cap");
        }
        active.addAll(unique);
        seen.addAll(unique);
        pending = null;
        // A wave that spawned nothing counts as cleared at once. Units are recorded before clock
        // runs, so a timeout here still carries them into cleanup.
        if (clock(now) && active.isEmpty()) {waveCleared(now);}
        return true;
    }

    public boolean unitRemoved(UUID unit, long now) {
        // Unknown or already removed ids return false, and no removal counts once the clock has
        // ended the session.
        if (!clock(now) || !active.remove(unit)) {return false;}
        if (active.isEmpty()) {waveCleared(now);}
        return true;
    }

    private void waveCleared(long now) {
        // The gap is clipped to the time left. Example: started 0, duration 12,000, cleared at
        // 11,800 with a 600-tick interval gives nextWave 12,000, where clock times out instead of
        // issuing.
        if (issued == limits.waves()) {finish(End.COMPLETED);}
        else {nextWave = now + Math.min(limits.intervalTicks(), started + limits.durationTicks() - now);}
    }

    public boolean stop(End reason) {
        Objects.requireNonNull(reason);
        // COMPLETED can only come from clearing the final wave, never from a caller.
        if (reason == End.COMPLETED) {throw new IllegalArgumentException("completion is derived from cleared waves");}
        return finish(reason);
    }

    /**
     * Lets callers run the clock, with its timeout and reset endings, without polling for a wave.
     */
    boolean advanceTime(long now) { return clock(now); }

    private boolean clock(long now) {
        if (end != null) {return false;}
        if (now < lastTick) {finish(End.CLOCK_RESET); return false;}
        lastTick = now;
        // Duration counts from started. Example: started 500 with duration 12,000 times out from
        // tick 12,500.
        if (now - started >= limits.durationTicks()) {finish(End.TIMEOUT); return false;}
        return true;
    }

    /**
     * Only the first ending sticks and later calls return false. Cleanup captures the live units
     * and the outstanding ticket, and pending is cleared so no settle can follow.
     */
    private boolean finish(End reason) {
        if (end != null) {return false;}
        end = reason;
        cleanup = new Cleanup(id, active, pending);
        pending = null;
        return true;
    }
}
