/*
 * Builds a plan of enemy mobs around a challenge area's centre that are created but not yet added
 * to the world, for ChallengeDeploymentRuntime.deploy to insert. plan searches rings of radius 6,
 * 10 and 14, in eight directions and at nine height offsets. At each spot it tests the floor, the
 * space for the body and nearby living entities, and each accepted spot gets its own mob. One
 * spare mob is moved from candidate to candidate until a spot accepts it, so rejected spots create
 * no new entities.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;

/** Native Spore enemy supply for challenge waves. */
public final class ChallengeNativeWaveFactory {
    public static final String UNIT = "spore:inf_human";
    private static final String CLASS_NAME =
            "com.Harbinger.Spore.Sentities.BasicInfected.InfectedHuman";
    private static final int[][] DIRECTIONS = {
            {1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}};
    private static final int[] HEIGHTS = {0,-1,1,-2,2,-3,3,-4,4};
    private static final Set<Block> HAZARDS = Set.of(Blocks.f_50450_, Blocks.f_50128_,
            Blocks.f_50083_, Blocks.f_50084_, Blocks.f_50070_, Blocks.f_50685_,
            Blocks.f_152499_);
    private ChallengeNativeWaveFactory() {}

    /**
     * True only when the mod container checked here is loaded with exactly the version string
     * compared; any other version, or no container, disables planning.
     */
    public static boolean available() {
        return ModList.get().getModContainerById("spore")
                .map(mod -> mod.getModInfo().getVersion().toString().equals("2.2.0j"))
                .orElse(false);
    }

    public static List<ChallengeDeploymentRuntime.Planned> plan(ServerLevel level, ChallengeArea area,
                                     ChallengeWaveSession.Wave wave, int budget) {
        if (level == null || wave == null || budget <= 0
                || !ChallengeAreaRuntime.isLoaded(level, area) || !available())
            return List.of();
        int cost = UnitNutrientCostService.cost(UNIT);
        // Both the budget and the wave's maximum limit the count: cost 10, budget 25 and maximum 4
        // give min(4, 2) = 2 units.
        int count = Math.min(wave.maximumUnits(), budget / cost);
        if (count == 0) return List.of();
        var location = ResourceLocation.m_135820_(UNIT);
        if (!BuiltInRegistries.f_256780_.m_7804_(location))
            return List.of();
        EntityType<?> rawType = BuiltInRegistries.f_256780_.m_7745_(location);
        var result = new ArrayList<ChallengeDeploymentRuntime.Planned>();
        Mob spare = null;
        for (int radius : new int[] {6, 10, 14}) {
            // Rings that would come within two blocks of the area edge are skipped; an area radius
            // of 12 allows only rings 6 and 10.
            if (radius > area.radius() - 2) continue;
            for (int directionIndex = 0; directionIndex < DIRECTIONS.length;
                 directionIndex++) {
                // The starting direction turns one step per wave, so wave 1 starts at {1,0} and
                // wave 3 starts at {0,1}.
                int[] direction = DIRECTIONS[
                        (directionIndex + wave.number() - 1) % DIRECTIONS.length];
                // Heights are tried nearest the centre's y first, alternating below and above. The
                // break below makes the first acceptable height win for each direction.
                for (int y : HEIGHTS) {
                    var feet = new BlockPos(area.x() + direction[0] * radius,
                            area.y() + y, area.z() + direction[1] * radius);
                    if (!area.contains(area.dimension(), feet.m_123341_() + .5,
                            feet.m_123342_(), feet.m_123343_() + .5)) continue;
                    if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7495_())) continue;
                    var floor = level.m_8055_(feet.m_7495_());
                    if (!floor.m_60838_(level, feet.m_7495_())
                            || HAZARDS.contains(floor.m_60734_())
                            || !floor.m_60819_().m_76178_()
                            || HAZARDS.contains(level.m_8055_(feet).m_60734_())) continue;
                    if (spare == null) {
                        Entity created = rawType.m_20615_(level);
                        // If the registry entry does not create a Mob of the expected class name,
                        // planning gives up and returns an empty list.
                        if (!(created instanceof Mob mob) || !CLASS_NAME.equals(
                                created.getClass().getName())) return List.of();
                        spare = mob;
                        spare.m_21530_();
                    }
                    spare.m_7678_(feet.m_123341_()+.5, feet.m_123342_(), feet.m_123343_()+.5, 0.0F, 0.0F);
                    if (bodyHazard(level, spare) || !level.m_45786_(spare)
                            || level.m_46855_(spare.m_20191_()))
                        continue;
                    // The body box, grown by 0.25, must hold no living entity that passes m_6084_
                    // and must overlap no unit already planned.
                    var body = spare.m_20191_().m_82400_(.25);
                    if (!level.m_6249_(spare, body,
                            other -> other instanceof LivingEntity && other.m_6084_()).isEmpty()
                            || result.stream().anyMatch(planned ->
                            planned.unit().m_20191_().m_82381_(body))) continue;
                    result.add(new ChallengeDeploymentRuntime.Planned(spare, cost));
                    spare = null;
                    // At most one unit is placed per direction in each ring, so the three rings
                    // yield at most 24 units.
                    if (result.size() == count) return List.copyOf(result);
                    break;
                }
            }
        }
        return List.copyOf(result);
    }
    /**
     * Checks every block position the mob's bounding box covers; a position that fails m_46805_ or
     * holds a hazard block makes the spot unsafe.
     */
    private static boolean bodyHazard(ServerLevel level, Mob mob) {
        var box = mob.m_20191_();
        for (var pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
            if (!level.m_46805_(pos) || HAZARDS.contains(level.m_8055_(pos).m_60734_()))
                return true;
        return false;
    }
}
