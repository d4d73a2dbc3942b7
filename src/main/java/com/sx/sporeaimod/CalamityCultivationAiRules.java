/*
 * The AI's verdicts on calamity cultivation, one per mind. A verdict holds for the facts it was
 * asked with: an approval for VERDICT_TICKS, a refusal keeps the mind from asking again for
 * RETRY_TICKS. Only one question per mind is in flight; its answer is kept only while it is still
 * that mind's question and the facts at completion are those it was asked with. Facts without a
 * native signal, or of a mind whose war strategy owns it, neither permit nor ask. Server thread.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CalamityCultivationAiRules {
    /** What a verdict rests on; signalPos is the packed position of the native signal. */
    public record Facts(UUID mindId, UUID entityId, long routeRevision, long personalityRevision, int deathCount,
                        long signalPos, boolean nativeSignal, boolean strategyOwned) {}

    /** One question in flight, compared by identity. */
    public static final class Request {
        private final Facts facts;

        private Request(Facts facts) { this.facts = facts; }
    }

    private record Verdict(Facts facts, boolean approved, long time) {}

    static final long VERDICT_TICKS = 1_200;
    static final long RETRY_TICKS = 600;

    private final Map<UUID, Request> pending = new HashMap<>();
    private final Map<UUID, Verdict> verdicts = new HashMap<>();

    public void clear() {
        pending.clear();
        verdicts.clear();
    }

    public void invalidate(UUID mindId) {
        pending.remove(mindId);
        verdicts.remove(mindId);
    }

    public boolean permits(Facts facts, long now) {
        Verdict verdict = fresh(facts, now);
        return verdict != null && verdict.approved();
    }

    /** Null when nothing is to be asked: no facts, a question in flight, or a verdict that still holds. */
    public Request begin(Facts facts, long now) {
        if (!eligible(facts) || pending.containsKey(facts.mindId()) || fresh(facts, now) != null) return null;
        Request request = new Request(facts);
        pending.put(facts.mindId(), request);
        return request;
    }

    public void complete(Request request, Facts current, long now, boolean approved) {
        if (request == null || !pending.remove(request.facts.mindId(), request)) return;
        if (request.facts.equals(current)) verdicts.put(current.mindId(), new Verdict(current, approved, now));
    }

    private static boolean eligible(Facts facts) {
        return facts != null && facts.nativeSignal() && !facts.strategyOwned();
    }

    /** The mind's verdict when it was given for these facts and still holds at now. */
    private Verdict fresh(Facts facts, long now) {
        if (!eligible(facts)) return null;
        Verdict verdict = verdicts.get(facts.mindId());
        return verdict != null && verdict.facts().equals(facts) && now >= verdict.time()
                && now - verdict.time() < (verdict.approved() ? VERDICT_TICKS : RETRY_TICKS) ? verdict : null;
    }
}
