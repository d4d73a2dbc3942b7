/* Why a core raid ended; the name forms spore_ai.core_raid.reason.<NAME>. */
package com.sx.sporeaimod;

public enum WarCoreRaidEndReason { SUCCESS, DEFEATED, EXPIRED, CANCELLED }
