/*
 * Cancels the onEntityDeath handler of the com.Harbinger.Spore.sEvents.Infection class when a
 * temporary challenge unit is involved. This applies when the dying entity, the source's m_7639_
 * entity or its m_7640_ entity is a marked Mob that is neither a mind entity nor a hive tumor.
 * @Pseudo lets the mixin exist without the target, and require = 1 makes a missing onEntityDeath
 * an error once the target is present.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;
import com.sx.sporeaimod.MindIdentityManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.sEvents.Infection", remap = false)
public abstract class SporeChallengeDeathMixin {
    @Unique
    private static boolean spore_ai$temporaryDeathSource(Entity entity) {
        return entity instanceof Mob mob && ChallengeUnitIdentity.hasMarker(mob.getPersistentData())
                && !MindIdentityManager.isMindEntity(mob)
                && !MindIdentityManager.isHiveTumor(mob);
    }

    @Inject(method = "onEntityDeath", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void spore_ai$challengeInfectionDeath(
            LivingDeathEvent event, CallbackInfo callback) {
        // Any one of the three entities is enough, and later checks are skipped after the first
        // match.
        if (spore_ai$temporaryDeathSource(event.getEntity())
                || spore_ai$temporaryDeathSource(event.getSource().m_7639_())
                || spore_ai$temporaryDeathSource(event.getSource().m_7640_())) {
            callback.cancel();
        }
    }
}
