/* Stand-in for Minecraft (host program): a block position. */
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    /** Packed as Minecraft packs it: 26 bits of x, 26 of z, 12 of y. */
    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }
}
