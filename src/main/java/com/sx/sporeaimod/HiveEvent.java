/*
 * Something that happened around a mind, at a game tick, with a detail text, an amount and
 * whether it is urgent. Local event feedback turns it into a chat line for the mind's player.
 */
package com.sx.sporeaimod;

public record HiveEvent(Type type, long gameTime, String detail, int amount, boolean urgent) {
    public enum Type { PLAYER_LOW_HEALTH }
}
