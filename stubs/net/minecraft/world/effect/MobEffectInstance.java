/* Stand-in for Minecraft (host program): a status effect as one entity has it. */
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;

    public MobEffectInstance(MobEffect effect) { this.effect = effect; }

    public MobEffect m_19544_() { return effect; }
}
