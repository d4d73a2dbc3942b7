/*
 * Covers the action-diagnostics path from ledger to page to wire to client. A ledger is filled
 * with numbered deliveries and snapshotted for one player. MindActionDiagnosticViewRules.page cuts
 * the snapshot into newest-first pages, and MindActionDiagnosticProtocol encodes and decodes a
 * reply holding a page. The tests check round trips and that each malformed frame is refused.
 * MindActionDiagnosticClientState is checked to keep only the answer for the request begun last.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.MindActionFeedbackRules.Kind;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MindActionDiagnosticsTest {
    private static final UUID PLAYER = UUID.randomUUID();
    private static final UUID MIND = UUID.randomUUID();

    /**
     * Records count deliveries in one session with sequences 1 to count. Even i is ITEM and odd i
     * is BUFF, each with i requested and i delivered. One rejected entry goes under the next
     * session, and the size check of 45 shows it is left out of the snapshot.
     */
    private static List<MindActionDiagnosticLedger.Entry> ledger(int count) {
        var ledger = new MindActionDiagnosticLedger();
        long session = ledger.startSession();
        for (int i = 1; i <= count; i++)
            ledger.record(session, UUID.randomUUID(), null, PLAYER, MIND, i,
                    MindActionFeedbackRules.spawned(i % 2 == 0 ? Kind.ITEM : Kind.BUFF, i, i),
                    new MindActionDiagnosticLedger.Settlement(i, i, 0));
        ledger.record(session + 1, UUID.randomUUID(), null, PLAYER, MIND, 0,
                MindActionFeedbackRules.rejected(Kind.ITEM, "stale"), new MindActionDiagnosticLedger.Settlement(-1, -1, -1));
        return ledger.snapshot(PLAYER, null);
    }

    @Test
    void pagesGoNewestFirstAndKeepTheirUpperBound() {
        List<MindActionDiagnosticLedger.Entry> entries = ledger(45);
        assertEquals(45, entries.size());
        // The first page holds 20 rows, sequences 45 down to 26, and nextBefore 26 marks where the
        // next page starts below.
        var first = MindActionDiagnosticViewRules.page(entries, null, 0, 0);
        assertEquals(45, first.upperSequence());
        assertEquals(45, first.rows().get(0).requested());
        assertEquals(26, first.nextBefore());
        // With before 21 the rows start at 20 and run down to 1, so this page holds 20 rows while
        // the upper bound 40 is passed along.
        var last = MindActionDiagnosticViewRules.page(entries, null, 40, 21);
        assertEquals(List.of(20, 19), last.rows().subList(0, 2).stream().map(MindActionDiagnosticViewRules.Row::actual).toList());
        assertEquals(20, last.rows().size());
        // Before 2 leaves only sequence 1, so there is no later page and nextBefore is 0.
        assertEquals(0, MindActionDiagnosticViewRules.page(entries, null, 40, 2).nextBefore());
        // Only even sequences are ITEM. Twenty of them, 44 down to 6, fill the first page, so
        // nextBefore is 6.
        var items = MindActionDiagnosticViewRules.page(entries, Kind.ITEM, 0, 0);
        assertEquals(44, items.rows().get(0).requested());
        assertEquals(6, items.nextBefore());
        assertTrue(MindActionDiagnosticViewRules.page(List.of(), Kind.ITEM, 0, 0).rows().isEmpty());
    }

    @Test
    void aReplyRoundTripsAndMalformedFramesAreRefused() {
        var page = MindActionDiagnosticViewRules.page(ledger(3), null, 0, 0);
        var reply = new MindActionDiagnosticProtocol.Response(UUID.randomUUID(), 7, page, Map.of(MIND, "Mycel"));
        byte[] bytes = MindActionDiagnosticProtocol.encode(reply);
        assertEquals(reply, MindActionDiagnosticProtocol.decode(bytes));
        UUID denied = UUID.randomUUID();
        assertNull(MindActionDiagnosticProtocol.decode(MindActionDiagnosticProtocol.encode(
                MindActionDiagnosticProtocol.Response.denied(denied))).page());

        // A frame one byte longer or shorter than its encoding is refused, so decode needs the
        // exact length.
        assertThrows(IllegalArgumentException.class, () -> MindActionDiagnosticProtocol.decode(Arrays.copyOf(bytes, bytes.length + 1)));
        assertThrows(IllegalArgumentException.class, () -> MindActionDiagnosticProtocol.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        // 16385 bytes is refused outright.
        assertThrows(IllegalArgumentException.class, () -> MindActionDiagnosticProtocol.decode(new byte[16385]));
        byte[] rows = bytes.clone();
        // The test counts the offset as 2+16+8+1+16 and writes 21 there, one more than the 20 rows
        // a page held above. The decoder must refuse it.
        rows[2 + 16 + 8 + 1 + 16] = 21;
        assertThrows(IllegalArgumentException.class, () -> MindActionDiagnosticProtocol.decode(rows));
        byte[] kind = bytes.clone();
        // Kind.values().length is the first ordinal past the enum, so this byte names no Kind.
        kind[2 + 16 + 8 + 1 + 16 + 1 + 17] = (byte) Kind.values().length;
        assertThrows(IllegalArgumentException.class, () -> MindActionDiagnosticProtocol.decode(kind));
        // A 129-character mind name encodes but is refused on decode, so the length check sits on
        // the reading side.
        assertThrows(IllegalArgumentException.class, () -> MindActionDiagnosticProtocol.decode(MindActionDiagnosticProtocol
                .encode(new MindActionDiagnosticProtocol.Response(denied, 7, page, Map.of(MIND, "n".repeat(129))))));
    }

    @Test
    void theClientKeepsOnlyTheAnswerToItsNewestRequest() {
        var client = new MindActionDiagnosticClientState();
        UUID old = UUID.randomUUID(), current = UUID.randomUUID();
        // Two requests are begun. The answer to the older one leaves no snapshot, and only the
        // answer to current is kept.
        client.begin(old);
        client.begin(current);
        client.acceptLimited(old);
        assertNull(client.snapshot());
        client.acceptLimited(current);
        assertTrue(client.rateLimited());
        assertNull(client.snapshot().page());
    }
}
