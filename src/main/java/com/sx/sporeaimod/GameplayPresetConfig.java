/*
 * The gameplay settings that presets manage. The config file holds their defaults (those of the
 * NORMAL preset unless edited); a world's applied preset is published over them, and snapshot
 * gives the effective settings: the published ones, or the defaults when none are.
 */
package com.sx.sporeaimod;

import net.minecraftforge.common.ForgeConfigSpec;

public final class GameplayPresetConfig {
    /**
     * Pushing the "gameplay" section before any define puts every key below under it, and SPEC
     * pops it again before building. Static fields initialize top-down, so BUILDER and NORMAL must
     * stay above the values that use them.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder().push("gameplay");
    /**
     * The NORMAL preset's settings are the file's defaults, so a freshly written config equals
     * that preset.
     */
    private static final GameplayPresetRules.Settings NORMAL = GameplayPresetRules.normal();

    static final ForgeConfigSpec.IntValue DEPLOYMENT_INTERVAL_SECONDS =
            BUILDER.defineInRange("deploymentIntervalSeconds", NORMAL.deploymentIntervalSeconds(), 0, 86_400);
    static final ForgeConfigSpec.IntValue DEPLOYMENT_BATCH =
            BUILDER.defineInRange("deploymentBatch", NORMAL.deploymentBatch(), 0, 64);
    static final ForgeConfigSpec.IntValue ACTIVE_FRONTS =
            BUILDER.defineInRange("activeFronts", NORMAL.activeFronts(), 1, 16);
    static final ForgeConfigSpec.IntValue UNITS_PER_FRONT =
            BUILDER.defineInRange("unitsPerFront", NORMAL.unitsPerFront(), 1, 128);
    static final ForgeConfigSpec.IntValue RECOVERY_GRACE_SECONDS =
            BUILDER.defineInRange("recoveryGraceSeconds", NORMAL.recoveryGraceSeconds(), 0, 3_600);
    static final ForgeConfigSpec.BooleanValue AUTONOMOUS_CALAMITIES =
            BUILDER.define("autonomousCalamities", NORMAL.autonomousCalamities());
    static final ForgeConfigSpec.EnumValue<GameplayPresetRules.BlockDamage> BLOCK_DAMAGE =
            BUILDER.defineEnum("blockDamage", NORMAL.blockDamage());
    static final ForgeConfigSpec.BooleanValue PURSUIT_ENABLED =
            BUILDER.define("pursuitEnabled", NORMAL.pursuitEnabled());
    /**
     * Unlike the deployment interval, whose range starts at 0, the pursuit interval can't go below
     * 10 seconds.
     */
    static final ForgeConfigSpec.IntValue PURSUIT_INTERVAL_SECONDS =
            BUILDER.defineInRange("pursuitIntervalSeconds", NORMAL.pursuitIntervalSeconds(), 10, 3_600);
    static final ForgeConfigSpec.IntValue PURSUIT_MAX_UNITS =
            BUILDER.defineInRange("pursuitMaxUnits", NORMAL.pursuitMaxUnits(), 1, 16);

    /**
     * Built once every value is defined; a value defined on BUILDER after this line would not be
     * part of SPEC.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.pop().build();

    /**
     * Volatile, so settings published on one thread are seen by snapshot on another; null means
     * nothing is published.
     */
    private static volatile GameplayPresetRules.Settings published;

    private GameplayPresetConfig() {}

    public static GameplayPresetRules.Settings defaults() {
        // Reads each config value on every call, so edits to the file show up in the next result;
        // the arguments follow the order of the Settings record's components.
        return new GameplayPresetRules.Settings(DEPLOYMENT_INTERVAL_SECONDS.get(), DEPLOYMENT_BATCH.get(),
                ACTIVE_FRONTS.get(), UNITS_PER_FRONT.get(), RECOVERY_GRACE_SECONDS.get(),
                AUTONOMOUS_CALAMITIES.get(), BLOCK_DAMAGE.get(), PURSUIT_ENABLED.get(),
                PURSUIT_INTERVAL_SECONDS.get(), PURSUIT_MAX_UNITS.get());
    }

    /** null drops the published settings, so the defaults take effect again. */
    public static void publish(GameplayPresetRules.Settings settings) {
        published = settings;
    }

    public static GameplayPresetRules.Settings snapshot() {
        // Read once into a local, so the null check and the returned value agree even if publish
        // runs in between.
        GameplayPresetRules.Settings current = published;
        return current != null ? current : defaults();
    }
}
