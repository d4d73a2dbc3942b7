/*
 * Decides whether a hit involving marked challenge units is blocked. Unit against unit always is,
 * and unmarked against unmarked never is. A mixed pair is allowed only when the other side is a
 * living, online, non-m_5833_ ServerPlayer in the unit's level, and the unit's active combat
 * identity names that player.
 */
package com.sx.sporeaimod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class ChallengeCombatPermission {
    private ChallengeCombatPermission() {}

    private static boolean marked(Entity entity) {
        return entity != null && ChallengeUnitIdentity.hasMarker(entity.getPersistentData());
    }

    private static boolean participant(Entity unit, Entity target) {
        if (!(target instanceof ServerPlayer player) || !player.f_8924_.m_18695_()
                || !player.m_6084_() || player.m_5833_() || unit.m_9236_() != player.m_9236_()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player) return false;
        return ChallengeRecoveryRuntime.activeCombatIdentity(unit, player)
                .filter(identity -> identity.playerId().equals(player.m_20148_())).isPresent();
    }

    public static boolean blocks(Entity attacker, Entity victim) {
        boolean attackerUnit = marked(attacker);
        boolean victimUnit = marked(victim);
        if (!attackerUnit && !victimUnit) return false;
        if (attackerUnit && victimUnit) return true;
        return attackerUnit ? !participant(attacker, victim) : !participant(victim, attacker);
    }

    public static boolean blocksDamage(Entity victim, DamageSource damage) {
        if (damage == null) return marked(victim);
        // A marked m_7640_ entity that differs from m_7639_ is blocked outright. With no damage
        // source, any hit on a marked victim is blocked.
        if (marked(damage.m_7640_()) && damage.m_7640_() != damage.m_7639_())
            return true;
        return blocks(damage.m_7639_(), victim);
    }
}
