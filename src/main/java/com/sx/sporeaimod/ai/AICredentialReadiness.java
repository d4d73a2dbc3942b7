/*
 * Offline check of whether a provider's settings are filled in well enough to be used: an API
 * key, an http(s) base URL with a host, and a model. Nothing is sent over the network, so a
 * CONFIGURED provider may still refuse the key.
 */
package com.sx.sporeaimod.ai;

import java.net.URI;
import java.net.URISyntaxException;

public final class AICredentialReadiness {
    /** Names are shown as spore_ai.ai_mode.credential.NAME; ordinals go on the wire. */
    public enum Status { CONFIGURED, MISSING_KEY, INVALID_ENDPOINT, MISSING_MODEL }

    private AICredentialReadiness() {}

    /** The first missing part decides; a null target has no key. */
    public static Status check(MindAIProviderProfile target) {
        if (target == null || target.apiKey().isBlank()) return Status.MISSING_KEY;
        if (!endpoint(target.baseUrl().trim())) return Status.INVALID_ENDPOINT;
        if (target.model().isBlank()) return Status.MISSING_MODEL;
        return Status.CONFIGURED;
    }

    private static boolean endpoint(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (URISyntaxException invalid) {
            return false;
        }
    }
}
