/*
 * The compaction screen's browse request: which summary point to show (its index among the
 * matches), of which category ("all" or one of the four), among those whose text holds the
 * query. A query is normalized (trimmed, runs of spaces made one) and refused when it is longer
 * than 128 characters or holds a control character; the server reads a request with the same
 * checks.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public final class MindCompactionBrowse {
    static final List<String> CATEGORIES = List.of("all", "facts", "promises", "open", "uncertain");

    record Query(int index, String category, String query) {}

    private MindCompactionBrowse() {}

    public static String normalizeQuery(String raw) {
        String query = raw.strip().replaceAll("\\s+", " ");
        if (query.length() > 128 || query.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("invalid compaction query");
        return query;
    }

    public static String request(int summaryIndex, String category, String query) {
        JsonObject request = new JsonObject();
        request.addProperty("index", summaryIndex);
        request.addProperty("category", category);
        request.addProperty("query", query);
        return request.toString();
    }

    /** A blank request asks for the first point of all. */
    static Query parse(String json) {
        if (json.isBlank()) return new Query(0, "all", "");
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        Query query = new Query(request.get("index").getAsInt(), request.get("category").getAsString(),
                normalizeQuery(request.get("query").getAsString()));
        if (query.index() < 0 || !CATEGORIES.contains(query.category()))
            throw new IllegalArgumentException("invalid compaction browse request");
        return query;
    }
}
