/*
 * How one request to the provider is made: what it is for and the most output tokens its reply may
 * take. Purpose names are shown as spore_ai.tokens.purpose.NAME; ordinals go on the wire.
 */
package com.sx.sporeaimod.ai;

public record AIRequestOptions(Purpose purpose, int maxOutputTokens) {
    public enum Purpose { CONNECTION_TEST, CULTIVATION, DIALOGUE, COMPACTION }
}
