/*
 * One request profile of the routing catalog: how a mind's requests are shaped, with its display
 * name and the most output tokens a reply may take (0 leaves each purpose its own). A null name,
 * as a hand-edited file may leave it, reads as empty.
 */
package com.sx.sporeaimod.ai;

public record MindAIRequestProfile(String displayName, int maxOutputTokens) {
    public MindAIRequestProfile {
        displayName = displayName == null ? "" : displayName;
        maxOutputTokens = Math.max(0, maxOutputTokens);
    }
}
