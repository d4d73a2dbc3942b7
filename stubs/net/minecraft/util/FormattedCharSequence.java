/* Stand-in for Minecraft (host program): one laid-out line of text. */
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();
}
