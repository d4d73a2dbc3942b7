/* Stand-in for Minecraft (host program): completions of ids, matched by their full text or their path. */
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        for (ResourceLocation id : ids)
            if (id.toString().startsWith(typed) || id.path().startsWith(typed)) builder.suggest(id.toString());
        return builder.buildFuture();
    }
}
