/*
 * The hive's common settings, one section per part of the mod. The full settings screen lists
 * them section by section and routes the sections that have a dedicated screen to it: AI mode
 * edits AI.enableAI, AIConfigScreen the provider preset and the DeepSeek section.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.TranslatableEnum;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

public final class HiveConfig {
    /**
     * One builder serves every section: each pop().push() chain closes the section before it and
     * opens the next. Seven pushes are matched by seven pops, the last one right before build.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Opens the AI section; each value defined until the next pop belongs to it.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_AI = BUILDER.push("AI")
            .comment("Whether the hive minds are driven by the AI provider.")
            .translation("spore_ai.configuration.enableAI")
            .define("enableAI", false);
    /**
     * Its default DEEPSEEK agrees with the baseUrl and model defaults below, which are taken from
     * that constant, so a fresh file is consistent with its stored preset.
     */
    public static final ForgeConfigSpec.EnumValue<AIProviderPreset> AI_PROVIDER_PRESET = BUILDER
            .comment("The provider preset last applied to the DeepSeek section.")
            .translation("spore_ai.configuration.aiProviderPreset")
            .defineEnum("aiProviderPreset", AIProviderPreset.DEEPSEEK);
    public static final ForgeConfigSpec.BooleanValue ENABLE_CHAT = BUILDER
            .comment("Whether a mind speaks in chat about local events while AI mode is off.")
            .translation("spore_ai.configuration.enableChat")
            .define("enableChat", true);
    public static final ForgeConfigSpec.BooleanValue SHOW_FAILURE_REASON = BUILDER
            .comment("Whether failed mind actions are reported with their reason.")
            .translation("spore_ai.configuration.showFailureReason")
            .define("showFailureReason", true);

    /**
     * Closes AI and opens DeepSeek in one chain, so apiKey, baseUrl and model are read under the
     * DeepSeek section.
     */
    public static final ForgeConfigSpec.ConfigValue<String> API_KEY = BUILDER.pop().push("DeepSeek")
            .comment("The AI provider's API key.")
            .translation("spore_ai.configuration.apiKey")
            .define("apiKey", "");
    /**
     * Takes DEEPSEEK's base URL as the default, so changing that constant also changes what a
     * fresh file holds.
     */
    public static final ForgeConfigSpec.ConfigValue<String> BASE_URL = BUILDER
            .comment("The AI provider's base URL (OpenAI-compatible chat completions).")
            .translation("spore_ai.configuration.baseUrl")
            .define("baseUrl", AIProviderPreset.DEEPSEEK.baseUrl);
    public static final ForgeConfigSpec.ConfigValue<String> MODEL = BUILDER
            .comment("The model the AI provider is asked for.")
            .translation("spore_ai.configuration.model")
            .define("model", AIProviderPreset.DEEPSEEK.model);

    /**
     * The Challenges section keeps short keys such as enabled and maxActive, which the section
     * name scopes.
     */
    public static final ForgeConfigSpec.BooleanValue CHALLENGE_ENABLED = BUILDER.pop().push("Challenges")
            .comment("Whether players may start challenges.")
            .translation("spore_ai.configuration.challengeEnabled")
            .define("enabled", true);
    /**
     * The lower bound of 1 keeps at least one concurrent challenge allowed; switching challenges
     * off is left to enabled.
     */
    public static final ForgeConfigSpec.IntValue CHALLENGE_MAX_ACTIVE = BUILDER
            .comment("How many challenges may run on the server at once.")
            .translation("spore_ai.configuration.challengeMaxActive")
            .defineInRange("maxActive", 4, 1, 64);

    /**
     * Opens the War section, which holds the AI strategy switch and the calamity nutrient
     * threshold.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_WAR_AI_STRATEGY = BUILDER.pop().push("War")
            .comment("Whether the AI decides the war strategy, such as cultivating calamities, in AI mode.")
            .translation("spore_ai.configuration.enableWarAIStrategy")
            .define("enableWarAIStrategy", true);
    public static final ForgeConfigSpec.IntValue CALAMITY_WOMB_MINIMUM_NUTRIENTS = BUILDER
            .comment("The nutrients a mind must hold before it cultivates a calamity.")
            .translation("spore_ai.configuration.calamityWombMinimumNutrients")
            .defineInRange("calamityWombMinimumNutrients", 1000, 0, 1_000_000);

    /**
     * Opens Economy_Costs; every cost here ranges from 0 to 1,000,000, so 0 is an accepted value
     * for any of them.
     */
    public static final ForgeConfigSpec.IntValue COST_CALAMITY_BASE = BUILDER.pop().push("Economy_Costs")
            .comment("The nutrients it costs to start cultivating a calamity.")
            .translation("spore_ai.configuration.costCalamityBase")
            .defineInRange("costCalamityBase", 500, 0, 1_000_000);
    public static final ForgeConfigSpec.IntValue COST_ITEM = BUILDER
            .comment("The nutrients each item a mind hands out costs.")
            .translation("spore_ai.configuration.costItem")
            .defineInRange("costItem", 2, 0, 1_000_000);
    public static final ForgeConfigSpec.IntValue COST_EFFECT = BUILDER
            .comment("The nutrients each level of a buff or an enchantment a mind grants costs.")
            .translation("spore_ai.configuration.costEffect")
            .defineInRange("costEffect", 10, 0, 1_000_000);
    public static final ForgeConfigSpec.IntValue COST_SUPPORT = BUILDER
            .comment("The nutrients a helper or a recall of units costs.")
            .translation("spore_ai.configuration.costSupport")
            .defineInRange("costSupport", 25, 0, 1_000_000);

    /**
     * Opens Personality, whose one value shares its 0 to 1000 range with
     * metamorphosisAffectionReq.
     */
    public static final ForgeConfigSpec.IntValue INITIAL_AFFECTION = BUILDER.pop().push("Personality")
            .comment("A mind's affection for a player it has not met yet.")
            .translation("spore_ai.configuration.initialAffection")
            .defineInRange("initialAffection", 0, 0, 1000);

    /**
     * Opens the Metamorphosis section, which the pop before build closes again.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_METAMORPHOSIS = BUILDER.pop().push("Metamorphosis")
            .comment("Whether minds can undergo metamorphosis.")
            .translation("spore_ai.configuration.enableMetamorphosis")
            .define("enableMetamorphosis", true);
    public static final ForgeConfigSpec.IntValue METAMORPHOSIS_AFFECTION_REQ = BUILDER
            .comment("The affection a mind needs for metamorphosis.")
            .translation("spore_ai.configuration.metamorphosisAffectionReq")
            .defineInRange("metamorphosisAffectionReq", 100, 0, 1000);

    /**
     * Built only after every define; anything defined on BUILDER after this line would not be in
     * SPEC.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.pop().build();

    /**
     * Holds only static config values, so it is never instantiated.
     */
    private HiveConfig() {}

    /** Provider presets: applying one fills the DeepSeek section's base URL and model. */
    public enum AIProviderPreset implements TranslatableEnum {
        /**
         * These two strings also serve as the DeepSeek section's baseUrl and model defaults.
         */
        DEEPSEEK("https://api.deepseek.com", "deepseek-chat"),
        /** Keeps the base URL and model as typed. */
        CUSTOM(null, null);

        /**
         * Both are null for CUSTOM, so a reader of baseUrl or model gets null from it rather than
         * text.
         */
        final String baseUrl;
        final String model;

        AIProviderPreset(String baseUrl, String model) {
            this.baseUrl = baseUrl;
            this.model = model;
        }

        @Override
        public Component getTranslatedName() {
            // The key is built from the constant's name: DEEPSEEK gives
            // "spore_ai.configuration.aiProviderPreset.DEEPSEEK", so renaming a constant changes
            // the key its translation needs.
            return Component.m_237115_("spore_ai.configuration.aiProviderPreset." + name());
        }
    }
}
