/*
 * Links a player's chat to the model's reply so a hostile pursuit provocation is requested at most
 * once per chat. beginChat stores a pending transaction for each mind and player pair, holding the
 * normalized chat text and a 600-tick expiry. recordModelDecision takes the latest player chat
 * quoted in the prompt. If the model's JSON reply sets provocation to true, it flags every pending
 * transaction of that mind with the same text. drain then fires flagged transactions and drops
 * handled or expired ones. The map is concurrent and each transaction is an immutable record, so
 * every update swaps in a whole new value.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIModeEpoch;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ProtoProvocationSemanticBridge {
    private static final String PLAYER_CHAT_MARKER = "【玩家主动交流】玩家说：“";
    /**
     * Example: a chat at game tick 1000 expires at 1600, stays pending through tick 1600, and is
     * removed by the first drain after that.
     */
    private static final long TRANSACTION_TTL_TICKS = 600L;
    private static final Map<Key, ChatTransaction> PENDING = new ConcurrentHashMap<>();

    private ProtoProvocationSemanticBridge() {
    }

    public static void beginChat(ServerPlayer player, UUID mindId, String playerText,
                                 boolean localProvocationFallback) {
        if (player == null || mindId == null || playerText == null || playerText.isBlank()) return;
        long now = player.m_284548_().m_46467_();
        Key key = new Key(mindId, player.m_20148_());
        // A local fallback provokes right away, so its transaction starts out consumed.
        ChatTransaction transaction = new ChatTransaction(normalize(playerText), now + TRANSACTION_TTL_TICKS,
                localProvocationFallback, false, localProvocationFallback, null);
        // Replaces any earlier transaction for the same pair, so a model decision can match only
        // the latest chat.
        PENDING.put(key, transaction);
        if (localProvocationFallback) {
            ProtoHostilePursuitService.requestProvocation(player, mindId);
        }
    }

    /**
     * Uses the ticket captured at call time; the four-argument form lets a caller pass the ticket
     * it held when the request was made.
     */
    public static void recordModelDecision(UUID mindId, String prompt, String sanitizedResponse) {
        recordModelDecision(mindId, prompt, sanitizedResponse, AIModeRuntime.captureCurrent());
    }

    public static void recordModelDecision(UUID mindId, String prompt, String sanitizedResponse,
                                           AIModeEpoch.Ticket ticket) {
        if (mindId == null || prompt == null || sanitizedResponse == null || sanitizedResponse.isBlank()) return;
        String playerText = extractCurrentPlayerChat(prompt);
        if (playerText.isBlank()) return;
        if (!semanticProvocation(sanitizedResponse)) return;
        String normalized = normalize(playerText);
        // The update runs through AIModeRuntime.commit with the given ticket, and the ticket is
        // stored so drain later commits the provocation under the same one. Matching uses only the
        // mind and the normalized text, so every player who sent that same text to this mind is
        // flagged.
        AIModeRuntime.commit(ticket, () -> PENDING.replaceAll((key, transaction) -> {
            if (!key.mindId().equals(mindId) || !transaction.playerText().equals(normalized)) return transaction;
            return new ChatTransaction(transaction.playerText(), transaction.expiresAt(),
                    transaction.localProvocationFallback(), true, transaction.consumed(), ticket);
        }));
    }

    public static void drain(MinecraftServer server) {
        if (server == null) return;
        long now = server.m_129783_().m_46467_();
        for (Map.Entry<Key, ChatTransaction> entry : PENDING.entrySet()) {
            Key key = entry.getKey();
            ChatTransaction transaction = entry.getValue();
            if (now > transaction.expiresAt()) {
                // The two-argument remove deletes only if the value is still the one read, so a
                // transaction that beginChat or recordModelDecision replaced meanwhile survives
                // this pass.
                PENDING.remove(key, transaction);
                continue;
            }
            if (transaction.modelProvocation() && !transaction.localProvocationFallback()
                    && !transaction.consumed()) {
                // If the player is no longer online, the transaction is still removed, so the
                // provocation is dropped rather than retried.
                ServerPlayer player = server.m_6846_().m_11259_(key.playerId());
                if (player != null) {
                    AIModeRuntime.commit(transaction.ticket(), () ->
                            ProtoHostilePursuitService.requestProvocation(player, key.mindId()));
                }
                PENDING.remove(key, transaction);
                continue;
            }
            // Consumed local-fallback transactions are cleared here; unflagged, unconsumed ones
            // wait for a model decision until they expire.
            if (transaction.consumed()) PENDING.remove(key, transaction);
        }
    }

    public static void clearMind(UUID mindId) {
        if (mindId != null) PENDING.keySet().removeIf(key -> mindId.equals(key.mindId()));
    }

    public static void clearPlayer(UUID playerId) {
        if (playerId != null) PENDING.keySet().removeIf(key -> playerId.equals(key.playerId()));
    }

    public static void clearAll() {
        PENDING.clear();
    }

    /**
     * Accepts either a chat-completion envelope, whose first choice's message content is parsed as
     * the decision, or a bare decision object. Any exception, such as non-JSON text or a missing
     * content field, falls back to scanning the whole response. A null or absent provocation field
     * counts as false.
     */
    private static boolean semanticProvocation(String response) {
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            if (json.has("choices") && json.get("choices").isJsonArray()
                    && !json.getAsJsonArray("choices").isEmpty()) {
                JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
                if (choice.has("message") && choice.get("message").isJsonObject()) {
                    String content = choice.getAsJsonObject("message").get("content").getAsString();
                    json = parseDecisionObject(content);
                }
            }
            return json != null && json.has("provocation")
                    && !json.get("provocation").isJsonNull() && json.get("provocation").getAsBoolean();
        } catch (Exception ignored) {
            JsonObject json = parseDecisionObject(response);
            try {
                return json != null && json.has("provocation") && !json.get("provocation").isJsonNull()
                        && json.get("provocation").getAsBoolean();
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    /**
     * Example: "ok {"provocation":true} end" fails as JSON, so the span from the first { to the
     * last } is parsed instead; text with no such pair yields null.
     */
    private static JsonObject parseDecisionObject(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception ignored) {
            int start = text.indexOf('{');
            int end = text.lastIndexOf('}');
            if (start < 0 || end <= start) return null;
            try {
                return JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
            } catch (Exception ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * lastIndexOf picks the most recent chat when the prompt quotes several. The text runs to the
     * next closing quote, and a missing or empty quote gives an empty string, which makes the
     * caller stop.
     */
    private static String extractCurrentPlayerChat(String prompt) {
        int start = prompt.lastIndexOf(PLAYER_CHAT_MARKER);
        if (start < 0) return "";
        start += PLAYER_CHAT_MARKER.length();
        int end = prompt.indexOf('”', start);
        return end <= start ? "" : prompt.substring(start, end).trim();
    }

    /**
     * Example: "  Hello   World " becomes "hello world", so matching ignores differences in case
     * and spacing between beginChat and the prompt.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private record Key(UUID mindId, UUID playerId) {
    }

    private record ChatTransaction(String playerText, long expiresAt, boolean localProvocationFallback,
                                   boolean modelProvocation, boolean consumed, AIModeEpoch.Ticket ticket) {
    }
}
