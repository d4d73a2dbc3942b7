/*
 * Whether a provider profile can carry a mind's requests on its own: its key, endpoint and model
 * are all filled in. Only such profiles are offered to a mind or accepted for it.
 */
package com.sx.sporeaimod.ai;

public final class MindAIIndependentProviderRules {
    private MindAIIndependentProviderRules() {}

    public static boolean isComplete(MindAIProviderProfile profile) {
        return AICredentialReadiness.check(profile) == AICredentialReadiness.Status.CONFIGURED;
    }
}
