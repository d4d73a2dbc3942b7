/*
 * Unit tests of the challenge building blocks. ChallengeArea supplies geometry and chunk checks,
 * and ChallengeWaveSession runs the wave clock, its end states and its recovery record.
 * HiveWorldData keeps the per-mind expense ledger, ChallengeRecoverySavedData records and archives
 * stopped sessions, and ChallengeScreenProtocol encodes the byte frames. Together they follow one
 * lifecycle: a session issues waves, each unit is paid from the mind's points and later settled,
 * and a stopped session is kept for recovery until archived. Only the archive test needs a server
 * and the temporary directory.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ChallengeExpenseLedger.Outcome;
import com.sx.sporeaimod.ChallengeExpenseLedger.Status;
import com.sx.sporeaimod.ChallengeScreenProtocol.Operation;
import com.sx.sporeaimod.ChallengeWaveSession.End;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class ChallengeRulesTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private final UUID session = UUID.randomUUID(), player = UUID.randomUUID(), mind = UUID.randomUUID();

    @TempDir
    Path dir;

    @Test
    void areaBoundsOverlapAndChunks() {
        // An area with centre 10, 64, -10 and radius 2; fractional positions are accepted, and z
        // -7.5 still counts as inside.
        var area = new ChallengeArea(OVERWORLD, 10, 64, -10, 2);
        assertTrue(area.contains(OVERWORLD, 8.0, 62, -7.5));
        assertFalse(area.contains(OVERWORLD, 13.0, 64, -10));
        assertFalse(area.contains("minecraft:the_nether", 10, 64, -10));
        // Centres 4 apart with radius 2 share the edge at x 12 and overlap; 5 apart they do not,
        // so bounds are inclusive.
        assertTrue(area.overlaps(new ChallengeArea(OVERWORLD, 14, 64, -10, 2)));
        assertFalse(area.overlaps(new ChallengeArea(OVERWORLD, 15, 64, -10, 2)));
        assertFalse(area.overlaps(new ChallengeArea("minecraft:the_end", 10, 64, -10, 2)));
        // An area with radius 48 centred at x 29,999,990 is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new ChallengeArea(OVERWORLD, 29_999_990, 64, 0, 48));
        var chunks = new ArrayList<String>();
        // The radius-2 area spans x 8..12 and z -12..-8, which all lie in chunk 0,-1, so the
        // checker is asked about one chunk only.
        assertTrue(area.allChunksLoaded((dimension, x, z) -> chunks.add(dimension + " " + x + "," + z)));
        assertEquals(List.of(OVERWORLD + " 0,-1"), chunks);
        // Radius 48 reaches chunks with x of 3, where this checker answers false, so the whole
        // check is false.
        assertFalse(new ChallengeArea(OVERWORLD, 0, 64, 0, 48).allChunksLoaded((dimension, x, z) -> x < 3));
    }

    @Test
    void sessionIssuesWavesOnItsClockAndEndsOnce() {
        // With these limits, a session started at 100 issues its first wave at 110. After that
        // wave's last unit is removed at 120, the next wave comes at 170. A session started at 0
        // times out at 1000.
        var limits = new ChallengeWaveSession.Limits(2, 1, 10, 50, 1000);
        var run = new ChallengeWaveSession(session, player, mind, 100, limits);
        assertNull(run.poll(109));
        var first = run.poll(110);
        assertEquals(1, first.number());
        // poll hands out a wave once; asking again before it is settled gives null.
        assertNull(run.poll(111));
        UUID unit = UUID.randomUUID();
        assertTrue(run.settle(first, List.of(unit), 111));
        assertTrue(run.unitRemoved(unit, 120));
        assertNull(run.poll(169));
        // Settling the next wave with no units ends the session as COMPLETED.
        assertTrue(run.settle(run.poll(170), List.of(), 170));
        assertEquals(End.COMPLETED, run.end());

        var late = new ChallengeWaveSession(session, player, mind, 0, limits);
        assertFalse(late.advanceTime(1000));
        assertEquals(End.TIMEOUT, late.end());
        var rewound = new ChallengeWaveSession(session, player, mind, 500, limits);
        assertTrue(rewound.advanceTime(600));
        // A clock that runs backwards ends the session as CLOCK_RESET. Later stop calls return
        // false, and COMPLETED is not accepted as a stop reason.
        assertFalse(rewound.advanceTime(599));
        assertEquals(End.CLOCK_RESET, rewound.end());
        assertFalse(rewound.stop(End.EXIT));
        assertThrows(IllegalArgumentException.class, () -> rewound.stop(End.COMPLETED));

        var running = new ChallengeWaveSession(session, player, mind, 0, limits);
        UUID alive = UUID.randomUUID();
        running.settle(running.poll(10), List.of(alive), 10);
        // Reading back a running session's recovery record yields a session ended as SERVER_STOP,
        // whose cleanup still lists the unit left alive.
        var restored = ChallengeWaveSession.readRecovery(running.saveRecovery()).orElseThrow();
        assertEquals(End.SERVER_STOP, restored.end());
        assertEquals(List.of(alive), List.copyOf(restored.cleanup().units()));
    }

    @Test
    void expenseAccountChargesRefundsOnceAndHoldsTheMindUntilSettled() {
        var minds = new CompoundTag();
        var tag = new CompoundTag();
        // The mind starts with 12 points, so two reservations of 5 fit and a third does not.
        tag.m_128405_("Points", 12);
        minds.m_128365_(mind.toString(), tag);
        var root = new CompoundTag();
        root.m_128365_("Minds", minds);
        HiveWorldData hive = HiveWorldData.load(root);
        UUID other = UUID.randomUUID();
        // Opening again for the same session succeeds; another session is refused while this one
        // holds the mind.
        assertTrue(hive.openChallengeExpenses(null, mind, session, player));
        assertTrue(hive.openChallengeExpenses(null, mind, session, player));
        assertFalse(hive.openChallengeExpenses(null, mind, other, player));
        var a = new ChallengeUnitIdentity(session, player, mind, UUID.randomUUID());
        var b = new ChallengeUnitIdentity(session, player, mind, UUID.randomUUID());
        var c = new ChallengeUnitIdentity(session, player, mind, UUID.randomUUID());
        assertEquals(Status.RESERVED, hive.reserveChallengeExpense(null, a, 5));
        assertEquals(Status.RESERVED, hive.reserveChallengeExpense(null, b, 5));
        assertEquals(Status.NO_FUNDS, hive.reserveChallengeExpense(null, c, 5));
        // A spawned unit keeps its charge and a failed one is refunded only once. That leaves 12 -
        // 5 - 5 + 5 = 7.
        assertEquals(Status.SPAWNED, hive.settleChallengeExpense(null, a, true));
        assertEquals(Status.REFUNDED, hive.settleChallengeExpense(null, b, false));
        assertEquals(Status.UNCHANGED, hive.settleChallengeExpense(null, b, false));
        assertEquals(7, hive.getMindInfectionPoints(mind));
        // The refund makes room for c, whose reservation is still pending when the account is
        // closed.
        assertEquals(Status.RESERVED, hive.reserveChallengeExpense(null, c, 5));
        assertTrue(hive.closeChallengeExpenses(null, mind, session, player));
        // After close, no new reservation is taken. The pending one still holds the mind, so
        // identity changes and new sessions stay refused.
        assertEquals(Status.DENIED, hive.reserveChallengeExpense(null, a, 5));
        assertFalse(hive.challengeExpensesAllowIdentityChange(mind));
        assertFalse(hive.openChallengeExpenses(null, mind, other, player));

        // Saving and loading keeps the ledger. Refunding c after the reload brings the points back
        // to 7 and frees the mind for another session.
        HiveWorldData reloaded = HiveWorldData.load(hive.m_7176_(new CompoundTag()));
        assertEquals(hive.readChallengeExpenses(null, mind), reloaded.readChallengeExpenses(null, mind));
        assertEquals(Status.REFUNDED, reloaded.settleChallengeExpense(null, c, false));
        assertEquals(7, reloaded.getMindInfectionPoints(mind));
        assertTrue(reloaded.openChallengeExpenses(null, mind, other, player));
        // With negative points, even a zero-cost reservation finds no funds.
        reloaded.setMindInfectionPoints(mind, -3);
        assertEquals(Status.NO_FUNDS, reloaded.reserveChallengeExpense(null,
                new ChallengeUnitIdentity(other, player, mind, UUID.randomUUID()), 0));
    }

    @Test
    void aFailedArchiveKeepsTheRecoveryRecord() throws Exception {
        var server = new MinecraftServer(dir, Game.PROFILE);
        var run = new ChallengeWaveSession(session, player, mind, 0, ChallengeWaveSession.Limits.conservative());
        UUID unit = UUID.randomUUID();
        run.settle(run.poll(100), List.of(unit), 100);
        run.stop(End.EXIT);
        var recovery = new ChallengeRecoverySavedData();
        assertTrue(recovery.record(run));
        var ledger = new ChallengeExpenseLedger(session, player, mind,
                Map.of(unit, new ChallengeExpenseLedger.Receipt(5, Outcome.SPAWNED)));
        var identity = new ChallengeUnitIdentity(session, player, mind, unit);
        // A plain file where the archive folder should be makes archiving fail. The recovery
        // record and its cleanup ownership must then remain.
        Path archive = dir.resolve("data/spore_ai_challenge_archive");
        Files.createDirectories(archive.getParent());
        Files.writeString(archive, "not a folder");
        assertFalse(recovery.archiveSettled(server.m_129783_(), ledger));
        assertEquals(1, recovery.recoverySessions().size());
        assertTrue(recovery.ownsCleanup(identity));

        Files.delete(archive);
        // With the file gone, archiving succeeds and the session leaves the recovery list. The
        // server-aware ownsCleanup still answers true for the archived unit and false for an
        // identity never in the ledger.
        assertTrue(recovery.archiveSettled(server.m_129783_(), ledger));
        assertTrue(recovery.recoverySessions().isEmpty());
        assertTrue(recovery.ownsCleanup(server.m_129783_(), identity));
        assertFalse(recovery.ownsCleanup(server.m_129783_(), new ChallengeUnitIdentity(session, player, mind, mind)));
    }

    @Test
    void protocolRejectsBadFrames() {
        var request = new ChallengeScreenProtocol.Request(session, Operation.CONFIRM, mind);
        byte[] frame = ChallengeScreenProtocol.encodeRequest(request);
        assertEquals(request, ChallengeScreenProtocol.decodeRequest(frame));
        var preview = new ChallengeScreenProtocol.Preview(mind, mind, "Mycel", new ChallengeArea(OVERWORLD, 0, 64, 0, 48),
                3, 4, 30, 600, 5, 60, -1, 60);
        var response = new ChallengeScreenProtocol.Response(session, "READY", preview);
        assertEquals(response, ChallengeScreenProtocol.decodeResponse(ChallengeScreenProtocol.encodeResponse(response)));

        // Each damage changes one byte at offset 0, 1, 18 or 19, and every such frame must be
        // rejected.
        List<Consumer<byte[]>> breaks = List.of(f -> f[0] = 2, f -> f[1] = 1, f -> f[18] = 3, f -> f[19] = 2);
        for (var damage : breaks) {
            byte[] bad = frame.clone();
            damage.accept(bad);
            assertThrows(IllegalArgumentException.class, () -> ChallengeScreenProtocol.decodeRequest(bad));
        }
        // Frames one byte short, one byte long or over MAX_BYTES are rejected too.
        for (byte[] bad : List.of(Arrays.copyOf(frame, frame.length - 1), Arrays.copyOf(frame, frame.length + 1),
                new byte[ChallengeScreenProtocol.MAX_BYTES + 1]))
            assertThrows(IllegalArgumentException.class, () -> ChallengeScreenProtocol.decodeRequest(bad));
        // Constructors reject a PREVIEW request, an unknown status, READY without a preview and
        // STARTED with one.
        assertThrows(IllegalArgumentException.class, () -> new ChallengeScreenProtocol.Request(session, Operation.PREVIEW, mind));
        assertThrows(IllegalArgumentException.class, () -> new ChallengeScreenProtocol.Response(session, "WON", null));
        assertThrows(IllegalArgumentException.class, () -> new ChallengeScreenProtocol.Response(session, "READY", null));
        assertThrows(IllegalArgumentException.class, () -> new ChallengeScreenProtocol.Response(session, "STARTED", preview));
    }
}
