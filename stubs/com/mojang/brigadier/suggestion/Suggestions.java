/* Stand-in for Mojang's brigadier (not served): the completions offered for a word, sorted. */
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> texts) {}
