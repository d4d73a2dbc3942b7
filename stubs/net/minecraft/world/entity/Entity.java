/*
 * Stand-in for Minecraft (host program): a thing in a level, with its id, kind, position, Forge's
 * persistent data and, once removed, the reason why; an entity of a level leaves it as it is
 * removed. save and load are its form in the world's entity file.
 */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

import java.util.UUID;

public class Entity {
    public enum RemovalReason {
        KILLED, DISCARDED;

        /** Whether the entity is gone for good, not just unloaded: both reasons here are. */
        public boolean m_146965_() { return true; }
    }

    private UUID uuid;
    private final Level level;
    private CompoundTag persistentData = new CompoundTag();
    private EntityType<?> type;
    private double x, y, z;
    private RemovalReason removalReason;
    private boolean addedToWorld;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Entity(EntityType<?> type, Level level) {
        this(level, UUID.randomUUID());
        this.type = type;
    }

    public UUID m_20148_() { return uuid; }
    public Level m_9236_() { return level; }
    public CompoundTag getPersistentData() { return persistentData; }
    /** The entity's kind; a player has none here. */
    public EntityType<?> m_6095_() { return type; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The body: its kind's size (a player's without one), standing on its position. */
    public AABB m_20191_() {
        double half = (type == null ? 0.6 : type.width) / 2;
        return new AABB(x - half, y, z - half, x + half, y + (type == null ? 1.8 : type.height), z + half);
    }

    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_213877_() { return removalReason != null; }
    /** Takes the entity out of its level, which drops it; the first reason stays. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (addedToWorld) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
    }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    /** One tick of the entity in its level. */
    public void m_8119_() {}
    public boolean isAddedToWorld() { return addedToWorld; }
    /** Called by the level the entity is added to. */
    public void addedToWorld() { addedToWorld = true; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(type).toString());
        tag.m_128362_("UUID", uuid);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128365_("ForgeData", persistentData);
        return tag;
    }

    public void load(CompoundTag tag) {
        uuid = tag.m_128342_("UUID");
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), 0, 0);
        persistentData = tag.m_128469_("ForgeData");
    }
}
