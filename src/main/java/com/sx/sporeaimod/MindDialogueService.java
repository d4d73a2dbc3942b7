/*
 * The player's dialogue with a mind. A line said to the mind (the memory frames' operation 5) is
 * answered only while AI mode is on and a provider serves the mind, one line at a time per mind:
 * the line is journaled and added to the memory's conversation, the provocation bridge begins a
 * chat for it, and the provider is asked through AIClient with a prompt of the mind's
 * personality, long-term facts and recent conversation that quotes the line after the bridge's
 * player chat marker. The reply (the "reply" of the JSON the model is asked for, else its whole
 * text) is journaled and remembered in turn, the bridge records the model's decision, and the
 * mind's compaction runs when it is due. The player hears "thinking", then "answered", or why
 * not. The bridge is drained each server tick and forgets a player on logout, a mind once it is
 * archived or permanently dead, and everything when the server stops.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIModeEpoch;
import com.sx.sporeaimod.ai.AIRequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindDialogueService {
    /** ProtoProvocationSemanticBridge takes the player's line from the quote after this marker. */
    private static final String PLAYER_CHAT = "【玩家主动交流】玩家说：“";
    private static final String QUESTION = "You are a hive mind of the Spore infection, speaking with your player."
            + " Answer the player's last line in character, briefly. Answer only with JSON: {\"reply\": \"...\","
            + " \"provocation\": true or false}, where provocation is true only when the player deliberately"
            + " provokes the hive to hunt them.";
    private static final int MAX_LINE = 256, REPLY_TOKENS = 256;
    /** Minds whose answer is awaited. */
    private static final Set<UUID> ANSWERING = ConcurrentHashMap.newKeySet();
    /** Minds a chat was begun with, until the bridge forgets them. */
    private static final Set<UUID> CHATTED = ConcurrentHashMap.newKeySet();

    private MindDialogueService() {}

    static void say(ServerPlayer player, UUID mind, String line) throws IOException {
        MinecraftServer server = player.f_8924_;
        String text = line.strip();
        if (text.isEmpty() || text.length() > MAX_LINE) throw new MindMemoryFailure("invalid_line");
        AIModeEpoch.Ticket ticket = AIModeRuntime.capture(server);
        AIClient.ConnectionRoute route = AIClient.captureConnectionRoute(mind);
        if (ticket == null || route == null) throw new MindMemoryFailure("ai_offline");
        if (!ANSWERING.add(mind)) throw new MindMemoryFailure("busy");
        String prompt;
        try {
            prompt = prompt(server, mind, text);
            remember(server, mind, MindDialogueJournal.Kind.PLAYER, text);
        } catch (IOException failure) {
            ANSWERING.remove(mind);
            throw failure;
        }
        CHATTED.add(mind);
        ProtoProvocationSemanticBridge.beginChat(player, mind, text, false);
        MindMemoryPayloads.reply(player, mind, "thinking", 0);
        UUID playerId = player.m_20148_();
        CompletableFuture.supplyAsync(() -> AIClient.ask(route, AIRequestOptions.Purpose.DIALOGUE, REPLY_TOKENS, QUESTION, prompt))
                .handle((content, failure) -> {
                    server.execute(() -> answered(server, playerId, mind, prompt, failure == null ? content : null, ticket));
                    return null;
                });
    }

    private static String prompt(MinecraftServer server, UUID mind, String line) throws IOException {
        MindMemoryArchive memory = MindDialogueRepository.memory(server, mind);
        StringBuilder prompt = new StringBuilder("mind: ").append(memory.sourceName()).append("\npersonality: ")
                .append(MindPersonalitySavedData.get(server.m_129783_()).profile(mind)).append("\nlong-term memory:");
        memory.longTerm().forEach(fact -> prompt.append("\n- ").append(fact));
        prompt.append("\nrecent conversation:");
        memory.conversation().forEach(turn -> prompt.append('\n').append(turn.speaker().toLowerCase())
                .append(": ").append(turn.message()));
        return prompt.append('\n').append(PLAYER_CHAT).append(line).append('”').toString();
    }

    private static void answered(MinecraftServer server, UUID playerId, UUID mind, String prompt, String content,
                                 AIModeEpoch.Ticket ticket) {
        ANSWERING.remove(mind);
        String text = content == null ? "" : replyText(content);
        String message = !AIModeRuntime.accepts(ticket) ? "ai_offline" : text.isEmpty() ? "no_answer" : "answered";
        if (message.equals("answered")) {
            try {
                remember(server, mind, MindDialogueJournal.Kind.MIND, text);
            } catch (IOException failure) {
                message = "io";
            }
            ProtoProvocationSemanticBridge.recordModelDecision(mind, prompt, content, ticket);
            MindCompactionPayloads.runIfDue(server, mind);
        }
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) MindMemoryPayloads.reply(player, mind, message, 0);
    }

    /** The reply of the model's JSON answer, or its whole text when it gave none. */
    private static String replyText(String content) {
        String text = content.strip();
        int start = text.indexOf('{'), end = text.lastIndexOf('}');
        if (start >= 0 && end > start) {
            try {
                JsonElement reply = JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject().get("reply");
                if (reply != null && reply.isJsonPrimitive()) text = reply.getAsString().strip();
            } catch (RuntimeException notJson) {
                // the whole text is the reply
            }
        }
        return text.length() > MindMemoryArchive.MAX_TEXT ? text.substring(0, MindMemoryArchive.MAX_TEXT) : text;
    }

    /** Journals the turn and adds it to the memory's conversation, which keeps its newest turns. */
    private static void remember(MinecraftServer server, UUID mind, MindDialogueJournal.Kind kind, String text)
            throws IOException {
        MindDialogueRepository.journal(server, mind).append(kind, text);
        MindMemoryArchive memory = MindDialogueRepository.memory(server, mind);
        List<MindMemoryArchive.Turn> turns = new ArrayList<>(memory.conversation());
        turns.add(new MindMemoryArchive.Turn(kind == MindDialogueJournal.Kind.PLAYER ? "PLAYER" : "MIND", text));
        MindDialogueRepository.saveMemory(server, mind, new MindMemoryArchive(memory.sourceName(), mind,
                memory.longTerm(), turns.subList(Math.max(0, turns.size() - MindMemoryImportRules.CONVERSATION), turns.size())));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        CHATTED.removeIf(mind -> {
            if (MindDialogueRepository.live(server, mind)) return false;
            ProtoProvocationSemanticBridge.clearMind(mind);
            return true;
        });
        ProtoProvocationSemanticBridge.drain(server);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ProtoProvocationSemanticBridge.clearPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        ProtoProvocationSemanticBridge.clearAll();
        ANSWERING.clear();
        CHATTED.clear();
    }
}
