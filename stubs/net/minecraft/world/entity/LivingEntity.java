/* Stand-in for Minecraft (host program): an entity with health. */
package net.minecraft.world.entity;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class LivingEntity extends Entity {
    /** The entity is alive while its health is above zero. */
    public float health = 20;

    public LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    public boolean m_6084_() { return health > 0; }
    public float m_21223_() { return health; }
    /** The maximum health attribute, at its default. */
    public float m_21233_() { return 20; }

    /** The active effects, one per effect; in the stand-in they don't wear off. */
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    public boolean m_7292_(MobEffectInstance effect) { effects.put(effect.m_19544_(), effect); return true; }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
}
