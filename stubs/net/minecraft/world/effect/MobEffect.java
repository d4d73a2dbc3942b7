/* Stand-in for Minecraft (host program): a mob effect, known by its registry id. */
package net.minecraft.world.effect;

public class MobEffect {}
