/*
 * Stand-in for Minecraft (host program): an entity with health, which dies when killed; a dead one
 * stays in its level, not alive, for 20 ticks, then leaves it. It keeps the status effects it is given.
 */
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class LivingEntity extends Entity {
    /** The entity is alive while its health is above zero. */
    public float health = 20;
    private int deathTime;

    public LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public boolean m_6084_() { return super.m_6084_() && health > 0; }

    @Override
    public void m_6074_() { m_6667_(new DamageSource(null, null)); }

    /** Takes the amount from its health unless a LivingHurtEvent handler cancels it, dying at zero. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(this, source))) return false;
        health = Math.max(0, health - amount);
        if (health == 0) m_6667_(source);
        return true;
    }

    /** Dies of the source unless a LivingDeathEvent handler cancels it. */
    public void m_6667_(DamageSource source) {
        if (!MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) health = 0;
    }

    @Override
    public void m_8119_() {
        if (health <= 0 && ++deathTime >= 20) m_142687_(RemovalReason.KILLED);
    }

    public float m_21223_() { return health; }
    /** The maximum health attribute, at its default. */
    public float m_21233_() { return 20; }

    /** The active effects, one per effect; in the stand-in they don't wear off. */
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }
    /** Gives the effect, from the source entity or none; true when it is given. */
    public boolean m_147207_(MobEffectInstance effect, Entity source) { effects.put(effect.m_19544_(), effect); return true; }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
}
