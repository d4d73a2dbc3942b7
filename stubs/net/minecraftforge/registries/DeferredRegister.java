/*
 * Stand-in for Forge (host program): the things a mod will register under its id, made and put in
 * their registry when the mod hands the register its mod bus (the stand-in has no later
 * registration phase).
 */
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Map.Entry<String, Supplier<? extends T>>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<T> object = new RegistryObject<>();
        entries.put(object, Map.entry(name, supplier));
        return (RegistryObject<I>) object;
    }

    public void register(IEventBus bus) {
        entries.forEach((object, entry) -> {
            T value = entry.getValue().get();
            registry.register(new ResourceLocation(modid, entry.getKey()), value);
            object.set(value);
        });
    }
}
