/* Stand-in for the Spore mod (host program): the proto, spore:proto, the hive's organoid a mind lives in. */
package com.Harbinger.Spore.Sentities.Organoids;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Proto extends Mob {
    public Proto(EntityType<? extends Proto> type, Level level) { super(type, level); }
}
