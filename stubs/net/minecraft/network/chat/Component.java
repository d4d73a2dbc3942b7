/* Stand-in for Minecraft (host program): a chat text, literal or translatable, with a style. */
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent m_237115_(String key) { return m_237110_(key); }
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }
    static MutableComponent m_237119_() { return m_237113_(""); }
    /** With no language file the fallback is what shows. */
    static MutableComponent m_264568_(String key, String fallback) { return m_237113_(fallback); }

    MutableComponent m_6881_();

    Style m_7383_();

    /** No language file is loaded: a translatable text reads as its key, with its arguments in brackets. */
    String getString();
}
