/*
 * Text drawing for the form screens. wrapped draws a text wrapped to a box, as many lines as the
 * box holds, centred or from the left; a text longer than the box ends its last line with "...".
 * panel draws blocks of coloured paragraphs in a viewport, shifted up by the scroll and clipped to
 * the viewport, and returns the height of all of them. hint gives a text field the hint it shows
 * while empty, cut to the field's width.
 */
package com.sx.sporeaimod;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MindFormText {
    /** One paragraph of a panel, in its colour. */
    public record Block(Component text, int color) {}

    private MindFormText() {}

    public static void wrapped(GuiGraphics g, Font font, Component text, int x, int y, int width, int height,
                               int color, boolean centered, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = font.m_92923_(text, width);
        int fit = Math.max(1, height / font.f_92710_);
        for (int i = 0; i < Math.min(fit, lines.size()); i++) {
            String line = lines.get(i).text();
            if (i == fit - 1 && lines.size() > fit) line = font.m_92834_(line, width - font.width("...")) + "...";
            int left = centered ? x + (width - font.width(line)) / 2 : x;
            g.m_280056_(font, line, left, y + i * font.f_92710_, color, false);
        }
    }

    public static int panel(GuiGraphics g, Font font, List<Block> blocks, int x, int y, int width, int height,
                            int scroll) {
        g.m_280588_(x, y, x + width, y + height);
        int top = 0;
        for (Block block : blocks) {
            for (FormattedCharSequence line : font.m_92923_(block.text(), width)) {
                g.m_280649_(font, line, x, y + top - scroll, block.color(), false);
                top += font.f_92710_;
            }
            // A small gap parts the paragraphs.
            top += 4;
        }
        g.m_280618_();
        return Math.max(0, top - 4);
    }

    public static void hint(EditBox box, Font font, Component text) {
        box.m_257771_(Component.m_237113_(font.m_92834_(text.getString(), box.m_5711_() - 8)));
    }
}
