/*
 * Tracks whether each known mind's registered body still exists and reacts when it disappears.
 * Server start resets all state and records locations for eligible minds that already have a live
 * humanoid body, and entity join does the same for newly joining humanoid bodies. Entity leave
 * passes removals to MindBodyLifecycleRules, which chooses a proto rebuild, dormancy or a cocoon
 * interruption. Every 100 server ticks, reconcile scans a bounded slice of minds, refreshing the
 * locations of bodies it finds and flagging bodies that are absent from a loaded, ticking site.
 * Every handler acts only for the server captured at start, and removal handling and
 * reconciliation share the two static maps.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindBodyLifecycleRuntime {
    /**
     * Caps how many minds one reconcile call checks: with 10 known minds a call checks all 10, and
     * with 200 it checks 64 while the cursor carries on.
     */
    private static final int MAX_CHECKS = 64;
    private MindBodyLifecycleRuntime() {}
    /**
     * Every handler compares against this server, so events from another server, or arriving after
     * stopping has set it to null, are ignored.
     */
    private static MinecraftServer active;
    private static int ticks;
    /**
     * Only ever increases, and floorMod maps it back into range even when the number of known
     * minds changes between calls.
     */
    private static int cursor;
    /**
     * Last live body object seen per mind, kept so a later reconcile can notice that this same
     * object has since been removed.
     */
    private static final Map<UUID, Entity> observed = new LinkedHashMap<>();
    /**
     * Game time when a body was first missed at a queryable site; dropping the entry restarts that
     * delay.
     */
    private static final Map<UUID, Long> missingSince = new HashMap<>();

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        active = event.getServer();
        // Counters and maps are reset so state from an earlier server in the same process does not
        // carry over.
        ticks = 0;
        cursor = 0;
        observed.clear();
        missingSince.clear();
        HiveWorldData hive = HiveWorldData.get(active.m_129783_());
        for (UUID mind : hive.getKnownMindIds()) {
            // Only minds with meta state 4 that are not dormant and have no registered body id get
            // a location recorded from a live humanoid body.
            if (hive.getMetaState(mind) != 4 || hive.isMindGirlDormant(mind) || hive.getKnownMindBodyId(mind) != null) {
                continue;
            }
            Entity body = MindIdentityManager.findMindEntity(active, mind);
            if (body instanceof HumanoidMindEntity && body.m_6084_() && !body.m_213877_()) {
                hive.rememberMindLocation(mind, body);
            }
        }
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) {
        // Only the server that started this runtime clears it, and HIGHEST priority does this
        // before lower-priority stopping handlers run.
        if (active == event.getServer()) {
            active = null;
            observed.clear();
            missingSince.clear();
        }
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Ignores non-humanoid entities, non-server levels, other servers and calls that fail the
        // server's thread check.
        if (!(entity instanceof HumanoidMindEntity) || !(event.getLevel() instanceof ServerLevel level)
                || active != level.m_7654_() || !active.m_18695_()) {
            return;
        }
        UUID mind = MindIdentityManager.peekMindId(entity);
        HiveWorldData hive = HiveWorldData.get(active.m_129783_());
        // Same eligibility as at start, plus not permanently dead and not archived.
        if (mind != null && hive.getKnownMindIds().contains(mind) && hive.getKnownMindBodyId(mind) == null
                && hive.getMetaState(mind) == 4 && !hive.isMindGirlDormant(mind) && !hive.isPermanentlyDead(mind)
                && !MultiMindWorldData.get(active.m_129783_()).isArchived(mind)) {
            hive.rememberMindLocation(mind, entity);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level) || active != level.m_7654_()) {
            return;
        }
        // The reason is read during the event so that a deferred call still uses the value
        // captured at leave time.
        Entity.RemovalReason reason = entity.m_146911_();
        // Off the server thread, handling is queued onto the server so hive data is only changed
        // there.
        if (!level.m_7654_().m_18695_()) {
            level.m_7654_().execute(() -> removed(entity, reason));
        } else {
            removed(entity, reason);
        }
    }

    /**
     * Order matters: any humanoid is HUMAN even if its UUID matches the cocoon id, and a Mob
     * counts as PROTO only when its registry type is spore:proto.
     */
    private static MindBodyLifecycleRules.Kind kind(Entity body, HiveWorldData hive, UUID mind) {
        if (body instanceof HumanoidMindEntity) return MindBodyLifecycleRules.Kind.HUMAN;
        if (body.m_20148_().equals(hive.getCocoonEntityId(mind))) return MindBodyLifecycleRules.Kind.COCOON;
        return body instanceof Mob && "spore:proto".equals(BuiltInRegistries.f_256780_.m_7981_(body.m_6095_()).toString())
                ? MindBodyLifecycleRules.Kind.PROTO : MindBodyLifecycleRules.Kind.OTHER;
    }

    private static void removed(Entity body, Entity.RemovalReason reason) {
        // Checks the server again, since a queued call may run after the server has stopped or
        // changed.
        if (!(body.m_9236_() instanceof ServerLevel level) || active != level.m_7654_() || !active.m_18695_()) {
            return;
        }
        UUID mind = MindIdentityManager.peekMindId(body);
        HiveWorldData hive = HiveWorldData.get(active.m_129783_());
        if (mind == null || !hive.getKnownMindIds().contains(mind)) {
            return;
        }
        // True only when the removed entity is the currently registered body; other entities
        // carrying the same mind id still reach the rules with this false.
        boolean exact = body.m_20148_().equals(hive.getKnownMindBodyId(mind));
        // With no reason, or one that fails the reason check, only an exact body has its location
        // saved and its tracking dropped, and no lifecycle action runs.
        if (reason == null || !reason.m_146965_()) {
            if (exact) { hive.rememberMindLocation(mind, body); observed.remove(mind); missingSince.remove(mind); }
            return;
        }
        // The first three flags are always true here; a respawn time of zero or more counts as a
        // pending respawn.
        MindBodyLifecycleRules.Action action = MindBodyLifecycleRules.removal(new MindBodyLifecycleRules.Removal(
                true, true, true, exact, MultiMindWorldData.get(active.m_129783_()).isArchived(mind),
                hive.isPermanentlyDead(mind), hive.isNativeRecoveryActive(mind), hive.getRespawnAt(mind) >= 0L,
                hive.getMetaState(mind), hive.isMindGirlDormant(mind), kind(body, hive, mind)));
        // Tracking is dropped and a warning logged only when the chosen action reports success, so
        // unhandled removals stay for reconcile to find.
        boolean handled = switch (action) {
            case RECONSTRUCT_PROTO -> MindCoreLifecycleService.onUnexpectedProtoRemoval(level, (Mob) body, level.m_46467_());
            case DORMANT_HUMAN -> HivemindAIController.enterMindGirlDormancy((HumanoidMindEntity) body, false);
            case INTERRUPTED_COCOON -> { hive.setBodyMissingSuspected(mind, true); yield true; }
            default -> false;
        };
        if (handled) {
            observed.remove(mind); missingSince.remove(mind);
            Sporeai.LOGGER.warn("Mind body removal handled: mind={}, body={}, reason={}, action={}", mind, body.m_20148_(), reason, action);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Counts only end-phase ticks of the active server, so reconcile runs on ticks 100, 200
        // and so on.
        if (event.phase != TickEvent.Phase.END || active != event.getServer() || ++ticks % 100 != 0) return;
        reconcile(active);
    }

    /** Checks up to MAX_CHECKS known minds per call, continuing round-robin from the previous call. */
    public static void reconcile(MinecraftServer server) {
        // Also callable directly, but it does nothing unless given the active server on its own
        // thread.
        if (active != server || !server.m_18695_()) return;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        Set<UUID> known = hive.getKnownMindIds();
        // Sorting keeps the order stable, so while the set of minds is unchanged a cursor value
        // names the same mind on every call.
        List<UUID> ids = known.stream().sorted().toList();
        // Pruning happens before the empty check, so forgetting every mind also empties both maps.
        observed.keySet().removeIf(id -> !known.contains(id));
        missingSince.keySet().removeIf(id -> !known.contains(id));
        if (ids.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        // Example: with 3 ids and cursor 5, the call checks indices 2, 0 and 1 and leaves the
        // cursor at 8.
        for (int count = 0; count < Math.min(MAX_CHECKS, ids.size()); count++) {
            UUID mind = ids.get(Math.floorMod(cursor++, ids.size()));
            MindBodyLifecycleRules.State state = hive.bodyState(mind, multi.isArchived(mind));
            // Only registered, unverified-missing and transforming states are watched; any other
            // state drops tracking.
            if (state != MindBodyLifecycleRules.State.REGISTERED
                    && state != MindBodyLifecycleRules.State.UNVERIFIED_MISSING
                    && state != MindBodyLifecycleRules.State.TRANSFORMING) {
                observed.remove(mind); missingSince.remove(mind);
                continue;
            }
            UUID expected = hive.getKnownMindBodyId(mind);
            if (expected == null) { observed.remove(mind); missingSince.remove(mind); continue; }
            Entity previous = observed.get(mind);
            // A removed object that is still the expected body means its leave event was missed,
            // so it is handled here; if that changed the registered id, the rest of this mind's
            // check is skipped.
            if (previous != null && previous.m_20148_().equals(expected) && previous.m_213877_()) {
                removed(previous, previous.m_146911_());
                if (!expected.equals(hive.getKnownMindBodyId(mind))) continue;
            }
            Entity found = null;
            for (ServerLevel level : server.m_129785_()) { found = level.m_8791_(expected); if (found != null) break; }
            // A found entity counts only if it is alive, not removed and still carries this mind
            // id.
            if (found != null && found.m_6084_() && !found.m_213877_() && mind.equals(MindIdentityManager.peekMindId(found))) {
                hive.rememberMindLocation(mind, found); observed.put(mind, found); missingSince.remove(mind);
                continue;
            }
            HiveWorldData.MindLocation location = hive.getLastKnownMindLocation(mind);
            ResourceLocation dimension = location == null ? null : ResourceLocation.m_135820_(location.dimension());
            ServerLevel level = dimension == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            // With no saved location or no matching level, absence cannot be judged, so the timer
            // is cleared.
            if (level == null) { missingSince.remove(mind); continue; }
            BlockPos position = new BlockPos(location.x(), location.y(), location.z());
            boolean terrain = level.m_46805_(position);
            boolean entities = level.m_143319_(new ChunkPos(position).m_45588_());
            boolean ticking = level.m_143340_(position);
            // All three checks must pass, since an absent body at an unloaded or non-ticking site
            // may simply be unloaded.
            if (!terrain || !entities || !ticking) { missingSince.remove(mind); continue; }
            // The first miss stores now and later calls keep the earliest time; if game time went
            // backwards, the timer restarts at now.
            long since = missingSince.computeIfAbsent(mind, id -> now);
            if (now < since) { missingSince.put(mind, now); continue; }
            // The suspected flag is only set while clear, so the warning is logged once per
            // transition.
            if (MindBodyLifecycleRules.suspect(terrain, entities, ticking, found != null, now, since)
                    && !hive.isBodyMissingSuspected(mind)) {
                hive.setBodyMissingSuspected(mind, true);
                Sporeai.LOGGER.warn("Mind body unavailable at queryable site; verification required, no life charged: mind={}, body={}, dimension={}, position={}",
                        mind, expected, location.dimension(), position);
            }
        }
    }
}
