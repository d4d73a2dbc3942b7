/* Stand-in for Forge (host program): the game's registries as Forge hands them to mods. */
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = BuiltInRegistries.f_256780_::register;

    private ForgeRegistries() {}
}
