/*
 * Records, for one session, player and mind, what each challenge unit cost and whether that cost
 * was spent or returned, as an immutable value. reserve and settle never alter the ledger; each
 * returns a Result holding the next ledger, the caller's new balance and a status. A receipt moves
 * from RESERVED to SPAWNED or REFUNDED, or passes through REFUND_DUE when a refund cannot yet be
 * credited. save and read convert to and from a tag that stores counts and costs as strings, and
 * read rejects anything not in exactly that shape.
 */
package com.sx.sporeaimod;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Pure, bounded settlement ledger for one live challenge. Recognized receipts
 * make reserve/settle retries replay instead of charging or refunding
 * twice. Units are keyed by their Minecraft entity UUID.
 */
public record ChallengeExpenseLedger(UUID sessionId, UUID playerId, UUID mindId,
                                     Map<UUID, Receipt> receipts) {
    public enum Outcome { RESERVED, REFUND_DUE, SPAWNED, REFUNDED }
    public enum Status { RESERVED, SPAWNED, REFUNDED, UNCHANGED, DENIED,
        NO_FUNDS, CAPACITY, CONFLICT, REFUND_PENDING }
    public record Receipt(int cost, Outcome outcome) {
        public Receipt { if (cost < 0) throw new IllegalArgumentException("negative expense");
            Objects.requireNonNull(outcome); }
    }
    public record Result(ChallengeExpenseLedger ledger, int balance, Status status) {}

    public ChallengeExpenseLedger {
        Objects.requireNonNull(sessionId); Objects.requireNonNull(playerId);
        Objects.requireNonNull(mindId); Objects.requireNonNull(receipts);
        // The twelve-receipt cap is enforced here, so every built or read ledger keeps it. Entries
        // are copied into a TreeMap sorted by UUID, which fixes save's index order.
        if (receipts.size() > 12) throw new IllegalArgumentException("too many challenge receipts");
        var copy = new TreeMap<UUID, Receipt>();
        receipts.forEach((unit, receipt) ->
                copy.put(Objects.requireNonNull(unit), Objects.requireNonNull(receipt)));
        receipts = Collections.unmodifiableMap(copy);
    }

    private boolean matches(ChallengeUnitIdentity identity) {
        return identity != null && sessionId.equals(identity.sessionId())
                && playerId.equals(identity.playerId()) && mindId.equals(identity.mindId());
    }
    private Result same(int balance, Status status) { return new Result(this, balance, status); }
    private Result change(UUID unit, Receipt receipt, int balance, Status status) {
        var next = new TreeMap<>(receipts); next.put(unit, receipt);
        return new Result(new ChallengeExpenseLedger(sessionId, playerId, mindId, next),
                balance, status);
    }
    private static void checkBalance(int value) {
        if (value < 0) throw new IllegalArgumentException("negative balance");
    }
    /**
     * Reserving again for a unit already on file returns UNCHANGED when the cost matches and
     * CONFLICT otherwise, and never charges twice. With a balance of 50, cost 20 gives RESERVED
     * and balance 30, while cost 60 gives NO_FUNDS.
     */
    public Result reserve(ChallengeUnitIdentity identity, int cost, int currentBalance) {
        checkBalance(currentBalance);
        if (cost < 0) throw new IllegalArgumentException("negative cost");
        if (!matches(identity)) return same(currentBalance, Status.DENIED);
        Receipt existing = receipts.get(identity.unitId());
        if (existing != null) return same(currentBalance,
                existing.cost() == cost ? Status.UNCHANGED : Status.CONFLICT);
        if (receipts.size() == 12)
            return same(currentBalance, Status.CAPACITY);
        if (currentBalance < cost) return same(currentBalance, Status.NO_FUNDS);
        return change(identity.unitId(), new Receipt(cost, Outcome.RESERVED),
                currentBalance - cost, Status.RESERVED);
    }

    public Result settle(ChallengeUnitIdentity identity, boolean inserted, int currentBalance) {
        checkBalance(currentBalance);
        if (!matches(identity)) return same(currentBalance, Status.DENIED);
        Receipt receipt = receipts.get(identity.unitId());
        if (receipt == null) return same(currentBalance, Status.DENIED);
        Outcome desired = inserted ? Outcome.SPAWNED : Outcome.REFUNDED;
        // A unit whose refund is already owed can never afterwards be recorded as spawned.
        if (receipt.outcome() == Outcome.REFUND_DUE && inserted)
            return same(currentBalance, Status.CONFLICT);
        // Final receipts only replay: asking again for the recorded outcome gives UNCHANGED, and
        // asking for the other outcome gives CONFLICT.
        if (receipt.outcome() != Outcome.RESERVED && receipt.outcome() != Outcome.REFUND_DUE)
            return same(currentBalance, receipt.outcome()==desired?Status.UNCHANGED:Status.CONFLICT);
        // A refund that would push the int balance past Integer.MAX_VALUE is held as REFUND_DUE
        // and the balance is left as it is. For example, 2147483600 plus 100 exceeds 2147483647. A
        // later settle that has room credits the refund and records REFUNDED.
        if (!inserted && currentBalance + (long) receipt.cost() > Integer.MAX_VALUE)
            return receipt.outcome()==Outcome.REFUND_DUE
                    ? same(currentBalance,Status.REFUND_PENDING)
                    : change(identity.unitId(), new Receipt(receipt.cost(),
                    Outcome.REFUND_DUE), currentBalance, Status.REFUND_PENDING);
        return change(identity.unitId(), new Receipt(receipt.cost(), desired),
                inserted ? currentBalance : currentBalance + receipt.cost(),
                inserted ? Status.SPAWNED : Status.REFUNDED);
    }

    public CompoundTag save() {
        // The version, count and costs are written as strings; read accepts only the version "1".
        var tag = new CompoundTag(); tag.m_128359_("Version", "1");
        tag.m_128362_("Session", sessionId); tag.m_128362_("Player", playerId);
        tag.m_128362_("Mind", mindId); tag.m_128359_("Count", Integer.toString(receipts.size()));
        int index = 0;
        for (var entry : receipts.entrySet()) {
            tag.m_128362_("Unit" + index, entry.getKey());
            tag.m_128359_("Cost"+index, Integer.toString(entry.getValue().cost()));
            tag.m_128359_("Outcome"+index, entry.getValue().outcome().name()); index++;
        }
        return tag;
    }

    public static Optional<ChallengeExpenseLedger> read(CompoundTag tag) {
        if (tag == null || !"1".equals(tag.m_128461_("Version"))) return Optional.empty();
        // Parse failures, unknown outcome names, negative costs and constructor checks all throw
        // IllegalArgumentException, with NumberFormatException being a subclass. read turns each
        // of these into an empty result.
        try {
            for (String key : List.of("Session", "Player", "Mind"))
                if (!tag.m_128403_(key)) return Optional.empty();
            int count = integer(tag, "Count");
            if (count > 12) return Optional.empty();
            // The tag's keys must equal exactly the header keys plus Unit, Cost and Outcome for
            // each index below Count, so any stray or missing key rejects the whole ledger.
            var allowed = new HashSet<>(Set.of("Version", "Session", "Player", "Mind", "Count"));
            var receipts = new TreeMap<UUID, Receipt>();
            for (int index = 0; index < count; index++) {
                allowed.add("Unit"+index); allowed.add("Cost"+index); allowed.add("Outcome"+index);
                if (!tag.m_128403_("Unit"+index)) return Optional.empty();
                // A UUID listed twice makes put return the earlier receipt, which rejects the tag.
                if (receipts.put(tag.m_128342_("Unit"+index), new Receipt(
                        integer(tag, "Cost"+index), Outcome.valueOf(tag.m_128461_("Outcome"+index))))
                        != null) return Optional.empty();
            }
            if (!allowed.equals(tag.m_128431_())) return Optional.empty();
            return Optional.of(new ChallengeExpenseLedger(tag.m_128342_("Session"),
                    tag.m_128342_("Player"), tag.m_128342_("Mind"), receipts));
        } catch (IllegalArgumentException invalid) { return Optional.empty(); }
    }
    private static int integer(CompoundTag tag, String key) {
        String raw = tag.m_128461_(key);
        int value = Integer.parseInt(raw);
        // Only canonical decimal text passes. "03" parses to 3 but prints as "3", so it is
        // rejected, and so is any negative value.
        if (value < 0 || !raw.equals(Integer.toString(value)))
            throw new IllegalArgumentException("invalid expense integer");
        return value;
    }
}
