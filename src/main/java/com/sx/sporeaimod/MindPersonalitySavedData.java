/*
 * Each mind's personality, kept in the overworld's storage as <world>/data/spore_ai_personality.dat:
 * a short text per mind and a revision that every change raises by one, so readers such as the
 * cultivation runtime can tell when a personality changed. A mind without one has an empty text at
 * revision 0.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindPersonalitySavedData extends SavedData {
    public static final int MAX_LENGTH = 256;

    private final Map<UUID, CompoundTag> minds = new TreeMap<>();

    /** Called with the overworld: personalities are world-wide. */
    public static MindPersonalitySavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(MindPersonalitySavedData::load, MindPersonalitySavedData::new,
                "spore_ai_personality");
    }

    private static MindPersonalitySavedData load(CompoundTag tag) {
        var data = new MindPersonalitySavedData();
        for (String key : tag.m_128431_()) data.minds.put(UUID.fromString(key), tag.m_128469_(key));
        return data;
    }

    public String profile(UUID mind) {
        return minds.getOrDefault(mind, new CompoundTag()).m_128461_("Text");
    }

    public long revision(UUID mind) {
        return minds.getOrDefault(mind, new CompoundTag()).m_128454_("Revision");
    }

    /** Replaces the text only while the mind is still at the expected revision; false when it isn't. */
    public boolean update(UUID mind, String text, long expectedRevision) {
        if (text.length() > MAX_LENGTH) throw new IllegalArgumentException("personality too long");
        if (revision(mind) != expectedRevision) return false;
        var entry = new CompoundTag();
        entry.m_128359_("Text", text);
        entry.m_128356_("Revision", expectedRevision + 1);
        minds.put(mind, entry);
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        minds.forEach((mind, entry) -> tag.m_128365_(mind.toString(), entry));
        return tag;
    }
}
