/* Stand-in for Minecraft (host program): something on a screen that takes input. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double x, double y, int button) { return false; }
    default boolean m_5534_(char typed, int modifiers) { return false; }
    default boolean m_7933_(int key, int scancode, int modifiers) { return false; }
    default void m_93692_(boolean focused) {}
    default boolean m_93696_() { return false; }
}
