/*
 * Gates the wave challenge in two steps per player. prepare checks the player, the request budget,
 * the active mind, the cost and a radius-48 area around the player, then parks a Preview under a
 * random token. confirm takes that token back once, reruns the checks in facts and starts the
 * session through ChallengeWaveCoordinator. A per-server State holds the pending previews and a
 * request budget; it is created on server start and dropped on stop, so outside that window every
 * call fails as PLAYER_UNAVAILABLE. Logout purges the leaving player's previews, and exit ends the
 * player's running session.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class ChallengeAdmissionService {
    /**
     * Caps pending previews per server, and prepare refuses with BUSY once this size is reached.
     * The same value is passed to the request budget.
     */
    private static final int CAPACITY = 128;
    /**
     * Preview lifetime on the m_46467_ clock: 20 * 60 = 1200, so a preview made at 1000 counts as
     * expired from 2200 on.
     */
    private static final long TTL = 20L * 60L;

    /**
     * ChallengeCommands.report turns each constant name into the translation key status.NAME, so
     * renaming a constant needs a matching language entry.
     */
    public enum Status {
        DISABLED, SERVER_FULL, EXITED, NO_ACTIVE_CHALLENGE, CLEANUP_PENDING, READY, STARTED, PLAYER_UNAVAILABLE, NO_SOURCE,
        SOURCE_UNAVAILABLE, FORBIDDEN, UNSUPPORTED_NATIVE, AREA_HEIGHT, AREA_BORDER, AREA_NOT_LOADED, OUTSIDE_AREA,
        NO_SAFE_POSITION, INSUFFICIENT_NUTRIENTS, RECOVERY_REQUIRED, BUSY, RATE_LIMITED, STALE, EXPIRED, NOT_FOUND,
        START_FAILED
    }

    /**
     * expiresAt is the creation clock value plus TTL. budget is unitCost times maxUnits, already
     * checked to fit in an int.
     */
    public record Preview(UUID token, UUID mindId, String mindName, ChallengeArea area, ChallengeWaveSession.Limits limits,
                          int unitCost, int budget, int maxUnits, long expiresAt) {}

    public record Prepared(Status status, Preview preview) {}

    public record Confirmed(Status status, UUID sessionId) {}

    /**
     * The owner is held as the exact player object, so a reconnect yields a new object with the
     * same UUID and that makes the entry unusable.
     */
    private record Pending(ServerPlayer owner, long created, Preview preview) {}

    private static final class State {
        private final Map<UUID, Pending> pending = new HashMap<>();
        private final MindActionDiagnosticRequestBudget requests = new MindActionDiagnosticRequestBudget(CAPACITY);
    }

    /**
     * Weak keys let a discarded server be collected. The synchronized wrapper covers only the map
     * itself, not the State contents; prepare, confirm and logout reach those only after an
     * m_18695_ check on the server.
     */
    private static final Map<MinecraftServer, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ChallengeAdmissionService() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // putIfAbsent keeps an existing State if the event fires twice for the same server.
        STATES.putIfAbsent(event.getServer(), new State());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        STATES.remove(event.getServer());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer actor) || !actor.f_8924_.m_18695_()) return;
        var state = STATES.get(actor.f_8924_);
        if (state == null) return;
        // Removes only previews owned by this exact object. Entries from another login with the
        // same UUID stay until prepare purges them.
        state.pending.values().removeIf(p -> p.owner() == actor);
        ServerPlayer online = actor.f_8924_.m_6846_().m_11259_(actor.m_20148_());
        // The request budget is keyed by UUID. It is cleared only when no different object with
        // that UUID is online, so a fresh login's count stays intact.
        if (online == null || online == actor) state.requests.remove(actor.m_20148_());
    }

    /**
     * True only for the object currently listed online under its UUID, on a server that has a live
     * State, a non-null m_129783_ and passes m_18695_.
     */
    private static boolean current(ServerPlayer actor) {
        return actor != null && actor.f_8924_ != null && actor.f_8924_.m_18695_()
                && actor.f_8924_.m_129783_() != null && STATES.containsKey(actor.f_8924_)
                && actor.f_8924_.m_6846_().m_11259_(actor.m_20148_()) == actor;
    }

    /**
     * A clock value earlier than creation also counts as expired, so a clock that goes backwards
     * never extends a preview.
     */
    private static boolean expired(Pending pending, long now) {
        return now < pending.created() || now - pending.created() >= TTL;
    }

    /**
     * WRONG_SOURCE is reported as STALE. The switch has no default, so a new
     * ChallengeSourceAuthority constant stops this from compiling until it is mapped.
     */
    private static Status authority(ServerPlayer actor, UUID mind) {
        return switch (ChallengeSourceAuthority.check(actor, mind)) {
            case ALLOWED -> Status.READY;
            case PLAYER_UNAVAILABLE -> Status.PLAYER_UNAVAILABLE;
            case NO_SOURCE -> Status.NO_SOURCE;
            case SOURCE_UNAVAILABLE -> Status.SOURCE_UNAVAILABLE;
            case FORBIDDEN -> Status.FORBIDDEN;
            case WRONG_SOURCE -> Status.STALE;
        };
    }

    /**
     * Checks run in order: the actor stands inside the area, the span y ± radius fits the level's
     * height bounds, both opposite corners pass the m_6857_ border test, and then the area's
     * chunks are checked as loaded. For example, y 64 with radius 48 spans 16 to 112, so 16 must
     * not be below m_141937_ and 112 must be below m_151558_.
     */
    private static Status areaStatus(ServerPlayer actor, ChallengeArea area) {
        ServerLevel level = actor.m_284548_();
        if (!area.contains(level.m_46472_().m_135782_().toString(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_()))
            return Status.OUTSIDE_AREA;
        if (area.y() - area.radius() < level.m_141937_()
                || area.y() + area.radius() >= level.m_151558_()) return Status.AREA_HEIGHT;
        if (!level.m_6857_().m_61937_(new BlockPos(area.x() - area.radius(), area.y(), area.z() - area.radius()))
                || !level.m_6857_().m_61937_(new BlockPos(area.x() + area.radius(), area.y(), area.z() + area.radius())))
            return Status.AREA_BORDER;
        return ChallengeAreaRuntime.isLoaded(level, area) ? Status.READY : Status.AREA_NOT_LOADED;
    }

    /**
     * Shared by prepare and confirm. The first failing check wins, so this order decides which
     * status the player sees. The last step plans a throwaway Wave with the real budget and
     * discards the plan, only to prove that a safe layout exists.
     */
    private static Status facts(ServerPlayer actor, UUID mind, ChallengeArea area, int budget) {
        if (!HiveConfig.CHALLENGE_ENABLED.get()) return Status.DISABLED;
        Status status = authority(actor, mind);
        if (status != Status.READY) return status;
        if (!ChallengeNativeWaveFactory.available()) return Status.UNSUPPORTED_NATIVE;
        status = areaStatus(actor, area);
        if (status != Status.READY) return status;
        if (ChallengeRecoveryRuntime.activeSessionCount(actor.f_8924_) >= HiveConfig.CHALLENGE_MAX_ACTIVE.get())
            return Status.SERVER_FULL;
        if (!ChallengeRecoveryRuntime.admissionAvailable(actor.f_8924_, actor.m_20148_(), mind, area))
            return Status.BUSY;
        HiveWorldData hive = HiveWorldData.get(actor.f_8924_.m_129783_());
        if (!hive.challengeExpensesAllowIdentityChange(mind)) return Status.RECOVERY_REQUIRED;
        // Points are compared against the whole budget, not against one unit's cost.
        if (hive.getMindInfectionPoints(mind) < budget) return Status.INSUFFICIENT_NUTRIENTS;
        try {
            var wave = new ChallengeWaveSession.Wave(UUID.randomUUID(), 1, 4);
            if (ChallengeNativeWaveFactory.plan(actor.m_284548_(), area, wave, budget).isEmpty())
                return Status.NO_SAFE_POSITION;
            return Status.READY;
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("SporeAI challenge preview planning failed", failure);
            return Status.START_FAILED;
        }
    }

    /**
     * Returns READY with a Preview only when every check passes; every other outcome carries a
     * null preview.
     */
    public static Prepared prepare(ServerPlayer actor) {
        if (!current(actor)) return new Prepared(Status.PLAYER_UNAVAILABLE, null);
        if (!LegacyWaveChallengePolicy.acceptsNewSessions()) return new Prepared(Status.DISABLED, null);
        State state = STATES.get(actor.f_8924_);
        long now = actor.f_8924_.m_129783_().m_46467_();
        // The budget is charged before any other check, so refused and failing requests still
        // count against the player.
        if (!state.requests.tryAcquire(actor.m_20148_(), now))
            return new Prepared(Status.RATE_LIMITED, null);
        // Drops this player's older previews, so each player holds at most one. Also drops expired
        // entries and entries whose owner object is no longer the one online.
        state.pending.values().removeIf(p -> p.owner().m_20148_().equals(actor.m_20148_())
                || expired(p, now) || actor.f_8924_.m_6846_().m_11259_(p.owner().m_20148_()) != p.owner());
        // the expiry time now + TTL must not overflow
        if (now < 0L || now > Long.MAX_VALUE - TTL) return new Prepared(Status.EXPIRED, null);
        HiveWorldData hive = HiveWorldData.get(actor.f_8924_.m_129783_());
        UUID mind = hive.getActiveMind(actor.m_20148_());
        // Checked here as well as in facts, so an unusable mind fails before the area is built.
        Status status = authority(actor, mind);
        if (status != Status.READY) return new Prepared(status, null);
        ChallengeWaveSession.Limits limits = ChallengeWaveSession.Limits.conservative();
        int unitCost = UnitNutrientCostService.cost("spore:inf_human");
        // The budget covers every unit the limits allow. If the limits gave 3 waves of 4 units at
        // cost 10, maxUnits would be 12 and budget 120; the product is taken in long so it cannot
        // wrap before the int check.
        int maxUnits = limits.waves() * limits.unitsPerWave();
        long budget = (long) unitCost * maxUnits;
        if (budget > Integer.MAX_VALUE) return new Prepared(Status.INSUFFICIENT_NUTRIENTS, null);
        ChallengeArea area;
        try {
            var pos = actor.m_20183_();
            area = new ChallengeArea(actor.m_284548_().m_46472_().m_135782_().toString(),
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 48);
        } catch (IllegalArgumentException invalid) {
            return new Prepared(Status.AREA_BORDER, null);
        }
        status = facts(actor, mind, area, (int) budget);
        if (status != Status.READY) return new Prepared(status, null);
        // Runs after the purge above, so only live previews of other players count toward the cap.
        if (state.pending.size() >= CAPACITY) return new Prepared(Status.BUSY, null);
        UUID token;
        // Retries until the token is unused among pending entries, so put never replaces another
        // player's preview.
        do token = UUID.randomUUID(); while (state.pending.containsKey(token));
        // Line breaks become spaces and the name is cut to 128 code points; offsetByCodePoints
        // keeps a surrogate pair whole at the cut.
        String name = hive.getMindName(mind).replace('\n', ' ').replace('\r', ' ');
        if (name.codePointCount(0, name.length()) > 128)
            name = name.substring(0, name.offsetByCodePoints(0, 128));
        var preview = new Preview(token, mind, name, area, limits, unitCost, (int) budget, maxUnits, now + TTL);
        state.pending.put(token, new Pending(actor, now, preview));
        return new Prepared(Status.READY, preview);
    }

    public static Status exit(ServerPlayer actor) {
        if (!current(actor)) return Status.PLAYER_UNAVAILABLE;
        if (!ChallengeRecoveryRuntime.hasOwnSession(actor.f_8924_, actor.m_20148_()))
            return Status.NO_ACTIVE_CHALLENGE;
        return ChallengeRecoveryRuntime.exit(actor) ? Status.EXITED : Status.CLEANUP_PENDING;
    }

    /**
     * Each token can be used once. Once the owner's UUID matches, the entry is removed before any
     * later check, so EXPIRED, STALE or a failed start all need a new preview.
     */
    public static Confirmed confirm(ServerPlayer actor, UUID token) {
        if (!current(actor)) return new Confirmed(Status.PLAYER_UNAVAILABLE, null);
        if (!LegacyWaveChallengePolicy.acceptsNewSessions()) return new Confirmed(Status.DISABLED, null);
        State state = STATES.get(actor.f_8924_);
        long now = actor.f_8924_.m_129783_().m_46467_();
        if (!state.requests.tryAcquire(actor.m_20148_(), now))
            return new Confirmed(Status.RATE_LIMITED, null);
        Pending pending = state.pending.get(token);
        if (pending == null) return new Confirmed(Status.NOT_FOUND, null);
        // A token presented by a different player returns FORBIDDEN without being removed, so the
        // owner can still confirm it.
        if (!pending.owner().m_20148_().equals(actor.m_20148_()))
            return new Confirmed(Status.FORBIDDEN, null);
        state.pending.remove(token);
        // A reconnected owner is a new object, so a preview made before the reconnect is treated
        // as expired.
        if (pending.owner() != actor || expired(pending, now))
            return new Confirmed(Status.EXPIRED, null);
        Preview preview = pending.preview();
        HiveWorldData hive = HiveWorldData.get(actor.f_8924_.m_129783_());
        // Returns STALE when the active mind or the unit cost changed since the preview, because
        // the stored budget was derived from both.
        if (!preview.mindId().equals(hive.getActiveMind(actor.m_20148_()))
                || preview.unitCost() != UnitNutrientCostService.cost("spore:inf_human"))
            return new Confirmed(Status.STALE, null);
        Status status = facts(actor, preview.mindId(), preview.area(), preview.budget());
        if (status != Status.READY) return new Confirmed(status, null);
        // The coordinator receives the same plan method that facts used for its trial run.
        var session = ChallengeWaveCoordinator.start(actor, preview.mindId(), preview.area(),
                preview.limits(), preview.budget(), ChallengeNativeWaveFactory::plan);
        return session.map(s -> new Confirmed(Status.STARTED, s.id()))
                .orElseGet(() -> new Confirmed(Status.START_FAILED, null));
    }
}
