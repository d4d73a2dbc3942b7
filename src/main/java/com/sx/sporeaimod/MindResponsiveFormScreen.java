/*
 * Base of the mod's form screens. A form is laid out in its own coordinates, (0,0) at its top
 * left and formWidth x formHeight large, which this base makes the screen's size while the form
 * code runs, so widgets, mouse positions and scissor areas all share those coordinates. The form
 * is shown in the window at one uniform scale that fits it whole (never above 1), centred: the
 * render draws it through that transform, scissor areas are mapped to the window, and mouse
 * positions are mapped back to the form. A resize of the window changes only that fit. The form
 * renders itself and then its widgets once, through renderFormWidgets. A mouse wheel step
 * reaches onFormScroll as its vertical amount, positive toward the top. Text fields blink on tick.
 */
package com.sx.sporeaimod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class MindResponsiveFormScreen extends Screen {
    private int windowWidth, windowHeight;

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
        windowWidth = f_96543_;
        windowHeight = f_96544_;
        f_96543_ = formWidth();
        f_96544_ = formHeight();
        initForm();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    private float scale() {
        return Math.min(1, Math.min(windowWidth / (float) formWidth(), windowHeight / (float) formHeight()));
    }

    /** Where form x lands in the window. */
    private float windowX(float x) {
        return (windowWidth - formWidth() * scale()) / 2 + x * scale();
    }

    private float windowY(float y) {
        return (windowHeight - formHeight() * scale()) / 2 + y * scale();
    }

    private double formX(double x) {
        return (x - windowX(0)) / scale();
    }

    private double formY(double y) {
        return (y - windowY(0)) / scale();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        GuiGraphics form = new GuiGraphics(f_96541_, g.m_280091_()) {
            @Override
            public void m_280588_(int x1, int y1, int x2, int y2) {
                super.m_280588_((int) windowX(x1), (int) windowY(y1),
                        (int) Math.ceil(windowX(x2)), (int) Math.ceil(windowY(y2)));
            }
        };
        form.m_280168_().m_252880_(windowX(0), windowY(0), 0);
        form.m_280168_().m_85841_(scale(), scale(), 1);
        renderForm(form, (int) Math.floor(formX(mouseX)), (int) Math.floor(formY(mouseY)), partialTick);
    }

    protected void renderFormWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(formX(mouseX), formY(mouseY), button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return onFormScroll(formX(mouseX), formY(mouseY), 0, delta);
    }

    @Override
    public void m_86600_() {
        m_6702_().forEach(child -> { if (child instanceof EditBox box) box.m_94120_(); });
    }
}
