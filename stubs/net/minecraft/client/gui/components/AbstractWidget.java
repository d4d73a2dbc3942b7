/*
 * Stand-in for Minecraft (host program): a widget at a place on its screen. Rendering records its
 * kind and message, marking a disabled one, and where its middle lands in the window; a click
 * inside it while active presses it.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener, Renderable {
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected final int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    private int fgColor = 0xFFFFFF;
    /** Where the widget's middle landed in the window when last drawn; the game clicks there. */
    public int[] drawnAt;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public int m_5711_() { return width; }
    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }
    public void setFGColor(int color) { fgColor = color; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }
    @Override public boolean m_93696_() { return focused; }

    public boolean contains(double mx, double my) {
        return f_93624_ && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** What the widget shows besides its message, e.g. a text field's value. */
    protected String shown() { return message.getString(); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        drawnAt = g.m_280168_().apply(x + width / 2f, y + height / 2f);
        g.record((f_93623_ ? "" : "(disabled) ") + "[" + shown() + "]"
                + (tooltip == null ? "" : " {tooltip: " + tooltip.text().getString() + "}"), x, y, fgColor);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || !contains(mx, my)) return false;
        onClick();
        return true;
    }

    public void onClick() {}
}
