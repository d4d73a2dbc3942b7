/*
 * Effect requests as typed: "request buff <id> [level]", one of the vanilla BUFFS at level 1 to 5,
 * and "request enchant <id> [level]", a known enchantment for the held item at level 1 to 255;
 * the level defaults to 1. NONE for other texts, INVALID for other ids or levels.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class OfflineEffectRequestRules {
    public enum Kind { NONE, INVALID, BUFF, ENCHANT }

    public record Request(Kind kind, ResourceLocation id, int level) {}

    /** The beneficial vanilla effects a mind grants, by path. */
    public static final Collection<String> BUFFS = List.of("speed", "haste", "strength", "jump_boost", "regeneration",
            "resistance", "fire_resistance", "water_breathing", "invisibility", "night_vision", "health_boost",
            "absorption", "saturation", "slow_falling", "luck");

    private OfflineEffectRequestRules() {}

    public static Request parse(String text) {
        String[] buff = OfflineItemRequestRules.words(text, "buff");
        String[] enchant = OfflineItemRequestRules.words(text, "enchant");
        String[] words = buff != null ? buff : enchant;
        if (words == null) return new Request(Kind.NONE, null, 0);
        ResourceLocation id = words.length > 0 && words.length <= 2 ? ResourceLocation.m_135820_(words[0]) : null;
        int level = words.length == 2 ? OfflineItemRequestRules.number(words[1], buff != null ? 5 : 255) : 1;
        boolean known = id != null && (buff != null
                ? id.namespace().equals("minecraft") && BUFFS.contains(id.path())
                : BuiltInRegistries.f_256876_.m_7804_(id));
        return !known || level < 1 ? new Request(Kind.INVALID, null, 0)
                : new Request(buff != null ? Kind.BUFF : Kind.ENCHANT, id, level);
    }
}
