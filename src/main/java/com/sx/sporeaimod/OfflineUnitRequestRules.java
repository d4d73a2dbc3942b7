/*
 * Unit requests as typed: "request unit <id> [count]", a deployable Spore unit that is no
 * calamity, 1 to 8 of them (1 by default); NONE for other texts, INVALID for other ids or counts.
 */
package com.sx.sporeaimod;

import net.minecraft.resources.ResourceLocation;

public final class OfflineUnitRequestRules {
    public enum Kind { NONE, INVALID, UNIT }

    public record Request(Kind kind, ResourceLocation unit, int count) {}

    private OfflineUnitRequestRules() {}

    public static Request parse(String text) {
        String[] words = OfflineItemRequestRules.words(text, "unit");
        if (words == null) return new Request(Kind.NONE, null, 0);
        ResourceLocation unit = words.length > 0 && words.length <= 2 ? ResourceLocation.m_135820_(words[0]) : null;
        int count = words.length == 2 ? OfflineItemRequestRules.number(words[1], 8) : 1;
        return unit == null || count < 1 || !SporeUnitCatalog.deployableUnitIds().contains(unit.toString())
                || CalamityDeploymentService.isKnownCalamityId(unit.toString())
                ? new Request(Kind.INVALID, null, 0) : new Request(Kind.UNIT, unit, count);
    }
}
