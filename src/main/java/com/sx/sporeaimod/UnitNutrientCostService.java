/* What one Spore unit costs its mind in nutrient points, by the unit's entity type id. */
package com.sx.sporeaimod;

import java.util.Map;

public final class UnitNutrientCostService {
    private static final Map<String, Integer> COSTS = Map.of("spore:inf_human", 5);

    private UnitNutrientCostService() {}

    public static int cost(String unitId) {
        Integer cost = COSTS.get(unitId);
        if (cost == null) throw new IllegalArgumentException("no nutrient cost for " + unitId);
        return cost;
    }
}
