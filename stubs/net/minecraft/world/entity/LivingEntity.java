/* Stand-in for Minecraft (host program): an entity with health. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import java.util.UUID;

public class LivingEntity extends Entity {
    /** The entity is alive while its health is above zero. */
    public float health = 20;

    public LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    public boolean m_6084_() { return health > 0; }
    public float m_21223_() { return health; }
    /** The maximum health attribute, at its default. */
    public float m_21233_() { return 20; }
}
