/*
 * Drives AIConnectionAdmission directly with chosen game ticks. An admitted test blocks any other
 * test for the same player or the same mind until its ticket is finished; after that come a
 * cooldown and a budget per window. A clear drops all of this, so a ticket from before it releases
 * nothing.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sx.sporeaimod.AIConnectionAdmission.Status;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class AIConnectionAdmissionTest {
    private final AIConnectionAdmission admission = new AIConnectionAdmission();
    private final UUID player = UUID.randomUUID();
    private final UUID mind = UUID.randomUUID();

    @Test
    void oneTestAtATimeThenACooldownAndADailyBudget() {
        AIConnectionAdmission.Decision first = admission.begin(player, mind, 0);
        assertEquals(Status.ACCEPTED, first.status());
        assertEquals(Status.BUSY, admission.begin(UUID.randomUUID(), mind, 500).status());
        assertEquals(Status.BUSY, admission.begin(player, UUID.randomUUID(), 500).status());
        admission.finish(first.ticket());
        assertEquals(Status.COOLDOWN, admission.begin(player, mind, 99).status());
        long now = 0;
        // With BUDGET n and COOLDOWN_TICKS C, the loop admits n - 1 more tests at C, 2C, ..., (n -
        // 1)C; with the first at 0 all n are spent, so the try at nC below gets BUDGET.
        for (int i = 1; i < AIConnectionAdmission.BUDGET; i++) {
            now += AIConnectionAdmission.COOLDOWN_TICKS;
            admission.finish(admission.begin(player, mind, now).ticket());
        }
        assertEquals(Status.BUDGET, admission.begin(player, mind, now + AIConnectionAdmission.COOLDOWN_TICKS).status());
        // The first test leaves the window a game day after it began.
        assertEquals(Status.ACCEPTED, admission.begin(player, mind, AIConnectionAdmission.WINDOW_TICKS).status());
        assertEquals(Status.INVALID, admission.begin(null, mind, 0).status());
    }

    @Test
    void aTicketFromBeforeAClearReleasesNothing() {
        AIConnectionAdmission.Decision old = admission.begin(player, mind, 0);
        admission.clear();
        AIConnectionAdmission.Decision current = admission.begin(player, mind, 0);
        assertEquals(Status.ACCEPTED, current.status());
        // Finishing the ticket from before the clear, even twice, must not free the mind that the
        // current test holds.
        admission.finish(old.ticket());
        admission.finish(old.ticket());
        assertEquals(Status.BUSY, admission.begin(UUID.randomUUID(), mind, 200).status());
    }
}
