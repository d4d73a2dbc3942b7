/*
 * Names the states of a mind's body and says which of them let the mind declare its body to act
 * through it. An archived mind has no body to declare, and a body suspected missing must be
 * verified first; a registered body, a cocoon still transforming and a body not yet registered
 * (a mind whose body has not been seen since it was made) can be declared.
 *
 * It also says what a body's removal from the world means for its mind. Only a removal for good,
 * on the active server, of a known mind that is neither archived nor permanently dead counts: the
 * mind's registered proto, while the proto is its form (meta state below 3) and neither the Spore
 * mod's own recovery nor a respawn is under way, is rebuilt; a human body (meta state 4) puts a
 * mind not yet dormant to sleep; a cocoon removed while transforming (3) interrupts the change.
 * A body is suspected missing once it has been absent from a loaded, ticking site for MISSING_TICKS.
 */
package com.sx.sporeaimod;

public final class MindBodyLifecycleRules {
    public enum State { ARCHIVED, UNVERIFIED_MISSING, TRANSFORMING, REGISTERED, UNREGISTERED }

    public enum Kind { HUMAN, COCOON, PROTO, OTHER }

    public enum Action { NONE, RECONSTRUCT_PROTO, DORMANT_HUMAN, INTERRUPTED_COCOON }

    public record Removal(boolean activeServer, boolean knownMind, boolean destroyed, boolean exactBody,
                          boolean archived, boolean permanentlyDead, boolean nativeRecoveryActive,
                          boolean respawnPending, int metaState, boolean dormant, Kind kind) {}

    /** Two reconcile passes after the one that first missed the body. */
    private static final long MISSING_TICKS = 200;

    private MindBodyLifecycleRules() {}

    public static boolean canDeclare(State state) {
        return state != State.ARCHIVED && state != State.UNVERIFIED_MISSING;
    }

    public static Action removal(Removal r) {
        if (!r.activeServer() || !r.knownMind() || !r.destroyed() || r.archived() || r.permanentlyDead()) return Action.NONE;
        return switch (r.kind()) {
            case PROTO -> r.exactBody() && r.metaState() < 3 && !r.nativeRecoveryActive() && !r.respawnPending()
                    ? Action.RECONSTRUCT_PROTO : Action.NONE;
            case HUMAN -> r.metaState() == 4 && !r.dormant() ? Action.DORMANT_HUMAN : Action.NONE;
            case COCOON -> r.metaState() == 3 ? Action.INTERRUPTED_COCOON : Action.NONE;
            case OTHER -> Action.NONE;
        };
    }

    public static boolean suspect(boolean terrainLoaded, boolean entitiesLoaded, boolean entityTicking, boolean found,
                                  long now, long missingSince) {
        return terrainLoaded && entitiesLoaded && entityTicking && !found && now - missingSince >= MISSING_TICKS;
    }
}
