/*
 * The outcomes of a mind's actions as its player is told of them and the diagnostics list them:
 * the kind of action, its stage, what was asked for and what came of it, and a reason (a short
 * key suffix) where it failed or ended. Kind and stage names in lower case are key suffixes.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class MindActionFeedbackRules {
    public enum Kind { ITEM, UNIT, CALAMITY, BUFF, ENCHANT, HELPER, RECALL, ECLOSION, DISPATCH, RESPONSE }

    public enum Stage { COMPLETED, PARTIAL, ACCEPTED, PROGRESS, ENDED, WAITING, FAILED }

    /** A reason is at most MAX_REASON characters; longer ones are cut. */
    static final int MAX_REASON = 64;

    public record Outcome(Kind kind, Stage stage, int requested, int actual, String reason) {
        public Outcome {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(stage);
            reason = reason == null ? "" : reason.substring(0, Math.min(MAX_REASON, reason.length()));
        }
    }

    private MindActionFeedbackRules() {}

    public static Outcome rejected(Kind kind, String reason) {
        return new Outcome(kind, Stage.FAILED, 0, 0, reason);
    }

    /** All that was asked for came: COMPLETED; some of it: PARTIAL; none: FAILED. */
    public static Outcome spawned(Kind kind, int requested, int actual) {
        Stage stage = actual >= requested ? Stage.COMPLETED : actual > 0 ? Stage.PARTIAL : Stage.FAILED;
        return new Outcome(kind, stage, requested, actual, stage == Stage.FAILED ? "undelivered" : "");
    }

    public static Outcome acceptedDispatch(int requested) {
        return new Outcome(Kind.DISPATCH, Stage.ACCEPTED, requested, 0, "");
    }

    public static Outcome dispatchProgress(int requestedUnits, int members) {
        return new Outcome(Kind.DISPATCH, Stage.PROGRESS, requestedUnits, members, "");
    }

    public static Outcome endedDispatch(String endReasonName, int members) {
        return new Outcome(Kind.DISPATCH, Stage.ENDED, members, members, endReasonName.toLowerCase(Locale.ROOT));
    }

    /**
     * What the player is told of the AI's reply to their chat when that reply was routed to act:
     * WAITING while the mind asks back (a pending action that is new or moved on, not yet lapsed);
     * FAILED when it could act but brought no action; nothing otherwise.
     */
    public static Optional<Outcome> responseFeedback(PromptRouteDecision decision, boolean playerChat,
                                                     boolean actionsAllowed, boolean payloadPresent,
                                                     PendingActionTransaction before,
                                                     PendingActionTransaction after, long now) {
        if (!playerChat || decision != PromptRouteDecision.ACTION) return Optional.empty();
        if (after != null && now < after.expiresAt() && !after.equals(before))
            return Optional.of(new Outcome(Kind.RESPONSE, Stage.WAITING, 0, 0,
                    after.stage().name().toLowerCase(Locale.ROOT)));
        if (after == null && actionsAllowed && !payloadPresent)
            return Optional.of(rejected(Kind.RESPONSE, "missing_action"));
        return Optional.empty();
    }
}
