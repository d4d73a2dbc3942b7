/* Stand-in for the Spore mod (host program): the infected pillager, a class the mods look for to know Spore is there. */
package com.Harbinger.Spore.Sentities.BasicInfected;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class InfectedPillager extends Mob {
    public InfectedPillager(EntityType<? extends InfectedPillager> type, Level level) { super(type, level); }
}
