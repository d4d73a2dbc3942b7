/*
 * The profiles a mind's AI requests are routed by: a provider profile id and a request profile id
 * of the routing catalog. An empty id means the default: the global provider (the DeepSeek
 * section) and each purpose's own request shape.
 */
package com.sx.sporeaimod.ai;

public record MindAIRoutingSelection(String providerProfileId, String requestProfileId) {}
