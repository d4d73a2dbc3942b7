/*
 * The player's consent to commit one import preview in one mode. It is asked once: confirm
 * answers true only the first time, and only while the screen still holds that preview in that
 * mode and waits for nothing.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindMemoryImportConsent {
    private final UUID previewId;
    private final MindMemoryImportRules.Mode mode;
    private boolean used;

    public MindMemoryImportConsent(UUID previewId, MindMemoryImportRules.Mode mode) {
        this.previewId = previewId;
        this.mode = mode;
    }

    public UUID previewId() { return previewId; }

    public MindMemoryImportRules.Mode mode() { return mode; }

    public boolean confirm(UUID currentPreviewRequest, MindMemoryImportRules.Mode currentMode, boolean busy) {
        if (used) return false;
        used = true;
        return !busy && previewId.equals(currentPreviewRequest) && mode == currentMode;
    }
}
