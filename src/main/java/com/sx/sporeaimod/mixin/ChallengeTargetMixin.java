/*
 * Keeps mobs from acquiring or holding targets that ChallengeCombatPermission.blocks forbids.
 * setTarget is cancelled at entry for a blocked non-null proposal. getTarget re-checks the stored
 * target on every read, so a target that becomes blocked after assignment is cleared lazily and
 * reported as null.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeCombatPermission;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class ChallengeTargetMixin {
    @Shadow
    private LivingEntity f_21362_;

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void spore_ai$challengeSelect(LivingEntity proposed, CallbackInfo callback) {
        if (proposed != null && ChallengeCombatPermission.blocks((Mob) (Object) this, proposed)) {
            // Clearing the field as well as cancelling drops any target held before this proposal,
            // instead of leaving it in place.
            f_21362_ = null;
            callback.cancel();
        }
    }

    @Inject(method = "getTarget", at = @At("HEAD"), cancellable = true)
    private void spore_ai$challengeRetained(CallbackInfoReturnable<LivingEntity> callback) {
        if (f_21362_ != null && ChallengeCombatPermission.blocks((Mob) (Object) this, f_21362_)) {
            f_21362_ = null;
            callback.setReturnValue(null);
        }
    }
}
