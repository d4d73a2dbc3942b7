/*
 * Shows and edits the personality of the player's active mind. It fetches the personality when it
 * opens and saves the edited text over the revision it was shown; a player without an active mind
 * sees that instead of the editor. Back closes the screen.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class MindPersonalityScreen extends MindResponsiveFormScreen {
    /**
     * The latest snapshot taken from clientSnapshot, or null until the first reply arrives; its
     * revision is what a save sends as the expected revision.
     */
    private MindPersonalityPayloads.Snapshot shown;
    private EditBox text;
    private MindFormButton save;

    public MindPersonalityScreen() {
        super(Component.m_237115_("spore_ai.personality.title"));
    }

    @Override protected int formWidth() { return 440; }
    @Override protected int formHeight() { return 220; }

    @Override
    protected void initForm() {
        text = m_142416_(new EditBox(f_96547_, 24, 96, 392, 22, Component.m_237115_("spore_ai.personality.text")));
        // Capped at the saved data's limit, so no text typed here can exceed the length that
        // update accepts.
        text.m_94199_(MindPersonalitySavedData.MAX_LENGTH);
        // Save stays hidden until a snapshot is shown, which keeps shown set whenever this request
        // is built.
        save = m_142416_(new MindFormButton(24, 166, 190, 28, Component.m_237115_("spore_ai.personality.save"),
                () -> MindPersonalityPayloads.send(new MindPersonalityPayloads.Request(text.m_94155_(), shown.revision())),
                true));
        m_142416_(new MindFormButton(226, 166, 190, 28, Component.m_237115_("gui.back"), this::m_7379_, false));
        // A request with null text asks for the current personality; the reply is picked up on
        // tick.
        MindPersonalityPayloads.send(new MindPersonalityPayloads.Request(null, 0L));
        // Hides the editor and save until a snapshot arrives.
        update();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        var latest = MindPersonalityPayloads.clientSnapshot();
        // Compared by identity: each newly received snapshot replaces the shown one and overwrites
        // the edit box, including any unsaved typing.
        if (latest == null || latest == shown) return;
        shown = latest;
        text.m_94144_(latest.text());
        update();
    }

    private void update() {
        boolean editing = shown != null && shown.status() != MindPersonalityPayloads.Status.NO_MIND;
        text.f_93624_ = editing;
        save.f_93624_ = editing;
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        // Form coordinates: on the 440 x 220 form this leaves an 8-unit margin on every side.
        g.m_280509_(8, 8, 432, 212, 0xf21b211b);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 20, 392, 12, 0xffe8dcc2, true, -1, -1);
        // Loading before the first snapshot, then either the no-mind notice or the mind's name.
        Component line = shown == null ? Component.m_237115_("spore_ai.personality.loading")
                : shown.status() == MindPersonalityPayloads.Status.NO_MIND
                ? Component.m_237115_("spore_ai.personality.no_mind")
                : Component.m_237110_("spore_ai.personality.mind", shown.mindName());
        MindFormText.wrapped(g, f_96547_, line, 24, 44, 392, 12, 0xffb0b68f, false, -1, -1);
        // The status key is built from the enum name, so each Status constant needs its own
        // translation.
        if (shown != null && shown.status() != MindPersonalityPayloads.Status.NO_MIND)
            MindFormText.wrapped(g, f_96547_, Component.m_237115_("spore_ai.personality.status." + shown.status().name()),
                    24, 132, 392, 12, 0xffd9c5a7, false, -1, -1);
        // Widgets are drawn after the text so they sit on top of it.
        renderFormWidgets(g, x, y, tick);
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_7379_() { f_96541_.m_91152_(null); }
}
