/*
 * Stand-in for the Spore mod (host program): the proto, spore:proto, the hive's organoid a mind lives in.
 * While its signal is active (in its data: Signal, with Active, X, Y, Z, as /summon spore:proto
 * 0 64 0 {Signal:{Active:1b,X:0,Y:64,Z:8}} sets it), once a second it grows a calamity's womb,
 * spore:womb, at the signal's place, unless its calamity check finds one near there already.
 */
package com.Harbinger.Spore.Sentities.Organoids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Proto extends Mob {
    public record Signal(boolean active, BlockPos pos) {}

    private static final ResourceLocation WOMB = new ResourceLocation("spore", "womb");
    private Signal signal = new Signal(false, new BlockPos(0, 0, 0));
    private int age;

    public Proto(EntityType<? extends Proto> type, Level level) { super(type, level); }

    public Signal getSignal() { return signal; }

    /** Whether a calamity may grow at the place: no womb stands within 16 blocks of it. */
    public boolean checkForCalamities(BlockPos pos) {
        AABB near = new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1,
                pos.m_123342_() + 1, pos.m_123343_() + 1).m_82400_(16);
        EntityType<?> womb = BuiltInRegistries.f_256780_.m_7745_(WOMB);
        return ((ServerLevel) m_9236_()).m_6249_(this, near, e -> e.m_6095_() == womb && e.m_6084_()).isEmpty();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_6084_() && signal.active() && ++age % 20 == 0 && checkForCalamities(signal.pos())) insertWomb(signal.pos());
    }

    /** Grows a womb at the place; true when it stands there. */
    private boolean insertWomb(BlockPos pos) {
        Entity womb = BuiltInRegistries.f_256780_.m_7745_(WOMB).m_20615_(m_9236_());
        womb.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        return ((ServerLevel) m_9236_()).m_7967_(womb);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = super.save();
        CompoundTag data = new CompoundTag();
        data.m_128379_("Active", signal.active());
        data.m_128405_("X", signal.pos().m_123341_());
        data.m_128405_("Y", signal.pos().m_123342_());
        data.m_128405_("Z", signal.pos().m_123343_());
        tag.m_128365_("Signal", data);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        CompoundTag data = tag.m_128469_("Signal");
        signal = new Signal(data.m_128471_("Active"), new BlockPos(data.m_128451_("X"), data.m_128451_("Y"), data.m_128451_("Z")));
    }
}
