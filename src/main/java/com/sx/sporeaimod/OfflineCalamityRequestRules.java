/*
 * Calamity requests as typed: "request calamity <id>", a calamity the hive can deploy; NONE for
 * other texts, INVALID for other ids or more words.
 */
package com.sx.sporeaimod;

import net.minecraft.resources.ResourceLocation;

public final class OfflineCalamityRequestRules {
    public enum Kind { NONE, INVALID, CALAMITY }

    public record Request(Kind kind, ResourceLocation calamity) {}

    private OfflineCalamityRequestRules() {}

    public static Request parse(String text) {
        String[] words = OfflineItemRequestRules.words(text, "calamity");
        if (words == null) return new Request(Kind.NONE, null);
        ResourceLocation calamity = words.length == 1 ? ResourceLocation.m_135820_(words[0]) : null;
        return calamity == null || !CalamityDeploymentService.isKnownCalamityId(calamity.toString())
                ? new Request(Kind.INVALID, null) : new Request(Kind.CALAMITY, calamity);
    }
}
