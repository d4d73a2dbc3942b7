/* Stand-in for Minecraft (host program): the game's registries. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    /** The entity types; vanilla's own are not listed, only what the mods register. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();

    private BuiltInRegistries() {}
}
