/* Stand-in for the Spore mod (host program): the infected pillager, a class the mods look for to know Spore is there. */
package com.Harbinger.Spore.Sentities.BasicInfected;

public class InfectedPillager {}
