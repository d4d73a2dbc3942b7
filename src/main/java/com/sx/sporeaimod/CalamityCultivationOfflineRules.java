/*
 * Calamity cultivation while AI mode is off: the native behaviour goes ahead for facts with a
 * native signal that no war strategy owns. admit records the admission with the AI settings
 * revision it was made under; permits holds while AI mode stays off, the revision is the same
 * object and the facts are unchanged, for ADMISSION_TICKS. Server thread.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CalamityCultivationOfflineRules {
    private record Admission(CalamityCultivationAiRules.Facts facts, Object revision, long time) {}

    static final long ADMISSION_TICKS = 1_200;

    private final Map<UUID, Admission> admitted = new HashMap<>();

    public void clear() { admitted.clear(); }

    public void invalidate(UUID mindId) { admitted.remove(mindId); }

    public boolean admit(CalamityCultivationAiRules.Facts facts, Object settingsRevision, boolean aiModeOn, long now) {
        if (facts == null || aiModeOn || !facts.nativeSignal() || facts.strategyOwned()) return false;
        admitted.put(facts.mindId(), new Admission(facts, settingsRevision, now));
        return true;
    }

    public boolean permits(CalamityCultivationAiRules.Facts facts, Object settingsRevision, boolean aiModeOn, long now) {
        Admission admission = facts == null || aiModeOn ? null : admitted.get(facts.mindId());
        return admission != null && admission.revision() == settingsRevision && admission.facts().equals(facts)
                && now >= admission.time() && now - admission.time() < ADMISSION_TICKS;
    }
}
