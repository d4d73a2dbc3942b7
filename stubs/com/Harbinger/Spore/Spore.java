/*
 * Stand-in for the Spore mod (host program, mod id "spore"; ModList lists it at 2.2.0j): as it is
 * constructed, it registers the entity types (with the calamity's womb its proto grows) and the
 * mycelium effect the mod calls for.
 */
package com.Harbinger.Spore;

import com.Harbinger.Spore.Sentities.BasicInfected.InfectedHuman;
import com.Harbinger.Spore.Sentities.Calamities.Sieger;
import com.Harbinger.Spore.Sentities.Organoids.Proto;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.common.Mod;

@Mod("spore")
public class Spore {
    public static final MobEffect MYCELIUM = new MobEffect();

    public Spore() {
        BuiltInRegistries.f_256974_.register(new ResourceLocation("spore", "mycelium_ef"), MYCELIUM);
        BuiltInRegistries.f_256780_.register(new ResourceLocation("spore", "inf_human"),
                new EntityType<>(InfectedHuman::new, 0.6f, 1.95f));
        BuiltInRegistries.f_256780_.register(new ResourceLocation("spore", "sieger"), new EntityType<>(Sieger::new, 4f, 6f));
        BuiltInRegistries.f_256780_.register(new ResourceLocation("spore", "proto"), new EntityType<>(Proto::new, 1f, 1f));
        BuiltInRegistries.f_256780_.register(new ResourceLocation("spore", "womb"), new EntityType<>(Mob::new, 2f, 2f));
    }
}
