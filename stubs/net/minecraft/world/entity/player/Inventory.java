/* Stand-in for Minecraft (host program): a player's 36 item slots, the first nine the hotbar. */
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory {
    public final ItemStack[] f_35974_ = new ItemStack[36];
    /** The hotbar slot in hand. */
    public int f_35977_;

    public Inventory() { Arrays.fill(f_35974_, ItemStack.f_41583_); }

    public ItemStack m_36056_() { return f_35974_[f_35977_]; }

    /**
     * Adds the stack onto stacks of the same unenchanted item, then into empty slots; what does not
     * fit stays in the stack. True when all of it went in.
     */
    public boolean m_36054_(ItemStack stack) {
        int max = stack.m_41619_() ? 0 : stack.m_41720_().m_41459_();
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < f_35974_.length && !stack.m_41619_(); slot++) {
                ItemStack held = f_35974_[slot];
                if (pass == 0 && (held.m_41720_() != stack.m_41720_() || !held.enchantments.isEmpty())) continue;
                if (pass == 1 && !held.m_41619_()) continue;
                if (pass == 1) f_35974_[slot] = held = new ItemStack(stack.m_41720_(), 0);
                int moved = Math.min(stack.m_41613_(), max - held.m_41613_());
                held.m_41764_(held.m_41613_() + moved);
                stack.m_41764_(stack.m_41613_() - moved);
            }
        }
        return stack.m_41619_();
    }
}
