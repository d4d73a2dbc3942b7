/* Stand-in for Minecraft (host program): the keys of the registries, here that of the dimensions. */
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
    public static final ResourceKey<Object> f_256858_ = new ResourceKey<>(
            new ResourceLocation("minecraft", "root"), new ResourceLocation("minecraft", "dimension"));

    private Registries() {}
}
