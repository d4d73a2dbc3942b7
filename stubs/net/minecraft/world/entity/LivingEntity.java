/* Stand-in for Minecraft (host program): an entity with health. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import java.util.UUID;

public class LivingEntity extends Entity {
    public LivingEntity(Level level, UUID uuid) { super(level, uuid); }
}
