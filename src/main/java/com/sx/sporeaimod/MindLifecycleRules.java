/*
 * Decides from a mind's lifecycle facts whether it may act in the world: only the player's active
 * mind, neither archived nor permanently dead, not hibernating and not dormant, with a body to act
 * through, which is its human form or else a tracked proto.
 */
package com.sx.sporeaimod;

public final class MindLifecycleRules {
    private MindLifecycleRules() {}

    public static boolean canExecuteWorldActions(boolean active, boolean archived, boolean permanentlyDead,
                                                 boolean hibernating, boolean humanForm, boolean dormant,
                                                 boolean hasTrackedProto) {
        return active && !archived && !permanentlyDead && !hibernating && !dormant && (humanForm || hasTrackedProto);
    }
}
