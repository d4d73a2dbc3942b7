/*
 * Decides which hive events a player is told about, and under which message kind: an event about
 * the player's active mind is told, and the same event of the same mind is not told that player
 * again within a minute of game time. The kind is the event type's name in lower case, the suffix
 * of its spore_ai.local_event key.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class MindLocalEventFeedbackRules {
    /** Game ticks before the same event of the same mind is told to a player again. */
    static final long REPEAT_TICKS = 1200;

    /** Per player, the tick each mind's event of each type was last told. */
    private final Map<UUID, Map<String, Long>> told = new HashMap<>();

    public synchronized void clear() { told.clear(); }

    public synchronized void remove(UUID player) { told.remove(player); }

    /** The message kind to tell, or null when the event is not told. */
    public synchronized String admit(UUID player, UUID mind, HiveEvent.Type type, boolean activeMind, long gameTime) {
        if (!activeMind) return null;
        Map<String, Long> last = told.computeIfAbsent(player, p -> new HashMap<>());
        Long previous = last.get(mind + "/" + type);
        // A tick before the last one (a world whose clock went back) tells the event again.
        if (previous != null && gameTime >= previous && gameTime - previous < REPEAT_TICKS) return null;
        last.put(mind + "/" + type, gameTime);
        return type.name().toLowerCase(Locale.ROOT);
    }
}
