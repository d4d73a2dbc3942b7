/*
 * Stand-in for Minecraft (host program): the game's registries: the entity types the mods
 * register (and of vanilla's the villager), and a part of the vanilla items (with their stack sizes), mob effects and
 * enchantments.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

import java.util.function.Supplier;

public final class BuiltInRegistries {
    /** The entity types; vanilla's own are not listed, only what the mods register. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();
    public static final Registry<Item> f_257033_ = new Registry<>();
    public static final Registry<MobEffect> f_256974_ = new Registry<>();
    public static final Registry<Enchantment> f_256876_ = new Registry<>();

    static {
        f_256780_.register(new ResourceLocation("minecraft", "villager"), new EntityType<>(Mob::new, 0.6f, 1.95f));
        vanilla(f_257033_, () -> new Item(64), "bread apple cooked_beef stone dirt cobblestone oak_log torch arrow bone "
                + "rotten_flesh iron_ingot gold_ingot diamond emerald nether_star dragon_egg");
        vanilla(f_257033_, () -> new Item(16), "ender_pearl egg snowball");
        vanilla(f_257033_, () -> new Item(1), "iron_sword diamond_sword bow iron_pickaxe diamond_pickaxe shield "
                + "totem_of_undying");
        vanilla(f_256974_, MobEffect::new, "speed slowness haste mining_fatigue strength instant_health instant_damage "
                + "jump_boost nausea regeneration resistance fire_resistance water_breathing invisibility blindness "
                + "night_vision hunger weakness poison wither health_boost absorption saturation glowing levitation "
                + "luck unluck slow_falling");
        vanilla(f_256876_, Enchantment::new, "protection fire_protection feather_falling thorns sharpness smite "
                + "knockback fire_aspect looting efficiency silk_touch unbreaking fortune power infinity mending");
    }

    private BuiltInRegistries() {}

    private static <T> void vanilla(Registry<T> registry, Supplier<T> make, String paths) {
        for (String path : paths.split(" ")) registry.register(new ResourceLocation("minecraft", path), make.get());
    }
}
