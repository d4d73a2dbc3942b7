/* Stand-in for Minecraft (host program): the spawn group of an entity type; nothing spawns by itself here. */
package net.minecraft.world.entity;

public enum MobCategory { MISC }
