/*
 * Stand-in for Minecraft (host program): a screen with its widgets. init lays it out for a window
 * size; a click goes to the widget under the mouse and focuses it; typed keys go to the focused
 * widget; Escape closes the screen.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() { return f_96539_; }
    public List<GuiEventListener> m_6702_() { return children; }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_232761_();
    }

    /** The window's new size: lays the screen out again. */
    public void m_6574_(Minecraft minecraft, int width, int height) { m_6575_(minecraft, width, height); }

    protected void m_7856_() {}

    protected void m_232761_() {
        children.clear();
        renderables.clear();
        focused = null;
        m_7856_();
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    protected void m_264313_(GuiEventListener listener) { setFocused(listener); }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    /**
     * Draws nothing in this stub; Minecraft darkens the world behind the screen, or draws a dirt
     * background when no level is loaded.
     */
    public void m_280273_(GuiGraphics g) {}

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.m_88315_(g, mouseX, mouseY, partialTick);
    }

    public void m_86600_() {}
    public void m_7861_() {}
    public boolean m_7043_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(x, y, button)) {
                if (children.contains(child)) setFocused(child);
                return true;
            }
        }
        return false;
    }

    /**
     * Always false here; Minecraft passes the scroll to the child under the mouse.
     */
    public boolean m_6050_(double x, double y, double delta) { return false; }

    @Override
    public boolean m_5534_(char typed, int modifiers) {
        return focused != null && focused.m_5534_(typed, modifiers);
    }

    @Override
    public boolean m_7933_(int key, int scancode, int modifiers) {
        // Escape closes here without asking m_7043_; Minecraft closes only when it returns true.
        if (key == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scancode, modifiers);
    }
}
