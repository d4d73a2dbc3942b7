/*
 * Item requests as typed ("request item <id> [count]", by command or in chat) and the per-player
 * throttle every offline request passes: at most MindActionDiagnosticRequestBudget's share of
 * requests a second. A text that is no item request is NONE; one that is, but names no known item
 * or a count outside 1 to 64, is INVALID and answered with help. The count defaults to 1. The
 * request words are also read here for the other request parsers.
 */
package com.sx.sporeaimod;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class OfflineItemRequestRules {
    public enum Kind { NONE, INVALID, ITEM }

    public record Request(Kind kind, ResourceLocation item, int count) {}

    private final MindActionDiagnosticRequestBudget budget = new MindActionDiagnosticRequestBudget(1024);

    public synchronized void clear() { budget.clear(); }

    public synchronized void remove(UUID player) { budget.remove(player); }

    public synchronized boolean admit(UUID player, UUID mind, long gameTime) {
        return mind != null && budget.tryAcquire(player, gameTime);
    }

    public static Request parse(String text) {
        String[] words = words(text, "item");
        if (words == null) return new Request(Kind.NONE, null, 0);
        ResourceLocation item = words.length > 0 && words.length <= 2 ? ResourceLocation.m_135820_(words[0]) : null;
        int count = words.length == 2 ? number(words[1], 64) : 1;
        return item == null || count < 1 || !BuiltInRegistries.f_257033_.m_7804_(item)
                ? new Request(Kind.INVALID, null, 0) : new Request(Kind.ITEM, item, count);
    }

    /**
     * The words after "request <family>" (in any case), or null when the
     * text is not such a request.
     */
    static String[] words(String text, String family) {
        String[] words = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        return words.length >= 2 && words[0].equals("request") && words[1].equals(family)
                ? Arrays.copyOfRange(words, 2, words.length) : null;
    }

    /** The number from 1 to max that the word is, or 0. */
    static int number(String word, int max) {
        return word.matches("\\d{1,3}") && Integer.parseInt(word) <= max ? Integer.parseInt(word) : 0;
    }
}
