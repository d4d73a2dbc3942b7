/*
 * Replaces the direct SItemProperties.addCustomItemProperties call in the clientSetup method with
 * the same call queued through FMLClientSetupEvent.enqueueWork. The call is made reflectively, so
 * this mixin has no compile-time link to SItemProperties. Because require = 0, the mixin is
 * accepted even if that call site is not found.
 */
package com.sx.sporeaimod.mixin;

import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.ClientModEvents", remap = false)
public abstract class SporeItemPropertiesSetupMixin {
    @Redirect(
            method = "clientSetup",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/Harbinger/Spore/sEvents/SItemProperties;addCustomItemProperties()V"),
            remap = false,
            require = 0)
    private static void spore_ai$queueItemProperties(FMLClientSetupEvent event) {
        // Any reflective failure is rethrown as IllegalStateException from inside the queued task,
        // not from clientSetup itself.
        event.enqueueWork(() -> {
            try {
                Class.forName("com.Harbinger.Spore.sEvents.SItemProperties")
                        .getMethod("addCustomItemProperties")
                        .invoke(null);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Spore item-property initialization failed", failure);
            }
        });
    }
}
