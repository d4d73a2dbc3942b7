/* Stand-in for Minecraft (host program): data kept in a level's storage, written when marked dirty. */
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { dirty = true; }

    /** Whether it changed since it was last written; the storage clears the mark when it writes. */
    public boolean dirty(boolean clear) {
        boolean was = dirty;
        if (clear) dirty = false;
        return was;
    }
}
