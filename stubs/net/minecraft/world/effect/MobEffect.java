/* Stand-in for Minecraft (host program): a kind of status effect, registered under its id. */
package net.minecraft.world.effect;

public class MobEffect {}
