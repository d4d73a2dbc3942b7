/* A war campaign between two minds and how they stand in it. */
package com.sx.sporeaimod;

import java.util.UUID;

public record WarCampaignRecord(UUID firstMindId, UUID secondMindId, MindRelationState state) {}
