/*
 * Decides whether a tracked native entity may start calamity cultivation, either through offline
 * rules or by asking the AI client and caching the verdict. admitNative can start a request. With
 * no captured AI mode it defers to LOCAL; otherwise it reuses a permission RULES already gives, or
 * it begins an asynchronous askCultivation call whose reply is applied later on the server thread,
 * so that call itself returns false. permitsNative only reads the current verdict. The three
 * per-mind caches are emptied on server start and stop, when the entity leaves, and after an
 * insertion.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class CalamityCultivationAiRuntime {
    private static final CalamityCultivationAiRules RULES = new CalamityCultivationAiRules();
    private static final CalamityCultivationOfflineRules LOCAL =
        new CalamityCultivationOfflineRules();
    private static final Map<UUID, AIClient.CultivationRoute> ROUTES =
        new HashMap<>();
    /**
     * The server whose start was seen last, or null after a stop; it is compared by identity so
     * work belonging to another server is discarded.
     */
    private static volatile MinecraftServer session;
    /**
     * Bumped on every start and stop, so a reply arriving after a restart sees a different value
     * and is dropped.
     */
    private static long generation;

    private CalamityCultivationAiRuntime() {
    }

    @SubscribeEvent
    public static void onStart(ServerStartedEvent event) {
        RULES.clear();
        LOCAL.clear();
        ROUTES.clear();
        ++generation;
        session = event.getServer();
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // A stop event from a server other than the current session leaves all state alone.
        if (session != event.getServer()) {
            return;
        }
        session = null;
        ++generation;
        RULES.clear();
        LOCAL.clear();
        ROUTES.clear();
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        UUID mindId =
            CalamityCultivationRuntime.trackedNativeMind(event.getEntity());
        if (mindId != null) {
            invalidate(mindId);
        }
    }

    public static void invalidate(UUID mindId) {
        RULES.invalidate(mindId);
        LOCAL.invalidate(mindId);
        ROUTES.remove(mindId);
    }

    public static boolean admitNative(Entity proto) {
        if (proto == null || !(proto.m_9236_() instanceof ServerLevel level)
            || session != level.m_7654_() || !session.m_18695_()) {
            return false;
        }
        UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
        if (mindId == null) {
            return false;
        }
        // In the offline branch, all AI-side state for the mind is dropped before LOCAL decides.
        if (AIModeRuntime.capture(session) == null) {
            invalidate(mindId);
            return LOCAL.admit(facts(proto, null, true),
                AIModeRuntime.settingsRevision(),
                AIModeRuntime.capture(session) != null,
                session.m_129783_().m_46467_());
        }
        LOCAL.invalidate(mindId);
        // When a war campaign puts this mind in conflict, cultivation is refused and the cached
        // state is removed.
        if (strategyOwns(level, mindId)) {
            invalidate(mindId);
            return false;
        }
        AIClient.CultivationRoute route = ROUTES.get(mindId);
        // A cached route that is no longer current is discarded along with the rules' state, and a
        // new one is captured.
        if (route != null && !AIClient.cultivationRouteCurrent(route)) {
            invalidate(mindId);
            route = null;
        }
        if (route == null) {
            route = AIClient.captureCultivationRoute(mindId);
        }
        CalamityCultivationAiRules.Facts facts = facts(proto, route);
        long now = level.m_7654_().m_129783_().m_46467_();
        if (RULES.permits(facts, now)) {
            return true;
        }
        // A null request from begin means no query is started and admission is refused.
        CalamityCultivationAiRules.Request request = RULES.begin(facts, now);
        if (request == null) {
            return false;
        }
        // The route is cached only once a request is under way, so permitsNative later evaluates
        // against that same route.
        ROUTES.put(mindId, route);
        AIClient.CultivationRoute capturedRoute = route;
        MinecraftServer server = level.m_7654_();
        // Captured now so the reply can detect a stop or restart that happened in the meantime.
        long requestGeneration = generation;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        String prompt = "mind=" + mindId + "; nutrients=" +
            hive.getMindInfectionPoints(mindId) + "; startup=" +
            HiveConfig.COST_CALAMITY_BASE.get() + "; threshold=" +
            HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get() +
            "; nativeSignal=true; existingWomb=false; personality=" +
            MindPersonalitySavedData.get(server.m_129783_()).profile(mindId);
        CompletableFuture
            .supplyAsync(
                () -> AIClient.askCultivation(capturedRoute, prompt))
            .handle((response, failure) -> {
                // Nothing is scheduled once the session has changed, so no task is queued on a
                // server that is no longer current.
                if (session != server) {
                    return null;
                }
                // Apply the reply on the server thread, only if the session is still the one that asked.
                server.execute(() -> {
                    if (session != server || generation != requestGeneration) {
                        return;
                    }
                    // Facts are rebuilt at completion, so the rules see the entity as it is when
                    // the reply lands, not when it was asked.
                    CalamityCultivationAiRules.Facts current =
                        facts(proto, capturedRoute);
                    // The request counts as approved only if the call did not fail and the reply
                    // passes CalamityCultivationAiReplyRules.
                    RULES.complete(request, current,
                        server.m_129783_().m_46467_(),
                        failure == null && CalamityCultivationAiReplyRules
                            .approved(response)
                    );
                });
                return null;
            });
        // This call never sees the asynchronous answer; a later call picks it up through
        // RULES.permits.
        return false;
    }

    public static boolean permitsNative(Entity proto) {
        UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
        if (mindId == null
            || !(proto.m_9236_() instanceof ServerLevel level)
            || session != level.m_7654_() || !session.m_18695_()) {
            return false;
        }
        if (AIModeRuntime.capture(session) == null) {
            return LOCAL.permits(facts(proto, null, true),
                AIModeRuntime.settingsRevision(),
                AIModeRuntime.capture(session) != null,
                session.m_129783_().m_46467_());
        }
        return RULES.permits(facts(proto, ROUTES.get(mindId)),
            level.m_7654_().m_129783_().m_46467_());
    }

    public static void nativeInserted(Entity proto, boolean inserted) {
        if (inserted) {
            invalidate(MindIdentityManager.peekMindId(proto));
        }
    }

    private static CalamityCultivationAiRules.Facts facts(
        Entity proto, AIClient.CultivationRoute route, boolean offline
    ) {
        // Any failed check gives null facts. The entity must pass the m_6084_ and m_46805_ checks
        // and belong to the current session. In the offline case AI mode must still be absent; in
        // the online case the route must still be current.
        if (proto == null || !proto.m_6084_()
            || !(proto.m_9236_() instanceof ServerLevel level)
            || session != level.m_7654_()
            || !level.m_46805_(proto.m_20183_()) || !session.m_18695_()
            || (offline
            ? AIModeRuntime.capture(session) != null
            : !AIClient.cultivationRouteCurrent(route))) {
            return null;
        }
        UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
        if (mindId == null) {
            return null;
        }
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // Minds in native recovery, permanently dead minds, and minds that cannot start a managed
        // PERSONAL deployment produce no facts.
        if (hive.isNativeRecoveryActive(mindId)
            || hive.isPermanentlyDead(mindId)
            || !CalamityCultivationRuntime.canStartManaged(level, mindId,
            DeploymentPurpose.PERSONAL)) {
            return null;
        }
        BlockPos signal = nativeSignal(proto, level);
        if (signal == null) {
            return null;
        }
        // Offline facts use route revision 0. The personality revision and death count go in
        // alongside the signal position packed by m_121878_.
        return new CalamityCultivationAiRules.Facts(mindId, proto.m_20148_(),
            offline ? 0L : route.revision(),
            MindPersonalitySavedData.get(level.m_7654_().m_129783_())
                .revision(mindId), hive.getDeathCount(mindId),
            signal.m_121878_(), true, strategyOwns(level, mindId));
    }

    private static CalamityCultivationAiRules.Facts facts(
        Entity proto, AIClient.CultivationRoute route
    ) {
        return facts(proto, route, false);
    }

    // The signal is read reflectively; an entity without these methods has no signal.
    private static BlockPos nativeSignal(Entity proto, ServerLevel level) {
        try {
            Object signal = proto.getClass().getMethod("getSignal")
                .invoke(proto);
            // Only a signal whose active() returns Boolean TRUE counts; any other value, including
            // null, means no signal.
            if (signal == null || !Boolean.TRUE.equals(signal.getClass()
                .getMethod("active").invoke(signal))) {
                return null;
            }
            Object raw = signal.getClass().getMethod("pos").invoke(signal);
            if (!(raw instanceof BlockPos pos) || !level.m_46805_(pos))
                return null;
            // The position is returned only when checkForCalamities returns TRUE for it; a missing
            // method or any thrown exception also ends in null.
            return Boolean.TRUE.equals(proto.getClass()
                .getMethod("checkForCalamities", BlockPos.class)
                .invoke(proto, pos)) ? pos : null;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    private static boolean strategyOwns(ServerLevel level, UUID mindId) {
        // Strategy never owns a mind when AI mode is not captured or the war strategy option is
        // off.
        if (AIModeRuntime.capture(level.m_7654_()) == null
            || !HiveConfig.ENABLE_WAR_AI_STRATEGY.get()) {
            return false;
        }
        MultiMindWorldData state =
            MultiMindWorldData.get(level.m_7654_().m_129783_());
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            // The rival is whichever side of the campaign this mind is not; campaigns that don't
            // involve the mind give null and are skipped. One campaign in CONFLICT is enough to
            // return true.
            UUID rival = mindId.equals(campaign.firstMindId())
                ? campaign.secondMindId()
                : mindId.equals(campaign.secondMindId())
                    ? campaign.firstMindId()
                    : null;
            if (rival != null
                && MindConflictManager.relationState(level, mindId, rival)
                == MindRelationState.CONFLICT) {
                return true;
            }
        }
        return false;
    }
}
