/*
 * Stand-in for Minecraft (host program): instead of pixels, a render records the texts it draws
 * with their position and colour, leaving out what falls outside the scissor area. Positions go
 * through the pose to the window; the scissor area is in window positions.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class GuiGraphics {
    private final MultiBufferSource.BufferSource buffers;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.buffers = buffers;
    }

    public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    public PoseStack m_280168_() { return pose; }

    /** What this render drew, one line each. */
    public List<String> drawn() { return buffers.drawn; }

    /** Records a text at x, y with its colour, when it lands inside the scissor area. */
    public void record(String text, int x, int y, int color) {
        int[] area = scissors.peek(), at = pose.apply(x, y);
        if (text.isEmpty() || area != null && (at[1] < area[1] || at[1] >= area[3])) return;
        buffers.drawn.add(String.format("%s  @%d,%d #%06x", text, at[0], at[1], color & 0xFFFFFF));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    public void m_280588_(int x1, int y1, int x2, int y2) { scissors.push(new int[] {x1, y1, x2, y2}); }

    public void m_280618_() { scissors.pop(); }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record(text.text(), x, y, color);
        return x + font.width(text.text());
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y, color);
        return x + font.width(text);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        record(s, centerX - font.width(s) / 2, y, color);
    }
}
