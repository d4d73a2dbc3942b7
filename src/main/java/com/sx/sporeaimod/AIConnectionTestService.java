/*
 * Runs server-side connection probes for a mind in three client calls: preview issues a one-use
 * request id, start turns it into a background job, and poll reports the job's state. Every call
 * first passes admit, which checks authorization, prunes old entries and spends the per-player
 * request budget. PREVIEWS and JOBS hold at most one entry per player UUID and are reached from
 * the server thread; the worker thread only sets the volatile unavailable flag and completes the
 * job's future. The started and stopping events rebuild all of this per server, and a fresh owner
 * object makes jobs left from an earlier session fail their checks.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIConnectionProbe;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bounded, token-bound, server-authoritative AI connection availability tests. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class AIConnectionTestService {
    /**
     * Values returned to callers in View; start maps AIConnectionAdmission.Status onto this enum
     * by name, so the shared names must stay identical, with INVALID turned into STALE.
     */
    public enum Status {
        READY, PENDING, FINISHED, FORBIDDEN, OFFLINE, INVALID_TARGET, CONFIG_REQUIRED, STALE, EXPIRED,
        BUSY, COOLDOWN, BUDGET, RATE_LIMITED, UNAVAILABLE
    }

    public record View(Status status, UUID requestId, UUID mindId, AIConnectionProbe.Status result,
                int httpStatus) {}

    /**
     * A snapshot taken at preview time; current() later compares the live routing revision and
     * route against it, so any change in between makes the request stale.
     */
    private record Preview(ServerPlayer actor, UUID mind, UUID requestId, long issued,
                           long revision, AIClient.ConnectionRoute route) {}

    /**
     * invalid is written only from server-thread code and is not volatile, while unavailable is
     * written from the worker; the finally block in start completes result exactly once.
     */
    private static final class Job {
        final Preview preview;
        /**
         * Holds the service's owner object as it was at start; reset swaps in a new object, so
         * jobs from a previous session fail the owner identity checks.
         */
        final Object owner;
        final AIConnectionAdmission.Ticket admission;
        boolean invalid;
        volatile boolean unavailable;
        final CompletableFuture<AIConnectionProbe.Result> result =
                new CompletableFuture<>();

        Job(Preview preview, Object owner, AIConnectionAdmission.Ticket admission) {
            this.preview = preview; this.owner = owner; this.admission = admission;
        }
    }

    private static MinecraftServer session;
    private static Object owner = new Object();
    private static ThreadPoolExecutor executor;
    private static final AIConnectionAdmission ADMISSION = new AIConnectionAdmission();
    /**
     * Per-player request budget spent by every admitted call; reset clears it, and logout removes
     * the entry when no other player object holds that UUID.
     */
    private static final MindActionDiagnosticRequestBudget REQUESTS =
            new MindActionDiagnosticRequestBudget(128);
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    private static final Map<UUID, Job> JOBS = new HashMap<>();

    private AIConnectionTestService() {}

    /**
     * Calls reset first so state from a previous server is discarded. With two threads and a queue
     * of two, at most four probes can be running or waiting; AbortPolicy rejects any more, and
     * start reports that as BUSY.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) {
        reset();
        session = event.getServer();
        executor = new ThreadPoolExecutor(2, 2, 0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(2), runnable -> {
                    Thread thread = new Thread(runnable, "SporeAI-connection-test");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Stop events for any server other than the recorded one are ignored.
        if (session == event.getServer()) reset();
    }
    private static void reset() {
        session = null; owner = new Object(); PREVIEWS.clear(); JOBS.clear();
        REQUESTS.clear(); ADMISSION.clear();
        // shutdownNow interrupts running probes, but their finally blocks still release admission
        // tickets and complete the futures.
        if (executor != null) executor.shutdownNow();
        executor = null;
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) ||
                player.f_8924_ != session) return;
        // Entries are removed only when they belong to this exact player object, so a newer login
        // under the same UUID keeps its preview and job.
        PREVIEWS.computeIfPresent(player.m_20148_(),
                (ignored, p) -> p.actor() == player ? null : p);
        JOBS.computeIfPresent(player.m_20148_(),
                (ignored, j) -> j.preview.actor() == player ? null : j);
        ServerPlayer replacement = session.m_6846_().m_11259_(player.m_20148_());
        if (replacement == null || replacement == player) REQUESTS.remove(player.m_20148_());
    }

    private static View error(Status status) { return new View(status, null, null, null, 0); }

    /**
     * Requires the player to be on the current session and to be the object the player list
     * currently holds for its UUID; the player then passes if m_20310_(2) holds or its UUID
     * matches the profile from m_236731_.
     */
    private static boolean authorized(ServerPlayer player) {
        if (player == null || session == null || player.f_8924_ != session ||
                !session.m_18695_() ||
                session.m_6846_().m_11259_(player.m_20148_()) != player) {
            return false;
        }
        GameProfile host = session.m_236731_();
        return player.m_20310_(2) ||
                (host != null && host.getId().equals(player.m_20148_()));
    }

    private static Status admit(ServerPlayer player) {
        if (!authorized(player)) {
            // A refused player on the live session also loses its preview and has its job marked
            // invalid, so a later poll returns STALE rather than a result.
            if (player != null && session != null && player.f_8924_ == session &&
                    session.m_18695_()) {
                PREVIEWS.computeIfPresent(player.m_20148_(),
                        (id, old) -> old.actor() == player ? null : old);
                Job old = JOBS.get(player.m_20148_());
                if (old != null && old.preview.actor() == player) old.invalid = true;
            }
            return Status.FORBIDDEN;
        }
        long now = session.m_129783_().m_46467_();
        // Example: a preview issued at 1000 is kept through now = 3400 and dropped at 3401, since
        // 2401 > 2400; the now < issued test drops entries whose time lies ahead of now.
        PREVIEWS.values().removeIf(p -> now < p.issued() || now - p.issued() > 2_400L);
        // Only finished jobs are pruned, and only once 2400 has passed since their preview, 1200
        // past the latest start, so a pending job is never dropped here and a finished one is kept
        // for its polls.
        JOBS.values().removeIf(j -> j.result.isDone() &&
                (now < j.preview.issued() || now - j.preview.issued() > 2_400L));
        return REQUESTS.tryAcquire(player.m_20148_(), now)
                ? Status.READY : Status.RATE_LIMITED;
    }

    private static boolean target(ServerPlayer player, UUID mind) {
        return mind != null && MindAIProfilePermissionService.canView(player, mind) &&
                !MultiMindWorldData.get(player.f_8924_.m_129783_()).isArchived(mind) &&
                !HiveWorldData.get(player.f_8924_.m_129783_()).isPermanentlyDead(mind);
    }
    private static boolean current(Preview preview) {
        return authorized(preview.actor()) && target(preview.actor(), preview.mind()) &&
                HiveWorldData.get(session.m_129783_()).getMindAIRoutingRevision(preview.mind())
                        == preview.revision() &&
                AIClient.connectionRouteCurrent(preview.route());
    }

    public static View preview(ServerPlayer player, UUID mind) {
        Status admitted = admit(player);
        if (admitted != Status.READY) return error(admitted);
        if (AIModeRuntime.capture(session) == null) return error(Status.OFFLINE);
        if (!target(player, mind)) return error(Status.INVALID_TARGET);
        AIClient.ConnectionRoute route = AIClient.captureConnectionRoute(mind);
        if (route == null) return error(Status.CONFIG_REQUIRED);
        // Caps previews at 128 distinct players; a player who already has one may always replace
        // it.
        if (PREVIEWS.size() >= 128 && !PREVIEWS.containsKey(player.m_20148_()))
            return error(Status.BUSY);
        Preview preview = new Preview(
                player,
                mind,
                UUID.randomUUID(),
                session.m_129783_().m_46467_(),
                HiveWorldData.get(session.m_129783_()).getMindAIRoutingRevision(mind),
                route
        );
        PREVIEWS.put(player.m_20148_(), preview);
        return new View(Status.READY, preview.requestId(), mind, null, 0);
    }

    public static View start(ServerPlayer player, UUID mind, UUID requestId) {
        Status admitted = admit(player);
        if (admitted != Status.READY) return error(admitted);
        Preview preview = PREVIEWS.get(player.m_20148_());
        // The stored preview must belong to this player object and match both mind and request id;
        // any mismatch is STALE.
        if (preview == null || preview.actor() != player ||
                !preview.mind().equals(mind) || !preview.requestId().equals(requestId))
            return error(Status.STALE);
        // Removed before the expiry and currency checks, so one request id can start at most once,
        // even when those checks fail.
        PREVIEWS.remove(player.m_20148_());
        long now = session.m_129783_().m_46467_();
        // Example: issued at 500, a start at 1700 passes and one at 1701 is EXPIRED (1201 > 1200).
        if (now - preview.issued() > 1_200L) return error(Status.EXPIRED);
        if (!current(preview)) return error(Status.STALE);
        if (JOBS.size() >= 128 && !JOBS.containsKey(player.m_20148_()))
            return error(Status.BUSY);
        AIConnectionAdmission.Decision decision =
                ADMISSION.begin(player.m_20148_(), mind, now);
        if (decision.status() != AIConnectionAdmission.Status.ACCEPTED)
            return error(Status.valueOf(decision.status().name()
                    .equals("INVALID") ? "STALE" : decision.status().name()));
        Job job = new Job(preview, owner, decision.ticket());
        // The server reference is captured here so the worker compares against this session, not
        // whatever session holds later.
        JOBS.put(player.m_20148_(), job); MinecraftServer server = session;
        try {
            executor.execute(() -> {
                AIConnectionProbe.Result result = null;
                try {
                    // The worker does not read the shared maps itself: m_18691_ hands the recheck
                    // to server and the worker waits up to 2 seconds for the answer. A timeout or
                    // failure goes to the catch and marks the job unavailable; a refusal leaves
                    // result null.
                    boolean permit = server.m_18691_(() -> session == server &&
                            owner == job.owner && JOBS.get(player.m_20148_()) == job &&
                            !job.invalid && current(preview)).get(2, TimeUnit.SECONDS);
                    result = permit ? AIClient.probeConnection(preview.route()) : null;
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                    job.unavailable = true;
                } catch (Exception unavailable) {
                    job.unavailable = true;
                } finally {
                    // Always runs, so the admission ticket is released and poll never waits
                    // forever on the future.
                    ADMISSION.finish(job.admission);
                    job.result.complete(result);
                }
            });
        } catch (RejectedExecutionException busy) {
            // The two-argument remove deletes only this job; the runnable will never run, so the
            // ticket is released here.
            JOBS.remove(player.m_20148_(), job); ADMISSION.finish(job.admission);
            return error(Status.BUSY);
        }
        return new View(Status.PENDING, requestId, mind, null, 0);
    }

    public static View poll(ServerPlayer player, UUID requestId) {
        Status admitted = admit(player);
        if (admitted != Status.READY) return error(admitted);
        Job job = JOBS.get(player.m_20148_());
        if (job == null || job.preview.actor() != player ||
                !job.preview.requestId().equals(requestId))
            return error(Status.STALE);
        // Every poll re-validates, and once invalid is set it stays set, even if conditions
        // recover.
        if (job.invalid || job.owner != owner || !current(job.preview)) {
            job.invalid = true; return error(Status.STALE);
        }
        if (!job.result.isDone())
            return new View(Status.PENDING, requestId, job.preview.mind(), null, 0);
        AIConnectionProbe.Result result = job.result.getNow(null);
        // A null result means the worker failed (UNAVAILABLE) or the recheck refused the probe
        // (STALE).
        if (result == null) return error(job.unavailable ? Status.UNAVAILABLE : Status.STALE);
        return new View(Status.FINISHED, requestId, job.preview.mind(),
                result.status(), result.httpStatus());
    }
}
