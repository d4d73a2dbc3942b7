/* Stand-in for Minecraft (host program): a registry of the game's objects by their ids. */
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Registry<T> {
    private final Map<ResourceLocation, T> values = new LinkedHashMap<>();

    /** Registers each value under "minecraft:" and its path. */
    public static <T> void register(Registry<T> registry, Map<String, T> values) {
        values.forEach((path, value) -> registry.values.put(new ResourceLocation("minecraft", path), value));
    }

    /** The value of the id, or null. */
    public T m_7745_(ResourceLocation id) { return values.get(id); }

    public boolean m_7804_(ResourceLocation id) { return values.containsKey(id); }

    public ResourceLocation m_7981_(T value) {
        return values.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Set<ResourceLocation> m_6566_() { return values.keySet(); }
}
