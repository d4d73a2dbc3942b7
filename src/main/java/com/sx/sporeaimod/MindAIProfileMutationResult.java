/*
 * The answer to a change of a mind's AI profile: OK or why not (the name goes to the client as the
 * result's reason code), with the snapshot the viewer may see afterwards, or none.
 */
package com.sx.sporeaimod;

public record MindAIProfileMutationResult(Reason reason, MindAIProfileSnapshot snapshot) {
    public enum Reason { OK, INVALID_REQUEST, MIND_NOT_FOUND, ARCHIVED_MIND, NO_PERMISSION, PROFILE_NOT_FOUND, STALE_REVISION }

    public static MindAIProfileMutationResult of(Reason reason) {
        return new MindAIProfileMutationResult(reason, null);
    }

    public static MindAIProfileMutationResult ok(MindAIProfileSnapshot snapshot) {
        return new MindAIProfileMutationResult(Reason.OK, snapshot);
    }
}
