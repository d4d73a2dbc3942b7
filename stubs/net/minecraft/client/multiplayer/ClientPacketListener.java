/* Stand-in for Minecraft (host program): the client's connection to the server. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {}
