/*
 * Stand-in for Mojang's blaze3d (part of Minecraft, host program): the transform a GUI render
 * draws through, kept as a 2D translation and scale.
 */
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private float x, y, scaleX = 1, scaleY = 1;

    public void m_252880_(float x, float y, float z) {
        this.x += x * scaleX;
        this.y += y * scaleY;
    }

    public void m_85841_(float x, float y, float z) {
        scaleX *= x;
        scaleY *= y;
    }

    /** Where the point x, y lands in the window. */
    public int[] apply(float x, float y) {
        return new int[] {Math.round(this.x + x * scaleX), Math.round(this.y + y * scaleY)};
    }
}
