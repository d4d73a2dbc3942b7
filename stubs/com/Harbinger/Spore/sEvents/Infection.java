/*
 * Stand-in for the Spore mod (host program): how the infection spreads. An infected's hit gives
 * what it hurts the mycelium effect; a mob that dies killed by an infected, or with the mycelium
 * effect on it, rises where it fell as an infected human.
 */
package com.Harbinger.Spore.sEvents;

import com.Harbinger.Spore.Sentities.BasicInfected.InfectedHuman;
import com.Harbinger.Spore.Spore;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore")
public class Infection {
    @SubscribeEvent
    public static void onEntityHurt(LivingHurtEvent event) {
        if (event.getSource().m_7639_() instanceof InfectedHuman infected)
            event.getEntity().m_147207_(new MobEffectInstance(Spore.MYCELIUM, 600, 0), infected);
    }

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead instanceof Mob) || dead instanceof InfectedHuman || !(dead.m_9236_() instanceof ServerLevel level)
                || !(event.getSource().m_7639_() instanceof InfectedHuman || dead.m_21220_().stream().anyMatch(effect -> effect.m_19544_() == Spore.MYCELIUM))) return;
        Entity risen = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", "inf_human")).m_20615_(level);
        risen.m_7678_(dead.m_20185_(), dead.m_20186_(), dead.m_20189_(), 0, 0);
        level.m_7967_(risen);
    }
}
