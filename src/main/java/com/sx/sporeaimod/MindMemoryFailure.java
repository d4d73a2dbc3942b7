/*
 * Why a memory file, an import or a memory frame was refused; reason is the suffix of the
 * spore_ai.memory.<reason> text the memory screen shows.
 */
package com.sx.sporeaimod;

public final class MindMemoryFailure extends RuntimeException {
    private final String reason;

    public MindMemoryFailure(String reason) {
        super(reason);
        this.reason = reason;
    }

    public String reason() { return reason; }
}
