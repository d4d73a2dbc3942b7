/*
 * Tells whether a damage event touches any challenge unit. It is true when the victim, the
 * resolved attacker or either entity from the damage source carries the unit marker.
 */
package com.sx.sporeaimod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class ChallengeCombatIsolation {
    private ChallengeCombatIsolation() {}

    public static boolean involves(Entity victim, DamageSource damage, Entity resolvedAttacker) {
        return marked(victim) || marked(resolvedAttacker)
                || (damage != null && (marked(damage.m_7639_()) || marked(damage.m_7640_())));
    }

    private static boolean marked(Entity entity) {
        return entity != null && ChallengeUnitIdentity.hasMarker(entity.getPersistentData());
    }
}
