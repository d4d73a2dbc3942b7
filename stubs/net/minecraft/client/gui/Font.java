/* Stand-in for Minecraft (host program): the game font, every character 6 pixels wide and lines 9 high. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;

public class Font {
    public final int f_92710_ = 9;

    public int width(String text) { return text.length() * 6; }

    /** Wraps the text at spaces (or anywhere in a word too long) into lines no wider than width. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        int max = Math.max(1, width / 6);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                String line = rest.substring(0, cut);
                lines.add(() -> line);
                rest = rest.substring(cut).stripLeading();
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }

    public String m_92834_(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / 6)));
    }
}
