/*
 * Whether the wave challenge takes new sessions and keeps running ones. The wave challenge is the
 * only kind of challenge this build has, so it always does; HiveConfig's Challenges switch is
 * checked beside it.
 */
package com.sx.sporeaimod;

public final class LegacyWaveChallengePolicy {
    private LegacyWaveChallengePolicy() {}

    public static boolean acceptsNewSessions() { return true; }
}
