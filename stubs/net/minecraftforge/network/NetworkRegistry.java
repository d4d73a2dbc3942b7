/* Stand-in for Forge (host program): opens the mod's packet channel. */
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.function.Predicate;
import java.util.function.Supplier;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        // This stub ignores all four arguments, unlike Forge, which registers the channel under
        // its name and uses the predicates to check versions.
        return new SimpleChannel();
    }
}
