/*
 * Checks the parsing and rate rules behind the offline requests without starting a game. Each
 * rules class parses a chat line into a kind: NONE when the line is not its family's words,
 * INVALID when it is but the target or number is refused, and otherwise the request itself. The
 * item rules also admit a player only with a mind and at most eight times within a window.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class OfflineRequestRulesTest {
    @Test
    void itemRequestsNeedAKnownItemAndACountFromOneTo64() {
        // Leading and trailing spaces and the case of the words are ignored, a bare id takes the
        // minecraft namespace and a missing count means 1.
        assertEquals(new OfflineItemRequestRules.Request(OfflineItemRequestRules.Kind.ITEM,
                new ResourceLocation("minecraft", "bread"), 1), OfflineItemRequestRules.parse("  Request ITEM bread "));
        assertEquals(64, OfflineItemRequestRules.parse("request item minecraft:bread 64").count());
        // Refused: no id, an unknown item, counts 0 and 65, a count that is not a number, a
        // trailing word and an id with capitals.
        for (String invalid : new String[] {"request item", "request item minecraft:not_an_item", "request item bread 0",
                "request item bread 65", "request item bread two", "request item bread 2 more", "request item Bad:Id"})
            assertEquals(OfflineItemRequestRules.Kind.INVALID, OfflineItemRequestRules.parse(invalid).kind(), invalid);
        // These are not item requests at all: other words, request alone, the plural items, a word
        // before request, or nothing.
        for (String chat : new String[] {"hello", "request", "request items bread", "please request item bread", ""})
            assertEquals(OfflineItemRequestRules.Kind.NONE, OfflineItemRequestRules.parse(chat).kind(), chat);
    }

    @Test
    void eachFamilyClaimsOnlyItsOwnWords() {
        // Units take up to 8 and refuse an item id or a calamity such as spore:sieger, while the
        // calamity family takes sieger and refuses the infected human.
        assertEquals(OfflineUnitRequestRules.Kind.UNIT, OfflineUnitRequestRules.parse("request unit spore:inf_human 8").kind());
        assertEquals(OfflineUnitRequestRules.Kind.INVALID, OfflineUnitRequestRules.parse("request unit spore:inf_human 9").kind());
        assertEquals(OfflineUnitRequestRules.Kind.INVALID, OfflineUnitRequestRules.parse("request unit minecraft:bread").kind());
        assertEquals(OfflineUnitRequestRules.Kind.INVALID, OfflineUnitRequestRules.parse("request unit spore:sieger").kind());
        assertEquals(OfflineCalamityRequestRules.Kind.CALAMITY, OfflineCalamityRequestRules.parse("request calamity spore:sieger").kind());
        // A parser returns NONE for another family's words, so each line is claimed by one family.
        assertEquals(OfflineUnitRequestRules.Kind.NONE, OfflineUnitRequestRules.parse("request item bread").kind());
        assertEquals(OfflineCalamityRequestRules.Kind.INVALID, OfflineCalamityRequestRules.parse("request calamity spore:inf_human").kind());
        assertEquals(OfflineCalamityRequestRules.Kind.NONE, OfflineCalamityRequestRules.parse("request unit spore:inf_human").kind());

        // A bare effect id takes the minecraft namespace; level 6, poison and an id in the spore
        // namespace are refused.
        assertEquals(new OfflineEffectRequestRules.Request(OfflineEffectRequestRules.Kind.BUFF,
                new ResourceLocation("minecraft", "speed"), 5), OfflineEffectRequestRules.parse("request buff speed 5"));
        assertEquals(OfflineEffectRequestRules.Kind.INVALID, OfflineEffectRequestRules.parse("request buff speed 6").kind());
        assertEquals(OfflineEffectRequestRules.Kind.INVALID, OfflineEffectRequestRules.parse("request buff minecraft:poison").kind());
        assertEquals(OfflineEffectRequestRules.Kind.INVALID, OfflineEffectRequestRules.parse("request buff spore:speed").kind());
        // Enchantments take a level as high as 255 and refuse an effect's id.
        assertEquals(255, OfflineEffectRequestRules.parse("request enchant minecraft:sharpness 255").level());
        assertEquals(OfflineEffectRequestRules.Kind.INVALID, OfflineEffectRequestRules.parse("request enchant minecraft:speed").kind());

        // The support parser returns a kind only, with no target or count; a helper other than
        // sacrificer, or a word after recall, is refused.
        assertEquals(OfflineSupportRequestRules.Kind.SACRIFICER, OfflineSupportRequestRules.parse("request helper sacrificer"));
        assertEquals(OfflineSupportRequestRules.Kind.INVALID, OfflineSupportRequestRules.parse("request helper miner"));
        assertEquals(OfflineSupportRequestRules.Kind.INVALID, OfflineSupportRequestRules.parse("request recall all"));
        assertEquals(OfflineSupportRequestRules.Kind.NONE, OfflineSupportRequestRules.parse("request helpers"));
        // Confirming eclosion needs the confirm word; case does not matter.
        assertTrue(OfflineMetamorphosisRules.isConfirmation("Request eclosion confirm"));
        assertFalse(OfflineMetamorphosisRules.isConfirmation("request eclosion"));
    }

    @Test
    void aPlayerIsLetThroughEightTimesASecondAndOnlyWithAMind() {
        var rules = new OfflineItemRequestRules();
        UUID player = UUID.randomUUID(), mind = UUID.randomUUID();
        // No mind means no admission.
        assertFalse(rules.admit(player, null, 0));
        // Taking the third argument as a tick, eight admissions at tick 5 use up the player's
        // allowance, so tick 24 is refused while another player still gets through; at tick 25, 20
        // ticks after the first, the player is admitted again.
        for (int i = 0; i < 8; i++) assertTrue(rules.admit(player, mind, 5));
        assertFalse(rules.admit(player, mind, 24));
        assertTrue(rules.admit(UUID.randomUUID(), mind, 24));
        assertTrue(rules.admit(player, mind, 25));
    }
}
