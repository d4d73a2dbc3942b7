/* Stand-in for Minecraft (host program): colour and click action of a text. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null);

    public Style m_131140_(ChatFormatting colour) { return new Style(colour, clickEvent); }
    public Style m_131142_(ClickEvent click) { return new Style(color, click); }
}
