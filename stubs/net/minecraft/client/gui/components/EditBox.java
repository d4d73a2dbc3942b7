/*
 * Stand-in for Minecraft (host program): a one-line text field. Typing appends to its value while
 * it is focused and editable, within its length and filter; its responder hears each change.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private boolean editable = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int length) { maxLength = length; }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_94186_(boolean editable) { this.editable = editable; }
    public void m_257771_(Component hint) { this.hint = hint; }
    public String m_94155_() { return value; }
    public void m_94120_() {}

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean m_5534_(char typed, int modifiers) {
        if (!m_93696_() || !editable || !f_93623_ || value.length() >= maxLength) return false;
        // Appends at the end of the value, where Minecraft's field inserts at its cursor.
        m_94144_(value + typed);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scancode, int modifiers) {
        // Only Backspace (GLFW key 259) at the end is handled here; Minecraft's field also handles
        // Delete, arrows, Home, End and clipboard keys.
        if (key != 259 || !m_93696_() || !editable || value.isEmpty()) return false;
        m_94144_(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected String shown() {
        return m_6035_().getString() + ": " + (value.isEmpty() && hint != null ? "(" + hint.getString() + ")" : value);
    }
}
