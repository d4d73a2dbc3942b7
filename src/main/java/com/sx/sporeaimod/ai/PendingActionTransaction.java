/*
 * An action the mind holds back while it asks its player something first: the stage names what it
 * waits for (spore_ai.action_feedback.clarification.<stage>); it lapses at expiresAt, a game tick.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

public record PendingActionTransaction(UUID id, Stage stage, long expiresAt) {
    public enum Stage { TARGET, AMOUNT, CONFIRMATION }
}
