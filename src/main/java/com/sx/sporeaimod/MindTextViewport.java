/*
 * Scrolling of a text viewport: a scroll offset stays between the top and the last full view; the
 * thumb of its scroll bar is as much of the viewport's height as the view is of the content, and
 * moves down with the scroll.
 */
package com.sx.sporeaimod;

public final class MindTextViewport {
    private MindTextViewport() {}

    public static int scroll(int requested, int contentHeight, int viewportHeight) {
        return Math.max(0, Math.min(requested, contentHeight - viewportHeight));
    }

    /** Where the thumb lies, from the viewport's top, and how tall it is. */
    public record Thumb(int top, int height) {}

    public static Thumb thumb(int contentHeight, int viewportHeight, int scroll) {
        int height = Math.max(8, viewportHeight * viewportHeight / Math.max(1, contentHeight));
        int range = contentHeight - viewportHeight;
        return new Thumb(range <= 0 ? 0 : (viewportHeight - height) * scroll / range, height);
    }
}
