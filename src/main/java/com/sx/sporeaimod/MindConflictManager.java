/* How two minds stand: in CONFLICT while a war campaign between them is in conflict, else at PEACE. */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class MindConflictManager {
    private MindConflictManager() {}

    public static MindRelationState relationState(ServerLevel level, UUID mind, UUID other) {
        for (WarCampaignRecord campaign : MultiMindWorldData.get(level.m_7654_().m_129783_()).getAllWarCampaigns()) {
            boolean between = mind.equals(campaign.firstMindId()) && other.equals(campaign.secondMindId())
                    || mind.equals(campaign.secondMindId()) && other.equals(campaign.firstMindId());
            if (between && campaign.state() == MindRelationState.CONFLICT) return MindRelationState.CONFLICT;
        }
        return MindRelationState.PEACE;
    }
}
