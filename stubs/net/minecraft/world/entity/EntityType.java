/* Stand-in for Minecraft (host program): a kind of entity: how one is made and the size of its body. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    public final float width, height;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this kind in the level, not yet added to it. */
    public T m_20615_(Level level) { return factory.create(this, level); }
}
