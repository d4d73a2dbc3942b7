/*
 * Stand-in for Minecraft (host program): a thing in a level, with its id and Forge's persistent
 * data; it stands at the origin and is alive.
 */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class Entity {
    private final UUID uuid;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() { return uuid; }
    public Level m_9236_() { return level; }
    /** Alive while in its level; the stand-in removes no entity. */
    public boolean m_6084_() { return true; }
    public CompoundTag getPersistentData() { return persistentData; }
    public BlockPos m_20183_() { return new BlockPos(0, 0, 0); }
}
