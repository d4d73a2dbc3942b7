/* What a player sees of a request profile: its display name and its output token cap (0: none). */
package com.sx.sporeaimod.ai;

public record MindAIRequestProfilePublicInfo(String displayName, int maxOutputTokensCap) {}
