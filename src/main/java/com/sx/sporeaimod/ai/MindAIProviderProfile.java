/*
 * One provider profile of the routing catalog: an OpenAI-compatible provider a mind can be routed
 * to instead of the global one, with its display name, base URL, model and secret API key. Null
 * fields, as a hand-edited file may leave them, read as empty.
 */
package com.sx.sporeaimod.ai;

public record MindAIProviderProfile(String displayName, String baseUrl, String model, String apiKey) {
    public MindAIProviderProfile {
        displayName = displayName == null ? "" : displayName;
        baseUrl = baseUrl == null ? "" : baseUrl;
        model = model == null ? "" : model;
        apiKey = apiKey == null ? "" : apiKey;
    }
}
