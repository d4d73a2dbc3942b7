/*
 * Support requests as typed: "request helper enchanter", "request helper sacrificer" and
 * "request recall"; NONE for other texts, INVALID for another helper or more words.
 */
package com.sx.sporeaimod;

public final class OfflineSupportRequestRules {
    public enum Kind { NONE, INVALID, ENCHANTER, SACRIFICER, RECALL }

    private OfflineSupportRequestRules() {}

    public static Kind parse(String text) {
        String[] recall = OfflineItemRequestRules.words(text, "recall");
        if (recall != null) return recall.length == 0 ? Kind.RECALL : Kind.INVALID;
        String[] helper = OfflineItemRequestRules.words(text, "helper");
        if (helper == null) return Kind.NONE;
        if (helper.length != 1) return Kind.INVALID;
        return helper[0].equals("enchanter") ? Kind.ENCHANTER : helper[0].equals("sacrificer") ? Kind.SACRIFICER : Kind.INVALID;
    }
}
