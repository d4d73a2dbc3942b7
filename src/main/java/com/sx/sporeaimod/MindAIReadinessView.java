/*
 * Whether a mind's AI requests can go out: AI mode is on, the mind has an independent provider,
 * and the name of its provider's credential status (an AICredentialReadiness.Status name, or
 * UNAVAILABLE when unknown), at most 32 characters.
 */
package com.sx.sporeaimod;

import java.util.Locale;

public record MindAIReadinessView(boolean aiEnabled, boolean independent, String configuration) {
    public String translationKey() {
        return "spore_ai.mind_readiness.configuration." + configuration.toLowerCase(Locale.ROOT);
    }
}
