/*
 * Where the metamorphosis guide page's controls lie, from the page component's origin x, y: under
 * the 144-pixel body, "<" (previous) at the left and ">" (next) at the right of the 116-pixel
 * width, each 12 pixels wide, one 9-pixel line at y + 152; the refresh label across the width,
 * one line at y + 168. The component draws its controls at these places.
 */
package com.sx.sporeaimod;

public final class MetamorphosisGuideLayout {
    public enum Control { PREVIOUS, NEXT, REFRESH }

    private MetamorphosisGuideLayout() {}

    /** The control under the mouse, or null. */
    public static Control control(double mouseX, double mouseY, int x, int y) {
        double dx = mouseX - x;
        double dy = mouseY - y;
        if (dx < 0 || dx >= 116) return null;
        if (dy >= 152 && dy < 161) return dx < 12 ? Control.PREVIOUS : dx >= 104 ? Control.NEXT : null;
        return dy >= 168 && dy < 177 ? Control.REFRESH : null;
    }
}
