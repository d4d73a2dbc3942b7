/*
 * Menu form that opens the preset screen, the AI mode screen, or a full settings screen built by a
 * factory the caller supplies. Each child gets this screen as its parent, so going back returns
 * here. The preset and AI mode buttons are enabled only when m_91403_ returns non-null at init,
 * the same check the preset screen makes before sending.
 */
package com.sx.sporeaimod;

import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Game-settings root: entries for the preset, AI mode and full settings screens. */
public final class GameplaySettingsScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    /**
     * Called with this screen on every press, so each press builds a new settings screen whose
     * parent is this menu.
     */
    private final Function<Screen, Screen> fullSettingsFactory;
    private MindFormButton presetButton;

    public GameplaySettingsScreen(Screen parent,
                                  Function<Screen, Screen> fullSettingsFactory) {
        super(Component.m_237115_("spore_ai.preset.ui.settings"));
        this.parent = parent;
        this.fullSettingsFactory = fullSettingsFactory;
    }

    @Override protected int formWidth() { return 440; }
    @Override protected int formHeight() { return 268; }

    @Override
    protected void initForm() {
        presetButton = m_142416_(new MindFormButton(24, 84, 392, 28,
                Component.m_237115_("spore_ai.preset.ui.title"),
                () -> f_96541_.m_91152_(new GameplayPresetScreen(this)), false));
        // Evaluated once during initForm; the state holds until the form is built again.
        presetButton.f_93623_ = f_96541_.m_91403_() != null;
        MindFormButton ai = m_142416_(new MindFormButton(24, 122, 392, 28,
                Component.m_237115_("spore_ai.ai_mode.title"),
                () -> f_96541_.m_91152_(new AIModeScreen(this)), false));
        ai.f_93623_ = f_96541_.m_91403_() != null;
        m_142416_(new MindFormButton(24, 160, 392, 28,
                Component.m_237115_("spore_ai.preset.ui.full_settings"),
                () -> f_96541_.m_91152_(fullSettingsFactory.apply(this)), false));
        m_142416_(new MindFormButton(24, 214, 392, 28,
                Component.m_237115_("gui.back"), this::m_7379_, false));
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        g.m_280509_(8, 8, 432, 260, 0xf21b211b);
        g.m_280509_(12, 8, 428, 11, 0xff9e5544);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 24, 392, 24,
                0xffe8dcc2, true, -1, -1);
        MindFormText.wrapped(g, f_96547_,
                Component.m_237115_("spore_ai.preset.ui.entry_hint"),
                24, 50, 392, 30, 0xffb0b68f, true, -1, -1);
        renderFormWidgets(g, x, y, tick);
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Back returns to the screen that opened this menu, not to any child.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
