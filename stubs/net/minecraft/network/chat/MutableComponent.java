/* Stand-in for Minecraft (host program): a component whose style and siblings can be changed. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object... args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> update) {
        style = update.apply(style);
        return this;
    }

    /** Takes the given style's colour, click and hover actions where it has them. */
    public MutableComponent m_130948_(Style added) {
        return m_130938_(s -> new Style(added.color() != null ? added.color() : s.color(),
                added.clickEvent() != null ? added.clickEvent() : s.clickEvent(),
                added.hoverEvent() != null ? added.hoverEvent() : s.hoverEvent()));
    }

    public MutableComponent m_130940_(ChatFormatting colour) {
        // Any formatting is kept as the colour here; Minecraft applies bold, italic and the other
        // codes as such, and RESET clears the style.
        return m_130938_(s -> s.m_131140_(colour));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public Style m_7383_() { return style; }

    @Override
    public String getString() {
        String own = text != null ? text : args.length == 0 ? key : key + Arrays.stream(args)
                .map(a -> a instanceof Component c ? c.getString() : String.valueOf(a))
                .collect(Collectors.joining(", ", "[", "]"));
        return own + siblings.stream().map(Component::getString).collect(Collectors.joining());
    }

    /**
     * Gives the plain text here; Minecraft's toString gives a debug form of contents, style and
     * siblings.
     */
    @Override
    public String toString() { return getString(); }
}
