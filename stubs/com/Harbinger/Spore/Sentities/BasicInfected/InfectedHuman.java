/* Stand-in for the Spore mod (host program): the infected human, spore:inf_human. */
package com.Harbinger.Spore.Sentities.BasicInfected;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class InfectedHuman extends Mob {
    public InfectedHuman(EntityType<? extends InfectedHuman> type, Level level) { super(type, level); }
}
