/* Stand-in for Minecraft (host program): the text colours the mod names. */
package net.minecraft;

public enum ChatFormatting { GOLD, GRAY, RED }
