/*
 * Pages the diagnostic entries newest first, PAGE_SIZE rows a page, optionally of one kind. The
 * first page (upper 0) fixes the newest sequence it saw as its upper bound, and the following
 * pages keep it, so entries recorded meanwhile don't shift them; each page gives the sequence
 * the next one starts before, or 0 when there is none.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class MindActionDiagnosticViewRules {
    static final int PAGE_SIZE = 20;

    public record Row(UUID mindId, MindActionFeedbackRules.Kind kind, MindActionFeedbackRules.Stage stage,
                      int actual, int requested, long debited, long charged, long refunded, String reason,
                      UUID actionId) {}

    public record Page(long upperSequence, List<Row> rows, long nextBefore) {
        public Page { rows = List.copyOf(rows); }
    }

    private MindActionDiagnosticViewRules() {}

    public static Page page(List<MindActionDiagnosticLedger.Entry> entries, MindActionFeedbackRules.Kind kind,
                            long upperSequence, long beforeSequence) {
        long upper = upperSequence > 0 ? upperSequence
                : entries.stream().mapToLong(MindActionDiagnosticLedger.Entry::sequence).max().orElse(0L);
        List<MindActionDiagnosticLedger.Entry> matching = entries.stream()
                .filter(e -> e.sequence() <= upper && (beforeSequence <= 0 || e.sequence() < beforeSequence)
                        && (kind == null || e.outcome().kind() == kind))
                .sorted(Comparator.comparingLong(MindActionDiagnosticLedger.Entry::sequence).reversed()).toList();
        List<Row> rows = matching.stream().limit(PAGE_SIZE).map(e -> new Row(e.mindId(), e.outcome().kind(),
                e.outcome().stage(), e.outcome().actual(), e.outcome().requested(), e.settlement().debited(),
                e.settlement().charged(), e.settlement().credited(), e.outcome().reason(), e.taskId())).toList();
        return new Page(upper, rows, matching.size() > PAGE_SIZE ? matching.get(PAGE_SIZE - 1).sequence() : 0L);
    }
}
