/*
 * Checks the pure rules that turn delivery counts, dispatch endings and prompt routing into
 * feedback outcomes. It also checks how ActionNutrientReceipt charges for deliveries and splits
 * the refund when it settles.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.MindActionFeedbackRules.Kind;
import com.sx.sporeaimod.MindActionFeedbackRules.Outcome;
import com.sx.sporeaimod.MindActionFeedbackRules.Stage;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MindActionFeedbackRulesTest {
    @Test
    void aDeliveryIsCompletedPartialOrFailedByWhatCame() {
        assertEquals(Stage.COMPLETED, MindActionFeedbackRules.spawned(Kind.UNIT, 2, 2).stage());
        // When 4 are asked and 1 comes the stage is PARTIAL with an empty reason. When 0 come it
        // is FAILED with "undelivered".
        assertEquals(new Outcome(Kind.UNIT, Stage.PARTIAL, 4, 1, ""), MindActionFeedbackRules.spawned(Kind.UNIT, 4, 1));
        assertEquals(new Outcome(Kind.ITEM, Stage.FAILED, 3, 0, "undelivered"), MindActionFeedbackRules.spawned(Kind.ITEM, 3, 0));
        assertEquals("cancelled", MindActionFeedbackRules.endedDispatch("CANCELLED", 3).reason());
        // A 100-character reason is cut to 64 characters.
        assertEquals(64, MindActionFeedbackRules.rejected(Kind.ITEM, "x".repeat(100)).reason().length());
    }

    @Test
    void aReplyMeantToActWaitsOnANewQuestionOrFailsWithoutAnAction() {
        // A pending question asking for an amount, built with 100. The ticks passed below are
        // compared with that value.
        var asking = new PendingActionTransaction(UUID.randomUUID(), PendingActionTransaction.Stage.AMOUNT, 100);
        // With no pending transaction before and this one after, at tick 99, the reply is WAITING
        // with the stage name as its reason.
        assertEquals(Optional.of(new Outcome(Kind.RESPONSE, Stage.WAITING, 0, 0, "amount")), MindActionFeedbackRules
                .responseFeedback(PromptRouteDecision.ACTION, true, true, false, null, asking, 99));
        // The same transaction before and after brings no feedback. Tick 100, which equals the
        // value the transaction was built with, also brings none.
        assertTrue(MindActionFeedbackRules.responseFeedback(PromptRouteDecision.ACTION, true, true, false, asking, asking, 99).isEmpty());
        assertTrue(MindActionFeedbackRules.responseFeedback(PromptRouteDecision.ACTION, true, true, false, null, asking, 100).isEmpty());
        // With nothing pending before or after, an ACTION reply fails as missing_action.
        assertEquals(Optional.of(MindActionFeedbackRules.rejected(Kind.RESPONSE, "missing_action")), MindActionFeedbackRules
                .responseFeedback(PromptRouteDecision.ACTION, true, true, false, null, null, 0));
        // Each following case flips one input from the missing_action case or the waiting case,
        // and every one of them gives no feedback.
        assertTrue(MindActionFeedbackRules.responseFeedback(PromptRouteDecision.ACTION, true, false, false, null, null, 0).isEmpty());
        assertTrue(MindActionFeedbackRules.responseFeedback(PromptRouteDecision.ACTION, true, true, true, null, null, 0).isEmpty());
        assertTrue(MindActionFeedbackRules.responseFeedback(PromptRouteDecision.REPLY, true, true, false, null, asking, 0).isEmpty());
        assertTrue(MindActionFeedbackRules.responseFeedback(PromptRouteDecision.ACTION, false, true, false, null, asking, 0).isEmpty());
    }

    @Test
    void whatWasNotDeliveredGoesBackToThePrivatePointsFirstUnlessTheMindIsInDebt() {
        // Built with 30 and 20 and no debt. Deliveries of 10, -5 and 15 charge 25, so the negative
        // one adds nothing, and settling returns 5 and 20.
        var receipt = new ActionNutrientReceipt(30, 20, false);
        receipt.delivered(10);
        receipt.delivered(-5);
        receipt.delivered(15);
        assertEquals(25, receipt.charged());
        assertEquals(new ActionNutrientReceipt.Refund(5, 20), receipt.settle());
        // In debt, one delivery of 10 settles to 30 and 10, a different split from the case
        // without debt.
        var debt = new ActionNutrientReceipt(30, 20, true);
        debt.delivered(10);
        assertEquals(new ActionNutrientReceipt.Refund(30, 10), debt.settle());
        var all = new ActionNutrientReceipt(5, 0, false);
        // A delivery of 99 charges only the 5 the receipt holds, and nothing is left to refund.
        all.delivered(99);
        assertEquals(5, all.charged());
        assertEquals(new ActionNutrientReceipt.Refund(0, 0), all.settle());
    }
}
