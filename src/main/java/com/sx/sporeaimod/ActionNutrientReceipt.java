/*
 * One action's nutrients: what was taken from the mind's pool and from the player's private
 * points, and what the action used of it (charged, at most what was taken). Settling gives back
 * the rest, first to the pool taken from last (the private points), unless the debit left the
 * mind in debt, in which case the mind's debt is paid back first.
 */
package com.sx.sporeaimod;

public final class ActionNutrientReceipt {
    public record Refund(int mind, int privatePoints) {}

    private final int mindDebit;
    private final int privateDebit;
    private final boolean mindNegativeAfterDebit;
    private long delivered;

    public ActionNutrientReceipt(int mindDebit, int privateDebit, boolean mindNegativeAfterDebit) {
        this.mindDebit = mindDebit;
        this.privateDebit = privateDebit;
        this.mindNegativeAfterDebit = mindNegativeAfterDebit;
    }

    /** Adds what the action used; a negative amount counts as none. */
    public void delivered(int amount) { delivered += Math.max(0, amount); }

    public int charged() { return (int) Math.min(delivered, (long) mindDebit + privateDebit); }

    public Refund settle() {
        int rest = mindDebit + privateDebit - charged();
        if (mindNegativeAfterDebit) {
            int mind = Math.min(rest, mindDebit);
            return new Refund(mind, rest - mind);
        }
        int privatePoints = Math.min(rest, privateDebit);
        return new Refund(rest - privatePoints, privatePoints);
    }
}
