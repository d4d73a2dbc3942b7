/*
 * Defines the preset levels, the range-checked settings record they produce, and a field-by-field
 * diff between two settings. select maps each preset to fixed settings, except CUSTOM, which
 * returns the settings it is given. changes lists the fields that differ as string pairs.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Gameplay presets and the settings they map to. */
public final class GameplayPresetRules {
    private GameplayPresetRules() {}

    public enum Preset { PEACEFUL, BEGINNER, NORMAL, HARD, HELL, CUSTOM }
    public enum BlockDamage { NONE, ENEMY_WAR_ASSETS_ONLY, FULL_WAR_DAMAGE }

    /** Gameplay values managed by presets, range-checked on construction. */
    public record Settings(int deploymentIntervalSeconds,
                           int deploymentBatch,
                           int activeFronts,
                           int unitsPerFront,
                           int recoveryGraceSeconds,
                           boolean autonomousCalamities,
                           BlockDamage blockDamage,
                           boolean pursuitEnabled,
                           int pursuitIntervalSeconds,
                           int pursuitMaxUnits) {
        /** Uses the default pursuit settings. */
        public Settings(int interval, int batch, int fronts, int units,
                        int grace, boolean calamities, BlockDamage damage) {
            this(interval, batch, fronts, units, grace, calamities, damage, true, 180, 3);
        }

        /**
         * Bounds are inclusive and are checked on every construction, including decoding. The
         * exception does not say which field failed, and the two booleans need no check.
         */
        public Settings {
            range(deploymentIntervalSeconds, 0, 86_400);
            range(deploymentBatch, 0, 64);
            range(activeFronts, 1, 16);
            range(unitsPerFront, 1, 128);
            range(recoveryGraceSeconds, 0, 3_600);
            Objects.requireNonNull(blockDamage);
            range(pursuitIntervalSeconds, 10, 3_600); range(pursuitMaxUnits, 1, 16);
        }
    }

    /**
     * before and after hold each value's toString, so enums appear by constant name and numbers in
     * decimal.
     */
    public record Change(String key, String before, String after) {}

    /** Same as {@link #normal()}. */
    public static Settings survival() { return normal(); }

    /** Default settings. */
    public static Settings normal() {
        // Both survival and the NORMAL preset resolve to these values, with pursuit taken from the
        // seven-argument constructor's defaults.
        return new Settings(30, 4, 3, 24, 180, true, BlockDamage.ENEMY_WAR_ASSETS_ONLY);
    }

    /**
     * current is required for every preset, but only CUSTOM uses it.
     */
    public static Settings select(Preset preset, Settings current) {
        Objects.requireNonNull(preset);
        Objects.requireNonNull(current);
        return switch (preset) {
            case PEACEFUL -> new Settings(120, 2, 3, 24, 300, false,
                    BlockDamage.NONE, false, 180, 3);
            case BEGINNER -> new Settings(60, 2, 3, 24, 300, false,
                    BlockDamage.NONE, true, 360, 1);
            case NORMAL -> normal();
            case HARD -> new Settings(20, 4, 3, 24, 180, true,
                    BlockDamage.ENEMY_WAR_ASSETS_ONLY, true, 90, 3);
            case HELL -> new Settings(10, 4, 3, 24, 180, true,
                    BlockDamage.ENEMY_WAR_ASSETS_ONLY, true, 45, 3);
            // Returns the same instance that was passed in, so choosing CUSTOM changes nothing by
            // itself.
            case CUSTOM -> current;
        };
    }

    /**
     * Fields are compared in declaration order, and only the ones that differ are kept. NORMAL to
     * HARD gives two entries: deploymentIntervalSeconds 30 to 20 and pursuitIntervalSeconds 180 to
     * 90. Identical settings give an empty list, and the returned list cannot be modified.
     */
    public static List<Change> changes(Settings before, Settings after) {
        Objects.requireNonNull(before);
        Objects.requireNonNull(after);
        var result = new ArrayList<Change>();
        add(result, "deploymentIntervalSeconds",
                before.deploymentIntervalSeconds(), after.deploymentIntervalSeconds());
        add(result, "deploymentBatch", before.deploymentBatch(), after.deploymentBatch());
        add(result, "activeFronts", before.activeFronts(), after.activeFronts());
        add(result, "unitsPerFront", before.unitsPerFront(), after.unitsPerFront());
        add(result, "recoveryGraceSeconds", before.recoveryGraceSeconds(), after.recoveryGraceSeconds());
        add(result, "autonomousCalamities", before.autonomousCalamities(), after.autonomousCalamities());
        add(result, "blockDamage", before.blockDamage(), after.blockDamage());
        add(result, "pursuitEnabled", before.pursuitEnabled(), after.pursuitEnabled());
        add(result, "pursuitIntervalSeconds", before.pursuitIntervalSeconds(), after.pursuitIntervalSeconds());
        add(result, "pursuitMaxUnits", before.pursuitMaxUnits(), after.pursuitMaxUnits());
        return List.copyOf(result);
    }

    private static void add(List<Change> changes, String key, Object before, Object after) {
        // Values arrive boxed, so equals compares ints, booleans and enums by value.
        if (!before.equals(after)) changes.add(new Change(key, before.toString(), after.toString()));
    }

    /**
     * Both ends are inclusive; for example, 0 and 86400 are both valid deployment intervals.
     */
    private static void range(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException("preset setting outside allowed range");
        }
    }
}
