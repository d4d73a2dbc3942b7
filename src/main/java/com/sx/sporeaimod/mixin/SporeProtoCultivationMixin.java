/*
 * Puts a mind's native calamity cultivation under CalamityCultivationAiRuntime. When the Spore
 * proto that is a mind's tracked body is about to grow a calamity's womb, it grows only when the
 * runtime admits the attempt and then permits it; the runtime hears whether it grew. Protos of no
 * mind cultivate as Spore has them.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.CalamityCultivationAiRuntime;
import com.sx.sporeaimod.CalamityCultivationRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Proto", remap = false)
public abstract class SporeProtoCultivationMixin {
    @Inject(method = "insertWomb", at = @At("HEAD"), cancellable = true, remap = false)
    private void spore_ai$admit(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        Entity proto = (Entity) (Object) this;
        if (CalamityCultivationRuntime.trackedNativeMind(proto) != null && !(CalamityCultivationAiRuntime.admitNative(proto)
                && CalamityCultivationAiRuntime.permitsNative(proto))) callback.setReturnValue(false);
    }

    @Inject(method = "insertWomb", at = @At("RETURN"), remap = false)
    private void spore_ai$inserted(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        CalamityCultivationAiRuntime.nativeInserted((Entity) (Object) this, callback.getReturnValue());
    }
}
