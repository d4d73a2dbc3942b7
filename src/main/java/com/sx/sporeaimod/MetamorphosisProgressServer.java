/*
 * Answers a player's metamorphosis progress request with a snapshot of their active mind,
 * throttled per player. receive drops requests that come too soon after the last accepted one,
 * then hands the request id to snapshot and sends the result through
 * MetamorphosisProgressPayloads.reply. snapshot reads the mind's state from HiveWorldData and
 * MultiMindWorldData and, while that state is 3, works out the cocoon status.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class MetamorphosisProgressServer {
    private MetamorphosisProgressServer() { }
    /**
     * Tick of each player's last accepted request; weak keys let an entry go once its ServerPlayer
     * object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();

    public static void receive(ServerPlayer player, MetamorphosisProgressPayloads.Request request) {
        long now = player.f_8924_.m_129783_().m_46467_();
        Long previous = LAST_REQUEST.get(player);
        // Ignore requests arriving within 20 ticks of the previous one.
        if (previous != null && now >= previous && now - previous < 20) return;
        // Dropped requests do not refresh the stored tick. With 100 stored, requests at 105 to 115
        // are dropped and 120 is accepted and stored. A tick lower than the stored one is
        // accepted.
        LAST_REQUEST.put(player, now);
        MetamorphosisProgressPayloads.reply(player, snapshot(player, request.request()));
    }

    public static MetamorphosisProgressPayloads.Snapshot snapshot(ServerPlayer player, UUID request) {
        MinecraftServer server = player.f_8924_;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        UUID mindId = data.getActiveMind(player.m_20148_());
        // With no usable mind (player marked disconnected, no active mind, mind unknown, archived
        // or permanently dead) the reply has an empty id and name, state 0, zero affection, hatch
        // tick -1 and an UNLOADED cocoon, and the third Facts flag is false where the normal path
        // passes true.
        if (multi.isPlayerDisconnected(player.m_20148_()) || mindId == null
                || !data.getKnownMindIds().contains(mindId) || multi.isArchived(mindId)
                || data.isPermanentlyDead(mindId)) {
            return new MetamorphosisProgressPayloads.Snapshot(request, "", "",
                    new MetamorphosisProgressRules.Facts(0, HiveConfig.ENABLE_METAMORPHOSIS.get(), false,
                    false, false, false, false, 0, HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get(),
                    server.m_129783_().m_46467_(), -1, MetamorphosisProgressRules.Cocoon.UNLOADED));
        }

        long gameTime = server.m_129783_().m_46467_();
        MetamorphosisProgressRules.Cocoon cocoon = MetamorphosisProgressRules.Cocoon.UNLOADED;
        // Cocoon status is only resolved for meta state 3; otherwise it stays UNLOADED and the
        // time comes from the level returned by m_129783_.
        if (data.getMetaState(mindId) == 3) {
            UUID entityId = data.getCocoonEntityId(mindId);
            Entity entity = null;
            if (entityId != null) {
                // Searches every level and keeps the first entity found with the stored id.
                for (ServerLevel level : server.m_129785_()) {
                    entity = level.m_8791_(entityId);
                    if (entity != null) break;
                }
            }
            if (entity != null) {
                // The time is read from the cocoon's own level. An entity with another mind's id
                // is FOREIGN whatever its m_6084_ result; otherwise m_6084_ picks LIVING or
                // MISSING.
                gameTime = entity.m_9236_().m_46467_();
                cocoon = !mindId.equals(MindIdentityManager.peekMindId(entity))
                        ? MetamorphosisProgressRules.Cocoon.FOREIGN
                        : entity.m_6084_() ? MetamorphosisProgressRules.Cocoon.LIVING
                        : MetamorphosisProgressRules.Cocoon.MISSING;
            } else {
                // Cocoon entity not found: only report it missing where its last position is fully loaded.
                HiveWorldData.MindLocation location = data.getLastKnownMindLocation(mindId);
                ResourceLocation dimension = location == null ? null
                        : ResourceLocation.m_135820_(location.dimension());
                ServerLevel level = dimension == null ? null
                        : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
                // With no recorded location, or no level on this server for its dimension, the
                // cocoon stays UNLOADED.
                if (level != null) {
                    gameTime = level.m_46467_();
                    BlockPos pos = new BlockPos(location.x(), location.y(), location.z());
                    // Unless canConfirmMissingCocoon approves all three position and chunk checks,
                    // the cocoon remains UNLOADED rather than MISSING.
                    if (MetamorphosisProgressRules.canConfirmMissingCocoon(level.m_46805_(pos),
                            level.m_143319_(new ChunkPos(pos).m_45588_()), level.m_143340_(pos))) {
                        cocoon = MetamorphosisProgressRules.Cocoon.MISSING;
                    }
                }
            }
        }

        String name = data.getMindName(mindId);
        // A 200-character name is sent as its first 128 characters.
        if (name.length() > 128) name = name.substring(0, 128);
        return new MetamorphosisProgressPayloads.Snapshot(request, mindId.toString(), name,
                new MetamorphosisProgressRules.Facts(data.getMetaState(mindId), HiveConfig.ENABLE_METAMORPHOSIS.get(),
                true, data.hasSacrificedTotem(mindId), data.hasSacrificedStar(mindId),
                data.hasSacrificedDragonEgg(mindId), data.hasRescued(mindId), data.getStoredAffection(mindId,
                player.m_20148_(), HiveConfig.INITIAL_AFFECTION.get()), HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get(),
                gameTime, data.getCocoonHatchTick(mindId), cocoon));
    }
}
