/* Stand-in for Minecraft (host program): an enchantment, known by its registry id. */
package net.minecraft.world.item.enchantment;

public class Enchantment {}
