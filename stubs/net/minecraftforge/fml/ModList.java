/* Stand-in for Forge (host program): the mods installed: this one and the Spore mod (stubs/com/Harbinger). */
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = Map.of(
            "spore_ai", new ModContainer("1.0.0"), "spore", new ModContainer("2.2.0j"));

    public static ModList get() { return INSTANCE; }

    public Optional<? extends ModContainer> getModContainerById(String id) { return Optional.ofNullable(mods.get(id)); }
}
