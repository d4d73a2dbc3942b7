/*
 * Stand-in for Minecraft (host program): the game's registries, holding a part of the vanilla
 * items (with their stack sizes), mob effects and enchantments.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>();
    public static final Registry<MobEffect> f_256974_ = new Registry<>();
    public static final Registry<Enchantment> f_256876_ = new Registry<>();

    static {
        Registry.register(f_257033_, of(name -> new Item(64), "bread apple cooked_beef stone dirt cobblestone oak_log "
                + "torch arrow bone rotten_flesh iron_ingot gold_ingot diamond emerald nether_star dragon_egg"));
        Registry.register(f_257033_, of(name -> new Item(16), "ender_pearl egg snowball"));
        Registry.register(f_257033_, of(name -> new Item(1), "iron_sword diamond_sword bow iron_pickaxe diamond_pickaxe "
                + "shield totem_of_undying"));
        Registry.register(f_256974_, of(name -> new MobEffect(), "speed slowness haste mining_fatigue strength "
                + "instant_health instant_damage jump_boost nausea regeneration resistance fire_resistance "
                + "water_breathing invisibility blindness night_vision hunger weakness poison wither health_boost "
                + "absorption saturation glowing levitation luck unluck slow_falling"));
        Registry.register(f_256876_, of(name -> new Enchantment(), "protection fire_protection feather_falling thorns "
                + "sharpness smite knockback fire_aspect looting efficiency silk_touch unbreaking fortune power "
                + "infinity mending"));
    }

    private BuiltInRegistries() {}

    private static <T> Map<String, T> of(Function<String, T> make, String paths) {
        return Arrays.stream(paths.split(" ")).collect(Collectors.toMap(p -> p, make, (a, b) -> a, LinkedHashMap::new));
    }
}
