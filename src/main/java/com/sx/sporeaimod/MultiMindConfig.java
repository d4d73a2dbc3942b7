/*
 * The per-world settings of a server with several minds (serverconfig/spore_ai-multi-mind.toml):
 * who may change a mind's AI profile besides operators and the host, and the allowlist, player
 * names separated by commas.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MultiMindConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE = BUILDER
            .push("AIProfiles")
            .comment("Who may change a mind's AI profile besides operators: HYBRID (the mind's own players and"
                    + " the allowlist), GLOBAL_ALLOWLIST, PER_MIND_ALLOWLIST (the mind's own players) or OP_ONLY.")
            .translation("spore_ai.configuration.aiProfilePermissionMode")
            .defineEnum("permissionMode", MindAIProfilePermissionMode.HYBRID);
    public static final ForgeConfigSpec.ConfigValue<String> AI_PROFILE_ALLOWLIST = BUILDER
            .comment("Player names, separated by commas, who may change any mind's AI profile.")
            .translation("spore_ai.configuration.aiProfileAllowlist")
            .define("allowlist", "");

    public static final ForgeConfigSpec SPEC = BUILDER.pop().build();

    private MultiMindConfig() {}
}
