/*
 * Stand-in for Minecraft (host program): a level on the server; ticking advances its clock and ticks
 * its entities. It holds the entities added to it (a removed one drops out) and keeps them in
 * <world>/entities.dat when the world is saved; loading them back adds each as loaded from disk.
 */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private DimensionDataStorage storage;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer m_7654_() { return server; }

    /** The level's saved data, kept in the world folder's data directory. */
    public DimensionDataStorage m_8895_() {
        if (storage == null) storage = new DimensionDataStorage(server.m_129843_(LevelResource.f_78182_).resolve("data"));
        return storage;
    }

    public void tick() {
        gameTime++;
        m_8583_().forEach(Entity::m_8119_);
    }

    /** Sets the clock; the stand-in keeps one clock for the time of day and the game time. */
    public void m_8615_(long time) { gameTime = time; }

    private Map<UUID, Entity> entities() {
        entities.values().removeIf(Entity::m_213877_);
        return entities;
    }

    public Entity m_8791_(UUID id) { return entities().get(id); }

    public Iterable<Entity> m_8583_() { return List.copyOf(entities().values()); }

    /** Adds the entity unless one with its id is here or a join handler cancels it. */
    public boolean m_7967_(Entity entity) { return add(entity, false); }

    private boolean add(Entity entity, boolean fromDisk) {
        if (entity.m_213877_() || entities().containsKey(entity.m_20148_())
                || MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, fromDisk))) return false;
        entities.put(entity.m_20148_(), entity);
        entity.addedToWorld();
        return true;
    }

    /** The entities, but except, whose bodies meet the box and that the filter accepts. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return entities().values().stream().filter(e -> e != except && e.m_20191_().m_82381_(box) && filter.test(e)).toList();
    }

    private File entityFile() {
        return server.m_129843_(LevelResource.f_78182_).resolve("entities.dat").toFile();
    }

    public void saveEntities() {
        CompoundTag all = new CompoundTag();
        entities().values().forEach(e -> all.m_128365_(e.m_20148_().toString(), e.save()));
        CompoundTag root = new CompoundTag();
        root.m_128365_("Entities", all);
        try {
            NbtIo.writeCompressed(root, entityFile());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public void loadEntities() {
        if (!entityFile().exists()) return;
        try {
            CompoundTag all = NbtIo.m_128937_(entityFile()).m_128469_("Entities");
            for (String key : all.m_128431_()) {
                CompoundTag tag = all.m_128469_(key);
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("id")));
                if (type == null) continue;
                Entity entity = type.m_20615_(this);
                entity.load(tag);
                add(entity, true);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The flat world's entities and blocks are loaded and ticking everywhere. */
    public boolean m_143319_(long chunk) { return true; }
    public boolean m_143340_(BlockPos pos) { return true; }
}
