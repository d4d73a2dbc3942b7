/*
 * Reads the model's answer to a cultivation question: the JSON object in the reply (code fences or
 * words around it are passed over) must hold "approve": true. No reply, or anything else, is a
 * refusal.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class CalamityCultivationAiReplyRules {
    private CalamityCultivationAiReplyRules() {}

    public static boolean approved(String reply) {
        int start = reply == null ? -1 : reply.indexOf('{');
        int end = reply == null ? -1 : reply.lastIndexOf('}');
        if (start < 0 || end < start) return false;
        try {
            JsonElement json = JsonParser.parseString(reply.substring(start, end + 1));
            JsonElement approve = json.isJsonObject() ? json.getAsJsonObject().get("approve") : null;
            return approve != null && approve.isJsonPrimitive() && approve.getAsJsonPrimitive().isBoolean()
                    && approve.getAsBoolean();
        } catch (JsonParseException unreadable) {
            return false;
        }
    }
}
