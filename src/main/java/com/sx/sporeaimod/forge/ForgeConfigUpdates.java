/*
 * Runs configuration edits and saves while holding a monitor that is resolved from the config's
 * data object. The ForgeConfigSpec entry points find the loaded ModConfig whose spec is the very
 * same instance. They then delegate to the CommentedConfig overloads, which run the work inside a
 * synchronized block. For NightConfig file-backed data, the monitor is the synchronous write
 * delegate reached by reflection, not the wrapper itself.
 */
package com.sx.sporeaimod.forge;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

/** Forge-only configuration transaction helpers. */
public final class ForgeConfigUpdates {
    private static final String AUTOSAVE = "com.electronwill.nightconfig.core.file.AutosaveCommentedFileConfig";
    private static final String WRITE_SYNC = "com.electronwill.nightconfig.core.file.WriteSyncFileConfig";

    private ForgeConfigUpdates() {
    }

    /** Applies the edits and saves the spec while holding its reload monitor. */
    public static void save(ForgeConfigSpec spec, Runnable edits) {
        // Edits and save share one critical section, so code synchronizing on the same monitor
        // never sees the edited-but-unsaved state.
        underLock(spec, () -> {
            edits.run();
            spec.save();
            return null;
        });
    }

    /** Runs the operation while holding the reload monitor of the loaded config for this spec. */
    public static <T> T underLock(ForgeConfigSpec spec, Supplier<T> operation) {
        // Matches by reference, not equals, across every config set; an unregistered spec throws
        // IllegalStateException instead of running the operation unlocked.
        ModConfig config = ConfigTracker.INSTANCE.configSets().values().stream()
                .flatMap(Collection::stream)
                .filter(candidate -> candidate.getSpec() == spec)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Configuration is not loaded"));
        // A null config data also aborts, as a NullPointerException carrying the same message.
        return underLock(Objects.requireNonNull(config.getConfigData(), "Configuration is not loaded"), operation);
    }

    /**
     * Variant for callers that hold a CommentedConfig and their own save action; edits always run
     * before save under one lock.
     */
    static void saveLocked(CommentedConfig config, Runnable edits, Runnable save) {
        underLock(config, () -> {
            edits.run();
            save.run();
            return null;
        });
    }

    static <T> T underLock(CommentedConfig config, Supplier<T> operation) {
        synchronized (reloadMonitor(config)) {
            return operation.get();
        }
    }

    // File-backed configs lock on the synchronous write delegate inside the autosave wrapper.
    private static Object reloadMonitor(CommentedConfig config) {
        // Non-file configs are used as their own monitor.
        if (!(config instanceof FileConfig)) {
            return config;
        }
        // Exact class-name match, so any other FileConfig wrapper, including a subclass of the
        // autosave type, is rejected rather than locked on an unrelated object.
        if (!config.getClass().getName().equals(AUTOSAVE)) {
            throw new IllegalStateException("Unsupported NightConfig file wrapper");
        }
        try {
            Field delegateField = config.getClass().getDeclaredField("fileConfig");
            // trySetAccessible reports denied access by returning false rather than throwing,
            // hence the explicit check.
            if (!delegateField.trySetAccessible()) {
                throw new IllegalStateException("NightConfig reload monitor is inaccessible");
            }
            Object delegate = delegateField.get(config);
            if (delegate == null || !delegate.getClass().getName().equals(WRITE_SYNC)) {
                throw new IllegalStateException("NightConfig file writes are not synchronous");
            }
            return delegate;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot resolve NightConfig reload monitor", failure);
        }
    }
}
