/*
 * A core raid: the units a mind sent against another mind's core (the members gathered of those
 * requested), what it was charged, whether it is under way, and until when its source waits
 * before the next one (game tick).
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record WarCoreRaidRecord(UUID sourceMindId, UUID targetMindId, UUID taskId, int requestedUnits,
                                List<UUID> members, int charged, boolean active, long cooldownUntil) {}
