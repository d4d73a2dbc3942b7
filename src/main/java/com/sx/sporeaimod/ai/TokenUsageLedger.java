/*
 * The tokens the current world's requests to the AI provider took: AIClient appends one entry per
 * completed request, from whatever thread made it, and the newest 256 are kept (the most a token
 * usage snapshot carries). A usage number the provider did not report is stored as -1, so a
 * summary can tell complete requests from the rest. The server's ledger starts empty with each
 * server session.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TokenUsageLedger {
    public static final TokenUsageLedger SERVER = new TokenUsageLedger();
    private static final int CAPACITY = 256;

    /** time is epoch milliseconds; mindId is null for a request made for no mind. */
    public record Entry(long time, AIRequestRoute route, long input, long output, long hit, long miss,
                        UUID mindId, AIRequestOptions.Purpose purpose) {}

    /**
     * Totals over entries: total is input plus output; cacheInput is the prompt tokens of the
     * entries that reported their cache hits and misses, cacheHit the hits among them;
     * completeRequests counts the entries that reported both input and output.
     */
    public record Summary(long requests, long total, long input, long output, long cacheInput, long cacheHit,
                          long completeRequests) {}

    private final Deque<Entry> entries = new ArrayDeque<>();

    public synchronized void record(Entry entry) {
        if (entries.size() == CAPACITY) entries.removeFirst();
        entries.addLast(entry);
    }

    public synchronized List<Entry> snapshot() { return List.copyOf(entries); }

    public synchronized void clear() { entries.clear(); }

    public static Summary summarize(List<Entry> entries) {
        long input = 0, output = 0, cacheInput = 0, cacheHit = 0, complete = 0;
        for (Entry e : entries) {
            input += Math.max(0, e.input());
            output += Math.max(0, e.output());
            if (e.hit() >= 0 && e.miss() >= 0) {
                cacheInput += e.hit() + e.miss();
                cacheHit += e.hit();
            }
            if (e.input() >= 0 && e.output() >= 0) complete++;
        }
        return new Summary(entries.size(), input + output, input, output, cacheInput, cacheHit, complete);
    }

    /** One summary per purpose that has entries, in the purposes' order. */
    public static Map<AIRequestOptions.Purpose, Summary> summarizePurposes(List<Entry> entries) {
        Map<AIRequestOptions.Purpose, Summary> result = new EnumMap<>(AIRequestOptions.Purpose.class);
        for (AIRequestOptions.Purpose purpose : AIRequestOptions.Purpose.values()) {
            List<Entry> purposeEntries = entries.stream().filter(e -> e.purpose() == purpose).toList();
            if (!purposeEntries.isEmpty()) result.put(purpose, summarize(purposeEntries));
        }
        return result;
    }
}
