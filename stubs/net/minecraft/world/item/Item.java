/* Stand-in for Minecraft (host program): a kind of item and how many of it make a stack. */
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int m_41459_() { return maxStackSize; }
}
