/* Stand-in for Minecraft (host program): the position of a block. */
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {}
