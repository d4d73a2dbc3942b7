/*
 * The hub of the mind screens, opened by the mod's key: it shows the mind the player has active,
 * as the server last told the client, or that there is none, and opens the mind's AI profile, the
 * token usage and the challenge screens and the bound mind's memory and compaction screens.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MindMonitorScreen extends MindResponsiveFormScreen {
    public MindMonitorScreen() {
        super(Component.m_237115_("spore_ai.monitor.title"));
    }

    @Override protected int formWidth() { return 440; }
    @Override protected int formHeight() { return 240; }

    @Override
    protected void initForm() {
        String bound = SporeaiClient.ClientData.mindUuid;
        if (bound != null) {
            UUID mind = UUID.fromString(bound);
            String name = SporeaiClient.ClientData.mindName;
            m_142416_(new MindFormButton(24, 150, 190, 28, Component.m_237115_("spore_ai.monitor.memory"),
                    () -> f_96541_.m_91152_(new MindMemoryScreen(this, mind, name)), false));
            m_142416_(new MindFormButton(226, 150, 190, 28, Component.m_237115_("spore_ai.monitor.compaction"),
                    () -> f_96541_.m_91152_(new MindCompactionScreen(this, mind, name)), false));
        }
        m_142416_(new MindFormButton(24, 112, 124, 28, Component.m_237115_("spore_ai.text.46d98ce7d08d"), () -> f_96541_
                .m_91152_(new MindAIProfileScreen(SporeaiClient.ClientData.mindUuid, SporeaiClient.ClientData.mindName)), false));
        m_142416_(new MindFormButton(158, 112, 124, 28, Component.m_237115_("spore_ai.tokens.title"),
                () -> f_96541_.m_91152_(new TokenUsageScreen(this)), false));
        m_142416_(new MindFormButton(292, 112, 124, 28, Component.m_237115_("spore_ai.challenge.ui.title"),
                () -> f_96541_.m_91152_(new ChallengeScreen(this)), false));
        m_142416_(new MindFormButton(24, 188, 392, 28, Component.m_237115_("gui.back"), this::m_7379_, false));
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        g.m_280509_(8, 8, 432, 232, 0xf21b211b);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 20, 392, 12, 0xffe8dcc2, true, -1, -1);
        String mind = SporeaiClient.ClientData.mindUuid;
        Component line = mind == null ? Component.m_237115_("spore_ai.monitor.no_mind")
                : Component.m_237110_("spore_ai.monitor.mind", SporeaiClient.ClientData.mindName, mind.substring(0, 8));
        MindFormText.wrapped(g, f_96547_, line, 24, 60, 392, 24, 0xffb0b68f, true, -1, -1);
        // A dormant mind (its human body gone) says so under its name.
        if (mind != null && SporeaiClient.ClientData.mindDormant)
            MindFormText.wrapped(g, f_96547_, Component.m_237115_("spore_ai.monitor.dormant"), 24, 88, 392, 12, 0xffd08a6a, true, -1, -1);
        renderFormWidgets(g, x, y, tick);
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_7379_() { f_96541_.m_91152_(null); }
}
