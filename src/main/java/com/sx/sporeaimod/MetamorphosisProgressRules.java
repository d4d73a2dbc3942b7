/*
 * Reads a mind's metamorphosis facts as a stage of the guide page. A mind in human form (meta
 * state 4) is done; a mind in its cocoon (state 3) counts down to its hatch while the cocoon
 * lives, and the cocoon may be lost (missing, or another mind's body) or not loaded. Before that,
 * with metamorphosis enabled, a mind is ready once its affection meets the requirement and the
 * totem, the nether star, the dragon egg and the rescue are all done, and is gathering them until
 * then. A cocoon is confirmed missing only where its last place is loaded with its entities and
 * ticking.
 */
package com.sx.sporeaimod;

public final class MetamorphosisProgressRules {
    public enum Cocoon { UNLOADED, FOREIGN, LIVING, MISSING }

    /** What the server knows of a mind's metamorphosis; hatchTick is -1 when there is none. */
    public record Facts(int metaState, boolean enabled, boolean mindAvailable, boolean totem, boolean star,
                        boolean egg, boolean rescued, double affection, double requiredAffection, long gameTime,
                        long hatchTick, Cocoon cocoon) {}

    /** The stage, and the seconds left until the hatch, negative when there is no countdown. */
    public record View(String stage, long remainingSeconds) {}

    private MetamorphosisProgressRules() {}

    public static View view(Facts facts) {
        if (facts.metaState() == 4) return new View("human", -1);
        if (facts.metaState() == 3) return switch (facts.cocoon()) {
            // A hatch tick already passed still shows 0 seconds; the seconds round up.
            case LIVING -> new View("cocoon", facts.hatchTick() < 0 ? -1
                    : (Math.max(0, facts.hatchTick() - facts.gameTime()) + 19) / 20);
            case MISSING, FOREIGN -> new View("cocoon_lost", -1);
            case UNLOADED -> new View("cocoon_unloaded", -1);
        };
        if (!facts.enabled()) return new View("disabled", -1);
        boolean ready = facts.affection() >= facts.requiredAffection() && facts.totem() && facts.star()
                && facts.egg() && facts.rescued();
        return new View(ready ? "ready" : "gathering", -1);
    }

    public static boolean canConfirmMissingCocoon(boolean terrainLoaded, boolean entitiesLoaded, boolean entityTicking) {
        return terrainLoaded && entitiesLoaded && entityTicking;
    }
}
