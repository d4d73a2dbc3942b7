/*
 * How an archive read from a file goes into a mind's memory. Its candidates are its distinct
 * facts, less, for a MERGE, those the memory already holds. The chosen candidates are added to
 * the memory's facts (MERGE) or take their place (REPLACE), and must fit the capacity. With
 * recent on, the file's conversation comes too: after the memory's own turns, less the turns it
 * already holds (those are the skipped hive turns), for a MERGE; in place of them for a REPLACE.
 * The conversation keeps its newest CONVERSATION turns.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class MindMemoryImportRules {
    public static final int CAPACITY = 12, CONVERSATION = 40;

    public enum Mode { MERGE, REPLACE }

    /** The memory as the import leaves it. */
    public record Plan(MindMemoryArchive result, int skippedHiveTurns) {}

    private MindMemoryImportRules() {}

    public static List<String> candidates(MindMemoryArchive current, MindMemoryArchive incoming, Mode mode) {
        LinkedHashSet<String> facts = new LinkedHashSet<>(incoming.longTerm());
        if (mode == Mode.MERGE) facts.removeAll(current.longTerm());
        return List.copyOf(facts);
    }

    public static Plan plan(MindMemoryArchive current, MindMemoryArchive incoming, Mode mode, boolean recent,
                            List<Integer> selected, int capacity) {
        List<String> candidates = candidates(current, incoming, mode);
        List<String> facts = new ArrayList<>(mode == Mode.MERGE ? current.longTerm() : List.of());
        for (int index : new LinkedHashSet<>(selected)) {
            if (index < 0 || index >= candidates.size()) throw new MindMemoryFailure("invalid_selection");
            facts.add(candidates.get(index));
        }
        if (facts.size() > capacity) throw new MindMemoryFailure("capacity");
        List<MindMemoryArchive.Turn> turns = new ArrayList<>(mode == Mode.MERGE || !recent
                ? current.conversation() : incoming.conversation());
        int skipped = 0;
        if (recent && mode == Mode.MERGE) {
            for (MindMemoryArchive.Turn turn : incoming.conversation()) {
                if (current.conversation().contains(turn)) skipped++;
                else turns.add(turn);
            }
        }
        return new Plan(new MindMemoryArchive(current.sourceName(), current.sourceMindId(), facts,
                turns.subList(Math.max(0, turns.size() - CONVERSATION), turns.size())), skipped);
    }
}
