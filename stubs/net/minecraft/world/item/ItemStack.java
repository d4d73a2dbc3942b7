/* Stand-in for Minecraft (host program): a stack of one item, with its enchantments. */
package net.minecraft.world.item;

import net.minecraft.world.item.enchantment.Enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    /** Each enchantment's level. */
    public final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item m_41720_() { return item; }
    public int m_41613_() { return count; }
    public void m_41764_(int count) { this.count = count; }
    public boolean m_41619_() { return item == null || count <= 0; }
    public void m_41663_(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }
}
