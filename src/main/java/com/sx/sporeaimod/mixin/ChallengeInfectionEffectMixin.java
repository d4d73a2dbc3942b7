/*
 * Blocks one effect from being applied when its source is a marked challenge mob. At the start of
 * LivingEntity.addEffect, the source must be a Mob carrying the ChallengeUnitIdentity marker that
 * is neither a mind entity nor a hive tumor. The effect's registry id is then compared as text. A
 * match makes addEffect return false without running, while any other source or effect proceeds
 * normally.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;
import com.sx.sporeaimod.MindIdentityManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ChallengeInfectionEffectMixin {
    @Inject(
            method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void spore_ai$challengeInfection(
            MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> callback) {
        if (source instanceof Mob mob && ChallengeUnitIdentity.hasMarker(mob.getPersistentData())
                && !MindIdentityManager.isMindEntity(mob)
                && !MindIdentityManager.isHiveTumor(mob)) {
            // An effect with no registry id is let through unchanged.
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect.m_19544_());
            if (id != null && id.toString().equals("spore:mycelium_ef")) callback.setReturnValue(false);
        }
    }
}
