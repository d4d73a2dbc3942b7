/* Stand-in for Minecraft (host program): the level the client shows. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {}
