/*
 * Stand-in for the Spore mod (host program): the client's item properties of its items. The game
 * draws no item, so setting them up only counts that it was done.
 */
package com.Harbinger.Spore.sEvents;

public class SItemProperties {
    public static int setUps;

    public static void addCustomItemProperties() { setUps++; }
}
