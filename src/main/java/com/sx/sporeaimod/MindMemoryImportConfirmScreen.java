/*
 * Asks the player to confirm an import into a mind's memory. A merge is confirmed once; a
 * replace, which drops what the memory holds, asks a second time. Confirming runs the commit
 * before the memory screen is shown again (showing it sends a fetch, after which the consent
 * would no longer hold); cancelling just returns.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindMemoryImportConfirmScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final String name;
    private final UUID mind;
    private final MindMemoryImportConsent consent;
    private final Runnable onConfirm;
    private boolean warned;

    public MindMemoryImportConfirmScreen(Screen parent, String name, UUID mind, MindMemoryImportConsent consent,
                                         Runnable onConfirm) {
        super(Component.m_237115_("spore_ai.memory.confirm.title"));
        this.parent = parent;
        this.name = name;
        this.mind = mind;
        this.consent = consent;
        this.onConfirm = onConfirm;
    }

    @Override protected int formWidth() { return 420; }
    @Override protected int formHeight() { return 200; }

    @Override
    protected void initForm() {
        m_142416_(new MindFormButton(24, 150, 180, 26, Component.m_237115_("spore_ai.memory.confirm.yes"), this::confirm, true));
        m_142416_(new MindFormButton(216, 150, 180, 26, Component.m_237115_("spore_ai.memory.confirm.no"), this::m_7379_, false));
    }

    private void confirm() {
        if (consent.mode() == MindMemoryImportRules.Mode.REPLACE && !warned) {
            warned = true;
            return;
        }
        onConfirm.run();
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(8, 8, 412, 192, 0xF21B211B);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 20, 372, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        String key = warned ? "replace_again" : consent.mode() == MindMemoryImportRules.Mode.REPLACE ? "replace" : "merge";
        MindFormText.wrapped(g, f_96547_, Component.m_237110_("spore_ai.memory.confirm." + key, name,
                mind.toString().substring(0, 8)), 24, 56, 372, 80, warned ? 0xFFD98B73 : 0xFFBFC58F, false, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }
}
