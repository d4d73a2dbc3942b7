/*
 * Checks that a ticket captured from an AIModeEpoch lets a commit run only while the epoch stays
 * enabled on the same revision. Configuring with the same value keeps the revision, a reset
 * replaces it, and disabling refuses even the current ticket, so across the test the action runs
 * once.
 */
package com.sx.sporeaimod.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AIModeEpochTest {
    @Test
    void aTicketHoldsOnlyWithinTheEnabledEpochItWasCapturedIn() {
        AIModeEpoch epoch = new AIModeEpoch();
        int[] runs = {0};
        // Before any configure there is nothing to capture, and a null ticket commits nothing.
        assertNull(epoch.capture());
        assertFalse(epoch.commit(null, () -> runs[0]++));

        epoch.configure(true);
        Object revision = epoch.revision();
        AIModeEpoch.Ticket ticket = epoch.capture();
        epoch.configure(true);
        assertSame(revision, epoch.revision());
        assertTrue(epoch.commit(ticket, () -> runs[0]++));

        epoch.reset(true);
        assertNotSame(revision, epoch.revision());
        assertFalse(epoch.commit(ticket, () -> runs[0]++));
        AIModeEpoch.Ticket current = epoch.capture();
        epoch.configure(false);
        assertFalse(epoch.accepts(current));
        assertEquals(1, runs[0]);
    }
}
