/* Stand-in for Minecraft (host program): what dealt some damage, and through what. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causing;
    private final Entity direct;

    public DamageSource(Entity causing, Entity direct) {
        this.causing = causing;
        this.direct = direct;
    }

    public Entity m_7639_() { return causing; }
    public Entity m_7640_() { return direct; }
}
