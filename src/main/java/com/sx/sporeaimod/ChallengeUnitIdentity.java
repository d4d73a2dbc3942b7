/*
 * Stores a session, player, mind and unit UUID under prefixed keys in a CompoundTag and validates
 * them on read. bind writes all four plus schema "1" only on a tag with no prefixed key. On a tag
 * that is already marked, bind only reports whether read yields exactly the expected identity, so
 * existing tags are never overwritten. read accepts a tag only when its prefixed keys are exactly
 * the five known keys and the stored unit equals the caller's UUID.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;

/** Tags tying a spawned unit to one challenge session, player and mind. */
public record ChallengeUnitIdentity(UUID sessionId, UUID playerId, UUID mindId, UUID unitId) {
    public static final String PREFIX = "spore_ai.challenge.";
    /**
     * read demands exactly this set. Any extra key with the prefix makes the whole tag unreadable.
     */
    private static final Set<String> KEYS = Set.of(
        PREFIX + "schema", PREFIX + "session", PREFIX + "player", PREFIX + "mind", PREFIX + "unit");

    public ChallengeUnitIdentity {
        Objects.requireNonNull(sessionId);
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(mindId);
        Objects.requireNonNull(unitId);
    }

    public static boolean hasMarker(CompoundTag data) {
        return data != null && data.m_128431_().stream().anyMatch(k -> k.startsWith(PREFIX));
    }

    /** Non-empty means every key is owned, schema-correct, and matches the actual unit. */
    public static Optional<ChallengeUnitIdentity> read(CompoundTag data, UUID actualUnit) {
        // The schema test comes first, so a tag with prefixed keys but a schema other than "1"
        // reads as empty.
        if (data == null || actualUnit == null || !"1".equals(data.m_128461_(PREFIX + "schema"))) {
            return Optional.empty();
        }
        Set<String> owned = data.m_128431_().stream().filter(k -> k.startsWith(PREFIX))
            .collect(Collectors.toSet());
        if (!owned.equals(KEYS)) return Optional.empty();
        for (String suffix : List.of("session", "player", "mind", "unit")) {
            if (!data.m_128403_(PREFIX + suffix)) return Optional.empty();
        }
        // The unit id is taken from the caller, so tags copied onto a different entity fail here.
        if (!actualUnit.equals(data.m_128342_(PREFIX + "unit"))) return Optional.empty();
        return Optional.of(new ChallengeUnitIdentity(data.m_128342_(PREFIX + "session"),
            data.m_128342_(PREFIX + "player"), data.m_128342_(PREFIX + "mind"), actualUnit));
    }

    public static boolean bind(CompoundTag data, ChallengeUnitIdentity expected) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(expected);
        // Returns false without rewriting when the existing marker is malformed or belongs to
        // another identity.
        if (hasMarker(data)) return read(data, expected.unitId()).equals(Optional.of(expected));
        data.m_128362_(PREFIX + "session", expected.sessionId());
        data.m_128362_(PREFIX + "player", expected.playerId());
        data.m_128362_(PREFIX + "mind", expected.mindId());
        data.m_128362_(PREFIX + "unit", expected.unitId());
        // The schema is written last, and read rejects the tag until it is present.
        data.m_128359_(PREFIX + "schema", "1");
        return true;
    }
}
