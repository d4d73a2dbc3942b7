/*
 * The body of a mind in human form: the mod's own entity type spore_ai:humanoid_mind, a mob that
 * carries its mind's id in its persistent data, as every body of a mind does. The mod registers
 * the type and its attributes on its mod bus.
 */
package com.sx.sporeaimod;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class HumanoidMindEntity extends Mob {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "spore_ai");
    private static final RegistryObject<EntityType<HumanoidMindEntity>> TYPE = ENTITY_TYPES.register("humanoid_mind",
            () -> EntityType.Builder.m_20704_(HumanoidMindEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f).m_20712_("humanoid_mind"));

    public HumanoidMindEntity(EntityType<? extends HumanoidMindEntity> type, Level level) {
        super(type, level);
    }

    static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        modBus.addListener(EventPriority.NORMAL, false, EntityAttributeCreationEvent.class,
                event -> event.put(TYPE.get(), Mob.m_21552_().m_22265_()));
    }
}
