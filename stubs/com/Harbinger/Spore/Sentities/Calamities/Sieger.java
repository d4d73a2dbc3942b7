/* Stand-in for the Spore mod (host program): the Sieger calamity, spore:sieger. */
package com.Harbinger.Spore.Sentities.Calamities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Sieger extends Mob {
    public Sieger(EntityType<? extends Sieger> type, Level level) { super(type, level); }
}
