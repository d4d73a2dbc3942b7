/*
 * A mind's hostile pursuit of its player, asked for when the player provokes the hive: as the
 * gameplay preset allows (pursuitEnabled), the mind brings pursuing units near the player, no
 * more than pursuitMaxUnits of its own at a time, and not again before pursuitIntervalSeconds
 * have passed since it last did.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ProtoHostilePursuitService {
    private static final Rules RULES = new Rules();

    private ProtoHostilePursuitService() {}

    /** When each mind last brought pursuers, in game ticks. Server thread. */
    static final class Rules {
        private final Map<UUID, Long> last = new HashMap<>();

        /** How many units the mind brings now, with pursuing of its units still after the player. */
        int admit(UUID mind, long now, GameplayPresetRules.Settings settings, int pursuing) {
            Long before = last.get(mind);
            if (!settings.pursuitEnabled() || before != null && now - before < settings.pursuitIntervalSeconds() * 20L) return 0;
            int count = Math.max(0, settings.pursuitMaxUnits() - pursuing);
            if (count > 0) last.put(mind, now);
            return count;
        }
    }

    public static boolean requestProvocation(ServerPlayer player, UUID mindId) {
        int count = RULES.admit(mindId, player.m_284548_().m_46467_(), GameplayPresetConfig.snapshot(), 0);
        Sporeai.LOGGER.info("Mind {} pursues {} with {} units", mindId, player.m_36316_().getName(), count);
        return count > 0;
    }
}
