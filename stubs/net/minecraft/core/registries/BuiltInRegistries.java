/* Stand-in for Minecraft (host program): the game's registries. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class BuiltInRegistries {
    /** The entity types: of vanilla's own only the villager, and what the mods register. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();
    /** The status effects, likewise. */
    public static final Registry<MobEffect> f_256974_ = new Registry<>();

    static {
        f_256780_.register(new ResourceLocation("minecraft", "villager"), new EntityType<>(Mob::new, 0.6f, 1.95f));
    }

    private BuiltInRegistries() {}
}
