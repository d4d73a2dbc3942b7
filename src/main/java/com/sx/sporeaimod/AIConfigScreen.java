/*
 * The AI provider's settings: the DeepSeek section listed as its values, and below them a button
 * that cycles the provider preset. Applying a preset that has an address fills the section's base
 * URL and model with the preset's, saved together with the preset.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.ForgeConfigUpdates;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AIConfigScreen extends AIConfigurationSectionScreen {
    public AIConfigScreen(Screen parent) { super(parent, "DeepSeek", false); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        HiveConfig.AIProviderPreset preset = HiveConfig.AI_PROVIDER_PRESET.get();
        HiveConfig.AIProviderPreset[] presets = HiveConfig.AIProviderPreset.values();
        // Sits between the last row and the footer, which the section list keeps free.
        m_142416_(Button.m_253074_(Component.m_237115_("spore_ai.configuration.aiProviderPreset")
                        .m_130946_(" : ").m_7220_(preset.getTranslatedName()),
                b -> apply(presets[(preset.ordinal() + 1) % presets.length]))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ - 54, 200, 20).m_253136_());
    }

    private void apply(HiveConfig.AIProviderPreset preset) {
        ForgeConfigUpdates.save(HiveConfig.SPEC, () -> {
            HiveConfig.AI_PROVIDER_PRESET.set(preset);
            if (preset.baseUrl != null) {
                HiveConfig.BASE_URL.set(preset.baseUrl);
                HiveConfig.MODEL.set(preset.model);
            }
        });
        m_232761_();
    }
}
