/*
 * Checks the per-mind approval cycle of CalamityCultivationAiRules and the reply parsing of
 * CalamityCultivationAiReplyRules. The tests drive begin, complete, permits and invalidate with
 * explicit tick numbers. begin hands out a Request only while no question is in flight and no
 * verdict or refusal wait still holds. complete records an answer against the facts it is given,
 * and permits approves only those exact facts until the verdict lapses. JUnit builds a new
 * instance for each test, so every test starts with fresh rules and a fresh mind.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.CalamityCultivationAiRules.Facts;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CalamityCultivationRulesTest {
    private final CalamityCultivationAiRules rules = new CalamityCultivationAiRules();
    private final UUID mind = UUID.randomUUID();
    /**
     * The test later varies single values of these facts to show the approval is tied to all of
     * them: changing the third value from 1 to 2, or setting the last flag, loses it.
     */
    private final Facts facts = new Facts(mind, UUID.randomUUID(), 1, 0, 0, 42, true, false);

    @Test
    void anApprovalHoldsForItsFactsAndItsTime() {
        CalamityCultivationAiRules.Request request = rules.begin(facts, 0);
        assertNotNull(request);
        // While the first request is out, a second begin for the same mind yields null and nothing
        // is permitted.
        assertNull(rules.begin(facts, 1), "one question in flight per mind");
        assertFalse(rules.permits(facts, 1));
        rules.complete(request, facts, 10, true);
        assertTrue(rules.permits(facts, 10));
        assertNull(rules.begin(facts, 11), "the verdict still holds");
        assertFalse(rules.permits(new Facts(mind, facts.entityId(), 2, 0, 0, 42, true, false), 11), "another route");
        assertFalse(rules.permits(new Facts(mind, facts.entityId(), 1, 0, 0, 42, true, true), 11), "war strategy owns it");
        // The approval given at tick 10 ends exactly at 10 + VERDICT_TICKS, the same tick at which
        // begin accepts a new question.
        assertFalse(rules.permits(facts, 10 + CalamityCultivationAiRules.VERDICT_TICKS));
        assertNotNull(rules.begin(facts, 10 + CalamityCultivationAiRules.VERDICT_TICKS));
    }

    @Test
    void aRefusalWaitsAndAStaleAnswerIsDropped() {
        rules.complete(rules.begin(facts, 0), facts, 0, false);
        assertFalse(rules.permits(facts, 1));
        // A refusal completed at tick 0 blocks begin until RETRY_TICKS; one tick earlier it still
        // returns null.
        assertNull(rules.begin(facts, CalamityCultivationAiRules.RETRY_TICKS - 1));
        CalamityCultivationAiRules.Request asked = rules.begin(facts, CalamityCultivationAiRules.RETRY_TICKS);
        assertNotNull(asked);
        // Facts that changed while the question was out keep no verdict, and neither does a
        // question that was invalidated.
        rules.complete(asked, new Facts(mind, facts.entityId(), 1, 0, 1, 42, true, false), 700, true);
        assertFalse(rules.permits(facts, 700));
        CalamityCultivationAiRules.Request dropped = rules.begin(facts, 700);
        // Passing null to invalidate must be tolerated. The request taken just before is now void,
        // so its approval at 701 is ignored.
        rules.invalidate(mind);
        rules.invalidate(null);
        rules.complete(dropped, facts, 701, true);
        assertFalse(rules.permits(facts, 701));
    }

    @Test
    void theReplyApprovesOnlyWithATrueApproveField() {
        // Code fences around the JSON are accepted. The string "true", false, truncated JSON,
        // plain text and null all give no approval.
        assertTrue(CalamityCultivationAiReplyRules.approved("```json\n{\"approve\": true, \"reason\": \"enough\"}\n```"));
        assertFalse(CalamityCultivationAiReplyRules.approved("{\"approve\": \"true\"}"));
        assertFalse(CalamityCultivationAiReplyRules.approved("{\"approve\": false}"));
        assertFalse(CalamityCultivationAiReplyRules.approved("{\"approve\": tr"));
        assertFalse(CalamityCultivationAiReplyRules.approved("yes"));
        assertFalse(CalamityCultivationAiReplyRules.approved(null));
    }
}
