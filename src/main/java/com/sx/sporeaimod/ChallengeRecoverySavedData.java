/*
 * Keeps a per-level store of challenge session recovery records, capped in size, plus, for each
 * session, the set of unit ids planned for it. load accepts Version "1" (records only) or "2"
 * (records and intents) and validates them strictly. Any mismatch in shape, key, count or round
 * trip makes the instance unavailable: it keeps the raw tag to write back unchanged, and every
 * query and mutator then returns false or empty. checkpoint stores a session and its planned
 * units, and flush forces the file to disk and checks that it reads back equal. record adds
 * finished sessions, while retireEmpty and archiveSettled remove settled ones; archiveSettled
 * first copies ownership into an archive directory, which ownsCleanup also consults.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class ChallengeRecoverySavedData extends SavedData {
    private static final String NAME = "spore_ai_challenge_recovery";
    /**
     * The cap is enforced by load, checkpoint and record; a new session beyond it is refused, and
     * no existing record is evicted.
     */
    private static final int MAX_RECORDS = 256;
    /**
     * TreeMap keeps session ids sorted, so the written tag lists them in a stable order.
     */
    private final Map<UUID, ChallengeWaveSession> records = new TreeMap<>();
    /**
     * Intended unit ids per session, at most 12 each; on load every key here must also be a key of
     * records.
     */
    private final Map<UUID, Set<UUID>> intents = new TreeMap<>();
    /**
     * Copy of the tag as loaded; returned by the save override only while unavailable.
     */
    private CompoundTag preserved;
    /**
     * Once false it never returns to true for this instance.
     */
    private boolean available = true;

    /**
     * Passes load and the no-argument constructor as the two factories for the entry stored under
     * NAME.
     */
    public static ChallengeRecoverySavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ChallengeRecoverySavedData::load,
                ChallengeRecoverySavedData::new, NAME);
    }

    public static ChallengeRecoverySavedData load(CompoundTag tag) {
        var data = new ChallengeRecoverySavedData();
        // Keep the raw tag so an unreadable file is written back unchanged.
        data.preserved = tag.m_6426_();
        try {
            // Any Version other than "1" or "2", such as "3", throws and is handled by the catch
            // below.
            boolean v1 = "1".equals(tag.m_128461_("Version"));
            if (!v1 && !"2".equals(tag.m_128461_("Version")))
                throw new IllegalArgumentException();
            // The top-level keys must be exactly these names, so one extra key fails the whole
            // load.
            if (!tag.m_128431_().equals(v1 ? Set.of("Version", "Records") : Set.of("Version", "Records", "Intents"))
                    || !tag.m_128425_("Records", 10))
                throw new IllegalArgumentException();
            var entries = tag.m_128469_("Records");
            if (entries.m_128431_().size() > MAX_RECORDS)
                throw new IllegalArgumentException();
            for (String key : entries.m_128431_()) {
                UUID id = UUID.fromString(key);
                // Only the canonical lowercase form is accepted, so an uppercase spelling of a
                // valid UUID fails; an unparsable key throws from fromString and is caught below.
                if (!id.toString().equals(key) || !entries.m_128425_(key, 10))
                    throw new IllegalArgumentException();
                var record = ChallengeWaveSession.readRecovery(entries.m_128469_(key))
                        .orElseThrow(IllegalArgumentException::new);
                // A record stored under another session's key is rejected.
                if (!id.equals(record.id()))
                    throw new IllegalArgumentException();
                data.records.put(id, record);
            }
            if (!v1) {
                if (!tag.m_128425_("Intents", 10))
                    throw new IllegalArgumentException();
                var intended = tag.m_128469_("Intents");
                for (String key : intended.m_128431_()) {
                    UUID id = UUID.fromString(key);
                    // An intent for a session with no loaded record fails the load.
                    if (!id.toString().equals(key) || !data.records.containsKey(id) || !intended.m_128425_(key, 10))
                        throw new IllegalArgumentException();
                    var units = intended.m_128469_(key);
                    // NumberFormatException is an IllegalArgumentException, so a bad number is
                    // caught too. Count must be 0 to 12 and written canonically ("05" fails), and
                    // the compound must hold exactly Count plus Unit0..Unit(count-1); for count 3
                    // that is 4 keys.
                    int count = Integer.parseInt(units.m_128461_("Count"));
                    if (count < 0 || count > 12
                            || !Integer.toString(count).equals(units.m_128461_("Count"))
                            || units.m_128431_().size() != count + 1)
                        throw new IllegalArgumentException();
                    var ids = new TreeSet<UUID>();
                    for (int i = 0; i < count; i++) {
                        // A missing UnitN or a repeated id fails, because TreeSet.add returns
                        // false on a duplicate.
                        if (!units.m_128403_("Unit" + i) || !ids.add(units.m_128342_("Unit" + i)))
                            throw new IllegalArgumentException();
                    }
                    data.intents.put(id, ids);
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Partial results are discarded so an invalid file never yields some records;
            // preserved is left as loaded.
            data.available = false;
            data.records.clear();
            data.intents.clear();
        }
        if (data.available)
            data.m_77762_();
        return data;
    }

    List<ChallengeWaveSession> recoverySessions() {
        return available ? List.copyOf(records.values()) : List.of();
    }

    /**
     * All checks run before any state changes, so a false result leaves the store untouched. An
     * existing record is replaced only for a continuation with the same player and mind. The new
     * planned ids are merged with earlier ones and the union is capped at 12: 8 stored plus 5 new
     * distinct ids gives 13, so the call returns false.
     */
    boolean checkpoint(ChallengeWaveSession session, Collection<UUID> planned, boolean continuation) {
        if (!available || session == null || planned == null)
            return false;
        var existing = records.get(session.id());
        if (existing != null
                && (!continuation || !existing.playerId().equals(session.playerId())
                        || !existing.mindId().equals(session.mindId())))
            return false;
        if (existing == null && records.size() >= MAX_RECORDS)
            return false;
        var units = new TreeSet<UUID>(intents.getOrDefault(session.id(), Set.of()));
        for (UUID id : planned) {
            if (id == null)
                return false;
            units.add(id);
        }
        if (units.size() > 12)
            return false;
        // Stores the decoded copy of the session's recovery encoding, so memory holds what a
        // reload would give; a session that cannot be decoded is refused.
        var snapshot = ChallengeWaveSession.readRecovery(session.saveRecovery());
        if (snapshot.isEmpty())
            return false;
        records.put(session.id(), snapshot.get());
        intents.put(session.id(), units);
        m_77762_();
        return true;
    }

    /**
     * Returns true only when the file, read back after being forced, has a "data" compound equal
     * to a fresh save of the current state. An IOException is logged and gives false.
     */
    boolean flush(ServerLevel level) {
        if (!available)
            return false;
        try {
            level.m_8895_().m_78151_();
            Path path = level.m_7654_().m_129843_(LevelResource.f_78182_)
                    .resolve("data/" + NAME + ".dat");
            // WRITE without CREATE throws when the file does not exist, which also yields false;
            // force(true) asks for metadata as well as content to reach the storage device.
            try (FileChannel file = FileChannel.open(path, StandardOpenOption.WRITE)) {
                file.force(true);
            }
            // Read the file back and compare it with the in-memory state.
            var disk = NbtIo.m_128937_(path.toFile());
            return disk.m_128469_("data").equals(m_7176_(new CompoundTag()));
        } catch (IOException error) {
            LogUtils.getLogger().warn("SporeAI challenge checkpoint could not be verified; insertion denied", error);
            return false;
        }
    }

    /**
     * Accepts only ended sessions. For a session already present nothing changes, and the result
     * says whether its stored encoding equals the new one, so a repeat call with identical data
     * succeeds.
     */
    boolean record(ChallengeWaveSession session) {
        if (!available || session == null || session.end() == null)
            return false;
        var encoded = session.saveRecovery();
        var restored = ChallengeWaveSession.readRecovery(encoded);
        if (restored.isEmpty())
            return false;
        var existing = records.get(session.id());
        if (existing != null)
            return existing.saveRecovery().equals(encoded);
        if (records.size() >= MAX_RECORDS)
            return false;
        records.put(session.id(), restored.get());
        m_77762_();
        return true;
    }

    /**
     * Removes a finished record only when the ledger holds no receipts, player and mind match,
     * nothing was spawned, and no cleanup or intended units remain.
     */
    boolean retireEmpty(ChallengeExpenseLedger ledger) {
        if (!available || ledger == null || !ledger.receipts().isEmpty())
            return false;
        var record = records.get(ledger.sessionId());
        if (record == null
                || record.end() == null || !record.playerId().equals(ledger.playerId())
                        || !record.mindId().equals(ledger.mindId())
                || record.totalSpawned() != 0 || !record.cleanup().units().isEmpty()
                || !intents.getOrDefault(record.id(), Set.of()).isEmpty())
            return false;
        records.remove(record.id());
        intents.remove(record.id());
        m_77762_();
        return true;
    }

    private static Path archiveRoot(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data/spore_ai_challenge_archive");
    }

    /**
     * Requires at least one receipt, no receipt still RESERVED or REFUND_DUE, and receipts
     * covering every cleanup unit and every intended unit. The record is removed only after the
     * archive entry is stored; if storing fails the record is kept.
     */
    boolean archiveSettled(ServerLevel level, ChallengeExpenseLedger ledger) {
        if (!available || ledger == null || ledger.receipts().isEmpty())
            return false;
        var record = records.get(ledger.sessionId());
        if (record == null
                || record.end() == null || !record.playerId().equals(ledger.playerId())
                        || !record.mindId().equals(ledger.mindId())
                || ledger.receipts().values().stream()
                        .anyMatch(r -> r.outcome() == ChallengeExpenseLedger.Outcome.RESERVED
                                || r.outcome() == ChallengeExpenseLedger.Outcome.REFUND_DUE)
                || !ledger.receipts().keySet().containsAll(record.cleanup().units())
                || !ledger.receipts().keySet()
                        .containsAll(intents.getOrDefault(record.id(), Set.of())))
            return false;
        var entry = new ChallengeCleanupArchive.Entry(record.id(), record.playerId(), record.mindId(),
                ledger.receipts().keySet());
        if (!ChallengeCleanupArchive.store(archiveRoot(level), entry)) {
            LogUtils.getLogger().warn("SporeAI challenge cleanup archive write failed; retaining recovery record {}",
                    record.id());
            return false;
        }
        records.remove(record.id());
        intents.remove(record.id());
        m_77762_();
        return true;
    }

    /**
     * Checks live records first; the archive is read only when they give no match, and its entry
     * must itself accept the identity.
     */
    boolean ownsCleanup(ServerLevel level, ChallengeUnitIdentity identity) {
        return available && identity != null
                && (ownsCleanup(identity) || ChallengeCleanupArchive.read(archiveRoot(level), identity.sessionId())
                        .filter(entry -> entry.owns(identity)).isPresent());
    }

    /**
     * Intended units count as owned, so units planned at a checkpoint are covered before they
     * appear in the record's cleanup list.
     */
    boolean ownsCleanup(ChallengeUnitIdentity identity) {
        if (!available || identity == null)
            return false;
        var record = records.get(identity.sessionId());
        return record != null && record.playerId().equals(identity.playerId())
                && record.mindId().equals(identity.mindId())
                && (record.cleanup().units().contains(identity.unitId())
                        || intents.getOrDefault(identity.sessionId(), Set.of()).contains(identity.unitId()));
    }

    /**
     * When unavailable, the supplied tag is ignored and a copy of the raw loaded tag is returned.
     * Otherwise Version "2" is always written, so data loaded as version 1 is saved back as
     * version 2. Units are written in sorted order as Unit0.., with Count as a string, matching
     * what load checks.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (!available)
            return preserved.m_6426_();
        tag.m_128359_("Version", "2");
        var entries = new CompoundTag();
        var intended = new CompoundTag();
        records.forEach((id, record) -> entries.m_128365_(id.toString(), record.saveRecovery()));
        intents.forEach((id, units) -> {
            var encoded = new CompoundTag();
            encoded.m_128359_("Count", Integer.toString(units.size()));
            int i = 0;
            for (UUID unit : units)
                encoded.m_128362_("Unit" + i++, unit);
            intended.m_128365_(id.toString(), encoded);
        });
        tag.m_128365_("Records", entries);
        tag.m_128365_("Intents", intended);
        return tag;
    }
}
