/* Stand-in for Forge's event bus (host program): handlers run from HIGHEST to LOWEST. */
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
