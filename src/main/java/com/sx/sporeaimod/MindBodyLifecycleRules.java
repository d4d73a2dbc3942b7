/*
 * Names the states of a mind's body and says which of them let the mind declare its body to act
 * through it. An archived mind has no body to declare, and a body suspected missing must be
 * verified first; a registered body, a cocoon still transforming and a body not yet registered
 * (a mind whose body has not been seen since it was made) can be declared.
 */
package com.sx.sporeaimod;

public final class MindBodyLifecycleRules {
    public enum State { ARCHIVED, UNVERIFIED_MISSING, TRANSFORMING, REGISTERED, UNREGISTERED }

    private MindBodyLifecycleRules() {}

    public static boolean canDeclare(State state) {
        return state != State.ARCHIVED && state != State.UNVERIFIED_MISSING;
    }
}
