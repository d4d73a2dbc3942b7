/*
 * A mind's hostile pursuit of its player, asked for when the player provokes the hive: as the
 * gameplay preset allows (pursuitEnabled), the mind brings Spore infected humans near the player
 * (in free places RADIUS blocks around), set on the player, no more than pursuitMaxUnits of its
 * pursuers at a time, and not again before pursuitIntervalSeconds have passed since it last did.
 * A pursuer carries its mind's id in its persistent data, so it is counted while it lives, also
 * after a restart. A mind that is archived or permanently dead, or a world without the Spore mod,
 * brings none.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class ProtoHostilePursuitService {
    static final ResourceLocation UNIT = new ResourceLocation("spore", "inf_human");
    static final String TAG = "SporeAiPursuitMind";
    private static final double RADIUS = 8;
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

    /** Whether any pursuer came. */
    public static boolean requestProvocation(ServerPlayer player, UUID mindId) {
        ServerLevel level = player.m_284548_();
        if (mindId == null || !player.m_6084_() || !MindDialogueRepository.live(level.m_7654_(), mindId)
                || !BuiltInRegistries.f_256780_.m_7804_(UNIT)) return false;
        int pursuing = (int) StreamSupport.stream(level.m_8583_().spliterator(), false).filter(entity -> entity.m_6084_()
                && entity.getPersistentData().m_128403_(TAG) && mindId.equals(entity.getPersistentData().m_128342_(TAG))).count();
        int count = RULES.admit(mindId, level.m_46467_(), GameplayPresetConfig.snapshot(), pursuing);
        int brought = 0;
        for (int place = 0; place < 8 && brought < count; place++) {
            Entity created = BuiltInRegistries.f_256780_.m_7745_(UNIT).m_20615_(level);
            if (!(created instanceof Mob unit)) return brought > 0;
            double angle = Math.PI / 4 * place;
            unit.m_7678_(player.m_20185_() + Math.cos(angle) * RADIUS, player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * RADIUS, 0, 0);
            if (!level.m_45786_(unit)) continue;
            unit.getPersistentData().m_128362_(TAG, mindId);
            unit.m_21530_();
            unit.m_6710_(player);
            if (level.m_7967_(unit)) brought++;
        }
        return brought > 0;
    }
}
