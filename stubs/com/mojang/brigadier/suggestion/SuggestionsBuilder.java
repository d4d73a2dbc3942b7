/* Stand-in for Mojang's brigadier (not served): gathers the completions of the word being typed. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() { return remaining; }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) texts.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        // Sorts case-sensitively and keeps repeated texts, where brigadier drops repeats and sorts
        // ignoring case.
        return CompletableFuture.completedFuture(new Suggestions(texts.stream().sorted().toList()));
    }
}
