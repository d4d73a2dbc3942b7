/* Stand-in for Minecraft (host program): the things of one kind, each under its id. */
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    /** What a mod registers while it is constructed. */
    public T register(ResourceLocation id, T value) {
        entries.put(id, value);
        return value;
    }

    public boolean m_7804_(ResourceLocation id) { return entries.containsKey(id); }

    public T m_7745_(ResourceLocation id) { return entries.get(id); }

    /** The id of a registered value, or null. */
    public ResourceLocation m_7981_(T value) {
        return entries.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Set<ResourceLocation> m_6566_() { return entries.keySet(); }
}
