/* What a player may see of a provider profile: its display name and model, never its URL or key. */
package com.sx.sporeaimod.ai;

public record MindAIProviderProfilePublicInfo(String displayName, String publicModelName) {}
