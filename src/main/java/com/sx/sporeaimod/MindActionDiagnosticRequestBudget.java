/*
 * Limits network requests per key: at most REQUESTS in each window of WINDOW_TICKS game ticks.
 * At most capacity keys are tracked; a new key is refused while every tracked key is inside its
 * window. Used on the server thread only.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MindActionDiagnosticRequestBudget {
    static final int REQUESTS = 8;
    static final long WINDOW_TICKS = 20L;

    private static final class Window {
        long start;
        int used;
    }

    private final int capacity;
    private final Map<UUID, Window> windows = new HashMap<>();

    public MindActionDiagnosticRequestBudget(int capacity) {
        this.capacity = capacity;
    }

    public boolean tryAcquire(UUID key, long gameTime) {
        Window window = windows.get(key);
        if (window == null) {
            if (windows.size() >= capacity) windows.values().removeIf(w -> !open(w, gameTime));
            if (windows.size() >= capacity) return false;
            window = new Window();
            windows.put(key, window);
        }
        if (!open(window, gameTime)) {
            window.start = gameTime;
            window.used = 0;
        }
        return ++window.used <= REQUESTS;
    }

    public void remove(UUID key) {
        windows.remove(key);
    }

    public void clear() {
        windows.clear();
    }

    private static boolean open(Window window, long gameTime) {
        return window.used > 0 && gameTime >= window.start && gameTime - window.start < WINDOW_TICKS;
    }
}
