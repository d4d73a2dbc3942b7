/* Stand-in for Forge (host program): which side the game runs. */
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT }
