/* Scrolling of a text viewport: a scroll offset stays between the top and the last full view. */
package com.sx.sporeaimod;

public final class MindTextViewport {
    private MindTextViewport() {}

    public static int scroll(int requested, int contentHeight, int viewportHeight) {
        return Math.max(0, Math.min(requested, contentHeight - viewportHeight));
    }
}
