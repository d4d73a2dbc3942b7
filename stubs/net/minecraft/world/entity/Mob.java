/* Stand-in for Minecraft (host program): a creature with a target; mobs have no AI here. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity f_21362_;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public void m_6710_(LivingEntity target) { f_21362_ = target; }

    public LivingEntity m_5448_() { return f_21362_; }

    /** A mob's attributes, at their defaults. */
    public static AttributeSupplier.Builder m_21552_() { return new AttributeSupplier.Builder(); }

    /** Mobs never despawn here, so there is nothing to keep. */
    public void m_21530_() {}
}
