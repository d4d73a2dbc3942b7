/*
 * Base of the mod's form screens. A form is laid out in its own coordinates, (0,0) at its top
 * left and formWidth x formHeight large, which this base makes the screen's size while the form
 * code runs, so widgets, mouse positions and scissor areas all share those coordinates. The form
 * renders itself and then its widgets once, through renderFormWidgets. A mouse wheel step reaches
 * onFormScroll as its vertical amount, positive toward the top. Text fields blink on tick.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class MindResponsiveFormScreen extends Screen {
    protected MindResponsiveFormScreen(Component title) {
        super(title);
    }

    protected abstract int formWidth();

    protected abstract int formHeight();

    protected abstract void initForm();

    protected abstract void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** False leaves the scroll unconsumed. */
    protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    @Override
    protected final void m_7856_() {
        f_96543_ = formWidth();
        f_96544_ = formHeight();
        initForm();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        renderForm(g, mouseX, mouseY, partialTick);
    }

    protected void renderFormWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return onFormScroll(mouseX, mouseY, 0, delta);
    }

    @Override
    public void m_86600_() {
        m_6702_().forEach(child -> { if (child instanceof EditBox box) box.m_94120_(); });
    }
}
