/*
 * The multi-mind registry of a world, kept in the overworld's storage as
 * <world>/data/spore_ai_multi_mind.dat: the archived minds under "Archived" and the players marked
 * disconnected from their mind under "Disconnected", each a compound whose keys are the ids as
 * text (the values are true), and the war campaigns under "WarCampaigns", one compound each
 * (First and Second mind ids, State: a MindRelationState name). Minds are archived, players
 * disconnected and campaigns waged in other parts of the mod; all is written back as it was read.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MultiMindWorldData extends SavedData {
    private static final String NAME = "spore_ai_multi_mind";
    private final Set<UUID> archived = new TreeSet<>();
    private final Set<UUID> disconnected = new TreeSet<>();
    private final List<WarCampaignRecord> warCampaigns = new ArrayList<>();
    /** The core raids, which other parts of the mod start and end; they are not saved. */
    private final List<WarCoreRaidRecord> warCoreRaids = new ArrayList<>();

    /** Called with the overworld: the registry is world-wide. */
    public static MultiMindWorldData get(ServerLevel level) {
        return level.m_8895_().m_164861_(MultiMindWorldData::load, MultiMindWorldData::new, NAME);
    }

    public static MultiMindWorldData load(CompoundTag tag) {
        var data = new MultiMindWorldData();
        tag.m_128469_("Archived").m_128431_().forEach(id -> data.archived.add(UUID.fromString(id)));
        tag.m_128469_("Disconnected").m_128431_().forEach(id -> data.disconnected.add(UUID.fromString(id)));
        CompoundTag campaigns = tag.m_128469_("WarCampaigns");
        for (String key : campaigns.m_128431_()) {
            CompoundTag campaign = campaigns.m_128469_(key);
            data.warCampaigns.add(new WarCampaignRecord(campaign.m_128342_("First"), campaign.m_128342_("Second"),
                    MindRelationState.valueOf(campaign.m_128461_("State"))));
        }
        return data;
    }

    public boolean isArchived(UUID mind) { return archived.contains(mind); }

    public boolean isPlayerDisconnected(UUID player) { return disconnected.contains(player); }

    public List<WarCampaignRecord> getAllWarCampaigns() { return List.copyOf(warCampaigns); }

    public List<WarCoreRaidRecord> getWarCoreRaids() { return warCoreRaids; }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Archived", write(archived));
        tag.m_128365_("Disconnected", write(disconnected));
        var campaigns = new CompoundTag();
        for (int i = 0; i < warCampaigns.size(); i++) {
            var campaign = new CompoundTag();
            campaign.m_128362_("First", warCampaigns.get(i).firstMindId());
            campaign.m_128362_("Second", warCampaigns.get(i).secondMindId());
            campaign.m_128359_("State", warCampaigns.get(i).state().name());
            campaigns.m_128365_(String.valueOf(i), campaign);
        }
        tag.m_128365_("WarCampaigns", campaigns);
        return tag;
    }

    private static CompoundTag write(Set<UUID> ids) {
        var tag = new CompoundTag();
        ids.forEach(id -> tag.m_128379_(id.toString(), true));
        return tag;
    }
}
