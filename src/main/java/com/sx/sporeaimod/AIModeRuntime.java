/*
 * Decides whether AI mode is effectively on for the running server: it is on only when a session
 * exists, forcedOffline is false and HiveConfig.ENABLE_AI is true. That result feeds an
 * AIModeEpoch, whose tickets callers capture and later test with accepts or commit. Settings
 * changes check the epoch revision supplied by the caller, turn AI off while the config is
 * written, and re-enable only after a successful save. Public methods are synchronized on the
 * class, so epoch updates and reads are serialized.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.AIModeEpoch;
import com.sx.sporeaimod.forge.ForgeConfigUpdates;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Fail-closed session runtime for the interactive global/offline AI mode switch. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class AIModeRuntime {
    public enum Change { APPLIED, NO_CHANGE, STALE, CONFIG_REQUIRED, SAVE_FAILED, UNAVAILABLE }

    private static final AIModeEpoch EPOCH = new AIModeEpoch();
    private static MinecraftServer session;
    /**
     * Set when a settings save fails; cleared only by started or by a later successful
     * changeInside.
     */
    private static boolean forcedOffline;

    private AIModeRuntime() {}

    @SubscribeEvent public static synchronized void started(ServerStartedEvent event) {
        session = event.getServer();
        forcedOffline = false;
        // forcedOffline was just cleared, so the config value alone decides the initial state.
        EPOCH.reset(HiveConfig.ENABLE_AI.get());
    }

    @SubscribeEvent public static synchronized void stopping(ServerStoppingEvent event) {
        // Stop events for servers other than the recorded session are ignored.
        if (session != event.getServer()) return;
        session = null;
        EPOCH.reset(false);
    }

    public static void configReloaded(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == HiveConfig.SPEC) refreshConfiguration();
    }

    public static synchronized void refreshConfiguration() {
        // Uses the same formula as observe, but through EPOCH.reset rather than configure.
        EPOCH.reset(session != null && !forcedOffline && HiveConfig.ENABLE_AI.get());
    }

    private static void observe() {
        EPOCH.configure(session != null && !forcedOffline && HiveConfig.ENABLE_AI.get());
    }

    /**
     * The revision is opaque; changeSettings compares it by identity, so callers must pass back
     * the exact object they received.
     */
    public static synchronized Object settingsRevision() {
        observe();
        return EPOCH.revision();
    }

    public static synchronized boolean unsavedSettings() { return forcedOffline; }

    /** Blocks AI work while saving; enables only after the save succeeds and a profile is configured. */
    public static synchronized Change changeSettings(MinecraftServer server, boolean enable,
                                              Object revision, BooleanSupplier configured) {
        // Refuses calls for servers other than the recorded session, and calls where
        // server.m_18695_() is false.
        if (server == null || server != session || !server.m_18695_()) return Change.UNAVAILABLE;
        observe();
        if (revision != EPOCH.revision()) return Change.STALE;
        try {
            // The change runs inside ForgeConfigUpdates.underLock, with SPEC.save as its save
            // step; exceptions that escape the lock itself land in the catch below.
            return ForgeConfigUpdates.underLock(HiveConfig.SPEC, () ->
                    changeInside(enable, configured, HiveConfig.SPEC::save));
        } catch (RuntimeException saveFailure) {
            // The outcome of the guarded update is unknown, so AI stays off for this session.
            forcedOffline = true;
            EPOCH.reset(false);
            LogUtils.getLogger().warn(
                    "AI mode configuration guard failed ({}); AI remains off for this session.",
                    saveFailure.getClass().getSimpleName());
            return Change.SAVE_FAILED;
        }
    }

    private static synchronized Change changeInside(boolean enable, BooleanSupplier configured,
                                                    Runnable save) {
        // A configured profile is required only when enabling; disabling never checks it.
        if (enable && !configured.getAsBoolean()) return Change.CONFIG_REQUIRED;
        // NO_CHANGE needs forcedOffline to be false, so a session forced offline can re-apply the
        // configured value and clear the flag.
        if (!forcedOffline && HiveConfig.ENABLE_AI.get() == enable) return Change.NO_CHANGE;
        // AI stays off during set and save, so a ticket captured in between cannot see the new
        // value before it is stored.
        forcedOffline = true;
        EPOCH.reset(false);
        try {
            HiveConfig.ENABLE_AI.set(enable);
            save.run();
            forcedOffline = false;
            EPOCH.reset(enable);
            return Change.APPLIED;
        } catch (RuntimeException saveFailure) {
            // Reverting the flag is best effort, and forcedOffline stays true, so AI remains off
            // for the rest of the session.
            try { HiveConfig.ENABLE_AI.set(false); } catch (RuntimeException ignored) {}
            EPOCH.reset(false);
            LogUtils.getLogger().warn(
                    "AI mode settings save failed ({}); AI remains off for this session.",
                    saveFailure.getClass().getSimpleName());
            return Change.SAVE_FAILED;
        }
    }

    public static synchronized AIModeEpoch.Ticket capture(MinecraftServer server) {
        // Returns null when there is no session or the server is a different one.
        if (server == null || session != server) return null;
        observe();
        return EPOCH.capture();
    }

    /**
     * capture(null) returns null, so this yields null when no session exists.
     */
    public static synchronized AIModeEpoch.Ticket captureCurrent() { return capture(session); }
    public static synchronized boolean accepts(AIModeEpoch.Ticket ticket) {
        observe();
        return EPOCH.accepts(ticket);
    }
    public static synchronized boolean commit(AIModeEpoch.Ticket ticket, Runnable action) {
        observe();
        return EPOCH.commit(ticket, action);
    }
}
