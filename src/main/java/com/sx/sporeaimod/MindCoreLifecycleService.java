/*
 * Keeps a mind's core alive: a proto body that left the world unexpectedly is rebuilt at once, of
 * the same type and where it stood, carrying the same mind's id, and becomes the mind's registered
 * body.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindCoreLifecycleService {
    private MindCoreLifecycleService() {}

    /** True when a new proto for the removed one's mind stands in the level. */
    public static boolean onUnexpectedProtoRemoval(ServerLevel level, Mob protoBody, long gameTime) {
        UUID mind = MindIdentityManager.peekMindId(protoBody);
        Entity proto = mind == null ? null : protoBody.m_6095_().m_20615_(level);
        if (proto == null) return false;
        proto.m_7678_(protoBody.m_20185_(), protoBody.m_20186_(), protoBody.m_20189_(), 0, 0);
        proto.getPersistentData().m_128362_("spore_ai.mind", mind);
        if (!level.m_7967_(proto)) return false;
        HiveWorldData.get(level.m_7654_().m_129783_()).linkMindBody(mind, proto);
        Sporeai.LOGGER.info("Mind proto rebuilt: mind={}, body={}, gameTime={}", mind, proto.m_20148_(), gameTime);
        return true;
    }
}
