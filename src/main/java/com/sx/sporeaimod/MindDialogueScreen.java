/*
 * The dialogue with a mind, opened from its memory screen: a line typed and said goes to the
 * server (the memory frames' operation 5); the screen shows the conversation the server last
 * sent, newest first, and the state of the line (thinking, answered, or why the mind can't
 * answer). An empty line is not sent; one line is under way at a time.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Drives a round trip with the server: initForm sends operation 0 with an empty payload to fetch
 * the current state, say sends operation 5 with the stripped line as UTF-8 bytes, and each tick
 * polls for one reply. The reply's message becomes the status, and busy stays set only while that
 * message is "thinking", which keeps the say button disabled. A reply that carries state replaces
 * the turns and resets the scroll, so the view returns to the newest turn.
 */
public final class MindDialogueScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final UUID mind;
    private final String name;
    /**
     * Drawn from the end of the list backwards, so the last turn received shows at the top of the
     * panel.
     */
    private List<MindMemoryArchive.Turn> turns = List.of();
    /**
     * Used as the suffix of a "spore_ai.memory." translation key; "empty_line" and "io" are set
     * here, and every other value comes from a reply.
     */
    private String status = "loading";
    private boolean busy;
    /**
     * scroll is a pixel offset into the panel; contentHeight is the height the panel last
     * reported, which limits how far the panel can scroll.
     */
    private int scroll, contentHeight;
    private EditBox line;
    private MindFormButton say;

    public MindDialogueScreen(Screen parent, UUID mind, String name) {
        super(Component.m_237115_("spore_ai.dialogue.title"));
        this.parent = parent;
        this.mind = mind;
        this.name = name;
    }

    @Override protected int formWidth() { return 520; }
    @Override protected int formHeight() { return 400; }

    @Override
    protected void initForm() {
        line = m_142416_(new EditBox(f_96547_, 24, 300, 360, 22, Component.m_237115_("spore_ai.dialogue.line")));
        line.m_94199_(256);
        say = m_142416_(new MindFormButton(394, 298, 100, 26, Component.m_237115_("spore_ai.dialogue.say"), this::say, true));
        m_142416_(new MindFormButton(24, 346, 470, 26, Component.m_237115_("spore_ai.dialogue.back"), this::m_7379_, false));
        // Sets busy, so a line said before the first reply arrives is ignored.
        send(0, new byte[0]);
    }

    private void say() {
        String text = line.m_94155_().strip();
        // The busy check comes before the box is cleared, so a line typed while waiting stays in
        // the box.
        if (busy) return;
        if (text.isEmpty()) {
            status = "empty_line";
            return;
        }
        // The box is cleared before sending, so if the send fails the line is lost and only the
        // "io" status shows.
        line.m_94144_("");
        send(5, text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(int op, byte[] data) {
        busy = true;
        try {
            MindMemoryPayloads.sendToServer(UUID.randomUUID(), mind, op, data);
        } catch (Exception failure) {
            // A failed send leaves no reply to wait for, so busy is cleared here or the screen
            // would stay locked.
            busy = false;
            status = "io";
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        MindMemoryWire.Reply reply = MindMemoryPayloads.poll();
        if (reply != null) {
            status = reply.message();
            // Any message other than "thinking" ends the wait and enables say again.
            busy = status.equals("thinking");
            if (reply.state() != null) {
                turns = reply.state().archive().conversation();
                scroll = 0;
            }
        }
        // Set every tick, so the button follows busy even when say or send changed it between
        // ticks.
        say.f_93623_ = !busy;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter is taken only while the line box has focus; otherwise the key goes to the usual
        // handling.
        if (line.m_93696_() && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            say();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(12, 8, 508, 392, 0xEB141712);
        g.m_280509_(12, 8, 508, 11, 0xFF8C3D2E);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 20, 470, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        MindFormText.wrapped(g, f_96547_, Component.m_237113_(name + " · " + mind.toString().substring(0, 8)),
                24, 44, 470, 14, 0xFFD98B73, true, mouseX, mouseY);
        MindFormText.wrapped(g, f_96547_, Component.m_237115_("spore_ai.memory." + status), 24, 64, 470, 20,
                0xFFBFC58F, false, mouseX, mouseY);
        List<MindFormText.Block> blocks = new ArrayList<>();
        for (int i = turns.size() - 1; i >= 0; i--) {
            MindMemoryArchive.Turn turn = turns.get(i);
            blocks.add(new MindFormText.Block(Component.m_237113_(Component.m_237115_(
                    turn.speaker().equals("PLAYER") ? "spore_ai.memory.player" : "spore_ai.memory.mind").getString()
                    + ": " + turn.message()), turn.speaker().equals("PLAYER") ? 0xFFBFC58F : 0xFFE8DCC2));
        }
        g.m_280509_(22, 88, 496, 290, 0xB625211A);
        contentHeight = MindFormText.panel(g, f_96547_, blocks, 26, 92, 466, 194, scroll);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Only wheel events inside the panel's fill area count; each notch moves 22 pixels, so
        // vertical 1.0 lowers scroll by 22 before clamping against a visible height of 194.
        if (x < 22 || x >= 496 || y < 88 || y >= 290) return false;
        scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22), contentHeight, 194);
        return true;
    }

    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }
}
